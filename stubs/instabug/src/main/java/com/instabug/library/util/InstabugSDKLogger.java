package com.instabug.library.util;

import android.util.Log;

/** Stand-in for the bug-reporting SDK's core: its logger, writing to the Android log. */
public class InstabugSDKLogger {
    private static volatile int loggingLevel = 2;

    public static void setLoggingLevel(int level) {
        loggingLevel = level;
    }

    public static int getLoggingLevel() {
        return loggingLevel;
    }

    public static void log(String tag, String message) {
        if (loggingLevel > 0) Log.d(tag, message);
    }

    public static void a(String tag, String message) {
        log(tag, message);
    }

    public static void logError(String tag, String message) {
        Log.e(tag, message);
    }

    public static void logError(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
