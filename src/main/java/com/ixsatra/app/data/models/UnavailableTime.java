/*
 * Describes a block of unavailable time: a start and an end, free-text details, a reference to its
 * type, and who created it and when. Like the other models it is built from JSON, a cursor row or
 * a Parcel. getType and getCreatorName look up the stored references in the unavailable-time-type
 * store and the user store of the FaDataStores singleton.
 */
package com.ixsatra.app.data.models;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.utils.CursorUtils;
import com.ixsatra.app.utils.ParcelUtils;
import com.ixsatra.app.utils.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class UnavailableTime extends Model {
    private String typeRef;
    private String details;
    private long start;
    private long end;
    private String createdBy;
    private long createdDate;

    /**
     * uuid, type_ref, details, start and end are required, and getString or getLong throws
     * JSONException when one is absent; created_by falls back to the empty string and created_date
     * to 0.
     */
    public UnavailableTime(JSONObject jsonObject) throws JSONException {
        this.uuid = jsonObject.getString("uuid");
        this.typeRef = jsonObject.getString("type_ref");
        this.details = jsonObject.getString("details");
        this.start = jsonObject.getLong("start");
        this.end = jsonObject.getLong("end");
        this.createdBy = jsonObject.optString("created_by", "");
        this.createdDate = jsonObject.optLong("created_date", 0);
    }

    public String getCreatedBy() {
        return createdBy;
    }

    /**
     * Falls back to the empty string when createdBy is null or empty or when no user in the store
     * matches it.
     */
    public String getCreatorName() {
        if (StringUtils.isNotEmpty(createdBy)) {
            final User user = FaDataStores.getInstance().userStore.get(this.createdBy);
            if (user != null) {
                return user.getUserName();
            }
        }
        return "";
    }

    public long getCreatedDate() {
        return createdDate;
    }

    public String getDetails() {
        return details;
    }

    public long getEnd() {
        return end;
    }

    public long getStart() {
        return start;
    }

    /**
     * Skips the store lookup and returns null when typeRef is null; a non-null ref is passed to
     * the store and its result is returned as is.
     */
    public UnavailableTimeType getType() {
        if (typeRef != null) {
            return FaDataStores.getInstance().unavailableTimeTypeStore.get(typeRef);
        } else {
            return null;
        }
    }

    public String getTypeRef() {
        return typeRef;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("uuid", uuid);
        json.put("type_ref", typeRef);
        json.put("details", details);
        json.put("start", start);
        json.put("end", end);
        json.put("created_by", createdBy);
        json.put("created_date", createdDate);
        return json;
    }

    @Override
    public String getTypeName() {
        return null;
    }

    public UnavailableTime(Parcel in) {
        this.uuid = ParcelUtils.readString(in);
        this.typeRef = ParcelUtils.readString(in);
        this.details = ParcelUtils.readString(in);
        this.start = ParcelUtils.readPrimitiveLong(in);
        this.end = ParcelUtils.readPrimitiveLong(in);
        this.createdBy = ParcelUtils.readString(in);
        this.createdDate = ParcelUtils.readPrimitiveLong(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The field order must match the Parcel constructor, which reads these seven values back in
     * exactly this sequence.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeString(dest, this.uuid);
        ParcelUtils.writeString(dest, this.typeRef);
        ParcelUtils.writeString(dest, this.details);
        ParcelUtils.writeLong(dest, this.start);
        ParcelUtils.writeLong(dest, this.end);
        ParcelUtils.writeString(dest, this.createdBy);
        ParcelUtils.writeLong(dest, this.createdDate);
    }

    /**
     * created_by defaults to the empty string here, as in the JSON constructor, so rows and JSON
     * without a creator both reach getCreatorName as an empty string.
     */
    public UnavailableTime(Cursor cursor) {
        this.uuid = CursorUtils.getString(cursor, "uuid");
        this.typeRef = CursorUtils.getString(cursor, "type_ref");
        this.details = CursorUtils.getString(cursor, "details");
        this.start = CursorUtils.getLongOrDefault(cursor, "start", 0);
        this.end = CursorUtils.getLongOrDefault(cursor, "end", 0);
        this.createdBy = CursorUtils.getStringOrDefault(cursor, "created_by", "");
        this.createdDate = CursorUtils.getLongOrDefault(cursor, "created_date", 0);
    }

    /**
     * The Parcelable machinery uses CREATOR to rebuild instances; it hands off to the public
     * Parcel constructor.
     */
    public static final Parcelable.Creator<UnavailableTime> CREATOR = new Parcelable.Creator<UnavailableTime>() {
        @Override
        public UnavailableTime createFromParcel(Parcel source) {
            return new UnavailableTime(source);
        }

        @Override
        public UnavailableTime[] newArray(int size) {
            return new UnavailableTime[size];
        }
    };

}
