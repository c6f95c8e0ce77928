/*
 * A TextureView that, once given an aspect ratio, measures itself to the largest size of that
 * ratio that fits the space offered, and otherwise takes the full offered size.
 */
package com.beldanix.vbyantisip;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;

import com.beldanix.amsip.AmsipLog;

public class VideoCamera2Preview extends TextureView {
    private static final String mTag = "VideoCamera2Preview";
    private int mRatioWidth = 0;
    private int mRatioHeight = 0;

    public VideoCamera2Preview(Context context) {
        this(context, null);
    }

    public VideoCamera2Preview(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoCamera2Preview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        // A zero in either part means no ratio is set.
        if (0 == mRatioWidth || 0 == mRatioHeight) {
            setMeasuredDimension(width, height);
            AmsipLog.d(mTag, "[dimension=" + width + "x" + height + "]");
        } else {
            // Width is the limit when it is narrower than the ratio needs. Example: 4:3 in a
            // 1080x1920 space gives 1080 < 1920*4/3 = 2560, so the view measures 1080x810.
            if (width < height * mRatioWidth / mRatioHeight) {
                setMeasuredDimension(width, width * mRatioHeight / mRatioWidth);
                AmsipLog.d(mTag, "[dimension=" + width + "x" + width * mRatioHeight / mRatioWidth + "]");
            } else {
                setMeasuredDimension(height * mRatioWidth / mRatioHeight, height);
                AmsipLog.d(mTag, "[dimension=" + height * mRatioWidth / mRatioHeight + "x" + height + "]");
            }
        }
    }

    /**
     * A zero in either part clears the ratio; requestLayout makes onMeasure apply the change.
     */
    public void setAspectRatio(int width, int height) {
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Size cannot be negative.");
        }
        mRatioWidth = width;
        mRatioHeight = height;
        AmsipLog.d(mTag, "[ratio=" + mRatioWidth + "x" + mRatioHeight + "]");
        requestLayout();
    }

}
