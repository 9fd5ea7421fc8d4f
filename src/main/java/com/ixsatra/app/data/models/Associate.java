/*
 * Links a product to a task by holding both references and a uuid; the product is resolved as an
 * Item from the item store. Records are read from JSON, a cursor or a Parcel and written back with
 * toJson and writeToParcel. The Parcel constructor reads uuid, taskRef, productRef and dirty in
 * the order they are written.
 */
package com.ixsatra.app.data.models;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.ixsatra.app.data.stores.ItemStoreFactory;
import com.ixsatra.app.utils.CursorUtils;
import com.ixsatra.app.utils.ParcelUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Associate extends Model {
    private final String productRef;
    private final String taskRef;

    @Override
    public String getTypeName() {
        return null;
    }

    /**
     * Each call looks up productRef in an item store chosen by this record's dirty flag; nothing
     * is cached.
     */
    public Item getProduct() {
        return ItemStoreFactory.createItemStore(isDirty()).get(productRef);
    }

    public String getProductRef() {
        return productRef;
    }

    public String getTaskRef() {
        return taskRef;
    }

    /**
     * All three keys are required, and a missing one makes getString throw JSONException.
     */
    public Associate(final JSONObject json) throws JSONException {
        uuid = json.getString("uuid");
        productRef = json.getString("product_ref");
        taskRef = json.getString("task_ref");
    }

    @Override
    public JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("uuid", uuid);
        json.put("task_ref", taskRef);
        json.put("product_ref", productRef);
        return json;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeString(dest, uuid);
        ParcelUtils.writeString(dest, taskRef);
        ParcelUtils.writeString(dest, productRef);
        ParcelUtils.writeBoolean(dest, dirty);
    }

    private Associate(Parcel in) {
        uuid = ParcelUtils.readString(in);
        taskRef = ParcelUtils.readString(in);
        productRef = ParcelUtils.readString(in);
        dirty = ParcelUtils.readBoolean(in);
    }

    public Associate(final Cursor cursor) {
        uuid = CursorUtils.getString(cursor, "uuid");
        productRef = CursorUtils.getString(cursor, "product_ref");
        taskRef = CursorUtils.getString(cursor, "task_ref");
    }

    public static final Parcelable.Creator<Associate> CREATOR = new Parcelable.Creator<Associate>() {
        @Override
        public Associate createFromParcel(final Parcel in) {
            return new Associate(in);
        }

        @Override
        public Associate[] newArray(final int size) {
            return new Associate[size];
        }
    };
}
