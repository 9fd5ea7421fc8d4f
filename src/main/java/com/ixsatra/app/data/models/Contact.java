/*
 * Holds a contact's name, surname, email, phone and customer reference on top of the inherited
 * uuid, owner and custom fields. It converts between three forms: server JSON, a database row read
 * by column name from a Cursor, and an Android Parcel. The JSON and Cursor paths carry the same
 * fields, and only the Parcel path also carries the dirty flag. customerRef is final and is set
 * once in each constructor, so it cannot change afterwards.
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

/**
 * Contact model class.
 */
public class Contact extends OwnedModel {

    /**
     * Lets Android rebuild a Contact from a Parcel through the private Parcel constructor.
     */
    public final static Parcelable.Creator<Contact> CREATOR = new Creator<Contact>() {

        @Override
        public Contact createFromParcel(Parcel source) {
            return new Contact(source);
        }

        @Override
        public Contact[] newArray(int size) {
            return new Contact[size];
        }

    };

    private final String customerRef;
    private String name;
    private String surname;
    private String email;
    private String telno;

    /**
     * uuid, name and customer_ref are required, since getString throws JSONException when a key is
     * missing; the other strings fall back to null and custom_fields to an empty array.
     */
    public Contact(JSONObject json) throws JSONException {
        this.uuid = json.getString("uuid");
        this.name = json.getString("name");
        this.customerRef = json.getString("customer_ref");
        this.surname = JsonUtils.optString(json, "surname", null);
        this.owner = JsonUtils.optString(json, "owner", null);
        this.email = JsonUtils.optString(json, "email_address", null);
        this.telno = JsonUtils.optString(json, "telno", null);
        this.customFields = JsonUtils.optJsonArray(json, "custom_fields", new JSONArray());
    }

    public String getCustomerRef() {
        return customerRef;
    }

    public String getEmail() {
        return email;
    }

    /**
     * Appends the surname after a space only when it is set: name "Ann" with surname "Lee" gives
     * "Ann Lee", and with a null surname just "Ann".
     */
    public String getFullName() {
        String fullname = name;
        if (surname != null) {
            fullname += " " + surname;
        }
        return fullname;
    }

    public String getName() {
        return name;
    }

    public String getTelno() {
        return telno;
    }

    public String getSurname() {
        return surname;
    }

    @Override
    public String getTypeName() {
        return "Contact";
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTelno(String telno) {
        this.telno = telno;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();

        json.put("uuid", uuid);
        json.put("owner", owner);
        json.put("name", name);
        json.put("surname", surname);
        json.put("customer_ref", customerRef);
        json.put("email_address", email);
        json.put("telno", telno);
        json.put("custom_fields", customFields);

        return json;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeString(dest, uuid);
        ParcelUtils.writeString(dest, owner);
        ParcelUtils.writeString(dest, customerRef);
        ParcelUtils.writeString(dest, name);
        ParcelUtils.writeString(dest, surname);
        ParcelUtils.writeString(dest, email);
        ParcelUtils.writeString(dest, telno);
        ParcelUtils.writeBoolean(dest, dirty);
        ParcelUtils.writeJsonArray(dest, customFields);
    }

    /**
     * Reads each field by column name; dirty is not set here.
     */
    public Contact(Cursor cursor) {
        this.uuid = CursorUtils.getString(cursor, "uuid");
        this.owner = CursorUtils.getString(cursor, "owner");
        this.customerRef = CursorUtils.getString(cursor, "customer_ref");
        this.name = CursorUtils.getString(cursor, "name");
        this.surname = CursorUtils.getString(cursor, "surname");
        this.email = CursorUtils.getString(cursor, "email_address");
        this.telno = CursorUtils.getString(cursor, "telno");
        this.customFields = CursorUtils.getJsonArray(cursor, "custom_fields");
    }

    private Contact(Parcel parcel) {
        this.uuid = ParcelUtils.readString(parcel);
        this.owner = ParcelUtils.readString(parcel);
        this.customerRef = ParcelUtils.readString(parcel);
        this.name = ParcelUtils.readString(parcel);
        this.surname = ParcelUtils.readString(parcel);
        this.email = ParcelUtils.readString(parcel);
        this.telno = ParcelUtils.readString(parcel);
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
