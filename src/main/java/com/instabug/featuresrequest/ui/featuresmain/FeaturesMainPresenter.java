/*
 * Relays the main screen's toolbar actions to its view: a new-request action opens the new feature
 * screen, and a close request closes the fragment.
 */
package com.instabug.featuresrequest.ui.featuresmain;

import androidx.annotation.Nullable;

import com.instabug.library.core.ui.BasePresenter;

public class FeaturesMainPresenter extends BasePresenter {

    // references
    @Nullable
    private final FeaturesMainView view;

    public FeaturesMainPresenter(FeaturesMainView view) {
        super(view);
        // The view is read once from the base class reference and may be null, in which case both
        // actions do nothing.
        this.view = (FeaturesMainView) viewReference.get();
    }

    /**
     * navigates to new feature screen
     */
    public void onNewFeatureRequest() {
        if (view != null)
            view.openNewFeature();
    }

    public void onCloseRequest() {
        if (view != null)
            view.closeFragment();
    }
}
