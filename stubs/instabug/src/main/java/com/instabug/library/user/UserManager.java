package com.instabug.library.user;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import com.instabug.library.internal.storage.cache.db.DatabaseManager;
import com.instabug.library.internal.storage.cache.db.SQLiteDatabaseWrapper;
import com.instabug.library.internal.dataretention.FileGroup;
import com.instabug.library.internal.dataretention.RetentionEntry;

import java.util.UUID;

/**
 * Stand-in for the bug-reporting SDK's core: the users seen on this device, rows of "user_table"
 * (uuid, last_seen); a user not seen for 30 days is removed by the retention on start.
 */
public class UserManager {
    public static final long USER_RETENTION_PERIOD = 30L * 24 * 60 * 60 * 1000;

    /** The device's user (a uuid kept in the core's preferences) is seen now. */
    public static void recordCurrentUser(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("instabug_user", Context.MODE_PRIVATE);
        String uuid = preferences.getString("uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            preferences.edit().putString("uuid", uuid).apply();
        }
        ContentValues values = new ContentValues();
        values.put("uuid", uuid);
        values.put("last_seen", System.currentTimeMillis());
        SQLiteDatabaseWrapper database = DatabaseManager.getInstance().openDatabase();
        database.insertWithOnConflict("user_table", values, SQLiteDatabase.CONFLICT_REPLACE);
        database.close();
    }

    public static RetentionEntry getRetentionEntry() {
        return RetentionEntry.of("user_table", "uuid", "last_seen", new FileGroup(USER_RETENTION_PERIOD));
    }
}
