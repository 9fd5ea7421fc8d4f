package com.instabug.apm.cache.handler.session;

import com.instabug.apm.cache.model.SessionStateModel;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the bug-reporting SDK's core: APM's session state kept in memory. flush and clearCache
 * drop every session's state; open, commit and close have nothing to do here.
 */
public class MemorySessionStateStore implements SessionStateStore {
    private final Map<String, SessionStateModel> states = new HashMap<>();

    private synchronized SessionStateModel state(String sessionId) {
        SessionStateModel state = states.get(sessionId);
        if (state == null) {
            state = new SessionStateModel();
            states.put(sessionId, state);
        }
        return state;
    }

    @Override
    public void open() {
    }

    @Override
    public synchronized void flush() {
        states.clear();
    }

    @Override
    public void commit() {
    }

    @Override
    public void close() {
    }

    @Override
    public void updateStatus(String sessionId, int status) {
        state(sessionId).status = status;
    }

    @Override
    public void setLastState(String sessionId, int lastState) {
        state(sessionId).lastState = lastState;
    }

    @Override
    public void setNetworkState(String sessionId, int networkState) {
        state(sessionId).networkState = networkState;
    }

    @Override
    public void setMemoryUsage(String sessionId, int memoryUsage) {
        state(sessionId).memoryUsage = memoryUsage;
    }

    @Override
    public void setBatteryLevel(String sessionId, int batteryLevel) {
        state(sessionId).batteryLevel = batteryLevel;
    }

    @Override
    public void setOrientation(String sessionId, int orientation) {
        state(sessionId).orientation = orientation;
    }

    @Override
    public void setForegroundState(String sessionId, int foregroundState) {
        state(sessionId).foregroundState = foregroundState;
    }

    @Override
    public void setSyncState(String sessionId, int syncState) {
        state(sessionId).syncState = syncState;
    }

    @Override
    public void setStatusCode(String sessionId, int statusCode) {
        state(sessionId).statusCode = statusCode;
    }

    @Override
    public synchronized SessionStateModel getSessionState(String sessionId) {
        return states.get(sessionId);
    }

    @Override
    public synchronized void clearCache() {
        states.clear();
    }
}
