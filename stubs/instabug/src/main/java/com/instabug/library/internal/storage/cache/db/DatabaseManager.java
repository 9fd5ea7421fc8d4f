package com.instabug.library.internal.storage.cache.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.instabug.library.Instabug;

/**
 * Stand-in for the bug-reporting SDK's core: its database "instabug.db" with the tables its parts
 * read and write (users, APM sessions, execution traces and their attributes, app launches).
 */
public class DatabaseManager {
    private static DatabaseManager instance;
    private final Context context;
    private final SQLiteOpenHelper helper;

    private DatabaseManager(Context context) {
        this.context = context;
        helper = new SQLiteOpenHelper(context, "instabug.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE user_table (uuid TEXT PRIMARY KEY, last_seen INTEGER)");
                db.execSQL("CREATE TABLE apm_session_table (id INTEGER PRIMARY KEY AUTOINCREMENT, core_session_id TEXT, started_at INTEGER, termination_code INTEGER DEFAULT -1, duration INTEGER DEFAULT -1)");
                db.execSQL("CREATE TABLE execution_traces (trace_id INTEGER PRIMARY KEY, session_id TEXT, name TEXT, start_time INTEGER, duration INTEGER DEFAULT -1)");
                db.execSQL("CREATE TABLE execution_traces_attributes (trace_id INTEGER, attribute_key TEXT, attribute_value TEXT)");
                db.execSQL("CREATE TABLE apm_app_launch (id INTEGER PRIMARY KEY AUTOINCREMENT, session_id TEXT, name TEXT, start_time INTEGER, duration INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public static synchronized DatabaseManager getInstance() {
        Context context = Instabug.getApplicationContext();
        if (context == null) return null;
        if (instance != null && instance.context != context) instance.helper.close();
        if (instance == null || instance.context != context) instance = new DatabaseManager(context);
        return instance;
    }

    public SQLiteDatabaseWrapper openDatabase() {
        return new SQLiteDatabaseWrapper(helper.getWritableDatabase());
    }
}
