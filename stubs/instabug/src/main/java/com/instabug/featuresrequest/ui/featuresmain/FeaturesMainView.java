package com.instabug.featuresrequest.ui.featuresmain;

import com.instabug.library.core.ui.BaseContract;

/** Stand-in for the bug-reporting SDK's core: the features main screen's contract. */
public interface FeaturesMainView extends BaseContract.View {
    void openNewFeature();

    void closeFragment();
}
