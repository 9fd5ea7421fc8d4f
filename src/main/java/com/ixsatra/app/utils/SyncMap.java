/*
 * Keeps a local table, SyncMap, of pending changes. Each row holds a record reference, a table
 * name, a status of created, modified or deleted, and an optional JSON array of fields. The static
 * mark methods all go through applyChange, which reads the row's current status and then inserts,
 * merges fields, switches status or removes the row. An instance loads every row, sorts it by
 * change type and then entity order, and builds a sync payload whose changeset groups each
 * record's JSON by change type and plural table name. Building also fills the job lookup, so
 * getJobLookup is only meaningful after buildSyncPayload. The Gson methods export rows and replay
 * them.
 */
package com.ixsatra.app.utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;

import com.ixsatra.app.FAApplication;
import com.ixsatra.app.data.db.CursorIterator;
import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.data.interfaces.IResultIterator;
import com.ixsatra.app.data.models.Accomplished;
import com.ixsatra.app.data.models.Job;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

public class SyncMap {
    /**
     * Columns fetched by queryRecords; the SyncMapRecord cursor constructor reads each one by
     * name.
     */
    private static final String __columns[] = {"record_ref", "table_name", "status", "fields"};

    /**
     * Maps job uuid to job id for Activity rows whose job is auto-invoice and completed; filled
     * only while a changeset is built and never cleared, so repeated builds on one instance
     * accumulate entries.
     */
    private final Map<String, String>         _jobLookup;
    private final FaDataStores                _dataStores;

    public static void markCreated(String uuid, String tableName) {
        markCreatedWithFields(uuid, tableName, null);
    }

    public static void markCreatedWithFields(final String uuid, final String tableName,
                                             final JSONArray fields) {
        applyChange(uuid, tableName, "created", fields);
    }

    public static void markDeleted(final String uuid, final String tableName) {
        applyStatus(uuid, tableName, "deleted");
    }

    /**
     * Inserts without checking for an existing row, so it bypasses the transition rules in
     * applyChange; the fields column stays unset when fields is null, and true means a positive
     * row id came back.
     */
    public static boolean insertEntry(final String tableName, final String uuid, final String status,
                                      final JSONArray fields) {
        ContentValues cv = new ContentValues();
        cv.put("record_ref", uuid);
        cv.put("table_name", tableName);
        cv.put("status", status);

        if(fields != null) {
            cv.put("fields", fields.toString());
        }

        LogentriesUtils.logSyncMapActionDetailed("Add Entry", null, cv.toString());

        long row = FAApplication.getDatabase().insert("SyncMap", null, cv);

        return row > 0;
    }

    public static void markModified(final String uuid, final String tableName,
                                    final JSONArray fields) {
        applyChange(uuid, tableName, "modified", fields);
    }

    /**
     * The index into the three-slot changes array comes from the status's position in
     * SyncUtils.getChangeTypes(), so that list must line up with the template in buildChangeset;
     * an unknown status gives -1 and getJSONObject throws JSONException.
     */
    private void addRecordToChanges(JSONArray changes, final SyncMapRecord record) throws SQLException, JSONException {
        String changeType = record.getStatus();
        String pluralTypeName = SyncUtils.getPluralNames().get(record.getTableName());
        int index = SyncUtils.getChangeTypes().indexOf(changeType);

        try {
            JSONObject tableObj = buildRecordJson(record, changeType);
            boolean found = false;
            JSONArray modifiedArray = changes.getJSONObject(index).getJSONArray(changeType);

            int length = modifiedArray.length();

            // Append to an existing entry for this type, if there is one
            for(int j = 0; j < length; j++) {
                JSONObject json = modifiedArray.getJSONObject(j);

                if(json.has(pluralTypeName)) {
                    json.getJSONArray(pluralTypeName).put(tableObj);
                    found = true;
                    break;
                }
            }

            if(!found) {
                JSONArray array = new JSONArray();
                JSONObject json = new JSONObject();

                array.put(tableObj);
                json.put(pluralTypeName, array);

                changes.getJSONObject(index).getJSONArray(changeType).put(json);
            }
        } catch (NullPointerException e) {
            CrashReporting.recordException(e);
        }
    }

    public static void deleteAll() {
        SyncMap.deleteAllAndLog(null);
    }

