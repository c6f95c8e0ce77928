/*
 * Robolectric tests of calls from a registered app. The inherited mMain and mPeer give the main
 * activity and the SIP peer. Each test acts through the keypad, the in-call buttons or the service
 * directly. It then uses AppHost.waitFor to run the main looper until the peer has counted the
 * expected SIP requests, or the UI shows the expected text. The peer's last request of a method is
 * checked for its request URI or body.
 */
package com.beldanix.vbyantisip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.beldanix.amsip.AmsipServiceBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CallTest extends RegisteredApp {
    private void press(int keyId) {
        // Presses a key by switching its pressed state on and then off, not by clicking it.
        // longPressZeroTypesPlus uses the same pair around a long click.
        View key = mMain.findViewById(keyId);
        key.setPressed(true);
        key.setPressed(false);
    }

    private String typed() {
        return ((EditText) mMain.findViewById(R.id.EditText_target)).getText().toString();
    }

    private String status() {
        return ((TextView) mMain.findViewById(R.id.TextView_status)).getText().toString();
    }

    /** Types the digits on the keypad and presses the call button. */
    private void dial(int... keys) throws Exception {
        mMain.setSelectedItem(ActivityMain.KEYPAD_ITEM);
        // The keypad's views may not exist right after the item is selected, so this waits up to 2
        // s for the target field.
        AppHost.waitFor(() -> mMain.findViewById(R.id.EditText_target) != null, 2000);
        // A long click on delete is expected to empty the field, so each number starts from
        // nothing (longPressZeroTypesPlus checks exactly "1+" after it).
        mMain.findViewById(R.id.deleteButton).performLongClick();
        for (int key : keys) {
            press(key);
        }
        mMain.findViewById(R.id.Button_call).performClick();
    }

    private void waitInCall() throws Exception {
        String inCall = mMain.getString(R.string.card_title_in_call);
        // The status view can be absent while the screen changes, so it is null-checked before its
        // text is read.
        assertTrue(AppHost.waitFor(() -> mMain.findViewById(R.id.TextView_status) != null && status().equals(inCall), 8000));
    }

    private void click(int id) throws Exception {
        mMain.findViewById(id).performClick();
        // The condition never holds, so this just runs the main looper for 300 ms to let the
        // click's work happen.
        AppHost.waitFor(() -> false, 300);
    }

    @Test
    public void keypadCallRingsConnectsAndHangsUpToHistory() throws Exception {
        // Delaying the answer by 1.5 s leaves time to see the ringing state before the call
        // connects.
        mPeer.setAnswerDelayMs(1500);
        dial(R.id.zero, R.id.one, R.id.two, R.id.three);

        assertTrue(AppHost.waitFor(() -> mPeer.count("INVITE") == 1, 5000));
        // The dialled digits become the user part of a request URI on the peer's domain.
        assertTrue(mPeer.lastRequest("INVITE").startsWith("INVITE sip:0123@" + mPeer.getDomain()));
        String ringing = mMain.getString(R.string.state_ringing);
        assertTrue(AppHost.waitFor(() -> mMain.findViewById(R.id.TextView_status) != null && status().equals(ringing), 3000));
        waitInCall();

        click(R.id.Button_ic_hang);
        assertTrue(AppHost.waitFor(() -> mPeer.count("BYE") == 1, 5000));
        View content = mMain.findViewById(R.id.content_frame);
        // After the hang-up, the number is expected to show in the content frame, which then holds
        // the call history.
        assertTrue(AppHost.waitFor(() -> AppHost.texts(content).contains("0123"), 5000));
    }

    @Test
    public void hardwareEnterPressPlacesOneCall() throws Exception {
        mMain.setSelectedItem(ActivityMain.KEYPAD_ITEM);
        AppHost.waitFor(() -> mMain.findViewById(R.id.EditText_target) != null, 2000);
        EditText target = mMain.findViewById(R.id.EditText_target);
        target.setText("0123");
        target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));

        assertTrue(AppHost.waitFor(() -> mPeer.count("INVITE") >= 1, 5000));
        // Waits another 1.5 s to make sure a single Enter press, down and up, sends no second
        // INVITE.
        assertFalse(AppHost.waitFor(() -> mPeer.count("INVITE") > 1, 1500));
    }

    @Test
    public void busyPeerEndsTheCallWithItsDescription() throws Exception {
        mPeer.setAnswerCode(486);
        dial(R.id.five);

        View content = mMain.findViewById(R.id.content_frame);
        // Lower-cased so that the case of the reason phrase does not matter.
        assertTrue(AppHost.waitFor(() -> AppHost.texts(content).toLowerCase().contains("486 busy here"), 8000));
    }

    @Test
    public void inCallControlsReachThePeer() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(mMain).edit().putString("key_dtmfmode", "sip-info").commit();
        // Reloads the account's other preferences, so the sip-info DTMF mode written just above is
        // in use before the call is placed.
        AmsipServiceBase.getService().getAccount().OnloadPreferenceOther(mMain);
        dial(R.id.seven);
        waitInCall();

        click(R.id.Button_ic_hold);
        // Hold sends a re-INVITE, the second of the call, whose SDP marks the stream sendonly.
        // Resuming sends a third, marked sendrecv.
        assertTrue(AppHost.waitFor(() -> mPeer.count("INVITE") == 2, 5000));
        assertTrue(mPeer.lastRequest("INVITE").contains("a=sendonly"));
        click(R.id.Button_ic_hold);
        assertTrue(AppHost.waitFor(() -> mPeer.count("INVITE") == 3, 5000));
        assertTrue(mPeer.lastRequest("INVITE").contains("a=sendrecv"));

        click(R.id.Button_ic_mute);
        int before = mPeer.rtpPacketsReceived();
        AppHost.waitFor(() -> false, 300);
        int whileMuted = mPeer.rtpPacketsReceived() - before;
        click(R.id.Button_ic_mute);
        before = mPeer.rtpPacketsReceived();
        AppHost.waitFor(() -> false, 300);
        // While muted, at most one packet is allowed in 300 ms, for one still in flight. Unmuted,
        // more than five must arrive in the same time.
        assertTrue(whileMuted <= 1);
        assertTrue(mPeer.rtpPacketsReceived() - before > 5);

        click(R.id.Button_ic_dtmf);
        ((View) mMain.findViewById(R.id.layout_dtmf).findViewById(R.id.five)).performClick();
        assertTrue(AppHost.waitFor(() -> mPeer.count("INFO") == 1, 5000));
        assertTrue(mPeer.lastRequest("INFO").contains("Signal=5"));

        click(R.id.Button_ic_transfer);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The transfer dialog's view is the EditText that takes the target.
        EditText target = (EditText) shadowOf(dialog).getView();
        target.setText("bob");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.waitFor(() -> mPeer.count("REFER") == 1, 5000));
        assertTrue(mPeer.lastRequest("REFER").contains("sip:bob@" + mPeer.getDomain()));
    }

    @Test
    public void speakerPressWithTwoCallsTurnsTheSpeakerOn() throws Exception {
        dial(R.id.seven);
        waitInCall();
        // A second call is placed straight through the service. Two ACKs mean both calls were
        // answered.
        AmsipServiceBase.getService().initiateOutgoingCall("8", false);
        assertTrue(AppHost.waitFor(() -> mPeer.count("ACK") == 2, 5000));

        click(R.id.Button_ic_speaker);
        assertTrue(((AudioManager) mMain.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());
    }

    @Test
    public void qualityLineComesFromEchoedRtp() throws Exception {
        dial(R.id.nine);
        waitInCall();

        // Formatted the same way as the UI, so a string comparison can tell a real rate from a
        // zero one.
        String zeroRate = String.format(mMain.getString(R.string.bitrate_kbps), 0.0f);
        // On failure, the message shows every visible text in the content frame.
        assertTrue(AppHost.texts(mMain.findViewById(R.id.content_frame)), AppHost.waitFor(() -> {
            String rate = ((TextView) mMain.findViewById(R.id.TextView_downloadrate)).getText().toString();
            return !rate.isEmpty() && !rate.equals(zeroRate);
        }, 5000));
        // A loss of zero is expected, since the peer echoes back the RTP it receives.
        assertEquals(String.format(mMain.getString(R.string.loss_percent), 0.0f),
                ((TextView) mMain.findViewById(R.id.TextView_lossrate)).getText().toString());
    }

    @Test
    public void longPressZeroTypesPlus() throws Exception {
        mMain.setSelectedItem(ActivityMain.KEYPAD_ITEM);
        AppHost.waitFor(() -> mMain.findViewById(R.id.EditText_target) != null, 2000);
        mMain.findViewById(R.id.deleteButton).performLongClick();
        press(R.id.one);
        View zero = mMain.findViewById(R.id.zero);
        // Pressed before the long click and released after it, so the long click happens while the
        // key is held.
        zero.setPressed(true);
        zero.performLongClick();
        zero.setPressed(false);

        assertEquals("1+", typed());
    }

    @Test
    public void dialledTextBecomesARequestUriOnTheAccountDomain() throws Exception {
        // Answering 486 ends each call at once, so no call is still up when the next one is
        // placed.
        mPeer.setAnswerCode(486);
        String domain = mPeer.getDomain();
        // Each pair is the dialled text and the expected request URI. Spaces and dashes are
        // dropped, a tel: scheme is replaced, a domain already given is kept, and a name-addr form
        // yields the URI inside its angle brackets.
        String[][] cases = {{"+33 1 23", "sip:+33123@" + domain}, {"bob", "sip:bob@" + domain},
                {"tel:01-23", "sip:0123@" + domain}, {"carol@" + domain, "sip:carol@" + domain},
                {"\"Dan\" <sip:dan@" + domain + ">", "sip:dan@" + domain}};
        for (int i = 0; i < cases.length; i++) {
            AmsipServiceBase.getService().initiateOutgoingCall(cases[i][0], false);
            // Each case adds one INVITE. The count is copied into an effectively final local so
            // the lambda can use it.
            int count = i + 1;
            assertTrue(AppHost.waitFor(() -> mPeer.count("INVITE") == count, 5000));
            // The space after the expected URI makes sure the request URI ends there, and is not
            // just the start of a longer one.
            assertTrue(mPeer.lastRequest("INVITE"), mPeer.lastRequest("INVITE").startsWith("INVITE " + cases[i][1] + " "));
        }
    }
}
