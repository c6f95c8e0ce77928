/*
 * Stand-in for the Crossfader library (com.mikepenz:crossfader), which is not served: only the
 * members ActivityMain calls. build() replaces the content view in its parent by a
 * CrossFadeSlidingPaneLayout. Its left pane stacks the first view (wide, e.g. the drawer) and the
 * second view (narrow, e.g. the mini drawer); the content lies on the right, leaving the second
 * view's width uncovered. Sliding the content open fades the first view in and the second out.
 */
package com.mikepenz.crossfader;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.slidingpanelayout.widget.SlidingPaneLayout;

import com.mikepenz.crossfader.view.CrossFadeSlidingPaneLayout;

public class Crossfader<T extends CrossFadeSlidingPaneLayout> {
    private static final String BUNDLE_CROSS_FADED = "bundle_crossfader_crossfaded";

    private View mContent;
    private View mFirst;
    private int mFirstWidth;
    private View mSecond;
    private int mSecondWidth;
    private Bundle mSavedInstance;
    private SlidingPaneLayout.PanelSlideListener mPanelSlideListener;
    private T mCrossFadeSlidingPaneLayout;

    public Crossfader() {
    }

    public Crossfader<T> withContent(View content) {
        mContent = content;
        return this;
    }

    public Crossfader<T> withFirst(View first, int width) {
        mFirst = first;
        mFirstWidth = width;
        return this;
    }

    public Crossfader<T> withSecond(View second, int width) {
        mSecond = second;
        mSecondWidth = width;
        return this;
    }

    public Crossfader<T> withSavedInstance(Bundle savedInstance) {
        mSavedInstance = savedInstance;
        return this;
    }

    public Crossfader<T> withPanelSlideListener(SlidingPaneLayout.PanelSlideListener panelSlideListener) {
        mPanelSlideListener = panelSlideListener;
        return this;
    }

    @SuppressWarnings("unchecked")
    public Crossfader<T> build() {
        ViewGroup parent = (ViewGroup) mContent.getParent();
        int index = parent.indexOfChild(mContent);
        ViewGroup.LayoutParams contentParams = mContent.getLayoutParams();
        parent.removeView(mContent);

        mCrossFadeSlidingPaneLayout = (T) new CrossFadeSlidingPaneLayout(mContent.getContext());

        FrameLayout left = new FrameLayout(mContent.getContext());
        left.addView(mFirst, new FrameLayout.LayoutParams(mFirstWidth, ViewGroup.LayoutParams.MATCH_PARENT));
        left.addView(mSecond, new FrameLayout.LayoutParams(mSecondWidth, ViewGroup.LayoutParams.MATCH_PARENT));
        mCrossFadeSlidingPaneLayout.addView(left,
                new SlidingPaneLayout.LayoutParams(mFirstWidth, ViewGroup.LayoutParams.MATCH_PARENT));

        SlidingPaneLayout.LayoutParams params = new SlidingPaneLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.leftMargin = mSecondWidth;
        mCrossFadeSlidingPaneLayout.addView(mContent, params);

        mCrossFadeSlidingPaneLayout.setPanelSlideListener(new SlidingPaneLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(@NonNull View panel, float slideOffset) {
                applyOffset(slideOffset);
                if (mPanelSlideListener != null) {
                    mPanelSlideListener.onPanelSlide(panel, slideOffset);
                }
            }

            @Override
            public void onPanelOpened(@NonNull View panel) {
                applyOffset(1);
                if (mPanelSlideListener != null) {
                    mPanelSlideListener.onPanelOpened(panel);
                }
            }

            @Override
            public void onPanelClosed(@NonNull View panel) {
                applyOffset(0);
                if (mPanelSlideListener != null) {
                    mPanelSlideListener.onPanelClosed(panel);
                }
            }
        });

        if (mSavedInstance != null && mSavedInstance.getBoolean(BUNDLE_CROSS_FADED, false)) {
            mCrossFadeSlidingPaneLayout.openPane();
            applyOffset(1);
        } else {
            mCrossFadeSlidingPaneLayout.closePane();
            applyOffset(0);
        }

        parent.addView(mCrossFadeSlidingPaneLayout, index, contentParams);
        return this;
    }

    /** 0 shows the second view only, 1 the first view only; in between both, cross-faded. */
    private void applyOffset(float slideOffset) {
        mFirst.setAlpha(slideOffset);
        mSecond.setAlpha(1 - slideOffset);
        // Hidden once fully faded, so it does not take the touches meant for the first view.
        mSecond.setVisibility(slideOffset >= 1 ? View.INVISIBLE : View.VISIBLE);
    }

    public T getCrossFadeSlidingPaneLayout() {
        return mCrossFadeSlidingPaneLayout;
    }

    /** Opens the pane (first view) when closed, closes it when open. */
    public void crossFade() {
        if (isCrossFaded()) {
            mCrossFadeSlidingPaneLayout.closePane();
        } else {
            mCrossFadeSlidingPaneLayout.openPane();
        }
    }

    /** True while the pane is open and the first view shows. */
    public boolean isCrossFaded() {
        return mCrossFadeSlidingPaneLayout.isSlideable() && mCrossFadeSlidingPaneLayout.isOpen();
    }

    public Bundle saveInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            savedInstanceState.putBoolean(BUNDLE_CROSS_FADED, isCrossFaded());
        }
        return savedInstanceState;
    }
}
