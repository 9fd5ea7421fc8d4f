package com.instabug.library.internal.dataretention;

/** Stand-in for the bug-reporting SDK's core: a row that retention keeps whatever its age. */
public interface RetentionExclusion {
    boolean matches(ColumnCondition columnCondition);
}
