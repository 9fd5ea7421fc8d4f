package com.instabug.apm.configuration;

/**
 * Stand-in for the bug-reporting SDK's core: APM's limits. A session keeps at most 5 app launches and
 * 200 traces; records older than 7 days are cleaned up (the thresholds are that cut-off time).
 */
public class ApmConfigurationProvider {
    private static final long KEEP_FOR = 7L * 24 * 60 * 60 * 1000;

    public long getAppLaunchesLimitPerSession() {
        return 5;
    }

    public long getAppLaunchesCleanupThreshold() {
        return System.currentTimeMillis() - KEEP_FOR;
    }

    public long getExecutionTracesLimitPerSession() {
        return 200;
    }

    public long getExecutionTracesCleanupThreshold() {
        return System.currentTimeMillis() - KEEP_FOR;
    }
}
