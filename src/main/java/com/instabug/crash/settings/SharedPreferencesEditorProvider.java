/*
 * Supplies a new SharedPreferences.Editor on every call by fetching the captured store's
 * preferences through CrashSettingsStore and calling edit on them.
 */
package com.instabug.crash.settings;

import android.content.SharedPreferences;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class SharedPreferencesEditorProvider extends Lambda<SharedPreferences.Editor> implements Function0<SharedPreferences.Editor> {
    final CrashSettingsStore settings;

    @Override
    public final SharedPreferences.Editor invoke() {
        // Each invoke returns a separate editor, and its changes take effect only once the caller
        // commits or applies it.
        return CrashSettingsStore.getPreferences(this.settings).edit();
    }

    SharedPreferencesEditorProvider(CrashSettingsStore crashSettingsStore) {
        super(0);
        this.settings = crashSettingsStore;
    }

}
