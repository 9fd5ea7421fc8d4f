package com.instabug.featuresrequest.network.service;

import com.instabug.featuresrequest.cache.FeatureCache;
import com.instabug.featuresrequest.eventbus.FeatureEventBus;
import com.instabug.featuresrequest.models.FeatureRequest;
import com.instabug.featuresrequest.network.timelinerepository.RequestCallback;
import com.instabug.library.util.threading.PoolProvider;

import org.json.JSONObject;

/** Stand-in for the bug-reporting SDK's core: sends a new feature request (kept in FeatureCache). */
public class FeatureRequestService {
    private static final FeatureRequestService instance = new FeatureRequestService();

    public static FeatureRequestService getInstance() {
        return instance;
    }

    public void sendFeatureRequest(FeatureRequest featureRequest, RequestCallback<JSONObject> callback) {
        PoolProvider.postIOTask(() -> {
            try {
                FeatureRequest added = FeatureCache.add(featureRequest);
                FeatureEventBus.getInstance().post(added);
                callback.onSuccess(added.toJson());
            } catch (Exception e) {
                callback.onError(e);
            }
        });
    }
}
