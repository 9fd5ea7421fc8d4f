/*
 * Base for every persisted record, identified by a uuid string. Equality and hash codes rest only
 * on that uuid. Each model keeps a dirty flag, custom fields and an attachments JSON array. The
 * attachment helpers edit that in-memory array in place. updateCaption writes instead to the
 * offline data that Attachments loads and saves.
 */
package com.ixsatra.app.data.models;

import android.annotation.SuppressLint;
import android.os.Parcelable;
import android.util.Log;

import com.ixsatra.app.utils.Attachment;
import com.ixsatra.app.utils.Attachments;
import com.ixsatra.app.utils.CrashReporting;
import com.ixsatra.app.utils.HashCodeUtils;
import com.ixsatra.app.utils.JsonUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class is abstract and has no CREATOR; each concrete subclass supplies its own.
 */
@SuppressLint("ParcelCreator")
public abstract class Model implements Parcelable {

    protected String uuid;
    /**
     * Set by markDirty and carried across parcels by subclasses; Location uses it to choose which
     * customer store to query.
     */
    protected boolean dirty;
    protected JSONArray customFields;
    /**
     * Stays null until an attachment is added or refreshAttachments runs; each entry is the JSON
     * of one Attachment.
     */
    protected JSONArray attachments;

    public abstract String getTypeName();
    public abstract JSONObject toJson() throws JSONException;

    public void markDirty() {
        dirty = true;
    }

    /**
     * Scans in order and overwrites the first entry whose uuid matches, keeping its position in
     * the array. Returns false when there is no array, no match, or a JSONException, which is
     * recorded with CrashReporting.
     */
    public boolean replaceAttachment(Attachment newAttachment) {
        if (attachments == null) {
            return false;
        }

        int length = attachments.length();
        try {
            for (int i = 0; i < length; i++) {
                Attachment existingAttachment = new Attachment(attachments.getJSONObject(i));
                if (existingAttachment.getUuid().equals(newAttachment.getUuid())) {
                    attachments.put(i, newAttachment.toJson());
                    return true;
                }
            }
        } catch (JSONException e) {
            CrashReporting.recordException(e);
        }

        return false;
    }

    /**
     * The new array is filled completely before it is assigned, so a JSONException partway through
     * leaves the previous attachments untouched.
     */
    public void refreshAttachments()  {
        List<Attachment> allAttachments = Attachments.getAttachmentsFor(this);
        JSONArray newAttachments;
        try {
            newAttachments = new JSONArray();
            for(Attachment attachment : allAttachments) {
                newAttachments.put(attachment.toJson());
            }
            attachments = newAttachments;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when the offline data holds no entry for the key, since there is nothing to
     * update. Otherwise it edits the entry's caption and saves all offline data, returning false
     * only when a JSONException occurs. The key is built from the model argument, not from this.
     */
    public boolean updateCaption(Attachment attachment, Model model) {
        if (attachment == null) {
            return false;
        }

        JSONObject offlineData = Attachments.getOfflineData();
        JSONObject changeCaption;

        // offline entries of accomplished records are keyed by attachment uuid plus record uuid
        if (model instanceof Accomplished) {
            changeCaption = offlineData.optJSONObject(attachment.getUuid() + model.getUuid());
        } else {
            changeCaption = offlineData.optJSONObject(attachment.getUuid());
        }

        if (changeCaption != null) {
            try {
                if (model instanceof Accomplished) {
                    JSONObject updateCaption =  offlineData.optJSONObject(attachment.getUuid() + model.getUuid());
                    updateCaption.put("caption", attachment.getCaption());
                } else {
                    JSONObject updateCaption =  offlineData.optJSONObject(attachment.getUuid());
                    updateCaption.put("caption", attachment.getCaption());
                }
                Attachments.saveOfflineData(offlineData);
            } catch (JSONException e) {
                CrashReporting.recordException(e);
                return false;
            }
        } else return changeCaption == null;

        return true;
    }

    /**
     * Creates the array on first use and appends with no uuid check, so adding the same attachment
     * twice gives two entries; use replaceAttachment to update one in place.
     */
    public void addAttachment(Attachment newAttachment) {
        if (attachments == null) {
            attachments = new JSONArray();
        }
        try {
            attachments.put(newAttachment.toJson());
        } catch (JSONException e) {
            CrashReporting.recordException(e);
        }
    }

    /**
     * Returns the first entry whose "uuid" matches, or null. attachmentId must be non-null because
     * equals is called on it, and malformed entries are skipped.
     */
    public Attachment findAttachment(String attachmentId) {
        if (attachments != null) {
            for(int i=0; i<attachments.length(); i++) {
                try {
                    JSONObject attachmentJson = attachments.getJSONObject(i);
                    if (attachmentId.equals(attachmentJson.getString("uuid"))) {
                        return new Attachment(attachmentJson);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    public JSONArray getAttachments() {
        return attachments;
    }

    public JSONArray getAttachmentsJson() {
        return Attachments.getAttachmentsJson(this);
    }

    public JSONArray getCustomFields() {
        return customFields;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Model) {
            String otherUuid = ((Model) o).getUuid();
            // Any two Models with the same non-null uuid are equal, even across subclasses. Models
            // with a null uuid are equal only to themselves.
            return this == o || (uuid != null && uuid.equals(otherUuid));
        }
        return false;
    }

    public String getUuid() {
        return uuid;
    }

    @Override
    public int hashCode() {
        // Hashes the uuid alone, so it stays consistent with equals.
        return HashCodeUtils.hashCodeOf(uuid);
    }

    public boolean isDirty() {
        return dirty;
    }

    /**
     * Without a uuid no store can hold or find the model.
     */
    public boolean isPersisted() {
        return uuid != null;
    }

    // a null key list means every key is written
    void putIfAllowed(JSONObject json, String key, Object value, JSONArray changedKeys)
            throws JSONException {
        // When a key list is given, only the keys it contains are written.
        boolean changesExist = changedKeys != null;
        if (!changesExist || JsonUtils.containsString(changedKeys, key)) {
            json.put(key, value);
        }
    }

    /**
     * Counts entries before and after Attachments.withoutAttachment and reports success only when
     * exactly one is gone. Removing none, or more than one, returns false and logs an error.
     */
    public boolean removeAttachment(Attachment attachmentToRemove) {
        if (attachments == null) {
            return false;
        }

        int numAttachments = attachments.length();
        attachments = Attachments.withoutAttachment(attachments, attachmentToRemove);
        boolean removed = (attachments.length() == (numAttachments-1));

        if (!removed) {
            Log.e("Model", "Tried to remove attachment " + attachmentToRemove + " but there are no attachments for this record");
        }

        return removed;
    }

    public void setCustomFields(JSONArray customFields) {
        this.customFields = customFields;
    }

    /**
     * The base model never allows an import.
     */
    public boolean canImport (JSONObject fields) {
        return false;

    }

}
