package com.instabug.terminations;

import android.content.Context;
import android.content.SharedPreferences;

import com.instabug.library.Instabug;

/**
 * Stand-in for the bug-reporting SDK's core: what the terminations detector keeps across processes:
 * whether the app was last seen in the foreground, and when its session started.
 */
public class TerminationsStore {
    private SharedPreferences preferences() {
        Context context = Instabug.getApplicationContext();
        return context == null ? null : context.getSharedPreferences("instabug_terminations_state", Context.MODE_PRIVATE);
    }

    public boolean isInForeground() {
        SharedPreferences preferences = preferences();
        return preferences != null && preferences.getBoolean("in_foreground", false);
    }

    public void setInForeground(boolean inForeground) {
        SharedPreferences preferences = preferences();
        if (preferences != null) preferences.edit().putBoolean("in_foreground", inForeground).commit();
    }

    public long getSessionStartedAt() {
        SharedPreferences preferences = preferences();
        return preferences == null ? 0 : preferences.getLong("session_started_at", 0);
    }

    public void setSessionStartedAt(long startedAt) {
        SharedPreferences preferences = preferences();
        if (preferences != null) preferences.edit().putLong("session_started_at", startedAt).commit();
    }
}
