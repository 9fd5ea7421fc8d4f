/*
 * Holds string and array helpers. Blank means null or only whitespace after trim, while empty
 * means null or zero length.
 */
package com.ixsatra.app.utils;

import com.ixsatra.app.FAApplication;

import java.util.Arrays;

public class StringUtils {


    /**
     * source must be non-null and length non-negative, since a negative length reaches substring
     * and throws.
     */
    public static String truncate(String source, int length) {
        if (source.length() <= length) {
            return source;
        }
        return source.substring(0, length);
    }

    public static boolean equalsNullSafe(String str1, String str2) {
        if (str1 == null) {
            return str2 == null;
        }
        return str1.equals(str2);
    }

    /**
     * The result keeps a's runtime component type through Arrays.copyOf, so an element of b that
     * does not fit it throws ArrayStoreException. Example: lengths 2 and 1 give a length-3 array.
     */
    public static <T> T[] concatArrays(T[] a, T[] b) {
        int aLen = a.length;
        int bLen = b.length;

        @SuppressWarnings("unchecked")
        T[] c = (T[]) Arrays.copyOf(a, aLen + bLen);
        System.arraycopy(b, 0, c, aLen, bLen);

        return c;
    }

    /**
     * split drops trailing empty strings, and lines of only spaces count as blank. Example: "a\n
     * \nb\n" gives 2.
     */
    public static int countNonBlankLines(String multiLineText) {
        int result = 0;
        String[] lines = multiLineText.split("\n");
        for (String line : lines) {
            if (isNotBlank(line)) {
                result++;
            }
        }
        return result;
    }

    public static String orDash(String string) {
        if (isBlank(string)) {
            return "--";
        }
        return string;
    }

    /**
     * Formats with the default locale; a blank resource returns "" and ignores params.
     */
    public static String getFormattedString(int resId, Object... params) {
        String stringResource = FAApplication.getAppContext().getString(resId);
        if (isNotBlank(stringResource)) {
            return String.format(stringResource, params);
        }
        return "";
    }


    public static String doubleToString(Double aDouble) {
        if (aDouble != null) {
            return aDouble.toString();
        }
        return "";
    }

    public static boolean isBlankSequence(CharSequence charSequence) {
        return charSequence == null || charSequence.toString().trim().isEmpty();
    }


    public static boolean isBlank(String string) {
        return string == null || string.trim().isEmpty();
    }

    /**
     * True when the cursor is at the end of the text and the last char is not a newline, or when
     * it sits on a newline whose previous char is not a newline. Example: in "ab\ncd", cursors 2
     * and 5 are true, and cursor 0 is false.
     */
    public static boolean isLineBoundary(String text, int cursor) {
        if (isBlank(text)) {
            return false;
        }

        if ((cursor == text.length() && cursor > 0) && text.charAt(cursor - 1) != '\n') {
            return true;
        }
        return isNotBlank(text) && cursor < text.length() && text.charAt(cursor) == '\n' &&
                cursor > 0 && text.charAt(cursor - 1) != '\n';

    }

    public static boolean isNotBlank(String string) {
        return !isBlank(string);
    }

    /**
     * Unlike isBlank, whitespace counts as content.
     */
    public static boolean isEmpty(CharSequence string) {
        return string == null || string.length() == 0;
    }

    public static boolean isNullOrEmpty(CharSequence string) {
        return isEmpty(string);
    }

    public static boolean isNotEmpty(CharSequence string) {
        return !isEmpty(string);
    }

    public static String[] prefixAll(String prefix, String[] list) {
        String[] results = new String[list.length];
        for (int i = 0; i < list.length; i++) {
            results[i] = prefix + list[i];
        }
        return results;
    }

    /**
     * Tests whether any entry begins with term, not whether term begins with an entry.
     */
    public static boolean anyStartsWith(String term, String[] list) {
        for (int i = 0; i < list.length; i++) {
            if (list[i].startsWith(term)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Strips leading whitespace, collapses each run of blank lines into one newline, then trims.
     * Example: "\n  a\n\n \nb " gives "a\nb".
     */
    public static String normalizeBlankLines(String string) {
        return string.replaceAll("^[\\n\\s]+", "").replaceAll("\\n\\s*\\n", "\n").trim();
    }

}
