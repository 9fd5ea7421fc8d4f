package com.instabug.library.internal.dataretention.files;

/** Stand-in for the bug-reporting SDK's core: a named file kind of a log group. */
public interface FileLike {
    String getName();
}
