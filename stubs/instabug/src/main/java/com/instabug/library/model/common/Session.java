package com.instabug.library.model.common;

import java.util.UUID;

/** Stand-in for the bug-reporting SDK's core: one run of the app while the core is built. */
public class Session {
    private final String id = UUID.randomUUID().toString();
    private final long startTime = System.currentTimeMillis();

    public String getId() {
        return id;
    }

    public long getStartTime() {
        return startTime;
    }
}
