package com.instabug.library.util;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import com.instabug.library.Instabug;

/** Stand-in for the bug-reporting SDK's core: tints a drawable with the primary colour. */
public class Colorizer {
    public static Drawable getPrimaryColorTintedDrawable(Drawable drawable) {
        Drawable tinted = drawable.mutate();
        tinted.setColorFilter(Instabug.getPrimaryColor(), PorterDuff.Mode.SRC_IN);
        return tinted;
    }
}
