/*
 * Records a product used against an Accomplished record, with a quantity, unit price and unit
 * cost, and derives totals and a taxed price from them. It is read from JSON, a cursor or a Parcel
 * and written by toJson and writeToParcel. Getters pass the raw decimals through DecimalUtils,
 * while serialization writes the raw fields.
 */
package com.ixsatra.app.data.models;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.ixsatra.app.data.stores.AccomplishedStoreFactory;
import com.ixsatra.app.data.stores.ItemStoreFactory;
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

public class Bind extends Model {
    private final String accomplishedRef;
    private final String productRef;
    private BigDecimal quantity;
    private BigDecimal unitPrice;
    private BigDecimal unitCost;

    @Override
    public String getTypeName() {
        return null;
    }

    public String getAccomplishedRef() {
        return accomplishedRef;
    }

    public Item getProduct() {
        return ItemStoreFactory.createItemStore(isDirty()).get(productRef);
    }

    public String getProductRef() {
        return productRef;
    }

    /**
     * A null quantity falls back to ONE here, whereas the prices fall back to ZERO. The JSON
     * constructor, though, stores ZERO when quantity is absent, so a missing JSON quantity enters
     * the totals as zero.
     */
    public BigDecimal getQuantity() {
        return DecimalUtils.roundToCentsOrFallback(quantity, BigDecimal.ONE);
    }

    /**
     * Multiplies the getter values, not the raw fields, so a null unit cost enters as ZERO and a
     * null quantity as ONE before DecimalUtils.multiplyToCents runs.
     */
    public BigDecimal getTotalCost() {
        return DecimalUtils.multiplyToCents(getUnitCost(), getQuantity());
    }

    public BigDecimal getTotalPrice() {
        return DecimalUtils.multiplyToCents(getUnitPrice(), getQuantity());
    }

    public BigDecimal getUnitCost() {
        return DecimalUtils.roundToCentsOrFallback(unitCost, BigDecimal.ZERO);
    }

    public BigDecimal getUnitPrice() {
        return DecimalUtils.roundToCentsOrFallback(unitPrice, BigDecimal.ZERO);
    }

    /**
     * Resolves the parent Accomplished by accomplishedRef, then passes its job, this product and
     * the getter's unit price to Taxes.priceWithTax. The parent must be in the chosen store, or
     * the getJob call throws NullPointerException.
     */
    public BigDecimal getPriceWithTax() {
        Accomplished accomplished = AccomplishedStoreFactory.createAccomplishedStore(isDirty()).get(accomplishedRef);
        return Taxes.priceWithTax(accomplished.getJob(), getProduct(), getUnitPrice());
    }

    public void setQuantity(BigDecimal quantity) {
        this.quantity = quantity;
    }

    public void setUnitCost(BigDecimal unitCost) {
        this.unitCost = unitCost;
    }

    public void setUnitPrice(BigDecimal unitPrice) {
        this.unitPrice = unitPrice;
    }

    /**
     * uuid, accomplished_ref and product_ref are required. The numeric keys default to ZERO and
     * custom_fields defaults to an empty array.
     */
    public Bind(final JSONObject json) throws JSONException {
        uuid = json.getString("uuid");
        accomplishedRef = json.getString("accomplished_ref");
        productRef = json.getString("product_ref");
        quantity = JsonUtils.optBigDecimal(json, "quantity", BigDecimal.ZERO);
        unitPrice = JsonUtils.optBigDecimal(json, "unit_price", BigDecimal.ZERO);
        unitCost = JsonUtils.optBigDecimal(json, "unit_cost", BigDecimal.ZERO);
        customFields = JsonUtils.optJsonArray(json, "custom_fields", new JSONArray());
    }

    @Override
    public JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("uuid", uuid);
        json.put("accomplished_ref", accomplishedRef);
        json.put("product_ref", productRef);
        json.put("quantity", quantity);
        json.put("unit_price", unitPrice);
        json.put("unit_cost", unitCost);
        json.put("custom_fields", customFields);
        return json;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "<Bind uuid: %s unitPrice: %s unitCost: %s>", uuid, unitPrice, unitCost);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * productRef is written before accomplishedRef, and the Parcel constructor reads them in that
     * same order; any change must be made in both places.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeString(dest, uuid);
        ParcelUtils.writeString(dest, productRef);
        ParcelUtils.writeString(dest, accomplishedRef);
        ParcelUtils.writeBigDecimal(dest, quantity);
        ParcelUtils.writeBigDecimal(dest, unitPrice);
        ParcelUtils.writeBigDecimal(dest, unitCost);
        ParcelUtils.writeBoolean(dest, dirty);
        ParcelUtils.writeJsonArray(dest, customFields);
    }

    private Bind(Parcel in) {
        uuid = ParcelUtils.readString(in);
        productRef = ParcelUtils.readString(in);
        accomplishedRef = ParcelUtils.readString(in);
        quantity = ParcelUtils.readBigDecimal(in);
        unitPrice = ParcelUtils.readBigDecimal(in);
        unitCost = ParcelUtils.readBigDecimal(in);
        dirty = ParcelUtils.readBoolean(in);
        customFields = ParcelUtils.readJsonArray(in);
    }


    public Bind(final Cursor cursor) {
        uuid = CursorUtils.getString(cursor, "uuid");
        productRef = CursorUtils.getString(cursor, "product_ref");
        accomplishedRef = CursorUtils.getString(cursor, "accomplished_ref");
        quantity = CursorUtils.getDecimal(cursor, "quantity");
        unitPrice = CursorUtils.getDecimal(cursor, "unit_price");
        unitCost = CursorUtils.getDecimal(cursor, "unit_cost");
        customFields = CursorUtils.getJsonArray(cursor, "custom_fields");
    }

    public static final Parcelable.Creator<Bind> CREATOR = new Parcelable.Creator<Bind>() {
        @Override
        public Bind createFromParcel(final Parcel in) {
            return new Bind(in);
        }

        @Override
        public Bind[] newArray(final int size) {
            return new Bind[size];
        }
    };
}
