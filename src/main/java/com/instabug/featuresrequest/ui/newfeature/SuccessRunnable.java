/*
 * Closes the progress indicator and finishes the screen through the callback's presenter view.
 * Both steps are skipped when that view is null.
 */
package com.instabug.featuresrequest.ui.newfeature;

class SuccessRunnable implements Runnable {

    final PresenterCallback callback;

    SuccessRunnable(PresenterCallback presenterCallback) {
        this.callback = presenterCallback;
    }

    @Override
    public void run() {
        if (callback.presenter.view == null) return;
        callback.presenter.view.dismissProgress();
        callback.presenter.view.finishSuccessfully();
    }
}
