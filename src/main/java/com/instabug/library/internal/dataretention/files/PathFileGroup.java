/*
 * File group bound to one directory path. getFiles asks the parent source to list that path on
 * every call, so results follow the directory's current contents.
 */
package com.instabug.library.internal.dataretention.files;

import java.util.Collection;

class PathFileGroup extends FileGroupBase {
    final DirectoryFileSource parent;
    final String path;

    PathFileGroup(DirectoryFileSource directoryFileSource, String path) {
        this.parent = directoryFileSource;
        this.path = path;
    }

    @Override
    public Collection getFiles() {
        return this.parent.listFiles(this.path);
    }
}
