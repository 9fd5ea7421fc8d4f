/*
 * Declares a store for per-session state, keyed by a session id string, with open, flush, commit
 * and close plus one setter per tracked field (status, network, memory, battery, orientation,
 * foreground, sync, status code). The interface itself enforces no call order between these
 * methods.
 */
package com.instabug.apm.cache.handler.session;

import com.instabug.apm.cache.model.SessionStateModel;

public interface SessionStateStore {
    void open();

    void flush();

    void commit();

    void close();

    void updateStatus(String SessionId, int status);

    void setLastState(String SessionId, int lastState);

    void setNetworkState(String SessionId, int networkState);

    void setMemoryUsage(String SessionId, int memoryUsage);

    void setBatteryLevel(String SessionId, int batteryLevel);

    void setOrientation(String SessionId, int orientation);

    void setForegroundState(String SessionId, int foregroundState);

    void setSyncState(String sessionId, int syncState);

    void setStatusCode(String SessionId, int statusCode);

    SessionStateModel getSessionState(String SessionId);

    void clearCache();
}
