/*
 * Provides contact search results through query, which reads a customer reference and a search
 * term from a JSON selection and asks the shared contact store for a cursor. The "contacts" URI
 * puts a synthetic "no contact" row ahead of the results, while the "searching" URI returns the
 * store's results alone. Insert, update and delete change nothing.
 */
package com.ixsatra.app.data.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.net.Uri;

import com.ixsatra.app.R;
import com.ixsatra.app.data.db.stores.FaDataStores;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactContentProvider extends ContentProvider {
    public static final Uri contentUri = Uri.parse("content://contactContentProvider/contacts");
    private static final UriMatcher uriMatcher;


    static {
        Uri.parse("content://contactContentProvider/searching");
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        ContactContentProvider.uriMatcher.addURI("contactContentProvider", "contacts", 1);
        ContactContentProvider.uriMatcher.addURI("contactContentProvider", "searching", 2);
    }

    public int delete(Uri url, String arg1, String[] arg2) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri url, String[] projection, String selection,
                        String[] args, String orderBy) {
        // If the selection is not JSON, it is taken as the customer reference itself.
        String customerRef = selection;

        String searchData = null;
        boolean addNoContact = true;
        try {
            JSONObject selectionObj = new JSONObject(selection);
            // customer_uuid takes precedence over customer_ref, and with neither present the whole
            // selection string stays as the reference; optString with a null fallback returns null
            // for missing keys.
            customerRef = selectionObj.optString("customer_uuid", null);
            if (customerRef == null)
                customerRef = selectionObj.optString("customer_ref", null);

            if (customerRef == null)
                customerRef = selection;

            addNoContact = selectionObj.optBoolean("addNoContact",true);

            // optString returns "" when "search" is missing, while a selection that fails to parse
            // leaves searchData null.
            searchData = selectionObj.optString("search");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (uriMatcher.match(url) == 1) {

            // Placeholder row: _id 0, uuid "nocontact", the localized no_contact string as name,
            // and every other field empty. With addNoContact false this cursor stays empty and the
            // merge yields only store rows.
            final MatrixCursor noContactCurs = new MatrixCursor(new String[]{"_id", "uuid", "owner", "customer_ref", "name", "surname", "email_address", "telno", "custom_fields"});
            if (addNoContact) {
                final String noContact = this.getContext().getString(R.string.no_contact);
                noContactCurs.addRow(new Object[]{0, "nocontact", "", "", noContact, "", "", "", ""});

            }
            Cursor custCurs =  FaDataStores.getInstance().contactStore.searchCursor(searchData, customerRef);

            // The placeholder cursor comes first, so its row appears at position 0 ahead of the
            // store's matches.
            return new MergeCursor(new Cursor[]{noContactCurs, custCurs});
        } else if (uriMatcher.match(url) == 2) {

            // The searching URI searches contacts with the parsed term and customer reference.
            return FaDataStores.getInstance().contactStore.searchCursor(searchData, customerRef);
        }

        return null;
    }
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
