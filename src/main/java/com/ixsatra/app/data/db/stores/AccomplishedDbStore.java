/*
 * Stores rows that link a job (activity_ref), a task, an optional asset and an assignee in SQLite.
 * The model is turned into a column map for writing and read back through iterators or the
 * Accomplished(Cursor) constructor. New rows go through insertAccomplished, which appends at the
 * end of the job's list when no position is given, filters custom fields against Task
 * declarations, inserts, and marks the row created in SyncMap. Deleting by uuid clears attachments
 * and binds first, then renumbers the job's remaining rows so positions run from zero without
 * gaps. Several queries can LEFT JOIN Asset to add its name and serial_number.
 */
package com.ixsatra.app.data.db.stores;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.ixsatra.app.FAApplication;
import com.ixsatra.app.data.db.CursorIterator;
import com.ixsatra.app.data.db.hugeCursor.SQLiteQueryBuilderFactory;
import com.ixsatra.app.data.interfaces.IAccomplishedDataStore;
import com.ixsatra.app.data.interfaces.IResultIterator;
import com.ixsatra.app.data.models.Accomplished;
import com.ixsatra.app.data.models.Asset;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.data.models.Task;
import com.ixsatra.app.utils.Attachments;
import com.ixsatra.app.utils.CrashReporting;
import com.ixsatra.app.utils.CustomFieldDeclaration;
import com.ixsatra.app.utils.Entities;
import com.ixsatra.app.utils.StringUtils;
import com.ixsatra.app.utils.SyncMap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccomplishedDbStore extends BaseDbStore<Accomplished>
        implements IAccomplishedDataStore<Accomplished> {

    protected AccomplishedDbStore(SQLiteDatabase database) {
        super(database);
    }

    @Override
    protected Class<Accomplished> getEntityClass() {
        return Accomplished.class;
    }

    @Override
    public Accomplished getForJobTask(Job job, Task task) {
        // Inserts a new row rather than looking one up. Unit price, unit cost and custom fields
        // are copied from the task, and position -1 appends the row after the job's existing rows.
        // Returns null if the insert fails.
        return createAccomplished(job.getUuid(), task.getUuid(), null, null, false, null, task.getUnitPrice(), task.getUnitCost(), null, task.getCustomFields());
    }

    @Override
    public Accomplished getForJobTaskAsset(Job job, Task task, Asset asset) {
        // Same as getForJobTask, but a null asset leaves asset_ref null.
        return createAccomplished(job.getUuid(), task.getUuid(), asset == null ? null : asset.getUuid(), null, false, null, task.getUnitPrice(), task.getUnitCost(), null, task.getCustomFields());
    }

    @Override
    protected Map<String, Object> getValues(Accomplished accomplished) {
        return buildValueMap(accomplished.getUuid(), accomplished.getOwner(),
                accomplished.getActivityRef(), accomplished.getTaskRef(),
                accomplished.getAssetRef(), accomplished.getAssigneeRef(), accomplished.isDone(),
                accomplished.getPosition(), accomplished.getDescription(),
                accomplished.getUnitPrice(), accomplished.getUnitCost(), accomplished.getAttachments(),
                accomplished.getCustomFields());
    }

    /**
     * Keys are column names. BigDecimal and JSONArray values are stored as their string forms, and
     * a null value stays null instead of becoming the text "null". For example, a unit price of
     * 12.50 is stored as "12.50".
     */
    private Map<String, Object> buildValueMap(String uuid, String owner, String activityRef,
                                              String taskRef, String assetRef, String assigneeRef,
                                              boolean isDone, int position, String description,
                                              BigDecimal unitPrice, BigDecimal unitCost,
                                              JSONArray attachments, JSONArray customFields) {
        Map<String, Object> values = new HashMap<>(9);
        values.put("uuid", uuid);
        values.put("owner", owner);
        values.put("activity_ref", activityRef);
        values.put("task_ref", taskRef);
        values.put("asset_ref", assetRef);
        values.put("assignee_ref", assigneeRef);
        values.put("done", isDone);
        values.put("position", position);
        values.put("description", description);
        values.put("unit_price", unitPrice != null ? unitPrice.toString() : null);
        values.put("unit_cost", unitCost != null ? unitCost.toString() : null);
        values.put("attachments", attachments != null ? attachments.toString() : null);
        values.put("custom_fields", customFields != null ? customFields.toString() : null);
        return values;
    }

    @Override
    protected String getOrderBy() {
        // Every query that passes getOrderBy lists a job's rows in the order that
        // insertAccomplished and deleteByUuid keep contiguous.
        return "position";
    }

    @Override
    public IResultIterator<Accomplished> getAllForJob(String activityRef, AssetInfoMode assetInfoMode) {
        String[] params = new String[]{activityRef};
        SQLiteQueryBuilder qb = SQLiteQueryBuilderFactory.create();
        String[] projection = getColumns();
        // In JOIN mode every own column is prefixed with "accomplished." because Asset also has a
        // uuid column. The asset name and serial_number are appended after the own columns, and a
        // missing asset yields nulls there.
        if (assetInfoMode == AssetInfoMode.JOIN) {
            String[] assetColumns = new String[]{"name", "serial_number"};
            String[] accomplishedColumns = StringUtils.prefixAll("accomplished.", projection);
            String[] joinedProjection = StringUtils.concatArrays(accomplishedColumns,
                    StringUtils.prefixAll("asset.", assetColumns));
            qb.setTables(getTableName() + " LEFT JOIN Asset asset ON (accomplished.asset_ref=asset.uuid) ");
            projection = joinedProjection;
        } else {
            qb.setTables(getTableName());
        }
        Cursor cursor = qb.query(getDatabase(), projection, "activity_ref=?", params,
                getGroupBy(), getHaving(), getOrderBy());
        return createIterator(cursor);
    }

    /**
     * Position -1 tells insertAccomplished to compute the next free position.
     */
    public Accomplished createAccomplished(String jobUuid, String taskUuid,
                                           String assetUuid, String assigneeRef,
                                           boolean isDone, String description,
                                           BigDecimal unitPrice, BigDecimal unitCost,
                                           JSONArray attachments, JSONArray customFields) {
        return insertAccomplished(jobUuid, taskUuid, assetUuid, assigneeRef, -1, isDone,
                description, unitPrice, unitCost, attachments, customFields);
    }

    public Accomplished insertAccomplished(String jobUuid, String taskUuid,
                                           String assetUuid, String assigneeRef, int position, boolean isDone,
                                           String description, BigDecimal unitPrice,
                                           BigDecimal unitCost, JSONArray attachments, JSONArray customFields) {

        // A negative position becomes the current row count for the job. For example, three rows
        // at positions 0, 1 and 2 give the new row position 3. The counting iterator is closed
        // straight away.
        if (position < 0) {
            final IResultIterator<Accomplished> iterator = getAllForJob(jobUuid, IAccomplishedDataStore.AssetInfoMode.IGNORE);
            position = iterator.getCount();
            iterator.close();
        }

        String uuid = generateUuid();

        // keep only the custom fields whose declaration is available on the job
        JSONArray activityCustomFields = new JSONArray();
        // Declarations are keyed by declaration_ref, which is how entries in customFields are
        // matched below.
        LinkedHashMap<String, CustomFieldDeclaration> fields =
                Entities.getInstance().getCustomFieldDeclarations("Task");
        if (customFields != null) {
            for (int i = 0; i < customFields.length(); i++) {
                try {
                    JSONObject jsonObject = customFields.getJSONObject(i);
                    final String declarationRef = jsonObject.getString("declaration_ref");
                    final CustomFieldDeclaration field = fields.get(declarationRef);
                    // An entry with no declaration_ref, or with a ref that has no declaration,
                    // throws inside the try. The exception is recorded and only that entry is
                    // dropped; the loop carries on with the rest.
                    if (field.isAvailableOnJob()) {
                        activityCustomFields.put(jsonObject);
                    }
                } catch (Exception ex) {
                    CrashReporting.recordException(ex);
                }
            }
        }

        // Only the filtered array is stored, never the caller's array. Because it is never null, a
        // row with no surviving fields stores "[]".
        Map<String, Object> values = buildValueMap(uuid, getOwnerId(), jobUuid, taskUuid,
                assetUuid, assigneeRef, isDone, position, description,
                unitPrice, unitCost, attachments, activityCustomFields);

        long rc = insertRow(values);
        // insertRow's result must be positive to count as success; otherwise nothing is marked for
        // sync and null is returned.
        boolean res = rc > 0;

        if (!res) {
            return null;
        }

        JSONArray changedFields = null;
        // "attachments" is listed as changed only when at least one attachment exists; otherwise
        // SyncMap gets null.
        if (attachments != null && attachments.length() > 0) {
            changedFields = new JSONArray();
            changedFields.put("attachments");
        }
        SyncMap.markCreatedWithFields(uuid, getTableName(), changedFields);

        // Reads the row back so the caller gets the stored values, including the generated uuid
        // and owner.
        return get(uuid);
    }

    @Override
    public boolean deleteByUuid(String uuid, boolean isLocal) {
        // The row must be loaded before deletion to know its job and to clean its attachments and
        // binds.
        Accomplished accomplished = get(uuid);
        if (accomplished == null)
            return false;

        Attachments.removeEntryFor(accomplished);
        Attachments.deleteAllFor(accomplished);

        FaDataStores.getInstance().bindStore.deleteByAccomplished(accomplished, isLocal);

        // Renumbering runs only after a successful delete. For example, positions 0, 1, 2, 3 with
        // row 1 deleted become 0, 1, 2.
        boolean res = super.deleteByUuid(uuid, isLocal);
        if (res) {
            // renumber the positions of the remaining items of the job
            String[] params = new String[]{accomplished.getActivityRef()};
            CursorIterator<Accomplished> iterator = createIterator(
                    getDatabase().query(getTableName(), getColumns(), "activity_ref=?", params, null, null, getOrderBy()));
            int i = 0;
            while (iterator.hasNext()) {
                Accomplished item = iterator.next();
                item.setPosition(i++);
                // Every remaining row is saved again, even when its position did not change.
                saveWithFlag(item, false);
            }
            iterator.close();
        }

        return res;
    }

    @Override
    public Accomplished getWithAssetInfo(String uuid, AssetInfoMode assetInfoMode) {
        String[] params = new String[]{uuid};
        SQLiteQueryBuilder qb = SQLiteQueryBuilderFactory.create();
        String[] projection = getColumns();
        String whereClause;
        if (assetInfoMode == AssetInfoMode.JOIN) {
            // The uuid must be qualified in the join because both tables have a uuid column.
            whereClause = "accomplished." + "uuid=?";
            String[] assetColumns = new String[]{"name", "serial_number"};
            String[] accomplishedColumns = StringUtils.prefixAll("accomplished.", projection);
            String[] joinedProjection = StringUtils.concatArrays(accomplishedColumns,
                    StringUtils.prefixAll("asset.", assetColumns));
            qb.setTables(getTableName() + " LEFT JOIN Asset asset ON (accomplished.asset_ref=asset.uuid) ");
            projection = joinedProjection;
        } else {
            qb.setTables(getTableName());
            whereClause = "uuid=?";
        }
        Cursor cursor = qb.query(getDatabase(), projection, whereClause, params,
                getGroupBy(), getHaving(), getOrderBy());
        try {
            // Only the first matching row is used. The cursor is closed on every path, and any
            // exception while reading is recorded and yields null.
            if (cursor != null && cursor.moveToFirst()) {
                return new Accomplished(cursor);
            }
        } catch (Exception ex) {
            CrashReporting.recordException(ex);
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return null;
    }

    public void deleteForJobAsset(Job job, Asset asset) {
        String[] params = new String[]{job.getUuid(), asset.getUuid()};
        // Uuids are gathered before the delete because they cannot be read from the table
        // afterwards.
        Cursor cursor = getDatabase().query(getTableName(), getColumns(), "activity_ref=? AND asset_ref=?",
                params, "", "", "");
        ArrayList<String> allAccomplishedUuids = new ArrayList<>();
        while (cursor.moveToNext()) {
            int uuidIndex = cursor.getColumnIndex("uuid");
            if (uuidIndex != -1) {
                String uuid = cursor.getString(uuidIndex);
                allAccomplishedUuids.add(uuid);
            }
        }
        cursor.close();
        int count = getDatabase().delete(getTableName(), "activity_ref=? AND asset_ref=?", params);
        // Sync deletions are marked only when the deleted count matches the uuids gathered; on any
        // mismatch none are marked. Unlike deleteByUuid, this does not renumber positions or
        // remove attachments or binds.
        if (count == allAccomplishedUuids.size()) {
            for (String accomplishedUuid : allAccomplishedUuids) {
                SyncMap.markDeleted(accomplishedUuid, getTableName());
            }
        }
    }

    public int countForJobAsset(String activityUuid, String assetUuid) {
        String[] params = new String[]{activityUuid, assetUuid};
        SQLiteQueryBuilder qb = SQLiteQueryBuilderFactory.create();
        String[] projection = new String[]{"uuid"};
        qb.setTables(getTableName());
        Cursor cursor = qb.query(getDatabase(), projection, "activity_ref=? AND asset_ref=?", params,
                getGroupBy(), getHaving(), getOrderBy());
        // The count comes from getCount, which does not depend on moveToFirst's result. No
        // matching rows gives 0.
        cursor.moveToFirst();
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    public IResultIterator<Accomplished> queryByTask(Task task) {
        // Matches rows for the task across all jobs, ordered by position.
        String[] params = new String[]{task.getUuid()};
        Cursor cursor = getDatabase().query(getTableName(), getColumns(), "task_ref=?", params,
                getGroupBy(), getHaving(), getOrderBy());
        return createIterator(cursor);
    }

    public List<Accomplished> listByActivity(String activityRef) {
        // Raw SQL with no ORDER BY, so rows come back in SQLite's unspecified order rather than by
        // position.
        String sql = "select *\nfrom accomplished\nwhere activity_ref = ?";
        List<Accomplished> retVal = new ArrayList<>();
        Cursor cursor = getDatabase().rawQuery(sql, new String[]{String.valueOf(activityRef)});
        while (cursor.moveToNext()) {
            Accomplished item = new Accomplished(cursor);
            retVal.add(item);
        }
        cursor.close();
        return retVal;
    }

    @Override
    protected JSONArray getChangedFields(Accomplished accomplished) {
        // An unknown row or a null argument yields an empty array. Attachments count as changed
        // only when both old and new are non-null and their JSON strings differ, so going from
        // null to a value, or the reverse, is not reported.
        JSONArray changedFields = new JSONArray();
        Accomplished oldAccomplished;
        if (accomplished != null) {
            oldAccomplished = get(accomplished.getUuid());
            if (oldAccomplished == null) {
                return changedFields;
            }
            if (oldAccomplished.getAttachments() != null && accomplished.getAttachments() != null) {
                if (!oldAccomplished.getAttachments().toString().equals(accomplished.getAttachments().toString())) {
                    changedFields.put("attachments");
                }
            }
        }
        return changedFields;
    }

    /**
     * Both saves commit together only if both return true. A false result or any Throwable ends
     * the transaction without marking it successful, so it is rolled back and false is returned.
     */
    public boolean updateAssetInTransaction(Job job, Asset asset, Accomplished accomplished, String assetCode) {
        boolean res = true;
        SQLiteDatabase database = getDatabase();
        database.beginTransaction();
        try {
            // The row is re-read by uuid, so only the asset_ref change is saved, not other
            // in-memory edits on the passed object. If no stored row is found, the null value
            // throws and the transaction fails.
            Accomplished localProduct = FaDataStores.getInstance().accomplishedStore.get(accomplished.getUuid());

            // update asset
            asset.setArea(assetCode);
            asset.setLocationRef(job.getLocationRef());
            asset.setContactRef(job.getContactRef());
            // The &= operator always evaluates its right side, so the second save still runs after
            // the first fails, though the transaction is then not committed.
            res &= FaDataStores.getInstance().assetStore.save(asset);

            // update applied product asset_ref to newly added asset
            localProduct.setAssetRef(asset.getUuid());
            res &= FaDataStores.getInstance().accomplishedStore.save(localProduct);

            if (res) {
                database.setTransactionSuccessful();
            }
        } catch (Throwable t) {
            CrashReporting.recordException(t);
            res = false;
        } finally {
            database.endTransaction();
        }

        return res;
    }

    @Override
    public IResultIterator<Accomplished> findByJobAndCode(String jobUuid, String assetUuid) {
        // This query always joins Asset, and the assetUuid parameter is matched against asset_ref.
        String[] params = new String[]{jobUuid, assetUuid};
        SQLiteQueryBuilder qb = SQLiteQueryBuilderFactory.create();
        String[] projection = getColumns();
        String[] assetColumns = new String[]{"name", "serial_number"};
        String[] accomplishedColumns = StringUtils.prefixAll("accomplished.", projection);
        String[] joinedProjection = StringUtils.concatArrays(accomplishedColumns,
                StringUtils.prefixAll("asset.", assetColumns));
        qb.setTables(getTableName() + " LEFT JOIN Asset asset ON (accomplished.asset_ref=asset.uuid) ");
        projection = joinedProjection;
        Cursor cursor = qb.query(getDatabase(), projection, "activity_ref=? AND asset_ref=?",
                params, getGroupBy(), getHaving(), getOrderBy());
        return createIterator(cursor);
    }

    public boolean saveWithCurrentOwner(Accomplished item) {
        // The assignee is set to the current user's uuid from the app settings before saving.
        item.setAssigneeRef(FAApplication.getSettings().getUserUuid());
        return save(item);
    }

    public boolean saveWithoutOwner(Accomplished item) {
        // Clears the assignee before saving.
        item.setAssigneeRef(null);
        return save(item);
    }

    public boolean saveWithoutAssetRef(Accomplished item) {
        // Clears the asset link before saving, leaving the row attached to the job only.
        item.setAssetRef(null);
        return save(item);
    }

}
