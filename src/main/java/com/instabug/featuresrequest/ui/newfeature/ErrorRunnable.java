/*
 * Closes the progress indicator and asks the presenter's view, reached through the stored
 * callback, to show the add-comment error string. Does nothing when that view is null.
 */
package com.instabug.featuresrequest.ui.newfeature;

import com.instabug.featuresrequest.R;

class ErrorRunnable implements Runnable {

    final PresenterCallback callback;

    ErrorRunnable(PresenterCallback presenterCallback) {
        this.callback = presenterCallback;
    }

    @Override
    public void run() {
        if (callback.presenter.view == null) return;
        callback.presenter.view.dismissProgress();
        callback.presenter.view.showError(R.string.feature_request_str_add_comment_error);
    }
}
