package com.instabug.library.internal.dataretention.files.logs;

import com.instabug.library.internal.dataretention.files.FileMetadata;

/** Stand-in for the bug-reporting SDK's core: the file metadata of a log directory. */
public abstract class LogsRetentionBase extends FileMetadata {
}
