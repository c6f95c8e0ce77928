/*
 * Base for tests that need the app already registered at a SIP peer. Before each test it grants
 * the runtime permissions, starts a peer and points the account at it with the known password. It
 * then creates the service, launches the main screen and fails unless the peer ends up holding a
 * registered contact.
 */
package com.beldanix.vbyantisip;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import sippeer.SipPeer;

/** Base of the tests that start with the app launched and registered at the SIP peer. */
public abstract class RegisteredApp {
    protected SipPeer mPeer;
    protected ServiceController<AmsipService> mService;
    protected ActivityMain mMain;

    @Before
    public void launchRegistered() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE);
        mPeer = AppHost.startPeer();
        AppHost.pointAccountAt(mPeer, AppHost.PASSWORD);
        mService = AppHost.createService();
        mMain = AppHost.launch().get();
        assertTrue(AppHost.waitFor(() -> mPeer.getRegisteredContact() != null, 8000));
    }

    @After
    public void stopAll() {
        // The service is destroyed before the peer stops, the reverse of the order in which they
        // were started.
        mService.destroy();
        mPeer.stop();
    }
}
