package com.instabug.terminations;

import com.instabug.library.Feature;
import com.instabug.library.core.InstabugCore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the bug-reporting SDK's core: whether terminations are tracked: the server makes the
 * feature available ("terminations" in the fetched features) and crash reporting is enabled.
 */
public class TerminationsConfig {
    private volatile boolean available = true;

    public boolean b() {
        return available && InstabugCore.isFeatureEnabled(Feature.CRASH_REPORTING);
    }

    public void c(String fetchedFeatures) {
        if (fetchedFeatures == null) return;
        try {
            available = new JSONObject(fetchedFeatures).optBoolean("terminations", true);
        } catch (JSONException e) {
            // unreadable features keep the last value
        }
    }
}
