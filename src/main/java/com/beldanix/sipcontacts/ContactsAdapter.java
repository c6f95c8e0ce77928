/*
 * Shows SIP contacts from a cursor in a RecyclerView list. Each bind moves the shared cursor to
 * the row, reads the display name, SIP address and photo URI into a fresh Contact, and binds it to
 * the holder. Column indices are looked up once in the constructor. The cursor must therefore
 * carry all three columns together and stay open while the adapter is in use.
 */
package com.beldanix.sipcontacts;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import androidx.annotation.NonNull;

import com.beldanix.vbyantisip.R;

public class ContactsAdapter extends RecyclerView.Adapter<ContactViewHolder> {
    private final Cursor mCursor;
    private final int mNameColIdx;
    private final int mPhotoUriColIdx;
    private final int mSipAddressColIdx;

    public ContactsAdapter(Cursor cursor) {
        mCursor = cursor;
        mNameColIdx = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
        mPhotoUriColIdx = cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_URI);
        // The SIP address column comes from the data table, so one cursor must expose it next to
        // the contact's display name and photo columns.
        mSipAddressColIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.SipAddress.SIP_ADDRESS);
    }

    @Override
    public int getItemCount() {
        return mCursor.getCount();
    }

    @Override
    public void onBindViewHolder(@NonNull ContactViewHolder contactViewHolder, int position) {
        // The one cursor is shared by all rows, so it must be positioned before each read.
        mCursor.moveToPosition(position);
        Contact contact = new Contact();

        contact.name = mCursor.getString(mNameColIdx);

        // Only a trimmed, non-empty SIP address is stored. Otherwise the holder is bound to an
        // empty contact, so that a recycled one drops the previous contact.
        String sipAddress = mCursor.getString(mSipAddressColIdx);
        if (null == sipAddress) {
            // The name read above is dropped here, so the row also shows no name.
            contactViewHolder.bind(new Contact());
            return;
        }
        sipAddress = sipAddress.trim();
        if (sipAddress.length() == 0) {
            contactViewHolder.bind(new Contact());
            return;
        }
        // At this point the address is trimmed, so "  bob@host " is stored as "bob@host".
        contact.sipaddress = sipAddress;
        final String photoUri = mCursor.getString(mPhotoUriColIdx);
        if (photoUri != null) {
            contact.profilePic = Uri.parse(photoUri);
        }
        contactViewHolder.bind(contact);
    }

    @NonNull
    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        Context context = viewGroup.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        View v = inflater.inflate(R.layout.contacts_list_item, viewGroup, false);
        return new ContactViewHolder(v);
    }
}
