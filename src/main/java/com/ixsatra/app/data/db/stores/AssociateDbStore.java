/*
 * Stores Associate rows that link a product (product_ref) to a task (task_ref). createAssociate
 * and getValues share buildValues, so inserts and updates write the same three columns. Reads
 * either count rows per task or list one task's rows joined to Product and sorted by product name.
 */
package com.ixsatra.app.data.db.stores;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.ixsatra.app.data.db.hugeCursor.SQLiteQueryBuilderFactory;
import com.ixsatra.app.data.interfaces.IResultIterator;
import com.ixsatra.app.data.models.Associate;
import com.ixsatra.app.data.models.Item;
import com.ixsatra.app.data.models.Task;
import com.ixsatra.app.utils.SqlUtils;
import com.ixsatra.app.utils.SyncMap;

import java.util.HashMap;
import java.util.Map;

public class AssociateDbStore extends BaseDbStore<Associate> {

    protected AssociateDbStore(SQLiteDatabase db) {
        super(db);
    }

    @Override
    protected Class<Associate> getEntityClass() {
        return Associate.class;
    }

    /**
     * The item's uuid is stored as product_ref; both arguments must be non-null. A row id above
     * zero marks the uuid created in SyncMap and reads the row back, and any other id returns
     * null.
     */
    public Associate createAssociate(Item item, Task task) {

        String uuid = generateUuid();


        Map<String, Object> values = buildValues(uuid, item.getUuid(), task.getUuid());

        long id = insertRow(values);

        if (id > 0) {
            SyncMap.markCreated(uuid, getTableName());
            return get(uuid);
        }

        return null;
    }

    private Map<String, Object> buildValues(String uuid, String productRef, String taskRef) {
        Map<String, Object> values = new HashMap<String, Object>(3);

        values.put("uuid", uuid);
        values.put("product_ref", productRef);
        values.put("task_ref", taskRef);

        return values;
    }

    @Override
    protected Map<String, Object> getValues(Associate associate) {
        return buildValues(associate.getUuid(), associate.getProductRef(), associate.getTaskRef());
    }

    /**
     * Tasks without Associate rows get no entry instead of 0, and rows with a null task_ref are
     * counted under a null key.
     */
    public Map<String, Integer> countByTask() {
        Map<String, Integer> map = new HashMap<>();
        String sql = "SELECT task_ref, count(*)\n" +
                "FROM Associate\n" +
                "GROUP BY task_ref";

        Cursor c = getDatabase().rawQuery(sql, null);
        while(c.moveToNext())
            map.put(c.getString(0), c.getInt(1));

        c.close();
        return map;
    }

    /**
     * Associate columns are prefixed with the table name so they stay distinct from Product's
     * after the join. The LEFT JOIN keeps associates whose product is missing; their null
     * Product.name sorts before named ones in ascending order.
     */
    public IResultIterator<Associate> queryByTask(String taskRef) {
        SQLiteQueryBuilder queryBuilder = SQLiteQueryBuilderFactory.create();
        queryBuilder.setTables(getTableName() + " LEFT JOIN Product ON (" + getTableName() + ".product_ref="
                + "Product.uuid) " );

        String[] columns;
        String prefix;

        prefix = "Associate";
        columns = SqlUtils.prefixColumns(getColumns(), prefix);

        String[] whereArgs = {taskRef};

        Cursor cursor = queryBuilder.query(getDatabase(), columns, "task_ref=?", whereArgs, null, null, "Product.name");

        return createIterator(cursor);
    }
}
