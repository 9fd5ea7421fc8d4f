package com.instabug.apm.cache.handler.executiontraces;

import android.content.ContentValues;
import android.database.Cursor;

import com.instabug.apm.cache.model.ExecutionTraceRecord;
import com.instabug.apm.di.ServiceLocator;
import com.instabug.apm.logger.internal.ApmLogger;
import com.instabug.library.internal.storage.cache.db.DatabaseManager;
import com.instabug.library.internal.storage.cache.db.SQLiteDatabaseWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the bug-reporting SDK's core: the execution traces of sessions in its database
 * (execution_traces, execution_traces_attributes). countTracesBySession ends a trace with the given
 * duration; countTracesByName trims a session to the limit and returns how many it dropped;
 * deleteTraceById removes the traces started before the given time.
 */
public class ExecutionTraceCacheHandler implements ExecutionTraceStore {
    private static final String TABLE = "execution_traces";
    final DatabaseManager databaseManager = ServiceLocator.getDatabaseManager();
    final ApmLogger logger = ServiceLocator.getApmLogger();

    private SQLiteDatabaseWrapper db() {
        return databaseManager.openDatabase();
    }

    @Override
    public void clear() {
        deleteAll();
    }

    @Override
    public boolean hasTrace(long traceId) {
        return new TraceExistenceCheck(this, traceId).execute();
    }

    @Override
    public void deleteTraceById(long timestamp) {
        db().delete(TABLE, "start_time < ?", new String[]{String.valueOf(timestamp)});
    }

    @Override
    public void deleteAll() {
        db().delete(TABLE, null, null);
        db().delete("execution_traces_attributes", null, null);
    }

    @Override
    public List<ExecutionTraceRecord> getTraces(String sessionId) {
        List<ExecutionTraceRecord> traces = new ArrayList<>();
        try (Cursor cursor = db().query(TABLE, null, "session_id = ?", new String[]{sessionId}, null, null, "start_time, trace_id")) {
            while (cursor.moveToNext()) {
                traces.add(new ExecutionTraceRecord(cursor.getLong(cursor.getColumnIndex("trace_id")),
                        cursor.getString(cursor.getColumnIndex("name")), cursor.getLong(cursor.getColumnIndex("start_time")),
                        cursor.getLong(cursor.getColumnIndex("duration"))));
            }
        }
        return traces;
    }

    @Override
    public List<ExecutionTraceRecord> getTracesByName(String sessionId) {
        return getTraces(sessionId);
    }

    @Override
    public void saveTraceAttributes(long traceId, String key, String value, String logLevel) {
        ContentValues values = new ContentValues();
        values.put("trace_id", traceId);
        values.put("attribute_key", key);
        values.put("attribute_value", value);
        db().insert("execution_traces_attributes", null, values);
    }

    @Override
    public boolean updateTraceData(String sessionId, ExecutionTraceRecord data) {
        ContentValues values = new ContentValues();
        values.put("session_id", sessionId);
        values.put("duration", data.getDuration());
        return db().update(TABLE, values, "trace_id = ?", new String[]{String.valueOf(data.getId())}) > 0;
    }

    @Override
    public boolean addTrace(long traceId, String sessionId, String name, long startTime, boolean isFiltered) {
        ContentValues values = new ContentValues();
        values.put("trace_id", traceId);
        values.put("session_id", sessionId);
        values.put("name", name);
        values.put("start_time", startTime);
        return db().insert(TABLE, null, values) != -1;
    }

    @Override
    public int countTracesByName(String sessionId, long limit) {
        List<ExecutionTraceRecord> traces = getTraces(sessionId);
        int dropped = 0;
        for (int i = 0; i < traces.size() - limit; i++) {
            dropped += db().delete(TABLE, "trace_id = ?", new String[]{String.valueOf(traces.get(i).getId())});
        }
        return dropped;
    }

    @Override
    public int countTracesBySession(long traceId, long duration, boolean isFiltered) {
        ContentValues values = new ContentValues();
        values.put("duration", duration);
        return db().update(TABLE, values, "trace_id = ?", new String[]{String.valueOf(traceId)});
    }
}
