/*
 * Main screen of the SIP phone app: it builds a navigation drawer (plus a mini drawer and
 * crossfader on two-pane layouts) and swaps the chosen screen's fragment into content_frame. On
 * resume it binds to AmsipService and registers as its event listener; on pause it unbinds.
 * Service events are posted to the UI thread through runOnUiThread before any view is touched.
 * While the activity is not visible, requested screens are stored in show_fragment and applied in
 * onPostResume. Phone numbers passed as intent extras are read in onResume and opened in the
 * dialpad once the service connects.
 */
package com.beldanix.vbyantisip;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.beldanix.amsip.AmsipAccount;
import com.beldanix.amsip.AmsipCall;
import com.beldanix.amsip.AmsipLog;
import com.beldanix.amsip.AmsipMediaCodecFinder;
import com.beldanix.amsip.AmsipServiceBase;
import com.beldanix.amsip.OnAmsipEventListener;
import com.mikepenz.crossfader.Crossfader;
import com.mikepenz.crossfader.util.UIUtils;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.AccountHeaderBuilder;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.MiniDrawer;
import com.mikepenz.materialdrawer.holder.ImageHolder;
import com.mikepenz.materialdrawer.holder.StringHolder;
import com.mikepenz.materialdrawer.interfaces.OnCheckedChangeListener;
import com.mikepenz.materialdrawer.model.DividerDrawerItem;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.ProfileDrawerItem;
import com.mikepenz.materialdrawer.model.SwitchDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IProfile;

import java.util.ArrayList;
import java.util.List;

public class ActivityMain extends AppCompatActivity implements OnAmsipEventListener {
    /**
     * Drawer item identifiers; SelectItem switches on them after casting to int, and the drawer
     * items built in onCreate carry the same values.
     */
    public final static long KEYPAD_ITEM = 1;
    public final static long HISTORY_ITEM = 2;
    public final static long CONTACTS_ITEM = 3;
    public final static long CALL_ITEM = 4;
    public final static long SIPCONTACTS_ITEM = 30;
    public final static long SETTINGS_ITEM = 5;
    public final static long HELP_ITEM = 6;
    public final static long ABOUT_ITEM = 7;
    public final static long EXIT_ITEM = 8;
    public final static long AUTOANSWER_ITEM = 9;
    public final static long STATUS_ITEM = 10;
    /**
     * Identifier given to the single profile shown in the account header, both the placeholder and
     * the one built in updateProfileHeader.
     */
    private final static int PROFILE_SETTING = 100;
    /**
     * Request code for the startup permission request; onRequestPermissionsResult passes any other
     * code on to the fragments.
     */
    private static final int MY_PERMISSIONS_REQUEST_VBYANTISIP = 3210;
    private static final String mTag = "ActivityMain";
    /**
     * Set to the most recently created instance in onCreate and returned by getActivityMain, which
     * the auto-answer toggle listener uses to reach the application context.
     */
    private static ActivityMain mActivityMain;
    private boolean has_two_panes;
    /**
     * Set in onCreate while the key_haveearpiecemode_set preference is false; while it is true,
     * picking a screen leaves the drawer open. Any drawer click resets it to false.
     */
    private boolean open_drawer_once = false;
    /**
     * Starts at 0 and becomes 1 after the first service connection, so the missing-account check
     * runs only once per activity instance.
     */
    private int require_settings = 0;
    private Drawer mDrawer = null;
    private AccountHeader headerResult;
    private Crossfader crossFader;
    /**
     * Calls currently known to the UI; created in onCreate, cleared on service disconnect and set
     * to null in onDestroy. addCall and removeCall return early while it is null.
     */
    private List<AmsipCall> mAmsipCalls = null;
    /**
     * True only between onPostResume and onPause or onDestroy; while false, screen changes are
     * stored in show_fragment instead of being applied.
     */
    private boolean mVisible = false;
    /**
     * Pending drawer identifier to select on the next onPostResume; 0 means none. STATUS_ITEM is
     * reused here to mean that the video call screen should be shown.
     */
    private long show_fragment = 0;

    /**
     * Bound service instance, set in onServiceConnected and reset to null in
     * onServiceDisconnected.
     */
    private AmsipServiceBase __Newservice = null;
    private List<String> myPermissionlist; // permission new on marshmallow

    /**
     * Numbers taken from intent extras in onResume and consumed in onServiceConnected, which opens
     * each one in the dialpad and resets the field to null.
     */
    private String intent_phonenumber = null;
    private String intent_phonenumber2 = null;

