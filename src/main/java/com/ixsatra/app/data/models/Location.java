/*
 * Models a customer location: a named street address with optional coordinates, a tax index, a
 * billing flag and custom fields. Instances are built from server JSON, from a database cursor row
 * or from a Parcel, and written back out through toJson and writeToParcel. The formatting methods
 * join only the non-blank, trimmed address parts. geocode hands the location to LocationUtils when
 * it has no usable coordinates. getCustomer resolves customerRef through a store chosen by the
 * inherited dirty flag.
 */
package com.ixsatra.app.data.models;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.ixsatra.app.FAApplication;
import com.ixsatra.app.data.stores.CustomerStoreFactory;
import com.ixsatra.app.utils.CursorUtils;
import com.ixsatra.app.utils.Entities;
import com.ixsatra.app.utils.JsonUtils;
import com.ixsatra.app.utils.LocationUtils;
import com.ixsatra.app.utils.ParcelUtils;
import com.ixsatra.app.utils.StringUtils;
import com.ixsatra.app.utils.Taxes;
import com.google.android.gms.maps.model.LatLng;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements LocationUtils.Locatable by returning itself from getLocation, so a Location can go
 * anywhere a Locatable is expected.
 */
public class Location extends OwnedModel implements LocationUtils.Locatable {

    private String name;
    private String streetName;
    private String locality;
    private String region;
    private String country;
    private String postcode;
    /** The form's code and notes; the Location table keeps no columns for them. */
    private String code;
    private String notes;

    /**
     * customerRef, isBilling and taxIndex are final and have no setters, so only the JSON, cursor
     * and parcel constructors can set them.
     */
    private final String customerRef;
    private final boolean isBilling;
    private final int taxIndex;

    /**
     * Boxed Doubles, so null means no coordinate is known; getLatLng and the coordinate fallback
     * in formatAddress need both to be non-null.
     */
    private Double lat;
    private Double lng;
    private boolean useLatLng;

    /**
     * Asks Entities whether the current permissions allow UPDATE on the "Location" entity.
     */
    public static boolean canUpdate() {
        return Entities.getInstance().hasPermission("Location", Entities.Permissions.UPDATE, false);
    }

    /**
     * Returns null for a null location; otherwise it returns the name, or the street name when the
     * name is blank. The result can still be null or blank when both are unset.
     */
    public static String getDisplayName (Location location) {
        String returnStr;

        if (location == null) {
            return null;
        }

        if (StringUtils.isBlank(location.getName())) {
            returnStr = location.getStreetName();
        } else {
            returnStr = location.getName();
        }

        return returnStr;
    }

    /**
     * uuid and customer_ref are read with getString and throw JSONException when missing; every
     * other key falls back to a default. Coordinates default to null, the tax index to 0 and
     * custom fields to an empty array. code and notes are never read here.
     */
    public Location(JSONObject jsonObject) throws JSONException {
        uuid        = jsonObject.getString("uuid");
        name        = JsonUtils.optString(jsonObject, "name", null);
        customerRef = jsonObject.getString("customer_ref");
        owner       = JsonUtils.optString(jsonObject, "owner", null);
        streetName  = JsonUtils.optString(jsonObject, "street_name", null);
        locality    = JsonUtils.optString(jsonObject, "locality", null);
        region      = JsonUtils.optString(jsonObject, "region", null);
        postcode    = JsonUtils.optString(jsonObject, "postcode", null);
        country     = JsonUtils.optString(jsonObject, "country", null);
        taxIndex    = JsonUtils.optInt(jsonObject, "tax_index", 0);
        isBilling   = JsonUtils.optBoolean(jsonObject, "is_billing", false);
        lat         = JsonUtils.optDouble(jsonObject, "lat", null);
        lng         = JsonUtils.optDouble(jsonObject, "lng", null);
        useLatLng   = JsonUtils.optBoolean(jsonObject, "use_lat_lng", false);
        customFields = JsonUtils.optJsonArray(jsonObject, "custom_fields", new JSONArray());
    }

