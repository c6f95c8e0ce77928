package com.beldanix.vbyantisip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import sippeer.SipPeer;

/** CALL, VIEW and DIAL intents from other apps (J34) and the number hand-over to ActivityMain (J35). */
@RunWith(RobolectricTestRunner.class)
public class CallIntentTest {
    private static final String NUMBER = "com.beldanix.vbyantisip.vbyantisipPhoneNumber";
    private SipPeer mPeer;
    private ServiceController<AmsipService> mService;

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE);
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
     * Another app sends the intent; returns the activity AmsipHandleCallIntent starts. It finishes in
     * onCreate, so Android neither starts nor resumes it.
     */
    private Intent send(String action, String uri) {
        ActivityController<AmsipHandleCallIntent> handler = Robolectric.buildActivity(AmsipHandleCallIntent.class,
                new Intent(action, Uri.parse(uri))).create();
        assertTrue(handler.get().isFinishing());
        return shadowOf(handler.get()).getNextStartedActivity();
    }

    private void startRegistered() throws Exception {
        mService = AppHost.createService();
        assertTrue(AppHost.waitFor(() -> mPeer.getRegisteredContact() != null, 8000));
    }

    @Test
    public void callIntentDialsAtOnceAndBringsTheMainScreen() throws Exception {
        startRegistered();
        AppHost.launch();
        Intent next = send(Intent.ACTION_CALL, "tel:01 23-45");

        assertTrue(AppHost.waitFor(() -> mPeer.count("INVITE") == 1, 5000));
        assertTrue(mPeer.lastRequest("INVITE").startsWith("INVITE sip:012345@" + mPeer.getDomain() + " "));
        assertEquals(ActivityMain.class.getName(), next.getComponent().getClassName());
        assertFalse(next.hasExtra(NUMBER + "2"));
    }

    @Test
    public void dialIntentOpensTheDialpadHoldingTheAddress() throws Exception {
        mService = AppHost.createService();
        ActivityController<ActivityMain> main = AppHost.launch();
        Intent next = send(Intent.ACTION_DIAL, "sip:alice@host");
        main.pause().newIntent(next).resume(); // a singleTop activity is paused around onNewIntent

        assertTrue(AppHost.waitFor(() -> main.get().findViewById(R.id.EditText_target) != null, 3000));
        EditText target = main.get().findViewById(R.id.EditText_target);
        assertEquals("sip:alice@host", target.getText().toString());
        assertEquals(0, mPeer.count("INVITE"));
    }

    @Test
    public void withoutTheServiceTheNumberGoesThroughTheSplashAndIsDialled() throws Exception {
        Intent splash = send(Intent.ACTION_CALL, "tel:0 99");
        assertEquals(ActivitySplash.class.getName(), splash.getComponent().getClassName());

        startRegistered();
        ActivityController<ActivitySplash> splashScreen = Robolectric.buildActivity(ActivitySplash.class, splash).create();
        Robolectric.buildActivity(ActivityMain.class, shadowOf(splashScreen.get()).getNextStartedActivity()).setup();

        assertTrue(AppHost.waitFor(() -> mPeer.count("INVITE") == 1, 5000));
        assertTrue(mPeer.lastRequest("INVITE").startsWith("INVITE sip:099@"));
    }

    @Test
    public void numberRulesForEachAction() {
        String[][] cases = {{Intent.ACTION_CALL, "tel:01 23-45", "012345"}, {Intent.ACTION_VIEW, "sip:bob@host", "sip:bob@host"},
                {Intent.ACTION_DIAL, "bob@host", "sip:bob@host"}, {Intent.ACTION_VIEW, "tel:+33 1", "+331"},
                {"android.intent.action.CALL_PRIVILEGED", "tel:123", null}};
        for (String[] c : cases) {
            assertEquals(c[1], c[2], send(c[0], c[1]).getStringExtra(NUMBER));
        }
    }
}
