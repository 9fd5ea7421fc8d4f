package com.instabug.library.internal.dataretention.files;

import com.instabug.library.internal.dataretention.core.RetentionPolicy;

/** Stand-in for the bug-reporting SDK's core: a group of files with its retention policy. */
public abstract class FileMetadata {
    public abstract FileGroupBase getSource();

    public abstract RetentionPolicy getPolicy();
}
