package com.instabug.apm.cache.model;

/** Stand-in for the bug-reporting SDK's core: a cached APM session. */
public class SessionCacheModel {
    private final String id;

    public SessionCacheModel(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
