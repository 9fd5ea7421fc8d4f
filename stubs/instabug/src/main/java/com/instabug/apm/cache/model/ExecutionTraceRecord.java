package com.instabug.apm.cache.model;

/** Stand-in for the bug-reporting SDK's core: one custom trace; a duration of -1 means still open. */
public class ExecutionTraceRecord {
    private final long id;
    private final String name;
    private final long startTime;
    private final long duration;

    public ExecutionTraceRecord(long id, String name, long startTime, long duration) {
        this.id = id;
        this.name = name;
        this.startTime = startTime;
        this.duration = duration;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getDuration() {
        return duration;
    }
}
