/*
 * Contract for custom execution traces: add, end and annotate traces by id, read them per session,
 * flush unfinished ones and clear storage.
 */
package com.instabug.apm.handler.executiontraces;

import java.util.List;

public interface ExecutionTraceHandler {

    void clearTraces();

    void flushUnfinishedTraces();

    List getTracesBySession(String sessionId);

    void clearAllTraces();

    long addCustomTrace(long id, String name, long startTime);

    int endTrace(long id, long duration);

    void addTraceMetadata(long id, String key, String value, String logLevel);
}
