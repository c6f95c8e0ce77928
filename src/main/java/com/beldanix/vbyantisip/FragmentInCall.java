/*
 * Drives the in-call screen for the SIP calls reported by AmsipServiceBase. Service events are
 * posted to the UI thread and routed to addCall, removeCall or the answer handlers, which keep the
 * mAmsipCalls list and the selected active_cid, while updateCallInfo redraws only the call whose
 * cid equals active_cid. Button and keypad clicks resolve the selected call through getCurrentCall
 * and invoke service actions on it. onResume creates the list and registers this fragment as a
 * listener, and onPause unregisters it and nulls the list, so handlers that still run afterwards
 * see null and return. Proximity handling, chosen in onCreate, uses either a sensor listener that
 * hides the layout or a proximity wake lock, switched by turnOnProximitySensor and
 * turnOffProximitySensor.
 */
package com.beldanix.vbyantisip;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.DialogFragment;

import com.beldanix.amsip.AmsipCall;
import com.beldanix.amsip.AmsipLog;
import com.beldanix.amsip.AmsipRtpStats;
import com.beldanix.amsip.AmsipServiceBase;
import com.beldanix.amsip.AmsipTask;
import com.beldanix.amsip.AudioCompatibility;
import com.beldanix.amsip.ContactInfo;
import com.beldanix.amsip.OnAmsipEventListener;
import com.beldanix.widgets.ColorGenerator;
import com.beldanix.widgets.TextDrawable;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import com.bumptech.glide.load.resource.bitmap.CircleCrop;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.acra.ACRA;
import org.acra.ErrorReporter;

/**
 * One instance serves as the click listener for every button and keypad key, the proximity sensor
 * listener, and the call-event listener registered with the service in onResume.
 */
public class FragmentInCall extends FragmentExt implements View.OnClickListener, SensorEventListener, OnAmsipEventListener {
    private static final String mTag = "FragmentInCall";

    /**
     * Indicator views behind the speaker, mute and hold buttons; a background of 0xff000000 marks
     * the feature off and 0xff3b77e7 marks it on.
     */
    private View mIV_speaker;
    private View mIV_mute;
    private View mIV_hold;

    /**
     * Null outside the onResume to onPause window; every event handler checks for null first so a
     * late event after onPause does nothing.
     */
    private List<AmsipCall> mAmsipCalls = null;
    /**
     * Cid of the call the screen shows, or -1 when none is selected; updateCallInfo ignores any
     * call whose cid differs from this value.
     */
    private int active_cid = -1;

    /**
     * Static, so the speaker state outlives a single fragment instance; it is cleared when a call
     * is answered, when the proximity sensor reports near, and when the call list empties.
     */
    private static boolean speaker_mode = false;

    /**
     * The call-info panel and the DTMF keypad panel; the DTMF button swaps them, and
     * onActivityCreated starts with the info panel showing.
     */
    private LinearLayout lvCI;
    private LinearLayout tlDtmf;

    private TextView mTextView_status;
    private ImageButton mButton_call;
    private ImageButton mButton_hang;
    private ImageButton mButton_transfer;
    private TextView mTextView_remoteuri;
    private ImageView mImageView_contactimage;
    private TextView mTextView_downloadrate;
    private TextView mTextView_uploadrate;
    private TextView mTextView_lossrate;
    private ImageView mImageView_callquality;
    private Chronometer mChronometer_duration;
    private ImageButton mButton_video;
    private ImageButton mButton_dtmf;
    private ImageButton mButton_mute;
    private ImageButton mButton_hold;
    private ImageButton mButton_speaker;

    private ImageButton mButton_back;
    private ImageButton mButton_next;

    /**
     * Set only when the proximity wake lock route is chosen in onCreate; it is used only when
     * mSensor is null.
     */
    private android.os.PowerManager.WakeLock mProximityWakeLock = null;
    private SensorManager mSensorManager = null;
    /**
     * A non-null mSensor selects the sensor route in turnOnProximitySensor and
     * turnOffProximitySensor over the wake lock route.
     */
    private Sensor mSensor  = null;
    /**
     * Gates onSensorChanged; set by turnOnProximitySensor, cleared by turnOffProximitySensor, so
     * sensor events arriving while it is false change nothing.
     */
    private boolean mSensorEnabled = false;
    /**
     * Time the sensor listener was registered in onCreate; onSensorChanged ignores events in the
     * first second after it.
     */
    private long start_time = 0;

    /**
     * Read from the key_enable_proximity_report preference; when true, each proximity screen
     * toggle also sends a silent ACRA report.
     */
    private boolean enable_proximity_report = false;

    /**
     * Fills the call's display name and photo URI from the device contacts. A username made only
     * of digits, #, * and + is looked up as a phone number, for example "1234"; any other
     * non-empty username is looked up as a SIP address "user@host", for example "office@host".
     * With a missing service, task or username, or an empty contact name, the display name falls
     * back to the remote URI.
     */
    private void fillContactInfoFromNumber(AmsipCall mAmsipCall) {
        AmsipServiceBase amsipServiceBase = AmsipServiceBase.getService();
        if (amsipServiceBase == null) {
            mAmsipCall.setDisplayName(mAmsipCall.getRemoteUri());
            return;
        }
        AmsipTask amsipTask = amsipServiceBase.getAmsipTask();
        if (amsipTask == null) {
            mAmsipCall.setDisplayName(mAmsipCall.getRemoteUri());
            return;
        }
        String amsipuri_username = amsipTask.amurigetusername(mAmsipCall.getRemoteUri());
        String amsipuri_host = amsipTask.amurigetdomain(mAmsipCall.getRemoteUri());
        ContactAccessor contact = new ContactAccessor();
        ContactInfo mContactInfo;
        if (amsipuri_username!=null && amsipuri_username.matches("[0-9#*+]+") && amsipuri_username.length() > 0) {
            mContactInfo = contact.loadContactFromNumber(getActivity().getContentResolver(), amsipuri_username);
        } else if (amsipuri_username!=null && amsipuri_username.length() > 0) {
            mContactInfo = contact.loadContactFromSipUri(getActivity().getContentResolver(), amsipuri_username + "@" + amsipuri_host);
        } else {
            mContactInfo = new ContactInfo();
        }

        // Stored on the call so updateCallInfo can hand it to Glide; a null URI makes Glide show
        // the fallback "?" drawable.
        mAmsipCall.mContactPhotoUri = mContactInfo.getContactPhotoUri();

        mAmsipCall.setDisplayName(mContactInfo.getDisplayName());
        if (mAmsipCall.getDisplayName() == null || mAmsipCall.getDisplayName().length() == 0)
            mAmsipCall.setDisplayName(mAmsipCall.getRemoteUri());
    }

    /**
     * Used for provisional answers and media-update answers: it only redraws the call. Exceptions
     * are logged rather than rethrown, since this runs on the UI thread where an uncaught
     * exception would end the app.
     */
    private void handleCall1xxAnswer(AmsipCall mAmsipCall) {
        if (mAmsipCalls == null)
            return;
        if (mAmsipCall == null)
            return;
        try {
            updateCallInfo(mAmsipCall);
        } catch (Exception e) {
            AmsipLog.e(mTag, "FragmentInCall.this.isAdded()" + this.isAdded());
            e.printStackTrace();
        }
    }

