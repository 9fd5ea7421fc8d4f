package com.instabug.library.internal.dataretention;

/** Stand-in for the bug-reporting SDK's core: one row as its key and time columns. */
public class ColumnCondition {
    private final ColumnValue key;
    private final ColumnValue time;

    public ColumnCondition(ColumnValue key, ColumnValue time) {
        this.key = key;
        this.time = time;
    }

    public ColumnValue getKey() {
        return key;
    }

    public ColumnValue getTime() {
        return time;
    }
}
