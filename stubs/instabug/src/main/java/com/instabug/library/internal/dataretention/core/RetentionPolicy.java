package com.instabug.library.internal.dataretention.core;

/**
 * Stand-in for the bug-reporting SDK's core: which files of a group are disposed: all of them
 * (keepAll) or those that FilesRetentionPolicy selects with maxAge.
 */
public class RetentionPolicy {
    private final boolean keepAll;
    private final long maxAge;

    public RetentionPolicy(boolean keepAll, long maxAge) {
        this.keepAll = keepAll;
        this.maxAge = maxAge;
    }

    public boolean isKeepAll() {
        return keepAll;
    }

    public long getMaxAge() {
        return maxAge;
    }
}
