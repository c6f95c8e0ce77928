/*
 * Stand-in for the outside SIP/media SDK (not available): a contact's name and photo.
 */
package com.beldanix.amsip;

public class ContactInfo {
    private String mDisplayName;
    private String mContactPhotoUri;

    public String getDisplayName() {
        return mDisplayName;
    }

    public void setDisplayName(String displayName) {
        mDisplayName = displayName;
    }

    public String getContactPhotoUri() {
        return mContactPhotoUri;
    }

    public void setContactPhotoUri(String contactPhotoUri) {
        mContactPhotoUri = contactPhotoUri;
    }
}
