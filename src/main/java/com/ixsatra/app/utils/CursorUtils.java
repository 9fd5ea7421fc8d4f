/*
 * Reads one named column from the cursor's current row. Most methods return the caller's default
 * when the column is absent or SQL NULL, and parse text columns into BigDecimal, JSONObject or
 * JSONArray. JSON parse failures are sent to crash reporting and answered with the default rather
 * than thrown.
 */
package com.ixsatra.app.utils;

import android.database.Cursor;

import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CursorUtils {

    /**
     * Returns null when the column is missing.
     */
    public static String getString(Cursor cursor, String columnName) {
        int index = cursor.getColumnIndex(columnName);
        if (index != -1) {
            return cursor.getString(index);
        }

        return null;
    }

    /**
     * The default applies only to a missing column; a present NULL value goes straight to
     * Cursor.getString.
     */
    public static String getStringOrDefault(Cursor cursor, String columnName, String defaultValue) {
        int index = cursor.getColumnIndex(columnName);
        if (index == -1) {
            return defaultValue;
        }

        return cursor.getString(index);
    }

    /**
     * A missing or NULL column reads as BigDecimal.ZERO.
     */
    public static BigDecimal getDecimal(Cursor cursor, String columnName) {
        return getDecimalOrDefault(cursor, columnName, BigDecimal.ZERO);
    }

    public static JSONObject getJsonObjectOrDefault(Cursor cursor, String columnName, JSONObject defaultValue) {
        int index = cursor.getColumnIndex(columnName);
        if (index == -1 || cursor.isNull(index)) {
            return defaultValue;
        }

        try {
            String jsonString = cursor.getString(index);
            return new JSONObject(jsonString);
        } catch (JSONException e) {
            CrashReporting.recordException(e);
        }

        return defaultValue;
    }

    public static JSONArray getJsonArray(Cursor cursor, String columnName) {
        // A new empty array is created on each call, so callers never share the default.
        return getJsonArrayOrDefault(cursor, columnName, new JSONArray());
    }

    public static JSONArray getJsonArrayOrDefault(Cursor cursor, String columnName, JSONArray defaultValue) {
        int index = cursor.getColumnIndex(columnName);
        if (index == -1 || cursor.isNull(index)) {
            return defaultValue;
        }

        String arrayString = cursor.getString(index);
        // Blank text returns the default without trying to parse it.
        if (!StringUtils.isNotBlank(arrayString)) {
            return defaultValue;
        }
        try {
            return new JSONArray(arrayString);
        } catch (JSONException e) {
            CrashReporting.recordException(e);
        }

        return defaultValue;
    }

    public static Double getDoubleOrDefault(Cursor cursor, String columnName, Double defaultValue) {
        int index = cursor.getColumnIndex(columnName);
        if (index == -1 || cursor.isNull(index)) {
            return defaultValue;
        }

        return cursor.getDouble(index);
    }

    public static BigDecimal getDecimalOrDefault(Cursor cursor, String columnName, BigDecimal defaultValue) {
        int index = cursor.getColumnIndex(columnName);
        if (index == -1 || cursor.isNull(index)) {
            return defaultValue;
        }

        // The stored value is read as text and parsed through DecimalUtils.
        return DecimalUtils.parse(cursor.getString(index));
    }

    public static long getLongOrDefault(Cursor cursor, String columnName, long defaultValue) {
        int index = cursor.getColumnIndex(columnName);
        if (index == -1 || cursor.isNull(index)) {
            return defaultValue;
        }

        return cursor.getLong(index);
    }

    public static int getIntOrDefault(Cursor cursor, String columnName, int defaultValue) {
        int index = cursor.getColumnIndex(columnName);
        if (index == -1 || cursor.isNull(index)) {
            return defaultValue;
        }

        return cursor.getInt(index);
    }

    public static boolean getBoolean(Cursor cursor, String columnName) {
        // SQLite doesn't natively support 'boolean' values, so integer mapping is used instead (true = 1)
        return cursor.getInt(cursor.getColumnIndex(columnName)) == 1;
    }

    public static boolean getBooleanOrDefault(Cursor cursor, String columnName, boolean defaultValue) {
        int index = cursor.getColumnIndex(columnName);
        if (index == -1 || cursor.isNull(index)) {
            return defaultValue;
        }

        // Only 1 reads as true; 0, 2 or any other integer reads as false.
        return cursor.getInt(index) == 1;
    }
}
