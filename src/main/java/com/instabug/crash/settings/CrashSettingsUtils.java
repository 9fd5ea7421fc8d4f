package com.instabug.crash.settings;

import unnamed.l70;

public final class CrashSettingsUtils {
    private CrashSettingsUtils() {
        super();
    }

    /**
     * The marker argument is ignored and may be null; this only delegates to the private
     * constructor.
     */
    public CrashSettingsUtils(l70 marker) {
        this();
    }
}
