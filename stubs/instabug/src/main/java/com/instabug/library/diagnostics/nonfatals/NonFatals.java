package com.instabug.library.diagnostics.nonfatals;

import com.instabug.library.diagnostics.nonfatals.settings.NonFatalsSettings;
import com.instabug.library.internal.resolver.NonFatalsSettingsResolver;
import com.instabug.library.util.InstabugSDKLogger;

/** Stand-in for the bug-reporting SDK's core: reports the SDK's own non-fatal errors to its log. */
public class NonFatals {
    public static void reportNonFatal(Throwable throwable, String message) {
        NonFatalsSettings settings = NonFatalsSettingsResolver.getInstance().getSettings();
        if (settings != null && !settings.isEnabled()) return;
        InstabugSDKLogger.logError("IBG-NonFatal", message, throwable);
    }
}
