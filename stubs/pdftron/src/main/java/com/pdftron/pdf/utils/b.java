package com.pdftron.pdf.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Stand-in for the PDFTron SDK (not served; a renderer): the SDK's app utilities, under the name
 * the viewer calls them by. a(context) is the licence key the app declares in its manifest
 * (meta-data "pdftron_license_key"), null when it declares none; no key is made here.
 */
public final class b {
    private b() {
    }

    public static String a(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData != null ? info.metaData.getString("pdftron_license_key") : null;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
