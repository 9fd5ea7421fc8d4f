/*
 * Answers whether the execution_traces table holds any row with a given trace_id, packaged as a
 * ReturnableExecutable task. It uses the database manager and logger of the handler it was built
 * with. A missing manager, an empty result and a query error all give false.
 */
package com.instabug.apm.cache.handler.executiontraces;

import android.database.Cursor;

import com.instabug.library.diagnostics.nonfatals.NonFatals;
import com.instabug.library.internal.storage.cache.db.SQLiteDatabaseWrapper;
import com.instabug.library.internal.utils.stability.execution.ReturnableExecutable;

class TraceExistenceCheck implements ReturnableExecutable<Boolean> {
    final ExecutionTraceCacheHandler handler;
    final long traceId;

    TraceExistenceCheck(ExecutionTraceCacheHandler executionTraceCacheHandler, long j) {
        this.handler = executionTraceCacheHandler;
        this.traceId = j;
    }

    @Override
    public Boolean execute() {
        // Without a database manager no query runs and the check falls through to false.
        if (this.handler.databaseManager != null) {
            // The id is passed as a bound selection argument for the "?" placeholder rather than
            // concatenated into the SQL.
            String[] strArr = {String.valueOf(this.traceId)};
            SQLiteDatabaseWrapper oppositeErrorLoggingWritableDatabaseWrapper = this.handler.databaseManager.openDatabase();
            Cursor cursor = null;
            try {
                cursor = oppositeErrorLoggingWritableDatabaseWrapper.query("execution_traces", null, "trace_id = ? ", strArr, null, null, null);
                // A null cursor is treated the same as zero matching rows; one or more rows means
                // the trace exists.
                if (cursor == null || cursor.getCount() <= 0) {
                    return Boolean.FALSE;
                }
                return Boolean.TRUE;
            } catch (Exception e) {
                this.handler.logger.logError("DB execution a sql failed: " + e.getMessage(), e);
                NonFatals.reportNonFatal(e, "DB execution a sql failed: " + e.getMessage());
                return Boolean.FALSE;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                oppositeErrorLoggingWritableDatabaseWrapper.close();
            }
        }
        return Boolean.FALSE;
    }
}
