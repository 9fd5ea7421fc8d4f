/*
 * Holds a product record on top of the taxed model: name, description, part number, an archived
 * flag and a serialized flag, alongside the inherited price, cost, tax settings and custom fields.
 * Like the other models, it is built from server JSON, a Cursor row or a Parcel, and is written
 * back to JSON or a Parcel. The serialized flag travels only from incoming JSON and through
 * Parcels. toJson omits it and the Cursor constructor never sets it, so an Item loaded from the
 * database reports false.
 */
package com.ixsatra.app.data.models;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.ixsatra.app.utils.CursorUtils;
import com.ixsatra.app.utils.JsonUtils;
import com.ixsatra.app.utils.ParcelUtils;

import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Item model class: a product with a cost and price.
 */
public class Item extends TaxedModel {

    /**
     * Lets Android rebuild an Item from a Parcel through the private Parcel constructor.
     */
    public final static Parcelable.Creator<Item> CREATOR = new Creator<Item>() {

        @Override
        public Item createFromParcel(Parcel source) {
            return new Item(source);
        }

        @Override
        public Item[] newArray(int size) {
            return new Item[size];
        }

    };

    private String name;
    private String description;
    private String partNumber;
    /**
     * Boxed Boolean, unlike serialized, so setArchived accepts null.
     */
    private Boolean archived;
    /** Only the server's JSON says it; the Product table keeps no column for it. */
    private boolean serialized;

    /**
     * Only uuid and name are required; unit_price and unit_cost default to BigDecimal.ZERO, both
     * tax indexes default to 0, and taxable, archived and serialized default to false.
     */
    public Item(JSONObject json) throws JSONException {
        this.uuid = json.getString("uuid");
        this.name = json.getString("name");
        this.owner = JsonUtils.optString(json, "owner", null);
        this.description = JsonUtils.optString(json, "description", null);
        this.unitPrice = JsonUtils.optBigDecimal(json, "unit_price", BigDecimal.ZERO);
        this.unitCost = JsonUtils.optBigDecimal(json, "unit_cost", BigDecimal.ZERO);
        this.partNumber = JsonUtils.optString(json, "part_number", null);
        this.taxable = JsonUtils.optBoolean(json, "taxable", false);
        this.taxIndex1 = JsonUtils.optInt(json, "tax_index_1", 0);
        this.taxIndex2 = JsonUtils.optInt(json, "tax_index_2", 0);
        this.customFields = JsonUtils.optJsonArray(json, "custom_fields", new JSONArray());
        this.archived = JsonUtils.optBoolean(json, "archived", false);
        this.serialized = JsonUtils.optBoolean(json, "serialized", false);
    }

    /**
     * True only when the JSON or Parcel that built this item said so.
     */
    public boolean isSerialized() {
        return serialized;
    }

    public String getDescription() {
        return description;
    }

    public String getName() {
        return name;
    }

    public String getPartNumber() {
        return partNumber;
    }

    public Boolean getArchived() {
        return archived;
    }

    public void setArchived(Boolean archived) {
        this.archived = archived;
    }

    @Override
    public String getTypeName() {
        return "Product";
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPartNumber(String partNumber) {
        this.partNumber = partNumber;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();

        json.put("uuid", uuid);
        json.put("owner", owner);
        json.put("name", name);
        json.put("description", description);
        json.put("part_number", partNumber);
        json.put("unit_price", unitPrice);
        json.put("unit_cost", unitCost);
        json.put("tax_index_1", taxIndex1);
        json.put("tax_index_2", taxIndex2);
        json.put("taxable", taxable);
        json.put("custom_fields", customFields);
        json.put("archived", archived);

        return json;
    }

    @Override
    public String toString() {
        // Lists only uuid, owner, name, description and unitCost, and %s prints any null field as
        // "null".
        return String.format("<Item uuid: %s owner: %s name: %s description: %s unitCost: %s>", uuid, owner, name, description, unitCost);
    }

    /**
     * The order must match the Parcel constructor. archived and serialized come last, after customFields, so any
     * new field must be inserted at the same position in both.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeString(dest, uuid);
        ParcelUtils.writeString(dest, owner);
        ParcelUtils.writeString(dest, name);
        ParcelUtils.writeString(dest, description);
        ParcelUtils.writeString(dest, partNumber);
        ParcelUtils.writeBigDecimal(dest, unitPrice);
        ParcelUtils.writeBigDecimal(dest, unitCost);
        ParcelUtils.writeBoolean(dest, taxable);
        ParcelUtils.writeInt(dest, taxIndex1);
        ParcelUtils.writeInt(dest, taxIndex2);
        ParcelUtils.writeBoolean(dest, dirty);
        ParcelUtils.writeJsonArray(dest, customFields);
        ParcelUtils.writeBoolean(dest, archived);
        ParcelUtils.writeBoolean(dest, serialized);
    }

    /**
     * Tax indexes fall back to 0 and archived falls back to false through the OrDefault helpers,
     * while the other columns use plain getters; dirty and serialized are left unset.
     */
    public Item(Cursor cursor) {
        this.uuid = CursorUtils.getString(cursor, "uuid");
        this.owner = CursorUtils.getString(cursor, "owner");
        this.name = CursorUtils.getString(cursor, "name");
        this.description = CursorUtils.getString(cursor, "description");
        this.partNumber = CursorUtils.getString(cursor, "part_number");
        this.unitPrice = CursorUtils.getDecimal(cursor, "unit_price");
        this.unitCost = CursorUtils.getDecimal(cursor, "unit_cost");
        this.taxable = CursorUtils.getBoolean(cursor, "taxable");
        this.taxIndex1 = CursorUtils.getIntOrDefault(cursor, "tax_index_1", 0);
        this.taxIndex2 = CursorUtils.getIntOrDefault(cursor, "tax_index_2", 0);
        this.customFields = CursorUtils.getJsonArray(cursor, "custom_fields");
        this.archived = CursorUtils.getBooleanOrDefault(cursor, "archived", false);
    }

    /**
     * Reads in exactly the order writeToParcel writes, ending with dirty, customFields, archived
     * and serialized.
     */
    private Item(Parcel parcel) {
        this.uuid = ParcelUtils.readString(parcel);
        this.owner = ParcelUtils.readString(parcel);
        this.name = ParcelUtils.readString(parcel);
        this.description = ParcelUtils.readString(parcel);
        this.partNumber = ParcelUtils.readString(parcel);
        this.unitPrice = ParcelUtils.readBigDecimal(parcel);
        this.unitCost = ParcelUtils.readBigDecimal(parcel);
        this.taxable = ParcelUtils.readBoolean(parcel);
        this.taxIndex1 = ParcelUtils.readInt(parcel);
        this.taxIndex2 = ParcelUtils.readInt(parcel);
        this.dirty = ParcelUtils.readBoolean(parcel);
        this.customFields = ParcelUtils.readJsonArray(parcel);
        this.archived = ParcelUtils.readBoolean(parcel);
        this.serialized = ParcelUtils.readBoolean(parcel);
    }

    /**
     * Returns 0 because the Parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

}
