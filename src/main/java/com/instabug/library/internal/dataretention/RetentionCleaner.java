/*
 * Deletes expired rows from SQLite tables. For each entry it reads every key/time pair through the
 * entry's RowSource, then deletes a row when its time is older than the entry's period and no
 * child exclusion matches it. Calls run cleanAll, cleanEntry, cleanQuery, deleteExpired, then
 * deleteRow for each row, and each deletion gets its own transaction. schedule runs cleanAll on a
 * pool thread through RetentionTask.
 */
package com.instabug.library.internal.dataretention;

import com.instabug.library.internal.storage.cache.db.DatabaseManager;
import com.instabug.library.internal.storage.cache.db.SQLiteDatabaseWrapper;
import com.instabug.library.util.threading.PoolProvider;

import java.util.Iterator;
import java.util.List;

@Deprecated
public class RetentionCleaner {
    private final List entries;

    public RetentionCleaner(List list) {
        this.entries = list;
    }

    public void cleanAll() {
        for (RetentionEntry entry : (List<RetentionEntry>) this.entries) {
            cleanEntry(entry);
        }
    }

    void cleanEntry(RetentionEntry retentionEntry) {
        cleanQuery(retentionEntry.getQuery(), retentionEntry.getSource().getPeriod(), retentionEntry.getChildren());
    }

    void cleanQuery(RowSource rowSource, long period, List exclusions) {
        deleteExpired(rowSource.getName(), rowSource.getRows(), period, exclusions);
    }

    void deleteRow(String table, ColumnCondition columnCondition) {
        SQLiteDatabaseWrapper database = DatabaseManager.getInstance().openDatabase();
        // Matching on both key and time means a row whose time changed after it was read is not
        // deleted.
        String whereClause = columnCondition.getKey().getColumn() + " = ? AND " + columnCondition.getTime().getColumn() + " = ?";
        // Keys must be Strings and times Longs, as RetentionDatabase builds them; other types
        // throw ClassCastException.
        String[] whereArgs = new String[]{(String) columnCondition.getKey().getValue(), ((Long) columnCondition.getTime().getValue()).toString()};
        try {
            database.beginTransaction();
            database.delete(table, whereClause, whereArgs);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            database.close();
        }
    }

    void deleteExpired(String table, List rows, long period, List exclusions) {
        for (ColumnCondition columnCondition : (List<ColumnCondition>) rows) {
            if (isExpired(columnCondition, period) && !isExcluded(columnCondition, exclusions)) {
                deleteRow(table, columnCondition);
            }
        }
    }

    boolean isExpired(ColumnCondition columnCondition, long period) {
        // A stored time of 0 is never treated as expired, whatever the period.
        if (((Long) columnCondition.getTime().getValue()).longValue() == 0) {
            return false;
        }
        // The comparison is strict: with period 1000 and time 5000, a row is expired only once the
        // clock passes 6000.
        if (System.currentTimeMillis() - ((Long) columnCondition.getTime().getValue()).longValue() > period) {
            return true;
        }
        return false;
    }

    boolean isExcluded(ColumnCondition columnCondition, List exclusions) {
        Iterator it = exclusions.iterator();
        while (it.hasNext()) {
            if (((RetentionExclusion) it.next()).matches(columnCondition)) {
                return true;
            }
        }
        return false;
    }

    public void schedule() {
        PoolProvider.execute(new RetentionTask(this));
    }
}
