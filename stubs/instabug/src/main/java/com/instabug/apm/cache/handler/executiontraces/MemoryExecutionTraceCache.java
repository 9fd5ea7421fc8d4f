package com.instabug.apm.cache.handler.executiontraces;

import com.instabug.apm.cache.model.ExecutionTraceRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the bug-reporting SDK's core: traces started while APM has no session, kept in memory.
 * updateTrace adds one, countTraces ends one (1 when found, else 0).
 */
public class MemoryExecutionTraceCache implements ExecutionTraceCache {
    private final Map<Long, ExecutionTraceRecord> traces = new LinkedHashMap<>();
    private final Map<Long, Map<String, String>> attributes = new HashMap<>();

    @Override
    public synchronized void deleteAll() {
        traces.clear();
        attributes.clear();
    }

    @Override
    public void clear() {
        deleteAll();
    }

    @Override
    public synchronized boolean hasTrace(long id) {
        return traces.containsKey(id);
    }

    @Override
    public synchronized void insertTrace(long id, String key, String value, String logLevel) {
        Map<String, String> map = attributes.get(id);
        if (map == null) attributes.put(id, map = new HashMap<>());
        map.put(key, value);
    }

    @Override
    public synchronized int countTraces(long id, long duration, boolean isFiltered) {
        ExecutionTraceRecord trace = traces.get(id);
        if (trace == null) return 0;
        traces.put(id, new ExecutionTraceRecord(id, trace.getName(), trace.getStartTime(), duration));
        return 1;
    }

    @Override
    public synchronized void deleteTrace(long id) {
        traces.remove(id);
        attributes.remove(id);
    }

    @Override
    public synchronized List<ExecutionTraceRecord> getTracesForSession(long value) {
        return new ArrayList<>(traces.values());
    }

    @Override
    public synchronized boolean updateTrace(long id, String name, long startTime, boolean isFiltered) {
        traces.put(id, new ExecutionTraceRecord(id, name, startTime, -1));
        return true;
    }
}
