/*
 * Android content provider that answers queries on two paths of its authority, "jobs" and
 * "searching", by returning the job store's customer-slot cursor. Both paths share one match code,
 * and the projection, selection, arguments and sort order are not passed on. Insert, update and
 * delete change nothing and report 0 or null, and getType reports no MIME type, so callers can
 * only read through it.
 */
package com.ixsatra.app.data.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.data.db.stores.JobDbStore;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class JobsContentProviderOld extends ContentProvider {
    private static final String authority = "jobsContentProvider";
    /**
     * Starts with no routes and onCreate adds them; until then every URI matches -1 and query
     * returns null.
     */
    private final UriMatcher uriMatcher = new UriMatcher(-1);
    private final int matchCode = 1;

    static {
        new Companion(null);
        Uri.parse("content://" + authority + "/jobs");
        Uri.parse("content://" + authority + "/searching");
    }

    @Override
    public boolean onCreate() {
        UriMatcher uriMatcher = this.uriMatcher;
        if (uriMatcher != null) {
            // Both paths share matchCode, so query cannot tell them apart and serves the same
            // cursor for each.
            uriMatcher.addURI(authority, "jobs", matchCode);
        }
        UriMatcher uriMatcher2 = this.uriMatcher;
        if (uriMatcher2 != null) {
            uriMatcher2.addURI(authority, "searching", matchCode);
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // A null uri makes the Kotlin runtime check throw before any matching is done.
        Intrinsics.checkNotNullParameter(uri, "uri");
        UriMatcher uriMatcher = this.uriMatcher;
        if (uriMatcher != null && uriMatcher.match(uri) == this.matchCode) {
            JobDbStore jobs = FaDataStores.getInstance().jobStore;
            Intrinsics.checkNotNullExpressionValue(jobs, "FaDataStores.getInstance().jobStore");
            // The store call receives none of the query arguments, so the store alone fixes what
            // is filtered and how rows are sorted.
            return jobs.queryCustomerSlotsForUser();
        }
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Intrinsics.checkNotNullParameter(uri, "uri");
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        Intrinsics.checkNotNullParameter(uri, "uri");
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Intrinsics.checkNotNullParameter(uri, "uri");
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Intrinsics.checkNotNullParameter(uri, "uri");
        return 0;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }
    }
}
