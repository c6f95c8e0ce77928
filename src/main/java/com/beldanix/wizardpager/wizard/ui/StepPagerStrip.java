/*
 * Draws mPageCount equal segments in a row, each coloured by where it stands relative to
 * mCurrentPage. Both setters redraw through invalidate. Drawing and touch share segmentWidth, so
 * the segment a tap reports is the one drawn under it. The host sets the count and current page
 * and receives taps through OnPageSelectedListener.
 */
package com.beldanix.wizardpager.wizard.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.beldanix.vbyantisip.R;

/**
 * The wizard's step indicator: one segment per step, the steps done, the current one and the ones
 * to come in their own colours (the current review step in the "last tab" colour). A tap reports
 * the step under the finger.
 */
public class StepPagerStrip extends View {
    public interface OnPageSelectedListener {
        void onPageStripSelected(int position);
    }

    private int mPageCount;
    private int mCurrentPage;
    private OnPageSelectedListener mOnPageSelectedListener;

    /**
     * The gap is 4 dp, converted to pixels with the screen density.
     */
    private final float mGap;
    private final Paint mPreviousPaint = new Paint();
    private final Paint mSelectedPaint = new Paint();
    private final Paint mSelectedLastPaint = new Paint();
    private final Paint mNextPaint = new Paint();

    public StepPagerStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGap = 4 * getResources().getDisplayMetrics().density;
        mPreviousPaint.setColor(getResources().getColor(R.color.step_pager_previous_tab_color));
        mSelectedPaint.setColor(getResources().getColor(R.color.step_pager_selected_tab_color));
        mSelectedLastPaint.setColor(getResources().getColor(R.color.step_pager_selected_last_tab_color));
        mNextPaint.setColor(getResources().getColor(R.color.step_pager_next_tab_color));
    }

    public void setOnPageSelectedListener(OnPageSelectedListener onPageSelectedListener) {
        mOnPageSelectedListener = onPageSelectedListener;
    }

    public void setPageCount(int count) {
        mPageCount = count;
        invalidate();
    }

    public void setCurrentPage(int currentPage) {
        mCurrentPage = currentPage;
        invalidate();
    }

    private float segmentWidth() {
        // One gap is added to the inner width before dividing, so the last segment's trailing gap
        // falls past the right padding. For example: inner width 400, gap 8, four pages gives a
        // width of 102. Each bar is 94 wide, and the last one ends at 3 × 102 + 94 = 400.
        return (getWidth() - getPaddingLeft() - getPaddingRight() + mGap) / mPageCount;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no pages nothing is drawn, and segmentWidth is never divided by zero.
        if (mPageCount == 0) {
            return;
        }
        float width = segmentWidth();
        for (int i = 0; i < mPageCount; i++) {
            Paint paint;
            if (i < mCurrentPage) {
                paint = mPreviousPaint;
            } else if (i > mCurrentPage) {
                paint = mNextPaint;
            } else {
                // The current step takes the "last" colour only when it is the final segment. If
                // mCurrentPage is at or beyond mPageCount, every segment gets the previous colour.
                paint = (i == mPageCount - 1) ? mSelectedLastPaint : mSelectedPaint;
            }
            float left = getPaddingLeft() + i * width;
            canvas.drawRect(left, getPaddingTop(), left + width - mGap,
                    getHeight() - getPaddingBottom(), paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            if (mOnPageSelectedListener != null && mPageCount > 0) {
                // A tap in a gap counts as the segment to its left. For example, an offset of 250
                // with a width of 102 gives 2. Taps in the padding can fall outside the range, so
                // the result is clamped to 0 through count minus 1.
                int position = (int) ((event.getX() - getPaddingLeft()) / segmentWidth());
                mOnPageSelectedListener.onPageStripSelected(Math.max(0, Math.min(mPageCount - 1, position)));
            }
            // Called on every up, so the view's click listeners and accessibility click events
            // also fire for a tap.
            performClick();
        }
        // Takes every event, including the down, so that the view receives the rest of the gesture
        // and sees the ACTION_UP.
        return true;
    }
}
