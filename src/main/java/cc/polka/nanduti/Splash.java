package cc.polka.nanduti;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import polka.utils.PLKString;

/**
 * Launcher screen, also opened by a push notification's tap: opens MainActivity, and the
 * notification's link when it carries one.
 */
public class Splash extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Started before the link's viewer, so the link ends up on top of the main screen.
        this.startActivity(new Intent(this, MainActivity.class));

        String url = this.getIntent().getStringExtra("url");
        if(!PLKString.isEmpty(url)) {
            this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }

        // Splash never stays in the back stack.
        this.finish();
    }
};
