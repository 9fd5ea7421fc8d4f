/*
 * Handles the toolbar add button by asking the main fragment's presenter to open the new feature
 * request screen. It does nothing while the presenter is null.
 */
package com.instabug.featuresrequest.ui.featuresmain;

import com.instabug.featuresrequest.ui.custom.ActionListener;

class AddClickListener implements ActionListener {
    final FeaturesMainFragment fragment;

    AddClickListener(FeaturesMainFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick() {
        if (fragment.presenter != null) {
            ((FeaturesMainPresenter) fragment.presenter).onNewFeatureRequest();
        }
    }
}
