/*
 * Shows the login layout and waits for a tap on the login button. The tap reads the trimmed text
 * of the name field. Empty text raises an error alert and leaves the screen as it is. Any other
 * text is saved in preferences under "name", QuintoPoder is started and this screen finishes.
 */
package cc.polka.nanduti.Login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cc.polka.nanduti.QuintoPoder.QuintoPoder;
import cc.polka.nanduti.R;

import polka.database.PLKSharedPreferences;
import polka.ui.dialogs.PLKAlert;
import polka.utils.PLKString;

/**
 * Asks for the listener's name, stored under "name", before Quinto Poder opens.
 */
public class Login extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

        final EditText name = (EditText) this.findViewById(R.id.name);
        Button btn = (Button) this.findViewById(R.id.btn_login);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming comes before the check, so a name of only spaces counts as empty and is
                // rejected.
                String value = name.getText().toString().trim();

                if(PLKString.isEmpty(value)) {
                    PLKAlert.alertViewErrorWithMessage(Login.this, "Ingresa tu nombre.");
                    return;
                }

                PLKSharedPreferences.setValue(Login.this, "name", value);
                Login.this.startActivity(new Intent(Login.this, QuintoPoder.class));
                // Finishing removes Login from the back stack, so going back from QuintoPoder does
                // not return to this form.
                Login.this.finish();
            }
        });
    }
};
