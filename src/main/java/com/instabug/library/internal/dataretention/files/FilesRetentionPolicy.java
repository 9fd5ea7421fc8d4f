/*
 * Turns the provider's file metadata into FileDisposable objects. For each FileMetadata it lists
 * the files of the source group. If the policy's isKeepAll is true it wraps every listed file;
 * otherwise it wraps only those whose last-modified value is below the policy's max age. Nothing
 * is deleted until dispose is called on the results.
 */
package com.instabug.library.internal.dataretention.files;

import com.instabug.library.internal.dataretention.core.RetentionComponent;
import com.instabug.library.internal.dataretention.core.RetentionPolicy;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

public class FilesRetentionPolicy extends RetentionComponent {
    public FilesRetentionPolicy(DiskLogsProvider diskLogsProvider) {
        super(diskLogsProvider);
    }

    public static FilesRetentionPolicy createDefault() {
        return new FilesRetentionPolicy(new DiskLogsProvider());
    }

    @Override
    public Collection getFiles() {
        LinkedList disposables = new LinkedList();
        for (FileMetadata fileMetadata : (Collection<FileMetadata>) this.provider.getFiles()) {
            disposables.addAll(collectFiles(fileMetadata));
        }
        return disposables;
    }

    Collection collectFiles(FileMetadata fileMetadata) {
        return filterFiles(fileMetadata.getSource(), fileMetadata.getPolicy());
    }

    Collection filterFiles(FileGroupBase fileGroupBase, RetentionPolicy retentionPolicy) {
        Collection files = fileGroupBase.getFiles();
        if (retentionPolicy.isKeepAll()) {
            return wrapFiles(files);
        }
        // The HashSet drops duplicate entries by FileEntry equality and loses the listing order.
        return wrapFiles(new HashSet(filterOlderThan(files, retentionPolicy.getMaxAge())));
    }

    Collection wrapFiles(Collection collection) {
        LinkedList disposables = new LinkedList();
        Iterator it = collection.iterator();
        while (it.hasNext()) {
            disposables.add(new FileDisposable((FileEntry) it.next()));
        }
        return disposables;
    }

    /**
     * Keeps entries whose last-modified value is strictly less than maxAge. An entry equal to
     * maxAge is left out.
     */
    Collection filterOlderThan(Collection collection, long maxAge) {
        LinkedList matching = new LinkedList();
        Iterator it = collection.iterator();
        while (it.hasNext()) {
            FileEntry fileEntry = (FileEntry) it.next();
            // maxAge is compared with the last-modified value as is, with nothing subtracted from
            // the current time. With maxAge 5000, a file modified at 4000 is kept and one modified
            // at 6000 is not.
            if (fileEntry.getLastModified() < maxAge) {
                matching.add(fileEntry);
            }
        }
        return matching;
    }
}
