/*
 * Describes one database table for the deprecated row cleaner. It keeps the table, key column and
 * time column, and a FileGroup whose period sets the age limit.
 */
package com.instabug.library.internal.dataretention;

class DefaultRetentionEntry extends RetentionEntry {
    final String keyColumn;
    final FileGroup source;
    final String table;
    final String timeColumn;

    DefaultRetentionEntry(String table, String keyColumn, String timeColumn, FileGroup fileGroup) {
        this.table = table;
        this.keyColumn = keyColumn;
        this.timeColumn = timeColumn;
        this.source = fileGroup;
    }

    @Override // com.instabug.library.internal.dataretention.RetentionEntry
    public FileGroup getSource() {
        return this.source;
    }

    @Override // com.instabug.library.internal.dataretention.RetentionEntry
    public RowSource getQuery() {
        // Each call builds a new RetentionDatabase and RowSource. The table is read only when
        // getRows is called on the result.
        return new RetentionDatabase().createSource(this.table, this.keyColumn, this.timeColumn);
    }
}
