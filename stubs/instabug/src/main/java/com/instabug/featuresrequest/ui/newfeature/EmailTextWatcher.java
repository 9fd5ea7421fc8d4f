package com.instabug.featuresrequest.ui.newfeature;

import android.widget.EditText;

/** Stand-in for the bug-reporting SDK's core: the same check as TitleTextWatcher, on email changes. */
class EmailTextWatcher extends TitleTextWatcher {
    EmailTextWatcher(NewFeatureFragment fragment, EditText titleInput, EditText emailInput) {
        super(fragment, titleInput, emailInput);
    }
}
