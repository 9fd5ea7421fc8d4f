package com.instabug.featuresrequest.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.instabug.featuresrequest.models.Comment;
import com.instabug.featuresrequest.models.FeatureRequest;
import com.instabug.library.Instabug;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the bug-reporting SDK's core: the feature requests and their comments, kept in its
 * preferences; it is also the data the stand-in's feature-request service answers from.
 */
public class FeatureCache {
    private static SharedPreferences preferences() {
        Context context = Instabug.getApplicationContext();
        return context == null ? null : context.getSharedPreferences("instabug_feature_requests", Context.MODE_PRIVATE);
    }

    private static JSONArray read(String key) {
        SharedPreferences preferences = preferences();
        try {
            return new JSONArray(preferences == null ? "[]" : preferences.getString(key, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    public static synchronized List<FeatureRequest> getAll() {
        List<FeatureRequest> features = new ArrayList<>();
        JSONArray array = read("features");
        for (int i = 0; i < array.length(); i++) features.add(FeatureRequest.fromJson(array.optJSONObject(i)));
        return features;
    }

    public static synchronized FeatureRequest get(long id) {
        for (FeatureRequest feature : getAll()) {
            if (feature.getId() == id) return feature;
        }
        return null;
    }

    private static void save(List<FeatureRequest> features) throws JSONException {
        JSONArray array = new JSONArray();
        for (FeatureRequest feature : features) array.put(feature.toJson());
        SharedPreferences preferences = preferences();
        if (preferences != null) preferences.edit().putString("features", array.toString()).commit();
    }

    /** Adds a new feature request with the next id. */
    public static synchronized FeatureRequest add(FeatureRequest feature) throws JSONException {
        List<FeatureRequest> features = getAll();
        long id = 0;
        for (FeatureRequest cached : features) id = Math.max(id, cached.getId());
        feature.setId(id + 1);
        feature.setUpdatedAt(System.currentTimeMillis());
        features.add(feature);
        save(features);
        return feature;
    }

    public static synchronized void update(FeatureRequest feature) throws JSONException {
        List<FeatureRequest> features = getAll();
        for (int i = 0; i < features.size(); i++) {
            if (features.get(i).getId() == feature.getId()) features.set(i, feature);
        }
        save(features);
    }

    public static synchronized List<Comment> getComments(long featureId) {
        List<Comment> comments = new ArrayList<>();
        JSONArray array = read("comments");
        for (int i = 0; i < array.length(); i++) {
            Comment comment = Comment.fromJson(array.optJSONObject(i));
            if (comment.getFeatureId() == featureId) comments.add(comment);
        }
        return comments;
    }

    public static synchronized void addComment(Comment comment) throws JSONException {
        JSONArray array = read("comments");
        comment.setDate(System.currentTimeMillis());
        array.put(comment.toJson());
        SharedPreferences preferences = preferences();
        if (preferences != null) preferences.edit().putString("comments", array.toString()).commit();
        FeatureRequest feature = get(comment.getFeatureId());
        if (feature != null) {
            feature.setCommentsCount(feature.getCommentsCount() + 1);
            feature.setUpdatedAt(comment.getDate());
            update(feature);
        }
    }
}
