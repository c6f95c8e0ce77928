/*
 * Drives a legacy android.hardware.Camera for a video call and streams its NV21 preview frames to
 * a local socket. buildCameraList picks front and back ids, and openCamera with
 * GingerBread_openCamera opens one with its display orientation and focus mode. onResume,
 * switchCamera, onPause and onConfigurationChanged manage the camera around the fragment's
 * lifecycle. The preview callback set in onViewCreated puts each frame into the single
 * AsyncImageObject that circulates through available_object, then hands it by Message to the
 * AsyncImagePoster thread. That thread writes a 10-byte header and the pixels, or a static image
 * in privacy mode, and then returns the object to the queue.
 */
package com.beldanix.vbyantisip;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Display;
import android.view.Surface;

import androidx.annotation.NonNull;

import com.beldanix.amsip.AmsipLog;
import com.beldanix.amsip.AmsipServiceBase;
import com.beldanix.amsip.VideoOrientationCompatibility;
import com.beldanix.amsip.VideoCameraPreview;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class VBA_CameraManager9 {
    private static final String mTag = "VBA_CameraManager9";
    /**
     * The open camera, or null; it is set only once GingerBread_openCamera has fully configured
     * it, and onPause clears it after release.
     */
    public Camera mCurrentCamera9 = null;
    /**
     * Stays 0 when the device reports no camera feature, which makes openCamera refuse; otherwise
     * buildCameraList sets it.
     */
    public int cameraCount = 0;
    /**
     * Both rotations are written as a side effect of getCameraDisplayOrientation; mImageRotation
     * is what the poster thread sends as the header rotation byte.
     */
    public int mCurrentDisplayRotation = 0;
    public int mImageRotation = 0;

    // camera ids found by buildCameraList
    public int cameraFrontId9 = -1;
    public int cameraBackId9 = -1;
    /**
     * Read by getCameraDisplayOrientation, so it must name the camera being oriented before that
     * method is called.
     */
    public int mCurrentCameraId = -1;

    private int mStat_nb_outgoing_image = 0;
    /**
     * A width of 0 means the preview format is not yet known; the next frame reads it from the
     * camera parameters.
     */
    private int mCurrentWidth = 0;
    private int mCurrentHeight = 0;
    private int mCurrentFormat = 0;
    /**
     * Frame size in bytes, from width, height and bits per pixel; it stays 0 if the reflective
     * lookup fails.
     */
    private int mCurrentLength = 0;
    /**
     * Created by the poster thread on its own looper and null until that thread runs, so frames
     * that arrive before then are given back to the camera unposted.
     */
    private ImageHandler imagePosterHandler = null;
    private boolean mPrivacy;
    /**
     * Pool of frame holders: one object circulates between the preview callback, which polls it,
     * and the poster thread, which offers it back, so at most one frame is in flight and frames
     * arriving meanwhile are dropped.
     */
    private BlockingQueue<AsyncImageObject> available_object;
    private AsyncImagePoster imagePoster;

    /**
     * Zeroing the width makes the preview callback rediscover the format on its next frame.
     */
    private void resetCameraFormat() {
        mCurrentWidth = 0;
        mCurrentHeight = 0;
        mCurrentFormat = 0;
        mCurrentLength = 0;
    }

    /**
     * Constructed with no looper argument, so it binds to the looper of the thread that creates
     * it, here the poster thread.
     */
    public static class ImageHandler extends Handler {
        private ImageHandler() {
        }
    }

    /**
     * Records camera_id as current before computing the display orientation, because that
     * computation reads mCurrentCameraId, and enables continuous video focus when offered. Returns
     * true without opening anything when the device has no camera feature; on a runtime failure
     * the half-opened camera is released and false is returned.
     */
    private boolean GingerBread_openCamera(final FragmentInVideoCall fragment, int camera_id,
            VideoOrientationCompatibility videoOrientationCompatibility) {
        final PackageManager pm = fragment.getActivity().getPackageManager();

        if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) &&
                !pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
            return true;
        }

        Camera lCamera = null;
        try {
            lCamera = android.hardware.Camera.open(camera_id);
            if (lCamera == null) {
                return false;
            }
            mCurrentCameraId = camera_id;

            lCamera.setDisplayOrientation(getCameraDisplayOrientation(fragment, videoOrientationCompatibility));

            // enable continous autofocus
            Camera.Parameters parameters = lCamera.getParameters();
            // check if continuous-video is supported
            List<String> allFocusMode = parameters.getSupportedFocusModes();
            // getParameters returns a copy, so the focus change takes effect only through
            // setParameters below.
            if (allFocusMode.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                AmsipLog.d(mTag, "turn on continuous autofocus video mode");
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }
            // Applied unconditionally; without continuous video focus the fetched parameters are
            // written back unchanged.
            lCamera.setParameters(parameters);

            // Camera is available and unlocked
            mCurrentCamera9 = lCamera;
        } catch (final RuntimeException e) {
            AmsipLog.e(mTag, "Camera failed to open: " + e.getLocalizedMessage());
            if (lCamera != null) lCamera.release();
            return false;
        }
        return true;
    }

    /**
     * Scans every camera id: the last front-facing id wins and also becomes the current id, while
     * only the first back-facing id is kept. Example: ids 0 back, 1 front and 2 back give front 1,
     * back 0 and current 1.
     */
    public void buildCameraList(final FragmentInVideoCall fragment) {
        final PackageManager pm = fragment.getActivity().getPackageManager();

        if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) &&
                !pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
            return;
        }

        // Preset to 1 so that, if getNumberOfCameras throws, openCamera still tries to open a
        // camera.
        cameraCount = 1;
        try {
            cameraCount = Camera.getNumberOfCameras();
            Camera.CameraInfo c9_cameraInfo = new Camera.CameraInfo();
            for (int ii = 0; ii < cameraCount; ii++) {
                Camera.getCameraInfo(ii, c9_cameraInfo);
                if (c9_cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    // "Front"
                    cameraFrontId9 = ii;
                    mCurrentCameraId = ii;
                } else {
                    // "Back/Wide"
                    if (cameraBackId9 < 0)
                        cameraBackId9 = ii;
                }

            }
        } catch (Exception e) {
            AmsipLog.e(mTag, "Exception" + e.getLocalizedMessage());
        }
    }

    /**
     * Combines the display rotation with the current camera's mounting angle to get the preview
     * rotation, and stores it together with a device-adjusted image rotation for the poster.
     * Returns 0 when the device has no camera feature or the camera info lookup throws, leaving
     * the stored rotations unchanged.
     */
    public int getCameraDisplayOrientation(FragmentInVideoCall fragment,
            VideoOrientationCompatibility videoOrientationCompatibility) {
        int rotation = 0;
        final PackageManager pm = fragment.getActivity().getPackageManager();
        final Activity activity = fragment.getActivity();
        Display display = activity.getWindowManager().getDefaultDisplay();
        rotation = display.getRotation();

        if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) &&
                !pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
            return 0;
        }

        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            android.hardware.Camera.getCameraInfo(mCurrentCameraId, info);

            int degrees = 0;
            switch (rotation) {
                case Surface.ROTATION_0:
                    degrees = 0;
                    break;
                case Surface.ROTATION_90:
                    degrees = 90;
                    break;
                case Surface.ROTATION_180:
                    degrees = 180;
                    break;
                case Surface.ROTATION_270:
                    degrees = 270;
                    break;
                default:
                    degrees = 0;
                    break;
            }

            int result = 0;
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                // Front camera: add the two angles, then negate to undo the mirror. Example:
                // orientation 270 at display rotation 90 gives (270+90)%360 = 0, then (360-0)%360
                // = 0.
                result = (info.orientation + degrees) % 360;
                result = (360 - result) % 360; // compensate the mirror
                AmsipLog.i(mTag, "camera (ffacing): " + info.facing + " info.orientation:" + info.orientation + " getCameraDisplayOrientation=" + result);
                mCurrentDisplayRotation = result;
                mImageRotation = videoOrientationCompatibility.getFrontFacingCameraImageRotation(result);
            } else { // back-facing
                // Back camera: subtract, with +360 keeping the value non-negative. Example:
                // orientation 90 gives 90 at rotation 0 and (90-270+360)%360 = 180 at rotation
                // 270.
                result = (info.orientation - degrees + 360) % 360;
                AmsipLog.i(mTag, "camera (rear   ): " + info.facing + " info.orientation:" + info.orientation + " getCameraDisplayOrientation=" + result);
                mCurrentDisplayRotation = result;
                mImageRotation = videoOrientationCompatibility.getRearCameraImageRotation(result);
            }
            return result;
        } catch (Exception e) {
            AmsipLog.e(mTag, "getCameraDisplayOrientation" + e.getLocalizedMessage());
        }
        return 0;
    }

    /**
     * Reapplies the rotation to both the open camera and the preview after the device turns; when
     * no camera is open it only logs.
     */
    public void onConfigurationChanged(FragmentInVideoCall fragment,
            VideoCameraPreview preview,
            VideoOrientationCompatibility videoOrientationCompatibility) {

        if (mCurrentCamera9 != null) {
            // camera is available
            int degree = getCameraDisplayOrientation(fragment, videoOrientationCompatibility);
            mCurrentCamera9.setDisplayOrientation(degree);
            if (preview != null)
                preview.setRotateValue(degree);
            else
                AmsipLog.e(mTag, "XXX No mPreview available");

        } else {
            AmsipLog.e(mTag, "XXX No camera available");
        }
    }

    /**
     * Releases the camera so it can be opened again; with isFinish the poster thread is also
     * stopped, waited on and its socket closed. preview must be non-null whenever a camera is
     * open.
     */
    public void onPause(VideoCameraPreview preview, boolean isFinish) {
        // Because the Camera object is a shared resource, it's very
        // important to release it when the activity is paused.
        {
            // Stopping the poster first lets it quit its looper while the camera is being
            // released.
            if (isFinish == true) {
                if (imagePoster != null) {
                    imagePoster.stopthread();
                }
            }
            if (mCurrentCamera9 != null) {
                // The callback is cleared before stopPreview and release so that no further frame
                // is delivered through it.
                mCurrentCamera9.setPreviewCallback(null);
                mCurrentCamera9.stopPreview();
                preview.setCamera(null);
                mCurrentCamera9.release();
                mCurrentCamera9 = null;
            }
        }

        // The next camera may use another size, so its first frame re-reads the format.
        resetCameraFormat(); // reset all camera parameters

        if (isFinish == true) {
            // stop the thread POSTER
            if (imagePoster != null) {
                try {
                    // stopthread clears a flag and posts a stop message, on which the looper
                    // quits. This wait is bounded to one second.
                    imagePoster.join(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Closes the socket and drops the fragment reference and buffers once the thread
                // has ended or the one-second wait has expired.
                imagePoster
                        .releaseressource();

                imagePoster = null;
            }
        if (imagePosterHandler != null) {
            // Release the BlockingQueue and the associated Object
            AmsipLog.e(mTag, "available_object checking for message in the queue");
            // flush all message to release Object
            imagePosterHandler.removeCallbacksAndMessages(null);
            if (available_object != null) {
                if (available_object.peek() == null) {
                    AmsipLog.e(mTag, "available_object.peek shows an empty BlockingQueue: Object was lost during stop");
                    AsyncImageObject lAsyncImageObject = new AsyncImageObject();
                    if (!available_object.add(lAsyncImageObject)) {
                        AmsipLog.e(mTag, "available_object.add failure");
                    }
                }
            }
        }

            imagePosterHandler = null;
        }
    }

    /**
     * Reopens the chosen camera; if the preview surface already exists, preview starts at once,
     * otherwise the camera is only handed to the preview.
     */
    public void onResume(FragmentInVideoCall fragment, VideoCameraPreview preview, boolean camera_front,
            VideoOrientationCompatibility videoOrientationCompatibility) {
        if (openCamera(fragment, camera_front, videoOrientationCompatibility)) {
            if (preview.hasActiveSurface()) {
                preview.switchCamera(mCurrentCamera9);
                try {
                    mCurrentCamera9.startPreview();
                    AmsipLog.i(mTag, "mCamera.startPreview() ?");
                } catch (Exception e) {
                    AmsipLog.e(mTag, "Exception caused by startPreview()", e);
                }
            } else {
                preview.setCamera(mCurrentCamera9);
            }
        }
    }

    /**
     * Installs the per-frame callback and the initial preview rotation. The callback starts the
     * poster thread lazily and gives each non-null buffer back with addCallbackBuffer on every
     * exit path.
     */
    public void onViewCreated(FragmentInVideoCall fragment,
            VideoCameraPreview preview,
            VideoOrientationCompatibility videoOrientationCompatibility) {
        // not on ui BUT on camera thread!
        Camera.PreviewCallback previewCallback = (bytes, camera) -> {
            if (bytes == null) {
                AmsipLog.i(mTag, "Empty data provided");
                return;
            }

            mStat_nb_outgoing_image++;

            if ((mStat_nb_outgoing_image % 100) == 0) {
                AmsipLog.i(mTag, "stat: nb_outgoing_image=" + mStat_nb_outgoing_image);
            }

            // First frame after a reset: read the size and format once and cache them.
            if (mCurrentWidth == 0) {
                // get current camera info: width, height, format, nb_bytes
                try {
                    Camera.Parameters parameters = camera.getParameters();
                    Camera.Size preview_size = parameters.getPreviewSize();
                    mCurrentWidth = preview_size.width;
                    mCurrentHeight = preview_size.height;
                    mCurrentFormat = parameters.getPreviewFormat();
                } catch (Exception e) {
                    AmsipLog.i(mTag, "camera is most probably in a wrong state");
                    camera.addCallbackBuffer(bytes);
                    return;
                }
                // Only NV21 is posted; any other format resets the cache, so each frame is checked
                // again and dropped.
                if (mCurrentFormat != ImageFormat.NV21) {
                    resetCameraFormat();
                    camera.addCallbackBuffer(bytes);
                    return;
                }

                // Example: a 640x480 NV21 frame at 12 bits per pixel gives 640*480*12/8 = 460800
                // bytes.
                try {
                    final Class<?>        clazz       = Class.forName( "android.graphics.ImageFormat" );
                    final Method getBitsPerPixel  = clazz.getMethod( "getBitsPerPixel", Integer.TYPE);
                    if (getBitsPerPixel != null) {
                        mCurrentLength = (mCurrentWidth * mCurrentHeight *
                                (Integer) getBitsPerPixel.invoke(null, mCurrentFormat)) / 8;
                    }
                } catch (ClassNotFoundException e) {
                    AmsipLog.e(mTag, "ClassNotFoundException" + e.getLocalizedMessage());
                } catch (NoSuchMethodException e) {
                    AmsipLog.e(mTag, "NoSuchMethodException" + e.getLocalizedMessage());
                } catch (IllegalAccessException e) {
                    AmsipLog.e(mTag, "IllegalAccessException" + e.getLocalizedMessage());
                } catch (InvocationTargetException e) {
                    AmsipLog.e(mTag, "InvocationTargetException" + e.getLocalizedMessage());
                } catch (SecurityException e) {
                    AmsipLog.e(mTag, "SecurityException" + e.getLocalizedMessage());
                }
            }

            // create an imageposter thread
            if (imagePoster == null) {
                // The queue is built and seeded with one object before the thread starts, so the
                // queue already exists when the handler first uses it. Capacity 2 leaves room for
                // the extra object that onPause may add.
                available_object = new ArrayBlockingQueue<>(
                        2); // reset list of available objects to be posted thanks to AsyncImagePoster
                AsyncImageObject lAsyncImageObject = new AsyncImageObject();
                if (!available_object.add(lAsyncImageObject)) {
                    AmsipLog.e(mTag, "available_object.add failure");
                }
                imagePoster = new AsyncImagePoster(fragment, this);
                imagePoster.start();
            }

            // The thread has started but has not yet created its handler.
            if (imagePosterHandler == null) {
                camera.addCallbackBuffer(bytes);
                return;
            }

            // check if there is a Object available, otherwise we drop this message
            AsyncImageObject myAsyncImageObject = available_object.poll();
            // The single object is still with the poster thread, so this frame is dropped.
            if (myAsyncImageObject == null) {
                AmsipLog.e(mTag, "available_object is empty?");
                camera.addCallbackBuffer(bytes);
                return;
            }
            try {
                myAsyncImageObject.update_image(bytes, mCurrentLength, mCurrentFormat, mCurrentWidth, mCurrentHeight);
            } catch (Exception e) {
                AmsipLog.e(mTag, "Failed to copy data into lAsyncImageObject -- Exception:" + e.getMessage());
                // Returning the object lets the next frame use it.
                if (!available_object.offer(myAsyncImageObject)) {
                    AmsipLog.i(mTag, "available_object.offer // bug");
                }
                camera.addCallbackBuffer(bytes);
                return;
            }

            // hand the image over to the poster thread
            Message msg = Message.obtain();
            // The message code is chosen from the format and the device model and is sent as the
            // header's type byte; width and height travel in arg1 and arg2.
            if (mCurrentFormat == ImageFormat.NV21) {
                if (Build.MODEL.equalsIgnoreCase("Titanium") ) {
                    msg.what = 9;
                } else
                    msg.what = 8;
            }
            else if (mCurrentFormat == ImageFormat.YUY2)
                msg.what = 6;
            msg.arg1 = mCurrentWidth;
            msg.arg2 = mCurrentHeight;
            msg.obj = myAsyncImageObject;
            imagePosterHandler.sendMessage(msg);
            // Handing the buffer back lets the camera fill it with a later frame.
            camera.addCallbackBuffer(bytes);
        };

        preview.setPreviewCallback(previewCallback);
        try {
            int rotation = getCameraDisplayOrientation(fragment, videoOrientationCompatibility);
            preview.setRotateValue(rotation);
        } catch (Exception e) {
            AmsipLog.e(mTag, "Exception raised", e);
        }
    }

    /**
     * Picks the front id when asked and one exists, else the back id, else id 0. Refuses when
     * buildCameraList found no camera or the device lacks both camera features.
     */
    public boolean openCamera(final FragmentInVideoCall fragment, boolean camera_front,
            VideoOrientationCompatibility videoOrientationCompatibility) {
        final PackageManager pm = fragment.getActivity().getPackageManager();

        if (cameraCount < 1) {
            return false;
        }

        if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) &&
                !pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
            return false;
        }

        int camera_id = 0;
        if (camera_front && cameraFrontId9 >= 0) {
            camera_id = cameraFrontId9;
        } else if (cameraBackId9 >= 0) {
            camera_id = cameraBackId9;
        }

        return GingerBread_openCamera(fragment, camera_id, videoOrientationCompatibility);
    }

    /**
     * The poster thread reads this on each message to choose between real frames and the static
     * image.
     */
    public void setPrivacyMode(boolean privacy) {
        mPrivacy = privacy;
    }

    /**
     * Opens the requested camera and restarts preview on it. Returns false only when opening
     * fails; a startPreview failure is logged and still yields true.
     */
    public boolean switchCamera(FragmentInVideoCall fragment, VideoCameraPreview preview, boolean camera_front,
            VideoOrientationCompatibility videoOrientationCompatibility) {
        if (!openCamera(fragment, camera_front, videoOrientationCompatibility)) {
            return false;
        }
        preview.switchCamera(mCurrentCamera9);
        try {
            mCurrentCamera9.startPreview();
        } catch (Exception e) {
            AmsipLog.e(mTag, "Exception caused by startPreview()", e);
        }
        return true;
    }

    // posts camera images to the local video socket; a 176x144 static image replaces them in privacy mode
    public static class AsyncImagePoster extends Thread {
        private OutputStream mRemoteVideoSenderStream = null;
        private Socket mRemoteVideoSender = null;
        /**
         * Counts messages handled while connected; it paces statistics every 20 messages and
         * privacy posting every 15.
         */
        public int countImagePosted = 0;
        /**
         * Cleared by stopthread; the handler quits on the next message it handles while this is
         * false.
         */
        public boolean imagePosterRunning = false;
        /**
         * Scratch buffer reused for each header field.
         */
        public byte[] bSize = new byte[4];
        /**
         * Static, so the count of failed connects is shared by all poster instances.
         */
        public static int slow_log = 0;
        public byte bytesStaticImage[] = null;

        private final int STATICIMAGE_WIDTH = 176;
        private final int STATICIMAGE_HEIGHT = 144;

        /**
         * Weak, so the running thread does not keep the fragment alive.
         */
        private final WeakReference<FragmentInVideoCall> myWeakRef;
        private final VBA_CameraManager9 cameraManager9;

        public AsyncImagePoster(FragmentInVideoCall fragment, VBA_CameraManager9 cameraManager) {
            myWeakRef = new WeakReference<>(fragment);
            this.cameraManager9 = cameraManager;
        }

        /**
         * Opens a loopback socket on the configured video port if none is open, then takes its
         * output stream. On any failure both stay null, and the handler retries on its next
         * message.
         */
        private void connect() {
            if (mRemoteVideoSender == null) {
                try {
                    mRemoteVideoSender = new Socket(InetAddress.getByName("127.0.0.1"),
                            AmsipServiceBase.mMssocketreader_videoport);
                } catch (IOException e) {
                    // Logs the first failure and, once the count passes 100, shows info message 0
                    // and starts over. Example: failure 1 logs and sets 1; failure 101 sets 101,
                    // shows the message and resets to 0.
                    if (slow_log == 0)
                        AmsipLog.e(mTag, "cannot connect to graph // video is probably not started");
                    slow_log++;

                    if (slow_log > 100) {
                        // will display an info
                        FragmentInVideoCall fragment = myWeakRef.get();

                        if (fragment != null) {
                            fragment.displayInfoMessage(0);
                        }

                        slow_log = 0;
                    }
                    mRemoteVideoSender = null;
                }
            }
            if (mRemoteVideoSender == null)
                return;

            try {
                mRemoteVideoSenderStream = mRemoteVideoSender.getOutputStream();
            } catch (IOException e1) {
                e1.printStackTrace();
                mRemoteVideoSenderStream = null;
                try {
                    mRemoteVideoSender.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mRemoteVideoSender = null;
                return;
            }

        }

        /**
         * The handler uses bSize and bytesStaticImage, so this belongs after the thread has ended.
         */
        public void releaseressource() {
            if (mRemoteVideoSender != null) {
                try {
                    mRemoteVideoSender.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mRemoteVideoSender = null;
            }
            myWeakRef.clear();

            bytesStaticImage = null;
            bSize = null;
        }

        @Override
        public void run() {

            // generate a binary dummy image
            if (bytesStaticImage == null) {
                // Three bytes per pixel: 176*144*3 = 76032 bytes, with the first byte of each
                // triple 0 and the other two 150.
                int sz = STATICIMAGE_WIDTH * STATICIMAGE_HEIGHT * 3;
                bytesStaticImage = new byte[sz];
                for (int i = 0; i < sz; i++) {
                    if (i % 3 == 0) {
                        bytesStaticImage[i] = (byte) 0;
                    } else {
                        bytesStaticImage[i] = (byte) 150;
                    }
                }
            }

            // The looper must exist on this thread before the handler is created, because the
            // handler binds to it.
            Looper.prepare();
            cameraManager9.imagePosterHandler = new ImageHandler() {
                @Override
                public void handleMessage(@NonNull Message msg) {

                    FragmentInVideoCall fragment = myWeakRef.get();
                    AsyncImageObject myAsyncImageObject = null;

                    // The stop message -1 carries no object.
                    if (msg.what != -1) {
                        myAsyncImageObject = (AsyncImageObject) msg.obj;
                    }

                    // Quits on the stop message or after stopthread; any held object goes back to
                    // the queue so the callback is not left without one.
                    if (imagePosterRunning == false || msg.what == -1) {
                        Looper myLooper = Looper.myLooper();
                        if (myLooper != null) {
                            Looper.myLooper().quit();
                        }
                        if (getLooper() != null) {
                            getLooper().quit();
                        }
                        if (myAsyncImageObject != null) {
                            if (!cameraManager9.available_object.offer(myAsyncImageObject)) {
                                AmsipLog.i(mTag, "available_object.offer // bug");
                            }
                        }
                        return;
                    }

                    // Reconnects lazily on each message until the socket is up.
                    if (mRemoteVideoSenderStream == null) {
                        connect();
                    }

                    // sending header
                    // - taille totale sur 4 octets
                    // - remoteType sur 1 octets
                    // - rotationValue sur 1 octets
                    // - largeur sur 2 octets
                    // - hauteur sur 2 octets

                    if (mRemoteVideoSenderStream == null) {
                        // no need to hold the image if not posting
                        if (myAsyncImageObject != null) {
                            if (!cameraManager9.available_object.offer(myAsyncImageObject)) {
                                AmsipLog.i(mTag, "available_object.offer // bug");
                            }
                        }
                        return;
                    }

                    countImagePosted++;

                    if (countImagePosted % 20 == 0) {
                        if (fragment != null && fragment.display_statistics) {
                            fragment.displayStatistics();
                        }
                    }

                    // A message without an object has nothing to post.
                    if (myAsyncImageObject == null)
                        return;
                    int imageWidth = msg.arg1;
                    int imageHeight = msg.arg2;
                    int sz = myAsyncImageObject.size;

                    // in privacy mode, post only every 15 images
                    if (!cameraManager9.mPrivacy || countImagePosted % 15 == 0) {
                        int rotation = cameraManager9.mImageRotation;

                        // Privacy mode replaces the frame's own size, rotation and type with those
                        // of the static image, rotation 0 and type 2.
                        if (cameraManager9.mPrivacy) {
                            imageWidth = STATICIMAGE_WIDTH;
                            imageHeight = STATICIMAGE_HEIGHT;
                            sz = STATICIMAGE_WIDTH * STATICIMAGE_HEIGHT * 3;
                            rotation = 0;
                            msg.what = 2;
                        }

                        try {
                            // The header is 10 bytes, and its multi-byte fields are little-endian.
                            // Example: the static image size 76032 = 0x12900 is written as 0x00,
                            // 0x29, 0x01, 0x00.
                            bSize[0] = (byte) (sz);
                            bSize[1] = (byte) (sz >>> 8);
                            bSize[2] = (byte) (sz >>> 16);
                            bSize[3] = (byte) (sz >>> 24);
                            mRemoteVideoSenderStream.write(bSize, 0, 4);

                            // Type and rotation are truncated to one byte each, and width and
                            // height below to two.
                            bSize[0] = (byte) (msg.what);
                            bSize[1] = (byte) (rotation);
                            mRemoteVideoSenderStream.write(bSize, 0, 2);

                            bSize[0] = (byte) (imageWidth);
                            bSize[1] = (byte) (imageWidth >>> 8);
                            mRemoteVideoSenderStream.write(bSize, 0, 2);

                            bSize[0] = (byte) (imageHeight);
                            bSize[1] = (byte) (imageHeight >>> 8);
                            mRemoteVideoSenderStream.write(bSize, 0, 2);

                            if (cameraManager9.mPrivacy)
                                mRemoteVideoSenderStream.write(bytesStaticImage, 0, sz);
                            else
                                mRemoteVideoSenderStream.write(myAsyncImageObject.data, 0, sz);
                        } catch (Exception e) {
                            // A write failure drops the connection; the next message reconnects
                            // through connect.
                            AmsipLog.i(mTag, "Disconnected from filter");
                            mRemoteVideoSenderStream = null;
                            try {
                                mRemoteVideoSender.close();
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                            mRemoteVideoSender = null;

                        }
                    }
                    // The object is returned whether the frame was posted, skipped in privacy mode
                    // or failed to send.
                    if (!cameraManager9.available_object.offer(myAsyncImageObject)) {
                        AmsipLog.i(mTag, "available_object.offer // bug");
                    }
                }
            };

            // Messages queued since the handler was created are processed only once loop starts,
            // by which time running is already true; one connect attempt is made before looping.
            countImagePosted = 0;
            imagePosterRunning = true;
            connect(); // trigger a connect at least once!
            Looper.loop();
        }

        /**
         * Asks the loop to end; the thread exits once its looper has quit, and onPause waits for
         * that with join.
         */
        public void stopthread() {
            imagePosterRunning = false;
            // wakes the loop, which quits on this message
            if (cameraManager9.imagePosterHandler != null) cameraManager9.imagePosterHandler.sendEmptyMessage(-1);
        }
    }
}
