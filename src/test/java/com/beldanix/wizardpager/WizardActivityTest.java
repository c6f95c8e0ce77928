/*
 * Drives the setup wizard activity under Robolectric against a local SIP peer and the app service
 * that AppHost starts. Each step is a list choice or a button tap followed by idling the main
 * looper, and views are looked up on whichever page fragment has its menu visible. The tests check
 * the preset a provider fills in, the preferences written when the SIP page is left, and the
 * registration result shown on the next page.
 */
package com.beldanix.wizardpager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.beldanix.vbyantisip.AmsipService;
import com.beldanix.vbyantisip.AppHost;
import com.beldanix.vbyantisip.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import sippeer.SipPeer;

/** Provider choice, its preset on the SIP page, the account saved on leaving it, and the registration test. */
@RunWith(RobolectricTestRunner.class)
public class WizardActivityTest {
    /**
     * These three are created fresh for each test in setUp and released in tearDown.
     */
    private WizardActivity activity;
    private SipPeer peer;
    private ServiceController<AmsipService> service;

    @Before
    public void setUp() throws Exception {
        peer = AppHost.startPeer();
        service = AppHost.createService();
        Intent intent = new Intent().setComponent(new ComponentName(RuntimeEnvironment.getApplication(),
                "com.beldanix.wizardpager.WizardActivity"));
        // setup() takes the activity through create, start, resume and visible, so the pager's
        // first page exists on return.
        activity = Robolectric.buildActivity(WizardActivity.class, intent).setup().get();
    }

    @After
    public void tearDown() {
        service.destroy();
        peer.stop();
    }

    /** Chooses "other server" and fills the SIP page with the peer's account, then leaves it. */
    private void enterAccount(String password) {
        choose(activity.getString(R.string.wz_choice_sip_account));
        tap(R.id.next_button);
        choose(activity.getString(R.string.other_server));
        tap(R.id.next_button);
        field(R.id.wz_username).setText(AppHost.USER);
        field(R.id.wz_password).setText(password);
        field(R.id.wz_domain).setText(peer.getDomain());
        field(R.id.wz_protocol).setText("UDP");
        tap(R.id.next_button);
    }

    /**
     * Text of the registration field on the current page; the tests poll it for a SIP status such
     * as "200 OK" or a 403 refusal.
     */
    private String registration() {
        return ((TextView) currentPage().findViewById(R.id.registration)).getText().toString();
    }

    @Test
    public void presetsSavesTheAccountAndShowsTheRegistration() throws Exception {
        choose(activity.getString(R.string.wz_choice_sip_account));
        tap(R.id.next_button);
        choose("ekiga");
        tap(R.id.next_button);
        // Picking a provider presets its domain and transport on the SIP page.
        assertEquals("ekiga.net", field(R.id.wz_domain).getText().toString());
        assertEquals("TCP", field(R.id.wz_protocol).getText().toString());
        // Two steps back lead to the first choice page, where enterAccount begins.
        tap(R.id.prev_button);
        tap(R.id.prev_button);

        enterAccount(AppHost.PASSWORD);
        // Leaving the SIP page must have written the account into the default shared preferences
        // under these keys.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals(peer.getDomain(), prefs.getString("key_domain", null));
        assertEquals(AppHost.USER, prefs.getString("key_username", null));
        assertEquals(AppHost.PASSWORD, prefs.getString("key_password", null));
        assertEquals("UDP", prefs.getString("key_protocol", null));
        assertTrue(AppHost.waitFor(() -> registration().equals("200 OK"), 8000));
        // A successful registration also leaves the app's contact on the peer.
        assertTrue(peer.getRegisteredContact() != null);
    }

    @Test
    public void wrongPasswordShowsTheRefusal() throws Exception {
        enterAccount("wrong");

        // A wrong password must show a registration text that starts with 403 within 8000 ms.
        assertTrue(AppHost.waitFor(() -> registration().startsWith("403"), 8000));
    }

    /** The view of the page the pager shows: the adapter makes only that fragment's menu visible. */
    private View currentPage() {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f.isMenuVisible() && f.getView() != null) {
                return f.getView();
            }
        }
        // Reached when no page is visible or the visible one has no view yet.
        throw new AssertionError("no current page");
    }

    private void choose(String label) {
        ListView list = currentPage().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items are compared with equals, so only an item that equals the label exactly is
            // chosen.
            if (label.equals(list.getAdapter().getItem(i))) {
                // A fresh item view from the adapter is passed with position and id both set to i,
                // the arguments a tap on that row would give the click listener.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                // Idling runs what the click posted, such as a page change, before the caller goes
                // on.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no choice " + label);
    }

    private EditText field(int id) {
        // Null when the current page lacks this id, so the caller's setText or getText then
        // throws.
        return currentPage().findViewById(id);
    }

    private void tap(int id) {
        // Looked up in the whole activity, then idled so that a page change finishes before the
        // next lookup on the current page.
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
