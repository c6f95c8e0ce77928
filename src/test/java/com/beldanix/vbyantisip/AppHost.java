package com.beldanix.vbyantisip;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import sippeer.SipPeer;

/**
 * Does the host's part for the tests: Android creates the started service and hands its binder to
 * bindService, and launches activities; the SIP peer stand-in plays the server and the far phone.
 */
public class AppHost {
    public static final String USER = "alice";
    public static final String PASSWORD = "secret";

    public static SipPeer startPeer() throws Exception {
        SipPeer peer = new SipPeer(SipPeer.freePort(), USER, PASSWORD);
        peer.start();
        return peer;
    }

    /** Points the account at the peer through the settings, as a user would. */
    public static void pointAccountAt(SipPeer peer, String password) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("key_domain", peer.getDomain()).putString("key_username", USER)
                .putString("key_password", password).putString("key_protocol", "UDP").commit();
    }

    /** Creates AmsipService as Android does after startForegroundService, and serves its binder to bindService. */
    public static ServiceController<AmsipService> createService() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<AmsipService> service = Robolectric.buildService(AmsipService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AmsipService.class),
                service.get().onBind(null));
        return service;
    }

    /**
     * Launches ActivitySplash from the launcher and follows it to ActivityMain. The splash finishes in
     * onCreate, so, as on Android, it is neither started nor resumed.
     */
    public static ActivityController<ActivityMain> launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), ActivitySplash.class);
        ActivityController<ActivitySplash> splash = Robolectric.buildActivity(ActivitySplash.class, launcher).create();
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        return Robolectric.buildActivity(ActivityMain.class, next).setup();
    }

    /** The texts of the TextViews under root that are not hidden themselves, in order. */
    public static String texts(View root) {
        StringBuilder out = new StringBuilder();
        if (root instanceof TextView && root.getVisibility() == View.VISIBLE) {
            out.append(((TextView) root).getText()).append('\n');
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                out.append(texts(group.getChildAt(i)));
            }
        }
        return out.toString();
    }

    /**
     * Runs the main looper until the condition holds, for at most ms milliseconds, moving its clock
     * on with the real time so that delayed work runs too.
     */
    public static boolean waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }
}
