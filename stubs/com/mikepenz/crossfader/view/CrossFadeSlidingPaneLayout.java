/*
 * Stand-in for the Crossfader library (com.mikepenz:crossfader), which is not served: the
 * SlidingPaneLayout that Crossfader puts in place of the content. Its left pane holds the two
 * cross-faded views, the content slides over it.
 */
package com.mikepenz.crossfader.view;

import android.content.Context;

import androidx.slidingpanelayout.widget.SlidingPaneLayout;

public class CrossFadeSlidingPaneLayout extends SlidingPaneLayout {

    public CrossFadeSlidingPaneLayout(Context context) {
        super(context);
    }
}
