/*
 * Stores bind rows that link a product to an accomplished record, each with a quantity, unit
 * price, unit cost and custom fields. createBind generates a uuid and keeps only the custom fields
 * whose Product declaration is available on job. It then inserts the row through the base store's
 * compiled insert statement, marks the uuid created in SyncMap and reloads the row. getValues
 * reuses the same column map builder, so saves through the base class bind the same keys.
 * deleteByAccomplished can record each bind as deleted before it removes the rows, and getAll
 * joins Product so binds are ordered by product name.
 */
package com.ixsatra.app.data.db.stores;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.ixsatra.app.data.db.hugeCursor.SQLiteQueryBuilderFactory;
import com.ixsatra.app.data.interfaces.IBindDataStore;
import com.ixsatra.app.data.interfaces.IResultIterator;
import com.ixsatra.app.data.models.Accomplished;
import com.ixsatra.app.data.models.Bind;
import com.ixsatra.app.data.models.Item;
import com.ixsatra.app.utils.CrashReporting;
import com.ixsatra.app.utils.CustomFieldDeclaration;
import com.ixsatra.app.utils.Entities;
import com.ixsatra.app.utils.SqlUtils;
import com.ixsatra.app.utils.SyncMap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BindDbStore extends BaseDbStore<Bind> implements IBindDataStore<Bind> {

    protected BindDbStore(final SQLiteDatabase database) {
        super(database);
    }

    /**
     * Crea un bind con cantidad 1 entre item y accomplished
     *
     * @param accomplished
     * @param item
     * @return
     */
    @Override
    public Bind getBindFor(final Accomplished accomplished, final Item item) {
        // The new bind starts with a quantity of one and copies the item's current unit price,
        // unit cost and custom fields. It goes through createBind, so this call writes a row and
        // returns null when the insert yields no positive id.
        return createBind(accomplished.getUuid(), item.getUuid(), BigDecimal.ONE, item.getUnitPrice(), item.getUnitCost(), item.getCustomFields());
    }

    /**
     * Keys must match Bind column names. The base bindValues looks up each key in its column index
     * map and skips, after logging, any key without a mapping, so a misspelt key is simply not
     * written.
     */
    private Map<String, Object> buildValues(
            final String uuid,
            final String accomplished_ref,
            final String product_ref,
            final BigDecimal quantity,
            final BigDecimal unitPrice,
            final BigDecimal unitCost,
            JSONArray customFields) {
        Map<String, Object> values = new HashMap<>(6);
        values.put("uuid", uuid);
        values.put("product_ref", product_ref);
        values.put("accomplished_ref", accomplished_ref);
        // Decimals are stored as strings. A BigDecimal is a Number, so passing it directly would
        // reach bindLong in the base class, and 2.50 would be stored as 2.
        values.put("quantity", (quantity != null) ? quantity.toString() : null);
        values.put("unit_price", (unitPrice != null) ? unitPrice.toString() : null);
        values.put("unit_cost", (unitCost != null) ? unitCost.toString() : null);
        // Null custom fields bind as SQL NULL here, not as an empty array.
        values.put("custom_fields", (customFields != null) ? customFields.toString() : null);
        return values;
    }

    @Override
    public Class<Bind> getEntityClass() {
        return Bind.class;
    }

    public Bind createBind(
            final String accomplishedUuid,
            final String productUuid,
            final BigDecimal quantity,
            final BigDecimal unitPrice,
            final BigDecimal unitCost,
            final JSONArray customFields) {

        // Get a generated uuid
        String uuid = generateUuid();

        // Get the custom fields available on job allowed
        JSONArray availableOnJob = new JSONArray();
        // Declarations are looked up by each field's declaration_ref. Only fields whose
        // declaration is available on job are copied into availableOnJob.
        LinkedHashMap<String, CustomFieldDeclaration> declarations = Entities.getInstance().getCustomFieldDeclarations("Product");
        if (customFields != null) {

            for (int i = 0; i < customFields.length(); i++) {
                try {
                    JSONObject cf = customFields.getJSONObject(i);
                    // An entry that is not a JSON object, lacks declaration_ref or has no matching
                    // declaration throws here. That entry is reported and dropped, and the loop
                    // goes on with the rest.
                    CustomFieldDeclaration customFieldDeclaration = declarations.get(cf.getString("declaration_ref"));
                    if (customFieldDeclaration.isAvailableOnJob()) {
                        availableOnJob.put(cf);
                    }
                } catch (Exception e) {
                    CrashReporting.recordException(e);
                }
            }
        }

        // Inserts a new row with the generated uuid
        Map<String, Object> values = buildValues(uuid, accomplishedUuid, productUuid, quantity, unitPrice, unitCost, availableOnJob);

        // The base insert returns the new row id, and only a positive id is treated as success.
        long id = insertRow(values);

        // Returns the new bind if inserted
        if (id > 0) {
            // The creation is recorded for sync first. The row is then reloaded with get, so the
            // caller receives a model built from the stored columns.
            SyncMap.markCreated(uuid, getTableName());
            return get(uuid);
        }

        return null;
    }

    @Override
    protected Map<String, Object> getValues(final Bind model) {
        return buildValues(model.getUuid(), model.getAccomplishedRef(), model.getProductRef(), model.getQuantity(), model.getUnitPrice(), model.getUnitCost(), model.getCustomFields());
    }

    public boolean deleteByAccomplished(Accomplished accomplished, final boolean markAsModified) {

        // Create the delete args
        final String whereClause = "accomplished_ref=?";
        final String[] whereArgs = new String[]{accomplished.getUuid()};

        // When marking, the binds are first copied into a list and the iterator is closed, then
        // each uuid is passed to SyncMap.markDeleted. This must happen before the delete below,
        // since the rows can no longer be found afterwards.
        if (markAsModified) {
            IResultIterator<Bind> iterator = getBindsForItem(accomplished.getUuid());
            List<Bind> tmpBinds = new ArrayList<Bind>(iterator.getCount());
            while (iterator.hasNext()) {
                tmpBinds.add(iterator.next());
            }
            iterator.close();

            for (Bind bind : tmpBinds) {
                SyncMap.markDeleted(bind.getUuid(), getTableName());
            }
        }

        final SQLiteDatabase db = getDatabase();
        final String tableName = getTableName();
        // Returns true only if at least one row was removed, so an accomplished with no binds
        // gives false.
        return db.delete(tableName, whereClause, whereArgs) > 0;
    }

    /**
     * Obtiene todos los bind con el nombre del producto, ordenados por el mismo
     *
     * @return
     */
    @Override
    public IResultIterator<Bind> getAll() {

        SQLiteQueryBuilder queryBuilder = SQLiteQueryBuilderFactory.create();
        // The LEFT JOIN keeps binds whose product_ref matches no Product row. Their Product.name
        // is NULL, which SQLite sorts first in ascending order.
        String table = getTableName() + " LEFT JOIN Product as Product ON (" + getTableName() + ".product_ref=Product.uuid) ";
        queryBuilder.setTables(table);

        final SQLiteDatabase database = getDatabase();

        String[] columns = getColumns();
        // Columns are prefixed with the Bind table name so that names Product also has, such as
        // uuid, are not ambiguous in the join.
        columns = SqlUtils.prefixColumns(columns, "Bind");
        final String selection = null;
        final String[] selectionArgs = null;
        final String groupBy = null;
        final String having = null;
        String sortOrder = "Product.name";

        Cursor cursor = queryBuilder.query(database, columns, selection, selectionArgs, groupBy, having, sortOrder);

        return createIterator(cursor);
    }

    /**
     * Gets the binds for an accomplished
     *
     * @param accomplishedUuid
     * @return
     */
    @Override
    public IResultIterator<Bind> getBindsForItem(
            final String accomplishedUuid) {

        SQLiteDatabase database = getDatabase();
        final String tableName = getTableName();
        final String[] columns = getColumns();

        final String selection = "accomplished_ref=?";
        final String[] selectionArgs = new String[]{accomplishedUuid};
        final String groupBy = getGroupBy();
        final String having = getHaving();
        final String orderBy = getOrderBy();

        // Queries the database directly, with this store's default group, having and order; here
        // none of these is overridden, so all are null.
        final Cursor cursor = database.query(tableName, columns, selection, selectionArgs, groupBy, having, orderBy);
        return createIterator(cursor);
    }
}
