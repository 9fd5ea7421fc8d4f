package com.instabug.featuresrequest.ui.newfeature;

import com.instabug.library.core.ui.BaseContract;

/** Stand-in for the bug-reporting SDK's core: the new feature form's contract. */
public interface NewFeatureContract {
    interface View extends BaseContract.View {
        void setEmail(String email);

        void setName(String name);

        String getEmail();

        String getName();

        /** The typed title, or null when it is blank. */
        String getTitle();

        String getDescription();

        /** The typed email when valid, or null. */
        String validateEmail();

        void setEmailRequired(boolean required);

        void showProgress();

        void dismissProgress();

        void finishSuccessfully();

        void showError(int errorRes);
    }
}
