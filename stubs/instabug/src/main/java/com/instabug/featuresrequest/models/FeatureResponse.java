package com.instabug.featuresrequest.models;

import java.util.List;

/** Stand-in for the bug-reporting SDK's core: a feature with its timeline (comments, oldest first). */
public class FeatureResponse {
    private final FeatureRequest feature;
    private final List<FeatureItem> timeline;

    public FeatureResponse(FeatureRequest feature, List<FeatureItem> timeline) {
        this.feature = feature;
        this.timeline = timeline;
    }

    public FeatureRequest getFeature() { return feature; }
    public List<FeatureItem> getTimeline() { return timeline; }
}
