package com.instabug.library.util;

import com.instabug.library.InstabugCustomTextPlaceHolder;

/** Stand-in for the bug-reporting SDK's core: a text the host app set in place of a default. */
public class PlaceHolderUtils {
    private static final InstabugCustomTextPlaceHolder placeHolder = new InstabugCustomTextPlaceHolder();

    public static InstabugCustomTextPlaceHolder getPlaceHolders() {
        return placeHolder;
    }

    public static String getPlaceHolder(InstabugCustomTextPlaceHolder.Key key, String defaultText) {
        String text = placeHolder.get(key);
        return text != null ? text : defaultText;
    }

    public static String b(InstabugCustomTextPlaceHolder.Key key, String defaultText) {
        return getPlaceHolder(key, defaultText);
    }
}
