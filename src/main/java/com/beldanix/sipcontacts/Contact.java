/*
 * Data holder for one SIP contact row; any field left unset stays null.
 */
package com.beldanix.sipcontacts;

import android.net.Uri;

public class Contact {
    public String name;
    public String sipaddress;
    public Uri profilePic;
}
