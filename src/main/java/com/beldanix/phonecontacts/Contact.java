/*
 * Plain data holder for a display name, a photo URI, and numbers keyed by phone type.
 */
package com.beldanix.phonecontacts;

import android.net.Uri;
import android.util.SparseArray;

public class Contact {
    public String name;

    public Uri profilePic;

    public final SparseArray<String> listPhoneNumbers = new SparseArray<>();
}
