/*
 * Exposes asset search results as a read-only content provider. query parses a JSON selection and
 * asks the shared asset store for a cursor, while insert, update and delete change nothing.
 */
package com.ixsatra.app.data.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.ixsatra.app.data.db.stores.FaDataStores;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AssetContentProvider extends ContentProvider {
    /**
     * The "assets" path matches code 1 and "searching" matches code 2; query serves both the same
     * way.
     */
    public static final Uri contentUri = Uri.parse("content://assetContentProvider/assets");
    private static final UriMatcher uriMatcher;

    static {
        Uri.parse("content://assetContentProvider/searching");
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("assetContentProvider", "assets", 1);
        uriMatcher.addURI("assetContentProvider", "searching", 2);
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
    public Cursor query(Uri url, String[] projection, String selection, String[] args, String orderBy) {
        JSONArray uuidsList = null;

        String searchData = "";
        int limit = 1000000;
        String customer_uuid="";
        try {
            // A null selection is parsed as an empty object, so every field keeps its default:
            // empty search, empty customer, limit 1000000 and no uuid list; optString returns ""
            // for absent keys.
            JSONObject selectionObj = new JSONObject(selection != null ? selection : "{}");
            searchData = selectionObj.optString("search");
            customer_uuid = selectionObj.optString("customer_uuid");
            limit = selectionObj.optInt("limit",1000000);
            uuidsList = selectionObj.optJSONArray("asset_uuid_list");

        } catch (JSONException e) {
            // Selection is not valid JSON: search with the defaults.
        }

        // A non-empty asset_uuid_list restricts the search to those uuids and ignores
        // customer_uuid; otherwise the search is filtered by customer_uuid. Unmatched URIs get
        // null.
        if (uriMatcher.match(url) == 1 || uriMatcher.match(url) == 2)
            if (uuidsList != null && uuidsList.length() > 0) {
                return FaDataStores.getInstance().assetStore.findMatchingInUuids(uuidsList, searchData, limit);
            } else {
                return FaDataStores.getInstance().assetStore.rawSearchLimited(searchData, customer_uuid, limit);
            }
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
