package com.instabug.featuresrequest.ui.featuredetails;

import com.instabug.featuresrequest.models.FeatureResponse;

/** Stand-in for the bug-reporting SDK's core: shows a fetched timeline on the details screen. */
class HandleResponseRunnable implements Runnable {
    private final FeatureDetailsPresenter presenter;
    private final FeatureResponse response;

    HandleResponseRunnable(FeatureDetailsPresenter presenter, FeatureResponse response) {
        this.presenter = presenter;
        this.response = response;
    }

    @Override
    public void run() {
        if (presenter.view != null) presenter.view.showTimeline(response);
    }
}
