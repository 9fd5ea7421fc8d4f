/*
 * Writes a termination code and duration onto the APM session row tied to a core session id, and
 * returns how many rows changed. It runs as a ReturnableExecutable. It gets the database through
 * the service locator and opens it for this one update.
 */
package com.instabug.apm.cache.handler.session;

import android.content.ContentValues;

import com.instabug.library.internal.storage.cache.db.DatabaseManager;
import com.instabug.library.internal.storage.cache.db.SQLiteDatabaseWrapper;
import com.instabug.library.internal.utils.stability.execution.ReturnableExecutable;

/**
 * Stores the termination code and duration on the APM session row linked to a core session.
 */
class UpdateSessionTerminationTask implements ReturnableExecutable<Integer> {
    final int terminationCode;
    final long duration;
    final String sessionId;

    UpdateSessionTerminationTask(SessionHandler handler, int terminationCode, long duration, String sessionId) {
        this.terminationCode = terminationCode;
        this.duration = duration;
        this.sessionId = sessionId;
    }

    @Override
    public Integer execute() {
        // When the locator has no database manager, nothing is written and the method returns 0,
        // the same result as when no row matched.
        DatabaseManager databaseManager = com.instabug.apm.di.ServiceLocator.getDatabaseManager();
        if (databaseManager != null) {
            ContentValues values = new ContentValues();
            values.put("termination_code", this.terminationCode);
            values.put("duration", this.duration);
            SQLiteDatabaseWrapper db = databaseManager.openDatabase();
            try {
                // The WHERE clause matches core_session_id, not the APM session's own id. For
                // example, two rows sharing one core id would both be updated and 2 returned.
                int updatedRows = db.update("apm_session_table", values, "core_session_id = ?", new String[]{this.sessionId});
                return updatedRows;
            } finally {
                // This close runs in finally, so the database is closed even when update throws.
                db.close();
            }
        } else {
            return 0;
        }
    }
}
