/*
 * Stand-in for the outside SIP/media SDK (not available): the notifications the service shows.
 * The app hands in its own (setAmsipNotificationManager); the service shows the status notification
 * in the foreground and updates it on each status change.
 */
package com.beldanix.amsip;

import android.app.Notification;

public abstract class AmsipNotificationManager {
    /** Id of the foreground status notification. */
    public abstract int getNotificationId();

    /** The status notification for a notifyAppStatus(status, regresponse, regphrase) event. */
    public abstract Notification buildStatusNotification(int status, int regresponse, String regphrase);

    /** Shows that an incoming call was not answered. */
    public abstract void notifyMissedCall(AmsipCall call);
}
