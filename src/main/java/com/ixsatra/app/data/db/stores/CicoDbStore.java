/*
 * Records clock-in and clock-out time entries, each with an action, a timestamp in seconds and the
 * device location when one is known. clockIn reads the newest entry and refuses to repeat its
 * action. If the new timestamp collides with that entry it moves it forward, then inserts the row
 * and marks it created in SyncMap before switching the location tracking mode. Entries are ordered
 * by timestamp. getEntriesCursor, getLastEntry and isClockedIn read newest first, and the last two
 * read a single row.
 */
package com.ixsatra.app.data.db.stores;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.location.Location;
import android.util.Log;

import com.ixsatra.app.FAApplication;
import com.ixsatra.app.data.models.TimeEntry;
import com.ixsatra.app.tracking.LocationTrackingService;
import com.ixsatra.app.utils.LogentriesUtils;
import com.ixsatra.app.utils.SyncMap;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CicoDbStore extends BaseDbStore<TimeEntry> {

    protected CicoDbStore(final SQLiteDatabase database) {
        super(database);
    }

    /**
     * lat and lng are boxed Doubles, so a missing location reaches the base bindValue as null and
     * is stored as SQL NULL. The timestamp is bound as a long.
     */
    private Map<String, Object> buildValues(
            String uuid,
            String faNotes,
            long timestamp,
            String action,
            Double lat,
            Double lng) {

        Map<String, Object> values = new HashMap<>(7);
        values.put("uuid", uuid);
        values.put("fa_notes", faNotes);
        values.put("timestamp", timestamp);
        values.put("action", action);
        values.put("lat", lat);
        values.put("lng", lng);

        return values;
    }

    @Override
    protected Class getEntityClass() {
        return TimeEntry.class;
    }

    @Override
    protected String getOrderBy() {
        // Only the column name is returned. The readers below append DESC for newest first, while
        // the inherited getAll uses it ascending.
        return String.format(Locale.US, "%s", "timestamp");
    }

    /**
     * Returns the stored entry reloaded by uuid, or null when the insert yields no positive row
     * id. timestamp is unboxed into buildValues, so it must not be null.
     */
    public TimeEntry insertEntry(
            final String faNotes,
            final Long timestamp,
            final String action,
            final Double lat,
            final Double lng) {

        String uuid = generateUuid();

        final Map<String, Object> values = buildValues(
                uuid,
                faNotes,
                timestamp,
                action,
                lat,
                lng);

        final long id = insertRow(values);

        TimeEntry timeEntry = null;

        if (id > 0) {
            SyncMap.markCreated(uuid, getTableName());
            timeEntry = get(uuid);
        }

        return timeEntry;
    }

    public TimeEntry clockIn(final String action) {

        // When no location is available, both coordinates are null rather than zero.
        Location location = FAApplication.getCurrentLocation();
        Double lat = (location != null) ? location.getLatitude() : null;
        Double lng = (location != null) ? location.getLongitude() : null;

        TimeEntry lastCico = getLastEntry();

        // Two consecutive entries with the same action are never created. A second clockin right
        // after a clockin only logs a message and returns the existing entry: nothing is inserted
        // and the tracking mode is not changed.
        if (lastCico != null && action.equals(lastCico.getAction())) {
            String message = "TimeEntry error: Trying to create a duplicated " + action + " action.";
            LogentriesUtils.logMessage(message);
            return lastCico;
        }
        // Seconds since the epoch. If the previous entry has the same second, one is added (1000
        // becomes 1001), so the new entry sorts strictly after it by timestamp.
        long timestamp = new Date().getTime() / 1000;
        if (lastCico != null && timestamp == lastCico.getTimestamp())
            timestamp += 1;

        TimeEntry entry = insertEntry(null, timestamp, action, lat, lng);

        // Runs after every insert attempt past the duplicate check, whether or not the insert
        // succeeded, so entry may be null here.
        LocationTrackingService.updateTrackingMode("CLOCK_ACTION");
        return entry;

    }

    @Override
    protected Map<String, Object> getValues(TimeEntry model) {
        return buildValues(
                model.getUuid(),
                model.getNotes(),
                model.getTimestamp(),
                model.getAction(),
                model.getLat(),
                model.getLng());
    }

    /**
     * Returns an open cursor over all entries, newest first. The caller owns it and must close it.
     */
    public Cursor getEntriesCursor() {

        SQLiteQueryBuilder queryBuilder = createQueryBuilder();

        final SQLiteDatabase database = getDatabase();
        final String[] columns = getColumns();
        final String selection = null;
        final String[] selectionArgs = null;
        final String groupBy = getGroupBy();
        final String having = getHaving();
        final String sortOrder = getOrderBy() + " DESC";
        return queryBuilder.query(database, columns, selection, selectionArgs, groupBy, having, sortOrder);
    }

    public TimeEntry getLastEntry() {
        SQLiteQueryBuilder queryBuilder = createQueryBuilder();

        final SQLiteDatabase database = getDatabase();
        final String[] columns = getColumns();
        final String selection = null;
        final String[] selectionArgs = null;
        final String groupBy = getGroupBy();
        final String having = getHaving();
        final String sortOrder = getOrderBy() + " DESC";

        final String limit = "1";

        Cursor cursor = queryBuilder.query(
                database,
                columns,
                selection,
                selectionArgs,
                groupBy,
                having,
                sortOrder,
                limit);

        // On an empty table moveToFirst fails, so the count check below decides whether a row is
        // read.
        cursor.moveToFirst();

        TimeEntry entry = null;

        if (cursor.getCount() > 0) {
            entry = new TimeEntry(cursor);
        }

        cursor.close();

        return entry;
    }

    public boolean isClockedIn() {

        SQLiteQueryBuilder queryBuilder = createQueryBuilder();

        final SQLiteDatabase database = getDatabase();
        final String[] columns = getColumns();
        final String selection = null;
        final String[] selectionArgs = null;
        final String groupBy = getGroupBy();
        final String having = getHaving();
        final String sortOrder = getOrderBy() + " DESC";

        final String limit = "1";

        Cursor cursor = queryBuilder.query(
                database,
                columns,
                selection,
                selectionArgs,
                groupBy,
                having,
                sortOrder,
                limit);

        cursor.moveToFirst();

        if (cursor.getCount() == 0)
            Log.d("isClokedIn", " => cursor count = 0");
        else Log.d("isClokedIn", " => cursor count > 0");

        boolean result = false;

        // Only the newest entry matters: the user counts as clocked in when its action is exactly
        // clockin. An empty table or any other action gives false.
        if (cursor.getCount() != 0 && cursor.getString(cursor.getColumnIndex("action")).equals("clockin")) {
            result = true;
        }

        cursor.close();

        if (result) Log.d("isClokedIn", " => isClockIn = true");
        else Log.d("isClokedIn", " => isClockIn = false");

        return result;
    }


    /**
     * This fixed name is used by every query, insert, delete and SyncMap call of this store.
     */
    @Override
    public String getTableName() {
        return "TimeEntry";
    }
}
