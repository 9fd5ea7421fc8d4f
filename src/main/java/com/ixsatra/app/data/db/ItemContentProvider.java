/*
 * Serves read-only item queries through a ContentProvider, sending each content URI to a search
 * method on the shared item store. The selection string carries a small JSON object with search
 * text and a row limit. query parses that object, picks a store method by URI and returns that
 * method's cursor. getType and insert return null, and delete and update report zero rows.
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

public class ItemContentProvider extends ContentProvider {

    /* endpoints */
    public final static Uri ITEMS_URI = Uri.parse("content://itemContentProvider/items");
    public final static Uri SELECTING_URI = Uri.parse("content://itemContentProvider/selecting");
    public final static Uri SELECTING_SEARCHING_URI = Uri.parse("content://itemContentProvider/selecting_searching");
    private final static Uri SEARCHING_URI = Uri.parse("content://itemContentProvider/searching");
    private final static int MATCH_ITEMS = 1;
    private final static int MATCH_SEARCH = 2;
    private final static int MATCH_SELECTING = 3;
    private final static int MATCH_SELECTING_SEARCHING = 4;
    /**
     * Maps the four paths under the authority itemContentProvider to the MATCH_ codes; any other
     * URI matches NO_MATCH.
     */
    private final static UriMatcher URI_MATCHER;


    static {

        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URI_MATCHER.addURI("itemContentProvider", "items", MATCH_ITEMS);
        URI_MATCHER.addURI("itemContentProvider", "searching", MATCH_SEARCH);
        URI_MATCHER.addURI("itemContentProvider", "selecting", MATCH_SELECTING);
        URI_MATCHER.addURI("itemContentProvider", "selecting_searching", MATCH_SELECTING_SEARCHING);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // These defaults hold when selection is blank or is not valid JSON: an empty search and a
        // 1000000-row limit. E.g. a selection of {"search":"pipe"} keeps the limit at 1000000,
        // because optInt falls back to its default when the key is absent.
        String search = "";
        int limit = 1000000;
        try {
            if (!StringUtils.isBlank(selection)) {
                JSONObject object = new JSONObject(selection);
                search = object.optString("search");
                limit = object.optInt("limit", 1000000);
            }
        } catch (JSONException e) {
            // Ignore
        }
        // items and searching take the same path. selecting passes selectionArgs as uuids, and
        // selecting_searching passes selectionArgs plus the raw selection text. A URI that matches
        // none of these returns null.
        if (URI_MATCHER.match(uri) == MATCH_ITEMS
                || URI_MATCHER.match(uri) == MATCH_SEARCH) {
            return FaDataStores.getInstance().itemStore.searchItemsCursor(search, limit);

        } else if (URI_MATCHER.match(uri) == MATCH_SELECTING) {
            return FaDataStores.getInstance().itemStore.searchItemsByUuids(selectionArgs, limit);
        } else if (URI_MATCHER.match(uri) == MATCH_SELECTING_SEARCHING) {
            return FaDataStores.getInstance().itemStore.searchItemsByFields(selectionArgs, selection, limit);
        }
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return 0;
    }
}
