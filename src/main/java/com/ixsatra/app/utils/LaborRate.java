package com.ixsatra.app.utils;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class holds the information of a labor_rate JSON object.
 */
public class LaborRate implements Parcelable {

    public static final Creator<LaborRate> CREATOR = new Creator<LaborRate>() {
        @Override
        public LaborRate createFromParcel(Parcel source) {
            return new LaborRate(source);
        }

        @Override
        public LaborRate[] newArray(int size) {
            return new LaborRate[size];
        }
    };
    private String uuid;
    private BigDecimal rate;
    private String name;
    private boolean taxable;
    private int taxIndex1;
    private int taxIndex2;
    private String cost;
    private String glAccount;

    /**
     * Missing fields default to a zero rate, not taxable, tax indices 0, and null strings.
     */
    public LaborRate(JSONObject jsonObject) throws JSONException {
        this.uuid = JsonUtils.optString(jsonObject, "uuid", null);
        this.rate = JsonUtils.optBigDecimal(jsonObject, "rate", BigDecimal.ZERO);
        this.name = JsonUtils.optString(jsonObject, "name", null);
        this.taxable = JsonUtils.optBoolean(jsonObject, "taxable", false);
        this.taxIndex1 = JsonUtils.optInt(jsonObject, "tax_index_1", 0);
        this.taxIndex2 = JsonUtils.optInt(jsonObject, "tax_index_2", 0);
        this.cost = JsonUtils.optString(jsonObject, "cost", null);
        this.glAccount = JsonUtils.optString(jsonObject, "gl_account", null);
    }

    /**
     * The read order must match writeToParcel field for field.
     */
    public LaborRate(Parcel in) {
        this.uuid = ParcelUtils.readString(in);
        this.rate = ParcelUtils.readBigDecimal(in);
        this.name = ParcelUtils.readString(in);
        this.taxable = ParcelUtils.readBoolean(in);
        this.taxIndex1 = ParcelUtils.readInt(in);
        this.taxIndex2 = ParcelUtils.readInt(in);
        this.cost = ParcelUtils.readString(in);
        this.glAccount = ParcelUtils.readString(in);
    }

    /**
     * This getter returns the name of the labor rate.
     *
     * @return String name
     */
    public String getName() {
        return this.name;
    }

    /**
     * This getter returns the labor rate.
     *
     * @return BigDecimal rate
     */
    public BigDecimal getRate() {
        // Rounding happens on read; the stored rate, and the one written by toJson, stay
        // unrounded.
        return DecimalUtils.roundToCents(this.rate);
    }

    /**
     * The value is stored as given; only getRate rounds it.
     */
    public void setRate(BigDecimal rate) {
        this.rate = rate;
    }

    /**
     * This getter returns the combined tax rate of both tax indices.
     *
     * @return BigDecimal tax
     */
    public BigDecimal getTax() {
        return Taxes.sumTaxRates(this.taxIndex1, this.taxIndex2);
    }

    /**
     * This getter returns the uuid of labor rate.
     *
     * @return String uuid
     */
    public String getUuid() {
        return this.uuid;
    }

    /**
     * This getter returns the taxable status of labor rate.
     *
     * @return boolean taxable
     */
    public boolean isTaxable() {
        return this.taxable;
    }

    /**
     * This method exports the model into a JSON Object.
     *
     * @return JSONObject interpreted from model member variables
     * @throws JSONException
     */
    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("uuid", this.uuid);
        jsonObject.put("name", this.name);
        jsonObject.put("taxable", this.taxable);
        jsonObject.put("tax_index_1", this.taxIndex1);
        jsonObject.put("tax_index_2", this.taxIndex2);
        // A null rate removes the "rate" key, as do a null uuid or name. cost and gl_account are
        // written as "" instead, so after a round trip they read back as "" rather than null.
        jsonObject.put("rate", this.rate == null ? null : this.rate);
        jsonObject.put("cost", this.cost == null ? "" : this.cost);
        jsonObject.put("gl_account", this.glAccount == null ? "" : this.glAccount);
        return jsonObject;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This setter sets the name of the labor rate.
     *
     * @param name to be set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * This setter sets the uuid of the labor rate.
     *
     * @param uuid to be set
     */
    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * This setter sets the taxable status of the labor rate.
     *
     * @param taxable status to update
     */
    public void setTaxable(boolean taxable) {
        this.taxable = taxable;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the Parcel constructor.
        ParcelUtils.writeString(dest, this.uuid);
        ParcelUtils.writeBigDecimal(dest, this.rate);
        ParcelUtils.writeString(dest, this.name);
        ParcelUtils.writeBoolean(dest, this.taxable);
        ParcelUtils.writeInt(dest, this.taxIndex1);
        ParcelUtils.writeInt(dest, this.taxIndex2);
        ParcelUtils.writeString(dest, this.cost);
        ParcelUtils.writeString(dest, this.glAccount);
    }
}
