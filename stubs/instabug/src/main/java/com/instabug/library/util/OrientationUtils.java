package com.instabug.library.util;

import android.content.Context;
import android.content.res.Configuration;

/** Stand-in for the bug-reporting SDK's core: the screen orientation. */
public class OrientationUtils {
    public static boolean isInLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}
