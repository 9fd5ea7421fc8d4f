package com.ixsatra.app.data.db.hugeCursor;

import android.database.sqlite.SQLiteQueryBuilder;

/**
 * Hands out the query builders of the stores: a HugeSQLiteQueryBuilder while huge cursors are
 * enabled (the list screens switch them on), a plain SQLiteQueryBuilder otherwise. The flag is
 * static and stays as last set.
 */
public class SQLiteQueryBuilderFactory {
    private static boolean hugeCursorEnabled;

    public static void setUseHugeCursor(boolean enabled) {
        hugeCursorEnabled = enabled;
    }

    public static SQLiteQueryBuilder create() {
        return hugeCursorEnabled ? new HugeSQLiteQueryBuilder() : new SQLiteQueryBuilder();
    }
}
