package com.instabug.library.internal.dataretention.core;

/** Stand-in for the bug-reporting SDK's core: something retention removes when disposed. */
public interface RetentionDisposable {
    void dispose();
}
