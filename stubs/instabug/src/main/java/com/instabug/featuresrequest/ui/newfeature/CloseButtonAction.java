package com.instabug.featuresrequest.ui.newfeature;

import com.instabug.featuresrequest.ui.custom.ActionListener;

/** Stand-in for the bug-reporting SDK's core: the form's close button (asks first when anything is typed). */
class CloseButtonAction implements ActionListener {
    final NewFeatureFragment fragment;

    CloseButtonAction(NewFeatureFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick() {
        fragment.handleBackPress();
    }
}
