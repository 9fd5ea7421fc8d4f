package com.instabug.featuresrequest.network.service;

import com.instabug.featuresrequest.cache.FeatureCache;
import com.instabug.featuresrequest.eventbus.FeatureEventBus;
import com.instabug.featuresrequest.models.FeatureRequest;
import com.instabug.featuresrequest.models.VoteState;
import com.instabug.featuresrequest.network.timelinerepository.RequestCallback;
import com.instabug.library.util.threading.PoolProvider;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the bug-reporting SDK's core: sends a new feature request (kept in FeatureCache), and
 * syncs the user's vote changes (the server marks the feature updated), then clears their state and
 * tells the open lists.
 */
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

    public void sync() {
        PoolProvider.postIOTask(() -> {
            for (FeatureRequest feature : FeatureCache.getAll()) {
                if (feature.getVoteState() == VoteState.NOTHING) continue;
                feature.setVoteState(VoteState.NOTHING);
                feature.setUpdatedAt(System.currentTimeMillis());
                try {
                    FeatureCache.update(feature);
                    FeatureEventBus.getInstance().post(feature);
                } catch (JSONException e) {
                    // left for the next sync
                }
            }
        });
    }
}
