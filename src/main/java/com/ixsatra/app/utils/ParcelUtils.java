/*
 * Wraps Parcel reads and writes so that objects travel in forms Parcel handles directly. A Parcel
 * is read sequentially, so each read must match the kind and order of its write. BigDecimal,
 * JSONArray and JSONObject are sent as strings, with null sent as a null string, and booleans are
 * sent as ints.
 */
package com.ixsatra.app.utils;

import android.os.Parcel;
import android.util.Log;

import java.math.BigDecimal;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParcelUtils {

    public static void writeInt(Parcel parcel, int i){
        parcel.writeInt(i);
    }

    public static int readInt(Parcel parcel){
        return parcel.readInt();
    }

    public static void writeLong(Parcel parcel, long l){
        parcel.writeLong(l);
    }

    public static long readPrimitiveLong(Parcel parcel){
        return parcel.readLong();
    }

    public static void writeDoubleObject(Parcel parcel, Double b){
        parcel.writeValue(b);
    }

    public static void writeLongObject(Parcel parcel, Long l){
        parcel.writeValue(l);
    }

    public static void writeString(Parcel parcel, String val){
        parcel.writeString(val);
    }

    public static String readString(Parcel parcel){
        return parcel.readString();
    }

    public static Double readDoubleObject(Parcel parcel){
        // Pairs with writeValue, which writes a type tag, so a null Double or Long round-trips as
        // null.
        return (Double)parcel.readValue(Double.class.getClassLoader());
    }

    public static Long readLongObject(Parcel parcel) {
        return (Long)parcel.readValue(Long.class.getClassLoader());
    }

    public static void writeBigDecimal(Parcel parcel, BigDecimal bval) {
        // Sent as its decimal string; reading it back goes through DecimalUtils.parse.
        parcel.writeString(bval != null ? bval.toString() : null);
    }

    public static BigDecimal readBigDecimal(Parcel parcel){
        return DecimalUtils.parse(parcel.readString());
    }

    public static void writeStringList(Parcel parcel, List<String> list){
        parcel.writeStringList(list);
    }

    public static List<String> readStringList(Parcel parcel){
        return parcel.createStringArrayList();
    }

    public static void writeJsonArray(Parcel out, JSONArray json){
        out.writeString(json != null ? json.toString() : null);
    }

    public static JSONArray readJsonArray(Parcel in){
        String jsonStr = in.readString();
        // A null string means null was written. Malformed text is logged and also gives null, so
        // callers cannot tell the two apart.
        if (jsonStr == null) {
            return null;
        }
        JSONArray result = null;
        try{
            result = new JSONArray(jsonStr);
        }catch(JSONException ex){
            Log.d("ParcelUtils", "error trying to make a json array out of: " + jsonStr);
            return null;
        }

        return result;
    }

    public static void writeJsonObject(Parcel out, JSONObject json){
        out.writeString(json != null ? json.toString() : null);
    }

    public static JSONObject readJsonObject(Parcel in){
        String jsonStr = in.readString();
        if (jsonStr == null) {
            return null;
        }
        JSONObject result = null;
        try{
            result = new JSONObject(jsonStr);
        }catch(JSONException ex){
            Log.d("ParcelUtils", "error trying to make a json object out of: " + jsonStr);
            return null;
        }

        return result;
    }

    public static void writeBoolean(Parcel parcel, boolean b){
        // true is written as 1 and false as 0; readBoolean treats only 1 as true, so any other int
        // reads as false.
        int value = 0;
        if (b)
            value = 1;
        parcel.writeInt(value);
    }

    public static boolean readBoolean(Parcel parcel){
        return (parcel.readInt() == 1);
    }

}
