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
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;

import sippeer.SipPeer;

/** Service stop on exit and in the background, the main screen's drawer screens, back, the two-pane layout. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private SipPeer mPeer;
    private ServiceController<AmsipService> mService;
    private ActivityController<ActivityMain> mMain;

    @After
    public void tearDown() {
        if (mService != null) {
            mService.destroy();
        }
        if (mPeer != null) {
            mPeer.stop();
        }
    }

    private void start(boolean grant) {
        if (grant) {
            shadowOf(mApp).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                    Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE);
        }
        mService = AppHost.createService();
        mMain = AppHost.launch();
    }

    private void startAtPeer() throws Exception {
        mPeer = AppHost.startPeer();
        AppHost.pointAccountAt(mPeer, AppHost.PASSWORD);
        start(true);
        assertTrue(AppHost.waitFor(() -> mPeer.getRegisteredContact() != null, 8000));
    }

    private String stoppedService() {
        Intent stopped = shadowOf(mApp).getNextStoppedService();
        return stopped == null ? null : stopped.getComponent().getClassName();
    }

    /** The user leaves the app; returns what was stopped after the grace period ran out. */
    private String goToBackground() {
        mMain.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNull(stoppedService());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return stoppedService();
    }

    /** Runs the sliding animations of view, which advance only when it is drawn. */
    private static void settle(View view) {
        for (int i = 0; i < 100; i++) {
            view.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    @Test
    public void exitFromTheDrawerStopsTheService() {
        start(true);
        mMain.get().setSelectedItem(ActivityMain.EXIT_ITEM);

        assertTrue(mMain.get().isFinishing());
        assertEquals(AmsipService.class.getName(), stoppedService());
        mService.destroy();
        mService = null;
        assertNull(AmsipServiceBase.getService());
        assertEquals(mApp.getString(R.string.sip_service_stopped), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutAccountTheServiceStopsAfterTheGracePeriodInBackground() {
        start(true);
        assertEquals(AmsipService.class.getName(), goToBackground());
    }

    @Test
    public void withAnAccountWithoutPushTheServiceKeepsRunningRegistered() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("key_use_push_notification", false).commit();
        startAtPeer();
        assertEquals(mApp.getString(R.string.sip_service_started), ShadowToast.getTextOfLatestToast());

        assertNull(goToBackground());
        AppHost.waitFor(() -> false, 500);
        assertTrue(mPeer.getRegisteredContact() != null);
    }

    @Test
    public void withPushTheServiceUnregistersBeforeItStops() throws Exception {
        startAtPeer();
        // As the account loader sets it for the provider's own domain with a push id.
        ((AmsipAccountXmlPreference) AmsipServiceBase.getService().getAccount()).key_use_push_notification = true;

        assertEquals(AmsipService.class.getName(), goToBackground());
        assertTrue(AppHost.waitFor(() -> mPeer.getRegisteredContact() == null, 5000));
    }

    @Test
    public void refusingTheMicrophoneExplainsAndExits() {
        start(false);
        ShadowActivity.PermissionsRequest request = shadowOf(mMain.get()).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
        int[] results = new int[request.requestedPermissions.length];
        results[0] = PackageManager.PERMISSION_DENIED;
        mMain.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mApp.getString(R.string.mic_not_granted), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mMain.get().isFinishing());
        assertEquals(AmsipService.class.getName(), stoppedService());
    }

    @Test
    public void profileHeaderShowsTheAccountAndBackClosesTheDrawerFirst() throws Exception {
        startAtPeer();
        View root = mMain.get().getWindow().getDecorView();
        assertTrue(AppHost.texts(root).contains("<sip:alice@" + mPeer.getDomain() + ">"));

        DrawerLayout drawer = mMain.get().findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        mMain.get().onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(mMain.get().isFinishing());
        mMain.get().onBackPressed();
        assertTrue(mMain.get().isFinishing());
    }

    @Test
    public void aboutShowsTheVersionAndHelpWritesToSupport() {
        start(true);
        mMain.get().setSelectedItem(ActivityMain.ABOUT_ITEM);
        shadowOf(Looper.getMainLooper()).idle();
        String about = AppHost.texts(mMain.get().findViewById(R.id.content_frame));
        assertTrue(about, about.contains(mApp.getString(R.string.app_name)) && about.contains(mApp.getString(R.string.app_version)));

        mMain.get().setSelectedItem(ActivityMain.HELP_ITEM);
        shadowOf(Looper.getMainLooper()).idle();
        mMain.get().findViewById(R.id.imageButton_email).performClick();
        Intent chooser = shadowOf(mApp).getNextStartedActivity();
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:support@mail.example", Uri.decode(email.getDataString()));
    }

    @Test
    public void testEmailCodeSendsTheTestFilesToTheMailApp() throws Exception {
        File tests = new File(mApp.getFilesDir(), "tests");
        tests.mkdirs();
        new FileOutputStream(new File(tests, "cam_MS_RGB24.raw")).close();
        new FileOutputStream(new File(tests, "notes.txt")).close();
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "org.example.mail";
        mail.activityInfo.name = "org.example.mail.Compose";
        shadowOf(mApp.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:testfiles@mail.example")), mail);
        start(true);
        mMain.get().setSelectedItem(ActivityMain.KEYPAD_ITEM);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) mMain.get().findViewById(R.id.EditText_target)).setText("XX-TESTEMAIL");
        mMain.get().findViewById(R.id.Button_call).performClick();

        Intent sent = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
        assertEquals("org.example.mail.Compose", sent.getComponent().getClassName());
        ArrayList<Uri> files = sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals("[content://com.beldanix.vbyantisip.vbfileprovider/tests/cam_MS_RGB24.raw]", files.toString());
        assertTrue((sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void twoPaneLayoutCrossFadesWithTheHomeButtonAndBackClosesIt() {
        start(true);
        View content = mMain.get().findViewById(R.id.content_frame);
        CrossFadeSlidingPaneLayout panes = (CrossFadeSlidingPaneLayout) content.getParent();

        mMain.get().onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        settle(panes);
        assertTrue(panes.isOpen());
        mMain.get().onBackPressed();
        settle(panes);
        assertFalse(panes.isOpen());
        assertFalse(mMain.get().isFinishing());
    }
}
