/*
 * The app's concrete SIP service. onCreate sets logging, cleans the call log, installs the
 * notification manager, loads the account from preferences and creates the binder, all before
 * handing over to AmsipServiceBase.onCreate. It shows toasts when the SIP layer starts or stops,
 * and opens the popup activity for each new incoming call.
 */
package com.beldanix.vbyantisip;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.beldanix.amsip.AmsipCall;
import com.beldanix.amsip.AmsipCallLogManagerSQLite;
import com.beldanix.amsip.AmsipLog;
import com.beldanix.amsip.AmsipServiceBase;

public class AmsipService extends AmsipServiceBase {
    private final String mTag = "AmsipService";
    private AmsipCallLogManagerSQLite mAmsipCallLogManager;
    private AmsipServiceBinder mBinder;

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        // The log level is set from preferences before this log instance is installed, in the same
        // way as AmsipApplication; a bad value falls back to 3.
        final VBA_AmsipLog private_instance = new VBA_AmsipLog();
        SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        int debug_level_pref;
        try {
            Log.i(mTag, "set log level");
            debug_level_pref = Integer.parseInt(appSharedPrefs.getString("key_debug_level", "3"));
            AmsipLog.setKey_debug_level(debug_level_pref);
        } catch (Exception e) {
            AmsipLog.setKey_debug_level(3);
        }
        AmsipLog.setPrivate_instance(private_instance);
        AmsipLog.i(mTag, "lifecycle // onCreate");

        // A short-lived manager is opened only to run cleanLog, then closed; the long-lived one
        // below stays registered with this service.
        AmsipCallLogManagerSQLite logManager = new AmsipCallLogManagerSQLite(this);
        logManager.open();
        logManager.cleanLog();
        logManager.close();

        setAmsipNotificationManager(new VBA_AmsipNotificationManager(this));

        mAmsipCallLogManager = new AmsipCallLogManagerSQLite(this);
        mAmsipCallLogManager.addListener(this);

        AmsipAccountXmlPreference account = new AmsipAccountXmlPreference(this);
        // app_version is set before the two load calls, and the account is installed with
        // setAccount so that AmsipApplication can cast getAccount() back to this type.
        account.app_version = getString(R.string.app_version);
        account.OnloadPreferenceMain(this);
        account.OnloadPreferenceOther(this);
        setAccount(account);

        // onBind returns this binder; it must exist before any client binds, and it is cleared on
        // destroy.
        mBinder = new AmsipServiceBinder(this);

        super.onCreate();
    }


    @Override
    public void onDestroy() {
        AmsipLog.i(mTag, "lifecycle // onDestroy");
        super.onDestroy();

        if (mAmsipCallLogManager != null) {
            mAmsipCallLogManager.removeListener(this);
        }
        mBinder = null;

        // Application.onCreate runs before any service is created, so getAppContext is already set
        // here.
        Toast.makeText(AmsipApplication.getAppContext(), R.string.sip_service_stopped, Toast.LENGTH_SHORT).show();

        AmsipLog.i(mTag, "lifecycle // onDestroy: done");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_STICKY, the system recreates a killed service and may pass a null intent; the
        // intent is not read here.
        return START_STICKY;
    }

    @Override
    public void onSipLayerStarted() {
        Toast.makeText(AmsipApplication.getAppContext(), R.string.sip_service_started, Toast.LENGTH_SHORT).show();
    }


    @Override
    public void onSipLayerStopped() {
        Toast.makeText(AmsipApplication.getAppContext(), R.string.sip_service_stopped, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void startNewIncomingCallActivity(AmsipCall call) {
        Intent intent = new Intent();
        // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a service context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setClass(AmsipApplication.getAppContext(), ActivityPopup.class);
        try {
            startActivity(intent);
        } catch (Exception exception) {
            AmsipLog.e(mTag, "I would really be interested in a bug report // this is not supposed to happen: " + exception);
        }
    }
}
