/*
 * Stores unavailable-time entries in the UnavailableTime table and keeps a companion
 * UnavailableTimeRow table in step, in which each entry is split into per-day rows keyed by
 * ut_ref. save and saveFromJson let the base store write the entry first and then call
 * rebuildRows, which deletes that entry's old rows and inserts one row per day segment through
 * insertTimeRow. deleteByUuid removes the rows before the entry itself, and rebuildAllRows reruns
 * rebuildRows for each entry returned by the join in queryWithTypes.
 */
package com.ixsatra.app.data.db.stores;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixsatra.app.data.models.UnavailableTime;
import com.ixsatra.app.utils.DateUtils;
import com.ixsatra.app.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class UnavailableTimeDbStore extends BaseDbStore<UnavailableTime> {
    protected UnavailableTimeDbStore(SQLiteDatabase db) {
        super(db);
    }

    @Override
    protected Class<UnavailableTime> getEntityClass() {
        return UnavailableTime.class;
    }

    private Map<String, Object> buildValues(String uuid, String typeRef, String details, long start, long end, String createdBy, long createdDate) {
        Map<String, Object> values = new HashMap<String, Object>(7);
        values.put("uuid", uuid);
        values.put("type_ref", typeRef);
        values.put("details", details);
        values.put("start", start);
        values.put("end", end);
        values.put("created_by", createdBy);
        values.put("created_date", createdDate);
        return values;
    }

    /**
     * The rebuild runs after the base write whatever its outcome; a blank or missing uuid
     * (optString gives an empty string) skips it.
     */
    @Override
    public void saveFromJson(JSONObject json, boolean ignoreConflict) {
        super.saveFromJson(json, ignoreConflict);
        // Rebuild the row table for the model
        String uuid = json.optString("uuid");
        if (StringUtils.isNotBlank(uuid)) {
            rebuildRows(uuid);
        }
    }

    @Override
    public boolean save(UnavailableTime model) {
        // The base save must come first so that rebuildRows, which reloads the entry with get(),
        // splits the newly stored start and end rather than the old ones.
        boolean updated = super.save(model);

        // A failed save leaves the existing rows unchanged.
        if (updated) {
            rebuildRows(model.getUuid());
        }

        return updated;
    }

    /**
     * Each row gets a fresh uuid; only utRef is a bound argument, while the uuid and the two longs
     * are written into the statement text.
     */
    protected void insertTimeRow(String utRef, long rowStart, long rowEnd) {
        String uuid = generateUuid();
        String sql = "INSERT INTO UnavailableTimeRow (uuid, ut_ref, start, end) " +
                " VAlUES ('" + uuid + "', ?, '" + rowStart + "', '" + rowEnd + "')";
        getDatabase().execSQL(sql, new Object[]{utRef});
    }

    @Override
    protected Map<String, Object> getValues(UnavailableTime entity) {
        return buildValues(entity.getUuid(), entity.getTypeRef(), entity.getDetails(), entity.getStart(), entity.getEnd(), entity.getCreatedBy(), entity.getCreatedDate());
    }

    @Override
    protected String getTableName() {
        return "UnavailableTime";
    }

    @Override
    protected String getOrderBy() {
        return "start";
    }

    /**
     * The select aliases ut.uuid as ut_uuid because the * brings in the uuid columns of both
     * tables; the inner join leaves out any entry whose type_ref matches no type row.
     */
    public Cursor queryWithTypes() {
        ArrayList<String> argsList = new ArrayList<>();

        StringBuilder sql = new StringBuilder()
                .append("SELECT ut.uuid as ut_uuid, *")
                .append("\n FROM ").append("UnavailableTime").append(" ut")
                .append("\n INNER JOIN ").append("UnavailableTimeType").append(" type ")
                .append("ON ut.type_ref = type.uuid");

        String[] args = argsList.toArray(new String[argsList.size()]);
        return getDatabase().rawQuery(sql.toString(), args);
    }

    /**
     * Returns null when no row has the given uuid, otherwise a new UnavailableTimeRow; the cursor
     * is closed on both paths.
     */
    public UnavailableTimeRow findRow(String rowUuid) {
        ArrayList<String> argsList = new ArrayList<>();

        StringBuilder sql = new StringBuilder()
                .append("SELECT *")
                .append("\n FROM ").append("UnavailableTimeRow").append(" ut_row ")
                .append("\n WHERE ").append("uuid").append("=?");
        argsList.add(rowUuid);

        String[] args = argsList.toArray(new String[argsList.size()]);
        Cursor c = getDatabase().rawQuery(sql.toString(), args);

        UnavailableTimeRow utr = null;
        if (c.moveToNext()) {
            utr = new UnavailableTimeRow();
            c.getString(c.getColumnIndex("uuid"));
            c.getString(c.getColumnIndex("ut_ref"));
            c.getLong(c.getColumnIndex("start"));
            c.getLong(c.getColumnIndex("end"));
        }
        c.close();

        return utr;
    }

    /**
     * Only entries that have a matching type are rebuilt, since the list comes from the inner join
     * in queryWithTypes.
     */
    public void rebuildAllRows() {
        // Select all the unavailability
        Cursor cursor = queryWithTypes();
        int utUuidIndex = -1;
        while(cursor.moveToNext()) {
            // The column index is looked up once, on the first row, and reused for the rest of the
            // cursor.
            if (utUuidIndex == -1) {
                utUuidIndex = cursor.getColumnIndex("ut_uuid");
            }
            String utUuid = cursor.getString(utUuidIndex);
            rebuildRows(utUuid);
        }
        cursor.close();
    }

    public void rebuildRows(String uuid) {
        // Load the unavailable time for the input uuid
        UnavailableTime unavailableTime = get(uuid);
        // With no stored entry for the uuid, its existing rows are left untouched.
        if (unavailableTime == null) return;

        // Empty the unavailable time row table for this unavailable time
        List<UnavailableTimeRow> rows = new ArrayList<>();
        String sql = "DELETE FROM UnavailableTimeRow WHERE ut_ref=?";
        // Clearing first means a rebuild replaces rather than adds to the rows, so repeated saves
        // do not duplicate them.
        getDatabase().execSQL(sql, new Object[]{uuid});

        // Now for each day segment create unavailability row
        // from the start time to the end time, until all
        // have been consumed and accounted for.
        for (long dayStart = DateUtils.startOfDayEpochSeconds(unavailableTime.getStart());
                dayStart < unavailableTime.getEnd();
                dayStart = DateUtils.startOfTomorrowEpochSeconds(dayStart)) {
            // If the loop starts at a value not below the entry's end, no rows are inserted after
            // the delete.
            long dayEnd = DateUtils.endOfDayEpochSeconds(dayStart);

            // Clamping trims the first and last segments to the entry; where the helpers yield
            // segments 0 to 86399 and 86400 to 172799, an entry from 3600 to 90000 gives rows 3600
            // to 86399 and 86400 to 90000.
            long rowStart = Math.max(dayStart, unavailableTime.getStart());
            long rowEnd = Math.min(dayEnd, unavailableTime.getEnd());

            insertTimeRow(unavailableTime.getUuid(), rowStart, rowEnd);
        }
    }

    @Override
    public boolean deleteByUuid(String uuid, boolean ignoreConflict) {
        // Delete the associated rows first

        String sql = "DELETE FROM UnavailableTimeRow WHERE ut_ref=?";
        // The rows are removed before the base delete of the entry is attempted.
        getDatabase().execSQL(sql, new Object[]{uuid});

        return super.deleteByUuid(uuid, ignoreConflict);
    }

    /**
     * Declared as an inner, non-static class, so each instance is tied to an enclosing store, as
     * in findRow.
     */
    public class UnavailableTimeRow {
    }
}
