/*
 * Drives the settings activity as a user would and checks the effect of each change on the stored
 * preferences, the live account and the SIP traffic at the peer. Each test starts a peer and
 * points the account at it, and most then create the service and open the settings list. The
 * helpers open a screen by its list row, reach a preference even inside a nested screen, then type
 * text or pick an entry, idling the main looper after each action. After leave has backed out and
 * destroyed the activity, the tests check what the account reloaded.
 */
package com.beldanix.vbyantisip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.MotionEvent;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.beldanix.amsip.AmsipAccount;
import com.beldanix.amsip.AmsipLog;
import com.beldanix.amsip.AmsipServiceBase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Arrays;

import sippeer.SipPeer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Screen fragments in the order of the settings list's rows; open uses an index into this
     * array as the row to click, so the order here must match that list.
     */
    private static final String[] SCREENS = {"FragmentSipSettings", "FragmentSipOptionalSettings",
            "FragmentMediaAudioSettings", "FragmentMediaAdvancedAudioSettings", "FragmentMediaVideoSettings",
            "FragmentMediaAdvancedVideoSettings", "FragmentCodecsVideoSettings", "FragmentOtherSettings",
            "FragmentOtherAdvancedSettings"};
    private final Application mApp = RuntimeEnvironment.getApplication();
    private SipPeer mPeer;
    private ServiceController<AmsipService> mService;
    private ActivityController<ActivitySettings> mSettings;

    @Before
    public void setUp() throws Exception {
        mPeer = AppHost.startPeer();
        AppHost.pointAccountAt(mPeer, AppHost.PASSWORD);
    }

    @After
    public void tearDown() {
        if (mService != null) {
            mService.destroy();
        }
        mPeer.stop();
    }

    /**
     * Runs the main looper's tasks that fall due within the next 100 ms, so posted work such as
     * fragment transactions and dialog shows takes effect before the next check.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private void startServiceAndSettings() throws Exception {
        mService = AppHost.createService();
        AppHost.waitFor(() -> AmsipServiceBase.getService().getAmsipTask() != null, 5000);
        mSettings = Robolectric.buildActivity(ActivitySettings.class, new Intent(mApp, ActivitySettings.class)).setup();
    }

    /** Taps the settings list's row of the given screen and returns the fragment it shows. */
    private PreferenceFragment open(String screen) {
        // The array index is the row number; a name that is not in SCREENS gives -1 and no real
        // row.
        int row = Arrays.asList(SCREENS).indexOf(screen);
        mSettings.get().getListView().performItemClick(null, row, row);
        idle();
        // The fragment is looked up by the platform's own "prefs" id, in the android package
        // rather than the app's resources.
        return (PreferenceFragment) mSettings.get().getFragmentManager().findFragmentById(
                mApp.getResources().getIdentifier("prefs", "id", "android"));
    }

    /** Back to the list of screens, then out of the settings. */
    private void leave() {
        // The first back press pops the open screen and the second leaves the list; pause, stop
        // and destroy then take the activity through its remaining lifecycle callbacks.
        mSettings.get().onBackPressed();
        mSettings.get().onBackPressed();
        mSettings.pause().stop().destroy();
        idle();
    }

    /** Taps the preference's row, first opening the nested screen that holds it. */
    private static Preference tap(PreferenceFragment fragment, String key) {
        Preference target = fragment.findPreference(key);
        PreferenceScreen screen = fragment.getPreferenceScreen();
        ListView list = fragment.getView().findViewById(android.R.id.list);
        // Walks the current screen's rows. The target's row is clicked and ends the walk. A nested
        // PreferenceScreen that holds the key is clicked to open it, and the walk restarts at i =
        // -1, which the loop raises to 0, over that screen's rows. A key two levels deep thus
        // costs two nested clicks plus the target's own. If the key is nowhere, nothing is
        // clicked.
        for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
            Object row = screen.getRootAdapter().getItem(i);
            if (row == target || row instanceof PreferenceScreen && ((PreferenceScreen) row).findPreference(key) != null) {
                list.performItemClick(null, i, i);
                idle();
                if (row == target) {
                    break;
                }
                screen = (PreferenceScreen) row;
                // A nested PreferenceScreen shows its rows in its own dialog, so the next clicks
                // go to that dialog's list instead of the fragment's view.
                list = screen.getDialog().findViewById(android.R.id.list);
                i = -1;
            }
        }
        return target;
    }

    private static void edit(PreferenceFragment fragment, String key, String text) {
        EditTextPreference preference = (EditTextPreference) tap(fragment, key);
        // The text goes into the dialog's field and the positive button confirms it, as a user's
        // OK would, so the preference's normal change handling runs.
        preference.getEditText().setText(text);
        ((AlertDialog) preference.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void choose(PreferenceFragment fragment, String key, String value) {
        ListPreference preference = (ListPreference) tap(fragment, key);
        // The dialog's rows are the entries, so the value is first mapped to its index; a value
        // not in the list gives -1.
        int index = preference.findIndexOfValue(value);
        ((AlertDialog) preference.getDialog()).getListView().performItemClick(null, index, index);
        idle();
    }

    @Test
    public void drawerOpensSettingsAndEachScreen() throws Exception {
        mService = AppHost.createService();
        ActivityController<ActivityMain> main = AppHost.launch();
        RecyclerView drawer = main.get().findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_recycler_view);
        // Only rows the RecyclerView has bound are its children, so it is scrolled to the end
        // before the visible children are searched for the settings label.
        drawer.scrollToPosition(drawer.getAdapter().getItemCount() - 1);
        idle();
        for (int i = 0; i < drawer.getChildCount(); i++) {
            if (AppHost.texts(drawer.getChildAt(i)).contains(mApp.getString(R.string.menu_settings))) {
                drawer.getChildAt(i).performClick();
            }
        }
        // Robolectric only records the start, so the settings activity is built from the recorded
        // intent; this shows that the drawer row launched it for a result.
        Intent started = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        mSettings = Robolectric.buildActivity(ActivitySettings.class, started).setup();

        assertTrue(AppHost.texts(mSettings.get().getListView()).contains(mApp.getString(R.string.settings_sip_account)));
        for (String screen : SCREENS) {
            PreferenceFragment fragment = open(screen);
            assertEquals(screen, fragment.getClass().getSimpleName());
            assertFalse(screen, AppHost.texts(fragment.getView()).trim().isEmpty());
            // Back pops the screen, so the next open clicks the list again.
            mSettings.get().onBackPressed();
        }
    }

    @Test
    public void domainIsValidatedAndTheAccountRegistersAgainOnLeaving() throws Exception {
        // The account first points at another local port, away from the peer, so no REGISTER
        // reaches the peer until the settings are left.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString("key_domain", "127.0.0.1:" + SipPeer.freePort()).commit();
        startServiceAndSettings();
        PreferenceFragment account = open("FragmentSipSettings");

        // A domain with no dot is rejected with an alert carrying the invalid-domain text, which
        // is dismissed with its positive button before the valid edit.
        edit(account, "key_domain", "nodot");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(mApp.getString(R.string.invalid_domain), shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        edit(account, "key_domain", mPeer.getDomain());
        assertEquals(mPeer.getDomain(), account.findPreference("key_domain").getSummary());
        // After a valid domain no new alert is showing, the summary mirrors the value and push
        // notifications stay disabled; the edit alone sends no REGISTER.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(account.findPreference("key_use_push_notification").isEnabled());
        assertEquals(0, mPeer.count("REGISTER"));

        // The activity is recreated first, so the new registration at the peer's domain has to
        // follow from leaving the recreated instance.
        mSettings.recreate();
        leave();
        assertTrue(AppHost.waitFor(() -> mPeer.getRegisteredContact() != null, 8000));
        assertEquals(mPeer.getDomain(), AmsipServiceBase.getService().getAccount().getDomain());
    }

    @Test
    public void videoCodecsAreReorderedByDragAndEnabledByTheirBox() throws Exception {
        // sep joins the entries of the stored codec list; XVP9/90000 is stored but, as the next
        // check shows, only the other two are listed on screen.
        String sep = "\u201a\u2017\u201a";
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putString("key_videocodec_list", "XVP9/90000" + sep + "VP8/90000" + sep + "H264/90000").commit();
        startServiceAndSettings();
        ListView codecs = open("FragmentCodecsVideoSettings").getView().findViewById(R.id.lv_draganddrop_list);
        assertEquals("VP8/90000 H264/90000", AppHost.texts(codecs).trim().replaceAll("\\s+", " "));

        // a drag starts at the right edge of the first row and ends on the second one
        int x = codecs.getWidth() - 2, from = codecs.getChildAt(0).getTop() + 2, to = codecs.getChildAt(1).getTop() + 2;
        codecs.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, from, 0));
        codecs.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, to, 0));
        idle();
        // The drag swaps the two shown rows, and the stored list is rewritten with the unshown
        // entry moved to the end: "XVP9, VP8, H264" becomes "H264, VP8, XVP9".
        String order = "H264/90000" + sep + "VP8/90000" + sep + "XVP9/90000";
        assertEquals(order, PreferenceManager.getDefaultSharedPreferences(mApp).getString("key_videocodec_list", null));
        assertEquals("H264/90000 VP8/90000", AppHost.texts(codecs).trim().replaceAll("\\s+", " "));

        // Unticking VP8, now the second row, does not reach the account at once: the flag is still
        // true here and becomes false, with the new order, only after leave.
        codecs.getChildAt(1).findViewById(R.id.dragndrop_checkbox).performClick();
        AmsipAccount account = AmsipServiceBase.getService().getAccount();
        assertTrue(account.key_videocodec_vp8);
        leave();
        assertEquals(order, account.key_videocodec_list);
        assertFalse(account.key_videocodec_vp8);
    }

    @Test
    public void audioCodecTickedOffIsLeftOutOfTheNextOffer() throws Exception {
        startServiceAndSettings();
        AppHost.waitFor(() -> mPeer.getRegisteredContact() != null, 8000);
        // Tapping the PCMU row toggles that codec off in the stored preferences.
        tap(open("FragmentMediaAudioSettings"), "key_audiocodec_pcmu");
        mSettings.get().onBackPressed();
        // leaving the codecs screen loads the audio codecs into the account
        open("FragmentCodecsVideoSettings");
        leave();

        // The call's SDP offer must leave out PCMU while still offering PCMA.
        AmsipServiceBase.getService().initiateOutgoingCall("bob", false);
        assertTrue(AppHost.waitFor(() -> mPeer.count("INVITE") == 1, 5000));
        assertFalse(mPeer.lastRequest("INVITE").contains("PCMU/8000"));
        assertTrue(mPeer.lastRequest("INVITE").contains("PCMA/8000"));
    }

    @Test
    public void screensShowSummariesAndDependentOptions() throws Exception {
        // A stored video size of "0" is expected to be shown, and stored again, as "default".
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString("key_video_size", "0").commit();
        startServiceAndSettings();

        PreferenceFragment sip = open("FragmentSipOptionalSettings");
        // Only the start port is typed, and the summary shows the range up to 80 above it: 40100
        // gives [40100:40280]'s counterpart [40100:40180], and 40200 gives [40200:40280].
        assertEquals("[40100:40180]", sip.findPreference("key_rtp_port_range").getSummary());
        edit(sip, "key_rtp_port_range", "40200");
        assertEquals("[40200:40280]", sip.findPreference("key_rtp_port_range").getSummary());
        mSettings.get().onBackPressed();

        PreferenceFragment advancedAudio = open("FragmentMediaAdvancedAudioSettings");
        choose(advancedAudio, "key_apm_alternative", "1");
        assertEquals("speex audio processing", advancedAudio.findPreference("key_apm_alternative").getSummary());
        mSettings.get().onBackPressed();

        PreferenceFragment audio = open("FragmentMediaAudioSettings");
        // These checks follow the speex choice made above: AGC is disabled, the echo limiter stays
        // enabled, and no G729 preference exists on the screen.
        assertFalse(audio.findPreference("key_agc").isEnabled());
        assertTrue(audio.findPreference("key_ps_echo_limiter").isEnabled());
        assertNull(audio.findPreference("key_audiocodec_g729"));
        mSettings.get().onBackPressed();

        PreferenceFragment video = open("FragmentMediaVideoSettings");
        assertEquals("default", video.findPreference("key_video_size").getSummary());
        assertEquals("default", PreferenceManager.getDefaultSharedPreferences(mApp).getString("key_video_size", null));
        mSettings.get().onBackPressed();

        PreferenceFragment advancedVideo = open("FragmentMediaAdvancedVideoSettings");
        // The encoder name stays disabled until the hardware encoder box is ticked.
        assertFalse(advancedVideo.findPreference("key_h264_hardware_encoder_name").isEnabled());
        tap(advancedVideo, "key_videocodec_h264_hw_encoder");
        assertTrue(advancedVideo.findPreference("key_h264_hardware_encoder_name").isEnabled());
        mSettings.get().onBackPressed();

        PreferenceFragment other = open("FragmentOtherSettings");
        tap(other, "key_autostart");
        assertEquals("ON", other.findPreference("key_autostart").getSummary());
    }

    @Test
    public void logLevelAppliesAtOnceAndOtherGroupsReloadOnLeaving() throws Exception {
        startServiceAndSettings();
        AppHost.waitFor(() -> mPeer.getRegisteredContact() != null, 8000);
        AmsipAccount account = AmsipServiceBase.getService().getAccount();

        PreferenceFragment audio = open("FragmentMediaAudioSettings");
        tap(audio, "key_agc");
        edit(audio, "key_dscp_audio", "46");
        mSettings.get().onBackPressed();
        PreferenceFragment advanced = open("FragmentOtherAdvancedSettings");
        edit(advanced, "key_phonenumber_replace_plus", "0033");
        edit(advanced, "key_debug_level", "2");
        assertEquals("0033", advanced.findPreference("key_phonenumber_replace_plus").getSummary());
        // Only the debug level acts at once: at level 2 info is dropped and warning kept, giving
        // one line, while the account still holds the old plus replacement and AGC value.
        ShadowLog.clear();
        AmsipLog.i("LevelTest", "info");
        AmsipLog.w("LevelTest", "warning");
        assertEquals(1, ShadowLog.getLogsForTag("LevelTest").size());
        assertEquals("+", account.key_phonenumber_replace_plus);
        assertTrue(account.key_agc);

        // The REGISTER count before leaving is the baseline that the new registration must exceed.
        int registers = mPeer.count("REGISTER");
        leave();
        // the debug level belongs to the main group, which registers again
        assertTrue(AppHost.waitFor(() -> mPeer.count("REGISTER") > registers, 8000));
        // After leaving, the other groups have reloaded: the plus replacement, the toggled AGC and
        // DSCP 46 reach the same account object.
        assertEquals("0033", account.key_phonenumber_replace_plus);
        assertFalse(account.key_agc);
        assertEquals(46, account.key_dscp_audio);
    }
}
