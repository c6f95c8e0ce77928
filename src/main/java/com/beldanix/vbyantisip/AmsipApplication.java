/*
 * Keeps the SIP background service alive only while it is needed, and sets up crash reporting and
 * the log level when the process starts. When ForegroundDetection reports that the app came to the
 * foreground, or when a push arrives, the service is started and bound. When the app goes to the
 * background, a delayed shutdown check is posted on the main looper. While bound, the service
 * reports call creation and removal into mAmsipCalls, and the check stops the service only when
 * that list is empty. mServiceStarted and the pending handler/runnable pair are shared by every
 * entry point, and each entry point cancels a pending check before it acts.
 */
package com.beldanix.vbyantisip;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.beldanix.amsip.AmsipCall;
import com.beldanix.amsip.AmsipLog;
import com.beldanix.amsip.AmsipServiceBase;
import com.beldanix.amsip.OnAmsipEventListener;

import java.util.ArrayList;
import java.util.List;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.annotation.AcraCore;
import org.acra.annotation.AcraHttpSender;
import org.acra.data.StringFormat;
import org.acra.sender.HttpSender;

/**
 * Once ACRA.init runs in onCreate, crash reports containing the listed fields are sent by HTTP
 * POST as a key-value list.
 */
@AcraCore(
        reportContent = {
                ReportField.APP_VERSION_CODE,
                ReportField.APP_VERSION_NAME,
                ReportField.ANDROID_VERSION,
                ReportField.PHONE_MODEL,
                ReportField.STACK_TRACE,
                ReportField.LOGCAT,
                ReportField.BUILD
        },
        reportFormat = StringFormat.KEY_VALUE_LIST
)
@AcraHttpSender(
        uri = "https://crash-reports.example/report.php",
        basicAuthLogin = "<BASIC_AUTH_LOGIN>",
        basicAuthPassword = "<BASIC_AUTH_PASSWORD>",
        httpMethod = HttpSender.Method.POST
)
public class AmsipApplication extends Application implements ForegroundDetection.Listener, OnAmsipEventListener {
    private static final String mTag = "AmsipApplication";

    private ForegroundDetection.Binding listenerBinding;
    // Initialised with the field, before onCreate runs; onCreate registers this application as its
    // listener, and isBackground() on it decides whether a shutdown check is scheduled.
    public ForegroundDetection instance = ForegroundDetection.get(this);

    // Set when the service is started and bound, cleared when it is stopped; it keeps the service
    // from being started twice and limits stopService calls to a service this class started.
    public boolean mServiceStarted = false;
    private AmsipServiceBase mService = null;
    // Calls reported by the bound service and not yet removed; an empty list lets the shutdown
    // check stop the service. It stays null until onCreate, and the call handlers ignore events
    // while it is null.
    private List<AmsipCall> mAmsipCalls = null;

