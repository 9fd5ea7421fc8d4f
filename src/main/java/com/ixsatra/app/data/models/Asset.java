/*
 * Holds an asset record: descriptive text fields such as name, make, model, serial number and
 * notes, optional contact and location references, an area and a task count, plus the custom
 * fields and attachments from OwnedModel. Instances come from server JSON, a database cursor, a
 * Parcel or the empty constructor. They go out through toJson and writeToParcel, and the private
 * Parcel constructor mirrors the write order. On both the JSON and cursor paths, custom fields are
 * normalized by CustomFieldUtils for type "Asset", and the raw array is kept if that throws.
 * Location and contact are looked up on demand from stores chosen by the dirty flag.
 */
package com.ixsatra.app.data.models;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.ixsatra.app.data.stores.ContactStoreFactory;
import com.ixsatra.app.data.stores.LocationStoreFactory;
import com.ixsatra.app.utils.CrashReporting;
import com.ixsatra.app.utils.CursorUtils;
import com.ixsatra.app.utils.CustomFieldInstance;
import com.ixsatra.app.utils.CustomFieldUtils;
import com.ixsatra.app.utils.Entities;
import com.ixsatra.app.utils.HashCodeUtils;
import com.ixsatra.app.utils.JsonUtils;
import com.ixsatra.app.utils.LocationUtils;
import com.ixsatra.app.utils.ParcelUtils;
import com.ixsatra.app.utils.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Asset extends OwnedModel implements LocationUtils.Locatable {
    private String contactRef;
    private String locationRef;
    private String name;
    private String description;
    private String maintenanceNotes;
    private String make;
    private String manufacturer;
    private String manufacturerNotes;
    private String model;
    private String serialNumber;
    private String area;
    /**
     * -1 means no count was supplied: the JSON constructor always sets -1, and the cursor
     * constructor reads tasks_count with -1 as its default.
     */
    private int tasksCount;

    public Asset(final JSONObject json) throws JSONException {
        uuid = json.getString("uuid");
        owner = JsonUtils.optString(json, "owner", null);
        contactRef = JsonUtils.optString(json, "contact_ref", null);
        locationRef = JsonUtils.optString(json, "location_ref", null);
        name = JsonUtils.optString(json, "name", null);
        description = JsonUtils.optString(json, "description", null);
        maintenanceNotes = JsonUtils.optString(json, "maintenance_notes", null);
        make = JsonUtils.optString(json, "make", null);
        manufacturer = JsonUtils.optString(json, "manufacturer", null);
        manufacturerNotes = JsonUtils.optString(json, "manufacturer_notes", null);
        model = JsonUtils.optString(json, "model", null);
        serialNumber = JsonUtils.optString(json, "serial_number", null);
        area = JsonUtils.optString(json, "area", null);
        tasksCount = -1;
        // If normalization throws JSONException, the error goes to crash reporting and the
        // unnormalized array is stored, so bad custom fields alone do not abort construction.
        final JSONArray jsonCustomFields = JsonUtils.optJsonArray(json, "custom_fields", new JSONArray());
        try {
            customFields = CustomFieldUtils.normalizeFieldArray("Asset", jsonCustomFields);
        } catch (final JSONException e) {
            CrashReporting.recordException(e);
            customFields = jsonCustomFields;
        }
        attachments = JsonUtils.optJsonArray(json, "attachments", new JSONArray());
    }

    /**
     * Starts a blank record that is not dirty, with empty custom-field and attachment arrays in
     * place of null. uuid and every text field stay null until they are set.
     */
    public Asset() {
        customFields = new JSONArray();
        attachments = new JSONArray();
        dirty = false;
    }

    @Override
    public String getTypeName() {
        return "Asset";
    }

    /**
     * Returns null without a store lookup when no location is referenced. Otherwise the dirty flag
     * picks which store the factory builds.
     */
    @Override
    public Location getLocation() {
        if (locationRef == null) {
            return null;
        }

        return LocationStoreFactory.createLocationStore(isDirty()).get(locationRef);
    }

    /**
     * Asks Entities for UPDATE permission on this model's type name, passing false as the third
     * argument.
     */
    public boolean canUpdate() {
        return Entities.getInstance().hasPermission(this.getTypeName(), Entities.Permissions.UPDATE, false);
    }

    /**
     * Compares ten user-visible fields with null-safe equality, so two nulls count as equal. uuid,
     * owner, contactRef, custom fields and attachments are not compared, so two distinct assets
     * with the same text and location return true. targetAsset must be non-null because its
     * getters are called directly.
     */
    public boolean isContentEqual(Asset targetAsset) {
        return StringUtils.equalsNullSafe(this.getDescription(), targetAsset.getDescription())
                && StringUtils.equalsNullSafe(this.getName(), targetAsset.getName())
                && StringUtils.equalsNullSafe(this.getManufacturer(), targetAsset.getManufacturer())
                && StringUtils.equalsNullSafe(this.getMake(), targetAsset.getMake())
                && StringUtils.equalsNullSafe(this.getModel(), targetAsset.getModel())
                && StringUtils.equalsNullSafe(this.getSerialNumber(), targetAsset.getSerialNumber())
                && StringUtils.equalsNullSafe(this.getManufacturerNotes(), targetAsset.getManufacturerNotes())
                && StringUtils.equalsNullSafe(this.getMaintenanceNotes(), targetAsset.getMaintenanceNotes())
                && StringUtils.equalsNullSafe(this.getLocationRef(), targetAsset.getLocationRef())
                && StringUtils.equalsNullSafe(this.getArea(), targetAsset.getArea());
    }

    public String getArea() {
        return area;
    }

    public Contact getContact() {
        if (contactRef == null) {
            return null;
        }
        return ContactStoreFactory.createContactStore(isDirty()).get(contactRef);
    }

    public String getContactRef() {
        return contactRef;
    }

    public String getDescription() {
        return description;
    }

    /**
     * With no location reference, getLocation returns null and the dereference throws
     * NullPointerException. The catch records that exception and returns fallback. The same
     * fallback is also passed to getFormattedAddress when a location exists.
     */
    public String getLocationValue(final String fallback) {
        String formattedAddress;
        try {
            formattedAddress = getLocation().getFormattedAddress(fallback);
        } catch (NullPointerException exception) {
            CrashReporting.recordException(exception);
            formattedAddress = fallback;
        }
        return formattedAddress;
    }

    public String getLocationRef() {
        return locationRef;
    }

    public String getMaintenanceNotes() {
        return maintenanceNotes;
    }

    public String getMake() {
        return make;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getManufacturerNotes() {
        return manufacturerNotes;
    }

    public String getModel() {
        return model;
    }

    public String getName() {
        return name;
    }

    /**
     * Adds up per-field hash codes, so field order does not matter and int overflow simply wraps.
     * Unlike isContentEqual, it also covers uuid, owner, contactRef and attachments. It re-parses
     * the custom fields for type "Asset" on every call and adds each instance's hash; an instance
     * whose hashCode throws is reported and skipped.
     */
    @Override
    public int hashCode() {
        int hash = HashCodeUtils.hashCodeOf(uuid) + HashCodeUtils.hashCodeOf(locationRef) + HashCodeUtils.hashCodeOf(name)
                + HashCodeUtils.hashCodeOf(owner) + HashCodeUtils.hashCodeOf(contactRef) + HashCodeUtils.hashCodeOf(description)
                + HashCodeUtils.hashCodeOf(maintenanceNotes) + HashCodeUtils.hashCodeOf(manufacturer)
                + HashCodeUtils.hashCodeOf(manufacturerNotes) + HashCodeUtils.hashCodeOf(make) + HashCodeUtils.hashCodeOf(model)
                + HashCodeUtils.hashCodeOf(serialNumber) + HashCodeUtils.hashCodeOf(area) + HashCodeUtils.hashCodeOf(attachments);
        for (CustomFieldInstance instance : CustomFieldUtils.parseInstancesForType("Asset", customFields)) {
            try {
                hash += instance.hashCode();
            } catch (final Exception e) {
                CrashReporting.recordException(e);
            }
        }
        return hash;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public int getTasksCount() {
        return tasksCount;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public void setContactRef(final String contactRef) {
        this.contactRef = contactRef;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public void setLocationRef(final String locationRef) {
        this.locationRef = locationRef;
    }

    public void setMaintenanceNotes(final String maintenanceNotes) {
        this.maintenanceNotes = maintenanceNotes;
    }

    public void setMake(final String make) {
        this.make = make;
    }

    public void setManufacturer(final String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public void setManufacturerNotes(final String manufacturerNotes) {
        this.manufacturerNotes = manufacturerNotes;
    }

    public void setModel(final String model) {
        this.model = model;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setSerialNumber(final String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setTasksCount(int tasksCount) {
        this.tasksCount = tasksCount;
    }

    /**
     * Null fields are absent from the output because org.json's put removes a key given a Java
     * null. tasksCount is never written.
     */
    @Override
    public JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("uuid", uuid);
        json.put("owner", owner);
        json.put("location_ref", locationRef);
        if (contactRef != null) {
            json.put("contact_ref", contactRef);
        }
        json.put("name", name);
        json.put("description", description);
        json.put("maintenance_notes", maintenanceNotes);
        json.put("manufacturer", manufacturer);
        json.put("manufacturer_notes", manufacturerNotes);
        json.put("make", make);
        json.put("model", model);
        json.put("serial_number", serialNumber);
        json.put("area", area);
        json.put("custom_fields", customFields);
        json.put("attachments", attachments);
        return json;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Must match the private Parcel constructor field by field. dirty goes last, and tasksCount is
     * not written.
     */
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        ParcelUtils.writeString(dest, uuid);
        ParcelUtils.writeString(dest, owner);
        ParcelUtils.writeString(dest, contactRef);
        ParcelUtils.writeString(dest, locationRef);
        ParcelUtils.writeString(dest, name);
        ParcelUtils.writeString(dest, description);
        ParcelUtils.writeString(dest, maintenanceNotes);
        ParcelUtils.writeString(dest, make);
        ParcelUtils.writeString(dest, manufacturer);
        ParcelUtils.writeString(dest, manufacturerNotes);
        ParcelUtils.writeString(dest, model);
        ParcelUtils.writeString(dest, serialNumber);
        ParcelUtils.writeString(dest, area);
        ParcelUtils.writeJsonArray(dest, customFields);
        ParcelUtils.writeJsonArray(dest, attachments);
        ParcelUtils.writeBoolean(dest, dirty);
    }

    private Asset(final Parcel in) {
        uuid = ParcelUtils.readString(in);
        owner = ParcelUtils.readString(in);
        contactRef = ParcelUtils.readString(in);
        locationRef = ParcelUtils.readString(in);
        name = ParcelUtils.readString(in);
        description = ParcelUtils.readString(in);
        maintenanceNotes = ParcelUtils.readString(in);
        make = ParcelUtils.readString(in);
        manufacturer = ParcelUtils.readString(in);
        manufacturerNotes = ParcelUtils.readString(in);
        model = ParcelUtils.readString(in);
        serialNumber = ParcelUtils.readString(in);
        area = ParcelUtils.readString(in);
        customFields = ParcelUtils.readJsonArray(in);
        attachments = ParcelUtils.readJsonArray(in);
        dirty = ParcelUtils.readBoolean(in);
    }

    /**
     * tasks_count defaults to -1 and custom_fields to an empty array before normalization. If
     * normalization fails, the raw array is kept, as in the JSON constructor.
     */
    public Asset(final Cursor cursor) {
        uuid = CursorUtils.getString(cursor, "uuid");
        owner = CursorUtils.getString(cursor, "owner");
        contactRef = CursorUtils.getString(cursor, "contact_ref");
        locationRef = CursorUtils.getString(cursor, "location_ref");
        name = CursorUtils.getString(cursor, "name");
        description = CursorUtils.getString(cursor, "description");
        maintenanceNotes = CursorUtils.getString(cursor, "maintenance_notes");
        make = CursorUtils.getString(cursor, "make");
        manufacturer = CursorUtils.getString(cursor, "manufacturer");
        manufacturerNotes = CursorUtils.getString(cursor, "manufacturer_notes");
        model = CursorUtils.getString(cursor, "model");
        serialNumber = CursorUtils.getString(cursor, "serial_number");
        area = CursorUtils.getString(cursor, "area");
        tasksCount = CursorUtils.getIntOrDefault(cursor, "tasks_count", -1);
        final JSONArray jsonCustomFields = CursorUtils.getJsonArrayOrDefault(cursor, "custom_fields", new JSONArray());
        try {
            customFields = CustomFieldUtils.normalizeFieldArray("Asset", jsonCustomFields);
        } catch (final JSONException e) {
            CrashReporting.recordException(e);
            customFields = jsonCustomFields;
        }
        attachments = CursorUtils.getJsonArray(cursor, "attachments");
    }

    /**
     * Rebuilds assets through the private Parcel constructor, so the dirty flag survives the
     * transfer.
     */
    public static final Parcelable.Creator<Asset> CREATOR = new Parcelable.Creator<Asset>() {
        @Override
        public Asset createFromParcel(final Parcel source) {
            return new Asset(source);
        }

        @Override
        public Asset[] newArray(final int size) {
            return new Asset[size];
        }
    };
}
