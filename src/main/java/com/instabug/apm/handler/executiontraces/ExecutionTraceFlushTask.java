/*
 * Ends every still-open execution trace of the current session and is meant to run on a background
 * executor. It does nothing when there is no current session or when the handler returns no
 * traces.
 */
package com.instabug.apm.handler.executiontraces;

import com.instabug.apm.cache.model.ExecutionTraceRecord;
import com.instabug.apm.di.ServiceLocator;
import com.instabug.apm.handler.session.SessionHandler;
import com.instabug.library.model.common.Session;

import java.util.List;

class ExecutionTraceFlushTask implements Runnable {

    final ExecutionTraceHandlerImpl handler;

    ExecutionTraceFlushTask(ExecutionTraceHandlerImpl handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        ExecutionTraceRecord trace;
        String sessionId;

        SessionHandler sessionHandlerInstance = ServiceLocator.getSessionHandler();
        Session currentSession;
        currentSession = sessionHandlerInstance.getCurrentSession();
        if (currentSession == null)
            return;
        sessionId = currentSession.getId();
        // Traces come from the handler's session store, so traces held in its no-session cache are
        // not ended here.
        List sessionTraces = handler.getSessionTraces(sessionId);
        if (sessionTraces == null) return;

        for (Object o : sessionTraces) {
            trace = (ExecutionTraceRecord) o;
            if (trace.getDuration() == -1) {
                // the trace wasn't ended yet, end it with the time elapsed since its start
                long duration = System.currentTimeMillis() - trace.getStartTime();
                // endTrace picks whichever store holds the id; for example, a trace started at
                // 1000 ms and flushed at 1500 ms gets a duration of 500 ms.
                handler.endTrace(trace.getId(), duration);
            }
        }
    }
}
