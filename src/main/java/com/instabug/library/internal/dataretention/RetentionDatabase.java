/*
 * Reads the key and time columns of every row in a table and turns each row into a ColumnCondition
 * holding a String key and a Long time. createSource wraps these arguments in a RowQuerySource, so
 * the read happens later. The database is opened for each call and closed before returning.
 */
package com.instabug.library.internal.dataretention;

import android.database.Cursor;

import com.instabug.library.internal.storage.cache.db.DatabaseManager;
import com.instabug.library.internal.storage.cache.db.SQLiteDatabaseWrapper;
import com.instabug.library.util.InstabugSDKLogger;

import java.util.ArrayList;
import java.util.List;

public class RetentionDatabase {
    final List queryRows(String table, String keyColumn, String timeColumn) {
        SQLiteDatabaseWrapper database = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = null;

        ArrayList rows = new ArrayList();
        try {
            // With no selection every row is read; a null or empty cursor leaves the list empty.
            cursor = database.query(table, new String[]{keyColumn, timeColumn}, null, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                int keyIndex = cursor.getColumnIndex(keyColumn);
                int timeIndex = cursor.getColumnIndex(timeColumn);
                while (cursor.moveToNext()) {
                    String key = cursor.getString(keyIndex);
                    long time = cursor.getLong(timeIndex);
                    rows.add(new ColumnCondition(new ColumnValue(keyColumn, key), new ColumnValue(timeColumn, Long.valueOf(time))));
                }
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            InstabugSDKLogger.logError("IBG-Core", "DB query failed: ", e);
            if (cursor != null) {
                cursor.close();
            }
        } catch (Throwable e) {
            if (cursor != null) {
                cursor.close();
            }
            database.close();
            throw e;
        }
        database.close();
        return rows;
    }

    public RowSource createSource(String table, String keyColumn, String timeColumn) {
        return new RowQuerySource(this, table, keyColumn, timeColumn);
    }
}
