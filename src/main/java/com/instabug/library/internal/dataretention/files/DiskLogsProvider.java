/*
 * Supplies the disk-log retention metadata from DiskLogsRetention.create as a one-item collection,
 * or an empty collection when there is no application context.
 */
package com.instabug.library.internal.dataretention.files;

import android.content.Context;

import com.instabug.library.Instabug;
import com.instabug.library.internal.dataretention.core.FileProvider;
import com.instabug.library.logging.disklogs.DiskLogsRetention;

import java.util.Collection;
import java.util.Collections;

public class DiskLogsProvider implements FileProvider {
    private FileMetadata getDiskLogsFile() {
        Context context = Instabug.getApplicationContext();
        // Without a context nothing is returned, so FilesRetentionPolicy wraps no log files on
        // that run.
        if (context == null) {
            return null;
        }
        return DiskLogsRetention.create(context);
    }

    @Override
    public Collection getFiles() {
        FileMetadata diskLogsFile = getDiskLogsFile();
        return diskLogsFile == null ? Collections.emptyList() : Collections.singleton(diskLogsFile);
    }
}
