package com.instabug.library.internal.dataretention.files;

import java.util.Collection;

/** Stand-in for the bug-reporting SDK's core: a group of files (FileEntry). */
public abstract class FileGroupBase {
    public abstract Collection getFiles();
}
