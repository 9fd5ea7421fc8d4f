/*
 * Stores Asset rows in SQLite on top of BaseDbStore. Creates and updates share one column map.
 * Most reads build a SQLiteQueryBuilder or raw SQL and wrap the cursor with createIterator, while
 * a few hand the raw Cursor back to the caller. Several list queries add "location_ref IS NOT
 * NULL", so assets without a location are left out of them. The job queries rely on the nested
 * JobFilter to pick assets recorded in Accomplished rows for the job or referenced by the job
 * itself. Deletes clear an asset's attachments before the row goes, and the resource-based queries
 * bind arguments in the order their SQL text expects.
 */
package com.ixsatra.app.data.db.stores;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.ixsatra.app.FAApplication;
import com.ixsatra.app.R;
import com.ixsatra.app.data.db.hugeCursor.HugeSQLiteQueryBuilder;
import com.ixsatra.app.data.db.hugeCursor.SQLiteQueryBuilderFactory;
import com.ixsatra.app.data.interfaces.IAssetDataStore;
import com.ixsatra.app.data.interfaces.IResultIterator;
import com.ixsatra.app.data.models.Asset;
import com.ixsatra.app.data.models.Contact;
import com.ixsatra.app.data.models.Customer;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.data.models.Location;
import com.ixsatra.app.utils.Attachments;
import com.ixsatra.app.utils.SearchUtils;
import com.ixsatra.app.utils.StringUtils;
import com.ixsatra.app.utils.SyncMap;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetDbStore extends BaseDbStore<Asset> implements IAssetDataStore<Asset> {

    protected AssetDbStore(SQLiteDatabase db) {
        super(db);
    }

    @Override
    protected Class<Asset> getEntityClass() {
        return Asset.class;
    }

	public Asset createAsset(Contact contact, Location location, String name, String description, String maintenanceNotes, String make, String manufacturer, String manufacturerNotes,
			String model, String serialNumber, String area, JSONArray customFields, JSONArray attachments) {

		String uuid = generateUuid();

		// A null contact or location is stored as a null reference instead of failing; the owner
		// comes from getOwnerId, not from the caller.
		Map<String, Object> values = buildValues(uuid, getOwnerId(), contact != null ? contact.getUuid() : null,
				location != null ? location.getUuid() : null, name, description, maintenanceNotes, make, manufacturer, manufacturerNotes,
				model, serialNumber, area, attachments, customFields);

		long id = insertRow(values);

		// Only a row id above zero counts as success: the uuid is then marked created in SyncMap
		// for this table and the row is read back by uuid, so the caller gets what was stored; any
		// other id returns null.
		if (id > 0) {
			SyncMap.markCreated(uuid, getTableName());

			return get(uuid);
		}

		return null;
	}

	/**
	 * Shared by createAsset and getValues so inserts and updates write the same 15 columns.
	 * Attachments comes before customFields here, the reverse of createAsset's signature, so
	 * callers must pass them in this order. JSON arrays are stored as their text, and a null array
	 * stays a null column.
	 */
	private Map<String, Object> buildValues(String uuid, String owner, String contactRef, String locationRef, String name, String description, String maintenanceNotes, String make,
			String manufacturer, String manufacturerNotes, String model, String serialNumber, String area, JSONArray attachments, JSONArray customFields) {

		Map<String, Object> values = new HashMap<String, Object>(15);

		values.put("uuid", uuid);
		values.put("owner", owner);
		values.put("contact_ref", contactRef);
		values.put("location_ref", locationRef);
		values.put("name", name);
		values.put("description", description);
		values.put("maintenance_notes", maintenanceNotes);
		values.put("make", make);
		values.put("manufacturer", manufacturer);
		values.put("manufacturer_notes", manufacturerNotes);
		values.put("model", model);
		values.put("serial_number", serialNumber);
		values.put("area", area);
		values.put("attachments", attachments != null ? attachments.toString() : null);
		values.put("custom_fields", customFields != null ? customFields.toString() : null);

		return values;
	}

    @Override
    protected String getOrderBy() {
        // The ORDER BY text is a string resource with "name" substituted in; every builder query
        // in this class sorts by it.
        return StringUtils.getFormattedString(R.string.order_by_asset_name, "name");
    }

    @Override
    protected Map<String, Object> getValues(Asset asset) {
		return buildValues(asset.getUuid(), asset.getOwner(), asset.getContactRef(), asset.getLocationRef(), asset.getName(), asset.getDescription(), asset.getMaintenanceNotes(), asset.getMake(),
                asset.getManufacturer(), asset.getManufacturerNotes(), asset.getModel(), asset.getSerialNumber(), asset.getArea(), asset.getAttachments(), asset.getCustomFields());
    }

	/**
	 * The attachment entry and the stored attachments are cleared before the row delete, so they
	 * are gone even if the row delete then fails.
	 */
	@Override
	public boolean delete(Asset model) {
		Attachments.removeEntryFor(model);
		Attachments.deleteAllFor(model);
        return super.delete(model);
	}

    /**
     * Same cleanup as delete, but setModified is passed on to deleteModel so the caller decides
     * whether the deletion is flagged.
     */
    public boolean deleteWithAttachments(Asset model, boolean setModified) {
        Attachments.removeEntryFor(model);
		Attachments.deleteAllFor(model);
        return super.deleteModel(model, setModified);
    }

    /**
     * The subquery lists the customer's locations minus excludeLocation, which must be non-null
     * because its uuid is read directly. Assets with a null location_ref never satisfy IN, so they
     * are not returned.
     */
    public IResultIterator<Asset> queryByCustomerExcept(String customerRef, Location excludeLocation) {
        String[] mArgs = {customerRef, excludeLocation.getUuid()};

        String whereClause = "(location_ref IN (SELECT uuid FROM Location WHERE customer_ref=? AND uuid<>?))";

        Cursor cursor = createQueryBuilder().query(getDatabase(), getColumns(), whereClause, mArgs, getGroupBy(), getHaving(),
                getOrderBy());

        return createIterator(cursor);
    }

    /** queryByCustomerExcept narrowed to assets whose name, serial number or description holds the term. */
    public IResultIterator<Asset> searchByCustomerExcept(String customerRef, Location excludeLocation, String searchTerm) {
        // The term is wrapped in % so LIKE matches it anywhere in the column; for "pump" the
        // pattern is "%pump%", bound once for each of the three LIKE placeholders after the two
        // customer-side arguments.
        String likeTerm = "%" + searchTerm + "%";
        String[] mArgs = {customerRef, excludeLocation.getUuid(), likeTerm, likeTerm, likeTerm};
        String whereClause = "(location_ref IN (SELECT uuid FROM Location WHERE customer_ref=? AND uuid<>?)) AND (name LIKE ? OR serial_number LIKE ? OR description LIKE ?)";

        Cursor cursor = createQueryBuilder().query(getDatabase(), getColumns(), whereClause, mArgs, getGroupBy(), getHaving(),
                getOrderBy());

        return createIterator(cursor);
    }

    /** queryOutsideCustomer narrowed to assets whose name, serial number or description holds the term. */
    public IResultIterator<Asset> searchOutsideCustomer(String customerRef, String searchTerm) {
        String likeTerm = "%" + searchTerm + "%";
        String[] whereArgs = {customerRef, likeTerm, likeTerm, likeTerm};
        String whereClause = "(location_ref NOT IN (SELECT uuid FROM Location WHERE customer_ref=?)) AND (name LIKE ? OR serial_number LIKE ? OR description LIKE ?)";

        SQLiteQueryBuilder queryBuilder = createQueryBuilder();
        // SQLiteQueryBuilder joins appended text and the selection with AND, placing the appended
        // text first; no arguments are needed for it, so whereArgs lines up with the selection's
        // four placeholders.
        queryBuilder.appendWhere("location_ref IS NOT NULL");

        Cursor cursor = queryBuilder.query(getDatabase(), getColumns(), whereClause, whereArgs,
                getGroupBy(), getHaving(), getOrderBy());

        return createIterator(cursor);
    }

    /**
     * The customer uuid is bound twice, once per subquery: an asset matches when its location or
     * its contact belongs to the customer, and the appended restriction still requires a location.
     */
    public IResultIterator<Asset> queryByCustomer(Customer customer) {

        String[] mArgs = {customer.getUuid(), customer.getUuid()};

        String whereClause = "(location_ref IN (SELECT uuid FROM Location WHERE customer_ref=?) OR contact_ref IN (SELECT uuid FROM Contact WHERE customer_ref=?))";

        SQLiteQueryBuilder queryBuilder = createQueryBuilder();
        queryBuilder.appendWhere("location_ref IS NOT NULL");

        Cursor cursor = queryBuilder.query(getDatabase(), getColumns(), whereClause, mArgs, getGroupBy(), getHaving(),
                getOrderBy());

        return createIterator(cursor);
    }

    public IResultIterator<Asset> queryByContact(Contact contact) {
        String[] whereArgs = {contact.getUuid()};

        SQLiteQueryBuilder queryBuilder = createQueryBuilder();
        // The placeholder lives in the appended WHERE text while the selection is null; the single
        // argument binds to it because it is the only ? in the final SQL.
        queryBuilder.appendWhere("contact_ref=?");

        Cursor cursor = queryBuilder.query(getDatabase(), getColumns(), null, whereArgs, getGroupBy(), getHaving(),
                getOrderBy());

        return createIterator(cursor);
    }

    public IResultIterator<Asset> queryByLocation(Location location) {
        String[] whereArgs = {location.getUuid()};

        SQLiteQueryBuilder queryBuilder = createQueryBuilder();
        queryBuilder.appendWhere("location_ref=?");

        Cursor cursor = queryBuilder.query(getDatabase(), getColumns(), null, whereArgs, getGroupBy(), getHaving(),
                getOrderBy());

        return createIterator(cursor);
    }

    /**
     * Unlike a plain table scan, assets without a location are left out.
     */
    @Override
    public IResultIterator<Asset> getAll() {

        SQLiteQueryBuilder queryBuilder = createQueryBuilder();
        queryBuilder.appendWhere("location_ref IS NOT NULL");

        Cursor cursor = queryBuilder.query(getDatabase(), getColumns(), null, null,
                getGroupBy(), getHaving(), getOrderBy());

        return createIterator(cursor);
    }

    @Override
    public IResultIterator<Asset> getAssetsForJob(Job job, TasksCountMode tasksCountMode) {
        // JobFilter supplies the WHERE text and arguments; it refers to asset.uuid, so the FROM
        // set below must contain the asset table.
        JobFilter jobFilter = JobFilter.forJob(job);

        SQLiteQueryBuilder queryBuilder = SQLiteQueryBuilderFactory.create();

        String[] columns = getColumns();
        String groupBy = getGroupBy();

        // With COMPUTE, a LEFT JOIN to this job's Accomplished rows lets count(acc._id) give 0 for
        // assets with none, and grouping by asset.uuid keeps one row per asset. For example, base
        // columns {uuid, name} become {asset.uuid, asset.name, count(acc._id) as tasks_count}.
        if (tasksCountMode == TasksCountMode.COMPUTE) {
            columns = StringUtils.concatArrays(StringUtils.prefixAll("asset.", columns),
                    new String[]{"count(acc._id) as tasks_count"});

            queryBuilder.setTables(getTableName() + " LEFT JOIN Accomplished acc ON (acc.asset_ref=asset.uuid" +
                    " AND acc.activity_ref='" + job.getUuid() + "') ");
            groupBy = " asset.uuid ";
        } else
            queryBuilder.setTables(getTableName());


        Cursor cursor = queryBuilder.query(getDatabase(), columns, jobFilter.getWhereClause(), jobFilter.getArguments(),
                groupBy, getHaving(), getOrderBy());
        return createIterator(cursor);
    }

    /**
     * NOT IN keeps any location_ref absent from the customer's location list, including references
     * to locations with no Location row; the appended restriction drops rows without a location.
     */
    public IResultIterator<Asset> queryOutsideCustomer(String customerRef) {
        String[] whereArgs = {customerRef};

        String whereClause = "(location_ref NOT IN (SELECT uuid FROM Location WHERE customer_ref=?))";

        SQLiteQueryBuilder queryBuilder = createQueryBuilder();
        queryBuilder.appendWhere("location_ref IS NOT NULL");

        Cursor cursor = queryBuilder.query(getDatabase(), getColumns(), whereClause, whereArgs,
                getGroupBy(), getHaving(), getOrderBy());

        return createIterator(cursor);
    }

    public IResultIterator<Asset> searchByCustomer(Customer customer, String term) {
        String customerRef = customer.getUuid();
        String[] columns = {"name", "description", "maintenance_notes", "make",
                "manufacturer", "manufacturer_notes", "model", "serial_number", "area"};
        // The LIKE clause and its arguments come from SearchUtils over nine text columns.
        SearchUtils.SearchData sd = SearchUtils.buildLikeClause(term, columns);

        SQLiteQueryBuilder queryBuilder = createQueryBuilder();
        // The search condition sits in the appended WHERE, which SQLite sees before the selection,
        // so its arguments must come first and the customer uuid is added twice afterwards for the
        // two customer_ref placeholders.
        queryBuilder.appendWhere("_id IN (SELECT _id FROM Asset WHERE " + sd.getSql() + ")");
        sd.addArgs(customerRef, customerRef);

        // appendWhere concatenates text as-is, so the leading " AND " is what joins this condition
        // to the subquery above.
        queryBuilder.appendWhere(" AND location_ref IS NOT NULL");

        String whereClause = "(location_ref IN (SELECT uuid FROM Location WHERE customer_ref=?) OR contact_ref IN (SELECT uuid FROM Contact WHERE customer_ref=?))";

        Cursor cursor = queryBuilder.query(getDatabase(), getColumns(), whereClause, sd.getArgs(), getGroupBy(), getHaving(),
                getOrderBy());

        return createIterator(cursor);
    }

    public IResultIterator<Asset> searchAll(String term) {

        String[] columns = {"name", "owner", "description", "maintenance_notes", "make",
                "manufacturer", "manufacturer_notes", "model", "serial_number", "area", "name"};
        // The selection text and its arguments both come from buildLikeClauseWithLocation and are
        // passed on unchanged beneath the location restriction.
        SearchUtils.SearchData sd = SearchUtils.buildLikeClauseWithLocation(term, columns);

        SQLiteQueryBuilder queryBuilder = createQueryBuilder();
        queryBuilder.appendWhere("location_ref IS NOT NULL");

        Cursor cursor = queryBuilder.query(getDatabase(), getColumns(), sd.getSql(), sd.getArgs(), getGroupBy(), getHaving(),
                getOrderBy());

        return createIterator(cursor);
    }

    @Override
    public IResultIterator<Asset> searchAssetsForJob(Job job, String term, TasksCountMode tasksCountMode) {

        String[] columns = {"name", "owner", "description", "maintenance_notes", "make",
                "manufacturer", "manufacturer_notes", "model", "serial_number", "area"};

        // The search columns are qualified with asset. so they stay unambiguous when the
        // Accomplished join is present; the variable is then reused for the selected columns.
        columns = StringUtils.prefixAll("asset.", columns);

        SearchUtils.SearchData sd = SearchUtils.buildLikeClause(term, columns);

        // Built directly as a HugeSQLiteQueryBuilder, unlike getAssetsForJob, which asks
        // SQLiteQueryBuilderFactory.
        SQLiteQueryBuilder queryBuilder = new HugeSQLiteQueryBuilder();

        JobFilter jobFilter = JobFilter.forJob(job);

        columns = getColumns();
        String groupBy = getGroupBy();

        if (tasksCountMode == TasksCountMode.COMPUTE) {
            columns = StringUtils.concatArrays(StringUtils.prefixAll("asset.", columns),
                    new String[]{"count(acc._id) as tasks_count"});

            queryBuilder.setTables(getTableName() + " LEFT JOIN Accomplished acc ON (acc.asset_ref=asset.uuid" +
                    " AND acc.activity_ref='" + job.getUuid() + "') ");
            groupBy = " asset.uuid ";
        } else
            queryBuilder.setTables(getTableName());

        // The job filter comes first in the combined WHERE, so its arguments are concatenated
        // ahead of the search arguments.
        Cursor cursor = queryBuilder.query(getDatabase(), columns,
                jobFilter.getWhereClause() + " AND (" + sd.getSql() + ")",
                StringUtils.concatArrays(jobFilter.arguments, sd.getArgs()),
                groupBy, getHaving(), getOrderBy());
        return createIterator(cursor);
    }

    /**
     * IN cannot take one bound array, so the uuids are written into the SQL as a quoted list, for
     * example ["a", "b'c"] becomes ('a', 'b''c'). The search pattern is bound three times, and
     * limit is formatted as an integer. The inner joins drop assets whose location or customer row
     * is missing. The caller owns the returned Cursor and must close it.
     */
    public Cursor findMatchingInUuids(JSONArray uuids, String searchTerm, int limit) {
        SQLiteDatabase db = getDatabase();

        StringBuilder uuidsList = new StringBuilder();
        uuidsList.append("(");
        for (int i = 0; i < uuids.length(); i++) {
            String uuid = uuids.optString(i);
            if (i > 0)
                uuidsList.append(", ");
            uuidsList.append("'");
            // Quotes are doubled so the value stays inside the SQL literal
            uuidsList.append(uuid.replace("'", "''"));
            uuidsList.append("'");
        }
        uuidsList.append(")");

        String likeTerm = "%" + searchTerm + "%";

        String query = String.format("SELECT a._id, a.uuid, a.name, a.serial_number, a.location_ref location_ref, l.name location_name, l.street_name, l.locality," +
                " l.region,  c.name customer_name FROM asset a INNER JOIN location l ON a.location_ref = l.uuid INNER JOIN Customer c ON l.customer_ref = c.uuid where (a.name like ? or" +
                " a.serial_number like ? or a.description like ?) and a.uuid in %s order by a.name COLLATE NOCASE limit %d", uuidsList.toString(), limit);
        return db.rawQuery(query, new String[]{likeTerm, likeTerm, likeTerm});
    }

    /**
     * The SQL comes from a string resource; the arguments are bound in the order pattern,
     * customerRef, locationRef, so the resource's placeholders must follow that order.
     */
    public IResultIterator<Asset> queryByTerms(String customerRef, String locationRef, String searchTerm) {
        SQLiteDatabase db = getDatabase();
        Cursor cursor = db.rawQuery(FAApplication.getAppContext().getString(R.string.query_assets_by_terms),
                new String[]{"%" + searchTerm + "%",
                        customerRef, locationRef});
        return createIterator(cursor);
    }

    /**
     * Binds the pattern first and the uuid to exclude second, matching the resource query's
     * placeholders.
     */
    public IResultIterator<Asset> queryByTermAndId(String searchTerm, String excludeUuid) {
        SQLiteDatabase db = getDatabase();
        Cursor cursor = db.rawQuery(FAApplication.getAppContext().getString(R.string.query_assets_by_term_and_id),
                new String[]{"%" + searchTerm + "%", excludeUuid});
        return createIterator(cursor);
    }

    /**
     * Binds the pattern first and the location uuid second.
     */
    public IResultIterator<Asset> queryByTermAndLocation(String locationRef, String searchTerm) {
        SQLiteDatabase db = getDatabase();
        Cursor cursor = db.rawQuery(FAApplication.getAppContext().getString(R.string.query_assets_by_term_and_location),
                new String[]{"%" + searchTerm + "%",
                        locationRef});
        return createIterator(cursor);
    }

    /**
     * customerRef is wrapped in % like the term, so an empty customerRef yields the pattern "%%".
     * The limit is bound as text, and the caller must close the returned Cursor.
     */
    public Cursor rawSearchLimited(String searchTerm, String customerRef, int limit) {
        SQLiteDatabase db = getDatabase();
        return db.rawQuery(FAApplication.getAppContext().getString(R.string.search_assets_limited),
                new String[]{"%" + searchTerm + "%", "%" + customerRef + "%", Integer.toString(limit)});
    }

    /**
     * Delegates with an empty customer filter and a limit of 1000000.
     */
    public Cursor rawSearch(String searchTerm) {
        return rawSearchLimited(searchTerm, "", 1000000);
    }

    @Override
    public boolean deleteByUuid(String uuid, boolean setModified) {
        // Only the uuid is known here, so the attachment owner type is given as the Asset class's
        // simple name.
        Attachments.removeEntry(Asset.class.getSimpleName(), uuid);
		Attachments.deleteAllForUuid(Asset.class.getSimpleName(), uuid);
        return super.deleteByUuid(uuid, setModified);
    }

    @Override
    public boolean deleteFromJson(JSONObject object, boolean setModified) {
        String uuid = object.optString("uuid");

        if (StringUtils.isNotBlank(uuid)) {
            Attachments.removeEntry(Asset.class.getSimpleName(), uuid);
			Attachments.deleteAllForUuid(Asset.class.getSimpleName(), uuid);
        }
        return super.deleteFromJson(object, setModified);
    }

    public int countForJob(Job job) {
        JobFilter jobFilter = JobFilter.forJob(job);

		// A plain builder, made directly so the shared huge-cursor flag is left as it is.
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        // Grouping by asset.uuid leaves one row per matching asset, so the cursor's row count is
        // the number of distinct assets even when the join yields several Accomplished rows for
        // one asset.
        String[] columns = {" asset.uuid "};
        String groupBy = " asset.uuid ";

		queryBuilder.setTables(getTableName() + " LEFT JOIN Accomplished acc ON (acc.asset_ref=asset.uuid" +
				" AND acc.activity_ref='" + job.getUuid() + "') ");

        Cursor cursor = queryBuilder
                .query(getDatabase(), columns, jobFilter.getWhereClause(), jobFilter.getArguments(), groupBy, getHaving(), getOrderBy());

		cursor.moveToFirst();

        int count = cursor.getCount();
        cursor.close();

        return count;
    }

    /**
     * True when no Activity row references the asset through asset_ref; only the row count is read
     * before the cursor is closed.
     */
    public boolean isUnusedByActivity(Asset asset) {
        String[] whereArgs = {asset.getUuid()};

        Cursor cursor = getDatabase().rawQuery("SELECT _id FROM Activity WHERE asset_ref=?", whereArgs);
        boolean isUnused = cursor.getCount() == 0;
        cursor.close();

        return isUnused;
    }

    /**
     * Selects the assets accomplished in a job, plus the job's own asset when it has one.
     */
    private static class JobFilter {
        private String whereClause = null;
        private String[] arguments = null;

        /**
         * A blank asset ref on the job leaves one placeholder. Otherwise the UNION also takes the
         * job's own non-null asset_ref, and the job uuid is bound twice, once per placeholder.
         * UNION also removes duplicates when that asset is also accomplished.
         */
        public static JobFilter forJob(Job job) {
            JobFilter filter = new JobFilter();

            if (StringUtils.isBlank(job.getAssetRef())) {
                filter.arguments = new String[]{job.getUuid()};

                filter.whereClause = "(asset.uuid IN (SELECT asset_ref FROM Accomplished WHERE activity_ref=?))";
            } else {
                filter.arguments = new String[]{job.getUuid(), job.getUuid()};

				filter.whereClause = "(asset.uuid IN (SELECT asset_ref FROM Accomplished WHERE activity_ref=? " +
						"UNION SELECT asset_ref FROM Activity WHERE uuid=? AND asset_ref NOTNULL))";
            }

            return filter;
        }

        public String getWhereClause() {
            return whereClause;
        }

        public String[] getArguments() {
            return arguments;
        }
    }

}
