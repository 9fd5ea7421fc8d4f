package com.ixsatra.app.data.db.hugeCursor;

import android.database.AbstractWindowedCursor;
import android.database.Cursor;
import android.database.CursorWindow;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.Build;
import android.os.CancellationSignal;

/**
 * Query builder whose cursors read their rows through one large window, so long lists with wide
 * rows are not cut at the default window size.
 */
public class HugeSQLiteQueryBuilder extends SQLiteQueryBuilder {
    private static final long WINDOW_SIZE = 16 * 1024 * 1024;

    @Override
    public Cursor query(SQLiteDatabase db, String[] projectionIn, String selection, String[] selectionArgs,
                        String groupBy, String having, String sortOrder, String limit,
                        CancellationSignal cancellationSignal) {
        Cursor cursor = super.query(db, projectionIn, selection, selectionArgs, groupBy, having, sortOrder,
                limit, cancellationSignal);
        // A window of a chosen size can be made from Android 9 on; before that the default stays.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && cursor instanceof AbstractWindowedCursor) {
            ((AbstractWindowedCursor) cursor).setWindow(new CursorWindow(null, WINDOW_SIZE));
        }
        return cursor;
    }
}
