/*
 * Holds a name, prefix, suffix, integer index and folder as plain mutable fields with getters and
 * setters; there is no parcelling, JSON or other logic.
 */
package com.ixsatra.app.data.models;

public class AttachmentNamingModel {
    private String name;
    private String prefix;
    private String suffix;
    private int index;
    private String folder;

    public void setFolder(String folder) {
        this.folder = folder;
    }

    public int getIndex() {
        return index;
    }

    public String getFolder() {
        return folder;
    }

    public void ignoreIndex(int index) {
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getSuffix() {
        return suffix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }
}
