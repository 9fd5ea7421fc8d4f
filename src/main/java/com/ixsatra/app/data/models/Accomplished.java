/*
 * Holds one line of work recorded against a job and a task, with optional asset and assignee
 * references, a position, a done flag and a unit price and cost. Records are built from server
 * JSON, a database cursor or a Parcel, and are written back through toJson, toJsonPartial or
 * writeToParcel. Job, Task and Asset objects are not held; each getter fetches them from a store,
 * and the factory is given this record's dirty flag. The price getters pass the raw decimals
 * through DecimalUtils, while serialization writes the raw fields unchanged.
 */
package com.ixsatra.app.data.models;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.ixsatra.app.FAApplication;
import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.data.stores.AssetStoreFactory;
import com.ixsatra.app.data.stores.JobStoreFactory;
import com.ixsatra.app.data.stores.TaskStoreFactory;
import com.ixsatra.app.utils.CursorUtils;
import com.ixsatra.app.utils.DecimalUtils;
import com.ixsatra.app.utils.JsonUtils;
import com.ixsatra.app.utils.ParcelUtils;
import com.ixsatra.app.utils.Taxes;

import java.math.BigDecimal;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Accomplished extends OwnedModel {
    private final String activityRef;
    private final String taskRef;
    private String assetRef;
    private String assigneeRef;
    private int position;
    private String description;
    private boolean done;
    private BigDecimal unitPrice;
    private BigDecimal unitCost;

    /**
     * name and serialNumber come only from the cursor columns of the same names or from the
     * setters. The JSON constructor sets them to null, both JSON writers leave them out, and only
     * the Parcel carries them across.
     */
    private String name;
    private String serialNumber;
    /** Screen state that goes with this record while it is open; never stored or parcelled. */
    private transient Object transientData;

    @Override
    public String getTypeName() {
        return "Accomplished";
    }

    public String getActivityRef() {
        return activityRef;
    }

    /**
     * When no asset is referenced this returns null without touching a store. Otherwise each call
     * does a fresh lookup through a store picked by isDirty().
     */
    public Asset getAsset() {
        if (assetRef != null) {
            return AssetStoreFactory.createAssetStore(isDirty()).get(assetRef);
        } else {
            return null;
        }
    }

    public String getName() {
        return name;
    }

    public String getAssetRef() {
        return assetRef;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getAssigneeRef() {
        return assigneeRef;
    }

    public String getDescription() {
        return description;
    }

    public Job getJob() {
        return JobStoreFactory.createJobStore(isDirty()).get(activityRef);
    }

    public int getPosition() {
        return position;
    }

    public Task getTask() {
        return TaskStoreFactory.createTaskStore(isDirty()).get(taskRef);
    }

    public String getTaskRef() {
        return taskRef;
    }

    /**
     * The raw field may be null or hold more precision. This getter hands it to
     * DecimalUtils.roundToCentsOrFallback with a ZERO fallback, whereas toJson, toString and the
     * Parcel use the raw value.
     */
    public BigDecimal getUnitCost() {
        return DecimalUtils.roundToCentsOrFallback(unitCost, BigDecimal.ZERO);
    }

    public BigDecimal getUnitPrice() {
        return DecimalUtils.roundToCentsOrFallback(unitPrice, BigDecimal.ZERO);
    }

    /**
     * Fetches the job and the task from their stores on every call. It passes both, together with
     * the getter's unit price rather than the raw field, to Taxes.priceWithTax.
     */
    public BigDecimal getPriceWithTax() {
        return Taxes.priceWithTax(getJob(), getTask(), getUnitPrice());
    }

    public Object getTransientData() {
        return transientData;
    }

    public void setTransientData(Object transientData) {
        this.transientData = transientData;
    }

    /**
     * A null assignee returns false. Otherwise the assignee ref must equal, as a plain String, the
     * user uuid held in the app settings.
     */
    public boolean isAssignedToCurrentUser() {
        if (getAssigneeRef() == null) {
            return false;
        }

        return FAApplication.getSettings().getUserUuid().equals(getAssigneeRef());
    }

    public boolean isDone() {
        return done;
    }

    public boolean isUnassigned() {
        return getAssigneeRef() == null;
    }

    /**
     * uuid, activity_ref, task_ref and position are required, and getString or getInt throws
     * JSONException if one is missing; other keys fall back to null, false, ZERO or an empty
     * array. uuid is read first because a missing owner falls back to the owner of the record
     * already stored under that uuid, or to null if there is none.
     */
    public Accomplished(JSONObject json) throws JSONException {
        uuid = json.getString("uuid");
        final Accomplished existing = FaDataStores.getInstance().accomplishedStore.get(uuid);
        owner = JsonUtils.optString(json, "owner", existing != null ? existing.getOwner() : null);
        activityRef = json.getString("activity_ref");
        taskRef = json.getString("task_ref");
        assetRef = JsonUtils.optString(json, "asset_ref", null);
        assigneeRef = JsonUtils.optString(json, "assignee_ref", null);
        position = json.getInt("position");
        description = JsonUtils.optString(json, "description", null);
        done = JsonUtils.optBoolean(json, "done", false);
        unitPrice = JsonUtils.optBigDecimal(json, "unit_price", BigDecimal.ZERO);
        unitCost = JsonUtils.optBigDecimal(json, "unit_cost", BigDecimal.ZERO);
        attachments = JsonUtils.optJsonArray(json, "attachments", new JSONArray());
        customFields = JsonUtils.optJsonArray(json, "custom_fields", new JSONArray());
        name = null;
        serialNumber = null;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setAssetRef(final String assetRef) {
        this.assetRef = assetRef;
    }

    public void setSerialNumber(final String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setAssigneeRef(String assigneeRef) {
        this.assigneeRef = assigneeRef;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDone(boolean done) {
        this.done = done;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setUnitCost(BigDecimal unitCost) {
        this.unitCost = unitCost;
    }

    public void setUnitPrice(BigDecimal unitPrice) {
        this.unitPrice = unitPrice;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("uuid", uuid);
        json.put("owner", owner);
        json.put("activity_ref", activityRef);
        json.put("task_ref", taskRef);
        // A null ref is put as JSONObject.NULL because org.json's put removes the key when given a
        // Java null. The key therefore stays present with an explicit null, whereas a null
        // description, unitPrice or unitCost is simply absent.
        json.put("asset_ref", assetRef != null ? assetRef : JSONObject.NULL);
        json.put("assignee_ref", assigneeRef != null ? assigneeRef : JSONObject.NULL);
        json.put("position", position);
        json.put("description", description);
        json.put("done", done);
        json.put("attachments", attachments);
        json.put("unit_price", unitPrice);
        json.put("unit_cost", unitCost);
        json.put("custom_fields", customFields);
        return json;
    }

    /**
     * Has the same shape as toJson but without owner. Attachments are included only when
     * newAttachments contains the string "attachments", and then the whole current attachments
     * array is sent, not newAttachments.
     */
    public JSONObject toJsonPartial(final JSONArray newAttachments) throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("uuid", uuid);
        json.put("activity_ref", activityRef);
        json.put("task_ref", taskRef);
        json.put("asset_ref", assetRef != null ? assetRef : JSONObject.NULL);
        json.put("assignee_ref", assigneeRef != null ? assigneeRef : JSONObject.NULL);
        json.put("position", position);
        json.put("description", description);
        json.put("done", done);
        if (JsonUtils.containsString(newAttachments, "attachments")) {
            json.put("attachments", attachments);
        }
        json.put("unit_price", unitPrice);
        json.put("unit_cost", unitCost);
        json.put("custom_fields", customFields);
        return json;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "<Accomplished uuid: %s unitPrice: %s unitCost: %s>", uuid, unitPrice, unitCost);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here is the read order in the private Parcel constructor below. Moving
        // or adding a field in one place but not the other shifts every later value.
        ParcelUtils.writeString(dest, uuid);
        ParcelUtils.writeString(dest, owner);
        ParcelUtils.writeString(dest, activityRef);
        ParcelUtils.writeString(dest, taskRef);
        ParcelUtils.writeString(dest, assetRef);
        ParcelUtils.writeString(dest, assigneeRef);
        ParcelUtils.writeInt(dest, position);
        ParcelUtils.writeString(dest, description);
        ParcelUtils.writeBoolean(dest, done);
        ParcelUtils.writeBoolean(dest, dirty);
        ParcelUtils.writeBigDecimal(dest, unitPrice);
        ParcelUtils.writeBigDecimal(dest, unitCost);
        ParcelUtils.writeJsonArray(dest, attachments);
        ParcelUtils.writeString(dest, name);
        ParcelUtils.writeString(dest, serialNumber);
        ParcelUtils.writeJsonArray(dest, customFields);
    }

    private Accomplished(Parcel in) {
        uuid = ParcelUtils.readString(in);
        owner = ParcelUtils.readString(in);
        activityRef = ParcelUtils.readString(in);
        taskRef = ParcelUtils.readString(in);
        assetRef = ParcelUtils.readString(in);
        assigneeRef = ParcelUtils.readString(in);
        position = ParcelUtils.readInt(in);
        description = ParcelUtils.readString(in);
        done = ParcelUtils.readBoolean(in);
        dirty = ParcelUtils.readBoolean(in);
        unitPrice = ParcelUtils.readBigDecimal(in);
        unitCost = ParcelUtils.readBigDecimal(in);
        attachments = ParcelUtils.readJsonArray(in);
        name = ParcelUtils.readString(in);
        serialNumber = ParcelUtils.readString(in);
        customFields = ParcelUtils.readJsonArray(in);
    }

    /**
     * position is read with a default of 0, attachments with an empty-array default, and name and
     * serial_number through getStringOrDefault with a null default.
     */
    public Accomplished(final Cursor cursor) {
        uuid = CursorUtils.getString(cursor, "uuid");
        owner = CursorUtils.getString(cursor, "owner");
        activityRef = CursorUtils.getString(cursor, "activity_ref");
        taskRef = CursorUtils.getString(cursor, "task_ref");
        assetRef = CursorUtils.getString(cursor, "asset_ref");
        assigneeRef = CursorUtils.getString(cursor, "assignee_ref");
        position = CursorUtils.getIntOrDefault(cursor, "position", 0);
        description = CursorUtils.getString(cursor, "description");
        done = CursorUtils.getBoolean(cursor, "done");
        unitPrice = CursorUtils.getDecimal(cursor, "unit_price");
        unitCost = CursorUtils.getDecimal(cursor, "unit_cost");
        attachments = CursorUtils.getJsonArrayOrDefault(cursor, "attachments", new JSONArray());
        customFields = CursorUtils.getJsonArray(cursor, "custom_fields");

        name = CursorUtils.getStringOrDefault(cursor, "name", null);
        serialNumber = CursorUtils.getStringOrDefault(cursor, "serial_number", null);
    }

    /**
     * Rebuilds instances through the private Parcel constructor, so a parcelled record keeps its
     * dirty flag, name and serial number, none of which JSON carries.
     */
    public static final Parcelable.Creator<Accomplished> CREATOR = new Parcelable.Creator<Accomplished>() {
        @Override
        public Accomplished createFromParcel(final Parcel in) {
            return new Accomplished(in);
        }

        @Override
        public Accomplished[] newArray(final int size) {
            return new Accomplished[size];
        }
    };
}
