package com.instabug.library.internal.dataretention.files;

import java.io.File;

/** Stand-in for the bug-reporting SDK's core: a file with its last-modified time. */
public class FileEntry {
    private final File file;

    public FileEntry(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    public long getLastModified() {
        return file.lastModified();
    }
}
