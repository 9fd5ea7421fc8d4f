/*
 * Retention metadata for a logs directory. It pairs a fixed RetentionPolicy with the path, and
 * getSource lists that directory through a LogsDirectorySource.
 */
package com.instabug.library.internal.dataretention.files.logs;

import com.instabug.library.internal.dataretention.core.RetentionPolicy;
import com.instabug.library.internal.dataretention.files.FileGroupBase;
import com.instabug.library.internal.dataretention.files.FileLike;

class LogsRetentionEntry extends LogsRetentionBase {
    final String path;
    final RetentionPolicy policy;

    // The factory and file array are accepted but not kept.
    LogsRetentionEntry(LogsRetentionFactory factory, String path, FileLike[] fileLikes, RetentionPolicy retentionPolicy) {
        this.path = path;
        this.policy = retentionPolicy;
    }

    @Override
    public RetentionPolicy getPolicy() {
        return this.policy;
    }

    @Override
    public FileGroupBase getSource() {
        // A new source and group are built on each call, so the directory is listed again every
        // time getFiles runs on the result.
        return new LogsDirectorySource().createGroup(this.path);
    }
}
