package com.instabug.featuresrequest.ui.featuresmain.mainallfeatures;

import com.instabug.featuresrequest.models.FeatureRequest;
import com.instabug.featuresrequest.ui.featuresmain.FeaturesListFragment;

/** Stand-in for the bug-reporting SDK's core: the page of all feature requests. */
public class AllFeaturesFragment extends FeaturesListFragment {
    public static AllFeaturesFragment newInstance(boolean sortByTopRated) {
        AllFeaturesFragment fragment = new AllFeaturesFragment();
        fragment.setArguments(arguments(sortByTopRated));
        return fragment;
    }

    @Override
    protected boolean shows(FeatureRequest feature) {
        return true;
    }
}
