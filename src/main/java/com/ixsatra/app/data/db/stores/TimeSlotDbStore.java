/*
 * Reads and writes the Slot table's time slots for the signed-in user, on top of BaseDbStore. Slot
 * rows are fetched in two ways. queryTimeSlots goes through an SQLiteQueryBuilder and feeds both
 * the model iterators and computeStats. getSlotCursor and getSlotStatsFromRows instead build raw
 * SQL by calling the append helpers in a fixed order: columns, FROM clause, WHERE clause, then an
 * optional unavailable-time UNION. The selection argument list must grow in the same order as the
 * '?' placeholders. getAssigneeStats runs its own raw queries that count distinct activities.
 * Settings for completed jobs, unavailable time and geo ordering change the SQL that every path
 * produces.
 */
package com.ixsatra.app.data.db.stores;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.text.TextUtils;
import android.util.Log;

import com.ixsatra.app.FAApplication;
import com.ixsatra.app.data.db.CursorIterator;
import com.ixsatra.app.data.db.hugeCursor.SQLiteQueryBuilderFactory;
import com.ixsatra.app.data.interfaces.IResultIterator;
import com.ixsatra.app.data.models.TimeSlot;
import com.ixsatra.app.data.models.User;
import com.ixsatra.app.utils.CursorUtils;
import com.ixsatra.app.utils.DateUtils;
import com.ixsatra.app.utils.Entities;
import com.ixsatra.app.utils.OrderingPair;
import com.ixsatra.app.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import hirondelle.date4j.DateTime;

/**
 * Store for TimeSlot models mapped to the Slot table. Within this table's queries, state 4 is the
 * value hidden when completed jobs are set to NEVER, and substate bit 2 marks rows that the slot
 * queries skip.
 */
