package com.beldanix.vbyantisip;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

/**
 * Started by AmsipService for an incoming call. It brings ActivityMain forward, over the lock
 * screen, and finishes; ActivityMain shows the call screen when it hears about the new call.
 */
public class ActivityPopup extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        showMain();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        showMain();
    }

    private void showMain() {
        Intent main = new Intent(this, ActivityMain.class);
        main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(main);
        finish();
    }
}
