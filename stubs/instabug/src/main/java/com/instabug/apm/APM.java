package com.instabug.apm;

import com.instabug.apm.cache.handler.session.SessionHandler;
import com.instabug.apm.cache.model.AppLaunchRecord;
import com.instabug.apm.di.ServiceLocator;
import com.instabug.apm.handler.applaunch.AppLaunchHandler;
import com.instabug.apm.handler.executiontraces.ExecutionTraceHandler;
import com.instabug.library.Instabug;
import com.instabug.library.core.InstabugCore;
import com.instabug.library.model.common.Session;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the bug-reporting SDK's core: the APM entry point. While enabled it records the app
 * launch (from the core's start to the first resumed activity) and custom execution traces, in the
 * core's session; traces still open when the app leaves the foreground are ended then.
 */
public class APM {
    private static volatile boolean enabled;
    private static volatile boolean launchRecorded;
    private static final AtomicLong traceIds = new AtomicLong(System.currentTimeMillis());

    /** Enabling starts APM's session in the core's session; disabling ends it (termination code 0). */
    public static void setEnabled(boolean isEnabled) {
        Session session = InstabugCore.getCurrentSession();
        if (isEnabled == enabled || session == null) return;
        enabled = isEnabled;
        if (isEnabled) SessionHandler.getInstance().startSession(session);
        else SessionHandler.getInstance().endSession(session, 0);
    }

    public static boolean isEnabled() {
        return enabled && Instabug.isEnabled();
    }

    public static ExecutionTrace startExecutionTrace(String name) {
        if (!isEnabled()) return null;
        long id = ServiceLocator.getExecutionTraceHandler().addCustomTrace(traceIds.incrementAndGet(), name, System.currentTimeMillis());
        return id == -1 ? null : new ExecutionTrace(id, System.currentTimeMillis());
    }

    public static void onActivityResumed() {
        Session session = InstabugCore.getCurrentSession();
        if (!isEnabled() || launchRecorded || session == null) return;
        launchRecorded = true;
        AppLaunchRecord record = new AppLaunchRecord("cold", session.getStartTime(), System.currentTimeMillis() - session.getStartTime());
        getAppLaunchHandler().insertAppLaunch(session.getId(), record);
    }

    public static void onAppBackground() {
        if (!isEnabled()) return;
        ServiceLocator.getExecutionTraceHandler().flushUnfinishedTraces();
    }

    public static AppLaunchHandler getAppLaunchHandler() {
        return ServiceLocator.getAppLaunchHandler();
    }

    public static ExecutionTraceHandler getExecutionTraceHandler() {
        return ServiceLocator.getExecutionTraceHandler();
    }

    /** A started custom trace. */
    public static class ExecutionTrace {
        private final long id;
        private final long startTime;

        ExecutionTrace(long id, long startTime) {
            this.id = id;
            this.startTime = startTime;
        }

        public long getId() {
            return id;
        }

        public void setAttribute(String key, String value) {
            ServiceLocator.getExecutionTraceHandler().addTraceMetadata(id, key, value, "info");
        }

        public void end() {
            ServiceLocator.getExecutionTraceHandler().endTrace(id, System.currentTimeMillis() - startTime);
        }
    }
}
