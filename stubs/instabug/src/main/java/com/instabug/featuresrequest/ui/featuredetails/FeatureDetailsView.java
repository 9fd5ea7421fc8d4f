package com.instabug.featuresrequest.ui.featuredetails;

import com.instabug.featuresrequest.models.FeatureRequest;
import com.instabug.featuresrequest.models.FeatureResponse;
import com.instabug.library.core.ui.BaseContract;

/** Stand-in for the bug-reporting SDK's core: the feature details screen's contract. */
public interface FeatureDetailsView extends BaseContract.View {
    void navigateBack();

    void updateVote(FeatureRequest feature);

    void showTimeline(FeatureResponse response);
}
