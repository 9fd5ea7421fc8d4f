/*
 * Holds one time entry record: an action, a timestamp, free-form notes and an optional
 * latitude/longitude pair, plus the uuid inherited from Model. An instance is built from a JSON
 * object, a database cursor row or a Parcel, and written back out with toJson and writeToParcel.
 * The JSON keys and the cursor column names are the same strings, so a row and its JSON form carry
 * the same fields, and notes travel under the key fa_notes in both.
 */
package com.ixsatra.app.data.models;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.ixsatra.app.utils.CursorUtils;
import com.ixsatra.app.utils.JsonUtils;
import com.ixsatra.app.utils.ParcelUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class TimeEntry extends Model {
    private String notes;
    private long timestamp;
    private String action;
    /**
     * Boxed so that an absent coordinate stays null rather than 0.0; lat and lng are read
     * separately, so one can be set without the other.
     */
    private Double lat;
    private Double lng;

    public TimeEntry(JSONObject json) throws JSONException {
        // uuid is the only required key: getString throws JSONException when it is missing, while
        // every other field falls back to the value given as the third argument.
        uuid = json.getString("uuid");
        notes = JsonUtils.optString(json, "fa_notes", null);
        timestamp = JsonUtils.optLong(json, "timestamp", 0);
        action = JsonUtils.optString(json, "action", null);
        lat = JsonUtils.optDouble(json, "lat", null);
        lng = JsonUtils.optDouble(json, "lng", null);
    }

    public String getAction() {
        return action;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public Double getLat() {
        return lat;
    }

    public Double getLng() {
        return lng;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("uuid", uuid);
        json.put("fa_notes", notes);
        json.put("timestamp", timestamp);
        json.put("action", action);
        json.put("lat", lat);
        json.put("lng", lng);
        return json;
    }

    @Override
    public String getTypeName() {
        return "TimeEntry";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The field order here must match the Parcel constructor exactly, because the Parcel holds no
     * keys; a new field has to be added at the same position in both places.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeString(dest, this.uuid);
        ParcelUtils.writeString(dest, this.notes);
        ParcelUtils.writeLong(dest, this.timestamp);
        ParcelUtils.writeString(dest, this.action);
        ParcelUtils.writeDoubleObject(dest, this.lat);
        ParcelUtils.writeDoubleObject(dest, this.lng);
    }

    public TimeEntry(Cursor cursor) {
        this.uuid = CursorUtils.getString(cursor, "uuid");
        this.notes = CursorUtils.getString(cursor, "fa_notes");
        this.timestamp = CursorUtils.getLongOrDefault(cursor, "timestamp", 0);
        this.action = CursorUtils.getString(cursor, "action");
        this.lat = CursorUtils.getDoubleOrDefault(cursor, "lat", null);
        this.lng = CursorUtils.getDoubleOrDefault(cursor, "lng", null);
    }

    protected TimeEntry(Parcel in) {
        this.uuid = ParcelUtils.readString(in);
        this.notes = ParcelUtils.readString(in);
        this.timestamp = ParcelUtils.readPrimitiveLong(in);
        this.action = ParcelUtils.readString(in);
        this.lat = ParcelUtils.readDoubleObject(in);
        this.lng = ParcelUtils.readDoubleObject(in);
    }

    public static final Parcelable.Creator<TimeEntry> CREATOR = new Parcelable.Creator<TimeEntry>() {
        @Override
        public TimeEntry createFromParcel(Parcel source) {
            return new TimeEntry(source);
        }

        @Override
        public TimeEntry[] newArray(int size) {
            return new TimeEntry[size];
        }
    };
}
