/*
 * Exercises incoming calls to an app that is already registered with a SipPeer, using mMain and
 * mPeer from RegisteredApp. ring has the peer call, then waits until the call screen's status
 * shows the incoming-call title and checks that ActivityPopup was started. The tests then answer,
 * reject or let the peer cancel, and check the response code the peer got or the history screen.
 * Two more tests turn on the drawer's first switch before a call, or write a call-log row straight
 * into the database and then copy from and call back from that row.
 */
package com.beldanix.vbyantisip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.beldanix.amsip.AmsipCallLogManagerSQLite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest extends RegisteredApp {
    private String status() {
        View status = mMain.findViewById(R.id.TextView_status);
        // Returns an empty string while the call screen is absent, so waitFor conditions can poll
        // before it exists.
        return status == null ? "" : ((TextView) status).getText().toString();
    }

    /** The peer calls; the service opens ActivityPopup, which brings the call screen forward. */
    private void ring() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        mPeer.callApp(false);
        String incoming = mMain.getString(R.string.card_title_incoming_call);
        // Waits up to 8 seconds for the status text to change.
        assertTrue(AppHost.waitFor(() -> status().equals(incoming), 8000));
        // The popup is started from the application context, so it is read from the application's
        // started activities.
        Intent popup = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityPopup.class.getName(), popup.getComponent().getClassName());
    }

    @Test
    public void incomingCallShowsAnswerButtonAndAnswering() throws Exception {
        ring();
        View answer = mMain.findViewById(R.id.Button_ic_call);
        assertEquals(View.VISIBLE, answer.getVisibility());

        answer.performClick();
        // Answering sends 200 to the peer, and only then does the status switch to the in-call
        // title.
        assertTrue(AppHost.waitFor(() -> mPeer.lastResponseCode() == 200, 5000));
        String inCall = mMain.getString(R.string.card_title_in_call);
        assertTrue(AppHost.waitFor(() -> status().equals(inCall), 5000));
    }

    @Test
    public void rejectingSends486() throws Exception {
        ring();
        mMain.findViewById(R.id.Button_ic_hang).performClick();

        // Hanging up an unanswered incoming call must reach the peer as 486.
        assertTrue(AppHost.waitFor(() -> mPeer.lastResponseCode() == 486, 5000));
    }

    @Test
    public void cancelledCallIsMissedInHistory() throws Exception {
        ring();
        mPeer.cancelCall();

        // Once the caller cancels, the app must show a missed call in its content area.
        View content = mMain.findViewById(R.id.content_frame);
        String missed = mMain.getString(R.string.notification_missedCallTitle);
        assertTrue(AppHost.waitFor(() -> AppHost.texts(content).contains(missed), 8000));
    }

    /**
     * Searches depth first, checking a view before its children and children in order, and returns
     * the first match or null.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    @Config(qualifiers = "h1400dp")
    public void autoAnswerSwitchAnswersWithoutATap() throws Exception {
        // Relies on the first CompoundButton under the window being the auto-answer switch once
        // the drawer is open on this 1400dp-high screen.
        View root = mMain.getWindow().getDecorView();
        find(root, DrawerLayout.class).openDrawer(GravityCompat.START, false);
        // The result is not checked; if no switch appeared, the next line throws
        // NullPointerException.
        AppHost.waitFor(() -> find(root, CompoundButton.class) != null, 2000);
        find(root, CompoundButton.class).performClick();
        mPeer.callApp(false);

        // The peer gets 200 without any tap on the answer button.
        assertTrue(AppHost.waitFor(() -> mPeer.lastResponseCode() == 200, 8000));
    }

    @Test
    public void historyRowCallsBackAndCopiesItsAddress() throws Exception {
        // The row is written through the log manager's own database and closed before the history
        // screen reads it.
        AmsipCallLogManagerSQLite log = new AmsipCallLogManagerSQLite(mMain);
        String aor = "sip:bob@" + mPeer.getDomain();
        log.addCallLog(aor, true, mMain.getString(R.string.missed_call), System.currentTimeMillis(), 0);
        log.close();
        // Selecting the keypad and then history shows the history screen again after the row was
        // written.
        mMain.setSelectedItem(ActivityMain.KEYPAD_ITEM);
        mMain.setSelectedItem(ActivityMain.HISTORY_ITEM);
        AppHost.waitFor(() -> mMain.findViewById(R.id.calllog_makecall) != null, 3000);

        // The context menu belongs to the row that contains the call-back button, not to the
        // button.
        View row = (View) mMain.findViewById(R.id.calllog_makecall).getParent();
        // The row's context menu is built into a ContextMenuBuilder so the copy item can run
        // without a long press.
        ContextMenuBuilder menu = new ContextMenuBuilder(mMain);
        row.createContextMenu(menu);
        menu.performIdentifierAction(R.id.context_menu_copy_to_clipboard, 0);
        ClipboardManager clipboard = (ClipboardManager) mMain.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(aor, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        mMain.findViewById(R.id.calllog_makecall).performClick();
        assertTrue(AppHost.waitFor(() -> mPeer.count("INVITE") == 1, 5000));
        // Calling back uses the stored address as the INVITE's request URI.
        assertTrue(mPeer.lastRequest("INVITE").startsWith("INVITE " + aor + " "));
    }
}
