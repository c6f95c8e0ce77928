/*
 * Stand-in for the Crossfader library (com.mikepenz:crossfader), which is not served: the one
 * helper ActivityMain uses.
 */
package com.mikepenz.crossfader.util;

import android.content.Context;

public class UIUtils {

    /** dp to pixels with the screen density of the context. */
    public static float convertDpToPixel(float dp, Context context) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
