package com.instabug.featuresrequest.ui.newfeature;

import com.instabug.featuresrequest.ui.custom.ActionListener;

/** Stand-in for the bug-reporting SDK's core: the form's positive button validates and sends. */
class PositiveButtonAction implements ActionListener {
    final NewFeatureFragment fragment;

    PositiveButtonAction(NewFeatureFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick() {
        if (fragment.presenter != null) ((NewFeaturePresenter) fragment.presenter).validateAndSubmit();
    }
}
