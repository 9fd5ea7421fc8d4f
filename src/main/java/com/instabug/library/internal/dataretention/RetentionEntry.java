/*
 * Abstract retention target for RetentionCleaner: a FileGroup gives the period, a RowSource gives
 * the rows, and exclusions are empty by default. of builds the table-backed DefaultRetentionEntry.
 */
package com.instabug.library.internal.dataretention;

import java.util.Collections;
import java.util.List;

@Deprecated
public abstract class RetentionEntry {
    public static RetentionEntry of(String table, String keyColumn, String timeColumn, FileGroup fileGroup) {
        return new DefaultRetentionEntry(table, keyColumn, timeColumn, fileGroup);
    }

    public List getChildren() {
        return Collections.emptyList();
    }

    public abstract FileGroup getSource();

    public abstract RowSource getQuery();
}
