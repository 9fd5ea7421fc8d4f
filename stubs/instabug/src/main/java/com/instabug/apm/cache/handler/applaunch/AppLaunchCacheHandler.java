package com.instabug.apm.cache.handler.applaunch;

import android.content.ContentValues;
import android.database.Cursor;

import com.instabug.apm.cache.model.AppLaunchRecord;
import com.instabug.library.internal.storage.cache.db.DatabaseManager;
import com.instabug.library.internal.storage.cache.db.SQLiteDatabaseWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the bug-reporting SDK's core: app launches in its database (apm_app_launch), by core
 * session id. countLaunches trims a session to the limit, oldest first, and returns how many it
 * dropped.
 */
public class AppLaunchCacheHandler implements AppLaunchCache {
    private static final String TABLE = "apm_app_launch";

    private SQLiteDatabaseWrapper db() {
        return DatabaseManager.getInstance().openDatabase();
    }

    @Override
    public void deleteByName(String sessionId) {
        db().delete(TABLE, "session_id = ?", new String[]{sessionId});
    }

    @Override
    public void clear() {
        db().delete(TABLE, null, null);
    }

    @Override
    public int countLaunches(String sessionId, long limit) {
        List<AppLaunchRecord> launches = getLaunches(sessionId);
        int dropped = 0;
        for (int i = 0; i < launches.size() - limit; i++) {
            dropped += db().delete(TABLE, "id = ?", new String[]{String.valueOf(launches.get(i).getId())});
        }
        return dropped;
    }

    @Override
    public void deleteOlderThan(long timeStamp) {
        db().delete(TABLE, "start_time < ?", new String[]{String.valueOf(timeStamp)});
    }

    private ContentValues values(String sessionId, AppLaunchRecord data) {
        ContentValues values = new ContentValues();
        if (sessionId != null) values.put("session_id", sessionId);
        values.put("name", data.getType());
        values.put("start_time", data.getStartTime());
        values.put("duration", data.getDuration());
        return values;
    }

    @Override
    public long upsertLaunch(String sessionId, AppLaunchRecord data) {
        long id = db().insert(TABLE, null, values(sessionId, data));
        data.setId(id);
        return id;
    }

    @Override
    public void insertLaunch(AppLaunchRecord data) {
        db().update(TABLE, values(null, data), "id = ?", new String[]{String.valueOf(data.getId())});
    }

    @Override
    public List<AppLaunchRecord> getLaunches(String sessionId) {
        List<AppLaunchRecord> launches = new ArrayList<>();
        try (Cursor cursor = db().query(TABLE, null, "session_id = ?", new String[]{sessionId}, null, null, "start_time, id")) {
            while (cursor.moveToNext()) {
                AppLaunchRecord record = new AppLaunchRecord(cursor.getString(cursor.getColumnIndex("name")),
                        cursor.getLong(cursor.getColumnIndex("start_time")), cursor.getLong(cursor.getColumnIndex("duration")));
                record.setId(cursor.getLong(cursor.getColumnIndex("id")));
                launches.add(record);
            }
        }
        return launches;
    }
}
