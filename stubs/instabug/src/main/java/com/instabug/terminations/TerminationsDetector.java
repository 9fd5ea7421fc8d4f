package com.instabug.terminations;

import android.content.Context;

import com.instabug.library.Instabug;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the bug-reporting SDK's core: the terminations detector. Its first start in a process
 * finds whether the previous process ended while the app was in the foreground (no clean sleep or
 * stop), and caches that as a termination; g starts (foreground), d sleeps (background), e stops.
 */
public class TerminationsDetector {
    private final TerminationsStore store;
    private final TerminationsCache cache;
    private boolean running;

    public TerminationsDetector(TerminationsStore store, TerminationsCache cache) {
        this.store = store;
        this.cache = cache;
    }

    public synchronized void g(Context context) {
        Context ctx = context != null ? context : Instabug.getApplicationContext();
        if (ctx == null) return;
        if (!running) {
            running = true;
            if (store.isInForeground()) {
                try {
                    cache.add(ctx, new JSONObject().put("session_started_at", store.getSessionStartedAt())
                            .put("detected_at", System.currentTimeMillis()));
                } catch (JSONException e) {
                    // not reached: the values are plain numbers
                }
            }
        }
        store.setInForeground(true);
    }

    public synchronized void d() {
        store.setInForeground(false);
    }

    public synchronized void e() {
        running = false;
        store.setInForeground(false);
    }
}
