/*
 * Wraps one FileEntry and deletes its file through FileUtils when dispose is called. Until then
 * nothing is touched.
 */
package com.instabug.library.internal.dataretention.files;

import com.instabug.library.internal.dataretention.core.RetentionDisposable;
import com.instabug.library.util.FileUtils;

public class FileDisposable implements RetentionDisposable {
    private final FileEntry entry;

    public FileDisposable(FileEntry fileEntry) {
        this.entry = fileEntry;
    }

    @Override
    public void dispose() {
        FileUtils.deleteFile(this.entry.getFile());
    }
}
