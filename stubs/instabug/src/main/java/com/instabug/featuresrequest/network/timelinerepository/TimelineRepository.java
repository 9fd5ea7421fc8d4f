package com.instabug.featuresrequest.network.timelinerepository;

import com.instabug.featuresrequest.cache.FeatureCache;
import com.instabug.featuresrequest.models.Comment;
import com.instabug.featuresrequest.models.FeatureItem;
import com.instabug.featuresrequest.models.FeatureRequest;
import com.instabug.featuresrequest.models.FeatureResponse;
import com.instabug.library.util.threading.PoolProvider;

import org.json.JSONObject;

import java.util.ArrayList;

/** Stand-in for the bug-reporting SDK's core: a feature's timeline (comments), answered from FeatureCache. */
public class TimelineRepository {
    private static final TimelineRepository instance = new TimelineRepository();

    public static TimelineRepository getInstance() {
        return instance;
    }

    public void addComment(Comment comment, RequestCallback callback) {
        PoolProvider.postIOTask(() -> {
            try {
                if (FeatureCache.get(comment.getFeatureId()) == null) {
                    throw new IllegalArgumentException("No feature request " + comment.getFeatureId());
                }
                FeatureCache.addComment(comment);
                callback.onSuccess(comment.toJson());
            } catch (Exception e) {
                callback.onError(e);
            }
        });
    }

    public void fetchTimeline(long featureId, RequestCallback<FeatureResponse> callback) {
        FeatureRequest feature = FeatureCache.get(featureId);
        if (feature == null) {
            callback.onError(new IllegalArgumentException("No feature request " + featureId));
            return;
        }
        callback.onSuccess(new FeatureResponse(feature, new ArrayList<FeatureItem>(FeatureCache.getComments(featureId))));
    }
}
