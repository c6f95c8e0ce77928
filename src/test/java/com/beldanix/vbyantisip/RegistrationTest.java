/*
 * Checks registration end to end against a SIP peer. Each test sets up the account with the right
 * password, a wrong password or no domain, then starts the service and main screen and reads the
 * status shown or what the peer received. Two further tests delete the registration and exercise
 * the task's URI helpers.
 */
package com.beldanix.vbyantisip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.beldanix.amsip.AmsipServiceBase;
import com.beldanix.amsip.AmsipTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import sippeer.SipPeer;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    private SipPeer mPeer;
    private ServiceController<AmsipService> mService;

    @Before
    public void setUp() throws Exception {
        mPeer = AppHost.startPeer();
    }

    @After
    public void tearDown() {
        // If a test fails before creating the service, mService is still null; the guard keeps
        // tearDown from throwing a second, misleading error.
        if (mService != null) {
            mService.destroy();
        }
        mPeer.stop();
    }

    /**
     * Polls the whole window's text until it shows a "success: " or "failure: " status; the (?s)
     * flag lets .* cross the newlines between views. The text is returned even when the wait runs
     * out, so the callers' assertion messages show what was on screen.
     */
    private String drawerStatusAfterStart() throws Exception {
        mService = AppHost.createService();
        ActivityController<ActivityMain> main = AppHost.launch();
        View root = main.get().getWindow().getDecorView();
        AppHost.waitFor(() -> AppHost.texts(root).matches("(?s).*(success|failure): .*"), 8000);
        return AppHost.texts(root);
    }

    @Test
    public void registersWithDigestAndShowsSuccess() throws Exception {
        AppHost.pointAccountAt(mPeer, AppHost.PASSWORD);
        String shown = drawerStatusAfterStart();

        assertTrue(shown, shown.contains("success: 200 OK"));
        assertNotNull(mPeer.getRegisteredContact());
        // The last REGISTER the peer logged must carry Digest credentials, not just have
        // succeeded.
        assertTrue(mPeer.lastRequest("REGISTER").contains("Authorization: Digest"));
    }

    @Test
    public void wrongPasswordShowsFailure() throws Exception {
        AppHost.pointAccountAt(mPeer, "wrong");
        String shown = drawerStatusAfterStart();

        assertTrue(shown, shown.contains("failure: 403"));
        assertNull(mPeer.getRegisteredContact());
    }

    @Test
    public void noDomainSendsNothingAndShowsTheAccountHint() throws Exception {
        mService = AppHost.createService();
        ActivityController<ActivityMain> main = AppHost.launch();
        String hint = RuntimeEnvironment.getApplication().getString(R.string.phone_accounts_add_sip_account);
        View root = main.get().getWindow().getDecorView();

        assertTrue(AppHost.waitFor(() -> AppHost.texts(root).contains(hint), 3000));
        // The hint alone does not prove silence; the peer's count of zero shows that no REGISTER
        // was sent.
        assertEquals(0, mPeer.count("REGISTER"));
    }

    @Test
    public void deleteRegistrationRemovesTheContact() throws Exception {
        AppHost.pointAccountAt(mPeer, AppHost.PASSWORD);
        assertTrue(drawerStatusAfterStart().contains("success: 200 OK"));
        AmsipServiceBase.getService().deleteRegistration();

        assertTrue(AppHost.waitFor(() -> mPeer.getRegisteredContact() == null, 5000));
    }

    @Test
    public void uriParsingRules() throws Exception {
        AppHost.pointAccountAt(mPeer, AppHost.PASSWORD);
        mService = AppHost.createService();
        // The task is read only after the wait, so the calls below do not run on a null task.
        AppHost.waitFor(() -> AmsipServiceBase.getService().getAmsipTask() != null, 5000);
        AmsipTask task = AmsipServiceBase.getService().getAmsipTask();

        // Expected results: display names and angle brackets are stripped, a sips port stays in
        // the domain, a tel URI has a user but no domain, and input with no scheme or no user part
        // gives null.
        assertEquals("bob", task.amurigetusername("sip:bob@example.org"));
        assertEquals("example.org:5070", task.amurigetdomain("sips:bob@example.org:5070;transport=tls"));
        assertEquals("bob", task.amurigetusername("\"Bob B\" <sip:bob@example.org>"));
        assertEquals("example.org", task.amurigetdomain("\"Bob B\" <sip:bob@example.org>"));
        assertEquals("+3312", task.amurigetusername("tel:+3312"));
        assertNull(task.amurigetdomain("tel:+3312"));
        assertNull(task.amurigetusername("bob@example.org"));
        assertNull(task.amurigetdomain("sip:"));
    }
}
