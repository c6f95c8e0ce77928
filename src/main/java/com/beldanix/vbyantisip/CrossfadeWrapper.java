/*
 * Adapts a Crossfader to the drawer library's ICrossfader interface. Each call goes unchanged to
 * the wrapped instance, so the Crossfader's own state alone decides whether the panes are
 * crossfaded.
 */
package com.beldanix.vbyantisip;

import com.mikepenz.crossfader.Crossfader;
import com.mikepenz.materialdrawer.interfaces.ICrossfader;

/**
 * Lets the MiniDrawer open and close the two-pane Crossfader.
 */
public class CrossfadeWrapper implements ICrossfader {
    private final Crossfader mCrossfader;

    public CrossfadeWrapper(Crossfader crossfader) {
        mCrossfader = crossfader;
    }

    @Override
    public void crossfade() {
        mCrossfader.crossFade();
    }

    @Override
    public boolean isCrossfaded() {
        return mCrossfader.isCrossFaded();
    }
}
