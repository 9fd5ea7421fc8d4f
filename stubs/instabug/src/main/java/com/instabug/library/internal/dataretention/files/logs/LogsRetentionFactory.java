package com.instabug.library.internal.dataretention.files.logs;

import com.instabug.library.internal.dataretention.core.RetentionPolicy;
import com.instabug.library.internal.dataretention.files.FileLike;
import com.instabug.library.internal.dataretention.files.FileMetadata;

/** Stand-in for the bug-reporting SDK's core: makes the retention entry of a log directory. */
public class LogsRetentionFactory {
    public FileMetadata create(String path, RetentionPolicy policy) {
        return new LogsRetentionEntry(this, path, new FileLike[0], policy);
    }
}
