package com.instabug.library.util;

import android.content.Context;
import android.view.View;

/** Stand-in for the bug-reporting SDK's core: the layout direction of the current locale. */
public class LocaleHelper {
    public static boolean isRTL(Context context) {
        return context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    public static boolean a(Context context) {
        return isRTL(context);
    }
}