    /**
     * Returns the selected call, reselecting when needed. If active_cid is positive and still in
     * the list, that call is returned; otherwise the first call with cid > 0 and status < 3 is
     * chosen, then any call with cid > 0. Example: list [cid 5 status 3, cid 7 status 2] with
     * active_cid 9: 9 is not found, active_cid becomes -1, and the first scan picks cid 7. An
     * active_cid of 0 matches neither branch and gives null. The list must be non-null.
     */
    private AmsipCall getCurrentCall() {
        if (active_cid > 0) {
            // Look if this one exist?
            for (AmsipCall mAmsipCall : mAmsipCalls)
                if (mAmsipCall.getCid() == active_cid) {
                    return mAmsipCall;
                }

            active_cid = -1;
        }

        if (active_cid == -1) {
            // now, check all calls and select first call
            for (AmsipCall mAmsipCall : mAmsipCalls)
                if (mAmsipCall.getCid() > 0 && mAmsipCall.getStatus() < 3) {
                    active_cid = mAmsipCall.getCid();
                    return mAmsipCall;
                }

            for (AmsipCall mAmsipCall : mAmsipCalls)
                if (mAmsipCall.getCid() > 0) {
                    active_cid = mAmsipCall.getCid();
                    return mAmsipCall;
                }
        }
        return null;
    }

    /**
     * Like the provisional handler, and also opens the video screen when the call reached status 2
     * with its open-video flag set. The flag is cleared before switching so later answers for the
     * same call do not open the video screen again.
     */
    private void handleCall2xxAnswer(AmsipCall mAmsipCall) {
        if (mAmsipCalls == null)
            return;
        if (mAmsipCall == null)
            return;
        try {
            updateCallInfo(mAmsipCall);
            if (mAmsipCall.getStatus() == 2 && mAmsipCall.isOpenVideoGUI()) {
                mAmsipCall.setOpenVideoGUI(false);
                ActivityMain mactivityMain = ActivityMain.getActivityMain();
                if (mactivityMain != null)
                    mactivityMain.SelectInVideoCall();
            }
        } catch (Exception e) {
            AmsipLog.e(mTag, "FragmentInCall.this.isAdded()" + this.isAdded());
            e.printStackTrace();
        }
    }

    /**
     * Adds a newly reported call and makes it the selected one. A null call only refreshes the RTP
     * statistics, and a call already listed with the same cid and did is ignored with an error
     * log.
     */
    private void addCall(AmsipCall mAmsipCall) {
        try {
            if (mAmsipCalls == null)
                return;

            if (mAmsipCall == null) {
                onUpdateUi();
                return;
            }

            for (AmsipCall itAmsipCall : mAmsipCalls) {
                if (itAmsipCall.getCid() == mAmsipCall.getCid() && itAmsipCall.getDid() == mAmsipCall.getDid()) {
                    AmsipLog.e(mTag, "Adding twice the same call on FragmentInCall");
                    return;
                }
            }
            // Proximity is turned on for a call at status 2 or any outgoing call; an incoming call
            // not yet established leaves the proximity state unchanged so the answer button stays
            // usable.
            if (mAmsipCall.getStatus() == 2)
                turnOnProximitySensor();
            else if (!mAmsipCall.isIncomingCall())
                turnOnProximitySensor();

            // The new call takes the selection even if another call was being shown, so the latest
            // call is the one displayed.
            mAmsipCalls.add(mAmsipCall);
            active_cid = mAmsipCall.getCid();
            updateCallInfo(mAmsipCall);
        } catch (Exception e) {
            // On failure the fragment's lifecycle flags are written both to the log and to the
            // ACRA report as custom data, then the exception is reported silently instead of
            // crashing the UI thread.
            AmsipLog.e(mTag, "FragmentInCall.this.isAdded()" + this.isAdded());
            AmsipLog.e(mTag, "FragmentInCall.this.isDetached()" + this.isDetached());
            AmsipLog.e(mTag, "FragmentInCall.this.isHidden()" + this.isHidden());
            AmsipLog.e(mTag, "FragmentInCall.this.isInLayout()" + this.isInLayout());
            AmsipLog.e(mTag, "FragmentInCall.this.isRemoving()" + this.isRemoving());
            AmsipLog.e(mTag, "FragmentInCall.this.isResumed()" + this.isResumed());
            AmsipLog.e(mTag, "FragmentInCall.this.isVisible()" + this.isVisible());
            ErrorReporter ar = ACRA.getErrorReporter();
            ar.putCustomData("FragmentInCall.this.isAdded()", "" + this.isAdded());
            ar.putCustomData("FragmentInCall.this.isDetached()", "" + this.isDetached());
            ar.putCustomData("FragmentInCall.this.isHidden()", "" + this.isHidden());
            ar.putCustomData("FragmentInCall.this.isInLayout()", "" + this.isInLayout());
            ar.putCustomData("FragmentInCall.this.isRemoving()", "" + this.isRemoving());
            ar.putCustomData("FragmentInCall.this.isResumed()", "" + this.isResumed());
            ar.putCustomData("FragmentInCall.this.isVisible()", "" + this.isVisible());
            ar.handleSilentException(e);

            e.printStackTrace();
        }
    }

