package com.instabug.featuresrequest.ui.addcomment;

import com.instabug.library.core.ui.BaseContract;

/** Stand-in for the bug-reporting SDK's core: the comment form's contract. */
public interface AddCommentView extends BaseContract.View {
    void setName(String name);

    void setEmail(String email);

    void setEmailRequired(boolean required);

    String getName();

    String getEmail();

    void validateAndSubmit();

    void goBack();

    void showProgress();

    void hideProgress();

    void showError();

    void dismissWithResult();
}
