package com.beldanix.vbyantisip;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells whether any activity of the app is resumed. Listeners hear about the app coming to the
 * foreground when the first activity resumes, and about it going to the background a short
 * delay after the last one pauses, so a rotation (pause, then resume of the new instance) does
 * not flap. Callbacks run on the main thread.
 */
public class ForegroundDetection implements Application.ActivityLifecycleCallbacks {

    public interface Listener {
        void onBecameForeground();

        void onBecameBackground();
    }

    public interface Binding {
        void unbind();
    }

    private static final long BACKGROUND_DELAY_MS = 500;
    private static ForegroundDetection instance;
    private static Application registeredWith;

    private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int resumed = 0;
    private boolean foreground = false;
    private Runnable backgroundCheck = null;

    /**
     * Called from AmsipApplication's field initialiser, before the Application has a base
     * context: only the lifecycle callbacks are registered here. One instance per Application
     * object.
     */
    public static ForegroundDetection get(Application application) {
        if (instance == null || registeredWith != application) {
            instance = new ForegroundDetection();
            registeredWith = application;
            application.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    public Binding addListener(final Listener listener) {
        listeners.add(listener);
        return () -> listeners.remove(listener);
    }

    public boolean isBackground() {
        return !foreground;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        resumed++;
        if (backgroundCheck != null) {
            handler.removeCallbacks(backgroundCheck);
            backgroundCheck = null;
        }
        if (!foreground) {
            foreground = true;
            for (Listener listener : listeners) {
                listener.onBecameForeground();
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (resumed > 0) {
            resumed--;
        }
        if (resumed > 0 || backgroundCheck != null) {
            return;
        }
        backgroundCheck = () -> {
            backgroundCheck = null;
            if (foreground && resumed == 0) {
                foreground = false;
                for (Listener listener : listeners) {
                    listener.onBecameBackground();
                }
            }
        };
        handler.postDelayed(backgroundCheck, BACKGROUND_DELAY_MS);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
