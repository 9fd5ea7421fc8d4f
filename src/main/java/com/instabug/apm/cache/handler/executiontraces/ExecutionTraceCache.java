/*
 * Declares a cache of execution traces keyed by a numeric id, with calls to insert, update, check,
 * count, list per session and delete traces.
 */
package com.instabug.apm.cache.handler.executiontraces;

import java.util.List;

public interface ExecutionTraceCache {

    void deleteAll();

    void clear();

    boolean hasTrace(long id);

    void insertTrace(long sessionId, String id, String filter, String prefix);

    int countTraces(long sessionStartTime, long id, boolean isFiltered);

    void deleteTrace(long id);

    List getTracesForSession(long value);

    boolean updateTrace(long id, String query, long size, boolean isFiltered);
}
