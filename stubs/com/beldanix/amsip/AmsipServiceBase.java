/*
 * Stand-in for the outside SIP/media SDK (not available): the service the app's AmsipService
 * extends. It keeps the account, the listeners and the calls, shows the foreground notification,
 * and hands the SIP and media work to AmsipTask (JAIN-SIP and plain RTP). Every event reaches the
 * listeners on the main thread.
 */
package com.beldanix.amsip;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class AmsipServiceBase extends Service {
    private static final String mTag = "AmsipServiceBase";
    /** How often an established call's listeners get onAmsipEventCallNew(null) to refresh statistics. */
    private static final long STATS_TICK_MS = 1000;

    private static volatile AmsipServiceBase sService;
    /** Loopback port where the video graph reads the camera frames; set when video starts. */
    public static int mMssocketreader_videoport;

    private final List<OnAmsipEventListener> mListeners = new CopyOnWriteArrayList<>();
    final List<AmsipCall> mCalls = new CopyOnWriteArrayList<>();
    final Handler mHandler = new Handler(Looper.getMainLooper());
    private AmsipAccount mAccount;
    private AmsipNotificationManager mNotificationManager;
    private volatile AmsipTask mAmsipTask;
    private boolean mHaveStatus;
    private int mStatus;
    private int mRegResponse;
    private String mRegPhrase;
    private boolean mAutoExitApp;
    private boolean mBluetoothOn;

    private final Runnable mStatsTick = new Runnable() {
        @Override
        public void run() {
            for (AmsipCall call : mCalls) {
                if (call.status == 2) {
                    for (OnAmsipEventListener l : mListeners) {
                        l.onAmsipEventCallNew(null);
                    }
                    break;
                }
            }
            if (!mCalls.isEmpty()) {
                mHandler.postDelayed(this, STATS_TICK_MS);
            }
        }
    };

    public static AmsipServiceBase getService() {
        return sService;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sService = this;
        if (mNotificationManager != null) {
            startForeground(mNotificationManager.getNotificationId(), mNotificationManager.buildStatusNotification(-1, 0, null));
        }
        if (mAccount != null) {
            mAccount.OnloadPreferenceSecondary(this);
            mAccount.OnloadPreferenceVoice(this);
            mAccount.OnloadPreferenceAudioCodecs(this);
            mAccount.OnloadPreferenceVideoCodecs(this);
        }
        AmsipMediaCodecFinder.start();
        startSipLayer();
    }

    @Override
    public void onDestroy() {
        mHandler.removeCallbacks(mStatsTick);
        AmsipTask task = mAmsipTask;
        mAmsipTask = null;
        if (task != null) {
            task.shutdown();
        }
        for (AmsipCall call : mCalls) {
            removeCall(call);
        }
        stopForeground(true);
        sService = null;
        super.onDestroy();
    }

    public abstract void onSipLayerStarted();

    public abstract void onSipLayerStopped();

    public abstract void startNewIncomingCallActivity(AmsipCall call);

    private void startSipLayer() {
        notifyAppStatus(-1, 0, null);
        final AmsipTask task = new AmsipTask(this, mAccount);
        mAmsipTask = task;
        if (mAccount == null || !mAccount.isDefined()) {
            notifyAppStatus(-2, 0, null);
            return;
        }
        new Thread(() -> {
            if (task.start()) {
                post(() -> {
                    if (mAmsipTask == task) {
                        onSipLayerStarted();
                    }
                });
                task.register();
            }
        }, "amsip-start").start();
    }

    /** Reloads the account's main group from the preferences, then starts the SIP layer again and registers. */
    public void restartNetworkDetection() {
        post(() -> {
            AmsipTask task = mAmsipTask;
            mAmsipTask = null;
            if (task != null) {
                // the old binding is removed before the account changes
                task.unregister();
                task.shutdown();
                onSipLayerStopped();
            }
            if (mAccount != null) {
                mAccount.OnloadPreferenceMain(this);
            }
            startSipLayer();
        });
    }

    public void deleteRegistration() {
        AmsipTask task = mAmsipTask;
        if (task != null) {
            task.unregister();
        }
    }

    public AmsipTask getAmsipTask() {
        return mAmsipTask;
    }

    public AmsipAccount getAccount() {
        return mAccount;
    }

    public void setAccount(AmsipAccount account) {
        mAccount = account;
    }

    public void setAmsipNotificationManager(AmsipNotificationManager notificationManager) {
        mNotificationManager = notificationManager;
    }

    public void addListener(OnAmsipEventListener listener) {
        if (listener == null || mListeners.contains(listener)) {
            return;
        }
        mListeners.add(listener);
        for (AmsipCall call : mCalls) {
            listener.onAmsipEventCallNew(call);
        }
        if (mHaveStatus) {
            listener.notifyAppStatus(mStatus, mRegResponse, mRegPhrase);
        }
    }

    public void removeListener(OnAmsipEventListener listener) {
        mListeners.remove(listener);
    }

    public boolean getAutoExitApp() {
        return mAutoExitApp;
    }

    // ------------------------------------------------------------------ calls

    public void initiateOutgoingCall(String target, boolean autoExit) {
        startCall(target, autoExit, false);
    }

    public void initiateOutgoingVideoCall(String target, boolean autoExit) {
        startCall(target, autoExit, true);
    }

    private void startCall(String target, boolean autoExit, boolean video) {
        AmsipTask task = mAmsipTask;
        if (task == null || target == null) {
            AmsipLog.w(mTag, "no SIP layer: call to " + target + " not placed");
            return;
        }
        mAutoExitApp = autoExit;
        task.invite(target, video);
    }

    public void answerCall(AmsipCall call) {
        AmsipTask task = mAmsipTask;
        if (task != null && call != null) {
            task.answer(call);
        }
    }

    public void rejectCall(AmsipCall call, int code, String reason) {
        AmsipTask task = mAmsipTask;
        if (task != null && call != null) {
            task.reject(call, code, reason);
        }
    }

    public void terminateCall(AmsipCall call, String reason) {
        AmsipTask task = mAmsipTask;
        if (task != null && call != null) {
            task.terminate(call);
        }
    }

    public void holdCall(AmsipCall call, String holdMusicPath) {
        AmsipTask task = mAmsipTask;
        if (task != null && call != null) {
            task.updateMedia(call, true, call.videoStarted);
        }
    }

    public void offHoldCall(AmsipCall call) {
        AmsipTask task = mAmsipTask;
        if (task != null && call != null) {
            task.updateMedia(call, false, call.videoStarted);
        }
    }

    public void addVideo(AmsipCall call) {
        AmsipTask task = mAmsipTask;
        if (task != null && call != null) {
            task.updateMedia(call, call.onHold, true);
        }
    }

    public void muteCall(AmsipCall call) {
        setMuted(call, true);
    }

    public void unmuteCall(AmsipCall call) {
        setMuted(call, false);
    }

    private void setMuted(AmsipCall call, boolean muted) {
        AmsipTask task = mAmsipTask;
        if (call != null) {
            call.muted = muted;
            if (task != null) {
                task.setMuted(call, muted);
            }
        }
    }

    public void sendDtmfCall(AmsipCall call, String digit) {
        AmsipTask task = mAmsipTask;
        if (task != null && call != null && digit != null && digit.length() == 1) {
            task.sendDtmf(call, digit.charAt(0));
        }
    }

    /** Stops a local tone or ring. */
    public void stopPlayer() {
        AmsipTask task = mAmsipTask;
        if (task != null) {
            task.stopRinging();
        }
    }

    /** Pushes the video codec order and enable flags from the preferences into the engine. */
    public void setupVideoCodecs() {
        if (mAccount != null) {
            mAccount.OnloadPreferenceVideoCodecs(this);
        }
    }

    // ------------------------------------------------------------------ audio devices

    private AudioManager audioManager() {
        return (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    }

    public void setSpeakerModeOn() {
        audioManager().setSpeakerphoneOn(true);
    }

    public void setSpeakerModeOff() {
        audioManager().setSpeakerphoneOn(false);
    }

    public boolean IsHeadsetConnected() {
        AudioManager am = audioManager();
        return am.isWiredHeadsetOn() || am.isBluetoothScoOn() || am.isBluetoothA2dpOn();
    }

    public void toggleBluetoothSupport() {
        AudioManager am = audioManager();
        mBluetoothOn = !mBluetoothOn;
        if (mBluetoothOn) {
            am.startBluetoothSco();
        } else {
            am.stopBluetoothSco();
        }
        am.setBluetoothScoOn(mBluetoothOn);
    }

    // ------------------------------------------------------------------ events, from AmsipTask

    void post(Runnable r) {
        mHandler.post(r);
    }

    public void notifyAppStatus(final int status, final int regresponse, final String regphrase) {
        post(() -> {
            mHaveStatus = true;
            mStatus = status;
            mRegResponse = regresponse;
            mRegPhrase = regphrase;
            if (mNotificationManager != null && sService == this) {
                NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                nm.notify(mNotificationManager.getNotificationId(), mNotificationManager.buildStatusNotification(status, regresponse, regphrase));
            }
            for (OnAmsipEventListener l : mListeners) {
                l.notifyAppStatus(status, regresponse, regphrase);
            }
        });
    }

    void notifyRegistration(final int status, final String statusMessage, final int code, final String phrase) {
        post(() -> {
            for (OnAmsipEventListener l : mListeners) {
                l.onRegistrationEvent(status, statusMessage, code, phrase);
            }
        });
    }

    /** Event kinds for fireCallEvent. */
    static final int EV_1XX = 1, EV_2XX_RECEIVED = 2, EV_2XX_SENT = 3, EV_UPDATE_RECEIVED = 4,
            EV_UPDATE_SENT = 5, EV_OTHER_REQUEST = 6, EV_OTHER_ANSWER = 7;

    void addCall(final AmsipCall call) {
        post(() -> {
            mCalls.add(call);
            mHandler.removeCallbacks(mStatsTick);
            mHandler.postDelayed(mStatsTick, STATS_TICK_MS);
            if (call.incoming && call.status < 2) {
                startNewIncomingCallActivity(call);
            }
            for (OnAmsipEventListener l : mListeners) {
                l.onAmsipEventCallNew(call);
            }
        });
    }

    void fireCallEvent(final AmsipCall call, final int kind) {
        post(() -> {
            if (!mCalls.contains(call)) {
                return;
            }
            for (OnAmsipEventListener l : new ArrayList<>(mListeners)) {
                switch (kind) {
                    case EV_1XX: l.onAmsipEventCallInitial1xxAnswerReceived(call); break;
                    case EV_2XX_RECEIVED: l.onAmsipEventCallInitial2xxAnswerReceived(call); break;
                    case EV_2XX_SENT: l.onAmsipEventCallInitial2xxAnswerSent(call); break;
                    case EV_UPDATE_RECEIVED: l.onAmsipEventCallMediaUpdate2xxAnswerReceived(call); break;
                    case EV_UPDATE_SENT: l.onAmsipEventCallMediaUpdate2xxAnswerSent(call); break;
                    case EV_OTHER_REQUEST: l.onAmsipEventCallOtherRequestReceived(call); break;
                    default: l.onAmsipEventCallOtherAnswerReceived(call); break;
                }
            }
        });
    }

    /** Ends a call once: status 3 or above and its description are set by the caller. */
    void removeCall(final AmsipCall call) {
        post(() -> {
            if (!mCalls.remove(call)) {
                return;
            }
            if (call.incoming && call.establishedTime == 0 && mNotificationManager != null) {
                mNotificationManager.notifyMissedCall(call);
            }
            for (OnAmsipEventListener l : new ArrayList<>(mListeners)) {
                l.onAmsipEventCallRemove(call);
            }
        });
    }
}
