/*
 * Opens an email composer for one recipient, with an optional subject, body and attachment URIs.
 * sendEmail first lists apps that handle a mailto: link and falls back to apps accepting
 * message/rfc822. It then picks the only match, or the one flagged as default, or lets the user
 * choose from a dialog of app labels. sendEmailUsingSelectedEmailApp builds the
 * ACTION_SEND_MULTIPLE intent and opens it in the chosen app or, without one, in the system
 * chooser. Both methods catch every exception and only log it, so failures never reach the caller.
 */
package com.beldanix.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

public class EmailUtils {
    private static final String TAG = "EmailUtils";

    /**
     * With a resolveInfo, the intent is pinned to that app's activity; with null, the user picks
     * from the system chooser.
     */
    private static void sendEmailUsingSelectedEmailApp(final Context p_context, final String p_email, final String p_subject , final String p_body, final ArrayList<Uri> p_attachments, final ResolveInfo resolveInfo) {

        try {
            final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
            // EXTRA_EMAIL takes an array, here holding the single recipient.
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{ p_email });
            // A null subject is sent as empty text, while a null body leaves EXTRA_TEXT out.
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, p_subject == null ? "" : p_subject);
            if (p_body != null) {
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, p_body);
            }
            if (p_attachments != null && p_attachments.size() > 0) {
                emailIntent.putParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM, p_attachments);
                // The read grant lets the receiving app open content URIs in the attachments.
                emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }

            if(resolveInfo != null) {
                Log.d(TAG, "Sending email using " + resolveInfo);
                emailIntent.setComponent(new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));
                p_context.startActivity(emailIntent);
            } else {
                p_context.startActivity(Intent.createChooser(emailIntent, "Select Email app"));
            }

        } catch (Exception ex) {
            Log.e(TAG, "Error sending email", ex);
        }
    }

    public static void sendEmail(final Context p_context, final String p_email, final String p_subject , final String p_body, final ArrayList<Uri> p_attachments) {
        try {
            PackageManager pm = p_context.getPackageManager();
            // This mailto: intent only finds the installed mail apps; the actual send always uses
            // ACTION_SEND_MULTIPLE.
            Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO);
            emailIntent.setData(Uri.parse("mailto:" + p_email));
            List<ResolveInfo> resolvedActivities = pm.queryIntentActivities(emailIntent, 0);
            if (resolvedActivities == null || resolvedActivities.size() == 0) {
                // When no app handles mailto:, the search is repeated for apps accepting the
                // message/rfc822 type.
                emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
                emailIntent.setType("message/rfc822");
                resolvedActivities = pm.queryIntentActivities(emailIntent, 0);
            }
            final List<ResolveInfo> emailActivitiesForDialog = resolvedActivities;

            if(emailActivitiesForDialog != null && emailActivitiesForDialog.size() > 0) {
                ResolveInfo resolveInfoDefault = null;
                // A single match is used directly, with no dialog.
                if(emailActivitiesForDialog.size() == 1) {
                    resolveInfoDefault = emailActivitiesForDialog.get(0);
                } else {
                    // since there is more than one email app available on phone, the default can be known
                    // if the defaultApp is set
                    for (ResolveInfo info : emailActivitiesForDialog) {
                        // The loop does not stop at a match, so if several apps are flagged as
                        // default, the last one wins.
                        if (info.isDefault) {
                            resolveInfoDefault = info;
                        }
                    }
                }
                if (resolveInfoDefault != null) {
                    sendEmailUsingSelectedEmailApp(p_context, p_email, p_subject, p_body,p_attachments, resolveInfoDefault);
                } else {
                    // The labels keep the order of the list, so the index a user taps maps back to
                    // the same ResolveInfo.
                    final String[] emailAppLabels = new String[emailActivitiesForDialog.size()];
                    for (int i = 0 ; i < emailActivitiesForDialog.size(); i++){
                        emailAppLabels[i] = emailActivitiesForDialog.get(i).activityInfo.applicationInfo.loadLabel(pm).toString();
                    }
                    // The dialog needs a context that can show windows, such as an activity.
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(p_context);
                    dialogBuilder.setTitle("Send By Email");

                    dialogBuilder.setItems(emailAppLabels, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            sendEmailUsingSelectedEmailApp(p_context, p_email, p_subject, p_body,p_attachments, emailActivitiesForDialog.get(i));
                        }
                    });
                    dialogBuilder.create().show();
                }
            } else {
                // A null or empty result from the package manager falls back to the system chooser.
                sendEmailUsingSelectedEmailApp(p_context, p_email, p_subject, p_body, p_attachments,null);
            }
        }catch(Exception ex) {
            Log.e(TAG, "Can't send email", ex);
        }
    }
}
