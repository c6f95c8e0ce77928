/*
 * Runs video calls end to end under Robolectric against the inherited test peer, with a shadowed
 * camera that keeps handing the app preview frames so there is video to send. Before each test,
 * addCamera registers one front camera. Within a test, dial drives the keypad, startCamera creates
 * the preview surface and waits for video RTP at the peer, and tapRemoteVideo brings up the call
 * controls. Every check polls through AppHost.waitFor: the peer's SIP request counts and SDP, the
 * fragment on top, the screen text and the live threads.
 */
package com.beldanix.vbyantisip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = VideoCallTest.CameraDevice.class)
public class VideoCallTest extends RegisteredApp {
    /**
     * The device's camera: Robolectric's camera with the focus modes a real one lists, which once
     * previewing hands the app a frame in one of its buffers every 66 ms, like a 15 fps camera.
     */
    @Implements(Camera.class)
    public static class CameraDevice extends ShadowCamera {
        /**
         * Frames are posted to the main looper, so they reach the app's preview callback on the
         * main thread and only as Robolectric runs that looper.
         */
        private final Handler mHandler = new Handler(Looper.getMainLooper());

        @Implementation
        @Override
        protected Camera.Parameters getParameters() {
            // Camera.Parameters.getSupportedFocusModes parses this comma-separated key, so the app
            // sees auto and continuous-video as available modes.
            Camera.Parameters parameters = super.getParameters();
            parameters.set("focus-mode-values", "auto,continuous-video");
            return parameters;
        }

        @Implementation
        @Override
        protected void startPreview() {
            // Read before super.startPreview sets the flag, so calling startPreview on a preview
            // that is already running posts no second loop, which would double the frame rate.
            boolean previewing = isPreviewing();
            super.startPreview();
            if (!previewing) {
                mHandler.postDelayed(this::frame, 66);
            }
        }

        /**
         * Reposts itself every 66 ms while previewing; once stopPreview or release has run, the
         * next tick returns without posting, and the loop ends. While no buffer has been added a
         * tick sends nothing but keeps the loop alive; otherwise the last added buffer is passed
         * on as the frame.
         */
        private void frame() {
            List<byte[]> buffers = getAddedCallbackBuffers();
            if (isPreviewing() && !isReleased()) {
                if (!buffers.isEmpty()) {
                    invokePreviewCallback(buffers.get(buffers.size() - 1));
                }
                mHandler.postDelayed(this::frame, 66);
            }
        }
    }