public class TimeSlotDbStore extends BaseDbStore<TimeSlot> 
	{
    /**
     * Lazily built cache of the base column names prefixed with the "slot." alias; it is filled on
     * the first getColumns call and reused afterwards.
     */
    private String[] qualifiedColumns;

	/**
	 * The database handle is passed to BaseDbStore, and every query here goes through
	 * getDatabase().
	 */
	protected TimeSlotDbStore(SQLiteDatabase database)
		{
		super(database);
		}

	@Override
	public String getTableName()
		{
		return "Slot";
		}

	@Override
	protected Class<TimeSlot> getEntityClass()
		{
		return TimeSlot.class;
		}

	@Override
	protected SQLiteQueryBuilder createQueryBuilder()
		{
		// Starts from the plain aliased builder, so the only extra rule this method adds is the
		// completed-jobs filter below.
		SQLiteQueryBuilder qb = getQueryBuilder();
        
        // With the NEVER setting, builders from this method drop every row whose state is 4.
        // queryTimeSlots calls getQueryBuilder directly and adds the same rule itself, using a
        // bound argument.
        switch(settings.getDisplayCompletedJobs())
            {
            case NEVER:
                qb.appendWhere("state<>4");
                break;
            default:
                break;
            }

		return qb;
		}

	@Override
	protected SQLiteQueryBuilder getQueryBuilder()
		{
		SQLiteQueryBuilder qb = SQLiteQueryBuilderFactory.create();
		// The table is aliased as "slot" so that qualified names such as slot.state resolve. The
		// trailing space lets queryTimeSlots append JOIN clauses straight after the table name.
		qb.setTables(getTableName() + " " + "slot ");
		return qb;
		}

	@Override
	protected String[] getColumns()
		{
		// The prefix is added once and the array is then reused. The prefix keeps column names
		// unambiguous when queryTimeSlots joins Activity, Asset, Location and Customer, which
		// share names such as uuid; for example, "uuid" becomes "slot.uuid".
		if (qualifiedColumns == null)
			{
			String[] columns = super.getColumns();
			qualifiedColumns = new String[columns.length];

			for (int i = 0; i < columns.length; i++)
				qualifiedColumns[i] = "slot." + columns[i];
			}
		return qualifiedColumns;
		}

	@Override
	protected Map<String, Object> getValues(TimeSlot model)
		{
		// The arguments are passed in the fixed order of buildValuesMap's parameters, which turns
		// each one into a Slot column value.
		return buildValuesMap(model.getUuid(), model.getStartDatetime(), model.getEndDatetime(), model.getDuration(), model.getActivityRef(), model.getJobAssigneeRef(), model.getUserRef(), model.getTimeslotPosition(), model.getTimeslotInJob(), model.getState(), model.getSubstate());
		}

	/**
	 * Save all the time slot that are received to database
	 *
	 * @param items the collection of received time slot to be saved in the database
	 */
	public void saveAll(ArrayList<TimeSlot> items)
		{
		// Each item is inserted separately through the time slot store held by FaDataStores, not
		// through this instance, and in the list's order.
		BaseDbStore timeSlotDbStore = FaDataStores.getInstance().timeSlotStore;
		for (TimeSlot timeSlot : items)
			timeSlotDbStore.insertModel(timeSlot);
		}

    /**
     * Builds the shared slot query for the signed-in user. The time range is optional, but
     * endFilter must be non-null whenever startFilter is non-null. projection, selection and
     * groupBy are passed through to SQLiteQueryBuilder.query, which ANDs the selection with the
     * conditions appended here.
     */
    private Cursor queryTimeSlots(String[] projection, String selection, DateTime startFilter, DateTime endFilter, String groupBy, OrderingPair[] orderBy)
    {
        // Create a comma separated list of the order by columns.
        List<String> orderColumns = null;
        if (orderBy != null)
        {
            orderColumns = new ArrayList<String>();
            for (OrderingPair pair : orderBy)
            {
                // Each pair becomes "column ASC" or "column DESC". For example, pairs
                // (start_datetime, false) and (customer.name, true) join into "start_datetime
                // ASC,customer.name DESC".
                orderColumns.add(pair.column + (pair.descending ? " DESC" : " ASC"));
            }
        }
        // When orderBy is null, a null sort order is passed, leaving the row order to SQLite.
        String sortOrder = orderColumns != null ? TextUtils.join(",", orderColumns) : null;

        String timeStartFilter = "";
        List<String> selectionArgs = new ArrayList<String>();

        if (startFilter != null)
        {
            // The range test is an overlap: any slot that touches the window matches. When both
            // bounds are the same instant, as in hasJobsNow, it matches slots whose span contains
            // that moment.
            timeStartFilter = "start_datetime<=? AND end_datetime>=? AND ";

            TimeZone localTimeZone = TimeZone.getDefault();
            TimeZone utcTimeZone = TimeZone.getTimeZone("UTC");
            
            // Both bounds are wall-clock times in the device zone. They are shifted to UTC and
            // turned into epoch seconds so they can be compared with the stored start_datetime and
            // end_datetime values.
            String dateFromS = "" + DateUtils.toEpochSeconds(startFilter.changeTimeZone(localTimeZone, utcTimeZone));
            String dateToS = "" + DateUtils.toEpochSeconds(endFilter.changeTimeZone(localTimeZone, utcTimeZone));
            // The slot must start before the end of the range and end after its beginning
            selectionArgs.add(dateToS);
            // The argument order must follow the placeholder order in timeStartFilter: the range
            // end binds to start_datetime<=?, and the range start binds to end_datetime>=?.
            selectionArgs.add(dateFromS);
        }

        SQLiteQueryBuilder qb = getQueryBuilder();
        
        // Join the related tables when the ordering needs them
        if (orderBy != null && (orderBy.length > 1 || orderBy[0].column.contains("customer.name"))) {
            // The joins are added only when sorting needs them: either more than one ordering
            // pair, or a first pair that names customer.name. The customer is reached through the
            // asset's location when the job has an asset_ref, and through the job's own location
            // otherwise.
            qb.setTables(qb.getTables() +
                    "LEFT JOIN Activity job ON (job.uuid=slot.activity_ref)" +
                    "LEFT JOIN Asset asset ON (job.asset_ref=asset.uuid) " +
                    "LEFT JOIN Location location ON (job.location_ref=location.uuid) " +
                    "LEFT JOIN Location assetLocation ON (asset.location_ref=assetLocation.uuid) " +
                    "LEFT JOIN Customer customer ON (customer.uuid = CASE " +
                    "     WHEN job.asset_ref <> 'NULL' THEN assetLocation.customer_ref " +
                    "    ELSE location.customer_ref END) ");
        }

        // Always include the signed-in user
        qb.appendWhere(timeStartFilter + "user_ref=?");
        // The time filter text is prepended to the user condition, so its two arguments must
        // already sit ahead of the user uuid in selectionArgs.
        selectionArgs.add("" + FAApplication.getSettings().getUserUuid());

        // Skip slots with substate flag 2
        qb.appendWhere(" AND NOT slot.substate & ?");
        // SQLite's NOT binds more loosely than &, so this reads NOT (substate & 2). Substate 16
        // passes because 16 & 2 is 0, while substate 2 or 3 is excluded.
        selectionArgs.add("2");

        // Hide state 4 when completed jobs are never displayed
        switch(BaseDbStore.settings.getDisplayCompletedJobs())
        {
            case NEVER:
                qb.appendWhere(" AND slot.state<> ?");
                selectionArgs.add("4");
                break;
            default:
                break;

        }

        // Copy the array of selection args
        String[] selArgs = selectionArgs.toArray(new String[selectionArgs.size()]);
        // The list is bound in insertion order: time bounds (if any), user uuid, substate mask,
        // and then the optional state 4. The caller's selection must therefore contain no '?' of
        // its own.
        return qb.query(getDatabase(), projection, selection, selArgs, groupBy, getHaving(), sortOrder);
    }
    
    /**
     * Appends an AND group that is true when the term appears in any of the searched text columns.
     * It relies on the aliases j, con, a1 and a2 from appendFromClause and on the aliases selected
     * by appendSlotColumns or appendStatsColumns.
     */
    private void appendSearchClause(StringBuilder q, String term)
    {
        // Quotes are doubled so the term stays inside the SQL string literal
        String escapedTerm = term.replace("'", "''");
        
        // Each column uses LIKE with '%' on both sides, so a term matches anywhere inside the
        // value. For example, the term "12" matches the job_id "A-1203".
        q.append("\nAND (");
        
        q.append(" job_id LIKE '%");
        q.append(escapedTerm);
        q.append("%'");
        
        q.append(" OR job_description LIKE '%");
        q.append(escapedTerm);
        q.append("%'");
        
        q.append(" OR customer_name LIKE '%");
        q.append(escapedTerm);
        q.append("%'");
        
        q.append(" OR location_full_name LIKE '%");
        q.append(escapedTerm);
        q.append("%'");
        
        q.append(" OR contact_full_name LIKE '%");
        q.append(escapedTerm);
        q.append("%'");
        
        q.append(" OR con.email_address LIKE '%");
        q.append(escapedTerm);
        q.append("%'");
        
        q.append(" OR a1.name LIKE '%");
        q.append(escapedTerm);
        q.append("%'");
        
        q.append(" OR a1.serial_number LIKE '%");
        q.append(escapedTerm);
        q.append("%'");
        
        q.append(" OR a2.name LIKE '%");
        q.append(escapedTerm);
        q.append("%'");
        
        q.append(" OR a2.serial_number LIKE '%");
        q.append(escapedTerm);
        q.append("%'");
        
        q.append(" OR job_custom_fields LIKE '%");
        q.append(escapedTerm);
        q.append("%'");
        

        // Also matches jobs whose custom fields contain a declaration uuid that searchUuidsByKey returns for the
        // term.
        for (String fieldName : Entities.getInstance().getCustomFieldDeclarations("Job").searchUuidsByKey(term)) {
            // The uuids returned by the declaration lookup are matched against the raw custom
            // field text. This lets a term that names a custom field's key find jobs holding that
            // field.
            q.append(" OR job_custom_fields LIKE '%");
            q.append(fieldName);
            q.append("%'");
        }
       
        // Match the custom fields of the binds of the job's accomplished items
        q.append(" OR (select count(*)\n" + 
        		"    \t\tfrom Bind\n" + 
        		"    \t\twhere accomplished_ref in (\n" + 
        		"    \t\t\tselect uuid\n" + 
        		"    \t\t\tfrom Accomplished\n" + 
        		"    \t\t\twhere activity_ref = j.uuid\n" + 
        		"    \t\t)\n" + 
        		"    \t\tAND custom_fields like '%");
        // The correlated subquery counts Bind rows of this job's Accomplished items whose
        // custom_fields contain the escaped term; any count above zero makes the group true.
        q.append(escapedTerm);
        q.append("%') > 0");
        
        q.append(")");
    }
	
	/**
	 * Named time windows used by getStats, getIterator, appendWhereClause and
	 * appendUnavailableTimeUnion. ALL applies no date bounds. TODAY runs from startOfDayOrNow to
	 * the end of that day. The week values use the DateUtils week corners of today, or of today
	 * shifted by seven days. PAST runs from epoch second 1 up to startOfDayOrNow of today.
	 */
	public static enum TimespanFilterSlots
    {
    	ALL,
    	TODAY,
        PREVIOUS_WEEK,
    	NEXT_WEEK,
    	THIS_WEEK,
    	PAST
    }
	
	/**
	 * Removes all time slots whose Activity is the one specified.
	 */
	public void deleteByActivity(String job_uuid)
	{
        // The delete goes straight to the table by activity_ref. None of the query-builder filters
        // apply, so slots of every user and state for that activity are removed.
        String where = "activity_ref=?";
        String[] whereArgs = {job_uuid};
        getDatabase().delete(getTableName(), where, whereArgs);
	}
	
	/**
	 * Maps each value to its Slot column name. The keys must match the table's column names
	 * exactly for inserts to land in the right columns.
	 */
	private Map<String, Object> buildValuesMap(String uuid, long startDatetime, long endDatetime, int duration, String activityRef, String jobAssigneeRef, String userRef, int timeslotPosition, int timeslotInJob,
			int state, int substate) 
	{
        // The initial capacity of 11 equals the number of entries put below.
        Map<String, Object> values = new HashMap<String, Object>(11);
        values.put("uuid", uuid);
        values.put("start_datetime", startDatetime);
        values.put("end_datetime", endDatetime);
        values.put("duration", duration);
        values.put("activity_ref", activityRef);
        values.put("job_assignee_ref", jobAssigneeRef);
        values.put("user_ref", userRef);
        values.put("timeslot_position", timeslotPosition);
        values.put("timeslot_in_job", timeslotInJob);
        values.put("state", state);
        values.put("substate", substate);
        return values;
	}
	
	
	/**
	 * Inner joins keep only slots whose job has a location with a customer. Contact and assets are
	 * optional, so they use LEFT JOIN. The Accomplished join adds one row per accomplished item of
	 * the job, which is why the callers group or count distinct rows.
	 */
	private void appendFromClause(StringBuilder q)
	{
        /* Now build the FROM clause part */
        q.append("\nFROM Slot s");
        q.append("\nINNER JOIN Activity j ON s.activity_ref = j.uuid");
        q.append("\nINNER JOIN Location l ON j.location_ref = l.uuid");
        q.append("\nINNER JOIN Customer c ON l.customer_ref = c.uuid");
        q.append("\nLEFT JOIN Contact con ON j.contact_ref = con.uuid");
        q.append("\nLEFT JOIN Asset a1 ON j.asset_ref = a1.uuid");
        // a2 is reached through Accomplished, so a job with three accomplished items yields three
        // rows for the same slot before grouping.
        q.append("\nLEFT JOIN Accomplished acc ON acc.activity_ref = j.uuid");
        q.append("\nLEFT JOIN Asset a2 ON acc.asset_ref = a2.uuid");
	}
	
	private void appendSlotColumns(StringBuilder q)
	{
		q.append("SELECT ");
        // The row id is exposed as _id, the column name that Android cursor adapters look for.
        q.append("s.rowid as _id");
        q.append(", s.uuid as slot_uuid");
        q.append(", s.state as slot_state");
        q.append(", s.substate as slot_sub_state");
        q.append(", s.start_datetime as start_datetime");
        // date() with 'localtime' gives the device's local day as yyyy-mm-dd. Sorting by
        // location groups on this day.
        q.append(", date(s.start_datetime,'unixepoch','localtime') as date");
        q.append(", s.end_datetime as end_datetime");
        q.append(", s.timeslot_position as timeslot_position");
        q.append(", s.timeslot_in_job as timeslot_in_job");
        q.append(", s.job_assignee_ref");
        q.append(", s.user_ref as user_ref");
        
        q.append(", j.uuid as job_uuid");
        q.append(", j.job_id as job_id");
        q.append(", j.description as job_description");
        q.append(", j.state as job_state");
        q.append(", j.substate as job_sub_state");
        q.append(", j.owner as owner");
        q.append(", j.assignee_ref as assignee_ref");
        q.append(", j.action_log as action_log");
        q.append(", j.custom_fields as job_custom_fields");
        q.append(", j.quote_state as quote_state");
        
        q.append(", l.uuid as location_uuid");
        q.append(", l.name as location_name");
        q.append(", l.street_name as street_name");
        q.append(", l.locality as locality");
        q.append(", l.region as region");
        q.append(", l.postcode as postcode");
        q.append(", l.country as country");
        // COALESCE turns missing address parts into empty strings. Without it, the concatenation
        // would become NULL and location_full_name would never match a search term.
        q.append(", COALESCE(l.name, '') ||  ' ' || COALESCE(l.street_name, '') ||  ' ' || COALESCE(l.locality, '') || ' ' || COALESCE(l.region, '') || ' ' || COALESCE(l.postcode, '') || ' ' || COALESCE(l.country, '') as location_full_name");
        
        q.append(", c.name as customer_name");
        
        // With no contact, the LEFT JOIN leaves con.name NULL, so contact_full_name is NULL and
        // cannot match a search.
        q.append(", con.name || ' ' || con.surname as contact_full_name");
        // The location info, customer info and contact info are used in the search
        
        q.append(", a1.uuid as job_asset_uuid");
        q.append(", a1.name as job_asset_name");
        q.append(", a1.area as job_asset_area");
        q.append(", a1.serial_number as job_asset_serial");
        
        // In the asset_count subquery below, MIN(count(j2.asset_ref), 1) is 1 when the job has an
        // asset and 0 otherwise; the MIN caps the count because the join repeats j2 once per
        // accomplished item. Then the distinct accomplished assets that differ from it are added.
        // For example, job asset A with accomplished assets A, B and B gives 1 + 1 = 2.
        q.append(", a2.uuid as acc_asset_uuid");
        q.append(", a2.name as acc_asset_name");
        q.append(", a2.area as acc_asset_area");
        q.append(", a2.serial_number as acc_asset_serial");
        
        // Number of assets: the job's own asset plus the distinct other assets of its accomplished items
        q.append(", (select \n\t" +
                " MIN(count(j2.asset_ref), 1) + count(distinct acc2.asset_ref)\n" +
                "from Activity j2\n" +
                "left join Accomplished acc2 on acc2.activity_ref = j2.uuid and (j2.asset_ref is null or acc2.asset_ref <> j2.asset_ref)\n" +
                "where j2.uuid = j.uuid) as asset_count");

        // When unavailable time is shown, slot rows get empty ut_ columns so their column count
        // and order match the UNION branch in appendUnavailableTimeUnion.
        if (settings.isUnavailableTime())
        {
            q.append(", '' as ut_name");
            q.append(", '' as ut_icon");
            q.append(", '' as ut_color");
            q.append(", '' as ut_details");
            q.append(", '' as ut_row_uuid"); // Union table: row uuid
        }
	}
	
	private void appendStatsColumns(StringBuilder q)
	{
		q.append("SELECT ");
        q.append(" s.state as slot_state");
        q.append(", s.substate as slot_sub_state");
        q.append(", j.job_id as job_id");
        q.append(", j.description as job_description");
        // Joined rows repeat once per accomplished item, so each slot-and-job pair is counted
        // through the distinct concatenation of its two uuids. For example, one slot whose job has
        // three accomplished rows still counts 1.
        q.append(", count(distinct (s.uuid || j.uuid)) as count");
        q.append(", j.custom_fields as job_custom_fields");
        q.append(", c.name as customer_name");
        q.append(", con.name || ' ' || con.surname as contact_full_name");
        q.append(", COALESCE(l.name, '') ||  ' ' || COALESCE(l.street_name, '') ||  ' ' || COALESCE(l.locality, '') || ' ' || COALESCE(l.region, '') || ' ' || COALESCE(l.postcode, '') || ' ' || COALESCE(l.country, '') as location_full_name");
	}
	
	/**
	 * Adds every '?' to the WHERE text together with its value in selectionArgs, in the same
	 * order. The conditions use the SELECT aliases slot_state and slot_sub_state, so a column
	 * builder must run first. A state of -1 is not treated specially here.
	 */
	private void appendWhereClause(StringBuilder q, ArrayList<String> selectionArgs, int state, TimespanFilterSlots filterSlots, String search)
    {
        // Appends the SQL WHERE clause and collects its selection args
        q.append("\nWHERE ");

        // Both stay null for ALL and for an unknown filter, and then no date condition is added.
        DateTime date1 = null;
        DateTime date2 = null;
        
        TimeZone tz = TimeZone.getDefault();
        DateTime todayDateTime = DateUtils.todayIn(tz);
        
        switch (filterSlots)
        {
            // All jobs including passed
            case ALL:
            	// Do nothing
            	break;
            
            case NEXT_WEEK:
                // The week corners of the date seven days ahead bound next week. PREVIOUS_WEEK
                // uses the date seven days back in the same way.
                DateUtils.WeekCorners weekCorners1 = new DateUtils.WeekCorners(todayDateTime.plusDays(7));
                date1 = weekCorners1.getWeekStart();
                date2 = weekCorners1.getWeekEnd();
                break;

            case PREVIOUS_WEEK:
                DateUtils.WeekCorners weekCorners0 = new DateUtils.WeekCorners(todayDateTime.minusDays(7));
                date1 = weekCorners0.getWeekStart();
                date2 = weekCorners0.getWeekEnd();
                break;

            case THIS_WEEK:
                DateUtils.WeekCorners weekCornersx = new DateUtils.WeekCorners(todayDateTime);
                date1 = weekCornersx.getWeekStart();
                date2 = weekCornersx.getWeekEnd();
                break;

            case TODAY:
                // startOfDayOrNow is given today's date, and the window ends at DateUtils.endOfDay
                // of that result.
                DateTime now = DateUtils.startOfDayOrNow(todayDateTime);
                date1 = now;
                date2 = DateUtils.endOfDay(now);
                break;

            case PAST:
                // Epoch second 1 serves as the lower bound, so only the upper bound, the start of
                // today, limits past slots.
                date1 = DateUtils.fromEpochSeconds(1L);
                date2 = DateUtils.startOfDayOrNow(todayDateTime);
                break;

            default:
                Log.d("TimeSlotDbStore", "Unknown filter " + filterSlots);
                break;
        }
        
        // If the filter is not All jobs then the dates are used
        if (date1 != null && date2 != null)
        {
            // Unlike queryTimeSlots, this keeps only slots that start inside the window. A slot
            // that began the day before and runs into today does not count for TODAY.
            q.append("\nstart_datetime <=? AND start_datetime>=? AND ");

            TimeZone localTimeZone = TimeZone.getDefault();
            TimeZone utcTimeZone = TimeZone.getTimeZone("UTC");

            // Local wall-clock bounds are moved to UTC before conversion to epoch seconds. The end
            // is added first because it binds the first placeholder, start_datetime <=?.
            String dateFromS = "" + DateUtils.toEpochSeconds(date1.changeTimeZone(localTimeZone, utcTimeZone));
            String dateToS = "" + DateUtils.toEpochSeconds(date2.changeTimeZone(localTimeZone, utcTimeZone));

            selectionArgs.add(dateToS);
            selectionArgs.add(dateFromS);
        }
        
        // Always include the signed-in user
        q.append("\nuser_ref=?");
        // The date text ends with "AND ", so the user condition always follows it, and each later
        // condition begins with AND.
        selectionArgs.add("" + FAApplication.getSettings().getUserUuid());

        // State Filters

        // A state of 0 matches every state
        if (state != 0)
        {
            // A state of 0 adds no condition. Any other value, for example 2, adds slot_state=2
            // with its argument placed after the user uuid.
            q.append("\nAND slot_state=? ");
            selectionArgs.add("" + state);
        }

        // Skip slots with substate flag 2
        q.append(" AND NOT slot_sub_state & ?");
        // Read as NOT (slot_sub_state & 2), because SQLite's NOT binds looser than &.
        selectionArgs.add("2");
       
        // Hide state 4 when completed jobs are never displayed
        switch(BaseDbStore.settings.getDisplayCompletedJobs())
        {
            // The same completed-jobs setting that createQueryBuilder checks also applies to these
            // raw queries.
            case NEVER:
                q.append("\nAND slot_state<>?");
                selectionArgs.add("4");
                break;
            default:
                break;

        }

        /* Optional search query, every term has to match */
        if (!StringUtils.isBlank(search))
        {
            // The trimmed text is split on runs of whitespace, and each term gets its own AND
            // group. For example, "pump north" returns only rows that match both "pump" and
            // "north", each in any searched column.
            String[] searchTerms = search.trim().split("\\s+");
            for (String term : searchTerms)
                appendSearchClause(q, term);
        }
    }
	
	/* Stats */
	
	public class SlotStats
	{
		/**
		 * Per-state counts for states 1 to 4, plus a separate count of substate 16 rows. The
		 * numeric names are the stored state and substate values.
		 */
		public int state3;
		public int state2;
		public int state1;
		public int state4;
		public int substate16;
		
		/**
		 * An inner class, so an instance needs an enclosing TimeSlotDbStore. All counts start at
		 * zero, and the stats methods add to or overwrite them.
		 */
		public SlotStats()
		{
			this.state3 = 0;
			this.state2 = 0;
			this.state1 = 0;
			this.state4 = 0;
			this.substate16 = 0;
		}
		
		public SlotStats(int state3, int state2, int state1, int state4, int substate16) 
		{
			this.state3 = state3;
			this.state2 = state2;
			this.state1 = state1;
			this.state4 = state4;
			this.substate16 = substate16;
		}
		
		/**
		 * Sums only the four state counts. substate16 is left out because those rows are also
		 * counted under their state.
		 */
		public int total()
		{
			return this.state3 + this.state2 + this.state1 + this.state4;
		}
	}
	
	
	/**
	 * A state above -1 restricts the count to that state, and -1 counts all states. Null dates
	 * count across all time; otherwise both dates must be non-null.
	 */
	private SlotStats computeStats(int state, DateTime dateFrom, DateTime dateTo)
	{
		String selection;
    	// The state is written into the SQL text instead of being bound, so queryTimeSlots'
    	// argument list stays in placeholder order.
    	if (state > -1)
    		selection = "slot.state=" + state;
    	else 
    		selection = null;
    	
    	// Equivalent to "SELECT slot.state, count(*) ... GROUP BY slot.state"
		Cursor cursor = queryTimeSlots(new String[]{"state", "count(*)"}, selection, dateFrom, dateTo, "state", null);
		
		
		// States without rows, or outside 1 to 4, leave their count at 0.
		int state3=0, state2=0, state1=0, state4=0, substate16=0;
		
		// One row comes back per state value because the query groups by state.
		int cursorCount = cursor.getCount();
    	for(int i=0; i<cursorCount; i++)
    	{
    		cursor.moveToNext();
			int st = CursorUtils.getIntOrDefault(cursor, "state", 0);
			int count = CursorUtils.getIntOrDefault(cursor, "count(*)", 0);
			
			switch (st) 
        	{
            case 1: state1=count; break;
            case 2: state2=count; break;
            case 3: state3=count; break;
            case 4: state4=count; break;
            }
    	}
		
		cursor.close();
		
		// Cannot do both in one query so do two queries
		cursor = queryTimeSlots(new String[]{"substate", "count(*)"}, "slot.substate=16", dateFrom, dateTo, "substate", null);
		// The substate filter leaves at most one group, so only the first row is read. An empty
		// cursor leaves substate16 at 0.
		if (cursor.getCount()>0)
		{
			cursor.moveToNext();
			// The slot.substate=16 condition passes the bit-2 exclusion, because 16 & 2 is 0.
			substate16 = CursorUtils.getIntOrDefault(cursor, "count(*)", 0);
		}
		
		cursor.close();
		
		return new SlotStats(state3, state2, state1, state4, substate16);
	}
	
	/**
	 * Shares the state handling of computeStats: -1 applies no state filter. The dates must be
	 * both null or both non-null.
	 */
	private IResultIterator<TimeSlot> queryByState(int state, DateTime dateFrom, DateTime dateTo, OrderingPair[] orderBy)
    {
        String selection;
        if (state > -1)
            selection = "slot.state=" + state;
        else
            selection = null;
        
        return queryIterator(selection, dateFrom, dateTo, orderBy);
    }

    /** True if a time slot of the signed-in user covers the current moment. */
	public boolean hasJobsNow()
	{
		DateTime at = DateTime.now(TimeZone.getDefault());
		// The same instant is used as both bounds, so the overlap test in queryTimeSlots counts
		// slots whose start is at or before now and whose end is at or after now.
		SlotStats st = computeStats(-1, at, at);	
		Log.d("TimeSlotDbStore", "Jobs at this moment: " + st.total());
		
		return st.total()>0;
	}
		
	public boolean hasStateTwo()
	{
		// Like the other assignee checks below, each call runs the four queries of
		// getAssigneeStats again; nothing is cached between calls.
		return getAssigneeStats().state2>0;
	}
	
	/**
	 *  True if only one job with state 2 exists.
	 */
	public boolean hasExactlyOneStateTwo()
	{
		return getAssigneeStats().state2==1;
	}
	
	public boolean hasSubstate16()
	{
		return getAssigneeStats().substate16>0;
	}
	
	public boolean hasExactlyOneSubstate16()
	{
		return getAssigneeStats().substate16==1;
	}
	
	public boolean isTodayEmpty()
	{
		SlotStats st = getTodayStats(TimespanFilterSlots.TODAY);
		// Only state 1, state 2 and substate 16 decide emptiness, so a day with only state 3 or
		// state 4 slots counts as empty.
		return st. substate16 + st.state2 + st.state1 == 0;
	}
	
	public int getSubstate16Count()
	{
		return getAssigneeStats().substate16;
	}
	
	public int getStateTwoCount()
	{
		return getAssigneeStats().state2;
	}

	/** True when none of the user's jobs is active (state 2) or travelling (substate 16). */
	public boolean allJobsPaused()
	{
		SlotStats st = getAssigneeStats();
		// Counts come from getAssigneeStats, so they cover the user's slots at any date, not just
		// today.
		return st.state2 + st.substate16 == 0;
	}

	/** Stats for a state and a time span filter. */
	public SlotStats getStats(int state, TimespanFilterSlots whereSlot)
	{
        // Accepts -1 to 5, where -1 means all states. Any other value throws before a query runs.
        if (state < -1 || state > 5)
            throw new RuntimeException("JobDbStore::getStats Invalid state: " + state);

		TimeZone tz = TimeZone.getDefault();
        DateTime at = DateUtils.todayIn(tz);
        
        SlotStats st = null;
		
		// Checks the filter
    	switch (whereSlot)
    	{
    		// ALL passes null dates, so computeStats sends no time bounds to queryTimeSlots.
    		case ALL:
               st =  this.computeStats(state, null, null);
    			break;
    		
    		case TODAY:
    			DateTime now = DateUtils.startOfDayOrNow(at);
                st =  this.computeStats(state, now, DateUtils.endOfDay(now));
    			break;
    			
            case PREVIOUS_WEEK:
            	DateUtils.WeekCorners weekCorners0 = new DateUtils.WeekCorners(at.minusDays(7));
                st =  this.computeStats(state, weekCorners0.getWeekStart(), weekCorners0.getWeekEnd());
                break;
                
            case NEXT_WEEK:
            	DateUtils.WeekCorners weekCorners1 = new DateUtils.WeekCorners(at.plusDays(7));
                st =  this.computeStats(state, weekCorners1.getWeekStart(), weekCorners1.getWeekEnd());
                break;
                
            case THIS_WEEK:
            	DateUtils.WeekCorners weekCornersx = new DateUtils.WeekCorners(at);
                st =  this.computeStats(state, weekCornersx.getWeekStart(), weekCornersx.getWeekEnd());
                break;
                
            case PAST:
                st =  this.computeStats(state, DateUtils.fromEpochSeconds(1L),
                        DateUtils.startOfDayOrNow(at));
                break;
        	default:
        		Log.d("TimeSlotDbStore", "Unknown filter " + whereSlot);
        }
    	// An unknown filter only logs, so the result is null and callers must check for it.
    	return st;
	}
	
	/**
	 * Calls getStats with state -1, so all states are counted within the chosen window.
	 */
	public SlotStats getTodayStats(TimespanFilterSlots whereSlot)
	{
		return getStats(-1, whereSlot);
	}
	
	/**
	 * Returns an iterator over full TimeSlot models for the signed-in user, filtered by state (-1
	 * for all) and by the window, and sorted by orderBy. It returns null for an unknown filter,
	 * and throws for a state outside -1 to 5.
	 */
	public IResultIterator<TimeSlot> getIterator(int state, TimespanFilterSlots whereSlot, OrderingPair[] orderBy)
	{
        if (state < -1 || state > 5)
            throw new RuntimeException("JobDbStore::getJobs Invalid state: " + state);

		TimeZone tz = TimeZone.getDefault();
        DateTime at = DateUtils.todayIn(tz);
        
    	// Checks the filter
    	switch (whereSlot)
    	{
    		case ALL:
               // ALL builds the same state selection as queryByState and calls queryIterator with
               // no dates.
               String define = null; 
				if (state > -1)
					define = "slot.state=" + state;
				else
					define = null;
				return queryIterator(define, null, null, orderBy);
    			
    		case TODAY:
    			DateTime now = DateUtils.startOfDayOrNow(at);
				return queryByState(state, now, DateUtils.endOfDay(now), orderBy);
    			
            case PREVIOUS_WEEK:
            	DateUtils.WeekCorners weekCorners0 = new DateUtils.WeekCorners(at.minusDays(7));
				return queryByState(state, weekCorners0.getWeekStart(), weekCorners0.getWeekEnd(), orderBy);
            
            case NEXT_WEEK:
            	DateUtils.WeekCorners weekCorners1 = new DateUtils.WeekCorners(at.plusDays(7));
				return queryByState(state, weekCorners1.getWeekStart(), weekCorners1.getWeekEnd(), orderBy);
                
            case THIS_WEEK:
            	DateUtils.WeekCorners weekCornersx = new DateUtils.WeekCorners(at);
				return queryByState(state, weekCornersx.getWeekStart(), weekCornersx.getWeekEnd(), orderBy);
                
            case PAST:
                DateTime start = DateUtils.fromEpochSeconds(1L);
				return queryByState(state, DateUtils.startOfDayOrNow(start),
                        DateUtils.startOfDayOrNow(at), orderBy);
                
            default:
        		Log.d("TimeSlotDbStore", "Unknown filter " + whereSlot);
        		// As in getStats, an unrecognised filter only logs; here the result is a null
        		// iterator.
        		return null;
        }
	}

	/** Takes job state filter and date range into account. */
	private CursorIterator<TimeSlot> queryIterator(String args, DateTime dateFrom, DateTime dateTo, OrderingPair[] orderBy)
	{
		// getColumns supplies the slot.-qualified names, so the optional joins added for ordering
		// do not make column references ambiguous.
		Cursor cursor = queryTimeSlots(getColumns(), args, dateFrom, dateTo, null, orderBy);
        // The cursor is handed to createIterator from BaseDbStore, which builds the models from
        // its rows.
        return createIterator(cursor);
	}
	
	/**
	 * Counts distinct activities of the signed-in user by state, any date, in two groups: jobs,
	 * where quote_state is NULL or empty, and quotes, where quote_state > -1. The User's
	 * crew-state flags decide whether only activities assigned to the user count.
	 */
	private SlotStats getAssigneeStats()
	{
        User user = FaDataStores.getInstance().userStore.get(BaseDbStore.settings.getUserUuid());
		// A disabled crew state limits counting to the user's own assignments; otherwise the LIKE
		// pattern "%" matches every assignee.
		boolean jobAssigneeOnly = !user.isJobCrewStateEnabled();
		boolean quoteAssigneeOnly = !user.isQuoteCrewStateEnabled();

        // Both state queries add into this one object, so a state 2 job and a state 2 quote give
        // state2 = 2.
        SlotStats slotStats = new SlotStats();
        
        // Only DISTINCT activities will be included
        
        String assignee = jobAssigneeOnly ? BaseDbStore.settings.getUserUuid() : "%";
        
		// The inner DISTINCT collapses slots that share activity, state, substate, assignee and
		// quote_state. Three slots of one activity, all state 2 with the same substate and
		// assignee, count once. substate <> 2 compares the whole value, not bit 2.
		Cursor stats1Cursor = getDatabase().rawQuery("SELECT count(*), state, quote_state\n" + 
			"    FROM (" + 
			"  SELECT DISTINCT s.activity_ref, s.state, s.substate, s.job_assignee_ref, a.quote_state\n" + 
			"            FROM Slot s JOIN Activity a\n" + 
			"            ON s.activity_ref = a.uuid" + 
			"            WHERE s.substate <> ?\n" + 
			"                AND  (a.quote_state IS NULL OR a.quote_state = '')" + 
			"                AND s.user_ref = ?\n" + 
			"                AND s.job_assignee_ref LIKE ?\n" + 
			"        )\n" + 
			"    GROUP BY state", new String[]{"2", BaseDbStore.settings.getUserUuid(), assignee});
		// accumulateStats adds to the counts, so the quote totals below are summed onto the job
		// totals.
		accumulateStats(stats1Cursor, slotStats);
		stats1Cursor.close();
		
		// The quote queries check the quote crew flag instead of the job crew flag.
		assignee = quoteAssigneeOnly ? BaseDbStore.settings.getUserUuid() : "%";

		Cursor stats2Cursor = getDatabase().rawQuery("SELECT count(*), state, quote_state\n" + 
				"    FROM (" + 
				"  SELECT DISTINCT s.activity_ref, s.state, s.substate, s.job_assignee_ref, a.quote_state\n" + 
				"            FROM Slot s JOIN Activity a\n" + 
				"            ON s.activity_ref = a.uuid" + 
				"            WHERE s.substate <> ?\n" + 
				"                AND  a.quote_state > -1" + 
				"                AND s.user_ref = ?\n" + 
				"                AND s.job_assignee_ref LIKE ?\n" + 
				"        )\n" + 
				"    GROUP BY state", new String[]{"2", BaseDbStore.settings.getUserUuid(), assignee});
		accumulateStats(stats2Cursor, slotStats);
		stats2Cursor.close();
		
		// The substate 16 counts use the same job and quote split and the same assignee rules as
		// the state counts.
		assignee = jobAssigneeOnly ? BaseDbStore.settings.getUserUuid() : "%";

		// SUBSTATE 16
		Cursor stats3Cursor = getDatabase().rawQuery("SELECT DISTINCT s.activity_ref\n" + 
				"            FROM Slot s JOIN Activity a\n" + 
				"            ON s.activity_ref = a.uuid" + 
				"            WHERE s.substate = ?\n" + 
				"                AND  (a.quote_state IS NULL OR a.quote_state = '')" + 
				"                AND s.user_ref = ?\n" + 
				"                AND s.job_assignee_ref LIKE ?\n", new String[]{"16", BaseDbStore.settings.getUserUuid(), assignee});
		// Each distinct activity_ref is one row, so the row count is the number of activities that
		// have a substate 16 slot.
		int substate16Count = stats3Cursor.getCount();
		stats3Cursor.close();
		
		assignee = quoteAssigneeOnly ? BaseDbStore.settings.getUserUuid() : "%";
		Cursor stats4Cursor = getDatabase().rawQuery("SELECT DISTINCT s.activity_ref\n" + 
				"            FROM Slot s JOIN Activity a\n" + 
				"            ON s.activity_ref = a.uuid" + 
				"            WHERE s.substate = ?\n" + 
				"                AND a.quote_state > -1" + 
				"                AND s.user_ref = ?\n" + 
                "                AND s.job_assignee_ref LIKE ?\n", new String[]{"16", BaseDbStore.settings.getUserUuid(), assignee});
		// Quote activities in substate 16 are added to the job count.
		substate16Count += stats4Cursor.getCount();
		stats4Cursor.close();


		// Added, not assigned, on top of the zero that the SlotStats constructor set.
		slotStats.substate16 += substate16Count;
        
        return slotStats;
	}
	
	/** 
	 * Adds the per-state counts of the cursor rows to the stats.
	 */
	private void accumulateStats(Cursor cursor, SlotStats slotStats)
	{
		// Reads rows until the cursor is exhausted; the caller still owns the cursor and closes
		// it.
		while (cursor.moveToNext())
		{
			int state = CursorUtils.getIntOrDefault(cursor, "state", 0);
			int count = CursorUtils.getIntOrDefault(cursor, "count(*)", 0);
			
			int quoteState = CursorUtils.getIntOrDefault(cursor, "quote_state", -1);
			
			// Rows whose state is not 1 to 4 are skipped. Each recognised state adds its count on
			// top of any earlier query's total.
			switch (state) 
        	{
            case 1:
            	slotStats.state1  += count;
            	break;
            case 2:
            	slotStats.state2 += count; 
            	break;
            case 3:
            	slotStats.state3 += count;
            	break;
            case 4:
            	slotStats.state4 += count;
            	break;
            }
		}
	}
	
	/**
	 * Per-state counts of distinct slot-and-job pairs matching the window and search, using the
	 * same joins and search columns as getSlotCursor. Each state found sets its count, and states
	 * absent from the result stay 0; substate16 is not filled here.
	 */
	public SlotStats getSlotStatsFromRows(int state, TimespanFilterSlots whereSlot, String search)
	{
		ArrayList<String> selectionArgs = new ArrayList<String>();
    	StringBuilder q = new StringBuilder();
		appendStatsColumns(q);
		appendFromClause(q);
		// A state of 0 is passed, so no state condition is added and every state can appear in its
		// own group.
		appendWhereClause(q, selectionArgs, 0, whereSlot, search);
		String[] selArgs = selectionArgs.toArray(new String[selectionArgs.size()]);
		
		// The GROUP BY comes after the whole WHERE clause, including any search groups, so each
		// state group counts only matching rows.
		q.append("\ngroup by slot_state");
		
		Cursor cursor = getDatabase().rawQuery(q.toString(), selArgs);
		
		SlotStats stats = new SlotStats();
		while (cursor.moveToNext())
		{
			// The column indexes come from the aliases slot_state and count given in
			// appendStatsColumns.
			int slotState = cursor.getInt(cursor.getColumnIndex("slot_state"));
			int count = cursor.getInt(cursor.getColumnIndex("count"));
			switch (slotState) 
        	{
            case 1: stats.state1 = count; break;
            case 2: stats.state2 = count; break;
            case 3: stats.state3 = count; break;
            case 4: stats.state4 = count; break;
            }
		}
		cursor.close();
		return stats;
	}
		
	/**
	 * Appends a UNION branch that lists unavailable time rows with the same columns, in the same
	 * order, as appendSlotColumns. It adds no placeholders, so the argument list built for the
	 * slot part still matches the whole query.
	 */
	protected void appendUnavailableTimeUnion(StringBuilder q, TimespanFilterSlots whereSlot, String search) 
	{
		// UNION also drops duplicate rows across both branches.
		q.append("\nUNION ");
		
        // The unavailable time rows get the same columns as the slot rows
        q.append("\nSELECT ");
        // The 100000 offset keeps these _id values apart from the Slot row ids used in the first
        // branch, as long as those ids stay below the offset.
        q.append("ut.rowid +100000 as _id");
        q.append(", ut.uuid as slot_uuid");
        q.append(", '' as slot_state");
        q.append(", '' as slot_sub_state");

        q.append(", utr.start as start_datetime");
        q.append(", date(utr.start,'unixepoch','localtime') as date");
        q.append(", utr.end as end_datetime");
        q.append(", 0 as timeslot_position");
        q.append(", 0 as timeslot_in_job");
        q.append(", '' as job_assignee_ref");
        q.append(", '' as user_ref");
        
        q.append(", '' as job_uuid");
        q.append(", '' as job_id");
        q.append(", ut.details as job_description");
        q.append(", '' as job_state");
        q.append(", '' as job_sub_state");
        q.append(", '' as owner");
        q.append(", '' as assignee_ref");
        q.append(", '' as action_log");
        q.append(", '' as job_custom_fields");
        q.append(", '' as quote_state");
        
        q.append(", '' as location_uuid");
        q.append(", '' as location_name");
        // Geo ordering sorts by postcode, locality, street_name and asset names. 'zzzzzzzzzz'
        // sorts after values starting with digits or capital letters, which tends to put these
        // rows after such slots on the same day.
        q.append(", 'zzzzzzzzzz' as street_name");
        q.append(", 'zzzzzzzzzz' as locality");
        q.append(", '' as region");
        q.append(", 'zzzzzzzzzz' as postcode");
        q.append(", '' as country");
        q.append(", '' as location_full_name");
        
        q.append(", '' as customer_name");
        
        q.append(", '' as contact_full_name");
        
        q.append(", '' as job_asset_uuid");
        q.append(", 'zzzzzzzzzz' as job_asset_name");
        q.append(", 'zzzzzzzzzz' as job_asset_area");
        q.append(", '' as job_asset_serial");
        
        q.append(", '' as acc_asset_uuid");
        q.append(", 'zzzzzzzzzz' as acc_asset_name");
        q.append(", 'zzzzzzzzzz' as acc_asset_area");
        q.append(", '' as acc_asset_serial");
 
        
        q.append(", '' as asset_count");
        
        // Only these ut_ columns hold real values; the slot branch leaves them empty.
        q.append(", uttype.name as ut_name");
        q.append(", uttype.icon as ut_icon");
        q.append(", uttype.colour as ut_color");
        q.append(", details as ut_details");
        q.append(", utr.uuid as ut_row_uuid"); // Union table: row uuid

        // Each UnavailableTimeRow is joined to its UnavailableTime and that entry's type, so rows
        // missing either link are left out.
        q.append("\nFROM");
        q.append("\nUnavailableTimeRow utr JOIN UnavailableTime ut ON utr.ut_ref = ut.uuid");
        q.append("\nJOIN UnavailableTimeType uttype ON ut.type_ref = uttype.uuid");

        DateTime date1 = null;
        DateTime date2 = null;

        // Same windows as appendWhereClause, but below they are tested as an overlap between the
        // row's start and end and the window.
        TimeZone tz = TimeZone.getDefault();
        DateTime todayDateTime = DateUtils.todayIn(tz);

        switch (whereSlot)
        {
            // All jobs including passed
            case ALL:
                // Do nothing
                break;

            case NEXT_WEEK:
                DateUtils.WeekCorners weekCorners1 = new DateUtils.WeekCorners(todayDateTime.plusDays(7));
                date1 = weekCorners1.getWeekStart();
                date2 = weekCorners1.getWeekEnd();
                break;

            case PREVIOUS_WEEK:
                DateUtils.WeekCorners weekCorners0 = new DateUtils.WeekCorners(todayDateTime.minusDays(7));
                date1 = weekCorners0.getWeekStart();
                date2 = weekCorners0.getWeekEnd();
                break;

            case THIS_WEEK:
                DateUtils.WeekCorners weekCornersx = new DateUtils.WeekCorners(todayDateTime);
                date1 = weekCornersx.getWeekStart();
                date2 = weekCornersx.getWeekEnd();
                break;

            case TODAY:
                DateTime now = DateUtils.startOfDayOrNow(todayDateTime);
                date1 = now;
                date2 = DateUtils.endOfDay(now);
                break;

            case PAST:
                date1 = DateUtils.fromEpochSeconds(1L);
                date2 = DateUtils.startOfDayOrNow(todayDateTime);
                break;

            default:
                Log.d("TimeSlotDbStore", "Unknown filter " + whereSlot);
                break;
        }

        // Tracks whether a WHERE has been written, so the search part knows whether to open one or
        // to join with AND.
        boolean qHasWhere = false;

        // If the filter is not All jobs then the dates are used
        if (date1 != null && date2 != null)
        {
            // Only the date test and the search below filter this branch; the user, state and
            // completed-jobs conditions of the slot branch do not apply.
            q.append("\nWHERE ");

            TimeZone localTimeZone = TimeZone.getDefault();
            TimeZone utcTimeZone = TimeZone.getTimeZone("UTC");

            String dateFromS = "" + DateUtils.toEpochSeconds(date1.changeTimeZone(localTimeZone, utcTimeZone));
            String dateToS = "" + DateUtils.toEpochSeconds(date2.changeTimeZone(localTimeZone, utcTimeZone));

            // The epoch-second bounds are written into the SQL as numbers, not bound, which keeps
            // the caller's argument list unchanged.
            q.append("\nstart_datetime <=" + dateToS + " AND end_datetime>= " + dateFromS + " ");
            qHasWhere = true;
        }

        /* Optional search query, every term has to match */
        if (!StringUtils.isBlank(search))
        {
            // With no date condition, the search terms open the WHERE themselves.
            if (!qHasWhere)
            {
                q.append("\nWHERE ");
            }

            // Every term must match, in ut_name or in ut_details, the same all-terms rule as the
            // slot search.
            String[] searchTerms = search.trim().split("\\s+");
            // The first term adds no AND when it opened the WHERE. Each later term, or every term
            // after a date condition, is prefixed with AND.
            boolean qHasWhere2 = qHasWhere;
            for (String term : searchTerms)
            {
                if (qHasWhere2) q.append(" AND ");

                // Quotes are doubled so the term stays inside the SQL string literal
                String escapedTerm = term.replace("'", "''");

                q.append("(");
                q.append("ut_name LIKE '%");
                q.append(escapedTerm);
                q.append("%'");

                q.append(" OR ut_details LIKE '%");
                q.append(escapedTerm);
                q.append("%'");

                q.append(")");

                qHasWhere2 = true;
            }


        }

	}
	
	/**
	 * Returns a cursor of slot rows with job, location, customer, contact and asset columns for
	 * the window and search, optionally merged with unavailable time rows. A state of 0 means all
	 * states. The caller owns the returned cursor and must close it.
	 */
	public Cursor getSlotCursor(int state, TimespanFilterSlots whereSlot, String search)
    {
        if (state < -1 || state > 5)
            throw new RuntimeException("JobDbStore::getJobs Invalid state: " + state);

		ArrayList<String> selectionArgs = new ArrayList<String>();
		StringBuilder q = new StringBuilder();
		appendSlotColumns(q);
		appendFromClause(q);
		appendWhereClause(q, selectionArgs, state, whereSlot, search);
		// Grouping by slot and job collapses the extra rows that the Accomplished join creates,
		// giving one row per slot and job.
		q.append("\ngroup by s.uuid, j.uuid");

		// Upcoming spans are listed ascending, past ones descending
		String order;
		// Upcoming windows sort oldest first, and past windows sort newest first.
		switch (whereSlot) 
		{
		case ALL:
			order = "ASC";
		break;
		case TODAY:
			order = "ASC";
		break;
		case NEXT_WEEK:
			order = "ASC";
		break;
		case THIS_WEEK:
			order = "ASC";
		break;
		case PREVIOUS_WEEK:
			order = "DESC";
		break;
		case PAST:
			order = "DESC";
		default:
            order = "DESC";
		break;
		}

		// Unavailable rows have no job state, so they are merged in only when the list is
		// unfiltered by state.
		if (settings.isUnavailableTime() && state == 0)
		{
			this.appendUnavailableTimeUnion(q, whereSlot, search);
		}
		
		// The ORDER BY is appended after the optional UNION, so it sorts the combined result by
		// output column names. Geo ordering groups by local day and then sorts by address and
		// asset names.
		q.append(settings.isGeoOrdering() ? " ORDER BY date " + order + ", postcode, locality, street_name, job_asset_name, job_asset_area, acc_asset_name, acc_asset_area" : " ORDER BY start_datetime " + order);
		String selectionArray[] = selectionArgs.toArray(new String[selectionArgs.size()]);
		
		// selectionArray holds only the arguments from appendWhereClause, because the union branch
		// added no placeholders.
		return getDatabase().rawQuery(q.toString(), selectionArray);
    }
	
}
