/*
 * Content provider whose one readable URI, the "clockRecords" path, returns the shared time entry
 * store's cursor of entries. Selection, projection and ordering are ignored, and insert, update
 * and delete change nothing.
 */
package com.ixsatra.app.data.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.ixsatra.app.data.db.stores.FaDataStores;

public class ClockedTimesRecordContentProvider extends ContentProvider {
    /**
     * Names the "clockRecords" path, which is the one path query serves.
     */
    public static final Uri contentUri = Uri.parse("content://clockedRecordsContentProvider/clockRecords");

    private static final UriMatcher uriMatcher;


    static {
        Uri.parse("content://clockedRecordsContentProvider/searching");
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        ClockedTimesRecordContentProvider.uriMatcher.addURI("clockedRecordsContentProvider", "clockRecords", 1);
        ClockedTimesRecordContentProvider.uriMatcher.addURI("clockedRecordsContentProvider", "searching", 2);
    }

    public int delete(Uri url, String arg1, String[] arg2) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    public Uri insert(Uri url, ContentValues values) {
        return null;
    }

    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri url, String[] projection, String selection,
                        String[] args, String orderBy) {

        // Only code 1 is served; the registered "searching" path (code 2) and any other URI return
        // null.
        if (uriMatcher.match(url) == 1)
            return FaDataStores.getInstance().timeEntryStore.getEntriesCursor();

        return null;
    }


    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