    // On connect, registers the application as event listener so call events reach mAmsipCalls; on
    // disconnect, unregisters it and clears the tracked calls, whose owning service has gone.
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            AmsipLog.d(mTag, "onServiceConnected");
            mService = ((AmsipServiceBinder) binder).getService();
            mService.addListener(AmsipApplication.this);
        }

        public void onServiceDisconnected(ComponentName className) {
            AmsipLog.d(mTag, "onServiceDisconnected");
            if (mService != null) {
                mService.removeListener(AmsipApplication.this);
            }
            if (mAmsipCalls != null) {
                mAmsipCalls.clear();
            }
            mService = null;
        }
    };

    // The handler is non-null only while a shutdown check is posted and has not yet run or been
    // cancelled; the runnable is kept so removeCallbacks can find it.
    private Handler _exitCallNotReceivedHandler = null;
    private Runnable _exitCallNotReceivedRunnable = null;

    // Runs on the main looper after the background delay. A tracked call keeps the service
    // running. Otherwise, if the service was started and its instance exists, it deletes the
    // registration and stops the service, but only when the account uses push notifications or is
    // not defined. Every path clears the handler, which marks the check as no longer pending.
    private void exitCallNotReceived() {
        AmsipLog.i(mTag, "lifecycle // exitCallNotReceived");
        if (mAmsipCalls.size() > 0) {
            AmsipLog.i(mTag, "lifecycle // exitCallNotReceived: a call is pending");
            _exitCallNotReceivedHandler = null;
        } else {
            if (mServiceStarted == false) {
                _exitCallNotReceivedHandler = null;
                return;
            }
            AmsipServiceBase service = AmsipServiceBase.getService();
            if (service == null) {
                _exitCallNotReceivedHandler = null;
                return;
            }

            // This cast relies on AmsipService.onCreate having set an AmsipAccountXmlPreference as
            // the account.
            AmsipAccountXmlPreference amsip_account = (AmsipAccountXmlPreference) service.getAccount();
            if (amsip_account.key_use_push_notification == true || amsip_account.isDefined() == false) {
                service.deleteRegistration();

                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.setClass(getApplicationContext(), AmsipService.class);
                stopService(intent);
                mServiceStarted = false;
            }
        }
        _exitCallNotReceivedHandler = null;
    }

    // Set at the start of onCreate, so getAppContext returns null only before the application is
    // created.
    private static Application myApp;

    public static Context getAppContext() {
        if (myApp == null) return null;
        return myApp.getApplicationContext();
    }

    // Cancels any pending shutdown check and stops the service if this class had started it.
    public void TerminateSipService() {
        if (_exitCallNotReceivedHandler != null) {
            _exitCallNotReceivedHandler.removeCallbacks(_exitCallNotReceivedRunnable);
            _exitCallNotReceivedHandler = null;
        }
        if (mServiceStarted) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setClass(getApplicationContext(), AmsipService.class);
            stopService(intent);
            mServiceStarted = false;
        }
    }

    // The platform requires startForegroundService from Android O (API 26) on. bindService with
    // flags 0 omits BIND_AUTO_CREATE, so the binding alone never creates the service; it connects
    // once the start above has created it.
    public void onBecameForeground() {
        AmsipLog.d(mTag, "onBecameForeground detected by AmsipApplication");
        if (_exitCallNotReceivedHandler != null) {
            _exitCallNotReceivedHandler.removeCallbacks(_exitCallNotReceivedRunnable);
            _exitCallNotReceivedHandler = null;
        }
        if (mServiceStarted == false) {
            AmsipLog.d(mTag, "onBecameForeground starting service");
            Intent intent = new Intent(getApplicationContext(), AmsipService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
            bindService(new Intent(getApplicationContext(), AmsipService.class), mConnection, 0);
            mServiceStarted = true;
        }
    }

    // Replaces any pending check with a new one 10000 ms (10 s) later, so leaving the foreground
    // again restarts the wait instead of stacking checks.
    public void onBecameBackground() {
        AmsipLog.d(mTag, "onBecameBackground detected by AmsipApplication");
        if (_exitCallNotReceivedHandler != null) {
            _exitCallNotReceivedHandler.removeCallbacks(_exitCallNotReceivedRunnable);
            _exitCallNotReceivedHandler = null;
        }
        _exitCallNotReceivedRunnable = () -> exitCallNotReceived();
        _exitCallNotReceivedHandler = new Handler(Looper.getMainLooper());
        _exitCallNotReceivedHandler.postDelayed(_exitCallNotReceivedRunnable, 10000);
    }

    // Starts and binds the service in the same way as onBecameForeground. If the app is still in
    // the background, it then posts a check 15000 ms later, 5 s longer than the background delay,
    // so the service stays up at least that long for a call to reach mAmsipCalls and keep it
    // alive.
    public void onPushReceived() {
        AmsipLog.d(mTag, "onPushReceived detected by AmsipApplication");
        if (_exitCallNotReceivedHandler != null) {
            _exitCallNotReceivedHandler.removeCallbacks(_exitCallNotReceivedRunnable);
            _exitCallNotReceivedHandler = null;
        }
        if (mServiceStarted == false) {
            AmsipLog.d(mTag, "onPushReceived starting service");
            Intent intent = new Intent(getApplicationContext(), AmsipService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
            bindService(new Intent(getApplicationContext(), AmsipService.class), mConnection, 0);
            mServiceStarted = true;
        }

        if (instance.isBackground() == true) {
            _exitCallNotReceivedRunnable = () -> exitCallNotReceived();
            _exitCallNotReceivedHandler = new Handler(Looper.getMainLooper());
            _exitCallNotReceivedHandler.postDelayed(_exitCallNotReceivedRunnable, 15000);
        }
    }

    @Override
    public void onAmsipEventCallNew(AmsipCall amsipcall) {
        if (amsipcall == null) return;
        if (mAmsipCalls == null) return;
        mAmsipCalls.add(amsipcall);
    }

    // When the last tracked call ends while the app is in the background, onBecameBackground posts
    // a fresh 10 s check, so a service that a call kept alive can still be stopped.
    @Override
    public void onAmsipEventCallRemove(AmsipCall amsipcall) {
        if (amsipcall == null) return;
        if (mAmsipCalls == null) return;
        mAmsipCalls.remove(amsipcall);
        if (mAmsipCalls.size() == 0) {
            if (instance.isBackground() == true) {
                onBecameBackground();
            }
        }
    }

    // These remaining listener callbacks are left empty; only call creation and removal affect how
    // long the service lives.
    @Override
    public void onAmsipEventCallInitial1xxAnswerReceived(com.beldanix.amsip.AmsipCall amc) {
    }

    @Override
    public void onAmsipEventCallInitial2xxAnswerSent(com.beldanix.amsip.AmsipCall amc) {
    }

    @Override
    public void onAmsipEventCallInitial2xxAnswerReceived(com.beldanix.amsip.AmsipCall amc) {

    }

    @Override
    public void onAmsipEventCallOtherRequestReceived(com.beldanix.amsip.AmsipCall amc) {

    }

    @Override
    public void onAmsipEventCallOtherAnswerReceived(com.beldanix.amsip.AmsipCall amc) {
    }

    @Override
    public void onAmsipEventCallMediaUpdate2xxAnswerSent(com.beldanix.amsip.AmsipCall amc) {
    }

    @Override
    public void onAmsipEventCallMediaUpdate2xxAnswerReceived(com.beldanix.amsip.AmsipCall amc) {
    }

    @Override
    public void notifyAppStatus(int status, int regresponse, String regphrase) {
    }

    @Override
    public void onRegistrationEvent(int status, String statusMessage, int sipStatusCode, String reasonPhrase) {
    }

    // myApp is set first so getAppContext works from here on, and ACRA failures are swallowed. The
    // list is allocated before the listener is registered. The level is stored as a string, so "5"
    // gives 5, while a bad value such as "x" throws NumberFormatException and falls back to 3.
    @Override
    public void onCreate() {
        myApp = this;

        try {
            ACRA.init(this);
        } catch (Exception e) {
        }

        if (mAmsipCalls == null) {
            mAmsipCalls = new ArrayList<AmsipCall>();
        }

        SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        int debug_level_pref;
        try {
            Log.i(mTag, "set log level");
            debug_level_pref = Integer.parseInt(appSharedPrefs.getString("key_debug_level", "3"));
            AmsipLog.setKey_debug_level(debug_level_pref);
        } catch (Exception e) {
            AmsipLog.setKey_debug_level(3);
        }

        listenerBinding = instance.addListener(this);

        super.onCreate();
    }

    @Override
    public void onTerminate() {
        AmsipLog.d(mTag, "onTerminate app");
        super.onTerminate();
        // Drops the registration that onCreate made on the detection instance.
        listenerBinding.unbind();
    }
}
