package com.instabug.library.util;

import android.content.Context;
import android.util.TypedValue;

/** Stand-in for the bug-reporting SDK's core: reads a colour attribute of the current theme. */
public class AttrResolver {
    public static int resolveAttributeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
    }

    public static int b(Context context, int attr) {
        return resolveAttributeColor(context, attr);
    }
}
