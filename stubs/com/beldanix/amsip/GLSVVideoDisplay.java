/*
 * Stand-in for the outside SIP/media SDK (not available): the remote video view. There is no
 * renderer here: the view is one plain colour, and it tells its listener when remote video RTP
 * arrives (AmsipTask calls onRemoteVideo).
 */
package com.beldanix.amsip;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class GLSVVideoDisplay extends View {
    public interface ImageReadyListener {
        void onImageReady(boolean decoded);
    }

    private static GLSVVideoDisplay sActive;
    private ImageReadyListener mListener;

    public GLSVVideoDisplay(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.DKGRAY);
        sActive = this;
    }

    public void setImageReadyListener(ImageReadyListener listener) {
        mListener = listener;
    }

    public void onPauseVideoDisplay() {
        if (sActive == this) {
            sActive = null;
        }
    }

    /** A remote video packet arrived (any thread). */
    static void onRemoteVideo() {
        final GLSVVideoDisplay view = sActive;
        if (view != null && view.mListener != null) {
            view.post(() -> {
                if (view.mListener != null) {
                    view.mListener.onImageReady(true);
                }
            });
        }
    }
}
