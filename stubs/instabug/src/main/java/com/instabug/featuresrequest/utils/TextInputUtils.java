package com.instabug.featuresrequest.utils;

import android.content.res.ColorStateList;

import com.google.android.material.textfield.TextInputLayout;

/** Stand-in for the bug-reporting SDK's core: colours a text input's hint (nothing for a missing one). */
public class TextInputUtils {
    public static void applyColor(TextInputLayout layout, int color) {
        if (layout == null) return;
        layout.setHintTextColor(ColorStateList.valueOf(color));
    }

    public static void setAccentColor(TextInputLayout layout, int color) {
        applyColor(layout, color);
    }
}
