package com.instabug.featuresrequest.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.instabug.library.Instabug;

/** Stand-in for the bug-reporting SDK's core: the feature requests' settings (email required, sort mode). */
public class FeatureRequestSettings {
    private static final FeatureRequestSettings instance = new FeatureRequestSettings();

    public static FeatureRequestSettings getInstance() {
        return instance;
    }

    private static SharedPreferences preferences() {
        Context context = Instabug.getApplicationContext();
        return context == null ? null : context.getSharedPreferences("instabug_feature_requests_settings", Context.MODE_PRIVATE);
    }

    public boolean isEmailRequired() {
        SharedPreferences preferences = preferences();
        return preferences == null || preferences.getBoolean("email_required", true);
    }

    public void setEmailRequired(boolean required) {
        SharedPreferences preferences = preferences();
        if (preferences != null) preferences.edit().putBoolean("email_required", required).apply();
    }

    /** 0 top rated, 1 recently updated (the default). */
    public static int getSortMode() {
        SharedPreferences preferences = preferences();
        return preferences == null ? 1 : preferences.getInt("sort_mode", 1);
    }

    public static void setSortMode(int sortMode) {
        SharedPreferences preferences = preferences();
        if (preferences != null) preferences.edit().putInt("sort_mode", sortMode).apply();
    }
}
