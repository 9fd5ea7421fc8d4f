package com.instabug.crash.settings;

import android.content.SharedPreferences;

import unnamed.av0;
import unnamed.jh1;

/**
 * Supplies the store's preferences file.
 */
final class SharedPreferencesProvider extends jh1 implements av0<SharedPreferences> {
    final CrashSettingsStore settings;

    @Override
    public final SharedPreferences invoke() {
        return CrashSettingsStore.getContext(this.settings).getSharedPreferences("instabug_crash_minimal", 0);
    }

    SharedPreferencesProvider(CrashSettingsStore crashSettingsStore) {
        super(0);
        this.settings = crashSettingsStore;
    }

}
