/*
 * Handles the toolbar close button by forwarding to the main fragment's presenter, which closes
 * the fragment. A null presenter makes the click a no-op.
 */
package com.instabug.featuresrequest.ui.featuresmain;

import com.instabug.featuresrequest.ui.custom.ActionListener;

class CloseClickListener implements ActionListener {
    final FeaturesMainFragment fragment;

    CloseClickListener(FeaturesMainFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick() {
        if (fragment.presenter != null)
            ((FeaturesMainPresenter) fragment.presenter).onCloseRequest();
    }
}
