package com.instabug.library.internal.dataretention;

import java.util.List;

/** Stand-in for the bug-reporting SDK's core: the key/time rows of one table. */
public abstract class RowSource {
    public abstract List getRows();

    public abstract String getName();
}