    /**
     * Removes every row regardless of table; the log entry is written only when a label is
     * supplied.
     */
    public static void deleteAllAndLog(String customLogAction) {
        FAApplication.getDatabase().delete("SyncMap", null, null);

        if(customLogAction != null) {
            LogentriesUtils.logSyncMapAction("DeleteAll", customLogAction);
        }
    }

    /**
     * Matches on record_ref alone, so a row with the same uuid under any table is removed;
     * tableName is used only in the log text.
     */
    public static boolean deleteEntry(final String tableName, final String uuid) {
        String where = "record_ref=?";
        String[] whereArgs = new String[] { uuid };

        LogentriesUtils.logSyncMapActionDetailed("Delete Entry", null,
                String.format("table: %s, recordUuid: %s", tableName, uuid));

        int rowsDeleted = FAApplication.getDatabase().delete("SyncMap", where, whereArgs);

        return rowsDeleted > 0;
    }

    /**
     * Rows come back unsorted and the iterator holds an open cursor; loadRecords drains and closes
     * it.
     */
    public static IResultIterator<SyncMapRecord> queryRecords() {
        Cursor cursor = FAApplication.getDatabase().query("SyncMap", __columns, null, null, null, null, null);
        return new CursorIterator<>(SyncMapRecord.class, cursor);
    }

    private JSONArray buildChangeset() throws JSONException {
        // Slot order created, modified, deleted is what addRecordToChanges reaches by change-type
        // index.
        JSONArray changes = new JSONArray("[{\"created\":[]}, {\"modified\":[]}, {\"deleted\":[]}]");
        List<SyncMapRecord> records = loadRecords();

        // Records arrive sorted, so within each change type the plural-name groups and their
        // entries follow SyncUtils.getEntityNames() order.
        for(SyncMapRecord record : records) {
            addRecordToChanges(changes, record);
        }

        return changes;
    }

