/*
 * Shows device contacts in a RecyclerView list, one row per row of the contacts cursor. Each bind
 * moves the shared cursor to the row and reads the name, id and photo URI. It then runs a second
 * query on the phone data table for that contact id and collects each trimmed, non-empty number
 * under its phone type. The assembled contact goes to the view holder. Column indices are looked
 * up once in the constructor, so the cursor must carry those columns and stay open while the
 * adapter is in use.
 */
package com.beldanix.phonecontacts;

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
    private final int mContactIdColIdx;
    private final int mNameColIdx;
    private final int mPhotoUriColIdx;

    private final Context mContext;

    public ContactsAdapter(Cursor cursor, Context context) {
        mCursor = cursor;
        mContext = context;
        // Indices are resolved once; getColumnIndex returns -1 for a column the cursor lacks, and
        // every later read depends on these values.
        mContactIdColIdx = mCursor.getColumnIndex(ContactsContract.Contacts._ID);
        mNameColIdx = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
        mPhotoUriColIdx = cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_URI);
    }

    @Override
    public int getItemCount() {
        return mCursor.getCount();
    }

    @Override
    public void onBindViewHolder(@NonNull ContactViewHolder contactViewHolder, int position) {
        // The one cursor is shared by all rows, so it must be positioned before each read below.
        mCursor.moveToPosition(position);
        Contact contact = new Contact();
        contact.name = mCursor.getString(mNameColIdx);

        final long contactId = mCursor.getLong(mContactIdColIdx);

        // This query runs on every bind, on the calling thread. The selection is built by
        // appending the numeric contact id, for example "contact_id = 42", so no selection
        // arguments are needed.
        Cursor phones = mContext.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId, null, null);
        if (phones != null) {
            while (phones.moveToNext()) {
                String data1Val = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                // Rows with no number are skipped before their type is read.
                if (data1Val == null) {
                    continue;
                }

                int data2Val = phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                data1Val = data1Val.trim();
                // A number made only of whitespace is empty after trimming and is skipped too, so
                // blank entries never reach the contact.
                if (data1Val.isEmpty()) {
                    continue;
                }
                contact.listPhoneNumbers.put(data2Val, data1Val);
            }

            // The per-contact cursor is closed here because it is created again on every bind.
            phones.close();
        }
        // With no photo URI, profilePic stays unset and the holder decides how to show the row.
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
