/*
 * RowSource for one table. getName returns the table name, and getRows queries the owning
 * RetentionDatabase on every call, so each call sees the table's current rows instead of a cached
 * list.
 */
package com.instabug.library.internal.dataretention;

import java.util.List;

class RowQuerySource extends RowSource {
    final RetentionDatabase owner;
    final String table;
    final String keyColumn;
    final String timeColumn;

    RowQuerySource(RetentionDatabase retentionDatabase, String table, String keyColumn, String timeColumn) {
        this.owner = retentionDatabase;
        this.table = table;
        this.keyColumn = keyColumn;
        this.timeColumn = timeColumn;
    }

    @Override
    public List getRows() {
        return this.owner.queryRows(this.table, this.keyColumn, this.timeColumn);
    }

    @Override
    public String getName() {
        return this.table;
    }
}
