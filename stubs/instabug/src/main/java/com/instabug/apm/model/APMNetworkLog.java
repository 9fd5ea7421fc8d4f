package com.instabug.apm.model;

/** Stand-in for the bug-reporting SDK's core: one network request that APM recorded. */
public class APMNetworkLog {
    private long id = -1;
    private String sessionId;
    private String url;
    private String method;
    private long startTime;
    private long duration = -1;
    private String contentType;
    private boolean w3cHeaderFound;

    public APMNetworkLog(String sessionId, String url, String method, long startTime) {
        this.sessionId = sessionId;
        this.url = url;
        this.method = method;
        this.startTime = startTime;
    }

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public String getSessionId() { return sessionId; }
    public String getUrl() { return url; }
    public String getMethod() { return method; }
    public long getStartTime() { return startTime; }
    public long getDuration() { return duration; }
    public void setDuration(long duration) { this.duration = duration; }
    public String getContentType() { return contentType; }
    public void setContentType(String contentType) { this.contentType = contentType; }
    public boolean isW3cHeaderFound() { return w3cHeaderFound; }
    public void setW3cHeaderFound(boolean found) { this.w3cHeaderFound = found; }
}
