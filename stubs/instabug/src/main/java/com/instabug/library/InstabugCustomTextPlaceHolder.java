package com.instabug.library;

import java.util.EnumMap;
import java.util.Map;

/** Stand-in for the bug-reporting SDK's core: texts the host app puts in place of the defaults. */
public class InstabugCustomTextPlaceHolder {
    public enum Key {
        FEATURES_REQUEST, FEATURES_REQUEST_ADD_FEATURE_TOAST
    }

    private final Map<Key, String> texts = new EnumMap<>(Key.class);

    public void set(Key key, String value) {
        texts.put(key, value);
    }

    public String get(Key key) {
        return texts.get(key);
    }
}
