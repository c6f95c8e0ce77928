package com.beldanix.vbyantisip;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher. It has no screen of its own: it opens ActivityMain, handing on the number that
 * AmsipHandleCallIntent may have put in the vbyantisipPhoneNumber extra, and finishes. Coming to
 * the foreground is what starts the SIP service (ForegroundDetection).
 */
public class ActivitySplash extends Activity {
    private static final String EXTRA_PHONE_NUMBER = "com.beldanix.vbyantisip.vbyantisipPhoneNumber";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startMain(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        startMain(intent);
    }

    private void startMain(Intent intent) {
        Intent main = new Intent(this, ActivityMain.class);
        main.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        String number = intent != null ? intent.getStringExtra(EXTRA_PHONE_NUMBER) : null;
        if (number != null) {
            main.putExtra(EXTRA_PHONE_NUMBER, number);
        }
        startActivity(main);
        finish();
    }
}
