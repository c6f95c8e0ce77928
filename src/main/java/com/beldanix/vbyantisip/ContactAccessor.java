/*
 * Looks up a display name and a photo URI in the device contacts: by phone number through the
 * PhoneLookup filter URI, or by SIP address through a case-insensitive substring match on
 * SIP-address data rows. Both methods read only the first row, by fixed column positions. They
 * return a ContactInfo that stays empty when nothing matches or the query fails.
 */
package com.beldanix.vbyantisip;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;

import com.beldanix.amsip.AmsipLog;
import com.beldanix.amsip.ContactInfo;

public class ContactAccessor {
	/**
	 * These are column positions in both projections, where index 0 is the id column; reordering
	 * either projection means updating these constants.
	 */
	private static final int IDX_DISPLAY_NAME = 1; 
	private static final int IDX_PHOTO_URI = 2;
	private static final int IDX_PHOTO_THUMBNAIL_URI = 3;
	
	public ContactAccessor() {
	}

	public ContactInfo loadContactFromNumber(ContentResolver content, String number) {
		ContactInfo contactInfo = new ContactInfo();
		
		String[] PHONELOOKUP_PROJECTION = new String[] {
				PhoneLookup._ID, 
				PhoneLookup.DISPLAY_NAME,
				PhoneLookup.PHOTO_URI,
				PhoneLookup.PHOTO_THUMBNAIL_URI,
				PhoneLookup.LOOKUP_KEY
			};

		Uri lookupUri;
		try {
			// Uri.encode escapes characters such as '+' or '#' in the number before it is appended
			// as a path segment.
			lookupUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		}
		catch(Exception e) {
			AmsipLog.i("AmsipService", "Cannot query for contact & photo");
			e.printStackTrace();		
			return contactInfo;
		}

		Cursor c;    
		try {
	    	// The sort clause also carries "limit 1", so at most one row comes back: the first by
	    	// display name.
	    	c = content.query(lookupUri,PHONELOOKUP_PROJECTION, null, null, PhoneLookup.DISPLAY_NAME + " asc limit 1");
	    	if(c == null)
	    		return contactInfo;
	    }    
		catch(Exception e) {
			return contactInfo;
		}

	    if (c.moveToFirst()) {
	    	String contactDisplayName = c.getString(IDX_DISPLAY_NAME);
	    	contactInfo.setDisplayName(contactDisplayName);
	    		    	   
		    String photo = c.getString(IDX_PHOTO_URI);
		    
		    // The full photo URI is preferred; the thumbnail is used only when it is null, and the
		    // photo URI is left unset when both are null.
		    if(photo == null) {
		    	photo = c.getString(IDX_PHOTO_THUMBNAIL_URI);
		    }

		    if(photo != null) { 
		    	contactInfo.setContactPhotoUri(photo);		    
		    }
	    }
	    
	    c.close();	
	    return contactInfo;
	}
	
	public ContactInfo loadContactFromSipUri(ContentResolver content, String sipUri) {
	    ContactInfo contactInfo = new ContactInfo();
		Cursor c = null;
		// Column projection
		String[] PHONELOOKUP_PROJECTION = { 
				"contact_id", 
				ContactsContract.Contacts.DISPLAY_NAME,
				ContactsContract.Contacts.PHOTO_URI,
				ContactsContract.Contacts.PHOTO_THUMBNAIL_URI,
				ContactsContract.Contacts.LOOKUP_KEY };

		String args[] = {"%" + sipUri.toUpperCase() + "%"};
		try {
		    c = content.query(ContactsContract.Data.CONTENT_URI,
		    		PHONELOOKUP_PROJECTION, 
		    		"upper(data1) like ? AND mimetype='vnd.android.cursor.item/sip_address'", args, 
		    		ContactsContract.Contacts.DISPLAY_NAME + " asc limit 1");
		    
		    if(c == null)
		    	return contactInfo;
		    }    
			catch(Exception e) {
			return contactInfo;
			}

		    // The name and photo are read the same way as in loadContactFromNumber.
		    if (c.moveToFirst()) {
		    	String contactDisplayName = c.getString(IDX_DISPLAY_NAME);
		    	contactInfo.setDisplayName(contactDisplayName);

		    	String photo = c.getString(IDX_PHOTO_URI);
		    	
		    	if(photo == null) {
		    		photo = c.getString(IDX_PHOTO_THUMBNAIL_URI);
		    	}
		    	
		    	if(photo != null) { 
		    		contactInfo.setContactPhotoUri(photo);		    
		    	}
		    }
	    
	    c.close();	
	    return contactInfo;
	}

}
