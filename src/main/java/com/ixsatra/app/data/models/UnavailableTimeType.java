/*
 * Describes a category of unavailable time: a name and description, icon and colour strings for
 * display, and paid and archived flags. Instances come from JSON, a cursor row or a Parcel and are
 * written back with toJson and writeToParcel. UnavailableTime turns its typeRef into one of these
 * through the type store.
 */
package com.ixsatra.app.data.models;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.ixsatra.app.utils.CursorUtils;
import com.ixsatra.app.utils.ParcelUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class UnavailableTimeType extends Model {
    private String name;
    private String description;
    private String icon;
    private String colour;
    private boolean paid;
    private boolean archived;

    /**
     * Every key is required: a missing uuid, name, description, icon, colour, paid or archived
     * entry makes getString or getBoolean throw JSONException, so a partial object gives no
     * instance.
     */
    public UnavailableTimeType(JSONObject jsonObject) throws JSONException {
        this.uuid = jsonObject.getString("uuid");
        this.name = jsonObject.getString("name");
        this.description = jsonObject.getString("description");
        this.icon = jsonObject.getString("icon");
        this.colour = jsonObject.getString("colour");
        this.paid = jsonObject.getBoolean("paid");
        this.archived = jsonObject.getBoolean("archived");
    }

    public String getColour() {
        return colour;
    }

    public String getDescription() {
        return description;
    }

    public String getIcon() {
        return icon;
    }

    public String getName() {
        return name;
    }

    public boolean isArchived() {
        return archived;
    }

    public boolean isPaid() {
        return paid;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();

        json.put("uuid", uuid);
        json.put("name", name);
        json.put("description", description);
        json.put("icon", icon);
        json.put("colour", colour);
        json.put("paid", paid);
        json.put("archived", archived);

        return json;
    }

    /**
     * Returns null, as UnavailableTime and User also do; only TimeEntry and TimeSlot return a
     * name.
     */
    @Override
    public String getTypeName() {
        return null;
    }

    /**
     * Reads the fields in the order writeToParcel wrote them, with the two booleans last after the
     * five strings.
     */
    public UnavailableTimeType(Parcel in) {
        this.uuid = ParcelUtils.readString(in);
        this.name = ParcelUtils.readString(in);
        this.description = ParcelUtils.readString(in);
        this.icon = ParcelUtils.readString(in);
        this.colour = ParcelUtils.readString(in);
        this.paid = ParcelUtils.readBoolean(in);
        this.archived = ParcelUtils.readBoolean(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * A new field must be written here and read in the Parcel constructor at the same position, or
     * every later field would be read from the wrong slot.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeString(dest, this.uuid);
        ParcelUtils.writeString(dest, this.name);
        ParcelUtils.writeString(dest, this.description);
        ParcelUtils.writeString(dest, this.icon);
        ParcelUtils.writeString(dest, this.colour);
        ParcelUtils.writeBoolean(dest, this.paid);
        ParcelUtils.writeBoolean(dest, this.archived);
    }

    /**
     * The column names are the same strings as the JSON keys.
     */
    public UnavailableTimeType(Cursor cursor) {
        this.uuid = CursorUtils.getString(cursor, "uuid");
        this.name = CursorUtils.getString(cursor, "name");
        this.description = CursorUtils.getString(cursor, "description");
        this.icon = CursorUtils.getString(cursor, "icon");
        this.colour = CursorUtils.getString(cursor, "colour");
        this.paid = CursorUtils.getBoolean(cursor, "paid");
        this.archived = CursorUtils.getBoolean(cursor, "archived");
    }

    public static final Parcelable.Creator<UnavailableTimeType> CREATOR = new Parcelable.Creator<UnavailableTimeType>() {
        @Override
        public UnavailableTimeType createFromParcel(Parcel source) {
            return new UnavailableTimeType(source);
        }

        @Override
        public UnavailableTimeType[] newArray(int size) {
            return new UnavailableTimeType[size];
        }
    };

}
