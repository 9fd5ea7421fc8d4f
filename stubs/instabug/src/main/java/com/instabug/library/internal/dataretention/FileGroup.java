package com.instabug.library.internal.dataretention;

/** Stand-in for the bug-reporting SDK's core: how long a group of rows is kept, in ms. */
public class FileGroup {
    private final long period;

    public FileGroup(long period) {
        this.period = period;
    }

    public long getPeriod() {
        return period;
    }
}
