/*
 * Launch screen that waits two seconds on a background thread, then opens CheckMobileNoActivity
 * and finishes itself so Back cannot return to it.
 */
package com.quarinia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

public class SplashActivity extends Activity {
    TextView poweredByView;

    @Override
    public void onBackPressed() {
        // Back pressed during the wait ends the whole process, not only this activity.
        System.exit(0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        poweredByView = (TextView) findViewById(R.id.tvPoweredBy);
        // Makes links in the label clickable.
        poweredByView.setMovementMethod(LinkMovementMethod.getInstance());

        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The 2000 ms sleep runs off the UI thread. An interruption is only printed,
                    // and navigation still happens.
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                Intent intent = new Intent(SplashActivity.this, CheckMobileNoActivity.class);
                startActivity(intent);
                finish();
            }
        });
        th.start();
    }
}
