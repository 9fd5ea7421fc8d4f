/*
 * Holds a sync log line as a message string and a timestamp. Only the two-argument constructor
 * sets those values. Its type name is "syncmessage".
 */
package com.ixsatra.app.data.models;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncLogMessage extends Model {

    private long timestamp;
    private String message;

    /**
     * The timestamp is a long whose unit is set by the caller; it is stored exactly as given.
     */
    public SyncLogMessage(String message, long timestamp) {
        this.message = message;
        this.timestamp = timestamp;
    }

    public SyncLogMessage(Parcel in) {

    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getMessage() {
        return message;
    }

    public SyncLogMessage(Cursor cursor) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String getTypeName() {
        return "syncmessage";
    }

    @Override
    public JSONObject toJson() throws JSONException {
        return null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    public SyncLogMessage(JSONObject jsonObject) {
    }

    public static final Parcelable.Creator<SyncLogMessage> CREATOR = new Parcelable.Creator<SyncLogMessage>() {
        @Override
        public SyncLogMessage createFromParcel(Parcel source) {
            return new SyncLogMessage(source);
        }
        @Override
        public SyncLogMessage[] newArray(int size) {
            return new SyncLogMessage[size];
        }
    };
}
