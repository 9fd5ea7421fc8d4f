package com.instabug.library.internal.dataretention;

/** Stand-in for the bug-reporting SDK's core: a column name with the value a row holds in it. */
public class ColumnValue {
    private final String column;
    private final Object value;

    public ColumnValue(String column, Object value) {
        this.column = column;
        this.value = value;
    }

    public String getColumn() {
        return column;
    }

    public Object getValue() {
        return value;
    }
}
