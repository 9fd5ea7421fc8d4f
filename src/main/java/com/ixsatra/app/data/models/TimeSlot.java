package com.ixsatra.app.data.models;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.utils.CursorUtils;
import com.ixsatra.app.utils.JsonUtils;
import com.ixsatra.app.utils.ParcelUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Raw Comparable: compareTo casts its argument, so comparing with anything other than a TimeSlot
 * throws ClassCastException.
 */
public class TimeSlot extends Model implements Comparable {
    private long startDatetime;
    private long endDatetime;
    private int duration;
    private String activityRef;
    private String jobAssigneeRef;
    private String userRef;
    private int timeslotPosition;
    private int timeslotInJob;
    /**
     * Defaults used when a source omits the value: state 1, substate 0.
     */
    private int state = 1;
    private int substate = 0;

    public TimeSlot(JSONObject jsonObject) throws JSONException {
        this.uuid = jsonObject.getString("uuid");
        startDatetime = JsonUtils.optLong(jsonObject, "start_datetime", 0);
        duration = JsonUtils.optInt(jsonObject, "duration", 0);
        // endDatetime is derived here, not read. For example, start 1000 and duration 300 give an
        // end of 1300. Any "end_datetime" in the JSON is ignored.
        endDatetime = startDatetime + duration;
        activityRef = JsonUtils.optString(jsonObject, "activity_ref", null);
        jobAssigneeRef = JsonUtils.optString(jsonObject, "job_assignee_ref", null);
        userRef = JsonUtils.optString(jsonObject, "user_ref", null);
        // Missing position values default to 1 here, while the cursor constructor defaults them to
        // 0.
        timeslotPosition = JsonUtils.optInt(jsonObject, "timeslot_position", 1);
        timeslotInJob = JsonUtils.optInt(jsonObject, "timeslot_in_job", 1);
        state = JsonUtils.optInt(jsonObject, "state", 1);
        substate = JsonUtils.optInt(jsonObject, "substate", 0);
    }

    /**
     * Accomplished items of the job that activityRef points to. Returns a new empty list when no
     * job resolves.
     */
    public List<Accomplished> getAccomplishedList() {
        final Model job = getJob();
        if (job != null) {
            return FaDataStores.getInstance().accomplishedStore.getByJobUuid(job.getUuid());
        }
        return new ArrayList<>();
    }

    public String getActivityRef() {
        return activityRef;
    }

    /**
     * Returns the job's own asset first, then each accomplished asset not already listed, compared
     * with equals(). The list is empty when no job resolves.
     */
    public List<Asset> getAssets() {
        List<Asset> assetList = new ArrayList<>();

        final Job job = getJob();
        if (job != null) {
            Asset jobAsset = job.getAsset();
            if (jobAsset != null) {
                assetList.add(jobAsset);
            }

            for (Accomplished accomplished : FaDataStores.getInstance().accomplishedStore.getByJobUuid(job.getUuid())) {
                Asset accompAsset = accomplished.getAsset();
                if (accompAsset != null) {
                    if (!assetList.contains(accompAsset)) {
                        assetList.add(accompAsset);
                    }
                }
            }
        }

        return assetList;
    }

    public int getDuration() {
        return duration;
    }

    public long getEndDatetime() {
        return endDatetime;
    }

    /**
     * activityRef is used as the job uuid. The callers in this class check the result for null.
     */
    public Job getJob() {
        return FaDataStores.getInstance().jobStore.get(activityRef);
    }

    public String getJobAssigneeRef() {
        return jobAssigneeRef;
    }

    public long getStartDatetime() {
        return startDatetime;
    }

    public int getState() {
        return state;
    }

    public int getSubstate() {
        return substate;
    }

    public int getTimeslotPosition() {
        return timeslotPosition;
    }

    /**
     * Orders by start time only, so two slots with the same start compare as equal.
     */
    @Override
    public int compareTo(Object another) {
        long startDateTime = ((TimeSlot) another).getStartDatetime();
        // Long.compare avoids the overflow that subtracting two longs could cause.
        return Long.compare(this.startDatetime, startDateTime);
    }

