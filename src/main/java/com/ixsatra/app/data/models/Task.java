/*
 * A priced, taxable task with a name, an optional description and a mandatory flag. Prices and tax
 * indexes live in TaxedModel, and the owner lives in OwnedModel. Tasks are built from server JSON,
 * a cursor row or a Parcel. toJson writes the same keys that the JSON constructor reads.
 * setDescription is the only setter that changes its input, cutting it to a length set in app
 * resources.
 */
package com.ixsatra.app.data.models;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.ixsatra.app.FAApplication;
import com.ixsatra.app.R;
import com.ixsatra.app.utils.CursorUtils;
import com.ixsatra.app.utils.JsonUtils;
import com.ixsatra.app.utils.ParcelUtils;
import com.ixsatra.app.utils.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Task extends TaxedModel {

    /**
     * Final and without a setter, so it keeps the value it got at construction.
     */
    private final boolean mandatory;
    private String description;
    private String name;

    /**
     * uuid and name are required and throw JSONException when missing. A missing unit price or
     * cost stays null, and TaxedModel's getters then report zero. Tax indexes default to 0,
     * taxable to false and custom fields to an empty array.
     */
    public Task(JSONObject jsonObject) throws JSONException {
        uuid = jsonObject.getString("uuid");
        name = jsonObject.getString("name");
        owner = JsonUtils.optString(jsonObject, "owner", null);
        description = JsonUtils.optString(jsonObject, "description", null);
        mandatory = JsonUtils.optBoolean(jsonObject, "mandatory", false);
        unitPrice = JsonUtils.optBigDecimal(jsonObject, "unit_price", null);
        unitCost = JsonUtils.optBigDecimal(jsonObject, "unit_cost", null);
        taxable = JsonUtils.optBoolean(jsonObject, "taxable", false);
        taxIndex1 = JsonUtils.optInt(jsonObject, "tax_index_1", 0);
        taxIndex2 = JsonUtils.optInt(jsonObject, "tax_index_2", 0);
        customFields = JsonUtils.optJsonArray(jsonObject, "custom_fields", new JSONArray());
    }

    public String getDescription() {
        return description;
    }

    public String getName() {
        return name;
    }

    @Override
    public String getTypeName() {
        return "Task";
    }

    /**
     * Tasks carry no disabled state in their data, so every stored task is enabled.
     */
    public boolean isEnabled() {
        return true;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("uuid", uuid);
        json.put("owner", owner);
        json.put("name", name);
        json.put("description", description);
        json.put("mandatory", mandatory);
        json.put("unit_price", unitPrice);
        json.put("unit_cost", unitCost);
        json.put("taxable", taxable);
        json.put("tax_index_1", taxIndex1);
        json.put("tax_index_2", taxIndex2);
        json.put("custom_fields", customFields);
        return json;
    }

    /**
     * Reads the limit from R.integer.max_task_desc_len through the application context, so
     * resources must be available when this is called. StringUtils.truncate then applies that
     * limit.
     */
    public void setDescription(String description) {
        Context context = FAApplication.getAppContext();
        Resources resources = context.getResources();
        int maxTaskDescLen = resources.getInteger(R.integer.max_task_desc_len);
        this.description = StringUtils.truncate(description, maxTaskDescLen);
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return String.format("<Task uuid: %s owner: %s name: %s description: %s>",
                uuid, owner, name, description);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeString(dest, uuid);
        ParcelUtils.writeString(dest, owner);
        ParcelUtils.writeString(dest, name);
        ParcelUtils.writeString(dest, description);
        ParcelUtils.writeBoolean(dest, mandatory);
        ParcelUtils.writeBigDecimal(dest, unitPrice);
        ParcelUtils.writeBigDecimal(dest, unitCost);
        ParcelUtils.writeBoolean(dest, taxable);
        ParcelUtils.writeInt(dest, taxIndex1);
        ParcelUtils.writeInt(dest, taxIndex2);
        ParcelUtils.writeBoolean(dest, dirty);
        ParcelUtils.writeJsonArray(dest, customFields);
    }

    /**
     * Reads columns by name with tax indexes defaulting to 0; dirty is not read, so it stays
     * false.
     */
    public Task(Cursor cursor) {
        uuid                = CursorUtils.getString(cursor, "uuid");
        owner               = CursorUtils.getString(cursor, "owner");
        name                = CursorUtils.getString(cursor, "name");
        description         = CursorUtils.getString(cursor, "description");
        mandatory           = CursorUtils.getBoolean(cursor, "mandatory");
        unitPrice           = CursorUtils.getDecimal(cursor, "unit_price");
        unitCost            = CursorUtils.getDecimal(cursor, "unit_cost");
        taxable             = CursorUtils.getBoolean(cursor, "taxable");
        taxIndex1           = CursorUtils.getIntOrDefault(cursor, "tax_index_1", 0);
        taxIndex2           = CursorUtils.getIntOrDefault(cursor, "tax_index_2", 0);
        customFields        = CursorUtils.getJsonArray(cursor, "custom_fields");
    }

    private Task(Parcel in) {
        uuid = ParcelUtils.readString(in);
        owner = ParcelUtils.readString(in);
        name = ParcelUtils.readString(in);
        description = ParcelUtils.readString(in);
        mandatory = ParcelUtils.readBoolean(in);
        unitPrice = ParcelUtils.readBigDecimal(in);
        unitCost = ParcelUtils.readBigDecimal(in);
        taxable = ParcelUtils.readBoolean(in);
        taxIndex1 = ParcelUtils.readInt(in);
        taxIndex2 = ParcelUtils.readInt(in);
        dirty = ParcelUtils.readBoolean(in);
        customFields = ParcelUtils.readJsonArray(in);
    }

    /**
     * Required by Parcelable so the platform can rebuild Task objects through the private
     * constructor.
     */
    public static final Parcelable.Creator<Task> CREATOR = new Parcelable.Creator<Task>() {
        @Override
        public Task createFromParcel(Parcel source) {
            return new Task(source);
        }
        @Override
        public Task[] newArray(int size) {
            return new Task[size];
        }
    };

}
