package com.instabug.featuresrequest.ui.featuresmain.mainmyfeatures;

import com.instabug.featuresrequest.models.FeatureRequest;
import com.instabug.featuresrequest.ui.featuresmain.FeaturesListFragment;
import com.instabug.library.core.InstabugCore;

/** Stand-in for the bug-reporting SDK's core: the page of the user's own feature requests. */
public class MyFeaturesFragment extends FeaturesListFragment {
    public static MyFeaturesFragment newInstance(boolean sortByTopRated) {
        MyFeaturesFragment fragment = new MyFeaturesFragment();
        fragment.setArguments(arguments(sortByTopRated));
        return fragment;
    }

    @Override
    protected boolean shows(FeatureRequest feature) {
        return feature.getCreatorEmail().equals(InstabugCore.getUserEmail());
    }
}