    /**
     * Removes an ended call and picks another call to show. If the list becomes empty the screen
     * is cleared, proximity turned off and the main activity moved to another item. Otherwise the
     * first call with cid > 0 and status 2 is selected; failing that, the first with status below
     * 2. If neither exists active_cid stays -1 and nothing is redrawn.
     */
    private void removeCall(final AmsipCall mAmsipCall) {
        if (mAmsipCalls == null)
            return;
        if (mAmsipCall == null)
            return;
        try {
            // The "user does not exist" dialog appears only when the call description starts with
            // "410" and the remote URI contains the host checked here; the key_do_not_show_again
            // preference suppresses it for good once the user ticks the box.
            if (mAmsipCall.getDescription().startsWith("410") && mAmsipCall.getRemoteUri().contains("sip.provider.example")) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                final String PREFS_NAME = "key_do_not_show_again";
                if (preferences.getBoolean(PREFS_NAME, false)) {
                    // user checked "do not show again" checkbox, so don't show dialog again...
                } else {
                    LayoutInflater inflater = LayoutInflater.from(getActivity());
                    View v = inflater.inflate(R.layout.dont_show_again, null);
                    final CheckBox alertCheckbox = (CheckBox) v.findViewById(R.id.skip);

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setIcon(new IconicsDrawable(getActivity().getApplicationContext()).icon(GoogleMaterial.Icon.gmd_error).color(Color.DKGRAY).sizeDp(48));
                    builder.setTitle(getString(R.string.incall_error_call_failed));
                    builder.setMessage(R.string.user_does_not_exist);
                    // Not cancelable, so the OK button is the only way out and the checkbox state
                    // is always read there.
                    builder.setCancelable(false);
                    builder.setView(v);
                    builder.setPositiveButton(R.string.ok, (dialog, which) -> {
                        // Writes the preference only when ticked; leaving the box unticked keeps
                        // the dialog showing for the next such call.
                        if (alertCheckbox.isChecked()) {
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putBoolean(PREFS_NAME, true);
                            editor.apply();
                        }
                    });
                    builder.show();
                }
            }

            // The dialog is not waited for: the call is removed and the selection recomputed while
            // it is still showing.
            mAmsipCalls.remove(mAmsipCall);
            if (mAmsipCalls.size() == 0) {
                updateCallInfo(null);
                turnOffProximitySensor();
                // close FragmentInCall
                ActivityMain mactivityMain = ActivityMain.getActivityMain();
                if (mactivityMain != null) {
                    // Navigates the main activity away from this screen; the same call is used in
                    // onClick when no call remains.
                    mactivityMain.setSelectedItem(2L);
                }

                return;
            }

            // Cleared so the scans below choose afresh even if the removed call was not the
            // selected one.
            active_cid = -1; // reset selected item!

            // did we lost the selected call?
            for (AmsipCall itAmsipCall : mAmsipCalls) {
                if (itAmsipCall.getCid() > 0 && itAmsipCall.getStatus() == 2) {
                    active_cid = itAmsipCall.getCid();
                    updateCallInfo(itAmsipCall);
                    turnOnProximitySensor();
                    return;
                }
            }

            if (active_cid == -1) {
                for (AmsipCall itAmsipCall : mAmsipCalls) {
                    if (itAmsipCall.getCid() > 0 && itAmsipCall.getStatus() < 2) {
                        active_cid = itAmsipCall.getCid();
                        updateCallInfo(itAmsipCall);
                        // Only an outgoing call at status 1 keeps proximity on; an incoming call
                        // still ringing needs the screen for the answer button.
                        if (itAmsipCall.getStatus() == 1 && !itAmsipCall.isIncomingCall()) { // just launched call, still trying?
                            // normally Proximity Sensor is ON here
                            turnOnProximitySensor();
                        } else {
                            // for incoming call, always turn off proximity sensor
                            turnOffProximitySensor();
                        }
                        return;
                    }
                }
            }
        } catch (Exception e) {
            AmsipLog.e(mTag, "FragmentInCall.this.isAdded()" + this.isAdded());
            AmsipLog.e(mTag, "FragmentInCall.this.isDetached()" + this.isDetached());
            AmsipLog.e(mTag, "FragmentInCall.this.isHidden()" + this.isHidden());
            AmsipLog.e(mTag, "FragmentInCall.this.isInLayout()" + this.isInLayout());
            AmsipLog.e(mTag, "FragmentInCall.this.isRemoving()" + this.isRemoving());
            AmsipLog.e(mTag, "FragmentInCall.this.isResumed()" + this.isResumed());
            AmsipLog.e(mTag, "FragmentInCall.this.isVisible()" + this.isVisible());
            ErrorReporter ar = ACRA.getErrorReporter();
            ar.putCustomData("FragmentInCall.this.isAdded()", "" + this.isAdded());
            ar.putCustomData("FragmentInCall.this.isDetached()", "" + this.isDetached());
            ar.putCustomData("FragmentInCall.this.isHidden()", "" + this.isHidden());
            ar.putCustomData("FragmentInCall.this.isInLayout()", "" + this.isInLayout());
            ar.putCustomData("FragmentInCall.this.isRemoving()", "" + this.isRemoving());
            ar.putCustomData("FragmentInCall.this.isResumed()", "" + this.isResumed());
            ar.putCustomData("FragmentInCall.this.isVisible()", "" + this.isVisible());
            ar.handleSilentException(e);

            e.printStackTrace();
        }
    }

    /**
     * Sends a refer for the dialog id captured when the transfer dialog opened, with the trimmed
     * target text and the account identity. Blank or whitespace-only text sends nothing. The soft
     * keyboard forced open by onClick is hidden in every case.
     */
    private void transferCall(EditText editText, int did, DialogInterface dialog, int which) {
        if (editText.getText().toString().trim().length() > 0) {
            AmsipServiceBase mAmsipService = AmsipServiceBase.getService();
            if (mAmsipService != null) {
                AmsipTask mAmsipTask = mAmsipService.getAmsipTask();
                if (mAmsipTask != null) {
                    mAmsipTask.amsessionrefer(did, editText.getText().toString().trim(),
                            mAmsipService.getAccount().getIdentity());
                }
            }
        }
        try {
            Activity mActivity = this.getActivity();
            if (mActivity != null) {
                InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                }
            }
        } catch (Exception e) {}
    }

    /**
     * Refreshes the rate, loss and quality widgets from the first call with cid > 0 and status <=
     * 2. Statistics are read only when that call has status 2 and a positive did; otherwise all
     * three labels show zero. When the service returns no statistics the previous values stay on
     * screen. Requires a non-null list.
     */
    private void onUpdateUi() {
        final AmsipServiceBase mAmsipService = AmsipServiceBase.getService();
        if (mAmsipService == null)
            return;

        final AmsipTask mAmsipTask = mAmsipService.getAmsipTask();
        if (mAmsipTask == null)
            return;

        AmsipCall mAmsipCall = null;
        for (AmsipCall itAmsipCall : mAmsipCalls) {
            if (itAmsipCall.getCid() > 0 && itAmsipCall.getStatus() <= 2) {
                mAmsipCall = itAmsipCall;
                break;
            }
        }

        if (mAmsipCall != null && mAmsipCall.getCid() > 0 && mAmsipCall.getDid() > 0 && mAmsipCall.getStatus() == 2) {
            AmsipRtpStats rtpstats = mAmsipTask.amsessiongetaudiostats(mAmsipCall.getDid());
            if (rtpstats != null) {
                // Rates are divided by 1000 for the kbps label, so an upload_rate of 64000 shows
                // as 64.0.
                mTextView_uploadrate.setText(String.format(getString(R.string.bitrate_kbps), rtpstats.upload_rate/1000.0f));
                mTextView_downloadrate.setText(String.format(getString(R.string.bitrate_kbps), rtpstats.download_rate/1000.0f));
                mTextView_lossrate.setText(String.format(getString(R.string.loss_percent), rtpstats.cur_packet_loss_fraction));
                String quality;
                int colorCode;
                // No received packet at all gives the worst grade; only its first character "F" is
                // drawn because the badge text is cut to one letter below.
                if (rtpstats.incoming_received == 0) {
                    quality = "F?";
                    colorCode = 0xffdd2c00;
                } else if (rtpstats.cur_packet_loss_fraction > 10f || rtpstats.rtt > 4.0) {
                    quality = "E";
                    colorCode = 0xffdd2c00;
                } else if (rtpstats.cur_packet_loss_fraction > 5f || rtpstats.rtt > 3.0) {
                    quality = "D";
                    colorCode = 0xffd84315;
                } else if (rtpstats.cur_packet_loss_fraction > 2f || rtpstats.rtt > 1.5) {
                    quality = "C";
                    colorCode = 0xff424242;
                } else if(rtpstats.cur_packet_loss_fraction > 0f || rtpstats.rtt > 0.5 || rtpstats.jitter_ms > 400) {
                    quality = "B";
                    colorCode = 0xff827717;
                } else if(rtpstats.cur_packet_loss_fraction >= 0f) {
                    quality = "A";
                    colorCode = 0xff2e7d32;
                } else {
                    // this is really UNLIKELY if loss < 0% !!!!!
                    quality = "1";
                    colorCode = 0xffdd2c00;
                }

                int strenght;
                // Border thickness in px for the badge, driven by rtt alone once packets arrive:
                // no packets gives 5, rtt above 4.0 gives 4, down to 0 for rtt at or below 0.5
                // with jitter up to 400. Example: rtt 2.0 gives 2.
                if (rtpstats.incoming_received == 0) {
                    strenght = 5;
                } else if(rtpstats.rtt > 4.0) {
                    strenght = 4;
                } else if(rtpstats.rtt > 3.0) {
                    strenght = 3;
                } else if(rtpstats.rtt > 1.5) {
                    strenght = 2;
                } else if(rtpstats.rtt > 0.5 || rtpstats.jitter_ms > 400) {
                    strenght = 1;
                } else if(rtpstats.rtt > 0.0f) {
                    strenght = 0;
                } else {
                    // this can not occur if incoming_received != 0 (at least one packet received...)
                    strenght = 0;
                }

                // Draws a 30 x 30 px round badge holding the grade letter in the colour chosen
                // above, with the grey border width from strenght.
                TextDrawable drawable = TextDrawable.builder()
                        .beginConfig()
                        .toUpperCase()
                        .width(30)  // width in px
                        .height(30) // height in px
                        .withBorder(strenght, Color.GRAY) /* thickness in px */
                        .endConfig()
                        .buildRound(quality.subSequence(0,1).toString().toUpperCase(), colorCode);

                mImageView_callquality.setImageDrawable(drawable);
            }
        } else {
            mTextView_uploadrate.setText(String.format(getString(R.string.bitrate_kbps), 0.0f));
            mTextView_downloadrate.setText(String.format(getString(R.string.bitrate_kbps), 0.0f));
            mTextView_lossrate.setText(String.format(getString(R.string.loss_percent), 0.0f));
        }
    }

    /**
     * Only hides the soft keyboard that onClick forced open for the transfer target; no call state
     * changes.
     */
    private void cancelTransfer(EditText editText, DialogInterface dialog, int which) {
        try {
            Activity mActivity = this.getActivity();
            if (mActivity != null) {
                InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                }
            }
        } catch (Exception e) {}
    }

    /**
     * All action buttons use white Iconics glyphs; only the size in dp differs per button.
     */
    private void setIconicsDrawable(ImageButton imageButton, GoogleMaterial.Icon icon, int sizeDp) {
        Drawable mdrawable = new IconicsDrawable(getActivity().getApplicationContext())
                .icon(icon)
                .color(Color.WHITE)
                .sizeDp(sizeDp);
        imageButton.setImageDrawable(mdrawable);
    }

    /**
     * Wires the twelve keypad keys from three parallel arrays that must stay in the same order,
     * index i giving the view, its digit and its letters. Each key's content description is set to
     * its digit string, which is how onClick recognises a keypad press and what it sends as DTMF.
     * Keys without a letters view skip the letters.
     */
    private void setupKeypad(View rootView) {
        // KEYPAD BUTTONS
        final int[] buttonIds = new int[] {
                R.id.zero, R.id.one, R.id.two, R.id.three, R.id.four,
                R.id.five, R.id.six, R.id.seven, R.id.eight, R.id.nine,
                R.id.star, R.id.pound};

        final int[] numberIds = new int[] {
                R.string.dialpad_0_number, R.string.dialpad_1_number,
                R.string.dialpad_2_number, R.string.dialpad_3_number,
                R.string.dialpad_4_number, R.string.dialpad_5_number,
                R.string.dialpad_6_number, R.string.dialpad_7_number,
                R.string.dialpad_8_number, R.string.dialpad_9_number,
                R.string.dialpad_star_number, R.string.dialpad_pound_number};

        final int[] letterIds = new int[]{
                R.string.dialpad_0_letters, R.string.dialpad_1_letters,
                R.string.dialpad_2_letters, R.string.dialpad_3_letters,
                R.string.dialpad_4_letters, R.string.dialpad_5_letters,
                R.string.dialpad_6_letters, R.string.dialpad_7_letters,
                R.string.dialpad_8_letters, R.string.dialpad_9_letters,
                R.string.dialpad_star_letters, R.string.dialpad_pound_letters};

        final Resources res = getResources();

        for (int i = 0; i < buttonIds.length; i++) {
            final View dialpadKey = rootView.findViewById(buttonIds[i]);
            dialpadKey.setClickable(true);
            dialpadKey.setOnClickListener(this);
            final TextView numberView = ((TextView) dialpadKey.findViewById(R.id.dialpad_key_number));
            final TextView lettersView = ((TextView) dialpadKey.findViewById(R.id.dialpad_key_letters));
            final String numberString = res.getString(numberIds[i]);
            numberView.setText(numberString);
            dialpadKey.setContentDescription(numberString);

            if (lettersView != null) {
                lettersView.setText(res.getString(letterIds[i]));
            }
        }
    }

    /***
     * When the real Proximity Sensor is used, this should do the job.
     */
    private void turnOffProximitySensor() {
        // On the sensor route the screen is forced back on so leaving proximity mode never leaves
        // the layout hidden; on the wake lock route the lock is released only if held.
        if (mSensor != null) {
            mSensorEnabled = false;
            turnScreenOn();
        } else if (mProximityWakeLock != null) {
            try { if (mProximityWakeLock.isHeld()) mProximityWakeLock.release(); } catch (Exception e) { AmsipLog.e("AmsipTask", "mProximityWakeLock // exception" + e); }
        }
    }

    private void turnOnProximitySensor() {
        if (mSensor != null) {
            // On the sensor route this only enables handling; the screen is hidden later by
            // onSensorChanged when something is near.
            mSensorEnabled = true;
        } else if (mProximityWakeLock != null) {
            // The lock is non-reference-counted and acquired only when not held, with a timeout of
            // 60*60*1000 ms, one hour, after which it releases itself.
            try { if (!mProximityWakeLock.isHeld())  mProximityWakeLock.acquire(60*60*1000); } catch (Exception e) { AmsipLog.e("AmsipTask", "mProximityWakeLock // exception" + e); }
        }
    }

    /**
     * Emulates a dark screen by hiding the main layout and going fullscreen; the display itself
     * stays on. A null activity throws inside the try and is reported through ACRA.
     */
    private void turnScreenOff() {
        // turn off screen
        try {
            Activity mActivity = this.getActivity();// the activity associated with the current Fragment
            RelativeLayout mrl = (RelativeLayout) mActivity.findViewById(R.id.main_relative_layout);
            if (mrl != null) mrl.setVisibility(View.INVISIBLE);
            Window window = mActivity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter ar = ACRA.getErrorReporter();
            ar.putCustomData("turnScreenOff", "Something bad happened (" + 1030 + ")");
            ar.handleSilentException(e);
        }
    }

    /**
     * Reverses turnScreenOff: shows the main layout again and forces the non-fullscreen window
     * flags.
     */
    private void turnScreenOn() {
        // turn on screen
        try {
            Activity mActivity = this.getActivity();// the activity associated with the current Fragment
            RelativeLayout mrl = (RelativeLayout) mActivity.findViewById(R.id.main_relative_layout);
            if (mrl != null) mrl.setVisibility(View.VISIBLE);
            Window window = mActivity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter ar = ACRA.getErrorReporter();
            ar.putCustomData("turnScreenOn", "Something bad happened (" + 1013 + ")");
            ar.handleSilentException(e);
        }
    }

    /**
     * Redraws the screen for one call. With an empty list everything is cleared whatever the
     * argument. Otherwise the back and next arrows show only when more than one call has cid > 0
     * and status < 3. The rest runs only for a non-null call whose cid equals active_cid, so
     * events for other calls update just the arrows.
     */
    private void updateCallInfo(AmsipCall mAmsipCall) {
        if (mAmsipCalls.size() == 0) {
            mIV_speaker.setBackgroundColor(0xff000000);
            speaker_mode = false;

            mTextView_remoteuri.setTextSize(25);
            mTextView_remoteuri.setText("");
            mImageView_contactimage.setImageResource(0);

            mTextView_status.setTextSize(25);
            mTextView_status.setText("");

            mChronometer_duration.setTextSize(25);
            mChronometer_duration.setText("");

            mButton_back.setVisibility(View.GONE);
            mButton_next.setVisibility(View.GONE);

            mIV_mute.setBackgroundColor(0xff000000);
            mIV_hold.setBackgroundColor(0xff000000);
            mIV_speaker.setBackgroundColor(0xff000000);
            mButton_call.setVisibility(View.GONE);
            return;
        }

        if (mAmsipCalls.size() > 1) {
            int num_active_call = 0;
            for (AmsipCall itcall : mAmsipCalls) {
                if (itcall.getCid() > 0 && itcall.getStatus() < 3) {
                    num_active_call++;
                }
            }
            if (num_active_call > 1) {
                mButton_back.setVisibility(View.VISIBLE);
                mButton_next.setVisibility(View.VISIBLE);
            } else {
                mButton_back.setVisibility(View.GONE);
                mButton_next.setVisibility(View.GONE);
            }
        } else {
            mButton_back.setVisibility(View.GONE);
            mButton_next.setVisibility(View.GONE);
        }

        if (mAmsipCall == null)
            return;

        if (mAmsipCall.getCid() != active_cid) {
            return;
        }

        // Contact lookup runs only while the display name is null, so each call is looked up once;
        // a failing lookup still leaves the remote URI as its name.
        if (mAmsipCall.getDisplayName() == null) {
            try {
                fillContactInfoFromNumber(mAmsipCall);
            } catch (Exception e) {
                e.printStackTrace();

                // Always set the name of the call
                mAmsipCall.setDisplayName(mAmsipCall.getRemoteUri());
            }
        }

        if (mAmsipCall.getDisplayName() == null)
            mAmsipCall.setDisplayName(mAmsipCall.getRemoteUri());

        try {
            // A round "?" drawable of 100 x 100 px serves as both placeholder and fallback for
            // Glide, so a call without a contact photo still shows an avatar.
            TextDrawable drawable = TextDrawable.builder()
                    .beginConfig()
                    .toUpperCase()
                    .width(100)  // width in px
                    .height(100) // height in px
                    .endConfig()
                    .buildRound("?".subSequence(0,1).toString().toUpperCase(), ColorGenerator.MATERIAL.getColor("?"));

            // Glide loads the stored photo URI at 150 x 150 and crops it to a circle; any
            // exception is logged here so a failed image load cannot end the app.
            GlideApp.with(getActivity().getApplicationContext())
                    .load(mAmsipCall.mContactPhotoUri)
                    .fallback(drawable)
                    .override(150, 150)
                    .transform(new CircleCrop())
                    .placeholder(drawable)
                    .into(mImageView_contactimage);
        } catch (Exception e) {
            // If the exception is not resolved here, the activity crash!
            AmsipLog.e(mTag, "Exception with setImageDrawable " + e);
        }

        // The text size is reset to 25 before each fit so a short name after a long one is shown
        // large again.
        mTextView_remoteuri.setTextSize(25);
        mTextView_remoteuri.setText(mAmsipCall.getDisplayName());
        float remoteUriTextSize = mTextView_remoteuri.getTextSize();
        float remoteUriWidth = mTextView_remoteuri.getWidth();

        // A width of 0 means the view has not been laid out yet, so 200 is used as the target
        // width.
        if (remoteUriWidth == 0)
            remoteUriWidth = 200; // default value...
        // Shrinks the text one unit at a time until the measured name fits the width or the size
        // reaches 10; a very long name may still overflow at size 10.
        while (mTextView_remoteuri.getPaint().measureText(mAmsipCall.getDisplayName()) > remoteUriWidth
                && (remoteUriTextSize > 10.0f)) {
            remoteUriTextSize--;
            mTextView_remoteuri.setTextSize(remoteUriTextSize);
        }

        // Incoming calls below status 2 read as incoming; outgoing calls read as dialing at status
        // 0 and ringing at status 1. Other cases keep the previous status text until the checks
        // below.
        if (mAmsipCall.isIncomingCall()) {
            if (mAmsipCall.getStatus() < 2) {
                mTextView_status.setText(getString(R.string.card_title_incoming_call));
            }
        } else {
            if (mAmsipCall.getStatus() < 1) {
                mTextView_status.setText(getString(R.string.notification_dialing));
            } else if (mAmsipCall.getStatus() < 2) {
                mTextView_status.setText(getString(R.string.state_ringing));
            }
        }

        // At status 2 the chronometer is based on the call's established date and started; at
        // status 3 or above it is stopped and the call shown as ended.
        if (mAmsipCall.getStatus() == 2) {
            mTextView_status.setText(getString(R.string.card_title_in_call));
            mChronometer_duration.setBase(mAmsipCall.getEstablishedDate());
            mChronometer_duration.start();
        } else if (mAmsipCall.getStatus() >= 3) {
            mTextView_status.setText(getString(R.string.card_title_call_ended));
            mChronometer_duration.stop();
        }

        float statusTextSize = mTextView_status.getTextSize();
        float statusWidth = mTextView_status.getWidth();
        if (statusWidth == 0)
            statusWidth = 200; // default value...
        while (mTextView_status.getPaint().measureText(mTextView_status.getText().toString()) > statusWidth
                && (statusTextSize > 10.0f)) {
            statusTextSize--;
            mTextView_status.setTextSize(statusTextSize);
        }

        if (!mAmsipCall.isMuted()) {
            mIV_mute.setBackgroundColor(0xff000000);
        } else {
            mIV_mute.setBackgroundColor(0xff3b77e7);
        }

        if (!mAmsipCall.isOnHold()) {
            mIV_hold.setBackgroundColor(0xff000000);
        } else {
            mIV_hold.setBackgroundColor(0xff3b77e7);
        }

        // The accept button shows only for an incoming call below status 2, matching the answer
        // rule in onClick.
        if (mAmsipCall.getStatus() < 2 && mAmsipCall.isIncomingCall()) {
            // enable accept
            mButton_call.setVisibility(View.VISIBLE);
        } else {
            mButton_call.setVisibility(View.GONE);
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        AmsipLog.i(mTag, "lifecycle // onActivityCreated");
        super.onActivityCreated(savedInstanceState);

        final View mView = getView();
        if (mView == null)
            return;

        mView.setFocusable(false);
        mView.setClickable(false);

        lvCI = mView.findViewById(R.id.layout_incallinfo);
        tlDtmf = mView.findViewById(R.id.layout_dtmf);

        lvCI.setVisibility(View.VISIBLE);
        tlDtmf.setVisibility(View.GONE);

        mButton_back = (ImageButton) mView.findViewById(R.id.ImageButton_back);
        mButton_next = (ImageButton) mView.findViewById(R.id.ImageButton_next);
        // setup icons now
        mButton_back.setVisibility(View.GONE);
        setIconicsDrawable(mButton_back, GoogleMaterial.Icon.gmd_arrow_back, 36);
        mButton_next.setVisibility(View.GONE);
        setIconicsDrawable(mButton_next, GoogleMaterial.Icon.gmd_arrow_forward, 36);

        mTextView_remoteuri = (TextView) mView.findViewById(R.id.TextView_remoteuri);
        mTextView_status = (TextView) mView.findViewById(R.id.TextView_status);
        mChronometer_duration = (Chronometer) mView.findViewById(R.id.Chronometer_duration);

        mTextView_lossrate = (TextView) mView.findViewById(R.id.TextView_lossrate);
        // The loss label uses a red download glyph, while the upload and download rate labels
        // below use black glyphs.
        Drawable mdrawable = new IconicsDrawable(getActivity().getApplicationContext())
                .icon(GoogleMaterial.Icon.gmd_file_download)
                .color(Color.RED)
                .sizeDp(18);
        mTextView_lossrate.setCompoundDrawables(mdrawable, null, null, null);
        mTextView_uploadrate = (TextView) mView.findViewById(R.id.TextView_uploadrate);
        mdrawable = new IconicsDrawable(getActivity().getApplicationContext())
                .icon(GoogleMaterial.Icon.gmd_file_upload)
                .color(Color.BLACK)
                .sizeDp(18);
        mTextView_uploadrate.setCompoundDrawables(mdrawable, null, null, null);
        mTextView_downloadrate = (TextView) mView.findViewById(R.id.TextView_downloadrate);
        mdrawable = new IconicsDrawable(getActivity().getApplicationContext())
                .icon(GoogleMaterial.Icon.gmd_file_download)
                .color(Color.BLACK)
                .sizeDp(18);
        mTextView_downloadrate.setCompoundDrawables(mdrawable, null, null, null);

        mButton_call = (ImageButton) mView.findViewById(R.id.Button_ic_call);
        mButton_hang = (ImageButton) mView.findViewById(R.id.Button_ic_hang);
        mButton_transfer = (ImageButton) mView.findViewById(R.id.Button_ic_transfer);
        mButton_dtmf = (ImageButton) mView.findViewById(R.id.Button_ic_dtmf);
        mButton_mute = (ImageButton) mView.findViewById(R.id.Button_ic_mute);
        mButton_hold = (ImageButton) mView.findViewById(R.id.Button_ic_hold);
        mButton_speaker = (ImageButton) mView.findViewById(R.id.Button_ic_speaker);
        mButton_video = (ImageButton) mView.findViewById(R.id.Button_ic_video);
        // setup icons now
        setIconicsDrawable(mButton_call, GoogleMaterial.Icon.gmd_call, 48);
        setIconicsDrawable(mButton_hang, GoogleMaterial.Icon.gmd_call_end, 48);
        setIconicsDrawable(mButton_transfer, GoogleMaterial.Icon.gmd_phone_forwarded, 48);
        setIconicsDrawable(mButton_dtmf, GoogleMaterial.Icon.gmd_dialpad, 36);
        setIconicsDrawable(mButton_speaker, GoogleMaterial.Icon.gmd_volume_up, 36);
        setIconicsDrawable(mButton_mute, GoogleMaterial.Icon.gmd_mic_off, 36);
        setIconicsDrawable(mButton_hold, GoogleMaterial.Icon.gmd_phone_paused, 36);
        setIconicsDrawable(mButton_video, GoogleMaterial.Icon.gmd_videocam, 36);

        mIV_mute = mView.findViewById(R.id.IV_mute);
        mIV_hold = mView.findViewById(R.id.IV_hold);
        mIV_speaker = mView.findViewById(R.id.IV_speaker);

        mButton_call.setOnClickListener(this);
        mButton_hang.setOnClickListener(this);
        mButton_transfer.setOnClickListener(this);
        mButton_video.setOnClickListener(this);
        mButton_dtmf.setOnClickListener(this);
        mButton_mute.setOnClickListener(this);
        mButton_hold.setOnClickListener(this);
        mButton_speaker.setOnClickListener(this);

        mImageView_contactimage = (ImageView) mView.findViewById(R.id.ImageView_contactimage);
        mImageView_callquality = (ImageView) mView.findViewById(R.id.ImageView_callquality);

        mButton_call.setVisibility(View.GONE);
    }

    @Override
    public void onAmsipEventCallInitial1xxAnswerReceived(final AmsipCall mAmsipCall) {
        Activity mActivity = ActivityMain.getActivityMain();
        if (mActivity == null) {
            AmsipLog.e(mTag, "pageActivity is null for onStatusAmsipCallEvent event?");
            return;
        }
        mActivity.runOnUiThread(() -> {
            handleCall1xxAnswer(mAmsipCall);
        });
    }

    @Override
    public void onAmsipEventCallInitial2xxAnswerReceived(final AmsipCall mAmsipCall) {
        Activity mActivity = ActivityMain.getActivityMain();
        if (mActivity == null) {
            AmsipLog.e(mTag, "pageActivity is null for onStatusAmsipCallEvent event?");
            return;
        }
        mActivity.runOnUiThread(() -> {
            handleCall2xxAnswer(mAmsipCall);
        });
    }

    /**
     * An answer this side sent is handled like one received, so answering a call can also open the
     * video screen.
     */
    @Override
    public void onAmsipEventCallInitial2xxAnswerSent(final AmsipCall mAmsipCall) {
        onAmsipEventCallInitial2xxAnswerReceived(mAmsipCall);
    }

    /**
     * Media-update answers only redraw the call, never opening the video screen.
     */
    @Override
    public void onAmsipEventCallMediaUpdate2xxAnswerReceived(final AmsipCall mAmsipCall) {
        onAmsipEventCallInitial1xxAnswerReceived(mAmsipCall);
    }

    @Override
    public void onAmsipEventCallMediaUpdate2xxAnswerSent(final AmsipCall mAmsipCall) {
        onAmsipEventCallInitial1xxAnswerReceived(mAmsipCall);
    }

    @Override
    public void onAmsipEventCallNew(final AmsipCall mAmsipCall) {
        Activity mActivity = ActivityMain.getActivityMain();
        if (mActivity == null) {
            AmsipLog.e(mTag, "pageActivity is null for onNewAmsipCallEvent event?");
            return;
        }
        mActivity.runOnUiThread(() -> {
            addCall(mAmsipCall);
        });
    }

    @Override
    public void onAmsipEventCallRemove(final AmsipCall mAmsipCall) {
        Activity mActivity = ActivityMain.getActivityMain();
        if (mActivity == null) {
            AmsipLog.e(mTag, "pageActivity is null for onRemoveAmsipCallEvent event?");
            return;
        }
        mActivity.runOnUiThread(() -> {
            removeCall(mAmsipCall);
        });
    }

    @Override
    public void notifyAppStatus(final int status_code, final int account_id, final String status_text) {

    }

    @Override
    public void onClick(View view) {
        if (mVisible == false)
            return;

        if (mAmsipCalls == null) {
            AmsipLog.e(mTag, "mAmsipCalls==null // This is not supposed to happen?");
            return;
        }
        for (AmsipCall itAmsipCall : mAmsipCalls) {
            if (itAmsipCall.getCid() > 0) {
               AmsipLog.i(mTag, "pCall : [mCid:" + itAmsipCall.getCid() + "|mDid:" + itAmsipCall.getDid() + "|status:" + itAmsipCall.getStatus() + "]");
            }
        }

        AmsipCall mAmsipCall = getCurrentCall();
        if (mAmsipCall==null) {
            int has_active_call = 0;
            for (AmsipCall itAmsipCall : mAmsipCalls) {
                if (itAmsipCall.getCid() > 0 && itAmsipCall.getStatus() < 3) {
                    has_active_call = 1;
                    break;
                }
            }
            if (has_active_call > 0) {
                active_cid = -1;
            } else {
                active_cid = -1; // reset selected item!
                updateCallInfo(null);

                ActivityMain mactivityMain = ActivityMain.getActivityMain();
                if (mactivityMain != null) {
                    mactivityMain.setSelectedItem(2L);
                }
            }
            return;
        }

        // Answering clears the speaker flag and highlight without a service call, then enables
        // proximity for the now answered call.
        if (view == mButton_call) {
            if (mAmsipCall.getCid() > 0 && mAmsipCall.getStatus() < 2) {
                AmsipServiceBase mAmsipService = AmsipServiceBase.getService();
                if (mAmsipService != null) {
                    mAmsipService.answerCall(mAmsipCall);
                    updateCallInfo(mAmsipCall);
                    if (speaker_mode) {
                        mIV_speaker.setBackgroundColor(0xff000000);
                        speaker_mode = false;
                    }
                    turnOnProximitySensor();
                }
            }
        } else if (view == mButton_video) {
            if (mAmsipCall.getCid() > 0 && mAmsipCall.getStatus() == 2) {
                AmsipLog.i(mTag, "starting video");
                if (mAmsipCall.isVideoStarted() == false) {
                    AmsipLog.i(mTag, "starting video2");
                    AmsipServiceBase mAmsipService = AmsipServiceBase.getService();
                    if (mAmsipService != null) {
                        mAmsipService.addVideo(mAmsipCall);
                    }
                }
                ActivityMain mactivityMain = ActivityMain.getActivityMain();
                if (mactivityMain != null)
                    mactivityMain.SelectInVideoCall();
            }
        } else if (view == mButton_hang) {
            // Before status 2 an incoming call is rejected with code 486 and the missed-call title
            // text, and an outgoing one is terminated; at status 2 the call is terminated. Each
            // case returns once the service is present.
            if (mAmsipCall.getCid() > 0 && mAmsipCall.getStatus() < 2) {
                AmsipServiceBase mAmsipService = AmsipServiceBase.getService();
                if (mAmsipService != null) {
                    if (mAmsipCall.isIncomingCall()) {
                        mAmsipService.rejectCall(mAmsipCall, 486, (String)getText(R.string.notification_missedCallTitle));
                    } else {
                        mAmsipService.terminateCall(mAmsipCall, null);
                    }
                    return;
                }
            } else if (mAmsipCall.getCid() > 0 && mAmsipCall.getStatus() == 2) {
                AmsipServiceBase mAmsipService = AmsipServiceBase.getService();
                if (mAmsipService != null) {
                    mAmsipService.terminateCall(mAmsipCall, null);
                    return;
                }
            }

            // Reached for calls at status 3 or above, or when the service is missing: stops the
            // player and leaves this screen.
            AmsipServiceBase mAmsipService = AmsipServiceBase.getService();
            if (mAmsipService != null) {
                mAmsipService.stopPlayer();
            }

            ActivityMain mactivityMain = ActivityMain.getActivityMain();
            if (mactivityMain != null) {
                mactivityMain.setSelectedItem(2L);
            }
        } else if (view == mButton_transfer) {
            // The did is captured now, so the transfer applies to this call even if the selection
            // changes while the dialog is open.
            final int did = mAmsipCall.getDid();
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
            final android.widget.EditText editText = new android.widget.EditText(getActivity());
            builder.setTitle(R.string.dialog_transfer_title)
                    .setMessage(R.string.dialog_transfer_message)
                    .setView(editText)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        transferCall(editText, did, dialog, which);
                    })
                    .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                        cancelTransfer(editText, dialog, which);
                    });
            builder.show();
            editText.requestFocus();
            try {
                Activity mActivity = this.getActivity();
                if (mActivity != null) {
                    InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        // The keyboard is forced open for the target field; transferCall and
                        // cancelTransfer hide it again.
                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    }
                }
            } catch (Exception e) {}
        }

        // A second independent chain: the views checked here never match the branches above, so at
        // most one action runs per press.
        if (view == mButton_mute) {
            if (mAmsipCall.getCid() > 0 && mAmsipCall.getStatus() == 2) {
                AmsipServiceBase mAmsipService = AmsipServiceBase.getService();
                if (mAmsipService != null) {
                    if (mAmsipCall.isMuted()) {
                        mAmsipService.unmuteCall(mAmsipCall);
                        mIV_mute.setBackgroundColor(0xff000000);
                    } else {
                        mAmsipService.muteCall(mAmsipCall);
                        mIV_mute.setBackgroundColor(0xff3b77e7);
                    }
                }
            }
        } else if (view == mButton_hold) {
            if (mAmsipCall.getCid() > 0 && mAmsipCall.getStatus() == 2) {
                // The hold sound path is files-dir/rings/holdmusic.wav; it is passed to holdCall
                // whether or not the file exists, existence is only logged.
                String app_path = getActivity().getApplication().getApplicationContext().getFilesDir().getAbsolutePath();
                AmsipLog.i(mTag, app_path);
                app_path = app_path + "/rings";
                final File pFile = new File(app_path, "holdmusic.wav");
                if (pFile.exists()) {
                    AmsipLog.i(mTag, pFile.getName() + " exist!");
                }
                AmsipServiceBase mAmsipService = AmsipServiceBase.getService();
                if (mAmsipService != null) {
                    if (mAmsipCall.isOnHold()) {
                        mAmsipService.offHoldCall(mAmsipCall);
                        mIV_hold.setBackgroundColor(0xff000000);
                    } else {
                        mAmsipService.holdCall(mAmsipCall, pFile.getAbsolutePath());
                        mIV_hold.setBackgroundColor(0xff3b77e7);
                    }
                }
            }
        } else if (view == mButton_speaker) {
            AmsipServiceBase mAmsipService = AmsipServiceBase.getService();
            if (mAmsipService != null) {
                // Nothing changes unless some call has cid > 0 and status 2 or below; the first such
                // call toggles the speaker once.
                for (AmsipCall itAmsipCall : mAmsipCalls) {
                    if (itAmsipCall.getCid() > 0 && itAmsipCall.getStatus() <= 2) { // including "OnHold"
                        if (speaker_mode == true) {
                            mAmsipService.setSpeakerModeOff();
                            mIV_speaker.setBackgroundColor(0xff000000);
                            speaker_mode = false;
                        } else {
                            mAmsipService.setSpeakerModeOn();
                            speaker_mode = true;
                            mIV_speaker.setBackgroundColor(0xff3b77e7);
                        }
                        break;
                    }
                }
            }
        } else if (view == mButton_dtmf) {
            // The DTMF panel toggles only for a call at status 1 or 2; otherwise the press does
            // nothing.
            if (mAmsipCall.getCid() > 0 && (mAmsipCall.getStatus() == 1 || mAmsipCall.getStatus() == 2)) {
                if (tlDtmf.getVisibility() == View.GONE) {
                    lvCI.setVisibility(View.GONE);
                    tlDtmf.setVisibility(View.VISIBLE);
                } else {
                    lvCI.setVisibility(View.VISIBLE);
                    tlDtmf.setVisibility(View.GONE);
                }
            }
        } else if (view != null && view.getContentDescription() != null  && view.getContentDescription().toString().length()==1){
            // dtmf button
            if (mAmsipCall.getCid() > 0 && (mAmsipCall.getStatus() == 1 || mAmsipCall.getStatus() == 2)) {
                AmsipServiceBase mAmsipService = AmsipServiceBase.getService();
                if (mAmsipService != null) {
                    mAmsipService.sendDtmfCall(mAmsipCall, view.getContentDescription().toString());
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AmsipLog.i(mTag, "lifecycle // onCreate");
        super.onCreate(savedInstanceState);

        // setup the Proximity Sensor now

        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
            enable_proximity_report = preferences.getBoolean("key_enable_proximity_report", false);
            if (enable_proximity_report) {
                ErrorReporter ar = ACRA.getErrorReporter();
                ar.putCustomData("enable_proximity_report", "PROXIMITY ENABLED");
                // A null exception still sends a silent ACRA report carrying the custom data set
                // just before.
                ar.handleSilentException(null);
            }
        } catch (Exception e) {
            ErrorReporter ar = ACRA.getErrorReporter();
            ar.putCustomData("enable_proximity_report", "enable_proximity_report");
            ar.handleSilentException(e);
        }


        PowerManager pm = (PowerManager)getActivity().getSystemService(Context.POWER_SERVICE);
        mSensorEnabled = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && pm != null) {
            // Do nothing
        } else {
            mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
            if (mSensorManager != null)
                mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

            if (mSensor == null) {
                // Cleared when no proximity sensor exists so later code treats the sensor route as
                // absent.
                mSensorManager = null; // won't be used when ==null!
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && pm != null) {
            boolean isWakeLockSupported = pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK);
            if (isWakeLockSupported) {
                mProximityWakeLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "amsipjni:PROXIMITYWAKELOCK");
                // Non-reference-counted, so one release undoes any number of acquires.
                mProximityWakeLock.setReferenceCounted(false);
            }
        } else if (mSensorManager != null) {
            // SENSOR_DELAY_UI rate; start_time marks registration for the one-second ignore window
            // in onSensorChanged.
            mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_UI);
            AmsipLog.i(mTag, "proximity sensor detected (Sensor.TYPE_PROXIMITY)");
            start_time = System.currentTimeMillis();
        } else {
            if (pm != null) {
                Method m;
                try {
                    mSensorManager = null; // won't be used when ==null!
                    // getSupportedWakeLockFlags and the PROXIMITY_SCREEN_OFF_WAKE_LOCK field are
                    // read by reflection; the wake lock is created only when the field's bit is
                    // set in the supported flags.
                    m = pm.getClass().getDeclaredMethod("getSupportedWakeLockFlags");
                    int flags = (Integer)m.invoke(pm);
                    AmsipLog.i(mTag, ">>> Flags supported : " + flags);
                    final Field proximity_flag_field = PowerManager.class.getDeclaredField("PROXIMITY_SCREEN_OFF_WAKE_LOCK");
                    int proximity_screen_off_wakelock_value = (int)proximity_flag_field.get(null);
                    if((flags&proximity_screen_off_wakelock_value) != 0)
                    {
                        AmsipLog.i(mTag, "proximity sensor detected (PROXIMITY_SCREEN_OFF_WAKE_LOCK)");
                        mProximityWakeLock = pm.newWakeLock(proximity_screen_off_wakelock_value, "amsipjni:PROXIMITYWAKELOCK");
                        mProximityWakeLock.setReferenceCounted(false);
                    }
                    else
                    {
                        AmsipLog.i(mTag, "NO proximity sensor detected (1)");
                    }
                } catch (Exception e) {
                    mProximityWakeLock = null; // won't be used when ==null!
                    AmsipLog.i(mTag, "NO proximity sensor detected (2)");
                }
            }
        }

        active_cid = -1;
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_togglebluetooth, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.incall_framelayout, container, false);
        setupKeypad(rootView);
        return rootView;
    }

    @Override
    public void onDestroy() {
        AmsipLog.i(mTag, "lifecycle // onDestroy");
        turnOffProximitySensor();
        if (mSensorManager!=null)
            mSensorManager.unregisterListener(this);
        mSensor = null;
        mSensorManager = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_togglebluetooth) {
            AmsipServiceBase mAmsipService = AmsipServiceBase.getService();
            if (mAmsipService != null) {
                mAmsipService.toggleBluetoothSupport();
            }
            return true;
        }

        return false;
    }

    @Override
    public void onPause() {
        AmsipLog.i(mTag, "lifecycle // onPause");
        AmsipServiceBase mAmsipService = AmsipServiceBase.getService();
        if (mAmsipService != null) {
            mAmsipService.removeListener(this);
        }

        try {
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

            DialogFragment newFragment = (DialogFragment) getFragmentManager().findFragmentByTag("Send Dtmf");
            if (newFragment!=null) {
                AmsipLog.i(mTag, "lifecycle // onPause: removing dtmf dialog component");
                fragmentTransaction.remove(newFragment);
                newFragment.dismiss();
            }
            fragmentTransaction.commit();
        } catch (Exception ignored) {
            AmsipLog.i(mTag, "lifecycle // onPause: dismiss exception");
        }

        mAmsipCalls.clear();
        mAmsipCalls = null;

        AmsipLog.i(mTag, "lifecycle // onPause");
        turnOffProximitySensor();
        getActivity().setVolumeControlStream(android.media.AudioManager.USE_DEFAULT_STREAM_TYPE);
        super.onPause();
    }

    @Override
    public void onResume() {
        AmsipLog.i(mTag, "lifecycle // onResume");
        super.onResume();

        getActivity().setVolumeControlStream(AudioCompatibility.mAudiomanager_stream_type);

        if (mAmsipCalls==null)
            mAmsipCalls = new ArrayList<>();

        active_cid = -1;
        AmsipServiceBase mAmsipService = AmsipServiceBase.getService();
        if (mAmsipService != null) {
            mAmsipService.addListener(this);
        }

        if (mAmsipCalls.size() > 0) {
            AmsipLog.i(mTag, "lifecycle // onResume: active call pending");
        } else {
            AmsipLog.i(mTag, "lifecycle // onResume: no active call pending");
            updateCallInfo(null);
        }

        boolean to_open_video = false;
        for (AmsipCall mAmsipCall : mAmsipCalls) {
            if (mAmsipCall.getDid() > 0 && mAmsipCall.getStatus() == 2) {
                turnOnProximitySensor();
                if (mAmsipCall.getStatus() == 2 && mAmsipCall.isOpenVideoGUI()) {
                    to_open_video = true;
                    mAmsipCall.setOpenVideoGUI(false);
                }
                break;
            }
        }

        if (to_open_video) {
            ActivityMain mactivityMain = ActivityMain.getActivityMain();
            if (mactivityMain != null)
                mactivityMain.SelectInVideoCall();
        }
    }

    @Override
    public void onRegistrationEvent(int reg_status, String reg_from, int expires, String reg_message) {}

    @Override
    public void onAmsipEventCallOtherRequestReceived(final AmsipCall mAmsipCall) {}

    @Override
    public void onAmsipEventCallOtherAnswerReceived(final AmsipCall mAmsipCall) {}

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType()!=Sensor.TYPE_PROXIMITY) {
            // report unexpected sensor type
            ErrorReporter ar = ACRA.getErrorReporter();
            ar.putCustomData("receiving sensor event for type", "" + event.sensor.getType());
            ar.handleSilentException(null);
            return;
        }

        if (mSensorEnabled) {
            if (event.values==null) return;
            if (event.values.length==0) return;
            float maxRange = mSensor.getMaximumRange();
            long elapsed_ms = System.currentTimeMillis() - start_time;
            AmsipLog.i(mTag, "onSensorChanged: event.timestamp=" + event.timestamp + " (since=" + (elapsed_ms) + ") value=" + event.values[0] + " maxRange=" + maxRange);
            // The difference is in milliseconds, so events are ignored
            // for the first second after the listener was registered in onCreate.
            if ((elapsed_ms)<1000) {
                // ignore events during the first second after registration
                return;
            }

            if (event.values[0] >= 4 || event.values[0] >= maxRange) {
                AmsipLog.i(mTag, "onSensorChanged: inactive");
                turnScreenOn();
                if (enable_proximity_report) {
                    ErrorReporter ar = ACRA.getErrorReporter();
                    ar.putCustomData("enable_proximity_report", "turnScreenOn done");
                    ar.handleSilentException(null);
                }
            } else {
                AmsipLog.i(mTag, "onSensorChanged: active");
                turnScreenOff();
                AmsipServiceBase mOpenSipService = AmsipServiceBase.getService();
                if (mOpenSipService != null) {
                    // we do not need to set speaker OFF if already disabled...
                    if (speaker_mode) {
                        mOpenSipService.setSpeakerModeOff();
                        speaker_mode = false;
                        mIV_speaker.setBackgroundColor(0xff000000);
                    }
                }
                if (enable_proximity_report) {
                    ErrorReporter ar = ACRA.getErrorReporter();
                    ar.putCustomData("enable_proximity_report", "turnScreenOff done");
                    ar.handleSilentException(null);
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

}
