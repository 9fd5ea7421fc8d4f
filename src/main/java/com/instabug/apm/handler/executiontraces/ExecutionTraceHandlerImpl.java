/*
 * Manages custom execution traces across two stores: an ExecutionTraceStore for traces tied to the
 * current session and an ExecutionTraceCache for traces started while no session exists. Adding
 * and ending traces are synchronized on this instance, and each id is routed to whichever store
 * holds it. A successful session-bound insert also updates the SessionStateStore with a capped
 * trace count and prunes old traces. Unfinished traces are closed later by ExecutionTraceFlushTask
 * on a named executor.
 */
package com.instabug.apm.handler.executiontraces;

import com.instabug.apm.cache.handler.executiontraces.ExecutionTraceCache;
import com.instabug.apm.cache.handler.executiontraces.ExecutionTraceStore;
import com.instabug.apm.cache.handler.session.SessionStateStore;
import com.instabug.apm.configuration.ApmConfigurationProvider;
import com.instabug.apm.di.ServiceLocator;
import com.instabug.apm.handler.session.SessionHandler;
import com.instabug.apm.logger.internal.ApmLogger;
import com.instabug.library.model.common.Session;

import java.util.List;

public class ExecutionTraceHandlerImpl implements ExecutionTraceHandler {

    /**
     * Holds traces attached to a session; endTrace checks it first.
     */
    private ExecutionTraceStore cacheHandler;
    /**
     * Holds traces recorded while no session was current.
     */
    private ExecutionTraceCache traceCache;
    private ApmLogger logger;
    private SessionHandler sessionHandler;
    private SessionStateStore sessionCache;
    private ApmConfigurationProvider configurations;

    public ExecutionTraceHandlerImpl() {
        cacheHandler = ServiceLocator.getExecutionTraceStore();
        traceCache = ServiceLocator.getExecutionTraceCache();
        logger = ServiceLocator.getApmLogger();
        sessionHandler = ServiceLocator.getSessionHandler();
        sessionCache = ServiceLocator.getSessionStateStore();
        configurations = ServiceLocator.getApmConfiguration();
    }

    private int countTraces(String sessionId, long upperLimit) {
        return cacheHandler.countTracesByName(sessionId, upperLimit);
    }

    @Override
    public void clearTraces() {
        cacheHandler.clear();
        traceCache.clear();
        // The session store may be null, in which case both trace stores are still cleared.
        if (sessionCache != null)
            sessionCache.commit();
    }

    @Override
    public void flushUnfinishedTraces() {
        // Returns at once; the flush runs later on the executor named here.
        ServiceLocator.getSingleThreadExecutor("execution_traces_stop_thread_executor").execute(new ExecutionTraceFlushTask(this));
    }

    @Override
    public List getTracesBySession(String sessionId) {
        return cacheHandler.getTracesByName(sessionId);
    }

    @Override
    public void clearAllTraces() {
        // Unlike clearTraces, this calls deleteAll on both stores and leaves the session store
        // untouched.
        cacheHandler.deleteAll();
        traceCache.deleteAll();
    }

    @Override
    public synchronized long addCustomTrace(long id, String name, long startTime) {
        String sessionId;
        SessionHandler sessionHandlerInstance = sessionHandler;
        Session currentSession;
        currentSession = sessionHandlerInstance.getCurrentSession();
        // With a current session the trace goes to the session store; otherwise it is held in
        // traceCache below.
        if (currentSession != null) {
            sessionId = currentSession.getId();
            boolean isInserted = cacheHandler.addTrace(id, sessionId, name, startTime, false);
            if (isInserted) {
                if (sessionCache != null) {
                    sessionCache.setStatusCode(sessionId, 1);
                    // The configured per-session limit bounds the count, and only a positive count
                    // reaches setMemoryUsage.
                    int tracesCount = countTraces(sessionId, configurations.getExecutionTracesLimitPerSession());
                    if (tracesCount > 0) sessionCache.setMemoryUsage(sessionId, tracesCount);
                }
                // Pruning runs only after a successful insert and uses the configured cleanup
                // threshold.
                deleteTracesBefore(configurations.getExecutionTracesCleanupThreshold());
            } else {
                logger.i("Session meta data was not updated. Failed to insert custom trace " + name);
            }
            // The id is returned even when the insert failed; only the log line records that
            // failure.
            return id;
        }

        // there is no current session, so hold the trace in the cache
        if (!traceCache.updateTrace(id, name, startTime, true)) {
            // Returning -1 tells the caller that the trace could not be held without a session.
            return -1;
        }
        return id;
    }

    @Override
    public synchronized int endTrace(long id, long duration) {
        // An id found in the session store is ended there, and any other id goes to traceCache;
        // the last argument is true when no session is current.
        if (cacheHandler.hasTrace(id)) {
            return cacheHandler.countTracesBySession(id, duration, sessionHandler.getCurrentSession() == null);
        } else {
            return traceCache.countTraces(id, duration, sessionHandler.getCurrentSession() == null);
        }
    }

    public void deleteTracesBefore(long timestamp) {
        cacheHandler.deleteTraceById(timestamp);
    }

    public List getSessionTraces(String sessionId) {
        // ExecutionTraceFlushTask uses this method; unlike getTracesBySession, it calls getTraces
        // on the store.
        return cacheHandler.getTraces(sessionId);
    }

    @Override
    public void addTraceMetadata(long id, String key, String value, String logLevel) {
        // The two stores are checked separately, so an id present in both gets the metadata
        // written to each.
        if (cacheHandler.hasTrace(id)) {
            cacheHandler.saveTraceAttributes(id, key, value, logLevel);
        }
        if (traceCache.hasTrace(id)) {
            traceCache.insertTrace(id, key, value, logLevel);
        }
    }
}
