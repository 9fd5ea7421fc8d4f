/*
 * Flips a feature item's toggled flag and then notifies the adapter's listener, so running it
 * twice restores the original state.
 */
package com.instabug.featuresrequest.ui.featuredetails;

import com.instabug.featuresrequest.models.FeatureItem;

class VoteRunnable implements Runnable {
    final FeatureItem feature;
    final FeatureDetailsAdapter adapter;

    VoteRunnable(FeatureDetailsAdapter adapter, FeatureItem feature) {
        this.adapter = adapter;
        this.feature = feature;
    }

    @Override
    public void run() {

        feature.setToggled(!feature.isToggled());
        adapter.listener.onItemToggled();
    }
}
