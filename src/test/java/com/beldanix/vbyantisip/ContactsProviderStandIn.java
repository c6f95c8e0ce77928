/*
 * Keeps an in-memory SQLite database with a raw_contacts table and a data table, and builds two
 * views over them: contacts, which gives each raw contact a name and a phone flag, and view_data,
 * which adds those contact columns to each data row. insert sends rows for the /raw_contacts path
 * to raw_contacts and every other path to data. query reads contacts for paths under /contacts and
 * view_data for all others, first wrapping the caller's selection in an extra condition for the
 * filter and phones paths. onCreate must run before any other call, and shutdown closes the
 * database.
 */
package com.beldanix.vbyantisip;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

/**
 * Android's contacts provider as far as the app reads it (Robolectric has none): raw contacts and
 * data rows are inserted; contacts, contacts/filter/*, data and data/phones are read. One raw
 * contact makes one contact, named by its StructuredName row.
 */
public class ContactsProviderStandIn extends ContentProvider {
    /**
     * Created in onCreate and closed in shutdown; every query and insert goes through it.
     */
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database, so each provider instance starts empty and
        // leaves nothing behind.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY)");
        // The columns carry the Data column names, so ContentValues keyed by Data constants insert
        // unchanged; data1 holds the name, number or address and data2 the type.
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id, mimetype, data1, data2, data3)");
        // display_name is the data1 of the raw contact's StructuredName row, and has_phone_number
        // is 1 as soon as one Phone row exists for it; _id and lookup both reuse the raw contact's
        // _id.
        db.execSQL("CREATE VIEW contacts AS SELECT r._id, r._id AS lookup, NULL AS photo_id, NULL AS photo_uri,"
                + " (SELECT data1 FROM data WHERE raw_contact_id = r._id AND mimetype = '" + StructuredName.CONTENT_ITEM_TYPE
                + "') AS display_name, EXISTS (SELECT 1 FROM data WHERE raw_contact_id = r._id AND mimetype = '"
                + Phone.CONTENT_ITEM_TYPE + "') AS has_phone_number FROM raw_contacts r");
        // Since each contact has the same _id as its raw contact, contact_id is simply
        // raw_contact_id.
        db.execSQL("CREATE VIEW view_data AS SELECT d.*, d.raw_contact_id AS contact_id, c.lookup, c.photo_id,"
                + " c.photo_uri, c.display_name, c.has_phone_number FROM data d JOIN contacts c ON c._id = d.raw_contact_id");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        String path = uri.getPath();
        // "1" is always true, so the caller's selection can be wrapped in "AND (...)" without a
        // null case.
        String where = selection == null ? "1" : selection;
        if (path.startsWith("/contacts/filter/")) { // as the real filter: a word of the name starts with the query
            // Example: the query "ca" gives LIKE 'ca%' OR LIKE '% ca%', which matches "Carol
            // White" because SQLite's LIKE ignores ASCII case; sqlEscapeString quotes the text and
            // doubles any single quote.
            String q = uri.getLastPathSegment();
            where = "(display_name LIKE " + DatabaseUtils.sqlEscapeString(q + "%") + " OR display_name LIKE "
                    + DatabaseUtils.sqlEscapeString("% " + q + "%") + ") AND (" + where + ")";
        } else if (path.equals("/data/phones")) {
            where = "mimetype = '" + Phone.CONTENT_ITEM_TYPE + "' AND (" + where + ")";
        }
        // Every path outside /contacts, including /data and /data/phones, reads view_data.
        return db.query(path.startsWith("/contacts") ? "contacts" : "view_data", projection, where, args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // SQLiteDatabase.insert returns the new row id, or -1 on error, and that id is appended to
        // the caller's URI.
        return ContentUris.withAppendedId(uri, db.insert(uri.getPath().equals("/raw_contacts") ? "raw_contacts" : "data", "_id", values));
    }

    @Override
    public void shutdown() {
        // Any later query or insert on this instance would fail, so this belongs only in teardown.
        db.close();
    }

    /**
     * Type lookup, delete and update change nothing and report null or zero rows.
     */
    @Override public String getType(Uri uri) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
