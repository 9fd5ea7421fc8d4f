/*
 * Validates an email field as the user types: each change re-checks the text with
 * ToolsKt.isEmailValid and sets or clears an inline error on the field. After each edit, any valid
 * address is passed to the onEmailValid callback.
 */
package com.ixsatra.app.validators;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.ixsatra.app.FAApplication;
import com.ixsatra.app.R;
import com.ixsatra.app.utils.ToolsKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class EmailValidator implements TextWatcher {
    private final EditText emailEditText;
    private final Function1<String, Unit> onEmailValid;
    private final String invalidEmailMessage;

    public EmailValidator(EditText emailEditText, Function1<? super String, Unit> onEmailValid) {
        super();
        Intrinsics.checkNotNullParameter(emailEditText, "emailEditText");
        Intrinsics.checkNotNullParameter(onEmailValid, "onEmailValid");
        this.emailEditText = emailEditText;
        this.onEmailValid = (Function1<String, Unit>) onEmailValid;
        // Read once here, so the message stays fixed for this validator's life.
        String resourceString = FAApplication.getAppContext().getString(R.string.error_invalid_email);
        Intrinsics.checkNotNullExpressionValue(resourceString, "FAApplication.getContext…ring.error_invalid_email)");
        this.invalidEmailMessage = resourceString;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        String email = String.valueOf(editable);

        // Fires on every edit that leaves a valid address, so appending a letter to a valid email
        // calls it again if the longer text still passes.
        if (ToolsKt.isEmailValid(email)) {
            this.onEmailValid.invoke(email);
        }
    }

    @Override
    public void onTextChanged(CharSequence sequence, int start, int before, int count) {
        if (!ToolsKt.isEmailValid(String.valueOf(sequence))) {
            emailEditText.setError(invalidEmailMessage);
        } else {
            // Null clears the error shown by the branch above.
            emailEditText.setError(null);
        }
    }
}
