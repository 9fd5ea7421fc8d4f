/*
 * Main-thread callback for a successful post: if a view exists, hides progress, then notifies the
 * host and navigates back.
 */
package com.instabug.featuresrequest.ui.addcomment;

class SubmitSuccessRunnable implements Runnable {
    private final AddCommentPresenter presenter;

    SubmitSuccessRunnable(AddCommentPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void run() {
        if (presenter.view != null) {
            presenter.view.hideProgress();
            presenter.view.dismissWithResult();
        }
    }
}
