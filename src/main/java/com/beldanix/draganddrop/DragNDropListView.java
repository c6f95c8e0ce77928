/*
 * A ListView that lets the user drag a row by pressing in its right-hand fifth. A snapshot of the
 * row is shown in a separate untouchable window that follows the finger vertically, and on release
 * the start and end adapter positions go to the drop listener. onTouchEvent drives startDrag, then
 * drag for each move, then stopDrag. mDragView holds the single overlay, which exists only between
 * start and stop. Touches outside drag mode get the normal ListView handling.
 */
package com.beldanix.draganddrop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;

public class DragNDropListView extends ListView {

    /**
     * Subtracted from the touch y to place the overlay; it combines the finger's offset inside the
     * row with the list's on-screen top.
     */
    private int mDragPointOffset;

    private ImageView mDragView;

    private boolean mDragMode;

    /**
     * The adapter position under the finger when the drag began, or INVALID_POSITION.
     */
    private int mStartPosition;

    private DragListener mDragListener;

    private DropListener mDropListener;

    public DragNDropListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        final int x = (int) ev.getX();
        final int y = (int) ev.getY();

        // dragging is started from the right fifth of the row
        if (action == MotionEvent.ACTION_DOWN && x > getWidth() * 4 / 5)
            mDragMode = true;

        // Without drag mode, scrolling and clicks are left to ListView. For example, in a 500 px
        // wide list only a press at x > 400 enters drag mode.
        if (!mDragMode)
            return super.onTouchEvent(ev);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mStartPosition = pointToPosition(x, y);
                if (mStartPosition != INVALID_POSITION) {
                    // getChildAt counts only visible children, so the adapter position is
                    // converted to a child index.
                    final int mItemPosition = mStartPosition - getFirstVisiblePosition();
                    mDragPointOffset = y - getChildAt(mItemPosition).getTop();
                    // Worked example: the list top is at screen y 200, the row top at 100, and the
                    // touch at y 130. The offset becomes 30 - 200 = -170, so the overlay sits at
                    // 130 + 170 = 300, the row's screen top, and keeps that finger-to-row gap
                    // while moving.
                    mDragPointOffset -= ((int) ev.getRawY()) - y;
                    startDrag(mItemPosition, y);
                    drag(0, y);
                } else {
                    // The press landed outside any row, so there is nothing to drag and drag mode
                    // ends.
                    mDragMode = false;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // x stays 0, so the overlay follows the finger only vertically.
                drag(0, y);
                break;

            case MotionEvent.ACTION_UP:
            // Any other action, such as a cancel, also ends the drag.
            default:
                mDragMode = false;
                final int endPosition = pointToPosition(x, y);
                stopDrag(mStartPosition - getFirstVisiblePosition());
                // A release outside any row reports no drop.
                if (mDropListener != null && mStartPosition != 
                        INVALID_POSITION && endPosition != INVALID_POSITION)
                    mDropListener.onDrop(mStartPosition, endPosition);
                break;
        }

        // Every event is consumed while dragging, so the list does not scroll under the finger.
        return true;
    }

    private void drag(int x, int y) {
        if (mDragView != null) {
            final WindowManager.LayoutParams mLayoutParams = (WindowManager.LayoutParams) mDragView.getLayoutParams();
            mLayoutParams.x = x;
            mLayoutParams.y = y - mDragPointOffset;

            final WindowManager mWindowManager =
                    (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);

            mWindowManager.updateViewLayout(mDragView, mLayoutParams);

            if (mDragListener != null)
                mDragListener.onDrag(x, y, null);
        }
    }

    private void startDrag(int itemIndex, int y) {
        // Clears any overlay left from an earlier drag, so only one window exists at a time.
        stopDrag(itemIndex);

        final View itemView = getChildAt(itemIndex);
        if (itemView == null)
            return;

        itemView.setDrawingCacheEnabled(true);

        if (mDragListener != null)
            mDragListener.onStartDrag(itemView);

        // A copy of the drawing cache, so the overlay owns its bitmap; the start listener has
        // already run before this copy.
        final Bitmap bm = Bitmap.createBitmap(itemView.getDrawingCache());

        final WindowManager.LayoutParams mLayoutParams = new WindowManager.LayoutParams();
        mLayoutParams.gravity = Gravity.TOP;
        mLayoutParams.x = 0;
        mLayoutParams.y = y - mDragPointOffset;
        mLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        mLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        // The window is not touchable, so the finger's events keep reaching the list beneath. It
        // is laid out in screen coordinates to match the raw-y based offset.
        mLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        mLayoutParams.format = PixelFormat.TRANSLUCENT;
        mLayoutParams.windowAnimations = 0;

        final Context context = getContext();
        final ImageView mImageView = new ImageView(context);

        mImageView.setImageBitmap(bm);

        final WindowManager mWindowManager =
                (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        mWindowManager.addView(mImageView, mLayoutParams);

        mDragView = mImageView;
    }

    private void stopDrag(int itemIndex) {
        if (mDragView != null) {
            if (mDragListener != null)
                mDragListener.onStopDrag(getChildAt(itemIndex));

            // The overlay is hidden, removed from the window manager and stripped of its image
            // before the reference is dropped.
            mDragView.setVisibility(GONE);

            final WindowManager mWindowManager =
                    (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);

            mWindowManager.removeView(mDragView);
            mDragView.setImageDrawable(null);
            mDragView = null;
        }
    }

    public void setDragListener(DragListener l) {
        mDragListener = l;
    }

    public void setDropListener(DropListener l) {
        mDropListener = l;
    }
}