    public int getTimeslotInJob() {
        return timeslotInJob;
    }

    public String getUserRef() {
        return userRef;
    }

    public void setTimeslotPosition(int timeslotPosition) {
        this.timeslotPosition = timeslotPosition;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("uuid", uuid);
        json.put("start_datetime", startDatetime);
        json.put("end_datetime", endDatetime);
        json.put("duration", duration);
        json.put("activity_ref", activityRef);
        json.put("job_assignee_ref", jobAssigneeRef);
        json.put("user_ref", userRef);
        json.put("timeslot_position", timeslotPosition);
        json.put("timeslot_in_job", timeslotInJob);
        json.put("state", state);
        json.put("substate", substate);
        return json;
    }

    @Override
    public String toString() {
        return String.format("<Slot uuid: %s startDatetime: %s duration: %s endDatetime: %s >",
                uuid, startDatetime, duration, endDatetime);
    }

    @Override
    public String getTypeName() {
        return "Slot";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeString(dest, this.uuid);
        ParcelUtils.writeLong(dest, this.startDatetime);
        // endDatetime is parcelled as stored, not recomputed from start and duration. Keep this
        // order in step with the Parcel constructor.
        ParcelUtils.writeLong(dest, this.endDatetime);
        ParcelUtils.writeInt(dest, this.duration);
        ParcelUtils.writeString(dest, this.activityRef);
        ParcelUtils.writeString(dest, this.jobAssigneeRef);
        ParcelUtils.writeString(dest, this.userRef);
        ParcelUtils.writeInt(dest, this.timeslotPosition);
        ParcelUtils.writeInt(dest, this.timeslotInJob);
        ParcelUtils.writeInt(dest, this.state);
        ParcelUtils.writeInt(dest, this.substate);
    }

    public TimeSlot(Cursor cursor) {
        this.uuid = CursorUtils.getString(cursor, "uuid");
        this.startDatetime = CursorUtils.getLongOrDefault(cursor, "start_datetime", 0);
        this.duration = CursorUtils.getIntOrDefault(cursor, "duration", 0);
        // The end is derived from start and duration, as in the JSON constructor.
        this.endDatetime = this.startDatetime + duration;
        this.activityRef = CursorUtils.getStringOrDefault(cursor, "activity_ref", null);
        this.jobAssigneeRef = CursorUtils.getStringOrDefault(cursor, "job_assignee_ref", null);
        this.userRef = CursorUtils.getStringOrDefault(cursor, "user_ref", null);
        this.timeslotPosition = CursorUtils.getIntOrDefault(cursor, "timeslot_position", 0);
        this.timeslotInJob = CursorUtils.getIntOrDefault(cursor, "timeslot_in_job", 0);
        this.state = CursorUtils.getIntOrDefault(cursor, "state", 1);
        this.substate = CursorUtils.getIntOrDefault(cursor, "substate", 0);
    }

    protected TimeSlot(Parcel in) {
        this.uuid = ParcelUtils.readString(in);
        this.startDatetime = ParcelUtils.readPrimitiveLong(in);
        this.endDatetime = ParcelUtils.readPrimitiveLong(in);
        this.duration = ParcelUtils.readInt(in);
        this.activityRef = ParcelUtils.readString(in);
        this.jobAssigneeRef = ParcelUtils.readString(in);
        this.userRef = ParcelUtils.readString(in);
        this.timeslotPosition = ParcelUtils.readInt(in);
        this.timeslotInJob = ParcelUtils.readInt(in);
        this.state = ParcelUtils.readInt(in);
        this.substate = ParcelUtils.readInt(in);
    }

    public static final Parcelable.Creator<TimeSlot> CREATOR = new Parcelable.Creator<TimeSlot>() {
        @Override
        public TimeSlot createFromParcel(Parcel source) {
            return new TimeSlot(source);
        }

        @Override
        public TimeSlot[] newArray(int size) {
            return new TimeSlot[size];
        }
    };
}
