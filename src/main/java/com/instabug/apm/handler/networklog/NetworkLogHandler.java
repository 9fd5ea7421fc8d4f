/*
 * Contract for network log storage: existence checks by session, URL and method, inserting and
 * updating APMNetworkLog entries, reads per session or keyed by timestamp, and several clearing,
 * resetting and flushing operations.
 */
package com.instabug.apm.handler.networklog;

import com.instabug.apm.model.APMNetworkLog;

import java.util.List;
import java.util.Map;

public interface NetworkLogHandler {

    boolean hasLog(String sessionId, String url, String method);

    void updateNetworkLog(long duration, String contentType,
            boolean isW3cHeaderFound,
            String partialId, String timestamp);

    void clear();

    void flushNetworkLogs();

    List getNetworkLogs(String sessionId);

    void clearAllLogs();

    void deleteOldLogs();

    Map getNetworkLogMap(long timestamp);

    void resetLogs();

    void updateLog(APMNetworkLog apmNetworkLog);

    long insertNetworkLog(APMNetworkLog apmNetworkLog);
}
