package com.instabug.apm.cache.model;

/** Stand-in for the bug-reporting SDK's core: the state values APM keeps for one session. */
public class SessionStateModel {
    public int status;
    public int lastState;
    public int networkState;
    public int memoryUsage;
    public int batteryLevel;
    public int orientation;
    public int foregroundState;
    public int syncState;
    public int statusCode;
}
