package com.instabug.fatalhangs.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.instabug.fatalhangs.model.FatalHang;
import com.instabug.library.Instabug;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the bug-reporting SDK's core: the fatal hangs waiting for sync, in its preferences. */
public class FatalHangsCacheManager {
    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("instabug_fatal_hangs", Context.MODE_PRIVATE);
    }

    public synchronized List<FatalHang> getAll(Context context) {
        List<FatalHang> hangs = new ArrayList<>();
        if (context == null) return hangs;
        try {
            JSONArray array = new JSONArray(preferences(context).getString("hangs", "[]"));
            for (int i = 0; i < array.length(); i++) hangs.add(FatalHang.fromJson(array.getJSONObject(i)));
        } catch (JSONException e) {
            // an unreadable cache counts as empty
        }
        return hangs;
    }

    private void save(Context context, List<FatalHang> hangs) {
        JSONArray array = new JSONArray();
        try {
            for (FatalHang hang : hangs) array.put(hang.toJson());
        } catch (JSONException e) {
            return;
        }
        preferences(context).edit().putString("hangs", array.toString()).commit();
    }

    public synchronized void insert(FatalHang hang, Context context) {
        if (context == null) return;
        List<FatalHang> hangs = getAll(context);
        hangs.add(hang);
        save(context, hangs);
    }

    public synchronized void update(FatalHang hang) {
        Context context = Instabug.getApplicationContext();
        List<FatalHang> hangs = getAll(context);
        for (int i = 0; i < hangs.size(); i++) {
            if (hangs.get(i).getLocalId() == hang.getLocalId()) hangs.set(i, hang);
        }
        if (context != null) save(context, hangs);
    }

    public synchronized void delete(FatalHang hang) {
        Context context = Instabug.getApplicationContext();
        List<FatalHang> hangs = getAll(context);
        hangs.removeIf(cached -> cached.getLocalId() == hang.getLocalId());
        if (context != null) save(context, hangs);
    }

    public synchronized void deleteAll(Context context) {
        if (context != null) preferences(context).edit().clear().commit();
    }
}
