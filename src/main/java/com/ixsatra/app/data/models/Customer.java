/*
 * Holds a customer's name, email, phone, website, notes and taxable and on-hold flags, and
 * converts them between server JSON, a Cursor row and an Android Parcel. Locations are not stored
 * on the object: getLocation and getLocations ask a location store, chosen by the dirty flag, each
 * time they are called. Equality is by value over name, email, website, notes, taxable and onHold.
 * hashCode adds hashes of exactly those six fields, so equal customers get equal hashes.
 */
package com.ixsatra.app.data.models;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.ixsatra.app.data.interfaces.IResultIterator;
import com.ixsatra.app.data.stores.LocationStoreFactory;
import com.ixsatra.app.utils.CursorUtils;
import com.ixsatra.app.utils.HashCodeUtils;
import com.ixsatra.app.utils.JsonUtils;
import com.ixsatra.app.utils.ParcelUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Customer extends OwnedModel {

    /**
     * Lets Android rebuild a Customer from a Parcel through the private Parcel constructor.
     */
    public final static Parcelable.Creator<Customer> CREATOR = new Creator<Customer>() {
        @Override
        public Customer createFromParcel(Parcel source) {
            return new Customer(source);
        }

        @Override
        public Customer[] newArray(int size) {
            return new Customer[size];
        }
    };

    private String name;
    private String email;
    private String telno;
    private String website;
    private String notes;
    private boolean taxable;
    private boolean onHold;

    /**
     * Only uuid and name are required; missing strings become null, missing taxable and on_hold
     * become false, and missing custom_fields becomes an empty array.
     */
    public Customer(JSONObject json) throws JSONException {
        this.uuid = json.getString("uuid");
        this.name = json.getString("name");
        this.owner = JsonUtils.optString(json, "owner", null);
        this.email = JsonUtils.optString(json, "email_address", null);
        this.telno = JsonUtils.optString(json, "telno", null);
        this.website = JsonUtils.optString(json, "website", null);
        this.notes = JsonUtils.optString(json, "notes", null);
        this.taxable = JsonUtils.optBoolean(json, "taxable", false);
        this.onHold = JsonUtils.optBoolean(json, "on_hold", false);
        this.customFields = JsonUtils.optJsonArray(json, "custom_fields", new JSONArray());
    }

    /**
     * Builds a blank customer with an empty name and empty custom field and attachment arrays;
     * uuid and owner are not set here.
     */
    public Customer() {
        this.customFields = new JSONArray();
        this.attachments = new JSONArray();
        this.name = "";
    }

    /**
     * Null-safe comparison: two nulls are equal and one null is not, so valuesEqual(null, "") is
     * false.
     */
    protected boolean valuesEqual(Object a, Object b) {
        if (a == null && b == null) {
            return true;
        } else if (a == null || b == null) {
            return false;
        }
        return a.equals(b);
    }

    public Location getLocation() {
        // Queries the store on every call with no caching; isDirty() decides which store the
        // factory returns.
        return LocationStoreFactory.createLocationStore(isDirty()).getPrimaryLocation(this);
    }

    public String getEmail() {
        return email;
    }

    /**
     * Sizes the array from getCount() and then calls next() exactly that many times before closing
     * the iterator.
     */
    public Location[] getLocations() {

        IResultIterator<Location> results = LocationStoreFactory.createLocationStore(isDirty()).getLocationsForCustomer(this);

        final int total = results.getCount();

        final Location[] locations = new Location[total];

        for (int i = 0; i < total; i++) {
            locations[i] = results.next();
        }

        results.close();

        return locations;
    }

    public String getName() {
        return name;
    }

    public String getNotes() {
        return notes;
    }

    public String getTelno() {
        return telno;
    }

    public String getWebsite() {
        return website;
    }

    public boolean isOnHold() {
        return onHold;
    }

    public boolean isTaxable() {
        return taxable;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    @Override
    public String getTypeName() {
        return "Customer";
    }

    @Override
    public boolean equals(Object obj) {
        // A null argument fails instanceof and returns false. uuid, owner, telno and custom fields
        // are not compared, so customers that differ only in those are equal.
        if (!(obj instanceof Customer)) {
            return false;
        } else {
            Customer cmp = (Customer) obj;

            return valuesEqual(getName(), cmp.getName())
                    && valuesEqual(getEmail(), cmp.getEmail())
                    && valuesEqual(getWebsite(), cmp.getWebsite())
                    && valuesEqual(getNotes(), cmp.getNotes())
                    && isTaxable() == cmp.isTaxable()
                    && isOnHold() == cmp.isOnHold();
        }
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setTelno(String telno) {
        this.telno = telno;
    }

    @Override
    public int hashCode() {
        // Adds the hashes of the same six fields that equals compares, so equal customers always
        // hash alike. The sum ignores field order, so name "a" with email "b" hashes the same as
        // name "b" with email "a".
        int hash = 0;

        hash += HashCodeUtils.hashCodeOf(name);
        hash += HashCodeUtils.hashCodeOf(email);
        hash += HashCodeUtils.hashCodeOf(website);
        hash += HashCodeUtils.hashCodeOf(notes);
        hash += HashCodeUtils.booleanHashCode(taxable);
        hash += HashCodeUtils.booleanHashCode(onHold);

        return hash;
    }

    public void setTaxable(boolean taxable) {
        this.taxable = taxable;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();

        json.put("uuid", uuid);
        json.put("owner", owner);
        json.put("name", name);
        json.put("taxable", taxable);
        json.put("email_address", email);
        json.put("telno", telno);
        json.put("website", website);
        json.put("notes", notes);
        json.put("on_hold", onHold);
        json.put("custom_fields", customFields);

        return json;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeString(dest, uuid);
        ParcelUtils.writeString(dest, owner);
        ParcelUtils.writeString(dest, name);
        ParcelUtils.writeString(dest, email);
        ParcelUtils.writeString(dest, telno);
        ParcelUtils.writeString(dest, website);
        ParcelUtils.writeString(dest, notes);
        ParcelUtils.writeBoolean(dest, taxable);
        ParcelUtils.writeBoolean(dest, onHold);
        ParcelUtils.writeBoolean(dest, dirty);
        ParcelUtils.writeJsonArray(dest, customFields);
    }

    /**
     * Reads each field by column name; dirty and attachments are not set here.
     */
    public Customer(Cursor cursor) {
        this.uuid = CursorUtils.getString(cursor, "uuid");
        this.owner = CursorUtils.getString(cursor, "owner");
        this.name = CursorUtils.getString(cursor, "name");
        this.email = CursorUtils.getString(cursor, "email_address");
        this.telno = CursorUtils.getString(cursor, "telno");
        this.website = CursorUtils.getString(cursor, "website");
        this.notes = CursorUtils.getString(cursor, "notes");
        this.taxable = CursorUtils.getBoolean(cursor, "taxable");
        this.onHold = CursorUtils.getBoolean(cursor, "on_hold");
        this.customFields = CursorUtils.getJsonArray(cursor, "custom_fields");
    }

    private Customer(Parcel parcel) {
        this.uuid = ParcelUtils.readString(parcel);
        this.owner = ParcelUtils.readString(parcel);
        this.name = ParcelUtils.readString(parcel);
        this.email = ParcelUtils.readString(parcel);
        this.telno = ParcelUtils.readString(parcel);
        this.website = ParcelUtils.readString(parcel);
        this.notes = ParcelUtils.readString(parcel);
        this.taxable = ParcelUtils.readBoolean(parcel);
        this.onHold = ParcelUtils.readBoolean(parcel);
        this.dirty = ParcelUtils.readBoolean(parcel);
        this.customFields = ParcelUtils.readJsonArray(parcel);
    }

    /**
     * Returns 0 because the Parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

}
