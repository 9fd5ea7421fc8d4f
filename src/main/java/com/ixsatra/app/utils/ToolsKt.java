/*
 * Validates an email address against the platform pattern, also accepting the empty string as
 * valid.
 */
package com.ixsatra.app.utils;

import android.util.Patterns;

public final class ToolsKt {
    public static final boolean isEmailValid(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches() || email.length() == 0;
    }
}
