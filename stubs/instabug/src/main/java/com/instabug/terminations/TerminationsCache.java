package com.instabug.terminations;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the bug-reporting SDK's core: the detected terminations waiting for sync. */
public class TerminationsCache {
    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("instabug_terminations", Context.MODE_PRIVATE);
    }

    public synchronized List<JSONObject> getAll(Context context) {
        List<JSONObject> terminations = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(preferences(context).getString("terminations", "[]"));
            for (int i = 0; i < array.length(); i++) terminations.add(array.getJSONObject(i));
        } catch (JSONException e) {
            // an unreadable cache counts as empty
        }
        return terminations;
    }

    private void save(Context context, List<JSONObject> terminations) {
        preferences(context).edit().putString("terminations", new JSONArray(terminations).toString()).commit();
    }

    public synchronized void add(Context context, JSONObject termination) {
        List<JSONObject> terminations = getAll(context);
        terminations.add(termination);
        save(context, terminations);
    }

    public synchronized void remove(Context context, long detectedAt) {
        List<JSONObject> terminations = getAll(context);
        terminations.removeIf(termination -> termination.optLong("detected_at") == detectedAt);
        save(context, terminations);
    }

    /** Drops every cached termination. */
    public synchronized void g(Context context) {
        preferences(context).edit().clear().commit();
    }
}
