/*
 * Drives the app's phone-contact and SIP-contact screens under Robolectric, with contacts held in
 * a ContactsProviderStandIn and calls going to a SipPeer. setUp starts the peer, registers the
 * provider, inserts five contacts, grants READ_CONTACTS, points the account at the peer, stores
 * the number-rewrite rules, and only then creates the service and launches ActivityMain. tearDown
 * stops these in the reverse order. Each test opens a screen through the drawer with open, finds
 * rows with row, and checks the texts shown, the clipboard, the started activity or the INVITE the
 * peer received.
 */
package com.beldanix.vbyantisip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentUris;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import sippeer.SipPeer;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    /**
     * Its content resolver reaches the provider registered in setUp, so contact inserts and the
     * app's queries share one database.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private SipPeer peer;
    /**
     * SIP addresses and expected INVITE targets are built from it.
     */
    private String domain;
    private ServiceController<AmsipService> service;
    private ActivityMain main;
    /**
     * Kept so tearDown can close the provider's database.
     */
    private ContactsProviderStandIn contacts;

    @Before
    public void setUp() throws Exception {
        // Started first because the SIP addresses inserted below need its domain.
        peer = AppHost.startPeer();
        domain = peer.getDomain();
        // Registering under ContactsContract.AUTHORITY sends every ContactsContract URI to this
        // provider, so it must exist before the inserts below.
        contacts = Robolectric.buildContentProvider(ContactsProviderStandIn.class).create(ContactsContract.AUTHORITY).get();
        // Contacts are inserted out of name order, and "bob" is lower case, so the expected order
        // Alice, bob, Carol, Dave shows that the app sorts them itself without regard to case.
        contact("Dave Sip", "dave@" + domain, Phone.TYPE_CAR, "555");
        contact("Carol White", null, Phone.TYPE_OTHER, "012");
        contact("bob Jones", null, Phone.TYPE_HOME, "0044 20");
        // Alice's mobile number comes first, so her call button dials "+33 6 11" and the work
        // number is reached only from the expanded row.
        contact("Alice Smith", "alice@" + domain, Phone.TYPE_MOBILE, "+33 6 11", Phone.TYPE_WORK, "07 88");
        // Eve has a blank SIP address and no number; the tests expect her in neither list.
        contact("Eve Blank", " ");
        // Granted before launch so the lists load without asking; the permission test denies it
        // again.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        AppHost.pointAccountAt(peer, AppHost.PASSWORD);
        // commit writes synchronously, so the rules are stored before the service is created.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("key_phonenumber_replace_plus", "00")
                .putString("key_phonenumber_replace_00", "+").putString("key_phonenumber_replace_0", "+33")
                .putString("key_phonenumber_replace_other", "9").commit();
        // The service is created before the activity is launched.
        service = AppHost.createService();
        main = AppHost.launch().get();
    }

    @After
    public void tearDown() {
        service.destroy();
        peer.stop();
        contacts.shutdown();
    }

    /** Inserts a raw contact and its data rows: the name, the SIP address unless null, each type and number. */
    private void contact(String name, String sip, Object... typesAndNumbers) {
        // The returned URI ends in the new raw contact's id, which the data rows below reference.
        long raw = ContentUris.parseId(app.getContentResolver().insert(RawContacts.CONTENT_URI, new ContentValues()));
        // The name row is stored with type 0.
        data(raw, StructuredName.CONTENT_ITEM_TYPE, 0, name);
        if (sip != null) {
            data(raw, SipAddress.CONTENT_ITEM_TYPE, SipAddress.TYPE_HOME, sip);
        }
        // Arguments come in type-and-number pairs; an odd count throws
        // ArrayIndexOutOfBoundsException, and a non-Integer type throws ClassCastException.
        for (int i = 0; i < typesAndNumbers.length; i += 2) {
            data(raw, Phone.CONTENT_ITEM_TYPE, (Integer) typesAndNumbers[i], (String) typesAndNumbers[i + 1]);
        }
    }

    /**
     * DATA1 is the column the provider's views read as the name or number, and DATA2 holds the
     * type.
     */
    private void data(long raw, String mimetype, int type, String value) {
        ContentValues v = new ContentValues();
        v.put(Data.RAW_CONTACT_ID, raw);
        v.put(Data.MIMETYPE, mimetype);
        v.put(Data.DATA2, type);
        v.put(Data.DATA1, value);
        app.getContentResolver().insert(Data.CONTENT_URI, v);
    }

    /** Opens the drawer, taps the item named name, and returns the list of the screen it shows once loaded. */
    private RecyclerView open(int name) throws Exception {
        RecyclerView items = main.findViewById(R.id.material_drawer_recycler_view);
        View layout = items;
        // Climbs from the drawer's item list to the DrawerLayout that contains it.
        while (!(layout instanceof DrawerLayout)) {
            layout = (View) layout.getParent();
        }
        ((DrawerLayout) layout).openDrawer(GravityCompat.START, false);
        // The condition is never true, so this only lets 50 ms pass while the drawer lays out its
        // rows.
        AppHost.waitFor(() -> false, 50);
        row(items, app.getString(name)).performClick();
        // "Dave" has both a number and a SIP address, so this wait works for either screen; its
        // result is not checked, and a list that did not load shows up later as a failed row
        // lookup.
        AppHost.waitFor(() -> main.findViewById(R.id.rv_contact_list) != null
                && AppHost.texts(main.findViewById(R.id.rv_contact_list)).contains("Dave"), 2000);
        return main.findViewById(R.id.rv_contact_list);
    }

    /** The row of list whose first text is first. */
    private static View row(RecyclerView list, String first) {
        // Only child views are searched, so a row scrolled off screen is not found.
        for (int i = 0; i < list.getChildCount(); i++) {
            // Matching the whole first line plus a line break keeps "Alice" from matching "Alice
            // Smith"; the assertions in this class show that texts ends each text with "\n".
            if (AppHost.texts(list.getChildAt(i)).startsWith(first + "\n")) {
                return list.getChildAt(i);
            }
        }
        // The message lists every text in the list so that a missing row can be diagnosed.
        throw new AssertionError(first + " not in " + AppHost.texts(list));
    }

    /** Taps the search action and types text. */
    private void search(String text) {
        MenuItem item = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        // The action view has to be expanded before its SearchView takes a query; submit is false,
        // so only the text-change path runs.
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(text, false);
    }

    /** Long-presses row and taps the context menu entry at index (copy, edit before call, video call). */
    private static void contextAction(View row, int index) {
        row.performLongClick();
        // The long press shows a list dialog, and the item is picked by its position in that
        // dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
    }

    private String invite(int count) throws Exception {
        // INVITEs add up during a test, so waiting for an exact count makes sure that the request
        // checked is the one from the latest tap.
        assertTrue(AppHost.waitFor(() -> peer.count("INVITE") == count, 5000));
        return peer.lastRequest("INVITE");
    }

    private String clipboard() {
        // Throws if nothing was ever copied, since there is then no primary clip.
        return ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void phoneContactsAreListedSortedAndSearchNarrowsThem() throws Exception {
        RecyclerView list = open(R.string.tab_all_contacts);
        // Eve has no number and is absent; each row shows the first number of its contact.
        assertEquals("Alice Smith\n+33 6 11\nbob Jones\n0044 20\nCarol White\n012\nDave Sip\n555\n", AppHost.texts(list));
        // a recycled row bound to a contact without numbers keeps no number of the last one
        View alice = row(list, "Alice Smith");
        // A contact that has only a name is bound into a holder that showed Alice, and the empty
        // second line proves that her number was cleared.
        com.beldanix.phonecontacts.Contact noNumber = new com.beldanix.phonecontacts.Contact();
        noNumber.name = "Zed";
        ((com.beldanix.phonecontacts.ContactViewHolder) list.getChildViewHolder(alice)).bind(noNumber);
        assertEquals("Zed\n\n", AppHost.texts(alice));

        // "ca" starts a word only in "Carol White"; "zz" matches nobody, so the empty-list view
        // must appear.
        search("ca");
        assertTrue(AppHost.waitFor(() -> AppHost.texts(list).equals("Carol White\n012\n"), 3000));
        search("zz");
        assertTrue(AppHost.waitFor(() -> main.findViewById(R.id.emptySipContacts).getVisibility() == View.VISIBLE, 3000));
    }

    @Test
    public void sipContactsAreListedSortedWithoutBlankAddressesAndSearchNarrowsThem() throws Exception {
        RecyclerView list = open(R.string.tab_sip_contacts);
        String shown = AppHost.texts(list);
        // Checked with startsWith because the assertion covers only the first two rows.
        assertTrue(shown, shown.startsWith("Alice Smith\nalice@" + domain + "\nDave Sip\ndave@" + domain + "\n"));
        assertFalse(shown, shown.contains("Eve"));
        // Eve's row, bound into Alice's recycled holder, keeps nothing of Alice and calls nobody
        View alice = row(list, "Alice Smith");
        ((RecyclerView.Adapter) list.getAdapter()).onBindViewHolder(list.getChildViewHolder(alice), 2);
        assertFalse(AppHost.texts(alice).contains("Alice"));
        alice.findViewById(R.id.iv_contactmakecall).performClick();
        // waitFor gives false once the 1000 ms pass without any INVITE, and that false is what the
        // test expects.
        assertFalse(AppHost.waitFor(() -> peer.count("INVITE") > 0, 1000));

        // "ice" does not begin any word of "Alice Smith", so this match does not come from the
        // provider filter's word-start rule.
        search("ice");
        assertTrue(AppHost.waitFor(() -> AppHost.texts(list).equals("Alice Smith\nalice@" + domain + "\n"), 3000));
    }

    @Test
    public void helpExplainsEachList() throws Exception {
        // Each pair is a screen's title and the help text expected under it.
        int[][] screens = { { R.string.tab_all_contacts, R.string.list_filter_phones },
                { R.string.tab_sip_contacts, R.string.fill_sip_contacts_info } };
        for (int[] screen : screens) {
            open(screen[0]);
            ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_showhelp, 0);
            String shown = AppHost.texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
            // The help dialog must show the screen title directly followed by its text.
            assertTrue(shown, shown.contains(app.getString(screen[0]) + "\n" + app.getString(screen[1])));
        }
    }

    /** The account's rules: "+" becomes "00", "00" becomes "+", "0" becomes "+33", any other number gets "9". */
    @Test
    public void callButtonDialsTheFirstNumberRewrittenByTheFirstMatchingRule() throws Exception {
        // The peer answers every INVITE with 486, so no call stays up while the next row is
        // tapped.
        peer.setAnswerCode(486);
        // Traced: "+33 6 11" loses its spaces and its "+" becomes "00", giving "0033611"; "0044
        // 20" becomes "+4420" by the "00" rule, which is checked before "0"; "012" becomes
        // "+3312"; "555" gets "9".
        String[][] cases = { { "Alice Smith", "0033611" }, { "bob Jones", "+4420" }, { "Carol White", "+3312" }, { "Dave Sip", "9555" } };
        for (int i = 0; i < cases.length; i++) {
            // The list is opened again from the drawer on each pass.
            row(open(R.string.tab_all_contacts), cases[i][0]).findViewById(R.id.iv_contactmakecall).performClick();
            // The count is i + 1 because INVITEs add up over the loop.
            String invite = invite(i + 1);
            assertTrue(invite, invite.startsWith("INVITE sip:" + cases[i][1] + "@" + domain + " "));
        }
    }

    @Test
    public void expandingShowsEachNumberWithItsTypeAndCallsIt() throws Exception {
        View alice = row(open(R.string.tab_all_contacts), "Alice Smith");
        // A tap expands the row to show each of its numbers.
        alice.performClick();
        String shown = AppHost.texts(alice);
        // Each number is followed by the label Android gives its type.
        assertTrue(shown, shown.contains("+33 6 11\n" + app.getString(Phone.getTypeLabelResource(Phone.TYPE_MOBILE)) + "\n"));
        assertTrue(shown, shown.contains("07 88\n" + app.getString(Phone.getTypeLabelResource(Phone.TYPE_WORK)) + "\n"));

        // "07 88" loses its space and the "0" rule turns it into "+33788".
        alice.findViewById(R.id.call_action_work).performClick();
        String invite = invite(1);
        assertTrue(invite, invite.startsWith("INVITE sip:+33788@" + domain + " "));
    }

    @Test
    public void phoneContactMenuCopiesEditsBeforeCallAndVideoCalls() throws Exception {
        RecyclerView list = open(R.string.tab_all_contacts);
        contextAction(row(list, "Alice Smith"), 0);
        // The copied number has its spaces removed but no rule applied.
        assertEquals("+33611", clipboard());
        contextAction(row(list, "Alice Smith"), 1);
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), edit.getComponent().getClassName());
        // Edit before call passes the number exactly as stored, spaces included.
        assertEquals("+33 6 11", edit.getStringExtra("com.beldanix.vbyantisip.vbyantisipPhoneNumber2"));
        contextAction(row(list, "Alice Smith"), 2);
        String invite = invite(1);
        // The video call dials the rewritten number and its SDP offers a video stream.
        assertTrue(invite, invite.startsWith("INVITE sip:0033611@" + domain + " ") && invite.contains("m=video"));
    }

    @Test
    public void sipContactCallButtonDialsItsAddress() throws Exception {
        row(open(R.string.tab_sip_contacts), "Dave Sip").findViewById(R.id.iv_contactmakecall).performClick();
        String invite = invite(1);
        // A SIP contact is dialled by its address, not rewritten, and without video.
        assertTrue(invite, invite.startsWith("INVITE sip:dave@" + domain + " ") && !invite.contains("m=video"));
    }

    @Test
    public void sipContactMenuCopiesEditsBeforeCallAndVideoCalls() throws Exception {
        RecyclerView list = open(R.string.tab_sip_contacts);
        contextAction(row(list, "Dave Sip"), 0);
        // The copy holds the bare address, while edit before call adds the "sip:" scheme.
        assertEquals("dave@" + domain, clipboard());
        contextAction(row(list, "Dave Sip"), 1);
        assertEquals("sip:dave@" + domain, shadowOf(main).getNextStartedActivity()
                .getStringExtra("com.beldanix.vbyantisip.vbyantisipPhoneNumber2"));
        contextAction(row(list, "Dave Sip"), 2);
        String invite = invite(1);
        assertTrue(invite, invite.startsWith("INVITE sip:dave@" + domain + " ") && invite.contains("m=video"));
    }

    @Test
    public void withoutReadContactsThePermissionIsAskedAndTheListLoadsOnceGranted() throws Exception {
        // Denying the permission makes opening the list trigger a permission request.
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
        RecyclerView list = open(R.string.tab_all_contacts);
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        // The app asks with request code 3212, which is passed back below.
        assertEquals(3212, asked.requestCode);
        assertEquals(Manifest.permission.READ_CONTACTS, asked.requestedPermissions[0]);
        // The empty-list view shows while the permission is missing.
        assertEquals(View.VISIBLE, main.findViewById(R.id.emptySipContacts).getVisibility());

        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Robolectric shows no permission dialog, so the result is handed to the activity
        // directly.
        main.onRequestPermissionsResult(3212, asked.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
        assertTrue(AppHost.waitFor(() -> AppHost.texts(list).contains("Dave"), 3000));
    }
}
