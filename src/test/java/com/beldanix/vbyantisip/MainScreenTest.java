/*
 * Tests the app end to end under Robolectric: call intents from other apps and the numbers taken
 * from them, stopping the service on exit, on microphone refusal or in background, drawer and
 * two-pane navigation, the about and help screens, and mailing test files. A test calls start to
 * grant permissions, create the service and launch ActivityMain, or startAtPeer to first start a
 * SipPeer, point the account at it and, when launching, wait for registration. The service stop
 * records and the main looper's clock are read by helpers, and tearDown destroys only what a test
 * created.
 */
package com.beldanix.vbyantisip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.beldanix.amsip.AmsipServiceBase;
import com.mikepenz.crossfader.view.CrossFadeSlidingPaneLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import sippeer.SipPeer;

/** Call intents, service stop and toasts, main screen jobs. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * AmsipHandleCallIntent passes the number to the activity it starts under this extra.
     */
    private static final String NUMBER = "com.beldanix.vbyantisip.vbyantisipPhoneNumber";
    private final Application mApp = RuntimeEnvironment.getApplication();
    private SipPeer mPeer;
    private ServiceController<AmsipService> mService;
    private ActivityController<ActivityMain> mMain;

    @After
    public void tearDown() {
        // The fields stay null when a test never created them, and a test that destroys the
        // service itself sets the field to null so that it is not destroyed twice.
        if (mService != null) {
            mService.destroy();
        }
        if (mPeer != null) {
            mPeer.stop();
        }
    }

    /**
     * With grant false nothing is granted, so the app asks for the microphone on launch.
     */
    private void start(boolean grant) {
        if (grant) {
            shadowOf(mApp).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                    Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE);
        }
        // The service is created before the activity.
        mService = AppHost.createService();
        mMain = AppHost.launch();
    }

    /**
     * With launch false only the peer and the account are set up, so the service can be created
     * later by the test itself.
     */
    private void startAtPeer(boolean launch) throws Exception {
        mPeer = AppHost.startPeer();
        AppHost.pointAccountAt(mPeer, AppHost.PASSWORD);
        if (launch) {
            start(true);
            // the app has handled the 200 OK, which the peer sends after it stores the contact
            assertTrue(AppHost.waitFor(() -> AppHost.texts(mMain.get().getWindow().getDecorView()).contains("success: 200 OK"), 8000));
            assertTrue(mPeer.getRegisteredContact() != null);
        }
    }

    /** Another app sends the intent; returns the activity AmsipHandleCallIntent starts as it finishes in onCreate. */
    private Intent send(String action, String uri) {
        // Only create runs, because the handler finishes inside onCreate.
        ActivityController<AmsipHandleCallIntent> handler = Robolectric.buildActivity(AmsipHandleCallIntent.class,
                new Intent(action, Uri.parse(uri))).create();
        assertTrue(handler.get().isFinishing());
        return shadowOf(handler.get()).getNextStartedActivity();
    }

    private String stoppedService() {
        // Each call removes a stop record, so successive calls see successive stops; null when
        // none is left.
        Intent stopped = shadowOf(mApp).getNextStoppedService();
        return stopped == null ? null : stopped.getComponent().getClassName();
    }

    /** The user leaves the app; returns what is stopped once the grace period has run out. */
    private String goToBackground() {
        mMain.pause().stop();
        // Nothing stops after 10 seconds but something has stopped after 11, so the grace period
        // ends between 10 and 11 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNull(stoppedService());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return stoppedService();
    }

    /** Runs the sliding animations of view, which advance only when it is drawn. */
    private static void settle(View view) {
        // 100 passes of 16 ms advance the animation clock by 1.6 seconds, calling computeScroll
        // each frame as drawing would.
        for (int i = 0; i < 100; i++) {
            view.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    @Test
    public void callIntentDialsAtOnceAndBringsTheMainScreen() throws Exception {
        startAtPeer(true);
        Intent next = send(Intent.ACTION_CALL, "tel:01 23-45");

        assertTrue(AppHost.waitFor(() -> mPeer.count("INVITE") == 1, 5000));
        // "tel:01 23-45" is dialled as "012345", without spaces or dashes.
        assertTrue(mPeer.lastRequest("INVITE").startsWith("INVITE sip:012345@" + mPeer.getDomain() + " "));
        assertEquals(ActivityMain.class.getName(), next.getComponent().getClassName());
        // a CALL without data gives no number: the handler closes all the same
        assertTrue(Robolectric.buildActivity(AmsipHandleCallIntent.class, new Intent(Intent.ACTION_CALL)).create().get().isFinishing());
    }

    @Test
    public void dialIntentOpensTheDialpadHoldingTheAddress() throws Exception {
        startAtPeer(true);
        // A singleTop activity is paused around onNewIntent.
        mMain.pause().newIntent(send(Intent.ACTION_DIAL, "sip:alice@host")).resume();

        assertTrue(AppHost.waitFor(() -> mMain.get().findViewById(R.id.EditText_target) != null, 3000));
        assertEquals("sip:alice@host", ((EditText) mMain.get().findViewById(R.id.EditText_target)).getText().toString());
        // A DIAL intent fills in the target but places no call.
        assertEquals(0, mPeer.count("INVITE"));
    }

    @Test
    public void withoutTheServiceTheNumberGoesThroughTheSplashIntoTheDialpad() throws Exception {
        startAtPeer(false);
        // With no service running, the handler starts ActivitySplash instead of the main screen.
        Intent splash = send(Intent.ACTION_CALL, "tel:0 99");
        assertEquals(ActivitySplash.class.getName(), splash.getComponent().getClassName());

        mService = AppHost.createService();
        assertTrue(AppHost.waitFor(() -> mPeer.getRegisteredContact() != null, 8000));
        ActivityController<ActivitySplash> splashScreen = Robolectric.buildActivity(ActivitySplash.class, splash).create();
        // The splash forwards its intent to ActivityMain; setup runs the whole launch lifecycle.
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class, shadowOf(splashScreen.get()).getNextStartedActivity()).setup().get();
        // the user confirms the number that another app handed over
        assertTrue(AppHost.waitFor(() -> main.findViewById(R.id.EditText_target) != null, 3000));
        // "tel:0 99" arrives as "099", and no INVITE is sent until the user confirms.
        assertEquals("099", ((EditText) main.findViewById(R.id.EditText_target)).getText().toString());
        assertEquals(0, mPeer.count("INVITE"));
    }

    @Test
    public void callIntentFiltersAndNumberRules() {
        // Each case is action, URI and expected number; "bob@host" has no scheme and gains "sip:",
        // while CALL_PRIVILEGED yields no number.
        String[][] cases = {{Intent.ACTION_CALL, "tel:01 23-45", "012345"}, {Intent.ACTION_VIEW, "sip:bob@host", "sip:bob@host"},
                {Intent.ACTION_DIAL, "bob@host", "sip:bob@host"}, {Intent.ACTION_VIEW, "tel:+33 1", "+331"},
                {"android.intent.action.CALL_PRIVILEGED", "tel:123", null}};
        PackageManager pm = mApp.getPackageManager();
        for (String[] c : cases) {
            ResolveInfo handler = pm.resolveActivity(new Intent(c[0], Uri.parse(c[1])), 0);
            // The handler should resolve only when a number is expected and the URI has a scheme,
            // so "bob@host" and CALL_PRIVILEGED resolve to nothing even though the handler,
            // started directly, still processes the first.
            assertEquals(c[1], c[2] != null && c[1].contains(":") ? AmsipHandleCallIntent.class.getName() : null,
                    handler == null ? null : handler.activityInfo.name);
            assertEquals(c[1], c[2], send(c[0], c[1]).getStringExtra(NUMBER));
        }
    }

    @Test
    public void exitFromTheDrawerStopsTheService() {
        start(true);
        // Exit finishes the activity and stops the service.
        mMain.get().setSelectedItem(ActivityMain.EXIT_ITEM);

        assertTrue(mMain.get().isFinishing());
        assertEquals(AmsipService.class.getName(), stoppedService());
        // Destroying the service makes it show its stopped toast; the null keeps tearDown from
        // destroying it again.
        mService.destroy();
        mService = null;
        assertEquals(mApp.getString(R.string.sip_service_stopped), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutAccountTheServiceStopsAfterTheGracePeriodInBackground() {
        start(true);
        // start never points the account at a peer, so the service has no account and stops after
        // the grace period.
        assertEquals(AmsipService.class.getName(), goToBackground());
    }

    @Test
    public void withAnAccountWithoutPushTheServiceKeepsRunningRegistered() throws Exception {
        // Push is turned off before the service reads its preferences.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("key_use_push_notification", false).commit();
        startAtPeer(true);
        assertEquals(mApp.getString(R.string.sip_service_started), ShadowToast.getTextOfLatestToast());

        assertNull(goToBackground());
        // Half a second later the peer must still hold the registration.
        AppHost.waitFor(() -> false, 500);
        assertTrue(mPeer.getRegisteredContact() != null);
    }

    @Test
    public void withPushTheServiceUnregistersBeforeItStops() throws Exception {
        startAtPeer(true);
        // As the account loader sets it for the provider's own domain with a push id.
        ((AmsipAccountXmlPreference) AmsipServiceBase.getService().getAccount()).key_use_push_notification = true;

        assertEquals(AmsipService.class.getName(), goToBackground());
        // Before stopping, the service must unregister, which the peer shows by dropping its
        // contact.
        assertTrue(AppHost.waitFor(() -> mPeer.getRegisteredContact() == null, 5000));
    }

    @Test
    public void refusingTheMicrophoneExplainsAndExits() {
        start(false);
        ShadowActivity.PermissionsRequest request = shadowOf(mMain.get()).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
        // A new int array holds zeros, which is PERMISSION_GRANTED, so only the microphone is
        // denied.
        int[] results = new int[request.requestedPermissions.length];
        results[0] = PackageManager.PERMISSION_DENIED;
        mMain.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mApp.getString(R.string.mic_not_granted), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work posted by the button before the finish and stop are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mMain.get().isFinishing());
        assertEquals(AmsipService.class.getName(), stoppedService());
    }

    @Test
    public void profileHeaderShowsTheAccountAndBackClosesTheDrawerFirst() throws Exception {
        startAtPeer(true);
        // The drawer header shows the account's address in angle brackets.
        assertTrue(AppHost.texts(mMain.get().getWindow().getDecorView()).contains("<sip:alice@" + mPeer.getDomain() + ">"));

        DrawerLayout drawer = mMain.get().findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        // The first back press closes the open drawer; settle lets the close animation finish, and
        // only the second press finishes the activity.
        mMain.get().onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START) || mMain.get().isFinishing());
        mMain.get().onBackPressed();
        assertTrue(mMain.get().isFinishing());
    }

    @Test
    public void aboutShowsTheVersionAndHelpWritesToSupport() {
        start(true);
        mMain.get().setSelectedItem(ActivityMain.ABOUT_ITEM);
        // Idling lets the screen switch complete before its texts are read.
        shadowOf(Looper.getMainLooper()).idle();
        String about = AppHost.texts(mMain.get().findViewById(R.id.content_frame));
        assertTrue(about, about.contains(mApp.getString(R.string.app_name)) && about.contains(mApp.getString(R.string.app_version)));

        mMain.get().setSelectedItem(ActivityMain.HELP_ITEM);
        shadowOf(Looper.getMainLooper()).idle();
        mMain.get().findViewById(R.id.imageButton_email).performClick();
        // The started activity wraps the email intent in EXTRA_INTENT, as a chooser does.
        Intent email = shadowOf(mApp).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        // Decoded because the data string may be percent-encoded.
        assertEquals("mailto:support@mail.example", Uri.decode(email.getDataString()));
    }

    @Test
    public void testEmailCodeSendsTheTestFilesToTheMailApp() throws Exception {
        File tests = new File(mApp.getFilesDir(), "tests");
        // Two files are created, yet the expected stream list holds only the .raw file, so
        // notes.txt must be left out.
        assertTrue(tests.mkdirs() && new File(tests, "cam_MS_RGB24.raw").createNewFile() && new File(tests, "notes.txt").createNewFile());
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "org.example.mail";
        mail.activityInfo.name = "org.example.mail.Compose";
        // A mail app is registered for this mailto address, so the app can find it and target its
        // component.
        shadowOf(mApp.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:testfiles@mail.example")), mail);
        start(true);
        mMain.get().setSelectedItem(ActivityMain.KEYPAD_ITEM);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) mMain.get().findViewById(R.id.EditText_target)).setText("XX-TESTEMAIL");
        mMain.get().findViewById(R.id.Button_call).performClick();

        Intent sent = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
        assertEquals(mail.activityInfo.name, sent.getComponent().getClassName());
        // The file is shared through the app's file provider authority, not as a file path.
        assertEquals("[content://com.beldanix.vbyantisip.vbfileprovider/tests/cam_MS_RGB24.raw]",
                String.valueOf(sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM)));
        // The read grant lets the mail app open the content URI.
        assertTrue((sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void twoPaneLayoutCrossFadesWithTheHomeButtonAndBackClosesIt() {
        start(true);
        CrossFadeSlidingPaneLayout panes = (CrossFadeSlidingPaneLayout) mMain.get().findViewById(R.id.content_frame).getParent();

        // The home button opens the sliding pane, and settle runs its animation to the end.
        mMain.get().onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        settle(panes);
        assertTrue(panes.isOpen());
        // Back closes the open pane instead of finishing the activity.
        mMain.get().onBackPressed();
        settle(panes);
        assertFalse(panes.isOpen() || mMain.get().isFinishing());
    }
}
