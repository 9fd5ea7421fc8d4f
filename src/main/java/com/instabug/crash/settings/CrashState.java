/*
 * Lazily created process-wide holder of an enabled flag; reset discards the instance so the next
 * getInstance call builds a new one.
 */
package com.instabug.crash.settings;

import android.annotation.SuppressLint;

public class CrashState {

    /**
     * Each new instance, including one built after reset, starts with this flag false.
     */
    private boolean enabled = false;

    private static CrashState instance;

    public static synchronized CrashState getInstance() {
        if (instance == null) {
            createInstance();
        }
        return instance;
    }

    private static void createInstance() {
        instance = new CrashState();
    }

    @SuppressLint("ERADICATE_FIELD_NOT_NULLABLE")
    public static synchronized void reset() {
        instance = null;
    }

    public synchronized boolean isEnabled() {
        return enabled;
    }
}
