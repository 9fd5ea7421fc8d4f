package com.instabug.library.model;

import org.json.JSONException;
import org.json.JSONObject;

/** Stand-in for the bug-reporting SDK's core: the logging settings ({"level": int}); 0 is off. */
public class LoggingSettings {
    private int level;

    public void fromJsonObject(JSONObject jsonObject) throws JSONException {
        level = jsonObject.getInt("level");
    }

    public void fromJsonString(String json) throws JSONException {
        fromJsonObject(new JSONObject(json));
    }

    public int getLevel() {
        return level;
    }
}
