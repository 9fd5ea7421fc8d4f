package com.instabug.featuresrequest.utils;

import android.text.Html;
import android.text.Spanned;

/** Stand-in for the bug-reporting SDK's core: renders a text's simple HTML (bold). */
public class TextUtils {
    public static Spanned formatText(String text) {
        return Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
    }
}
