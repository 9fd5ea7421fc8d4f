package com.instabug.commons.logging;

import com.instabug.library.util.InstabugSDKLogger;

/** Stand-in for the bug-reporting SDK's core: the crash parts' log (its name was lost). */
public class a {
    public static void e(String message) {
        InstabugSDKLogger.logError("IBG-CR", message);
    }
}
