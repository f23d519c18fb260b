/*
 * Error screen whose retry button starts a fresh MainActivity and finishes itself, so the back
 * button does not return to it.
 */
package cc.polka.nanduti;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class ErrorActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error);

        Button btn = (Button) this.findViewById(R.id.btn_retry);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retryHandler();
            }
        });
    }

    private void retryHandler() {
        Intent intent = new Intent(this, MainActivity.class);
        this.startActivity(intent);
        // Finishing here drops the error screen from the back stack.
        this.finish();
    }
};
