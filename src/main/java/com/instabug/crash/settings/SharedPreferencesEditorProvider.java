package com.instabug.crash.settings;

import android.content.SharedPreferences;

import unnamed.av0;
import unnamed.jh1;

/**
 * Supplies an editor for the store's crash preferences.
 */
final class SharedPreferencesEditorProvider extends jh1 implements av0<SharedPreferences.Editor> {
    final CrashSettingsStore settings;

    @Override
    public final SharedPreferences.Editor invoke() {
        return CrashSettingsStore.getPreferences(this.settings).edit();
    }

    SharedPreferencesEditorProvider(CrashSettingsStore crashSettingsStore) {
        super(0);
        this.settings = crashSettingsStore;
    }

}
