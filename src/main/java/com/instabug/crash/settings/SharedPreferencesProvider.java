/*
 * Opens the "instabug_crash_minimal" preferences file from the captured store's Context each time
 * it is invoked.
 */
package com.instabug.crash.settings;

import android.content.SharedPreferences;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class SharedPreferencesProvider extends Lambda<SharedPreferences> implements Function0<SharedPreferences> {
    final CrashSettingsStore settings;

    @Override
    public final SharedPreferences invoke() {
        // Mode 0 is Context.MODE_PRIVATE, so only this app can access the file.
        return CrashSettingsStore.getContext(this.settings).getSharedPreferences("instabug_crash_minimal", 0);
    }

    SharedPreferencesProvider(CrashSettingsStore crashSettingsStore) {
        super(0);
        this.settings = crashSettingsStore;
    }

}
