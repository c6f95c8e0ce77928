/*
 * Stand-in for the outside SIP/media SDK (not available): the local camera preview, a SurfaceView
 * that gives the camera its holder and preview callback (with buffers) and starts the preview once
 * its surface exists.
 */
package com.beldanix.amsip;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class VideoCameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private Camera mCamera;
    private Camera.PreviewCallback mPreviewCallback;
    private boolean mSurfaceActive;
    private int mRotation;

    public VideoCameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public void setCamera(Camera camera) {
        if (mCamera != null && mCamera != camera) {
            mCamera.setPreviewCallbackWithBuffer(null);
            mCamera.stopPreview();
        }
        mCamera = camera;
        if (camera != null && mSurfaceActive) {
            startPreview();
        }
    }

    public void switchCamera(Camera camera) {
        setCamera(camera);
    }

    public boolean hasActiveSurface() {
        return mSurfaceActive;
    }

    public void setPreviewCallback(Camera.PreviewCallback callback) {
        mPreviewCallback = callback;
    }

    public void setRotateValue(int degrees) {
        mRotation = degrees;
        if (mCamera != null) {
            mCamera.setDisplayOrientation(degrees);
        }
    }

    private void startPreview() {
        try {
            mCamera.setPreviewDisplay(getHolder());
            mCamera.setDisplayOrientation(mRotation);
            Camera.Size size = mCamera.getParameters().getPreviewSize();
            int length = size == null ? 640 * 480 * 3 / 2 : size.width * size.height * 3 / 2;
            for (int i = 0; i < 3; i++) {
                mCamera.addCallbackBuffer(new byte[length]);
            }
            mCamera.setPreviewCallbackWithBuffer(mPreviewCallback);
            mCamera.startPreview();
        } catch (Exception e) {
            AmsipLog.e("VideoCameraPreview", "camera preview failed", e);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceActive = true;
        if (mCamera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceActive = false;
        if (mCamera != null) {
            mCamera.stopPreview();
        }
    }
}
