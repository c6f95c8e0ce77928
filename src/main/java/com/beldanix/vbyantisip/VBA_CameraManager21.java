package com.beldanix.vbyantisip;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.AndroidException;
import android.util.Range;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.beldanix.amsip.AmsipAccount;
import com.beldanix.amsip.AmsipLog;
import com.beldanix.amsip.AmsipServiceBase;
import com.beldanix.webrtc.Camera2Enumerator;
import com.beldanix.webrtc.CameraEnumerationAndroid;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ReadOnlyBufferException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class VBA_CameraManager21 {
    private static final String mTag = "VBA_CameraManager21";
    /**
     * Cached 176x144 frame sent in privacy mode. privateImageToByteBuffer builds it on first use
     * and reuses it for every later private frame, so assigning another array changes what is
     * sent.
     */
    public byte[] bytesStaticImage = null;

    /**
     * Supplies the Activity, the resources, the statistics flag and the info message display used
     * throughout.
     */
    private final FragmentInVideoCall fragment;

    /**
     * Set by onViewCreated and used without null checks by onResume, openCamera and
     * onConfigurationChanged, so onViewCreated must come first.
     */
    private VideoCamera2Preview mTextureView;
    private CameraDevice mCameraDevice;
    /**
     * Number of all camera ids, set by buildCameraList regardless of facing or output format.
     */
    public int cameraCount = 0;
    /**
     * 1-based position in the camera id list of the last camera whose facing matched in
     * openCamera, or -1 when none matched; it is not the Camera2 id string.
     */
    public int mCurrentCameraId = -1;
    /**
     * Built by startPreview and completed by setUpCaptureRequestBuilder once the session is
     * configured.
     */
    private CaptureRequest.Builder mPreviewBuilder;
    private CameraCaptureSession mPreviewSession;
    private CameraCharacteristics mCurrentCameraCharacteristics;
    /**
     * Set in openCamera from captureFormat. It sizes the preview buffer, the ImageReader and the
     * transform, and stays null until a camera has been selected.
     */
    public Size mPreviewSize = null;

    private TextureView.SurfaceTextureListener mSurfaceTextureListener;

    /**
     * Socket and stream are opened lazily by connect() on the background thread and dropped on any
     * write error, so the next frame reconnects.
     */
    private Socket mRemoteVideoSender = null;
    private OutputStream mRemoteVideoSenderStream = null;

    public VBA_CameraManager21(FragmentInVideoCall fragment) {
        this.fragment = fragment;
    }

    private ImageReader mImageReader;
    /**
     * Runs on the looper of the thread that called openCamera, because the listener is registered
     * with a null handler. It only takes the frame and logs, then posts the copy to the background
     * thread.
     */
    private final ImageReader.OnImageAvailableListener mOnImageAvailableListener = new ImageReader.OnImageAvailableListener() {
        // Start time of the current fps window and the number of frames counted in it.
        long start = SystemClock.elapsedRealtime();
        long frame_counter = 0;

        // Scratch buffer passed to every ImageSaver and reallocated only when the frame byte size
        // changes. Savers run one at a time on the single background thread, so they never fill it
        // concurrently.
        protected ByteBuffer reusable_output = null;
        int reusable_bufferSize = 0;

        @Override
        public void onImageAvailable(ImageReader reader) {
            Image image;
            try {
                // acquireLatestImage discards older queued frames. It throws IllegalStateException
                // when all 4 reader slots are still held by savers, and that frame is then
                // skipped.
                image = reader.acquireLatestImage();
                if (image == null) {
                    return;
                }
            } catch (IllegalStateException e) {
                return;
            }

            Image.Plane[] planes = image.getPlanes();
            Rect crop = image.getCropRect();

            int width = image.getWidth();
            int height = image.getHeight();
            int bitsPerPixel = ImageFormat.getBitsPerPixel(ImageFormat.YUV_420_888);
            // YUV_420_888 counts 12 bits per pixel, so 320x240 gives 320*240*12/8 = 115200 bytes:
            // 76800 luma bytes plus two chroma planes of 19200 bytes each.
            int bufferSize = width * height * bitsPerPixel / 8;
            // A new size also logs the plane strides once, and those strides decide which copy
            // path imageToByteBuffer takes.
            if (bufferSize != reusable_bufferSize) {
                reusable_output = ByteBuffer.allocateDirect(bufferSize);
                reusable_bufferSize = bufferSize;
                AmsipLog.d(mTag, "onImageAvailable [format=" + image.getFormat() +
                        "] [" + width + "x" + height + "] [rect=" + crop.toShortString() +
                        "] [yStride=" + planes[0].getRowStride() + ":" + planes[0].getPixelStride() +
                        "] [uStride=" + planes[1].getRowStride() + ":" + planes[1].getPixelStride() +
                        "] [vStride=" + planes[2].getRowStride() + ":" + planes[2].getPixelStride() +
                        "]");
            }
            frame_counter ++;

            long now = SystemClock.elapsedRealtime();
            // Example: 30 frames over 1200 ms gives 1000*30/1200 = 25 fps, after which the window
            // and the counter restart.
            if (now - start > 1000L) {
                long fps = 1000L * frame_counter / (now - start);
                AmsipLog.d(mTag, "onImageAvailable [fps=" + fps +
                        "] [format=" + image.getFormat() +
                        "] [" + image.getWidth() + "x" + image.getHeight() +
                        "] [rect=" + crop.toShortString() +
                        "] [yStride=" + planes[0].getRowStride() + ":" + planes[0].getPixelStride() +
                        "] [uStride=" + planes[1].getRowStride() + ":" + planes[1].getPixelStride() +
                        "] [vStride=" + planes[2].getRowStride() + ":" + planes[2].getPixelStride() +
                        "]");
                start = SystemClock.elapsedRealtime();
                frame_counter = 0;
                if (fragment.display_statistics) fragment.displayStatistics();
            }
            // post returns false once the background looper is quitting. No saver will then close
            // the image, so it is closed here to free its reader slot.
            if (!mBackgroundHandler.post(new ImageSaver(image, reusable_output))) {
                //image was not posted to the background thread
                image.close();
            }
        }

    };

    /**
     * Owns one acquired Image, which run() closes on every path.
     */
    public class ImageSaver implements Runnable {
        private final Image mImage;
        private final ByteBuffer mReusable_output;

        public ImageSaver(Image image, ByteBuffer reusable_output) {
            mImage = image;
            mReusable_output = reusable_output;
        }


        /**
         * Copies the Y plane and the chroma planes of the image into the destination buffer
         * and sends the frame, with its header, to the local video socket.
         */
        private void imageToByteBuffer(Image image, ByteBuffer destination) {
            // Destination layout: width*height luma bytes from offset 0, then chroma from
            // lumaPlaneSize in the layout named by index: 0 for planar U then V, 8 for interleaved
            // bytes starting with V, 9 for interleaved bytes starting with U.
            int lumaPlaneSize = image.getWidth() * image.getHeight();
            int index;
            int width = image.getWidth();
            int height = image.getHeight();
            int bufferSize = width * height *
                    ImageFormat.getBitsPerPixel(ImageFormat.YUV_420_888) / 8;


            // Size of one subsampled chroma plane, for example 160*120 = 19200 for 320x240.
            int chromaPlaneSize = (width >> 1) * (height >> 1);
            Image.Plane[] planes = image.getPlanes();

            // Only plane 1's row and pixel strides are read, and plane 2 is read with those same
            // strides.
            int rowStride = planes[0].getRowStride();
            int rowStride1 = planes[1].getRowStride();
            int pixelStride = planes[1].getPixelStride();
            ByteBuffer yBuffer = planes[0].getBuffer();
            ByteBuffer uBuffer = planes[1].getBuffer();
            ByteBuffer vBuffer = planes[2].getBuffer();

            // Packed rows allow one bulk copy of the whole luma plane; otherwise each row is
            // copied from its stride offset.
            if (rowStride == width) {
                yBuffer.get(destination.array(), 0, lumaPlaneSize);
            } else {
                // Starting at -rowStride makes the first row read from 0. For example, width 320
                // and rowStride 384 read rows at 0, 384 and 768 into 0, 320 and 640.
                int srcPos = -rowStride;
                for (int i = 0; i < lumaPlaneSize; i += width) {
                    srcPos += rowStride;
                    yBuffer.position(srcPos);
                    yBuffer.get(destination.array(), i, width);
                }
            }

            // Detect chroma planes that share memory (interleaved VU or UV) by toggling one byte
            byte savePixel = 1;
            index = 0;
            // u[0] == v[1] must hold if V and U are two views of one interleaved buffer with V one
            // byte earlier. Writing the inverse into v[1] and seeing it through u[0] confirms that
            // they share memory.
            if (pixelStride == 2 && rowStride1 == width && uBuffer.get(0) == vBuffer.get(1)) {
                savePixel = vBuffer.get(1);
                byte inverted = (byte) ~savePixel;
                try {
                    vBuffer.put(1, inverted);
                    if (uBuffer.get(0) == inverted) {
                        // The sample is restored before copying, so the sent frame carries its
                        // real chroma value.
                        vBuffer.put(1, savePixel);
                        vBuffer.position(0);
                        uBuffer.position(0);
                        // The first V byte plus the whole U buffer cover the interleaved chroma as
                        // one run starting with V, so no per-sample work is needed.
                        vBuffer.get(destination.array(), lumaPlaneSize, 1);
                        uBuffer.get(destination.array(), lumaPlaneSize + 1,
                                uBuffer.remaining());
                        index = 8;
                    } else {
                        index = 0;
                    }
                } catch (ReadOnlyBufferException e) {
                    index = 0;
                }
                // The restore runs on every path, including after the exception, and both buffers
                // are rewound so the next check reads from position 0.
                vBuffer.put(1, savePixel);
                uBuffer.rewind();
                vBuffer.rewind();
            }

            savePixel = 1;
            // Mirror check for U lying one byte before V. It is tried only when the first probe
            // did not match.
            if ((index == 0) && (pixelStride == 2 && rowStride1 == width && vBuffer.get(0) == uBuffer.get(1))) {
                savePixel = uBuffer.get(1);
                byte inverted = (byte) ~savePixel;
                try {
                    uBuffer.put(1, inverted);
                    // As above, the probe byte is restored before the copy.
                    if (vBuffer.get(0) == inverted) {
                        uBuffer.put(1, savePixel);
                        uBuffer.position(0);
                        vBuffer.position(0);
                        uBuffer.get(destination.array(), lumaPlaneSize, 1);
                        vBuffer.get(destination.array(), lumaPlaneSize + 1,
                                vBuffer.remaining());
                        index = 9;
                    }
                } catch (ReadOnlyBufferException e) {
                }
                uBuffer.put(1, savePixel);
                uBuffer.rewind();
                vBuffer.rewind();
            }

            // Separate chroma planes: a bulk copy when rows are packed (rowStride1 == width/2),
            // otherwise a row-by-row copy that uses plane 1's row stride for both planes.
            if ((index == 0) && pixelStride == 1) {
                if (rowStride1 == width / 2) {
                    uBuffer.get(destination.array(), lumaPlaneSize, chromaPlaneSize);
                    vBuffer.get(destination.array(), lumaPlaneSize + chromaPlaneSize,
                            chromaPlaneSize);
                } else {
                    ByteBuffer byteBuffer = uBuffer;
                    for (int i = 0; i < height / 2; i++) {
                        byteBuffer.position(i * rowStride1);
                        byteBuffer.get(destination.array(), lumaPlaneSize + i * (width / 2),
                                width / 2);
                    }
                    byteBuffer = vBuffer;
                    for (int i = 0; i < height / 2; i++) {
                        byteBuffer.position(i * rowStride1);
                        byteBuffer.get(destination.array(), lumaPlaneSize + chromaPlaneSize +
                                i * (width / 2), width / 2);
                    }
                }
            } else if (index == 0) {
                // Remaining case, such as pixelStride 2 without shared memory: every chroma sample
                // is gathered into planar U then V, and index stays 0.
                for (int i = 0; i < height / 2; i++)
                    for (int j = 0; j < width / 2; j++) {
                        // Example with pixelStride 2 and rowStride1 320: sample row 1, column 3
                        // reads offset 320+6 = 326 and lands at lumaPlaneSize+83 for width 160
                        // chroma rows.
                        int offset = i * rowStride1 + j * pixelStride;
                        destination.array()[lumaPlaneSize + j + i * (width / 2)] =
                                uBuffer.get(offset);
                        destination.array()[lumaPlaneSize + chromaPlaneSize + j + i * (width / 2)] =
                                vBuffer.get(offset);
                    }
            }

            // Header: a 4-byte little-endian payload size, the layout index, the rotation code
            // 0..3, a 2-byte little-endian width and a 2-byte little-endian height, followed by
            // bufferSize payload bytes.
            byte[] four_bytes = new byte[4];
            // Example: 115200 = 0x1C200 is written as the bytes 00 C2 01 00.
            four_bytes[0] = (byte) (bufferSize);
            four_bytes[1] = (byte) (bufferSize >>> 8);
            four_bytes[2] = (byte) (bufferSize >>> 16);
            four_bytes[3] = (byte) (bufferSize >>> 24);
            try {
                mRemoteVideoSenderStream.write(four_bytes, 0, 4);
                four_bytes[0] = (byte) index;
                four_bytes[1] = (byte) mImageRotation;
                mRemoteVideoSenderStream.write(four_bytes, 0, 2);
                four_bytes[0] = (byte) width;
                four_bytes[1] = (byte) (width >>> 8);
                mRemoteVideoSenderStream.write(four_bytes, 0, 2);
                four_bytes[0] = (byte) height;
                four_bytes[1] = (byte) (height >>> 8);
                mRemoteVideoSenderStream.write(four_bytes, 0, 2);
                mRemoteVideoSenderStream.write(destination.array(), 0, bufferSize);
            } catch (Exception e) {
                // cannot write to FILTER // mssocketreader
                AmsipLog.e(mTag, "Disconnected from filter");
                // Any write failure drops both the stream and the socket so connect() opens a new
                // connection for the next frame. The current frame is lost.
                mRemoteVideoSenderStream = null;
                try {
                    mRemoteVideoSender.close();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                mRemoteVideoSender = null;
            }
        }

        private void privateImageToByteBuffer() {
            // 176*144*12/8 = 38016 bytes: 25344 luma bytes, then two 6336-byte chroma planes
            // ending at 31680 and 38016.
            int bufferSize = 176 * 144 *
                    ImageFormat.getBitsPerPixel(ImageFormat.YUV_420_888) / 8;
            int index = 0;

            // Built once, with luma 20 and both chroma planes 120. It is sent with index 0 as
            // planar data and still carries the current rotation code.
            if (bytesStaticImage == null) {
                bytesStaticImage = new byte[bufferSize];
                for (int j = 0; j < 176 * 144; j++) {
                    bytesStaticImage[j] = 20;
                }
                for (int j = 176 * 144; j < 176 * 144 * 5 / 4; j++) {
                    bytesStaticImage[j] = 120;
                }
                for (int j = 176 * 144 * 5 / 4; j < bufferSize; j++) {
                    bytesStaticImage[j] = 120;
                }
            }

            byte[] four_bytes = new byte[4];
            four_bytes[0] = (byte) (bufferSize);
            four_bytes[1] = (byte) (bufferSize >>> 8);
            four_bytes[2] = (byte) (bufferSize >>> 16);
            four_bytes[3] = (byte) (bufferSize >>> 24);
            try {
                mRemoteVideoSenderStream.write(four_bytes, 0, 4);
                four_bytes[0] = (byte) index;
                four_bytes[1] = (byte) mImageRotation;
                mRemoteVideoSenderStream.write(four_bytes, 0, 2);
                four_bytes[0] = (byte) 176;
                four_bytes[1] = (byte) (176 >>> 8);
                mRemoteVideoSenderStream.write(four_bytes, 0, 2);
                four_bytes[0] = (byte) 144;
                four_bytes[1] = (byte) (144 >>> 8);
                mRemoteVideoSenderStream.write(four_bytes, 0, 2);
                mRemoteVideoSenderStream.write(bytesStaticImage, 0, bufferSize);
            } catch (Exception e) {
                // cannot write to FILTER // mssocketreader
                AmsipLog.e(mTag, "Disconnected from filter");
                mRemoteVideoSenderStream = null;
                try {
                    mRemoteVideoSender.close();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                mRemoteVideoSender = null;
            }

        }


        @Override
        public void run() {
            // Without a connection the frame is dropped, but the image is still closed so its
            // reader slot is freed.
            if (connect() == false) {
                mImage.close();
                return;
            }

            // In privacy mode the camera image is released before sending, so its content is never
            // copied.
            if (mPrivacy == true) {
                mImage.close();
                privateImageToByteBuffer();
                return;
            }

            // The image is closed only after the copy, because its plane buffers are no longer
            // usable once closed.
            imageToByteBuffer(mImage, mReusable_output);
            mImage.close();

        }


    }


    /**
     * Callbacks arrive on the looper of the thread that called openCamera, because openCamera
     * passes a null handler.
     */
    private final CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {

        @Override
        public void onOpened(@NonNull CameraDevice camera) {
            mCameraDevice = camera;
            // startPreview needs mCameraDevice to be set first, and it uses the mImageReader that
            // openCamera created before requesting the device.
            startPreview();
            mCameraOpenCloseLock.release();
            if (null != mTextureView) {
                // Reapplies the transform with the view's real size, because openCamera computed
                // it with the preview size.
                configureTransform(mTextureView.getWidth(), mTextureView.getHeight());
            }
        }

        @Override
        public void onDisconnected(@NonNull CameraDevice camera) {
            // A disconnect or an error closes and clears the device, so startPreview and
            // updatePreview then return without doing anything.
            mCameraOpenCloseLock.release();
            camera.close();
            mCameraDevice = null;
        }

        @Override
        public void onError(@NonNull CameraDevice camera, int errorcode) {
            mCameraOpenCloseLock.release();
            camera.close();
            mCameraDevice = null;
        }
    };

    /**
     * The one thread that runs every ImageSaver in posting order and receives the capture session
     * callbacks.
     */
    private HandlerThread mBackgroundThread;
    private Handler mBackgroundHandler;
    /**
     * Static failure counter for connect(). It logs the first failure and shows an info message
     * after 101 consecutive failures, then starts over; a successful connect does not reset it.
     */
    public static int slow_log;


    /**
     * Camera2 counts as usable only when every camera is above the LEGACY hardware level. An empty
     * camera list counts as supported, and any camera access error counts as unsupported.
     */
    static public boolean isSupported(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return false;
        }

        CameraManager cameraManager =  (CameraManager)context.getSystemService(Context.CAMERA_SERVICE);
        try {
            for (String cameraId : cameraManager.getCameraIdList()) {
                CameraCharacteristics characteristics =
                        cameraManager.getCameraCharacteristics(cameraId);
                if (characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL).intValue() ==
                        CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
                    AmsipLog.d(mTag, "not supported [camera2]");
                    return false;
                }
            }
        } catch (AndroidException e) {
            AmsipLog.e(mTag, "Camera access exception: " + e);
            return false;
        }
        AmsipLog.d(mTag, "supported [camera2]");
        return true;
    }

    /**
     * Continuous video autofocus is set only when the camera lists it; otherwise the builder keeps
     * the template's focus mode.
     */
    private void chooseFocusMode(CaptureRequest.Builder builder) {
        int[] availableAutoFocusModeList =
                mCurrentCameraCharacteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        for (int mode : availableAutoFocusModeList) {
            if (mode == CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO) {
                builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
                AmsipLog.d(mTag, "Using continuous video auto-focus.");
                return;
            }
        }
        AmsipLog.d(mTag, "Auto-focus is not available.");
    }

    /**
     * Optical stabilization is preferred and turns digital video stabilization off. Otherwise
     * digital stabilization is turned on with optical off, so the two are never requested
     * together.
     */
    private void chooseStabilizationMode(CaptureRequest.Builder builder) {
        final int[] availableOpticalStabilization =
                mCurrentCameraCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION);
        if (availableOpticalStabilization != null) {
            for (int mode : availableOpticalStabilization) {
                if (mode == CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_ON) {
                    builder.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE, CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_ON);
                    builder.set(
                            CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_OFF);
                    AmsipLog.d(mTag, "Using optical stabilization.");
                    return;
                }
            }
        }

        // If no optical mode is available, try software.
        final int[] availableVideoStabilization =
                mCurrentCameraCharacteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES);

        for (int mode : availableVideoStabilization) {
            if (mode == CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON) {
                builder.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON);
                builder.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE, CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_OFF);
                AmsipLog.d(mTag, "Using video stabilization.");
                return;
            }
        }
        AmsipLog.d(mTag, "Stabilization not available.");
    }

    /**
     * A transform is built only for display rotations 90 and 270; for 0 and 180 the identity
     * matrix is set.
     */
    private void configureTransform(int viewWidth, int viewHeight) {
        Activity activity = fragment.getActivity();
        if (null == mTextureView || null == mPreviewSize || null == activity) {
            return;
        }
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        AmsipLog.d(mTag, "configureTransform" +
                ": [rotation=" + rotation +
                "] [mPreviewSize=" + mPreviewSize.toString() +
                "]");
        Matrix matrix = new Matrix();
        RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
        // Width and height are swapped because at these rotations the camera buffer is shown
        // sideways; for example, a 320x240 preview gives a 240x320 rect.
        RectF bufferRect = new RectF(0, 0, mPreviewSize.getHeight(), mPreviewSize.getWidth());
        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();
        if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
            // Scaling by the larger ratio makes the preview fill the view and crop the excess
            // instead of leaving bars.
            float scale = Math.max((float) viewHeight / mPreviewSize.getHeight(),
                    (float) viewWidth / mPreviewSize.getWidth());
            matrix.postScale(scale, scale, centerX, centerY);
            // ROTATION_90 (value 1) gives -90 degrees, and ROTATION_270 (value 3) gives 90
            // degrees.
            matrix.postRotate(90 * (rotation - 2), centerX, centerY);
        }
        mTextureView.setTransform(matrix);
    }

    /**
     * Closes the session before the device. It waits for a permit from mCameraOpenCloseLock and
     * turns an interruption into a RuntimeException.
     */
    private void closeCamera() {
        try {
            mCameraOpenCloseLock.acquire();
            closePreviewSession();
            if (null != mCameraDevice) {
                mCameraDevice.close();
                mCameraDevice = null;
            }
        } catch (InterruptedException e) {
            throw new RuntimeException(
                    "Interrupted while trying to lock camera closing.");
        } finally {
            mCameraOpenCloseLock.release();
        }
    }

    private void closePreviewSession() {
        if (mPreviewSession != null) {
            mPreviewSession.close();
            mPreviewSession = null;
        }
    }

    /**
     * Returns true only when both the socket and its output stream exist, opening either one as
     * needed. If the stream cannot be obtained, the socket is closed so the next call starts over.
     */
    private boolean connect() {
        if (mRemoteVideoSender == null) {
            try {
                mRemoteVideoSender = new Socket(
                        InetAddress.getByName("127.0.0.1"), AmsipServiceBase.mMssocketreader_videoport);
            } catch (IOException e) {
                if (slow_log == 0)
                    AmsipLog.e(mTag, "cannot connect to graph // video is probably not started");
                slow_log++;
                if (slow_log > 100) {
                    if (fragment != null) fragment.displayInfoMessage(0);
                    slow_log = 0;
                }
                mRemoteVideoSender = null;
            }
        }
        if (mRemoteVideoSender == null) {
            return false;
        }
        if (mRemoteVideoSenderStream != null) return true;
        try {
            mRemoteVideoSenderStream = mRemoteVideoSender.getOutputStream();
        } catch (IOException e) {
            e.printStackTrace();
            mRemoteVideoSenderStream = null;
            try {
                mRemoteVideoSender.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            mRemoteVideoSender = null;
            return false;
        }

        return true;
    }

    /**
     * Set by findCaptureFormat. openCamera reads its size, and setUpCaptureRequestBuilder reads
     * its fps range.
     */
    private CameraEnumerationAndroid.CaptureFormat captureFormat;
    private int fpsUnitFactor;

    /**
     * Chooses the supported fps range and size closest to the request using the
     * CameraEnumerationAndroid helpers. If either list is empty, captureFormat is left as it was.
     */
    private void findCaptureFormat(int width, int height, int framerate) {
        AmsipLog.d(mTag, "findCaptureFormat: [" + width + "x" + height + ":" + framerate + "]");

        final android.util.Range[] fpsRanges =
                mCurrentCameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
        // The same factor later divides the chosen range bounds in setUpCaptureRequestBuilder, so
        // both values come from this one call.
        fpsUnitFactor = Camera2Enumerator.getFpsUnitFactor(fpsRanges);
        AmsipLog.d(mTag, "fpsUnitFactor: " + fpsUnitFactor);
        final List<CameraEnumerationAndroid.CaptureFormat.FramerateRange> framerateRanges =
                Camera2Enumerator.convertFramerates(fpsRanges, fpsUnitFactor);
        final List<com.beldanix.webrtc.Size> sizes = Camera2Enumerator.getSupportedSizes(mCurrentCameraCharacteristics);
        AmsipLog.d(mTag, "Available preview sizes: " + sizes);
        AmsipLog.d(mTag, "Available fps ranges: " + framerateRanges);

        if (framerateRanges.isEmpty() || sizes.isEmpty()) {
            AmsipLog.d(mTag, "No supported capture formats.");
            return;
        }

        final CameraEnumerationAndroid.CaptureFormat.FramerateRange bestFpsRange =
                CameraEnumerationAndroid.getClosestSupportedFramerateRange(framerateRanges, framerate);

        final com.beldanix.webrtc.Size bestSize = CameraEnumerationAndroid.getClosestSupportedSize(sizes, width, height);

        captureFormat =
                new CameraEnumerationAndroid.CaptureFormat(bestSize.width, bestSize.height, bestFpsRange);
        AmsipLog.d(mTag, "Using capture format: " + captureFormat);
    }

    /**
     * Set in openCamera and onConfigurationChanged from the current camera's characteristics.
     */
    private int sensorOrientation;
    public int deviceOrientation;

    /**
     * Returns degrees, but stores the raw Surface.ROTATION_* constant (0..3) in deviceOrientation,
     * which the logs print.
     */
    private int getDeviceOrientation() {
        deviceOrientation = fragment.getActivity().getWindowManager().getDefaultDisplay().getRotation();
        switch (deviceOrientation) {
            case Surface.ROTATION_0:
                return 0;
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * Set in openCamera and decides the sign of the device rotation in getFrameOrientation.
     */
    private boolean isCameraFrontFacing;

    /**
     * Device rotation is counted the other way for back cameras. Example: a back sensor at 90 with
     * the device at 90 gives (90+270)%360 = 0, and a front sensor at 270 with the device at 0
     * gives 270.
     */
    private int getFrameOrientation() {
        int rotation = getDeviceOrientation();
        if (!isCameraFrontFacing) {
            rotation = 360 - rotation;
        }
        return (sensorOrientation + rotation) % 360;
    }

    private boolean mUseFrontFacingCamera;
    /**
     * A permit is taken in closeCamera and released there and by every device state callback.
     */
    private final Semaphore mCameraOpenCloseLock = new Semaphore(1);

    /**
     * The listener is attached in onResume only when the surface is not yet available. It then
     * opens the camera with the facing chosen in onResume.
     */
    public void onViewCreated(VideoCamera2Preview textureView) {
        mTextureView = textureView;
        mSurfaceTextureListener = new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
                openCamera(mUseFrontFacingCamera);
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
                configureTransform(width, height);
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
                // Returning true lets the TextureView release the SurfaceTexture itself.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture texture) {

            }

        };
    }

    /**
     * Must run before frames arrive, because the reader listener posts to mBackgroundHandler.
     */
    private void startBackgroundThread() {
        mBackgroundThread = new HandlerThread("CameraBackground");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
    }

    private void stopBackgroundThread() {
        if (mBackgroundThread == null) {
            return;
        }
        // quitSafely lets ImageSavers that are already queued finish before join returns. The
        // handler fields are cleared only after a successful join.
        mBackgroundThread.quitSafely();
        try {
            mBackgroundThread.join();
            mBackgroundThread = null;
            mBackgroundHandler = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rotation code sent in every frame header: 0, 1, 2 and 3 stand for frame orientations of 0,
     * 90, 180 and 270 degrees.
     */
    private int mImageRotation;

    @SuppressLint("MissingPermission")
    public boolean openCamera(boolean use_front_facing_camera) {
        CameraManager manager = (CameraManager) fragment.getActivity().getSystemService(Context.CAMERA_SERVICE);
        try {
            String camera_selected = null;

            String[] cameraIdList = manager.getCameraIdList();
            mCurrentCameraId = -1;
            int cameraIndex = 0;
            for (String cameraId : cameraIdList) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
                // Incremented before the facing test, so the index counts every listed camera.
                cameraIndex++;
                // Skips cameras whose facing differs. Any camera not reported as
                // LENS_FACING_FRONT, including external ones, counts as back-facing.
                if ( ((characteristics.get(CameraCharacteristics.LENS_FACING).intValue() == CameraMetadata.LENS_FACING_FRONT) && (use_front_facing_camera == false)) ||
                     ((characteristics.get(CameraCharacteristics.LENS_FACING).intValue() != CameraMetadata.LENS_FACING_FRONT) && (use_front_facing_camera == true))
                   ) {
                    continue;
                }
                mCurrentCameraId = cameraIndex;
                mCurrentCameraCharacteristics = characteristics;
                isCameraFrontFacing = characteristics.get(CameraCharacteristics.LENS_FACING).intValue() ==
                        CameraMetadata.LENS_FACING_FRONT;
                StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                AmsipLog.w(mTag, map.toString());
                // only a camera with YUV_420_888 output can be used
                if (map.isOutputSupportedFor(ImageFormat.YUV_420_888)) {
                    camera_selected = cameraId;
                    break;
                }
            }

            if (camera_selected == null) {
                return false;
            }

            // The frame rate falls back to 24 when there is no account or key_video_fps does not
            // parse.
            int fps = 24;
            String mSizeVideo_vdefault;
            AmsipServiceBase mService = AmsipServiceBase.getService();
            if (mService != null) {
                AmsipAccount account = mService.getAccount();
                if (account != null) {
                    mSizeVideo_vdefault = account.key_video_size;
                    try {
                        fps = Integer.parseInt(account.key_video_fps);
                    } catch (Exception ignored) {
                    }
                } else {
                    mSizeVideo_vdefault = "default";
                }
            } else
                mSizeVideo_vdefault = "default";
            // null, "0", "1", "default" and "normal" all request 320x240. Any value not listed
            // calls no findCaptureFormat, which leaves captureFormat from an earlier call.
            if ((mSizeVideo_vdefault == null) || (mSizeVideo_vdefault.compareToIgnoreCase("0") == 0) || (mSizeVideo_vdefault.compareToIgnoreCase("1") == 0) || (mSizeVideo_vdefault.compareToIgnoreCase("default") == 0)) {
                // default
                findCaptureFormat(320, 240, fps);
            } else if (mSizeVideo_vdefault.compareToIgnoreCase("small") == 0) {
                findCaptureFormat(240, 160, fps);
            } else if (mSizeVideo_vdefault.compareToIgnoreCase("normal") == 0) {
                findCaptureFormat(320, 240, fps);
            } else if (mSizeVideo_vdefault.compareToIgnoreCase("large") == 0) {
                findCaptureFormat(640, 480, fps);
            } else if (mSizeVideo_vdefault.compareToIgnoreCase("hd") == 0) {
                findCaptureFormat(1280, 720, fps);
            }
            mPreviewSize = new Size(captureFormat.width, captureFormat.height);
            // Landscape uses the width:height ratio and portrait the swapped ratio, matching the
            // sideways transform.
            if (fragment.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                mTextureView.setAspectRatio(mPreviewSize.getWidth(), mPreviewSize.getHeight());
            } else {
                mTextureView.setAspectRatio(mPreviewSize.getHeight(), mPreviewSize.getWidth());
            }

            sensorOrientation = mCurrentCameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            int rotation = getFrameOrientation();
            switch (rotation) {
                case 0:
                    mImageRotation = 0;
                    break;
                case 90:
                    mImageRotation = 1;
                    break;
                case 180:
                    mImageRotation = 2;
                    break;
                case 270:
                    mImageRotation = 3;
                    break;
            }
            AmsipLog.d(mTag, "opencamera: [sensor_orientation=" + sensorOrientation +
                    "] [device_orientation=" + deviceOrientation +
                    "] [mImageRotation=" + mImageRotation +
                    "] [" + mPreviewSize.getWidth() + "x" + mPreviewSize.getHeight() + "]");

            // Uses the preview size as the view size; onOpened reapplies the transform with the
            // view's actual size.
            configureTransform(mPreviewSize.getWidth(), mPreviewSize.getHeight());


            //Create the image reader and the surface
            mImageReader =
                    ImageReader.newInstance(mPreviewSize.getWidth(), mPreviewSize.getHeight(),
                            ImageFormat.YUV_420_888, 4);//number of images that can be acquired maximum

            // With a null handler, frames are delivered on the calling thread's looper. The reader
            // must exist before the device opens, because startPreview adds its surface.
            mImageReader.setOnImageAvailableListener(mOnImageAvailableListener, null);

            // Opening completes asynchronously, and onOpened then starts the preview.
            manager.openCamera(camera_selected, mStateCallback, null);

            return true;
        } catch (CameraAccessException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Counts every camera id regardless of facing or format. On an access error it returns the
     * count reached so far.
     */
    public int buildCameraList() {
        cameraCount = 0;
        CameraManager manager = (CameraManager) fragment.getActivity().getSystemService(Context.CAMERA_SERVICE);
        try {
            for (String cameraId : manager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
                StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                AmsipLog.w(mTag, map.toString());
                cameraCount++;
            }
            return cameraCount;
        } catch (CameraAccessException e) {
            e.printStackTrace();
            return cameraCount;
        }
    }

    /**
     * The camera is closed first so no new frames target the reader, then the thread ends once
     * its queued frames are sent, and only then are the reader and the socket released.
     */
    public void onPause() {
        closeCamera();
        stopBackgroundThread();
        if (null != mImageReader) {
            mImageReader.close();
            mImageReader = null;
        }
        releaseressource();
    }

    /**
     * The background thread starts first, so the capture session and frame posting have a handler.
     */
    public void onResume(boolean use_front_facing_camera) {
        startBackgroundThread();
        mUseFrontFacingCamera = use_front_facing_camera;
        if (mTextureView.isAvailable()) {
            openCamera(mUseFrontFacingCamera);
        } else {
            mTextureView.setSurfaceTextureListener(mSurfaceTextureListener);
        }
    }

    /**
     * Clears the stream and closes the socket; the next connect() reopens both.
     */
    public void releaseressource() {
        mRemoteVideoSenderStream = null;
        if (mRemoteVideoSender != null) {
            try {
                mRemoteVideoSender.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mRemoteVideoSender = null;
        }
    }

    /**
     * Needs the device, an available texture and a preview size, and returns quietly otherwise.
     * Any previous session is closed first before a new one is created.
     */
    private void startPreview() {
        if (null == mCameraDevice || !mTextureView.isAvailable() || null == mPreviewSize) {
            return;
        }
        try {

            closePreviewSession();
            SurfaceTexture texture = mTextureView.getSurfaceTexture();
            texture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
            // TEMPLATE_RECORD with both the preview surface and the reader surface as targets, so
            // every frame reaches both; the session has to list both surfaces as well.
            mPreviewBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            Surface previewSurface = new Surface(texture);
            mPreviewBuilder.addTarget(previewSurface);

            //add surface of the image reader
            mPreviewBuilder.addTarget(mImageReader.getSurface());


            //create the capture session for reader and target surface
            mCameraDevice.createCaptureSession(Arrays.asList(previewSurface, mImageReader.getSurface()),
                    new CameraCaptureSession.StateCallback() {

                        @Override
                        public void onConfigured(@NonNull CameraCaptureSession cameraCaptureSession) {
                            // Runs on mBackgroundHandler. The session is stored before
                            // updatePreview uses it.
                            mPreviewSession = cameraCaptureSession;
                            updatePreview();


                        }

                        @Override
                        public void onConfigureFailed(@NonNull CameraCaptureSession cameraCaptureSession) {
                            Activity activity = fragment.getActivity();
                            if (null != activity) {
                                Toast.makeText(activity, "Failed", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }, mBackgroundHandler
            );
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets a repeating request with no capture callback, so frames keep flowing until the session
     * or the device closes.
     */
    private void updatePreview() {
        if (null == mCameraDevice) {
            return;
        }
        try {
            setUpCaptureRequestBuilder(mPreviewBuilder);
            mPreviewSession.setRepeatingRequest(mPreviewBuilder.build(), null, mBackgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Bounds are divided by fpsUnitFactor. For example, a factor of 1000 turns a stored range of
     * 15000 to 30000 into 15 to 30 frames per second.
     */
    private void setUpCaptureRequestBuilder(CaptureRequest.Builder builder) {
        builder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
        // Set frame rate range and auto exposure mode.
        mPreviewBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE,
                new Range<Integer>(captureFormat.framerate.min / fpsUnitFactor,
                        captureFormat.framerate.max / fpsUnitFactor));
        mPreviewBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
        // With the AE lock off, exposure keeps adapting to the scene.
        mPreviewBuilder.set(CaptureRequest.CONTROL_AE_LOCK, false);
        chooseStabilizationMode(mPreviewBuilder);
        chooseFocusMode(mPreviewBuilder);
    }

    /**
     * Recomputes the aspect ratio and the header rotation code without reopening the camera or
     * restarting the preview, and frames sent afterwards carry the new code. It needs openCamera
     * to have set mPreviewSize and mCurrentCameraCharacteristics.
     */
    public void onConfigurationChanged() {
        if (fragment.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mTextureView.setAspectRatio(mPreviewSize.getWidth(), mPreviewSize.getHeight());
        } else {
            mTextureView.setAspectRatio(mPreviewSize.getHeight(), mPreviewSize.getWidth());
        }
//Don't recall camera, don't restart preview
        sensorOrientation = mCurrentCameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        int rotation = getFrameOrientation();
        switch (rotation) {
            case 0:
                mImageRotation = 0;
                break;
            case 90:
                mImageRotation = 1;
                break;
            case 180:
                mImageRotation = 2;
                break;
            case 270:
                mImageRotation = 3;
                break;
        }
        AmsipLog.d(mTag, "opencamera: [sensor_orientation=" + sensorOrientation +
                "] [device_orientation=" + deviceOrientation +
                "] [mImageRotation=" + mImageRotation +
                "] [" + mPreviewSize.getWidth() + "x" + mPreviewSize.getHeight() + "]");
    }


    /**
     * Read by ImageSaver.run on the background thread for each frame.
     */
    private boolean mPrivacy;

    /**
     * Takes effect from the next frame that reaches ImageSaver.run.
     */
    public void setPrivacyMode(boolean enabled) {
        mPrivacy = enabled;
    }
}
