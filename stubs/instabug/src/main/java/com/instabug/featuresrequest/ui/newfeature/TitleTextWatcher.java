package com.instabug.featuresrequest.ui.newfeature;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.instabug.featuresrequest.settings.FeatureRequestSettings;

/**
 * Stand-in for the bug-reporting SDK's core: enables the form's positive button while the title is
 * not blank and, when email is required, an email is typed.
 */
class TitleTextWatcher implements TextWatcher {
    final NewFeatureFragment fragment;
    final EditText titleInput;
    final EditText emailInput;

    TitleTextWatcher(NewFeatureFragment fragment, EditText titleInput, EditText emailInput) {
        this.fragment = fragment;
        this.titleInput = titleInput;
        this.emailInput = emailInput;
    }

    static boolean canSubmit(EditText titleInput, EditText emailInput) {
        boolean hasTitle = titleInput != null && titleInput.getText() != null && !titleInput.getText().toString().trim().isEmpty();
        boolean emailRequired = FeatureRequestSettings.getInstance().isEmailRequired();
        boolean hasEmail = emailInput != null && emailInput.getText() != null && !emailInput.getText().toString().trim().isEmpty();
        return hasTitle && (!emailRequired || hasEmail);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        fragment.setPositiveButtonEnabled(canSubmit(titleInput, emailInput));
    }
}
