/*
 * Represents an app user with contact details, per-user switches for crew-state and task control
 * on jobs and quotes, and a list of labor rate references. Users are loaded from JSON, a cursor
 * row or a Parcel, or made by createTemporary as a placeholder with a fixed uuid and name.
 * getLaborRates and getUsers combine this data with the application Settings and the FaDataStores
 * user store, log any JSONException through CrashReporting and return whatever list was built up
 * to that point.
 */
package com.ixsatra.app.data.models;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.ixsatra.app.FAApplication;
import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.utils.CrashReporting;
import com.ixsatra.app.utils.CursorUtils;
import com.ixsatra.app.utils.JsonUtils;
import com.ixsatra.app.utils.LaborRate;
import com.ixsatra.app.utils.ParcelUtils;
import com.ixsatra.app.utils.Settings;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User extends Model implements Comparable<User> {
    private String userName;
    private String telno;
    private String emailAddress;
    /**
     * Kept as a raw JSONArray of uuid strings; it stays null for the temporary user, which is why
     * getLaborRates checks it before use.
     */
    private JSONArray laborRateRefs;
    private boolean jobEnableCrewStateControl;
    private boolean quoteEnableCrewStateControl;
    private boolean jobEnableTaskControl;
    private boolean quoteEnableTaskControl;

    public User(JSONObject jsonObject) throws JSONException {
        // Unlike the other models, uuid is optional here and falls back to null.
        uuid = JsonUtils.optString(jsonObject, "uuid", null);
        userName = JsonUtils.optString(jsonObject, "user_name", null);
        telno = JsonUtils.optString(jsonObject, "telno", null);
        emailAddress = JsonUtils.optString(jsonObject, "email_address", null);
        // The has() check guards each flag, so an absent key gives false, and a present key is
        // read with false as the fallback.
        jobEnableCrewStateControl = jsonObject.has("job_enable_crew_state_control") &&
                JsonUtils.optBoolean(jsonObject, "job_enable_crew_state_control", false);
        quoteEnableCrewStateControl = jsonObject.has("quote_enable_crew_state_control") &&
                JsonUtils.optBoolean(jsonObject, "quote_enable_crew_state_control", false);
        jobEnableTaskControl = jsonObject.has("job_enable_task_control") &&
                JsonUtils.optBoolean(jsonObject, "job_enable_task_control", false);
        quoteEnableTaskControl = jsonObject.has("quote_enable_task_control") &&
                JsonUtils.optBoolean(jsonObject, "quote_enable_task_control", false);
        // The given empty array is the fallback when labor_rates is missing.
        laborRateRefs = JsonUtils.optJsonArray(jsonObject, "labor_rates", new JSONArray());
    }

    @Override
    public int compareTo(User user) {
        return userName.compareTo(user.getUserName());
    }

    /**
     * Builds the list from the default crew uuids stored in Settings, looking up each one in the
     * user store in order, and reads no field of this instance. A uuid the store cannot resolve
     * adds whatever the store returns. If reading an entry throws JSONException, the error is
     * logged and the users collected before it are returned.
     */
    public List<User> getUsers() {
        List<User> users = new ArrayList<>();
        final FaDataStores stores = FaDataStores.getInstance();
        final Settings settings = FAApplication.getSettings();
        try {
            final JSONArray userRefs = settings.getDefaultCrew();
            for (int i = 0, count = userRefs.length(); i < count; i++) {
                final String userRef = userRefs.getString(i);
                users.add(stores.userStore.get(userRef));
            }
        } catch (JSONException e) {
            CrashReporting.logException(e);
        }

        return users;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public boolean isJobCrewStateEnabled() {
        return jobEnableCrewStateControl;
    }

    public boolean isJobTaskControlEnabled() {
        return jobEnableTaskControl;
    }

    /**
     * Keeps the order of the rates in Settings, not the order of laborRateRefs. For refs [r2, r1]
     * and settings rates [r1, r2, r3] the result is [r1, r2]; duplicate refs collapse in the set,
     * and refs with no matching rate are dropped.
     */
    public List<LaborRate> getLaborRates() {
        List<LaborRate> laborRates = new ArrayList<>();

        if (laborRateRefs != null) {
            final Settings settings = FAApplication.getSettings();

            try {
                // A set makes each membership test take constant time instead of scanning the ref
                // array again for every rate.
                Set<String> laborRateRefsSet = new HashSet<>();

                for (int i = 0, len = laborRateRefs.length(); i < len; i++) {
                    laborRateRefsSet.add(laborRateRefs.getString(i));
                }

                final JSONArray allLaborRates = settings.getLaborRates();
                for (int i = 0, len = allLaborRates.length(); i < len; i++) {
                    if (laborRateRefsSet.contains(allLaborRates.getJSONObject(i).getString("uuid"))) {
                        laborRates.add(new LaborRate(allLaborRates.getJSONObject(i)));
                    }
                }
            } catch (JSONException e) {
                CrashReporting.logException(e);
            }
        }

        return laborRates;
    }

    public JSONArray getLaborRateRefs() {
        return laborRateRefs;
    }

    public String getTelno() {
        return telno;
    }

    public boolean isQuoteCrewStateEnabled() {
        return quoteEnableCrewStateControl;
    }

    public boolean isQuoteTaskControlEnabled() {
        return quoteEnableTaskControl;
    }

    public String getUserName() {
        return userName;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("uuid", uuid);
        json.put("user_name", userName);
        json.put("telno", telno);
        json.put("email_address", emailAddress);
        json.put("labor_rates", laborRateRefs);
        json.put("job_enable_crew_state_control", jobEnableCrewStateControl);
        json.put("quote_enable_crew_state_control", quoteEnableCrewStateControl);
        json.put("job_enable_task_control", jobEnableTaskControl);
        json.put("quote_enable_task_control", quoteEnableTaskControl);
        return json;
    }

    @Override
    public String getTypeName() {
        return null;
    }

    /**
     * The placeholder has uuid "mobile" and name "Temporary user"; every other field keeps its
     * Java default, so the flags are false and laborRateRefs is null.
     */
    public static User createTemporary() {
        return new User();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The booleans are written before the labor rate array, and the Parcel constructor reads them
     * in this same order, so the two must change together.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeString(dest, this.uuid);
        ParcelUtils.writeString(dest, this.userName);
        ParcelUtils.writeString(dest, this.telno);
        ParcelUtils.writeString(dest, this.emailAddress);
        ParcelUtils.writeBoolean(dest, this.jobEnableCrewStateControl);
        ParcelUtils.writeBoolean(dest, this.quoteEnableCrewStateControl);
        ParcelUtils.writeBoolean(dest, this.jobEnableTaskControl);
        ParcelUtils.writeBoolean(dest, this.quoteEnableTaskControl);
        ParcelUtils.writeJsonArray(dest, this.laborRateRefs);
    }

    public User(Cursor cursor) {
        this.uuid = CursorUtils.getString(cursor, "uuid");
        this.userName = CursorUtils.getString(cursor, "user_name");
        this.telno = CursorUtils.getString(cursor, "telno");
        this.emailAddress = CursorUtils.getString(cursor, "email_address");
        this.jobEnableCrewStateControl = CursorUtils.getBoolean(cursor, "job_enable_crew_state_control");
        this.quoteEnableCrewStateControl = CursorUtils.getBoolean(cursor, "quote_enable_crew_state_control");
        this.jobEnableTaskControl = CursorUtils.getBoolean(cursor, "job_enable_task_control");
        this.quoteEnableTaskControl = CursorUtils.getBoolean(cursor, "quote_enable_task_control");
        this.laborRateRefs = CursorUtils.getJsonArrayOrDefault(cursor, "labor_rates", new JSONArray());
    }

    private User() {
        uuid = "mobile";
        this.userName = "Temporary user";
    }

    private User(Parcel in) {
        this.uuid = ParcelUtils.readString(in);
        this.userName = ParcelUtils.readString(in);
        this.telno = ParcelUtils.readString(in);
        this.emailAddress = ParcelUtils.readString(in);
        this.jobEnableCrewStateControl = ParcelUtils.readBoolean(in);
        this.quoteEnableCrewStateControl = ParcelUtils.readBoolean(in);
        this.jobEnableTaskControl = ParcelUtils.readBoolean(in);
        this.quoteEnableTaskControl = ParcelUtils.readBoolean(in);
        this.laborRateRefs = ParcelUtils.readJsonArray(in);
    }

    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        @Override
        public User createFromParcel(Parcel source) {
            return new User(source);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };
}
