package com.instabug.apm.logger.internal;

import com.instabug.library.util.InstabugSDKLogger;

/** Stand-in for the bug-reporting SDK's core: APM's log. */
public class ApmLogger {
    public void i(String message) {
        InstabugSDKLogger.log("IBG-APM", message);
    }

    public void logError(String message, Throwable throwable) {
        InstabugSDKLogger.logError("IBG-APM", message, throwable);
    }
}
