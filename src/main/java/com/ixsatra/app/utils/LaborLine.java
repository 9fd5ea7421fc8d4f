package com.ixsatra.app.utils;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class holds the data of a labor line: its rate, minutes and user reference.
 */
public class LaborLine implements Parcelable {
    public static final Creator<LaborLine> CREATOR = new Creator<LaborLine>() {
        @Override
        public LaborLine createFromParcel(Parcel source) {
            return new LaborLine(source);
        }

        @Override
        public LaborLine[] newArray(int size) {
            return new LaborLine[size];
        }
    };
    private LaborRate laborRate;
    private String uuid;
    private String userRef;
    private long minutes;

    /**
     * Lines made here get a fresh uuid and leave userRef null.
     */
    public LaborLine(LaborRate laborRate, long minutes) {
        this.uuid = Uuid.generate();
        this.minutes = minutes;
        this.laborRate = laborRate;
    }

    /**
     * A missing uuid gives null and missing minutes give 0. labor_rate is required, and
     * getJSONObject throws when it is absent.
     */
    public LaborLine(String userRef, JSONObject jsonObject) throws JSONException {
        this.userRef = userRef;
        this.uuid = JsonUtils.optString(jsonObject, "uuid", null);
        this.minutes = JsonUtils.optLong(jsonObject, "minutes", 0L);
        this.laborRate = new LaborRate(jsonObject.getJSONObject("labor_rate"));
    }

    /**
     * The read order must match writeToParcel: uuid, userRef, minutes, then the LaborRate fields.
     */
    private LaborLine(Parcel in) {
        this.uuid = ParcelUtils.readString(in);
        this.userRef = ParcelUtils.readString(in);
        this.minutes = ParcelUtils.readPrimitiveLong(in);
        this.laborRate = new LaborRate(in);
    }

    /**
     * This getter returns the labor_rate of the line.
     *
     * @return LaborRate labor_rate
     */
    public LaborRate getLaborRate() {
        return this.laborRate;
    }

    public void setMinutes(long minutes) {
        this.minutes = minutes;
    }

    /**
     * This getter returns the minutes of the line.
     *
     * @return long minutes
     */
    public long getMinutes() {
        return this.minutes;
    }

    /**
     * This getter returns the total cost of the line.
     *
     * @return BigDecimal total_cost
     */
    public BigDecimal getTotalCost() {
        // The rate is rounded to cents, then multiplied by minutes / 60 worked out in float. For
        // example, 90 minutes at 40.00 uses 1.5 hours, while 20 minutes gives about 0.33333334
        // rather than an exact third.
        return DecimalUtils.multiplyToCents(this.laborRate.getRate(), new BigDecimal((float) this.minutes / 60.0F));
    }

    /**
     * This getter returns the user_ref uuid of this model.
     *
     * @return String user_ref uuid
     */
    public String getUserRef() {
        return this.userRef;
    }

    /**
     * This getter returns the uuid of this model.
     *
     * @return String uuid
     */
    public String getUuid() {
        return this.uuid;
    }

    /**
     * This method exports the model into a JSON Object.
     *
     * @return JSONObject interpreted from model member variables
     * @throws JSONException
     */
    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        // org.json drops a key whose value is null, so a null uuid leaves "uuid" out.
        jsonObject.put("uuid", this.uuid);
        jsonObject.put("minutes", this.minutes);
        jsonObject.put("labor_rate", this.laborRate.toJson());
        return jsonObject;
    }

    /**
     * This method exports the user-specific information within the model into a JSON Object.
     *
     * @return JSONObject interpreted from model member variables
     * @throws JSONException
     */
    public JSONObject toUserJson() throws JSONException {
        // user_ref is added only here; toJson leaves it out.
        JSONObject jsonObject = this.toJson();
        jsonObject.put("user_ref", this.userRef);
        return jsonObject;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is fixed by the Parcel constructor; reordering either side corrupts the
        // read.
        ParcelUtils.writeString(dest, this.uuid);
        ParcelUtils.writeString(dest, this.userRef);
        ParcelUtils.writeLong(dest, this.minutes);
        this.laborRate.writeToParcel(dest, flags);
    }
}
