package com.instabug.crash.settings;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the bug-reporting SDK's core: the crash settings kept in the "instabug_crash_minimal"
 * preferences (through SharedPreferencesProvider and SharedPreferencesEditorProvider).
 */
public class CrashSettingsStore {
    private final Context context;
    private SharedPreferences preferences;

    public CrashSettingsStore(Context context) {
        this.context = context;
    }

    static Context getContext(CrashSettingsStore store) {
        return store.context;
    }

    static SharedPreferences getPreferences(CrashSettingsStore store) {
        if (store.preferences == null) {
            store.preferences = new SharedPreferencesProvider(store).invoke();
        }
        return store.preferences;
    }

    public boolean isCrashReportingEnabled() {
        return getPreferences(this).getBoolean("crash_reporting_enabled", true);
    }

    public void setCrashReportingEnabled(boolean enabled) {
        new SharedPreferencesEditorProvider(this).invoke().putBoolean("crash_reporting_enabled", enabled).apply();
    }
}
