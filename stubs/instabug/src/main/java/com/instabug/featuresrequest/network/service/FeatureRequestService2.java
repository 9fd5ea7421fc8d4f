package com.instabug.featuresrequest.network.service;

import com.instabug.featuresrequest.cache.FeatureCache;
import com.instabug.featuresrequest.eventbus.FeatureEventBus;
import com.instabug.featuresrequest.models.FeatureRequest;
import com.instabug.featuresrequest.models.VoteState;
import com.instabug.library.util.threading.PoolProvider;

import org.json.JSONException;

/**
 * Stand-in for the bug-reporting SDK's core: syncs the user's vote changes (the server marks the
 * feature updated), then clears their state and tells the open lists.
 */
public class FeatureRequestService2 {
    private static final FeatureRequestService2 instance = new FeatureRequestService2();

    public static FeatureRequestService2 getInstance() {
        return instance;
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
