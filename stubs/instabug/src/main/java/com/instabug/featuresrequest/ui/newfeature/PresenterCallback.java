package com.instabug.featuresrequest.ui.newfeature;

import com.instabug.featuresrequest.models.FeatureRequest;
import com.instabug.featuresrequest.network.timelinerepository.RequestCallback;
import com.instabug.library.util.threading.PoolProvider;

import org.json.JSONObject;

/** Stand-in for the bug-reporting SDK's core: the answer to a sent feature request, handed to the form. */
class PresenterCallback implements RequestCallback<JSONObject> {
    final NewFeaturePresenter presenter;
    final FeatureRequest featureRequest;

    PresenterCallback(NewFeaturePresenter presenter, FeatureRequest featureRequest) {
        this.presenter = presenter;
        this.featureRequest = featureRequest;
    }

    @Override
    public void onSuccess(JSONObject response) {
        PoolProvider.runOnMainThread(new SuccessRunnable(this));
    }

    @Override
    public void onError(Throwable throwable) {
        PoolProvider.runOnMainThread(new ErrorRunnable(this));
    }
}
