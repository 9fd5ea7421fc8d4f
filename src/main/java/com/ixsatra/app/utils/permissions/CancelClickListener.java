/*
 * Dialog button listener that runs a stored Kotlin callback when clicked, ignoring which dialog or
 * button fired it.
 */
package com.ixsatra.app.utils.permissions;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function0;

final class CancelClickListener implements DialogInterface.OnClickListener {
    final Function0 cancelCallback;

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.cancelCallback.invoke();
    }

    CancelClickListener(Function0 cancelCallback) {
        this.cancelCallback = cancelCallback;
    }
}