    /**
     * Reads columns by name, defaulting tax_index to 0 and coordinates to null. dirty is not read
     * from the row, so it stays false.
     */
    public Location(Cursor cursor) {
        uuid        = CursorUtils.getString(cursor, "uuid");
        owner       = CursorUtils.getString(cursor, "owner");
        customerRef = CursorUtils.getString(cursor, "customer_ref");
        name        = CursorUtils.getString(cursor, "name");
        streetName  = CursorUtils.getString(cursor, "street_name");
        locality    = CursorUtils.getString(cursor, "locality");
        region      = CursorUtils.getString(cursor, "region");
        postcode    = CursorUtils.getString(cursor, "postcode");
        country     = CursorUtils.getString(cursor, "country");
        taxIndex    = CursorUtils.getIntOrDefault(cursor, "tax_index", 0);
        isBilling   = CursorUtils.getBoolean(cursor, "is_billing");
        lat         = CursorUtils.getDoubleOrDefault(cursor, "lat", null);
        lng         = CursorUtils.getDoubleOrDefault(cursor, "lng", null);
        useLatLng   = CursorUtils.getBoolean(cursor, "use_lat_lng");
        customFields = CursorUtils.getJsonArray(cursor, "custom_fields");
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; country comes before postcode
     * here. Reordering either side shifts every later field.
     */
    private Location(Parcel in) {
        uuid = ParcelUtils.readString(in);
        owner = ParcelUtils.readString(in);
        customerRef = ParcelUtils.readString(in);
        name = ParcelUtils.readString(in);
        streetName = ParcelUtils.readString(in);
        locality = ParcelUtils.readString(in);
        region = ParcelUtils.readString(in);
        country = ParcelUtils.readString(in);
        postcode = ParcelUtils.readString(in);
        taxIndex = ParcelUtils.readInt(in);
        isBilling = ParcelUtils.readBoolean(in);
        lat = ParcelUtils.readDoubleObject(in);
        lng = ParcelUtils.readDoubleObject(in);
        useLatLng = ParcelUtils.readBoolean(in);
        dirty = ParcelUtils.readBoolean(in);
        customFields = ParcelUtils.readJsonArray(in);
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setStreetName(String streetName) {
        this.streetName = streetName;
    }

    /**
     * Coordinates count as missing when either one is null or when both are exactly 0.0. A
     * location that already has real coordinates is never sent on again.
     */
    public void geocode() {
        if (getLatLng() == null || isLatLngZero()) {
            LocationUtils.cacheLocationCoordinates(FAApplication.getAppContext(), this);
        }
    }

    /**
     * Same as getFormattedAddress(", "), so it never falls back to coordinates.
     */
    public String getAddress() {
        return getFormattedAddress(", ");
    }

    /**
     * Joins the non-blank, trimmed name, street and locality. For example name " Depot ", street
     * "1 High St", a blank locality and separator " - " give "Depot - 1 High St". When all three
     * are blank the result is "".
     */
    public String getSummary(String separator) {
        String name = getName();
        String streetName = getStreetName();
        String locality = getLocality();
        List<String> pieces = new ArrayList<>();

        if (!StringUtils.isBlank(name)) {
            pieces.add(name.trim());
        }

        if (!StringUtils.isBlank(streetName)) {
            pieces.add(streetName.trim());
        }

        if (!StringUtils.isBlank(locality)) {
            pieces.add(locality.trim());
        }

        return TextUtils.join(separator, pieces);
    }

    public String getCountry() {
        return country;
    }

    /**
     * Looks the customer up by customerRef in a store that CustomerStoreFactory picks from
     * isDirty().
     */
    public Customer getCustomer() {
        return CustomerStoreFactory.createCustomerStore(isDirty()).get(customerRef);
    }

    public String getCustomerRef() {
        return customerRef;
    }

    /**
     * The caller chooses the separator; blank parts are skipped and there is no coordinate
     * fallback.
     */
    public String getFormattedAddress(String addressJoinString) {
        return formatAddress(addressJoinString, false);
    }

    /**
     * Adds street, locality, region, postcode and country in that fixed order, keeping only the
     * non-blank ones and trimming each. The coordinate form is used only when the caller asks for
     * it, the joined text is blank and both coordinates are set; for example lat 51.5 and lng
     * -0.12 give "{51.500000,-0.120000}". Otherwise a location with no parts returns "".
     */
    public String formatAddress(String separator, boolean coordinatesAsFallback) {
        String street = getStreetName();
        String locality = getLocality();
        String region = getRegion();
        String postcode = getPostcode();
        String country = getCountry();
        List<String> locationParts = new ArrayList<>();

        if (!StringUtils.isBlank(street)) {
            locationParts.add(street.trim());
        }

        if (!StringUtils.isBlank(locality)) {
            locationParts.add(locality.trim());
        }

        if (!StringUtils.isBlank(region)) {
            locationParts.add(region.trim());
        }

        if (!StringUtils.isBlank(postcode)) {
            locationParts.add(postcode.trim());
        }

        if (!StringUtils.isBlank(country)) {
            locationParts.add(country.trim());
        }

        String completeAddress = TextUtils.join(separator, locationParts);

        if (coordinatesAsFallback && StringUtils.isBlank(completeAddress)) {
            if (lat != null && lng != null) {
                completeAddress = String.format("{%f,%f}", lat, lng);
            }
        }

        return completeAddress;
    }

    /**
     * Gives null unless both coordinates are present, so callers must check for null before using
     * the LatLng.
     */
    public LatLng getLatLng() {
        if (lng == null || lat == null) {
            return null;
        }
        return new LatLng(lat, lng);
    }

    public Double getLat() {
        return lat;
    }

    public String getLocality() {
        return locality;
    }

    public Double getLng() {
        return lng;
    }

    public String getName() {
        return name;
    }

    /**
     * A non-blank name is returned untrimmed. Otherwise the comma-joined address is used, and
     * anything over 24 characters is cut to its first 20 plus "...". For example, a 30-character
     * address becomes 23 characters, while a 24-character one is kept whole.
     */
    public String getShortName() {
        String shortName = name;
        if (StringUtils.isBlank(shortName)) {
            shortName = getFormattedAddress(", ");
            if (shortName.length() > 24) {
                shortName = shortName.substring(0, 20) + "...";
            }
        }

        return shortName;
    }

    public String getPostcode() {
        return postcode;
    }

    public String getRegion() {
        return region;
    }

    public String getStreetName() {
        return streetName;
    }

    @Override
    public String getTypeName() {
        return "Location";
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("uuid", uuid);
        json.put("owner", owner);
        json.put("customer_ref", customerRef);
        json.put("name", name);
        json.put("street_name", streetName);
        json.put("locality", locality);
        json.put("region", region);
        json.put("postcode", postcode);
        json.put("country", country);
        json.put("is_billing", isBilling);
        json.put("lat", lat);
        json.put("lng", lng);
        json.put("use_lat_lng", useLatLng);
        json.put("custom_fields", customFields);
        return json;
    }

    public int getTaxIndex() {
        return taxIndex;
    }

    /**
     * An index of 0 or below gives BigDecimal.ZERO without looking anything up. A positive index
     * returns whatever Taxes.getTaxRates() maps it to; for example, taxIndex 2 returns
     * taxRates.get(2).
     */
    public BigDecimal getTaxRate() {
        Map<Integer, BigDecimal> taxRates = Taxes.getTaxRates();

        BigDecimal taxRate = BigDecimal.ZERO;
        int taxIndex = getTaxIndex();

        if (taxIndex > 0) {
            taxRate = taxRates.get(taxIndex);
        }

        return taxRate;
    }

    public boolean isBilling() {
        return isBilling;
    }

    public boolean isUseLatLng() {
        return useLatLng;
    }

    /**
     * Uses Double.equals, so only exact positive 0.0 counts; -0.0 does not match under
     * Double.equals.
     */
    public boolean isLatLngZero() {
        return lng != null && lng.equals(0.0) && lat != null && lat.equals(0.0);
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setUseLatLng(boolean useLatLng) {
        this.useLatLng = useLatLng;
    }

    @Override
    public String toString() {
        return String.format("<Location uuid: %s owner: %s name: %s locality: %s>",
                uuid, owner, name, locality);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeString(dest, uuid);
        ParcelUtils.writeString(dest, owner);
        ParcelUtils.writeString(dest, customerRef);
        ParcelUtils.writeString(dest, name);
        ParcelUtils.writeString(dest, streetName);
        ParcelUtils.writeString(dest, locality);
        ParcelUtils.writeString(dest, region);
        ParcelUtils.writeString(dest, country);
        ParcelUtils.writeString(dest, postcode);
        ParcelUtils.writeInt(dest, taxIndex);
        ParcelUtils.writeBoolean(dest, isBilling);
        ParcelUtils.writeDoubleObject(dest, lat);
        ParcelUtils.writeDoubleObject(dest, lng);
        ParcelUtils.writeBoolean(dest, useLatLng);
        ParcelUtils.writeBoolean(dest, dirty);
        ParcelUtils.writeJsonArray(dest, customFields);
    }

    @Override
    public Location getLocation() {
        return this;
    }

    /**
     * Required by Parcelable so the platform can rebuild Location objects from a Parcel through
     * the private constructor.
     */
    public static final Parcelable.Creator<Location> CREATOR = new Parcelable.Creator<Location>() {
        @Override
        public Location createFromParcel(Parcel source) {
            return new Location(source);
        }
        @Override
        public Location[] newArray(int size) {
            return new Location[size];
        }
    };

    /**
     * A null LatLng is ignored and leaves the current coordinates as they are. To clear them, use
     * setLat and setLng with null.
     */
    public void setLatLng(LatLng latLng) {
        if (latLng == null) {
            return;
        }
        this.lat = latLng.latitude;
        this.lng = latLng.longitude;
    }

    public void setLat(Double lat) {
        this.lat = lat;
    }

    public void setLocality(String locality) {
        this.locality = locality;
    }

    public void setLng(Double lng) {
        this.lng = lng;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPostcode(String postcode) {
        this.postcode = postcode;
    }
}
