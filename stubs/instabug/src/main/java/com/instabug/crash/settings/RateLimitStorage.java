package com.instabug.crash.settings;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the bug-reporting SDK's core: where the crash rate-limit values live. setLimitedUntil
 * takes the period in seconds that the server asked for, counted from the last request's start.
 */
public class RateLimitStorage {
    private static RateLimitStorage instance;
    private final SharedPreferences preferences;

    private RateLimitStorage(Context context) {
        preferences = context.getSharedPreferences("instabug_crash_rate_limit", Context.MODE_PRIVATE);
    }

    public static synchronized void init(Context context) {
        instance = new RateLimitStorage(context);
    }

    public static synchronized RateLimitStorage getInstance() {
        return instance;
    }

    public static synchronized void release() {
        instance = null;
    }

    public void setLastRequestStartedAt(long timeStamp) {
        preferences.edit().putLong("last_request_started_at", timeStamp).apply();
    }

    public long getLastRequestStartedAt() {
        return preferences.getLong("last_request_started_at", 0);
    }

    public void setLimitedUntil(int periodSeconds) {
        preferences.edit().putLong("limited_until", getLastRequestStartedAt() + periodSeconds * 1000L).apply();
    }

    public long getLimitedUntil() {
        return preferences.getLong("limited_until", 0);
    }

    public void setRateLimitDuration(long duration) {
        preferences.edit().putLong("rate_limit_duration", duration).apply();
    }

    public long getRateLimitDuration() {
        return preferences.getLong("rate_limit_duration", 0);
    }

    public void setRateLimitEnabled(boolean enabled) {
        preferences.edit().putBoolean("rate_limit_enabled", enabled).apply();
    }

    public boolean isRateLimitEnabled() {
        return preferences.getBoolean("rate_limit_enabled", true);
    }
}
