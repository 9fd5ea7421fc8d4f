package com.instabug.library.internal.dataretention.core;

import java.util.Collection;

/** Stand-in for the bug-reporting SDK's core: supplies the file metadata a retention component reads. */
public interface FileProvider {
    Collection getFiles();
}
