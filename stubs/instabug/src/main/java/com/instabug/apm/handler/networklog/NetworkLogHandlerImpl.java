package com.instabug.apm.handler.networklog;

import com.instabug.apm.configuration.ApmConfigurationProvider;
import com.instabug.apm.di.ServiceLocator;
import com.instabug.apm.model.APMNetworkLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the bug-reporting SDK's core: APM's network logs, kept in memory: cacheHandler holds
 * those of a session, logCache those recorded without one.
 */
public class NetworkLogHandlerImpl implements NetworkLogHandler {
    final LogStore cacheHandler = new LogStore();
    final LogStore logCache = new LogStore();
    private final AtomicLong ids = new AtomicLong();

    static class LogStore {
        final List<APMNetworkLog> logs = new ArrayList<>();

        synchronized void deleteAll() {
            logs.clear();
        }
    }

    private LogStore storeOf(APMNetworkLog log) {
        return log.getSessionId() != null ? cacheHandler : logCache;
    }

    @Override
    public boolean hasLog(String sessionId, String url, String method) {
        synchronized (cacheHandler) {
            for (APMNetworkLog log : cacheHandler.logs) {
                if (log.getSessionId().equals(sessionId) && log.getUrl().equals(url) && log.getMethod().equals(method)) return true;
            }
        }
        return false;
    }

    @Override
    public void updateNetworkLog(long duration, String contentType, boolean isW3cHeaderFound, String partialId, String timestamp) {
        for (LogStore store : new LogStore[]{cacheHandler, logCache}) {
            synchronized (store) {
                for (APMNetworkLog log : store.logs) {
                    if (String.valueOf(log.getId()).equals(partialId)) {
                        log.setDuration(duration);
                        log.setContentType(contentType);
                        log.setW3cHeaderFound(isW3cHeaderFound);
                    }
                }
            }
        }
    }

    @Override
    public void clear() {
        cacheHandler.deleteAll();
    }

    @Override
    public void flushNetworkLogs() {
        ServiceLocator.getSingleThreadExecutor("network_log_thread_executor").execute(new NetworkLogFlushTask(this));
    }

    @Override
    public List<APMNetworkLog> getNetworkLogs(String sessionId) {
        List<APMNetworkLog> result = new ArrayList<>();
        synchronized (cacheHandler) {
            for (APMNetworkLog log : cacheHandler.logs) {
                if (log.getSessionId().equals(sessionId)) result.add(log);
            }
        }
        return result;
    }

    @Override
    public void clearAllLogs() {
        cacheHandler.deleteAll();
        logCache.deleteAll();
    }

    @Override
    public void deleteOldLogs() {
        long threshold = new ApmConfigurationProvider().getExecutionTracesCleanupThreshold();
        for (LogStore store : new LogStore[]{cacheHandler, logCache}) {
            synchronized (store) {
                store.logs.removeIf(log -> log.getStartTime() < threshold);
            }
        }
    }

    @Override
    public Map<Long, APMNetworkLog> getNetworkLogMap(long timestamp) {
        Map<Long, APMNetworkLog> map = new HashMap<>();
        synchronized (logCache) {
            for (APMNetworkLog log : logCache.logs) {
                if (log.getStartTime() >= timestamp) map.put(log.getId(), log);
            }
        }
        return map;
    }

    @Override
    public void resetLogs() {
        logCache.deleteAll();
    }

    @Override
    public void updateLog(APMNetworkLog apmNetworkLog) {
        LogStore store = storeOf(apmNetworkLog);
        synchronized (store) {
            store.logs.removeIf(log -> log.getId() == apmNetworkLog.getId());
            store.logs.add(apmNetworkLog);
        }
    }

    @Override
    public long insertNetworkLog(APMNetworkLog apmNetworkLog) {
        apmNetworkLog.setId(ids.incrementAndGet());
        LogStore store = storeOf(apmNetworkLog);
        synchronized (store) {
            store.logs.add(apmNetworkLog);
        }
        return apmNetworkLog.getId();
    }
}
