package com.instabug.apm.cache.handler.session;

import android.content.ContentValues;

import com.instabug.library.internal.storage.cache.db.DatabaseManager;
import com.instabug.library.internal.storage.cache.db.SQLiteDatabaseWrapper;
import com.instabug.library.model.common.Session;

/**
 * Stand-in for the bug-reporting SDK's core: APM's session rows (apm_session_table), one for each core
 * session APM ran in; the termination code and duration are stored when the session ends.
 */
public class SessionHandler {
    private static final SessionHandler instance = new SessionHandler();

    public static SessionHandler getInstance() {
        return instance;
    }

    public void startSession(Session session) {
        DatabaseManager databaseManager = DatabaseManager.getInstance();
        if (session == null || databaseManager == null) return;
        SQLiteDatabaseWrapper db = databaseManager.openDatabase();
        ContentValues values = new ContentValues();
        values.put("core_session_id", session.getId());
        values.put("started_at", session.getStartTime());
        db.insert("apm_session_table", null, values);
        db.close();
    }

    /** Returns the number of APM session rows updated. */
    public int endSession(Session session, int terminationCode) {
        return new UpdateSessionTerminationTask(this, terminationCode,
                System.currentTimeMillis() - session.getStartTime(), session.getId()).execute();
    }
}
