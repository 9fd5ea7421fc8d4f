package com.instabug.apm.cache.model;

/** Stand-in for the bug-reporting SDK's core: one app launch (type, start time, duration in ms). */
public class AppLaunchRecord {
    private long id = -1;
    private final String type;
    private final long startTime;
    private final long duration;

    public AppLaunchRecord(String type, long startTime, long duration) {
        this.type = type;
        this.startTime = startTime;
        this.duration = duration;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getDuration() {
        return duration;
    }
}
