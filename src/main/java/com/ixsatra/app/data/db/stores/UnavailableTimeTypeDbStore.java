/*
 * Maps unavailable-time types to the UnavailableTimeType table, turning each entity into a column
 * map of its name, description, icon, colour and paid and archived flags, with lists ordered by
 * name.
 */
package com.ixsatra.app.data.db.stores;

import android.database.sqlite.SQLiteDatabase;

import com.ixsatra.app.R;
import com.ixsatra.app.data.models.UnavailableTimeType;
import com.ixsatra.app.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class UnavailableTimeTypeDbStore extends BaseDbStore<UnavailableTimeType> {
    protected UnavailableTimeTypeDbStore(SQLiteDatabase db) {
        super(db);
    }

    @Override
    protected Class<UnavailableTimeType> getEntityClass() {
        return UnavailableTimeType.class;
    }

    /**
     * The map holds exactly the seven columns written for a type, so a column not put here is not
     * written by the base store's insert or update.
     */
    private Map<String, Object> buildValues(String uuid, String name, String description, String icon, String colour, boolean paid, boolean archived) {
        Map<String, Object> values = new HashMap<>(7);
        values.put("uuid", uuid);
        values.put("name", name);
        values.put("description", description);
        values.put("icon", icon);
        values.put("colour", colour);
        values.put("paid", paid);
        values.put("archived", archived);
        return values;
    }

    @Override
    protected String getTableName() {
        return "UnavailableTimeType";
    }

    @Override
    protected Map<String, Object> getValues(UnavailableTimeType entity) {
        return buildValues(entity.getUuid(), entity.getName(), entity.getDescription(), entity.getIcon(), entity.getColour(), entity.isPaid(), entity.isArchived());
    }

    @Override
    protected String getOrderBy() {
        // The ordering clause is built from a string resource with the name column filled in, so
        // its exact text lives in the resources.
        return StringUtils.getFormattedString(R.string.order_by_name, "name");
    }
}