    private JSONObject buildUuidObject(String uuid) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("uuid", uuid);
        return obj;
    }

    /**
     * Returns null when no row matches, when the stored fields are blank, or when they fail to
     * parse.
     */
    public static JSONArray getEntryFields(final String tableName, final String recordUuid) {
        Cursor cursor = null;
        JSONArray fields = null;

        try {
            cursor = FAApplication.getDatabase().rawQuery(
                    "SELECT fields FROM SyncMap WHERE record_ref=? AND table_name=?",
                    new String[]{recordUuid, tableName});

            if (cursor.moveToFirst()) {
                String fieldsString = CursorUtils.getString(cursor, "fields");

                if(StringUtils.isNotBlank(fieldsString)) {
                    fields = new JSONArray(fieldsString);
                }
            }
        } catch (JSONException ex) {
            // unparsable stored fields are treated as none
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return fields;
    }

    private List<SyncMapRecord> loadRecords() {
        IResultIterator<SyncMapRecord> iterator = queryRecords();

        // The list is sized from the cursor count; the iterator is closed before sorting because
        // only the copied records are needed.
        List<SyncMapRecord> records = new ArrayList<>(iterator.getCount());

        while(iterator.hasNext()) {
            records.add(iterator.next());
        }
        iterator.close();
        Collections.sort(records);
        return records;
    }

    /**
     * A deleted row sends only its uuid. Accomplished sends partial JSON limited by the stored
     * fields, Activity sends the full job with fields, and every other table sends full toJson,
     * ignoring fields.
     */
    private JSONObject buildRecordJson(final SyncMapRecord record, final String recordStatus) throws SQLException, JSONException {
        String uuid = record.getRecordRef();
        String tableName = record.getTableName();
        JSONObject obj;

        if(recordStatus.equals("deleted")) {
            obj = buildUuidObject(uuid);
        } else {
            switch(tableName) {
                case "Accomplished":
                    obj = ((Accomplished) _dataStores.getStoreForModel(tableName).get(uuid)).toJsonPartial(record.getFields());
                    break;
                case "Activity":
                    Job job = _dataStores.jobStore.get(uuid);

                    // Only jobs that are both auto-invoice and completed are recorded in the
                    // lookup the caller reads after the build.
                    if(job.isAutoInvoice()
                            && job.isCompleted()) {
                        _jobLookup.put(job.getUuid(), job.getJobId());
                    }

                    obj = job.toJsonFull(record.getFields());
                    break;
                default:
                    obj = _dataStores.getStoreForModel(tableName).get(uuid).toJson();
                    break;
            }
        }

        return obj;
    }

    /**
     * A null result means no pending row exists; applyChange relies on this to decide between
     * inserting and transitioning.
     */
    public static String getEntryStatus(final String tableName, final String recordUuid) {
        Cursor cursor = null;
        String entryStatus = null;

        try {
            cursor = FAApplication.getDatabase().rawQuery(
                    "SELECT status FROM SyncMap WHERE record_ref=? AND table_name=?",
                    new String[]{recordUuid, tableName});

            if (cursor.moveToFirst()) {
                entryStatus = CursorUtils.getString(cursor, "status");
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return entryStatus;
    }

    private static boolean applyStatus(final String uuid, final String tableName, final String newStatus) {
        return applyChange(uuid, tableName, newStatus, null);
    }

    /**
     * Transitions: with no row, any status is inserted; created or modified on a deleted row is
     * ignored; created or modified on a created or modified row keeps the status and only merges
     * non-empty fields; deleted on modified becomes deleted; deleted on created removes the row;
     * deleted on deleted does nothing. Returns true only for an insert, a status switch or a
     * removal, so a field merge returns false even when it is written. The lookup uses table and
     * uuid, but the updates and deletes match uuid only.
     */
    private static boolean applyChange(final String uuid, final String tableName, final String newStatus,
                                       final JSONArray newFields) {
        boolean applied;
        String currentStatus = getEntryStatus(tableName, uuid);

        if (currentStatus == null) {
            applied = insertEntry(tableName, uuid, newStatus, newFields);
        } else {
            switch(newStatus) {
                case "created":
                case "modified":
                    switch(currentStatus) {
                        case "deleted":
                            applied = false;
                            break;
                        case "created":
                        case "modified":
                            // New fields are merged with the stored ones, so a record modified
                            // twice keeps the fields from both edits while its status stays
                            // unchanged.
                            if(JsonUtils.isNotEmpty(newFields)) {
                                String mergedFields = JsonUtils.mergeStringArrays(newFields,
                                        SyncMap.getEntryFields(tableName, uuid))
                                        .toString();
                                updateFields(tableName, uuid, mergedFields);
                            }
                            applied = false;

                            break;
                        default:
                            applied = false;
                            break;
                    }

                    break;
                case "deleted":
                    switch(currentStatus) {
                        case "deleted":
                            applied = false;
                            break;
                        case "modified":
                            // Stored fields are left in place; buildRecordJson ignores them for
                            // deleted rows.
                            applied = updateStatus(uuid, "deleted");
                            break;
                        case "created":
                            // A record created and then deleted before a sync has nothing to send,
                            // so its row is dropped rather than marked.
                            applied = deleteEntry(tableName, uuid);
                            break;
                        default:
                            applied = false;
                            break;
                    }

                    break;
                default:
                    applied = false;
                    break;
            }
        }

        return applied;
    }

    /**
     * Matches record_ref only, so every row with this uuid gets the new status whatever its table.
     */
    public static boolean updateStatus(final String uuid, final String newStatus) {
        ContentValues cv = new ContentValues();

        cv.put("status", newStatus);

        LogentriesUtils.logSyncMapActionDetailed("Update Entry", null,
                String.format("recordUuid: %s, newStatus: %s", uuid, newStatus));

        int rowsUpdated = FAApplication.getDatabase().update("SyncMap", cv, "record_ref=?", new String[]{uuid});

        return rowsUpdated > 0;
    }

    public static boolean updateFields(final String tableName, final String uuid, final String newFields) {
        ContentValues cv = new ContentValues();

        cv.put("fields", newFields);

        LogentriesUtils.logSyncMapActionDetailed("Update Entry", null,
                String.format("recordUuid: %s, newFields: %s", uuid, newFields));

        int rowsUpdated = FAApplication.getDatabase().update("SyncMap", cv, "record_ref=?", new String[]{uuid});

        return rowsUpdated > 0;
    }

    // Constructor
    public SyncMap() {
        this._jobLookup = new HashMap<>();
        this._dataStores = FaDataStores.getInstance();
    }

    // Public methods

    public Map<String, String> getJobLookup() {
        return this._jobLookup;
    }

    /**
     * Calls buildChangeset, which fills the job lookup as a side effect. user_uuid falls back to
     * an empty string and schema_version is the local database version. An unknown status in any
     * row throws JSONException out of here.
     */
    public JSONObject buildSyncPayload() throws JSONException {
        JSONObject optionJson = new JSONObject();
        Settings settings = FAApplication.getSettings();
        String userUuid = settings.getUserUuidOrDefault(null);

        optionJson.put("imei", SystemUtils.getEmptyString());
        optionJson.put("tel_number", SystemUtils.getBlankText());
        optionJson.put("error_code", 0);
        optionJson.put("error_message", "");
        optionJson.put("auth_token", settings.getAuthToken());
        optionJson.put("user_uuid", userUuid == null ? "" : userUuid);
        optionJson.put("schema_version", FAApplication.getDatabase().getVersion());
        optionJson.put("direction", "twoway");
        optionJson.put("changeset", buildChangeset());

        return optionJson;
    }

    public String toJson() {
        List<SyncMapRecord> records = loadRecords();
        Gson gson = new Gson();
        return gson.toJson(records);
    }

    /**
     * Replays rows through applyChange, so the transition rules apply, unlike insertJsonEntries. A
     * parse error from fromJson is thrown to the caller because it sits outside the try. A null
     * list or any exception mid-loop returns false, leaving rows already applied in place.
     */
    public boolean applyJsonChanges(String rawJson) {
        boolean successful;
        Gson gson = new Gson();
        java.lang.reflect.Type listType = new TypeToken<ArrayList<SyncMapRecord>>(){}.getType();
        ArrayList<SyncMapRecord> records = gson.fromJson(rawJson, listType);

        try {
            for (SyncMapRecord r : records) {
                applyChange(r.getRecordRef(), r.getTableName(), r.getStatus(), r.getFields());
            }

            successful = true;
        } catch (Exception ex) {
            successful = false;
        }

        return successful;
    }

    /**
     * Inserts each parsed row as-is with no status checks, so an entry for a record that already
     * has a row is added alongside it.
     */
    public boolean insertJsonEntries(String rawJson) {
        boolean successful;
        Gson gson = new Gson();
        java.lang.reflect.Type listType = new TypeToken<ArrayList<SyncMapRecord>>(){}.getType();

        ArrayList<SyncMapRecord> records = gson.fromJson(rawJson, listType);

        try {
            for (SyncMapRecord r : records) {
                insertEntry(r.getTableName(), r.getRecordRef(), r.getStatus(), r.getFields());
            }

            successful = true;
        } catch (Exception ex) {
            successful = false;
        }

        return successful;
    }

    public static class SyncMapRecord implements Comparable<SyncMapRecord> {
        private final String recordRef;
        private final String tableName;
        private final String status;
        private JSONArray fields;

        /**
         * Fields that are blank or fail to parse leave fields null instead of failing the row.
         */
        public SyncMapRecord(Cursor cursor) {
            this.recordRef = CursorUtils.getString(cursor, "record_ref");
            this.tableName = CursorUtils.getString(cursor, "table_name");
            this.status = CursorUtils.getString(cursor, "status");
            this.fields = null;
            String fieldsString = CursorUtils.getString(cursor, "fields");

            if(StringUtils.isNotBlank(fieldsString)) {
                try {
                    this.fields = new JSONArray(fieldsString);
                } catch(JSONException ex) {
                    // do nothing
                }
            }
        }

        @Override
        public int compareTo(SyncMapRecord record) {
            // Subtraction of small sort values cannot overflow here.
            return this.getSortOrder() - record.getSortOrder();
        }

        public JSONArray getFields() {
            return this.fields;
        }

        // Orders by change type first, then by entity order
        public int getSortOrder() {
            // Example: entity index 2 with status modified (index 1) gives 2 + 10 = 12. Change
            // type outranks entity only while there are at most ten entity names, and an unknown
            // table adds -1.
            return SyncUtils.getEntityNames().indexOf(this.tableName)
                    + (10 * SyncUtils.getChangeTypes().indexOf(this.status));
        }

        public String getRecordRef() {
            return recordRef;
        }

        public String getStatus() {
            return status;
        }

        public String getTableName() {
            return tableName;
        }

        @Override
        public String toString() {
            String s = this.fields != null ? this.fields.toString() : "";

            return String.format(
                    "<SyncMapRecord record_ref: %s, table: %s, status: %s, fields: %s>",
                    recordRef, tableName, status, s);
        }
    }
}
