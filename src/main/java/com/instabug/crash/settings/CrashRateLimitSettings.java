/*
 * Process-wide rate-limit settings for crash reporting that forward each read and write to the
 * RateLimitStorage singleton. init replaces the instance and sets up storage from a Context.
 * release resets CrashState, releases storage and clears the instance, so a later getInstance
 * lazily builds a fresh object. While no storage exists, setters do nothing and getters return
 * neutral values.
 */
package com.instabug.crash.settings;

import android.annotation.SuppressLint;
import android.content.Context;

import com.instabug.library.networkv2.limitation.RateLimitationSettings;

public class CrashRateLimitSettings implements RateLimitationSettings {

    private static CrashRateLimitSettings instance;

    private CrashRateLimitSettings() {
    }

    public static synchronized CrashRateLimitSettings getInstance() {
        if (instance == null) {
            instance = new CrashRateLimitSettings();
        }
        return instance;
    }

    public static synchronized void init(Context context) {
        instance = new CrashRateLimitSettings();
        RateLimitStorage.init(context);
    }

    @SuppressLint("ERADICATE_FIELD_NOT_NULLABLE")
    public static synchronized void release() {
        CrashState.reset();
        RateLimitStorage.release();
        instance = null;
    }

    @Override
    public synchronized void setLastRequestStartedAt(long timeStamp) {
        if (RateLimitStorage.getInstance() == null) {
            return;
        }
        RateLimitStorage.getInstance().setLastRequestStartedAt(timeStamp);
    }

    @Override
    public synchronized void setLimitedUntil(int iteration) {
        if (RateLimitStorage.getInstance() == null) {
            return;
        }
        RateLimitStorage.getInstance().setLimitedUntil(iteration);
    }

    @Override
    public synchronized boolean isRateLimited() {
        RateLimitStorage store = RateLimitStorage.getInstance();
        if (store == null) {
            return false;
        }
        // Despite the names, endTime holds when the last request started and time holds the end of
        // the limit window.
        long endTime = RateLimitStorage.getInstance().getLastRequestStartedAt();
        long time = RateLimitStorage.getInstance().getLimitedUntil();
        long currentTime = System.currentTimeMillis();

        // Limited only when both stored values are non-zero and now lies strictly between them;
        // e.g. start 1000 and limit 5000 give limited at 3000, but not at 900 or at 5000.
        return (endTime != 0 && time != 0) && (currentTime > endTime && currentTime < time);

    }

    public synchronized void setRateLimitDuration(long duration) {
        if (RateLimitStorage.getInstance() == null) {
            return;
        }
        RateLimitStorage.getInstance().setRateLimitDuration(duration);
    }


    public synchronized void setRateLimitEnabled(boolean isEnabled) {
        if (RateLimitStorage.getInstance() == null) {
            return;
        }
        RateLimitStorage.getInstance().setRateLimitEnabled(isEnabled);
    }

    public synchronized long getRateLimitDuration() {
        if (RateLimitStorage.getInstance() == null) {
            // -1 tells callers that no storage is initialized, as opposed to a real duration.
            return -1;
        }
        return RateLimitStorage.getInstance().getRateLimitDuration();
    }

    public synchronized boolean isRateLimitEnabled() {
        if (RateLimitStorage.getInstance() == null) {
            // Without storage, rate limiting is reported as disabled.
            return false;
        }
        return RateLimitStorage.getInstance().isRateLimitEnabled();
    }

}
