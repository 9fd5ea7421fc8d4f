package com.instabug.library.model;

import java.io.File;

/** Stand-in for the bug-reporting SDK's core: a downloaded asset: its URL and the local file. */
public class AssetEntity {
    private final String url;
    private final File file;

    public AssetEntity(String url, File file) {
        this.url = url;
        this.file = file;
    }

    public String getUrl() {
        return url;
    }

    public File getFile() {
        return file;
    }
}
