/*
 * Helpers for Android runtime permissions that check whether permissions are already granted. They
 * either report success at once through a callback or hand the request to an
 * ActivityResultLauncher, whose registered result handler receives the user's answer. These
 * methods invoke the callback only with true, so a denial never reaches it from here. A separate
 * dialog gives a denied user a button to the app's settings screen through SettingsClickListener,
 * or a cancel button through CancelClickListener.
 */
package com.ixsatra.app.utils.permissions;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.content.ContextCompat;

import com.ixsatra.app.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class PermissionUtilsKt {
    public static final PermissionUtilsKt INSTANCE = new PermissionUtilsKt();

    private PermissionUtilsKt() {}

    public final void requestPermissions(final Context context, String[] permissions, final ActivityResultLauncher<String[]> requestPermissionLauncher, Function1<? super Boolean, Unit> callback) {

        Intrinsics.checkNotNullParameter(permissions, "permissions");
        Intrinsics.checkNotNullParameter(requestPermissionLauncher, "requestPermissionLauncher");
        Intrinsics.checkNotNullParameter(callback, "callback");

        // A null context makes the call do nothing: neither the callback nor the launcher runs.
        if (context != null) {
            boolean allGranted = true;

            // Stops at the first ungranted permission; an empty array leaves allGranted true, so
            // the callback gets true and nothing launches.
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }

            if (allGranted) {
                callback.invoke(true);
            } else {
                // Launches the full array, already granted entries included.
                requestPermissionLauncher.launch(permissions);
            }
        }
    }

    public final void requestPermission(final Context context, String permission, final ActivityResultLauncher<String> requestPermissionLauncher, final Function1<? super Boolean, Unit> callback) {
        Intrinsics.checkNotNullParameter(permission, "permission");
        Intrinsics.checkNotNullParameter(requestPermissionLauncher, "requestPermissionLauncher");
        Intrinsics.checkNotNullParameter(callback, "callback");

        if (context != null) {
            if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(true);
            } else {
                // The outcome arrives through the launcher's result handler, not through callback.
                requestPermissionLauncher.launch(permission);
            }
        }
    }

    public final boolean isPermissionGranted(Context context, String permission) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(permission, "permission");
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public final void showPermissionDeniedDialog(Context context, Function0<Unit> cancelCallback) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(cancelCallback, "cancelCallback");
        // Shown at once; the positive button opens the app's settings page and the negative one
        // runs cancelCallback.
        new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.permission_denied_title))
                .setMessage(context.getString(R.string.permission_denied_message))
                .setPositiveButton(context.getString(R.string.go_settings), new SettingsClickListener(context))
                .setNegativeButton(context.getString(R.string.cancel), new CancelClickListener(cancelCallback))
                .show();
    }

}
