/*
 * Provides one shared instance, created when the class loads, whose createSettings builds a new
 * CrashSettingsStore for the given Context on every call.
 */
package com.instabug.crash.di;

import android.content.Context;

import com.instabug.crash.settings.CrashSettingsStore;

/**
 * Responsible for providing settings layer of the crash reporting process
 *
 */
public final class CrashModule {
    public static final CrashModule instance;

    static {
        CrashModule crashModule = new CrashModule();
        instance = crashModule;
    }

    private CrashModule() {
        super();
    }

    public final CrashSettingsStore createSettings(Context context) {
        return new CrashSettingsStore(context);
    }
}
