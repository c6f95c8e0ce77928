package com.beldanix.vbyantisip;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import androidx.core.os.OperationCanceledException;
import androidx.loader.content.CursorLoader;

/**
 * A CursorLoader that does not crash on a provider error (e.g. a SecurityException without
 * READ_CONTACTS, or a bad filter): the exception is kept in error and the load delivers an
 * empty cursor with the requested columns. error is cleared at the start of each load.
 */
public class CursorLoaderGraceful extends CursorLoader {
    public Exception error;

    public CursorLoaderGraceful(Context context, Uri uri, String[] projection, String selection,
                                String[] selectionArgs, String sortOrder) {
        super(context, uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public Cursor loadInBackground() {
        error = null;
        try {
            return super.loadInBackground();
        } catch (OperationCanceledException e) {
            // a cancelled load is no provider error
            throw e;
        } catch (Exception e) {
            error = e;
            String[] projection = getProjection();
            return new MatrixCursor(projection != null ? projection : new String[0]);
        }
    }
}