    /**
     * Bound with flags 0 in onResume, so without BIND_AUTO_CREATE the connection is only made when
     * the service is already running.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder localbinder) {
            AmsipLog.d(mTag, "onServiceConnected");

            // The binder must be an AmsipServiceBinder; any other binder type would throw a
            // ClassCastException here.
            __Newservice = ((AmsipServiceBinder) localbinder).getService();

            __Newservice.addListener(ActivityMain.this);

            // If the stored account lacks a domain or a user id, SETTINGS_ITEM becomes the pending
            // selection (the drawer entry that opens ActivitySettings) and the drawer is opened so
            // the user can see what is missing.
            if (require_settings == 0 && __Newservice != null) {
                AmsipAccount amsip_account = __Newservice.getAccount();
                if (TextUtils.isEmpty(amsip_account.getDomain()) || TextUtils.isEmpty(amsip_account.getUserid())) {
                    show_fragment = SETTINGS_ITEM;
                    mDrawer.openDrawer();
                }
                require_settings = 1;
            }
            // Refreshes the drawer header from preferences now that the service, and possibly new
            // settings, are available.
            UpdateProfile();

            if (intent_phonenumber != null) {
                // handed over from another app: the user confirms it in the dialpad
                SelectDialpad(intent_phonenumber);
                intent_phonenumber = null;
            }
            // Handled the same way as the first extra; if both are present, this one is opened
            // last and its dialpad replaces the first.
            if (intent_phonenumber2 != null) {
                AmsipLog.i(mTag, "intent contains " + intent_phonenumber2);
                SelectDialpad(intent_phonenumber2);
                intent_phonenumber2 = null;
            }

        }

        public void onServiceDisconnected(ComponentName className) {
            AmsipLog.d(mTag, "onServiceDisconnected");

            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            if (__Newservice != null) {
                __Newservice.removeListener(ActivityMain.this);
            }
            // The listener was just removed, so no removal events will arrive for these calls; the
            // list is emptied here instead.
            if (mAmsipCalls != null) {
                mAmsipCalls.clear();
            }
            __Newservice = null;
        }
    };
    /**
     * Only the auto-answer item is a switch in this drawer, so any switch change is written
     * straight to the key_auto_answer preference with apply, which does not wait for the disk
     * write.
     */
    private final OnCheckedChangeListener onCheckedChangeListener = (drawerItem, buttonView, isChecked) -> {
        if (drawerItem instanceof SwitchDrawerItem) {
            AmsipLog.i("material-drawer", "DrawerItem: id=" + drawerItem.getIdentifier() + " - toggleChecked: " + isChecked);
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivityMain().getApplicationContext()).edit();
            editor.putBoolean("key_auto_answer", isChecked);
            editor.apply();
        } else {
            AmsipLog.i("material-drawer", "toggleChecked: " + isChecked);
        }
    };

	/**
	 * Polls AmsipMediaCodecFinder every 2 seconds until totalSize equals codecCount, publishing a
	 * percentage as it goes. It is started from onPostResume while codec_loaded is false.
	 */
	public static class AmsipMediaCodecLookup extends AsyncTask<Void, Integer, Void> {

	    private AmsipMediaCodecLookup() {
	    }

	    @Override
	    public void onPreExecute (){
	    	AmsipLog.i("ActivityMain","Start checking for hardware codec processing");
	    }

	    @Override
	    public Void doInBackground(Void...params) {

	    	try {
	    		// If both counts are already equal, the loop never runs and no sleep occurs;
	    		// otherwise each pass sleeps first, so the first progress report comes after 2
	    		// seconds.
	    		while(AmsipMediaCodecFinder.totalSize != AmsipMediaCodecFinder.codecCount){
	    			Thread.sleep(2*1000); //2 second
					// Example: totalSize 3 and codecCount 12 give 3 / 12 * 100 = 25.
					Integer progress_bar = (int) ((float) AmsipMediaCodecFinder.totalSize / AmsipMediaCodecFinder.codecCount * 100);
					publishProgress(progress_bar);

	    		}
	    	} 
	    	catch (Exception e) {
	    		// Any exception, including an interrupted sleep, ends the polling loop and the
	    		// task still returns normally.
	    		e.printStackTrace();
	    	}
	    	return null;
	   	}

	    /**
	     * Published progress values are received here and then discarded; nothing is shown to the
	     * user.
	     */
	    @Override
		public void onProgressUpdate(Integer... progress) {
	    }

	    @Override
	    public void onPostExecute(Void result) {
	    }
	}

    /**
     * Unlike SelectItem, this method does not check mVisible and replaces the content with
     * FragmentDialpad right away, passing the number under the "targeturi" argument.
     */
    private void SelectDialpad(String phonenumber) {
        // Clears any pending selection so a later onPostResume does not replace the dialpad with
        // another screen.
        show_fragment = 0;
        DrawerLayout drawerLayout = mDrawer.getDrawerLayout();
        if (drawerLayout != null) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }

        Bundle bundle = new Bundle();
        Fragment f = new FragmentDialpad();
        bundle.putString("targeturi", phonenumber);
        f.setArguments(bundle);
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, f).commit();
        setTitle(getString(R.string.tab_keypad));

        // The drawer is closed only on single-pane layouts, and only when the first-run flag is
        // not holding it open; in two-pane mode it stays beside the content.
        if (!open_drawer_once && has_two_panes == false) {
            mDrawer.closeDrawer();
        }
    }

    /**
     * Handles a drawer choice: it either stores the choice as pending while invisible, launches
     * settings, exits the app, or replaces content_frame with the matching fragment and sets its
     * title.
     */
    private void SelectItem(long identifier) {
        Fragment f = null;
        int title = R.string.app_name;
        AmsipLog.i(mTag, "PrimaryDrawerItem: SelectItem " + identifier);

        // The auto-answer switch is handled by onCheckedChangeListener, so its click must not
        // change the screen.
        if (identifier == AUTOANSWER_ITEM) { // toggle
            return;
        }

        if (!mVisible) {
            if (show_fragment == 13) {
                show_fragment = 0;
            }
            // Stored for onPostResume, which reselects it through the drawer and so returns here
            // once the activity is visible.
            show_fragment = identifier;
            return;
        }

        // Unlocks the drawer because showInVideoCall may have locked it closed on single-pane
        // layouts.
        DrawerLayout drawerLayout = mDrawer.getDrawerLayout();
        if (drawerLayout != null) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }

        switch ((int) identifier) {
            case (int) KEYPAD_ITEM:
                f = new FragmentDialpad();
                title = R.string.tab_keypad;
                break;
            case (int) HISTORY_ITEM:
                f = new FragmentCallLog();
                title = R.string.tab_history;
                break;
            case (int) CONTACTS_ITEM:
                f = new FragmentPhoneContacts();
                title = R.string.tab_all_contacts;
                break;
            case (int) SIPCONTACTS_ITEM:
                f = new FragmentSipContacts();
                title = R.string.tab_sip_contacts;
                break;
            case (int) CALL_ITEM:
                f = new FragmentInCall();
                title = R.string.tab_calls;
                break;
            case (int) HELP_ITEM:
                f = new FragmentHelp();
                title = R.string.tab_help;
                break;
            case (int) ABOUT_ITEM:
                f = new FragmentAbout();
                title = R.string.tab_about;
                break;
            // The activity is finished and the SIP service terminated; returning skips the
            // fragment swap below.
            case (int) EXIT_ITEM: {
                finish();
                AmsipApplication amsipApp = (AmsipApplication) getApplication();
                amsipApp.TerminateSipService();
            }
            return;
            // Settings open as a separate activity with request code 0; onActivityResult then
            // refreshes the profile header. No fragment is replaced.
            case (int) SETTINGS_ITEM: {
                Intent intent = new Intent();
                intent.setClass(this, ActivitySettings.class);
                startActivityForResult(intent, 0);
                if (!open_drawer_once && has_two_panes == false) {
                    mDrawer.closeDrawer();
                }
                return;
            }
            // Identifiers without a case, such as STATUS_ITEM, end up here and leave both the
            // current screen and the drawer unchanged.
            default:
                f = null;
        }

        if (f == null) {
            return;
        }

        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, f).commit();

        setTitle(getString(title));

        if (!open_drawer_once && has_two_panes == false) {
            mDrawer.closeDrawer();
        }
    }

    /**
     * The dialog cannot be cancelled; its only button finishes the activity and terminates the SIP
     * service through exitApplication.
     */
    private void TerminateAppWithoutPermission() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(new IconicsDrawable(this.getApplicationContext())
                .icon(GoogleMaterial.Icon.gmd_info_outline).color(Color.DKGRAY).sizeDp(48));
        builder.setTitle(getString(R.string.mic_not_granted_title));
        builder.setMessage(getString(R.string.mic_not_granted));
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, (dialogInterface, which) -> exitApplication(dialogInterface, which));
        builder.show();
    }

    /**
     * Posting to the UI thread lets this be called from the service connection callback as well as
     * from onActivityResult.
     */
    private void UpdateProfile() {
        runOnUiThread(() -> updateProfileHeader());
    }

    /**
     * Shows FragmentInVideoCall unless it is already the newest fragment. While invisible, it sets
     * the STATUS_ITEM marker so onPostResume calls it again.
     */
    private void showInVideoCall() {
        if (!mVisible) {
            show_fragment = STATUS_ITEM;
            return;
        }

        FragmentManager fm = getSupportFragmentManager();
        List<Fragment> fragments = fm.getFragments();
        // The last entry of getFragments is treated as the one currently showing; if it is already
        // the video call screen, a second copy is not stacked.
        if (fragments.size() > 0) {
            Fragment fragment = fragments.get(fragments.size() - 1);
            if (fragment instanceof FragmentInVideoCall) {
                AmsipLog.i(mTag, "lifecycle // SelectInVideoCall: FragmentInVideoCall already added");
                return;
            }
        }

        Fragment f = new FragmentInVideoCall();
        // Added to the back stack so Back leaves the video screen and returns to the previous
        // content.
        fm.beginTransaction().replace(R.id.content_frame, f).addToBackStack(null).commit();
        setTitle(getString(R.string.tab_calls));

        // On single-pane layouts the drawer is closed and locked so a swipe cannot open it over
        // the video; SelectItem and SelectDialpad unlock it again.
        if (has_two_panes == false) {
            mDrawer.closeDrawer();
            DrawerLayout drawerLayout = mDrawer.getDrawerLayout();
            if (drawerLayout != null) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }
        }
    }

    /**
     * Same shutdown as the exit drawer item; the dialog arguments are ignored.
     */
    private void exitApplication(DialogInterface dialogInterface, int which) {
        finish();
        AmsipApplication amsipApp = (AmsipApplication) getApplication();
        amsipApp.TerminateSipService();
    }

    private void updateProfileHeader() {
        SharedPreferences mSharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String username = mSharedPref.getString("key_username", null);
        String domain = mSharedPref.getString("key_domain", null);
        String identity = mSharedPref.getString("key_identity", null);
        if (identity == null && username != null && domain != null) {
            identity = "<sip:" + username + "@" + domain + ">";
        }

        IProfile newprofile;
        // Without an identity or a domain, both lines show "--". With an identity but no username,
        // only the name shows "--".
        if (identity == null || domain == null) {
            newprofile = new ProfileDrawerItem().withName("--").withEmail("--").withIcon(GoogleMaterial.Icon.gmd_person).withIdentifier(PROFILE_SETTING);
        } else {
            if (username == null) {
                newprofile = new ProfileDrawerItem().withName("--").withEmail(identity).withIcon(GoogleMaterial.Icon.gmd_person).withIdentifier(PROFILE_SETTING);
            } else {
                newprofile = new ProfileDrawerItem().withName(username).withEmail(identity).withIcon(GoogleMaterial.Icon.gmd_person).withIdentifier(PROFILE_SETTING);
            }
        }

        headerResult.updateProfile(newprofile);
    }

    /**
     * Returns null until onCreate of the first instance has run.
     */
    public static ActivityMain getActivityMain() {
        return mActivityMain;
    }

    // **************************** New UI Events Starts here ****************************

    /**
     * When the sip register-state changes.
     * <p>
     * Show the status in the drawer's status item
     */
    private void updateStatus(int status, int regresponse, String regphrase) {
        // Updates are dropped while invisible; the drawer is not refreshed again until the next
        // status notification arrives.
        if (!mVisible) {
            return;
        }

        CharSequence badge = null;

        // Negative status codes take precedence over regresponse when choosing the text. The icon
        // and colours below still depend only on regresponse, so a negative status with
        // regresponse 0 shows a red, blurred-off icon.
        if (status == -1) {
            badge = getText(R.string.nm_starting) + "...";
        } else if (status == -2) {
            badge = getString(R.string.phone_accounts_add_sip_account);
        } else if (status == -3) {
            badge = getString(R.string.nm_network_error);
        } else if (status == -4) {
            badge = getString(R.string.nm_nonetworkavailable);
        } else if (regresponse >= 200 && regresponse < 300) {
            badge = getText(R.string.success) + ": " + regresponse + " " + regphrase;
        } else if (regresponse < 300) {
            return;
        } else {
            // Example: regresponse 403 with phrase "Forbidden" gives the failure text followed by
            // ": 403 Forbidden", and the dark red colours below.
            badge = getText(R.string.failure) + ": " + regresponse + " " + regphrase;
        }

        try {
            // Appending "" turns the CharSequence into a String for the StringHolder.
            mDrawer.updateName(STATUS_ITEM, new StringHolder(badge + ""));

            if (regresponse >= 200 && regresponse < 300) {
                mDrawer.updateIcon(STATUS_ITEM, new ImageHolder(GoogleMaterial.Icon.gmd_blur_on));
            } else {
                mDrawer.updateIcon(STATUS_ITEM, new ImageHolder(GoogleMaterial.Icon.gmd_blur_off));
            }

            // The status item is looked up again so its colours can be changed; if it is missing,
            // the name and icon updates above still stand.
            PrimaryDrawerItem item = (PrimaryDrawerItem) mDrawer.getDrawerItem(STATUS_ITEM);
            if (item == null) {
                return;
            }
            // 2xx gives green, 300 and above dark red, and anything lower (negative statuses) a
            // lighter red.
            if (regresponse >= 200 && regresponse < 300) {
                item.withTextColorRes(R.color.md_green_700);
                item.withIconColorRes(R.color.md_green_500);
            } else if (regresponse >= 300) {
                item.withTextColorRes(R.color.md_red_900);
                item.withIconColorRes(R.color.md_red_900);
            } else {
                item.withTextColorRes(R.color.md_red_500);
                item.withIconColorRes(R.color.md_red_500);
            }
            // updateItem is what redraws the item with the new colours.
            mDrawer.updateItem(item);
        } catch (Exception exc) {
            AmsipLog.d(mTag, "exception: " + exc);
        }
    }

    /**
     * Records the call and wakes the screen, keeping it on and showing it over the lock screen.
     * While visible, it either opens the video screen or selects the calls item; while invisible,
     * it leaves CALL_ITEM pending.
     */
    private void addCall(AmsipCall call) {
        if (call == null) return;
        try {
            if (mAmsipCalls == null) return;
            mAmsipCalls.add(call);

            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

            if (!mVisible) {
                show_fragment = CALL_ITEM;
                return;
            }

            // status 2: call established
            if (call.getStatus() == 2 && call.isVideoStarted()) {
                SelectInVideoCall();
            } else {
                // Selecting the drawer item fires the click listener, which leads to SelectItem
                // showing FragmentInCall.
                mDrawer.setSelection(CALL_ITEM);
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Removing a call that is not in the list changes nothing. Once the list is empty, the window
     * flags set by addCall are cleared, and the activity finishes if the service reports
     * auto-exit.
     */
    private void removeCall(AmsipCall call) {
        if (call == null) return;
        try {
            if (mAmsipCalls == null) return;
            mAmsipCalls.remove(call);

            if (mAmsipCalls.size() == 0) {
                Window window = getWindow();
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
                window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
                if (__Newservice != null && __Newservice.getAutoExitApp()) {
                    finish();
                }
            }
        } catch (Exception exc) {

            exc.printStackTrace();
        }
    }

    /**
     * Returning false keeps the drawer library's default click handling; SelectItem decides on its
     * own whether to close the drawer.
     */
    private boolean onDrawerItemClicked(View view, int position, IDrawerItem drawerItem) {
        if (drawerItem == null) return false;

        open_drawer_once = false;
        SelectItem(drawerItem.getIdentifier());

        return false;
    }

    /**
     * Collects every dangerous permission not yet granted. A missing RECORD_AUDIO always triggers
     * the request. The others trigger it only when the system does not advise a rationale, that is
     * on a first request or after "don't ask again". All missing permissions are requested
     * together.
     */
    private void checkPermissions() {
        boolean showExplanation = false;
        myPermissionlist = new ArrayList<>();
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // RECORD_AUDIO is added first, so if it is missing it is entry 0 in the list and in
            // the results; onRequestPermissionsResult relies on that order.
            myPermissionlist.add(Manifest.permission.RECORD_AUDIO);
            showExplanation = true;
        }

        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            myPermissionlist.add(Manifest.permission.CAMERA);
            if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                showExplanation = true;
            }
        }

        if (checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            myPermissionlist.add(Manifest.permission.READ_CONTACTS);
            if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)) {
                showExplanation = true;
            }
        }

        if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            myPermissionlist.add(Manifest.permission.READ_PHONE_STATE);
            if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {
                showExplanation = true;
            }
        }

        if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            myPermissionlist.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                showExplanation = true;
            }
        }

        if (showExplanation == true) {
            requestPermissions(myPermissionlist.toArray(new String[myPermissionlist.size()]),
                    MY_PERMISSIONS_REQUEST_VBYANTISIP);
        }
    }

    /**
     * Public entry point that posts showInVideoCall to the UI thread, for callers on any thread.
     */
    public void SelectInVideoCall() {
        runOnUiThread(() -> showInVideoCall());
    }

    /**
     * Api to be called by listeners of event when new call is received
     */
    @Override
    public void onAmsipEventCallNew(final AmsipCall call) {
        // Service events are posted to the UI thread because addCall, removeCall and updateStatus
        // change views and window flags.
        runOnUiThread(() -> addCall(call));
    }

    /**
     * Api to be called by listeners of event when call is removed
     */
    @Override
    public void onAmsipEventCallRemove(final AmsipCall call) {
        runOnUiThread(() -> removeCall(call));
    }

    @Override
    public void notifyAppStatus(final int status, final int regresponse, final String regphrase) {
        runOnUiThread(() -> updateStatus(status, regresponse, regphrase));
    }

    /**
     * Request code 0 is the settings activity, so the header is rebuilt from the possibly changed
     * preferences.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The two codes are concatenated without a separator, e.g. request 0 and result -1 log as
        // "0-1".
        AmsipLog.i(mTag, "onActivityResult: " + requestCode + resultCode);
        if (requestCode == 0) {
            UpdateProfile();
        }
    }

    /**
     * Back is ignored while invisible. It first collapses an expanded crossfader on two-pane
     * layouts or closes an open drawer on single-pane ones; only otherwise does the default
     * handling run, which pops the video call screen from the back stack.
     */
    @Override
    public void onBackPressed() {
        if (!this.mVisible) return;

        if (this.has_two_panes == true) {
            if (this.crossFader != null && this.crossFader.isCrossFaded()) {
                this.crossFader.crossFade();
                return;
            }
        }

        if (this.has_two_panes == false) {
            if (this.mDrawer != null && this.mDrawer.isDrawerOpen()) {
                this.mDrawer.closeDrawer();
                return;
            }
        }

        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Resizes the layout for the soft keyboard and keeps the keyboard hidden when the activity
        // starts.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        SharedPreferences mSharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // While the earpiece-mode preference has never been set, the drawer is kept open after the
        // first screen choice.
        if (mSharedPref.getBoolean("key_haveearpiecemode_set", false) == false) {
            open_drawer_once = true;
        }

        boolean auto_answer = mSharedPref.getBoolean("key_auto_answer", false);


        setContentView(R.layout.main_layout);

        mActivityMain = this;
        mVisible = false;
        // The call list survives within an instance and is only created when absent.
        if (mAmsipCalls == null) {
            mAmsipCalls = new ArrayList<AmsipCall>();
        }

        //Put toolbar at the top
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        try {
            androidx.appcompat.app.ActionBar ab = getSupportActionBar();
            if (ab != null) ab.setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
            AmsipLog.d(mTag, "getSupportActionBar().setDisplayHomeAsUpEnabled exception: " + e);
        }

        IconicsDrawable ic_menu_black = new IconicsDrawable(this.getApplicationContext())
                .icon(GoogleMaterial.Icon.gmd_dehaze).color(Color.DKGRAY).sizeDp(24);
        // Assumes the support action bar exists after setSupportActionBar; the try block above
        // guards only its first use.
        getSupportActionBar().setHomeAsUpIndicator(ic_menu_black);

        //Default sample as replacement when nothing is set
        IProfile profile = new ProfileDrawerItem().withName("--").withEmail("x@x.com").withIcon(GoogleMaterial.Icon.gmd_help_outline).withIdentifier(PROFILE_SETTING);

        AccountHeaderBuilder accountHeader = new AccountHeaderBuilder()
                .withActivity(this)
                .withHeaderBackground(R.drawable.background_poly)
                .addProfiles(profile)
                .withOnAccountHeaderListener((view, iProfile, closeAccountHeader) -> {
                    // if you have several profiles you can check here which new profile was selected.
                    return false;
                })
                .withSavedInstance(savedInstanceState);

        // Read from a boolean resource, so the layout mode follows the device configuration; it
        // decides the drawer build path below and whether the crossfader state is saved.
        has_two_panes = getResources().getBoolean(R.bool.has_two_panes);
        if (has_two_panes == true) {
            accountHeader.withTranslucentStatusBar(false);
        }

        headerResult = accountHeader.build();

        //our DrawerBuilder
        DrawerBuilder drawer_builder = new DrawerBuilder()
                .withActivity(this)
                .withToolbar(toolbar)
                .withHasStableIds(true)
                .withAccountHeader(headerResult);

        //Create the drawer
        drawer_builder.addDrawerItems(
                new PrimaryDrawerItem().withName(R.string.nm_missing_account).withIcon(R.drawable.ic_notif_logo).withIdentifier(STATUS_ITEM).withSelectable(false).withSelectedBackgroundAnimated(false),
                new PrimaryDrawerItem().withName(R.string.menu_exit).withIcon(GoogleMaterial.Icon.gmd_exit_to_app).withIdentifier(EXIT_ITEM),
                new DividerDrawerItem(),
                new PrimaryDrawerItem().withName(R.string.tab_keypad).withIcon(GoogleMaterial.Icon.gmd_dialpad).withIdentifier(KEYPAD_ITEM),
                new PrimaryDrawerItem().withName(R.string.tab_history).withIcon(GoogleMaterial.Icon.gmd_history).withIdentifier(HISTORY_ITEM),
                new PrimaryDrawerItem().withName(R.string.tab_sip_contacts).withIcon(GoogleMaterial.Icon.gmd_contacts).withIdentifier(SIPCONTACTS_ITEM),
                new PrimaryDrawerItem().withName(R.string.tab_all_contacts).withIcon(GoogleMaterial.Icon.gmd_contact_phone).withIdentifier(CONTACTS_ITEM),
                new DividerDrawerItem(),
                new PrimaryDrawerItem().withName(R.string.tab_calls).withIcon(GoogleMaterial.Icon.gmd_phone).withIdentifier(CALL_ITEM),
                new DividerDrawerItem(),
                new PrimaryDrawerItem().withName(R.string.menu_settings).withIcon(GoogleMaterial.Icon.gmd_settings).withIdentifier(SETTINGS_ITEM),
                (new SwitchDrawerItem()).withName(R.string.pref_auto_answer).withIcon(GoogleMaterial.Icon.gmd_phone).withChecked(auto_answer).withOnCheckedChangeListener(onCheckedChangeListener).withIdentifier(AUTOANSWER_ITEM).withSelectable(false),
                new PrimaryDrawerItem().withName(R.string.tab_help).withIcon(GoogleMaterial.Icon.gmd_help_outline).withIdentifier(HELP_ITEM),
                new PrimaryDrawerItem().withName(R.string.tab_about).withIcon(GoogleMaterial.Icon.gmd_info_outline).withIdentifier(ABOUT_ITEM)
        );

        // Every item click goes through onDrawerItemClicked and then SelectItem, using the
        // identifiers set on the items above.
        drawer_builder.withOnDrawerItemClickListener((view, position, drawerItem) -> onDrawerItemClicked(view, position, drawerItem)).withSavedInstance(savedInstanceState);

        if (has_two_panes == true) {
            AmsipLog.i(mTag, "has_two_panes is true");
            //Build the drawer...

            drawer_builder.withGenerateMiniDrawer(true);
            drawer_builder.withTranslucentStatusBar(false);
            // buildView creates the drawer without attaching it, so its slider can be placed
            // inside the crossfader next to the content.
            this.mDrawer = drawer_builder.buildView();

            MiniDrawer miniResult = this.mDrawer.getMiniDrawer();
            //get the widths in pixels
            int first_width = (int) UIUtils.convertDpToPixel(300, this);
            int second_width = (int) UIUtils.convertDpToPixel(72, this);

            //create and build our crossfader (see the MiniDrawer is also builded in here, as the build method returns the view to be used in the crossfader)
            crossFader = new Crossfader<>()
                    .withContent(findViewById(R.id.content_frame))
                    .withFirst(mDrawer.getSlider(), first_width)
                    .withSecond(miniResult.build(this), second_width)
                    .withSavedInstance(savedInstanceState)
                    .withPanelSlideListener(new androidx.slidingpanelayout.widget.SlidingPaneLayout.PanelSlideListener() {
                        @Override
                        public void onPanelClosed(@NonNull View panel) {
                        }

                        @Override
                        public void onPanelOpened(@NonNull View panel) {
                            // Hides the soft keyboard when the full panel opens, so it does not
                            // cover the drawer.
                            View view = ActivityMain.this.getCurrentFocus();
                            if (view != null) {
                                InputMethodManager imm = (InputMethodManager) ActivityMain.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                                if (imm != null)
                                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                            }
                        }

                        @Override
                        public void onPanelSlide(@NonNull View panel, float slideOffset) {
                        }
                    })
                    .build();

            //define the crossfader to be used with the miniDrawer. This is required to be able to automatically toggle open / close
            miniResult.withCrossFader(new CrossfadeWrapper(crossFader));

            //define a shadow (this is only for normal LTR layouts if you have a RTL app you need to define the other one
            crossFader.getCrossFadeSlidingPaneLayout().setShadowResourceLeft(R.drawable.material_drawer_shadow_left);
        } else {
            //Build the drawer...
            drawer_builder.withOnDrawerListener(new Drawer.OnDrawerListener() {
                @Override
                public void onDrawerClosed(View drawerView) {

                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    // Same keyboard hiding as the two-pane panel, applied when the normal drawer
                    // opens.
                    View view = ActivityMain.this.getCurrentFocus();
                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager) ActivityMain.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null)
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                }

                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {

                }
            });
            this.mDrawer = drawer_builder.build();
        }

        mDrawer.getDrawerLayout();

        // Clears any pending selection and selects history, which fires the click listener and
        // shows FragmentCallLog as the first screen.
        this.show_fragment = 0;
        mDrawer.setSelection(HISTORY_ITEM);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // Posting with no delay runs the permission check after onCreate returns, instead of
            // during it.
            new Handler().postDelayed(() -> checkPermissions(), 0);
        }

    }

    /**
     * Setting the call list to null makes any call events already posted to the UI thread return
     * early in addCall and removeCall.
     */
    @Override
    public void onDestroy() {
        mVisible = false;
        mAmsipCalls = null;
        if (__Newservice != null) {
            __Newservice.removeListener(this);
        }
        super.onDestroy();
        AmsipLog.i(mTag, "lifecycle // onDestroy");
    }

    /**
     * setIntent makes the next onResume read this intent's phone number extras instead of the old
     * ones.
     */
    @Override
    public void onNewIntent(Intent intent) {
        // This method is called in case the activity is launched with single intent
        // and when the activity is in the stack
        AmsipLog.i(mTag, "lifecycle // onNewIntent:" + intent.toString());
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // On two-pane layouts the toolbar's home button toggles the crossfader; the event is still
        // passed to the superclass.
        if (id == android.R.id.home && this.has_two_panes == true) {
            if (this.crossFader != null) {
                this.crossFader.crossFade();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Must stay paired with bindService in onResume. Unbinding does not remove the listener, so
     * events keep arriving while paused and are stored as pending screens because mVisible is
     * false.
     */
    @Override
    public void onPause() {
        mVisible = false;
        unbindService(mConnection);

        super.onPause();
        AmsipLog.i(mTag, "lifecycle // onPause");
    }

    /**
     * Applies any pending screen: the STATUS_ITEM marker opens the video call screen, and other
     * values are reselected through the drawer. It then starts the codec lookup if codecs are not
     * loaded yet.
     */
    @Override
    public void onPostResume() {
        super.onPostResume();
        mVisible = true;
        if (show_fragment == STATUS_ITEM) {
            show_fragment = 0;
            SelectInVideoCall();
            return;
        } else if (show_fragment > 0) {
            mDrawer.setSelection(show_fragment);
        }
        show_fragment = 0;

        //API 16
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            // Skips the lookup when codecs are already loaded; otherwise a new task starts on each
            // resume until they are.
            if (AmsipMediaCodecFinder.codec_loaded == false) {   // only lookup if not already done
                new AmsipMediaCodecLookup().execute((Void) null);
            }
        }
    }

    /**
     * For the startup request, only the first result is checked, and only when RECORD_AUDIO was
     * the first permission requested. A denied or cancelled microphone request ends the app
     * through TerminateAppWithoutPermission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_VBYANTISIP:
                if (myPermissionlist == null) return;
                String permission = myPermissionlist.get(0);
                if (permission == null) return;
                if (permission.equalsIgnoreCase(Manifest.permission.RECORD_AUDIO) == false) return;

                // If request is cancelled, the result arrays are empty.
                if (!(grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    TerminateAppWithoutPermission();
                }
                return;
            default:
                // the contact lists ask through this activity with their own codes
                for (Fragment f : getSupportFragmentManager().getFragments()) {
                    // Every attached fragment receives the result and must ignore codes that are
                    // not its own.
                    f.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
        }
    }

    /**
     * Reads both phone number extras and removes them from the intent, so a later resume with the
     * same intent does not open the number again. It then binds to the service, whose connection
     * callback consumes them.
     */
    @Override
    public void onResume() {
        AmsipLog.i(mTag, "lifecycle // onResume");
        super.onResume();

        Intent intent = this.getIntent();
        if (intent != null) {
            // The extra is removed only when it was present.
            this.intent_phonenumber = intent.getStringExtra("com.beldanix.vbyantisip.vbyantisipPhoneNumber");
            if (this.intent_phonenumber != null) {
                intent.removeExtra("com.beldanix.vbyantisip.vbyantisipPhoneNumber");
            }
            this.intent_phonenumber2 = intent.getStringExtra("com.beldanix.vbyantisip.vbyantisipPhoneNumber2");
            if (this.intent_phonenumber2 != null) {
                intent.removeExtra("com.beldanix.vbyantisip.vbyantisipPhoneNumber2");
            }
            if (this.intent_phonenumber != null) {
                AmsipLog.i(mTag, "lifecycle // onResume received intent_phonenumber:" + this.intent_phonenumber);
            }
            if (this.intent_phonenumber2 != null) {
                AmsipLog.i(mTag, "lifecycle // onResume received intent_phonenumber2:" + this.intent_phonenumber2);
            }
        }

        Intent client_intent = new Intent(getApplicationContext(), AmsipService.class);
        bindService(client_intent, mConnection, 0);
    }

    /**
     * Saves drawer, header and, on two-pane layouts, crossfader state. onCreate passes the bundle
     * back to each builder through withSavedInstance.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        //add the values which need to be saved from the drawer to the bundle
        outState = mDrawer.saveInstanceState(outState);

        outState = headerResult.saveInstanceState(outState);

        if (has_two_panes == true) {
            // crossFader is only created on two-pane layouts, so it is saved only then.
            outState = crossFader.saveInstanceState(outState);
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * Lets other code switch screens by selecting a drawer item, which goes through the click
     * listener and SelectItem.
     */
    public void setSelectedItem(long id) {
        this.mDrawer.setSelection(id);
    }

    /**
     * Titles go to the support action bar; the call does nothing while there is no action bar.
     */
    @Override
    public void setTitle(CharSequence title) {
        // Sets the title for the main application viewer
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    // *********** everything below is for menu items ***********
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any items.
        return true;
    }

    /**
     * These listener callbacks are left empty. Call progress is not acted on here, and only new or
     * removed calls reach this activity.
     */
    @Override
    public void onAmsipEventCallInitial1xxAnswerReceived(final AmsipCall call) {

    }

    @Override
    public void onAmsipEventCallInitial2xxAnswerReceived(final AmsipCall call) {

    }

    @Override
    public void onAmsipEventCallInitial2xxAnswerSent(final AmsipCall call) {

    }

    @Override
    public void onAmsipEventCallMediaUpdate2xxAnswerReceived(final AmsipCall call) {

    }

    @Override
    public void onAmsipEventCallMediaUpdate2xxAnswerSent(final AmsipCall call) {

    }

    @Override
    public void onAmsipEventCallOtherAnswerReceived(final AmsipCall call) {

    }

    @Override
    public void onAmsipEventCallOtherRequestReceived(final AmsipCall call) {

    }

    /**
     * Registration state reaches the drawer through notifyAppStatus rather than through this
     * callback.
     */
    @Override
    public void onRegistrationEvent(final int status, String status_msg, final int register_response, final String register_phrase) {

    }

}
