/*
 * Base for sources that list the direct children of a directory and turn each one into a FileEntry
 * through the subclass's toEntry. createGroup binds a path to this source as a PathFileGroup.
 */
package com.instabug.library.internal.dataretention.files;

import com.instabug.library.util.InstabugSDKLogger;

import java.io.File;
import java.util.Collection;
import java.util.LinkedList;

public abstract class DirectoryFileSource {
    public FileGroupBase createGroup(String path) {
        return new PathFileGroup(this, path);
    }

    protected Collection listFiles(String path) {
        LinkedList entries = new LinkedList();
        try {
            File file = new File(path);
            File[] listFiles = file.listFiles();
            // A missing path or a non-directory gives an empty list. An error is logged, and
            // whatever was collected is returned.
            if (file.exists() && listFiles != null) {
                for (File child : listFiles) {
                    entries.add(toEntry(child));
                }
            }
        } catch (Exception e) {
            InstabugSDKLogger.logError("IBG-Core", "Error while getting files to delete", e);
        }
        return entries;
    }

    protected abstract FileEntry toEntry(File file);
}
