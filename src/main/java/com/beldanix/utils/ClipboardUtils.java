/*
 * Static helper that puts plain text on the system clipboard. It does nothing for null or empty
 * text, and a null label becomes an empty one.
 */
package com.beldanix.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;

public class ClipboardUtils {

    private ClipboardUtils() {
       // Utility class
    }

    public static void copyText(Context context, CharSequence label, CharSequence text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The new clip replaces whatever was on the primary clipboard.
        clipboard.setPrimaryClip(ClipData.newPlainText(label == null ? "" : label, text));
    }
}
