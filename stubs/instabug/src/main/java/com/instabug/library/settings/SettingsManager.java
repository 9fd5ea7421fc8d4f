package com.instabug.library.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.instabug.library.Instabug;

/** Stand-in for the bug-reporting SDK's core: the settings it keeps in its preferences. */
public class SettingsManager {
    private static final SettingsManager instance = new SettingsManager();

    public static SettingsManager getInstance() {
        return instance;
    }

    private SharedPreferences preferences() {
        Context context = Instabug.getApplicationContext();
        return context == null ? null : context.getSharedPreferences("instabug_settings", Context.MODE_PRIVATE);
    }

    private String get(String key) {
        SharedPreferences preferences = preferences();
        return preferences == null ? null : preferences.getString(key, null);
    }

    private void put(String key, String value) {
        SharedPreferences preferences = preferences();
        if (preferences != null) preferences.edit().putString(key, value).apply();
    }

    public String getLoggingSettings() {
        return get("logging_settings");
    }

    public void setLoggingSettings(String json) {
        put("logging_settings", json);
    }

    public String getNonFatalsSettings() {
        return get("non_fatals_settings");
    }

    public void setNonFatalsSettings(String json) {
        put("non_fatals_settings", json);
    }
}
