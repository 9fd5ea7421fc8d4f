package com.ixsatra.app.utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class provides various json-specific tasks.
 */
public class JsonUtils {

    /**
     * This method provides a simple boolean check for JSONArrays to test whether a string object is contained in the json array.
     *
     * @param jsonArray to check
     * @param value     string value to find
     * @return boolean for the resulting status
     */
    public static boolean containsString(JSONArray jsonArray, String value) {

        if (StringUtils.isNotBlank(value) && jsonArray != null) {

            for (int i = 0; i < jsonArray.length(); i++) {

                if (value.equals(jsonArray.optString(i))) {
                    return true;
                }

            }

        }
        return false;
    }

    /**
     * Transforms a JSONArray to a corresponding ObjectList.
     *
     * @param cls       object class
     * @param jsonArray to convert
     * @param <T>       object type
     * @return list of objects from json array
     */
    public static <T> List<T> toObjectList(Class<T> cls, JSONArray jsonArray) {
        // A null array yields an empty list.
        int len = jsonArray != null ? jsonArray.length() : 0;
        List<T> list = new ArrayList<>(len);

        if (cls == String.class) {

            for (int i = 0; i < len; i++) {
                T val = (T) jsonArray.optString(i, "");
                list.add(val);
            }

        } else {
            // Objects are built through their JSONObject constructor
            Constructor<T> ctor;
            try {
                // Non-String types need a public constructor taking a JSONObject. If construction
                // fails, the failure is reported and the list built so far is returned; a missing
                // constructor yields an empty list.
                ctor = cls.getConstructor(JSONObject.class);
                for (int i = 0; i < len; i++) {

                    // Elements that aren't objects are skipped, so list positions may not match
                    // array positions.
                    JSONObject json = jsonArray.optJSONObject(i);
                    if (json != null) {
                        T instance = ctor.newInstance(json);
                        list.add(instance);
                    }
                }

            } catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException e) {
                CrashReporting.recordException(e);
            }

        }
        return list;
    }

    /**
     * Transforms a JSONArray to a corresponding JSONObject list.
     *
     * @param jsonArray to convert
     * @return list of json objects
     */
    @NotNull
    public static List<JSONObject> toJsonObjectList(JSONArray jsonArray) {
        int len = jsonArray != null ? jsonArray.length() : 0;
        List<JSONObject> list = new ArrayList<>(len);

        for (int i = 0; i < len; i++) {
            JSONObject json = jsonArray.optJSONObject(i);
            if (json != null) {
                list.add(json);
            }
        }

        return list;
    }

    /**
     * Converts a JSONObject to a HashMap.
     *
     * @param object to convert
     * @return map from JSONObject
     */
    @NotNull
    public static Map<String, Object> toMap(JSONObject object) {
        // A null object yields an empty map.
        Map<String, Object> map = new HashMap<>(object != null ? object.length() : 0);
        if (object != null) {

            Iterator keys = object.keys();
            try {
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    // Values are stored as org.json holds them, so nested objects and arrays
                    // aren't converted. On a failure the map keeps the keys read so far.
                    Object o = object.get(key);
                    map.put(key, o);
                }
            } catch (JSONException e) {
                CrashReporting.recordException(e);
            }
        }
        return map;
    }

    /**
     * Converts a JSONArray containing strings to a list of strings.
     *
     * @param array to convert
     * @return list of string converted from array
     */
    @Nullable
    public static List<String> toStringList(JSONArray array) {
        // Unlike the other converters, a null array gives null rather than an empty list.
        if (array == null) {
            return null;
        } else {

            try {
                int len = array.length();
                List<String> list = new ArrayList<>(len);

                for (int i = 0; i < len; ++i) {
                    String value = array.getString(i);
                    if (value != null) {
                        list.add(value);
                    }
                }

                return list;
            } catch (IllegalArgumentException | JSONException e) {
                CrashReporting.recordException(e);
                return null;
            }
        }
    }

    /**
     * This method returns a JSONArray given JSON string.
     *
     * @param json string to convert to a JSONArray.
     * @return JSONArray converted from the string.
     */
    @Nullable
    public static JSONArray parseJsonArray(String json) {
        try {
            return new JSONArray(json);
        } catch (Exception e) {
            CrashReporting.recordException(e);
            return null;
        }
    }

    /**
     * Get boolean value from JSONObject, with a fallback if unavailable or null.
     *
     * @param jsonObject    to get from
     * @param key           to lookup
     * @param fallbackValue to return if key unavailable or null
     * @return boolean value from jsonObject
     * @throws JSONException
     */
    public static boolean optBoolean(JSONObject jsonObject, String key, boolean fallbackValue) throws JSONException {
        // A missing key and an explicit null both give the same fallback.
        return optBooleanWithNullDefault(jsonObject, key, fallbackValue, fallbackValue);
    }

    /**
     * Get boolean value from JSONObject, with a fallback if unavailable and a separate default if null.
     *
     * @param jsonObject    to get from
     * @param key           to lookup
     * @param fallbackValue to return if key unavailable
     * @param nullDefault   to return if value is null
     * @return boolean value from jsonObject
     * @throws JSONException
     */
    public static boolean optBooleanWithNullDefault(JSONObject jsonObject, String key, boolean fallbackValue, boolean nullDefault) throws JSONException {
        if (jsonObject == null) {
            return fallbackValue;
        } else if (!jsonObject.has(key)) {
            return fallbackValue;
        } else {
            return jsonObject.isNull(key) ? nullDefault : jsonObject.getBoolean(key);
        }
    }

    /**
     * Get BigDecimal value from JSONObject, with a fallback if unavailable.
     *
     * @param jsonObject    to get from
     * @param key           to lookup
     * @param fallbackValue to return if key unavailable
     * @return BigDecimal value from jsonObject
     * @throws JSONException
     */
    public static BigDecimal optBigDecimal(JSONObject jsonObject, String key, BigDecimal fallbackValue) throws JSONException {
        // isNull is true for a missing key as well as an explicit null, so both take the fallback.
        // Only the fallback path is passed through roundToCents here. A null jsonObject isn't
        // guarded.
        try {
            if (!jsonObject.isNull(key)) {
                return DecimalUtils.parseOrDefault(jsonObject.getString(key), fallbackValue);
            }
        } catch (NumberFormatException e) {
            CrashReporting.recordException(e);
        }

        return DecimalUtils.roundToCents(fallbackValue);
    }

    /**
     * Get int value from JSONObject, with a fallback if null.
     *
     * @param jsonObject    to get from
     * @param key           to lookup
     * @param fallbackValue to return if value is null
     * @return int value from jsonObject
     * @throws JSONException
     */
    public static int optInt(JSONObject jsonObject, String key, int fallbackValue) throws JSONException {
        // isNull also covers a missing key, so the fallback applies to absent keys too. The same
        // holds for the getters below. A present value of the wrong type still throws.
        return !jsonObject.isNull(key) ? jsonObject.getInt(key) : fallbackValue;
    }

    /**
     * Get JSONArray value from JSONObject, with a fallback if null.
     *
     * @param jsonObject    to get from
     * @param key           to lookup
     * @param fallbackValue to return if value is null
     * @return JSONArray value from jsonObject
     * @throws JSONException
     */
    public static JSONArray optJsonArray(JSONObject jsonObject, String key, JSONArray fallbackValue) throws JSONException {
        return !jsonObject.isNull(key) ? jsonObject.getJSONArray(key) : fallbackValue;
    }

    /**
     * Get JSONObject value from JSONObject, with a fallback if null.
     *
     * @param jsonObject    to get from
     * @param key           to lookup
     * @param fallbackValue to return if value is null
     * @return JSONObject value from jsonObject
     * @throws JSONException
     */
    public static JSONObject optJsonObject(JSONObject jsonObject, String key, JSONObject fallbackValue) throws JSONException {
        return !jsonObject.isNull(key) ? jsonObject.getJSONObject(key) : fallbackValue;
    }

    /**
     * Get long value from JSONObject, with a fallback if null.
     *
     * @param jsonObject    to get from
     * @param key           to lookup
     * @param fallbackValue to return if value is null
     * @return long value from jsonObject
     * @throws JSONException
     */
    public static long optLong(JSONObject jsonObject, String key, long fallbackValue) throws JSONException {
        return !jsonObject.isNull(key) ? jsonObject.getLong(key) : fallbackValue;
    }

    /**
     * Get string value from JSONObject, with a fallback if null.
     *
     * @param jsonObject    to get from
     * @param key           to lookup
     * @param fallbackValue to return if value is null
     * @return string value from jsonObject
     * @throws JSONException
     */
    public static String optString(JSONObject jsonObject, String key, String fallbackValue) throws JSONException {
        return !jsonObject.isNull(key) ? jsonObject.getString(key) : fallbackValue;
    }

    /**
     * Access to double field with null checking
     *
     * @param jsonObject    to access
     * @param key           to find
     * @param fallbackValue to return if key not found or value blank
     * @return double
     */
    public static Double optDouble(JSONObject jsonObject, String key, Double fallbackValue) {
        try {
            // getString on a missing key throws JSONException, which is reported before the
            // fallback is returned. Blank text also gives the fallback; "1.5" gives 1.5.
            if (StringUtils.isBlank(jsonObject.getString(key))) {
                return fallbackValue;
            }
            return jsonObject.getDouble(key);
        } catch (JSONException e) {
            CrashReporting.recordException(e);
            return fallbackValue;
        }
    }

    /**
     * Checks whether the JSON array or object is empty
     *
     * @param json String
     * @return boolean for the result
     */
    public static boolean isEmptyJson(String json) {

        // Blank input counts as empty. Text that parses as neither array nor object is reported as
        // not empty: "[]" and "{}" give true, "abc" and "[1]" give false.
        if (StringUtils.isBlank(json))
            return true;

        boolean isEmpty = false;
        try {

            JSONArray jsonArray = new JSONArray(json);
            isEmpty = jsonArray.length() == 0;

        } catch (JSONException ignored) {}

        if (!isEmpty) {

            try {
                JSONObject jsonObject = new JSONObject(json);
                isEmpty = jsonObject.length() == 0;
            } catch (JSONException ignored) {}

        }

        return isEmpty;
    }

    /**
     * Checks if a json array is not null and contains objects
     *
     * @param jsonArray JSONArray to check
     * @return boolean for the result
     */
    public static boolean isNotEmpty(JSONArray jsonArray) {
        return jsonArray != null && jsonArray.length() > 0;
    }

    /**
     * Combines 2 json arrays to form a new json array filled with strings
     *
     * @param firstArray  new first part to the merged array
     * @param secondArray second part to the merged array
     * @return a merged json array from both
     */
    @NotNull
    public static JSONArray mergeStringArrays(JSONArray firstArray, JSONArray secondArray) {
        JSONArray mergedJson = new JSONArray();
        int len;
        int i;
        String string;
        if (firstArray != null) {

            len = firstArray.length();
            for (i = 0; i < len; ++i) {

                string = firstArray.optString(i);
                // Blank entries of the first array are dropped; duplicates within it are kept.
                if (StringUtils.isNotBlank(string)) {
                    mergedJson.put(string);
                }

            }

        }

        if (secondArray != null) {

            len = secondArray.length();
            for (i = 0; i < len; ++i) {

                string = secondArray.optString(i);
                // Only entries from the second array are checked against what is already merged.
                // For example, ["a","a"] and ["a","b"] give ["a","a","b"].
                if (StringUtils.isNotBlank(string) && !containsString(mergedJson, string)) {
                    mergedJson.put(string);
                }

            }

        }

        return mergedJson;
    }

    /**
     * This method removes an item from the json array in the provided position argument.
     *
     * @param jsonArray to check against
     * @param position  to be removed from array
     * @return json array with item removed
     */
    @NotNull
    public static JSONArray removeAt(JSONArray jsonArray, int position) {
        // Non-object elements are dropped first, so position indexes the object-only list. An
        // out-of-range position throws from List.remove. The input array is left unchanged and a
        // new one is returned.
        List<JSONObject> jsonObjects = toJsonObjectList(jsonArray);
        jsonObjects.remove(position);
        JSONArray updated = new JSONArray();
        for (JSONObject item : jsonObjects) {
            updated.put(item);
        }

        return updated;
    }

    /**
     * Get string output of json object
     *
     * @param jsonObject to convert
     * @return human-friendly and readable string
     */
    @NotNull
    public static String toPrettyString(JSONObject jsonObject) {
        try {
            // Uses a two-space indent. A JSONException gives an empty string; a null object isn't
            // guarded.
            return jsonObject.toString(2);
        } catch (JSONException e) {
            return "";
        }
    }
}
