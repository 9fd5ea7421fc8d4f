package com.instabug.library.view;

import android.content.Context;

/** Stand-in for the bug-reporting SDK's core: dp to pixels. */
public class ViewUtils {
    public static int convertDpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int a(Context context, float dp) {
        return convertDpToPx(context, dp);
    }
}
