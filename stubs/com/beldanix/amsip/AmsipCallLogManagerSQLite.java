/*
 * Stand-in for the outside SIP/media SDK (not available): the call history, in SQLite. As a
 * listener of the service it writes one row for each call that ends.
 */
package com.beldanix.amsip;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AmsipCallLogManagerSQLite implements OnAmsipEventListener {
    private static final String DATABASE = "amsip_calllogs.db";
    private static final String TABLE = "calllogs";
    /** cleanLog keeps this many of the newest rows. */
    private static final int MAX_ROWS = 200;

    private final Context mContext;
    private final SQLiteOpenHelper mHelper;
    private SQLiteDatabase mDatabase;

    public AmsipCallLogManagerSQLite(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mHelper = new SQLiteOpenHelper(mContext, DATABASE, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, aor TEXT, isincoming TEXT,"
                        + " description TEXT, start_date TEXT, end_date TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public void open() {
        mDatabase = mHelper.getWritableDatabase();
    }

    public void close() {
        mHelper.close();
        mDatabase = null;
    }

    private SQLiteDatabase db() {
        if (mDatabase == null || !mDatabase.isOpen()) {
            open();
        }
        return mDatabase;
    }

    /** Drops all but the newest rows. */
    public void cleanLog() {
        db().execSQL("DELETE FROM " + TABLE + " WHERE _id NOT IN (SELECT _id FROM " + TABLE + " ORDER BY _id DESC LIMIT ?)",
                new Object[] {MAX_ROWS});
    }

    /** All rows, newest first; the caller closes the cursor. */
    public Cursor getCallLogs() {
        return db().query(TABLE, null, null, null, null, null, "_id DESC");
    }

    /**
     * Adds one row. Dates are epoch milliseconds; end 0 means the call was never connected.
     */
    public void addCallLog(String aor, boolean incoming, String description, long startDate, long endDate) {
        ContentValues values = new ContentValues();
        values.put("aor", aor);
        values.put("isincoming", incoming ? "1" : "0");
        values.put("description", description);
        values.put("start_date", String.valueOf(startDate));
        values.put("end_date", String.valueOf(endDate));
        db().insert(TABLE, null, values);
    }

    public void addListener(AmsipServiceBase service) {
        service.addListener(this);
    }

    public void removeListener(AmsipServiceBase service) {
        service.removeListener(this);
    }

    @Override
    public void onAmsipEventCallRemove(AmsipCall call) {
        if (call == null) {
            return;
        }
        String description = call.getDescription();
        long start = call.startTime;
        long end = 0;
        if (call.establishedTime != 0) {
            start = call.establishedTime;
            end = System.currentTimeMillis();
        } else if (call.incoming) {
            // The History screen recognises a missed call by this text.
            int id = mContext.getResources().getIdentifier("missed_call", "string", mContext.getPackageName());
            if (id != 0) {
                description = mContext.getString(id);
            }
        }
        addCallLog(call.getRemoteUri(), call.incoming, description, start, end);
    }

    @Override
    public void onAmsipEventCallNew(AmsipCall call) {
    }

    @Override
    public void onAmsipEventCallInitial1xxAnswerReceived(AmsipCall call) {
    }

    @Override
    public void onAmsipEventCallInitial2xxAnswerReceived(AmsipCall call) {
    }

    @Override
    public void onAmsipEventCallInitial2xxAnswerSent(AmsipCall call) {
    }

    @Override
    public void onAmsipEventCallOtherRequestReceived(AmsipCall call) {
    }

    @Override
    public void onAmsipEventCallOtherAnswerReceived(AmsipCall call) {
    }

    @Override
    public void onAmsipEventCallMediaUpdate2xxAnswerReceived(AmsipCall call) {
    }

    @Override
    public void onAmsipEventCallMediaUpdate2xxAnswerSent(AmsipCall call) {
    }

    @Override
    public void notifyAppStatus(int status, int regresponse, String regphrase) {
    }

    @Override
    public void onRegistrationEvent(int status, String statusMessage, int sipStatusCode, String reasonPhrase) {
    }
}
