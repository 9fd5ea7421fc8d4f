/*
 * Content provider for location search. A query on the "locations" or "searching" path of its
 * authority decodes search text and a customer UUID from JSON in the selection string, then
 * returns the location store's matching cursor. All write methods change nothing, and getType
 * gives null.
 */
package com.ixsatra.app.data.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.ixsatra.app.data.db.stores.FaDataStores;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationContentProvider extends ContentProvider {
    public static final Uri contentUri = Uri.parse("content://locationContentProvider/locations");

    /**
     * Static, so the routes are registered once at class load and shared by every instance, which
     * leaves onCreate nothing to set up.
     */
    private static final UriMatcher uriMatcher;

    static {
        Uri.parse("content://locationContentProvider/searching");
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("locationContentProvider", "locations", 1);
        uriMatcher.addURI("locationContentProvider", "searching", 2);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String locationFullText = "";
        String customerUuid = "";
        // The selection carries the search parameters as JSON.
        try {
            // A null selection parses as an empty object, so both keys fall back to empty strings.
            // Malformed JSON is swallowed and the empty defaults stand.
            JSONObject data = new JSONObject(selection != null ? selection : "{}");
            locationFullText = data.optString("search");
            customerUuid = data.optString("customer_uuid");
        } catch (JSONException ignore) {
        }
        if (uriMatcher.match(uri) == 1 || uriMatcher.match(uri) == 2) {
            // The customer UUID is passed as the single selection argument, and an empty UUID is
            // still passed.
            return FaDataStores.getInstance().locationStore.searchLocationsCursor(locationFullText, new String[]{customerUuid});
        }

        if (uriMatcher.match(uri) == 2) {
            return FaDataStores.getInstance().locationStore.searchLocationsCursor(locationFullText, new String[]{customerUuid});
        }

        // Any URI that matches neither path yields null.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        return 0;
    }
}