    @Before
    public void addCamera() {
        Application app = RuntimeEnvironment.getApplication();
        // Declares the camera feature so that PackageManager feature checks report a camera.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Id 0 is the only camera registered, which is why switching camera in the last test shows
        // the one-camera dialog.
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, front);
    }

    /**
     * The last fragment in the activity's support manager, or null when there is none; null fails
     * every instanceof check, so the waits keep polling.
     */
    private Fragment top() {
        List<Fragment> fragments = mMain.getSupportFragmentManager().getFragments();
        return fragments.isEmpty() ? null : fragments.get(fragments.size() - 1);
    }

    /**
     * Opens the keypad, enters 4 then 2 by toggling each key's pressed state, and clicks the given
     * call button (audio or video). The 2000 ms wait for the target field is not asserted, so a
     * slow keypad surfaces later as a null view.
     */
    private void dial(int callButton) throws Exception {
        mMain.setSelectedItem(ActivityMain.KEYPAD_ITEM);
        AppHost.waitFor(() -> mMain.findViewById(R.id.EditText_target) != null, 2000);
        for (int key : new int[] {R.id.four, R.id.two}) {
            View view = mMain.findViewById(key);
            view.setPressed(true);
            view.setPressed(false);
        }
        mMain.findViewById(callButton).performClick();
    }

    /** The window system creates the preview's surface; the user taps the remote video to see the statistics. */
    private void startCamera() throws Exception {
        SurfaceView preview = mMain.findViewById(R.id.camera_preview2);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // Robolectric's fake holder never creates a surface on its own, so surfaceCreated is
        // called here by hand on each registered callback.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        tapRemoteVideo();
        // Waits up to 8000 ms for the first video RTP packet at the peer, which shows frames from
        // CameraDevice are being sent.
        assertTrue(AppHost.waitFor(() -> mPeer.videoRtpPacketsReceived() > 0, 8000));
    }

    /** A tap on the remote video shows the action bar, the buttons and the statistics. */
    private void tapRemoteVideo() {
        View view = mMain.findViewById(R.id.video_view2);
        long now = SystemClock.uptimeMillis();
        // Down and up share the same downTime and come 50 ms apart at (10,10), so the view sees
        // one short tap rather than a long press.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    @Test
    public void videoCallFromTheDialpadStreamsTheCameraAndHangsUp() throws Exception {
        // The peer answers 1500 ms late, so the ringing FragmentInCall stays on top long enough to
        // be seen before the video screen replaces it.
        mPeer.setAnswerDelayMs(1500);
        dial(R.id.Button_call_video);
        assertTrue(AppHost.waitFor(() -> mPeer.count("INVITE") == 1, 5000));
        String invite = mPeer.lastRequest("INVITE");
        // The SDP offer must carry both an audio and a video media line; the whole INVITE text is
        // used as the failure message.
        assertTrue(invite, invite.contains("m=audio ") && invite.contains("m=video "));
        assertTrue(AppHost.waitFor(() -> top() instanceof FragmentInCall, 2000));
        assertTrue(AppHost.waitFor(() -> top() instanceof FragmentInVideoCall, 8000));
        assertTrue(mPeer.inCall());

        startCamera();
        assertTrue(AppHost.waitFor(() -> mMain.findViewById(R.id.TextView_vc_info).getVisibility() == View.GONE, 5000));
        // Built from the same format resource with 0.0f and the default locale, so it equals the
        // app's text exactly until a nonzero rate is shown.
        String zeroRate = String.format(mMain.getString(R.string.bitrate_kbps), 0.0f);
        TextView videoDownload = mMain.findViewById(R.id.TextView_videodownloadrate);
        assertTrue(AppHost.waitFor(() -> !videoDownload.getText().toString().equals(zeroRate), 8000));

        mMain.findViewById(R.id.Button_vc_hang).performClick();
        assertTrue(AppHost.waitFor(() -> mPeer.count("BYE") == 1, 5000));
        assertTrue(AppHost.waitFor(() -> !(top() instanceof FragmentInVideoCall), 5000));
        // the frame thread ends with the screen
        assertTrue(AppHost.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread instanceof FragmentInVideoCall.AsyncImagePoster), 2000));
    }

    @Test
    public void answeringAVideoCallOpensTheVideoScreen() throws Exception {
        // The peer calls the app with video. The answer button must be visible, not just the
        // fragment on top, before it is clicked.
        mPeer.callApp(true);
        assertTrue(AppHost.waitFor(() -> top() instanceof FragmentInCall
                && mMain.findViewById(R.id.Button_ic_call).getVisibility() == View.VISIBLE, 8000));
        mMain.findViewById(R.id.Button_ic_call).performClick();
        assertTrue(AppHost.waitFor(() -> top() instanceof FragmentInVideoCall, 5000));
    }

    @Test
    public void videoAddedToAnAudioCallFollowsTheAnswer() throws Exception {
        dial(R.id.Button_call);
        // For an audio call the INVITE has been answered and offers no video line.
        assertTrue(AppHost.waitFor(() -> top() instanceof FragmentInCall && mPeer.inCall(), 8000));
        assertTrue(!mPeer.lastRequest("INVITE").contains("m=video "));

        // Turning video on mid-call must send a second INVITE, this time with a video line, and
        // must open the video screen.
        mMain.findViewById(R.id.Button_ic_video).performClick();
        assertTrue(AppHost.waitFor(() -> mPeer.count("INVITE") == 2, 5000));
        assertTrue(mPeer.lastRequest("INVITE").contains("m=video "));
        assertTrue(AppHost.waitFor(() -> top() instanceof FragmentInVideoCall, 5000));

        // back to the call screen; video is on since the answer, so the button only reopens the screen
        tapRemoteVideo();
        mMain.findViewById(R.id.Button_vc_stopvideo).performClick();
        assertTrue(AppHost.waitFor(() -> top() instanceof FragmentInCall, 5000));
        mMain.findViewById(R.id.Button_ic_video).performClick();
        assertTrue(AppHost.waitFor(() -> top() instanceof FragmentInVideoCall, 5000));
        // Still two INVITEs: reopening the screen sent no new offer.
        assertEquals(2, mPeer.count("INVITE"));

        tapRemoteVideo();
        // Restart video renegotiates, which gives a third INVITE, again offering video.
        shadowOf(mMain).clickMenuItem(R.id.menu_restartvideo);
        assertTrue(AppHost.waitFor(() -> mPeer.count("INVITE") == 3, 5000));
        assertTrue(mPeer.lastRequest("INVITE").contains("m=video "));
    }

    @Test
    public void menuSendsThePrivacyImageAndKnowsTheOnlyCamera() throws Exception {
        dial(R.id.Button_call_video);
        assertTrue(AppHost.waitFor(() -> top() instanceof FragmentInVideoCall, 8000));
        startCamera();

        // privacy: one frame in 15 goes out, as the static 176x144 RGB image (76032 bytes: 64 packets,
        // where a 640x480 camera frame takes 384)
        shadowOf(mMain).clickMenuItem(R.id.menu_toggleprivacy);
        // The condition never holds, so this is a plain 500 ms pause that lets the toggle take
        // effect before the baseline count is taken.
        AppHost.waitFor(() -> false, 500);
        int before = mPeer.videoRtpPacketsReceived();
        assertTrue(AppHost.waitFor(() -> mPeer.videoRtpPacketsReceived() - before >= 64, 8000));
        // Read after the wait, so it may exceed 64; staying under 384 shows that no full camera
        // frame went out in that span.
        int sent = mPeer.videoRtpPacketsReceived() - before;
        assertTrue("" + sent, sent < 384);

        shadowOf(mMain).clickMenuItem(R.id.menu_switchcamera);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // With only the one camera from addCamera, the switch shows this message instead of
        // switching.
        assertEquals("Only ONE camera", shadowOf(dialog).getMessage().toString());
    }
}
