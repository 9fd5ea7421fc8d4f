package com.ixsatra.app.data.db.stores;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixsatra.app.R;
import com.ixsatra.app.data.interfaces.IResultIterator;
import com.ixsatra.app.data.models.Accomplished;
import com.ixsatra.app.data.models.Task;
import com.ixsatra.app.utils.SearchUtils;
import com.ixsatra.app.utils.StringUtils;
import com.ixsatra.app.utils.SyncMap;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

/**
 * Store for Task rows. Creating and updating both go through buildValues, so both write the same
 * columns with the same null handling.
 */
public class TaskDbStore extends BaseDbStore<Task> {
    protected TaskDbStore(SQLiteDatabase db) {
        super(db);
    }

    @Override
    protected Class<Task> getEntityClass() {
        return Task.class;
    }

    /**
     * Builds a set of values for use in insertion or
     * modification of a task.
     * @param uuid the uuid of the task to insert/modify
     * @param owner the user who owns the task
     * @param name the name of the task
     * @param description the description of the task
     * @param mandatory true if mandatory, false if not.
     * @param unitPrice The unit price of the task
     * @param unitCost the unit cost of the task
     * @param taxable whether or not the task is taxable
     * @param taxIndex1 the index of the first tax rate that should be used when calculating tax
     * @param taxIndex2 the index of the second tax rate that should be used when calculating tax
     * @param customFields the set of custom fields attached to this task
     * @return a map of insertion/modification values for a task.
     */
    private Map<String, Object> buildValues(String uuid, String owner, String name, String description, boolean mandatory,
                                            BigDecimal unitPrice, BigDecimal unitCost,
                                            boolean taxable, int taxIndex1, int taxIndex2,
                                            JSONArray customFields) {
        // Custom fields are never written as null, because a missing array is stored as "[]".
        // Price and cost are written with BigDecimal.toString, which keeps the scale: 12.50 is
        // stored as "12.50", not 12.5. A null price or cost stays null.
        Map<String, Object> values = new HashMap<String, Object>(10);
        values.put("uuid", uuid);
        values.put("owner", owner);
        values.put("name", name);
        values.put("description", description);
        values.put("taxable", taxable);
        values.put("tax_index_1", taxIndex1);
        values.put("tax_index_2", taxIndex2);
        values.put("mandatory", mandatory);
        values.put("custom_fields", customFields != null ? customFields.toString() : "[]");
        values.put("unit_price", unitPrice  != null ? unitPrice.toString() : null);
        values.put("unit_cost", unitCost  != null ? unitCost.toString() : null);

        return values;
    }

    /**
     * Inserts a task and returns the stored entity
     * from the database.
     * @param name the name of the task
     * @param description the description of the task
     * @param mandatory true if mandatory, false if not.
     * @param unitPrice The unit price of the task
     * @param unitCost the unit cost of the task
     * @param taxable whether or not the task is taxable
     * @param taxIndex1 the index of the first tax rate that should be used when calculating tax
     * @param taxIndex2 the index of the second tax rate that should be used when calculating tax
     * @param customFields the set of custom fields attached to this task
     * @return a task entity, or null if something unexpected happened.
     */
    public Task createTask(String name, String description, boolean mandatory,
                           BigDecimal unitPrice, BigDecimal unitCost,
                           boolean taxable, int taxIndex1, int taxIndex2,
                           JSONArray customFields) {
        // The uuid is created here, before the insert, so the same reference can be marked for
        // sync and then read back.
        String taskRef = generateUuid();
        long result = insertRow(buildValues(taskRef, getOwnerId(), name, description, mandatory,
                                            unitPrice, unitCost, taxable, taxIndex1, taxIndex2, customFields));
        // Only a result above zero counts as success. The row is marked created only after the
        // insert has worked. The stored row is then read back and returned, not the values that
        // were passed in.
        if (result > 0) {
            SyncMap.markCreated(taskRef, getTableName());
            return get(taskRef);
        } else {
            return null;
        }
    }


    @Override
    protected Map<String, Object> getValues(Task entity) {
        // The owner is taken from the entity here, while createTask always uses the current owner
        // id.
        return buildValues(entity.getUuid(), entity.getOwner(), entity.getName(), entity.getDescription(),
                entity.isMandatory(),
                entity.getUnitPrice(), entity.getUnitCost(),
                entity.isTaxable(), entity.getTaxIndex1(), entity.getTaxIndex2(),
                entity.getCustomFields());
    }

    @Override
    protected String getOrderBy() {
        return StringUtils.getFormattedString(R.string.order_by_name, "name");
    }

    /**
     * Search for tasks that contain the input query string
     * @param query query string to match
     * @return iterable set of items
     */
    public IResultIterator<Task> searchTasks(String query) {
        // The query is matched against both name and description.
        SearchUtils.SearchData searchData = SearchUtils.buildLikeClause(query, new String[]{"name", "description"});
        // Perform the actual search
        Cursor cursor = getDatabase().query(getTableName(), getColumns(),
                searchData.getSql(), searchData.getArgs(), getGroupBy(),
                getHaving(),getOrderBy());
        return this.createIterator(cursor);
    }

    /**
     * Search for tasks that contain the input query string
     * @param query query string to match
     * @return raw result cursor
     */
    public Cursor searchTasksLimited(String query, int limit) {
        // The limit is passed as a string because SQLiteDatabase.query takes the LIMIT clause as
        // text. The caller owns the returned cursor and must close it.
        SearchUtils.SearchData searchData = SearchUtils.buildLikeClause(query, new String[]{"name", "description"});
        // Perform the actual search
        return getDatabase().query(getTableName(), getColumns(),
                searchData.getSql(), searchData.getArgs(), getGroupBy(),
                getHaving(), getOrderBy(), "" + limit);
    }

    /**
     * A task is deletable only when no accomplished task refers to it. A null task is never
     * deletable.
     */
    public boolean isDeletable(Task t) {
        if (t == null) return false;
        // Check if any accomplished task references this task
        IResultIterator<Accomplished> accomplishedTasks = FaDataStores.getInstance().accomplishedStore.queryByTask(t);
        // The iterator is closed in finally, so it is released even if getCount throws.
        try {
            return accomplishedTasks.getCount() == 0;
        } finally {
            accomplishedTasks.close();
        }
    }
}
