package com.instabug.library.diagnostics.nonfatals.settings;

import org.json.JSONException;
import org.json.JSONObject;

/** Stand-in for the bug-reporting SDK's core: the non-fatals settings ({"enabled": bool}). */
public class NonFatalsSettings {
    private boolean enabled = true;

    public void fromJsonObject(JSONObject jsonObject) throws JSONException {
        enabled = jsonObject.optBoolean("enabled", true);
    }

    public void fromJsonString(String json) throws JSONException {
        fromJsonObject(new JSONObject(json));
    }

    public boolean isEnabled() {
        return enabled;
    }
}
