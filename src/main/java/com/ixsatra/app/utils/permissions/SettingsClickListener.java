/*
 * Dialog button listener that opens the system app-details settings screen for the stored
 * context's own package.
 */
package com.ixsatra.app.utils.permissions;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

final class SettingsClickListener implements DialogInterface.OnClickListener {
    final Context context;

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
        // The package scheme with the package name identifies which app's details the settings
        // screen should show.
        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
        intent.setData(uri);
        this.context.startActivity(intent);
    }

    SettingsClickListener(Context context) {
        this.context = context;
    }
}
