/*
 * Builds the notifications the SIP service shows: an ongoing status line and a dismissable notice
 * for a missed call. The status text comes from the service's status code or, failing that, from
 * the registration reply. On Android O and later, the constructor creates the low-importance
 * channel that every builder names. Each notification opens ActivityMain through a PendingIntent
 * that reuses the instance already on top rather than stacking a copy.
 */
package com.beldanix.vbyantisip;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.beldanix.amsip.AmsipCall;
import com.beldanix.amsip.AmsipNotificationManager;

/**
 * The service's notifications: the ongoing registration status (shown while the service runs in
 * the foreground) and one for each missed call. Both open ActivityMain.
 */
public class VBA_AmsipNotificationManager extends AmsipNotificationManager {
    /**
     * This must match between the channel created in the constructor and the channel passed to the
     * builder.
     */
    private static final String CHANNEL_ID = "vbyantisip_status";
    /**
     * The two ids differ, so a missed-call notice never replaces the status line. Every missed
     * call reuses MISSED_ID, so a newer one replaces the previous one.
     */
    private static final int STATUS_ID = 1;
    private static final int MISSED_ID = 2;

    private final Context mContext;

    public VBA_AmsipNotificationManager(Context context) {
        mContext = context;
        // Creating a channel again with the same id leaves the existing one in place, so a second
        // instance does not add another channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public int getNotificationId() {
        return STATUS_ID;
    }

    private Notification.Builder builder(CharSequence text) {
        // Builders before O take no channel, so the two-argument constructor is only reached where
        // channels exist.
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(mContext, CHANNEL_ID) : new Notification.Builder(mContext);
        Intent intent = new Intent(mContext, ActivityMain.class);
        // With CLEAR_TOP and SINGLE_TOP, a running ActivityMain gets onNewIntent instead of being
        // started again on top of itself.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return builder.setSmallIcon(R.drawable.ic_notif_logo)
                .setContentTitle(mContext.getString(R.string.app_name))
                .setContentText(text)
                .setContentIntent(PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_IMMUTABLE));
    }

    @Override
    public Notification buildStatusNotification(int status, int regresponse, String regphrase) {
        CharSequence text;
        // Statuses -1 to -4 are the service's own states and win over regresponse. Any other
        // status falls to the reply code: 200 OK gives the success text plus ": 200 OK", while 401
        // Unauthorized gives the failure text.
        if (status == -1) {
            text = mContext.getString(R.string.nm_starting);
        } else if (status == -2) {
            text = mContext.getString(R.string.nm_missing_account);
        } else if (status == -3) {
            text = mContext.getString(R.string.nm_network_error);
        } else if (status == -4) {
            text = mContext.getString(R.string.nm_nonetworkavailable);
        } else if (regresponse >= 200 && regresponse < 300) {
            text = mContext.getString(R.string.success) + ": " + regresponse + " " + regphrase;
        } else {
            text = mContext.getString(R.string.failure) + ": " + regresponse + " " + regphrase;
        }
        // Ongoing keeps the user from swiping the status line away while the service is in the
        // foreground.
        return builder(text).setOngoing(true).build();
    }

    @Override
    public void notifyMissedCall(AmsipCall call) {
        // The remote URI becomes the body, and the title set by builder is overridden. AutoCancel
        // removes the notice once it is tapped.
        Notification notification = builder(call.getRemoteUri())
                .setContentTitle(mContext.getString(R.string.notification_missedCallTitle))
                .setAutoCancel(true).build();
        ((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE)).notify(MISSED_ID, notification);
    }
}
