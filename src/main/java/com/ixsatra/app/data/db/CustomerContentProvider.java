/*
 * Serves customer searches as a read-only content provider. query parses an optional JSON
 * selection for a search term and a limit, then returns the shared customer store's matching
 * cursor; insert, update and delete change nothing.
 */
package com.ixsatra.app.data.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.utils.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomerContentProvider extends ContentProvider {
    /**
     * Names the "customers" path, which query serves as code 1.
     */
    public static final Uri contentUri = Uri.parse("content://customerContentProvider/customers");
    private static final UriMatcher uriMatcher;

    static {
        Uri.parse("content://customerContentProvider/searching");
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        CustomerContentProvider.uriMatcher.addURI("customerContentProvider", "customers", 1);
        CustomerContentProvider.uriMatcher.addURI("customerContentProvider", "searching", 2);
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

        String searchData = "";
        int limit = 1000000;
        // A blank selection, or one that is not valid JSON, keeps the defaults of search "" and
        // limit 1000000; optString gives "" when "search" is missing.
        if (!StringUtils.isBlank(selection)) {
            try {
                JSONObject selectionObj = new JSONObject(selection);
                searchData = selectionObj.optString("search");
                limit = selectionObj.optInt("limit", 1000000);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The "customers" (code 1) and "searching" (code 2) paths run the same search; any other
        // URI returns null.
        if (uriMatcher.match(url) == 1) {
            return FaDataStores.getInstance().customerStore.searchCustomersCursor(searchData, limit);
        } else if (uriMatcher.match(url) == 2) {

            // The searching URI searches customers with the parsed term and limit.
            return FaDataStores.getInstance().customerStore.searchCustomersCursor(searchData, limit);
        }

        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
