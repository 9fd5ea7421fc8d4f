/*
 * Content provider for task search. On its "tasks" or "searching" path, it decodes search text and
 * a row limit from JSON in the selection, searches task groups and then tasks, and returns both as
 * one merged cursor with the task rows first. Writes change nothing, and getType gives null.
 */
package com.ixsatra.app.data.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MergeCursor;
import android.net.Uri;

import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.utils.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskContentProvider extends ContentProvider {
    public static final Uri contentUri = Uri.parse("content://taskContentProvider/tasks");

    private static final UriMatcher uriMatcher;

    static {
        Uri.parse("content://taskContentProvider/searching");
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("taskContentProvider", "tasks", 1);
        uriMatcher.addURI("taskContentProvider", "searching", 2);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String taskFullText = "";
        // Stays in effect when the selection is blank, is malformed or has no limit key.
        int limit = 1000000;
        if (!StringUtils.isBlank(selection)) {
            try {
                JSONObject data = new JSONObject(selection);
                taskFullText = data.optString("search");
                limit = data.optInt("limit", 1000000);
            } catch (JSONException ignore) {
            }
        }
        if (uriMatcher.match(uri) == 1 || uriMatcher.match(uri) == 2) {
            // Groups use up the limit first; tasks get what is left.
            Cursor groupCursor = FaDataStores.getInstance().taskGroupStore.searchTaskGroupsLimited(taskFullText, limit);
            // The task search receives whatever the groups left of the limit. For example, a limit
            // of 10 with 3 matching groups gives tasks a limit of 7.
            Cursor taskCursor = FaDataStores.getInstance().taskStore.searchTasksLimited(taskFullText, limit - groupCursor.getCount());
            // Task rows come before group rows even though the groups were searched first.
            return new MergeCursor(new Cursor[]{taskCursor, groupCursor});
        }
        // Any URI that matches neither path gives null.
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
    public boolean onCreate() {
        return true;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        return 0;
    }
}
