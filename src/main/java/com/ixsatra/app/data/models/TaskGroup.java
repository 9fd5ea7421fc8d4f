/*
 * A named group of tasks, held as the raw JSON array of task entries rather than as Task objects.
 * Groups are built from JSON, a cursor row or a Parcel, with no owner or custom fields. toJson
 * writes the same three keys that the JSON constructor reads.
 */
package com.ixsatra.app.data.models;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.ixsatra.app.utils.CursorUtils;
import com.ixsatra.app.utils.JsonUtils;
import com.ixsatra.app.utils.ParcelUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskGroup extends Model {

    private String name;
    /**
     * Entries are kept as received and never parsed into Task models here; it is empty rather than
     * null when built from JSON without "tasks".
     */
    private JSONArray tasks;

    /**
     * uuid and name are required and throw JSONException when absent.
     */
    public TaskGroup(JSONObject jsonObject) throws JSONException {
        uuid = jsonObject.getString("uuid");
        name = jsonObject.getString("name");
        tasks = JsonUtils.optJsonArray(jsonObject, "tasks", new JSONArray());
    }

    public String getName() {
        return name;
    }

    public JSONArray getTasks() {
        return tasks;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("uuid", uuid);
        json.put("name", name);
        json.put("tasks", tasks);
        return json;
    }

    @Override
    public String toString() {
        return String.format("<TaskGroup uuid: %s name: %s tasks: %s>",
                uuid, name, tasks);
    }

    @Override
    public String getTypeName() {
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeString(dest, uuid);
        ParcelUtils.writeString(dest, name);
        ParcelUtils.writeJsonArray(dest, tasks);
        ParcelUtils.writeBoolean(dest, dirty);
    }

    /**
     * dirty is not read from the row, so it stays false.
     */
    public TaskGroup(Cursor cursor) {
        uuid = CursorUtils.getString(cursor, "uuid");
        name = CursorUtils.getString(cursor, "name");
        tasks = CursorUtils.getJsonArray(cursor, "tasks");
    }

    private TaskGroup(Parcel in) {
        uuid = ParcelUtils.readString(in);
        name = ParcelUtils.readString(in);
        tasks = ParcelUtils.readJsonArray(in);
        dirty = ParcelUtils.readBoolean(in);
    }

    public static final Parcelable.Creator<TaskGroup> CREATOR = new Parcelable.Creator<TaskGroup>() {
        @Override
        public TaskGroup createFromParcel(Parcel source) {
            return new TaskGroup(source);
        }
        @Override
        public TaskGroup[] newArray(int size) {
            return new TaskGroup[size];
        }
    };

}
