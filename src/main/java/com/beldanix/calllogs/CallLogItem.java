/*
 * Per-row display data, filled from the cursor by the adapter and shown by the holder.
 */
package com.beldanix.calllogs;

import android.graphics.drawable.Drawable;

public class CallLogItem {
    public Drawable res_call_type_icon;
    public String aor;
    public String detailsinfo;
    public String accessibility;

    public boolean bold_display;
}
