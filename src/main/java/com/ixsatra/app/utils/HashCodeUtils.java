/*
 * Null-tolerant hash helpers: a null object hashes to 0, and booleans hash to 1 or 0.
 */
package com.ixsatra.app.utils;

public class HashCodeUtils {
    public static int hashCodeOf(Object obj) {
        return obj != null ? obj.hashCode() : 0;
    }

    public static int booleanHashCode(boolean value) {
        return value ? 1 : 0;
    }
}
