/*
 * Sends one request to /terminations for each cached termination; a success removes that entry by
 * its detected_at time, and a failure only logs the error.
 */
package com.instabug.terminations;

import android.content.Context;

import com.instabug.library.Instabug;
import com.instabug.library.networkv2.NetworkManager;
import com.instabug.library.networkv2.request.Request;
import com.instabug.library.util.InstabugSDKLogger;

import org.json.JSONObject;

/** Stand-in for the bug-reporting SDK's core: sends the cached terminations and drops those sent. */
public class TerminationsSync {
    private final TerminationsCache cache;
    private final NetworkManager networkManager = new NetworkManager();

    public TerminationsSync(TerminationsCache cache) {
        this.cache = cache;
    }

    public void d() {
        Context context = Instabug.getApplicationContext();
        if (context == null) return;
        for (JSONObject termination : cache.getAll(context)) {
            networkManager.doRequest(new Request("/terminations", termination), new Request.Callbacks() {
                @Override
                public void onSucceeded(Object response) {
                    cache.remove(context, termination.optLong("detected_at"));
                }

                @Override
                public void onFailed(Object error) {
                    InstabugSDKLogger.logError("IBG-CR", "Failed to send a termination", (Throwable) error);
                }
            });
        }
    }
}
