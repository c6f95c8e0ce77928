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
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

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

import sippeer.SipPeer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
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
        ListView headers = mSettings.get().getListView();
        for (int i = 0; i < SCREENS.length; i++) {
            if (SCREENS[i].equals(screen)) {
                headers.performItemClick(null, i, i);
            }
        }
        idle();
        return (PreferenceFragment) mSettings.get().getFragmentManager().findFragmentById(
                mApp.getResources().getIdentifier("prefs", "id", "android"));
    }

    /** Back to the list of screens, then out of the settings. */
    private void leave() {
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
        for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
            Object row = screen.getRootAdapter().getItem(i);
            if (row == target || row instanceof PreferenceScreen && ((PreferenceScreen) row).findPreference(key) != null) {
                list.performItemClick(null, i, i);
                idle();
                if (row == target) {
                    break;
                }
                screen = (PreferenceScreen) row;
                list = screen.getDialog().findViewById(android.R.id.list);
                i = -1;
            }
        }
        return target;
    }

    private static void edit(PreferenceFragment fragment, String key, String text) {
        EditTextPreference preference = (EditTextPreference) tap(fragment, key);
        preference.getEditText().setText(text);
        ((AlertDialog) preference.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void choose(PreferenceFragment fragment, String key, String value) {
        ListPreference preference = (ListPreference) tap(fragment, key);
        int index = preference.findIndexOfValue(value);
        ((AlertDialog) preference.getDialog()).getListView().performItemClick(null, index, index);
        idle();
    }

    private static View find(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void drawerOpensSettingsAndEachScreen() throws Exception {
        mService = AppHost.createService();
        ActivityController<ActivityMain> main = AppHost.launch();
        RecyclerView drawer = main.get().findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_recycler_view);
        drawer.scrollToPosition(drawer.getAdapter().getItemCount() - 1);
        idle();
        View row = find(drawer, mApp.getString(R.string.menu_settings));
        while (row.getParent() != drawer) {
            row = (View) row.getParent();
        }
        row.performClick();
        Intent started = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        mSettings = Robolectric.buildActivity(ActivitySettings.class, started).setup();
        idle();

        String list = AppHost.texts(mSettings.get().getListView());
        assertTrue(list, list.contains(mApp.getString(R.string.settings_sip_account)));
        for (String screen : SCREENS) {
            PreferenceFragment fragment = open(screen);
            assertEquals(screen, fragment.getClass().getSimpleName());
            assertFalse(screen, AppHost.texts(fragment.getView()).trim().isEmpty());
            mSettings.get().onBackPressed();
        }
    }

    @Test
    public void domainIsValidatedAndTheAccountRegistersAgainOnLeaving() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString("key_domain", "127.0.0.1:" + SipPeer.freePort()).commit();
        startServiceAndSettings();
        PreferenceFragment account = open("FragmentSipSettings");

        edit(account, "key_domain", "nodot");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(mApp.getString(R.string.invalid_domain), shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        edit(account, "key_domain", mPeer.getDomain());
        assertEquals(mPeer.getDomain(), account.findPreference("key_domain").getSummary());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(account.findPreference("key_use_push_notification").isEnabled());
        assertEquals(0, mPeer.count("REGISTER"));

        leave();
        assertTrue(AppHost.waitFor(() -> mPeer.getRegisteredContact() != null, 8000));
        assertEquals(mPeer.getDomain(), AmsipServiceBase.getService().getAccount().getDomain());
    }
}
