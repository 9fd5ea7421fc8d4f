package com.instabug.library.internal.dataretention.files.logs;

import com.instabug.library.internal.dataretention.files.DirectoryFileSource;
import com.instabug.library.internal.dataretention.files.FileEntry;

import java.io.File;

/** Stand-in for the bug-reporting SDK's core: the files of a log directory. */
public class LogsDirectorySource extends DirectoryFileSource {
    @Override
    protected FileEntry toEntry(File file) {
        return new FileEntry(file);
    }
}
