/*
 * Declares a store of execution trace records that adds, updates, checks, deletes and lists traces
 * and saves their attributes. Traces can be found or counted by name, or counted for a session,
 * optionally restricted to filtered ones.
 */
package com.instabug.apm.cache.handler.executiontraces;

import com.instabug.apm.cache.model.ExecutionTraceRecord;

import java.util.List;

public interface ExecutionTraceStore {

    void clear();

    boolean hasTrace(long traceCount);

    void deleteTraceById(long traceCount);

    void deleteAll();

    List getTraces(String prefix);

    List getTracesByName(String name);

    void saveTraceAttributes(long traceCount, String prefix, String traceId, String criteria);

    boolean updateTraceData(String query, ExecutionTraceRecord data);

    boolean addTrace(long traceCount, String prefix, String traceId, long criteria, boolean isFiltered);

    int countTracesByName(String query, long sessionStartTime);

    int countTracesBySession(long traceCount, long criteria, boolean isFiltered);

}
