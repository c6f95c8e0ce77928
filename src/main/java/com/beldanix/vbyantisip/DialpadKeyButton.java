package com.beldanix.vbyantisip;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * One dialpad key. Besides the usual click and long click, it tells its OnPressedListener when it
 * goes down (true) and comes up again (false), from setPressed, so a digit can be typed on
 * press-down.
 */
public class DialpadKeyButton extends FrameLayout {

    public interface OnPressedListener {
        void onPressed(View view, boolean pressed);
    }

    private OnPressedListener mOnPressedListener;

    public DialpadKeyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPressedListener(OnPressedListener onPressedListener) {
        mOnPressedListener = onPressedListener;
    }

    @Override
    public void setPressed(boolean pressed) {
        // Only a change is reported: setPressed may be called again with the same state.
        boolean changed = pressed != isPressed();
        super.setPressed(pressed);
        if (changed && mOnPressedListener != null) {
            mOnPressedListener.onPressed(this, pressed);
        }
    }
}
