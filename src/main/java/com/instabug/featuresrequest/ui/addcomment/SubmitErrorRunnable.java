/*
 * Main-thread callback for a failed comment post: if a view exists, hides the progress dialog and
 * shows the error toast.
 */
package com.instabug.featuresrequest.ui.addcomment;

class SubmitErrorRunnable implements Runnable {
    private final AddCommentPresenter presenter;

    SubmitErrorRunnable(AddCommentPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void run() {
        if (presenter.view != null) {
            presenter.view.hideProgress();
            presenter.view.showError();
        }
    }
}
