/*
 * Stores field jobs as rows of the Activity table and answers job lists, per-state counts and
 * customer slot lookups for the app. Most list reads go through queryJobs, which joins asset,
 * location and customer rows, can narrow by a scheduling window, and hides rows by substate and by
 * the completed-jobs display setting. Writes flatten a Job into a column map through buildValues,
 * and saves re-read the stored row to keep the auto-invoice flag and signature images. Creating,
 * copying or deleting a job also creates or removes its accomplished items, their binds and its
 * time slots through the shared FaDataStores stores.
 */
package com.ixsatra.app.data.db.stores;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.Log;

import com.ixsatra.app.Exceptions;
import com.ixsatra.app.FAApplication;
import com.ixsatra.app.R;
import com.ixsatra.app.data.db.CursorIterator;
import com.ixsatra.app.data.db.hugeCursor.SQLiteQueryBuilderFactory;
import com.ixsatra.app.data.interfaces.IAccomplishedDataStore;
import com.ixsatra.app.data.interfaces.IResultIterator;
import com.ixsatra.app.data.models.Accomplished;
import com.ixsatra.app.data.models.Asset;
import com.ixsatra.app.data.models.Bind;
import com.ixsatra.app.data.models.Contact;
import com.ixsatra.app.data.models.Customer;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.data.models.Location;
import com.ixsatra.app.data.models.Model;
import com.ixsatra.app.data.models.Task;
import com.ixsatra.app.data.models.TaskGroup;
import com.ixsatra.app.data.models.TimeSlot;
import com.ixsatra.app.utils.CrashReporting;
import com.ixsatra.app.utils.CursorUtils;
import com.ixsatra.app.utils.DateUtils;
import com.ixsatra.app.utils.OrderingPair;
import com.ixsatra.app.utils.SqlUtils;
import com.ixsatra.app.utils.StringUtils;
import com.ixsatra.app.utils.SyncMap;
import com.ixsatra.app.utils.TimeSlotProcessor;
import com.ixsatra.app.utils.Uuid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import hirondelle.date4j.DateTime;

public class JobDbStore extends BaseDbStore<Job> {

    /**
     * Thrown by addAssetToTask and addAssetToTaskGroup when a job that already has an asset_ref is
     * given another asset without a task or group. Both methods rethrow it, so the caller gets it
     * after the transaction has been rolled back.
     */
    public static class JobAlreadyHasTasklessAssetException extends Exception {
        public JobAlreadyHasTasklessAssetException(String message) {
            super(message);
        }
    }

    /**
     * Compiled once in the constructor as an UPDATE of auto_invoice keyed by uuid, and reused by
     * every setAutoInvoice call.
     */
    private SQLiteStatement autoInvoiceStatement;

    protected JobDbStore(SQLiteDatabase db) {
        super(db);
        autoInvoiceStatement = getDatabase().compileStatement(SqlUtils.buildUpdateSql(getTableName(), Arrays.asList(new String[]{"auto_invoice"}), "uuid=?"));
    }

    /**
     * Wraps the cursor from queryCursor in an iterator of Job models built from the qualified job
     * columns.
     */
    private CursorIterator<Job> queryIterator(String selection, DateTime fromTime, DateTime toTime, OrderingPair[] orderings) {
        return createIterator(queryCursor(selection, fromTime, toTime, orderings));
    }

    /**
     * Selects every job column through queryJobs without grouping, so the date join, substate
     * filter and completed-jobs setting all apply.
     */
    private Cursor queryCursor(String selection, DateTime fromTime, DateTime toTime, OrderingPair[] orderings) {
        return queryJobs(getColumns(), selection, fromTime, toTime, null, orderings);
    }

    /**
     * projection is the column list and selection is the WHERE text. When fromTime is non-null,
     * toTime must be non-null too.
     */
    private Cursor queryJobs(String[] projection, String selection, DateTime fromTime, DateTime toTime, String groupBy, OrderingPair[] orderings) {
        // i is the loop counter that adds the five from/to pairs below.
        int i;
        String sortOrder = null;
        // Builds the ORDER BY text, e.g. {scheduled_datetime ascending, state descending} becomes
        // "scheduled_datetime ASC,state DESC"; null orderings leave the sort to SQLite.
        if (orderings != null) {
            List<String> strings = new ArrayList();
            for (OrderingPair pair : orderings) {
                strings.add(pair.column + (pair.descending ? " DESC" : " ASC"));
            }
            sortOrder = TextUtils.join(",", strings);
        }
        List<String> selectionArgs = new ArrayList();
        String datesClause = "";
        if (fromTime != null) {
            // The bounds are taken as wall times in the device zone and shifted to UTC before
            // becoming epoch seconds; in a zone two hours ahead, a local 10:00 bound becomes 08:00
            // UTC.
            TimeZone fromTz = TimeZone.getDefault();
            TimeZone toTz = TimeZone.getTimeZone("UTC");
            String from = DateUtils.toEpochSeconds(fromTime.changeTimeZone(fromTz, toTz)) + "";
            String to = DateUtils.toEpochSeconds(toTime.changeTimeZone(fromTz, toTz)) + "";
            // One (from, to) pair per datetime column in the UNION below, five in all, added in
            // the same order as the placeholders.
            for (i = 0; i < 5; i++) {
                selectionArgs.add(from);
                selectionArgs.add(to);
            }
            // A job falls in the window if any one of its scheduled, started, completed, paused or
            // recent times lies in it; UNION removes duplicate ids, so a job matching on several
            // columns still appears once.
            datesClause = "JOIN (SELECT _id FROM Activity WHERE scheduled_datetime>=? AND scheduled_datetime<=? UNION SELECT _id FROM Activity WHERE started_datetime>=? AND started_datetime<=? UNION SELECT _id FROM Activity WHERE completed_datetime>=? AND completed_datetime<=? UNION SELECT _id FROM Activity WHERE paused_datetime>=? AND paused_datetime<=? UNION SELECT _id FROM Activity WHERE recent_datetime>=? AND recent_datetime<=?) jobs_ids ON (job._id=jobs_ids._id) ";
        }
        SQLiteQueryBuilder queryBuilder = getQueryBuilder();
        // The customer is taken from the asset's location when the job has an asset and from the
        // job's own location otherwise, so the job columns are qualified with "job." in getColumns
        // to keep shared names such as uuid apart.
        queryBuilder.setTables(queryBuilder.getTables() + datesClause + "LEFT JOIN Asset asset ON (job.asset_ref=asset.uuid) LEFT JOIN Location location ON (job.location_ref=location.uuid) LEFT JOIN Location assetLocation ON (asset.location_ref=assetLocation.uuid) LEFT JOIN Customer customer ON (customer.uuid = CASE      WHEN job.asset_ref <> 'NULL' THEN assetLocation.customer_ref     ELSE location.customer_ref END) ");
        // NOT binds looser than & in SQLite, so this drops every row whose substate has the 2 bit
        // set; substate 3 gives 3 & 2 = 2 and is hidden, while substate 1 gives 0 and is kept.
        queryBuilder.appendWhere("NOT substate & ?");
        selectionArgs.add("2");
        // With the NEVER setting, rows in state 4 are left out; other settings add no state
        // filter.
        switch (settings.getDisplayCompletedJobs()) {
            case NEVER:
                queryBuilder.appendWhere(" AND state<> ?");
                selectionArgs.add(String.valueOf(4));
                break;
            default:
                break;
        }
        // The selectionArgs order must match the placeholder order: the date pairs, then substate,
        // then the optional state. selection therefore must not contain '?' of its own.
        return queryBuilder.query(getDatabase(), projection, selection, selectionArgs.toArray(new String[selectionArgs.size()]), groupBy, getHaving(), sortOrder);
    }

    /**
     * Copies each accomplished item of source onto dest, keeping task, asset, assignee,
     * description, prices, attachments and custom fields, then copies every bind of the old item
     * onto the new one. dest must already be stored, since the copies refer to its uuid. Both
     * iterators are closed once they are exhausted.
     */
    private void copyAccomplishedAndBinds(Job source, Job dest) {

        FaDataStores faDataStores = FaDataStores.getInstance();
        IResultIterator<Accomplished> it = faDataStores.accomplishedStore.getAllForJob(source.getUuid(), IAccomplishedDataStore.AssetInfoMode.IGNORE);
        Accomplished an;
        while (it.hasNext()) {
            an = it.next();
            Model copy = faDataStores.accomplishedStore.createAccomplished(dest.getUuid(), an.getTaskRef(), an.getAssetRef(), an.getAssigneeRef(), false,
                    an.getDescription(), an.getUnitPrice(), an.getUnitCost(), an.getAttachments(), an.getCustomFields());
            IResultIterator<Bind> binds = faDataStores.bindStore.getBindsForItem(an.getUuid());
            while (binds.hasNext()) {
                Bind bind = binds.next();
                faDataStores.bindStore.createBind(copy.getUuid(), bind.getProductRef(), bind.getQuantity(), bind.getUnitPrice(), bind.getUnitCost(), bind.getCustomFields());
            }
            binds.close();
        }
        it.close();
    }

    private Map<String, Object> buildValues(String uuid, String owner, String assigneeRef, String locationRef, String contactRef, String assetRef, int state, int substate, String jobId, String description,
                                            long scheduledDatetime, JSONObject scheduledSlot, long startedDatetime, long pausedDatetime, long completedDatetime, long recentDatetime, String preSignatureBase64, String signatureBase64,
                                            int quoteState, String quoteRejectReason, String jobrefUuid, boolean sendQuote, boolean invoiced, boolean autoInvoice, JSONObject actionLog, JSONArray chargeableHours,
                                            boolean signatureTermsAccepted, String signeeName, boolean preSignatureTermsAccepted, String preSigneeName, String signatureAcceptanceText, String preSignatureAcceptanceText, boolean signatureTermsShown, boolean preSignatureTermsShown,
                                            JSONArray customFields, String preSignatureUrl, String signatureUrl) {

        // Keys are the Activity column names that insertRow and the base save write.
        Map<String, Object> values = new HashMap(35);
        values.put("uuid", uuid);
        values.put("owner", owner);
        values.put("assignee_ref", assigneeRef);
        values.put("location_ref", locationRef);
        values.put("contact_ref", contactRef);
        values.put("asset_ref", assetRef);
        values.put("state", state);
        values.put("substate", substate);
        values.put("job_id", jobId);
        values.put("description", description);
        values.put("send_quote", sendQuote);
        values.put("invoiced", invoiced);
        // For a job that is already stored, auto_invoice is taken from the stored row and the
        // model's value is ignored; only a new uuid uses the autoInvoice argument. setAutoInvoice
        // is the call that changes it for a stored job.
        if (get(uuid) != null) {
            values.put("auto_invoice", get(uuid).isAutoInvoice() ? true : false);
        } else {
            values.put("auto_invoice", autoInvoice);
        }
        // -1 stands for "no quote state" and is written as SQL NULL; insertJob passes -1 for plain
        // jobs and 0 for quotes.
        if (quoteState == -1) {
            values.put("quote_state", null);
        } else {
            values.put("quote_state", quoteState);
        }
        values.put("scheduled_datetime", scheduledDatetime);
        // When the model has no scheduled slots, a fresh default slot set for the current user is
        // built instead.
        values.put("scheduled_slots", scheduledSlot != null ? scheduledSlot.toString() : defaultScheduledSlots());
        values.put("started_datetime", startedDatetime);
        values.put("paused_datetime", pausedDatetime);
        values.put("completed_datetime", completedDatetime);
        values.put("recent_datetime", recentDatetime);
        values.put("pre_signature_base64", preSignatureBase64);
        values.put("pre_signature_url", preSignatureUrl);
        values.put("pre_signature_acceptance_text", preSignatureAcceptanceText);
        values.put("pre_signature_terms_accepted", preSignatureTermsAccepted);
        values.put("pre_signature_terms_shown", preSignatureTermsShown);
        values.put("pre_signee_name", preSigneeName);
        values.put("signature_base64", signatureBase64);
        values.put("signature_url", signatureUrl);
        values.put("signature_acceptance_text", signatureAcceptanceText);
        values.put("signature_terms_accepted", signatureTermsAccepted);
        values.put("signature_terms_shown", signatureTermsShown);
        values.put("signee_name", signeeName);
        values.put("quote_reject_reason", quoteRejectReason);
        values.put("jobref_uuid", jobrefUuid);
        // JSON values are stored as their text form; a null object stays NULL.
        values.put("action_log", actionLog != null ? actionLog.toString() : null);
        values.put("chargeable_hours", chargeableHours != null ? chargeableHours.toString() : null);
        values.put("custom_fields", customFields != null ? customFields.toString() : null);
        // pause_history_str is cleared on every insert and save that goes through this map.
        values.put("pause_history_str", null);
        return values;
    }

    /**
     * Counts jobs per state by grouping on state, so the cursor holds at most one row per state
     * value. A state above -1 limits the count to that state, and the window and visibility
     * filters of queryJobs apply as they do for lists.
     */
    private JobStats queryStats(int state, DateTime fromTimeUtc, DateTime toTimeUtc) {
        Cursor c = queryJobs(new String[]{"state", "count(*)"}, state > -1 ? "job.state=" + state : null, fromTimeUtc, toTimeUtc, "state", null);
        int draftCount = 0;
        int overdueCount = 0;
        int activeCount = 0;
        int completedCount = 0;
        int count = c.getCount();
        // Rows are read by position up to the cursor's count, so each moveToNext lands on a row;
        // states other than 1 to 4 are skipped.
        for (int i = 0; i < count; i++) {
            c.moveToNext();
            switch (CursorUtils.getIntOrDefault(c, "state", 0)) {
                case 1:
                    draftCount = CursorUtils.getIntOrDefault(c, "count(*)", 0);
                    break;
                case 2:
                    overdueCount = CursorUtils.getIntOrDefault(c, "count(*)", 0);
                    break;
                case 3:
                    completedCount = CursorUtils.getIntOrDefault(c, "count(*)", 0);
                    break;
                case 4:
                    activeCount = CursorUtils.getIntOrDefault(c, "count(*)", 0);
                    break;
                default:
                    break;
            }
        }
        c.close();
        return new JobStats(completedCount, overdueCount, draftCount, activeCount);
    }

    /**
     * -1 means any state; any other value becomes a job.state filter within the given window.
     */
    private IResultIterator<Job> queryIteratorByState(int state, DateTime fromTimeUtc, DateTime toTimeUtc, OrderingPair[] orderings) {
        return queryIterator(state > -1 ? "job.state=" + state : null, fromTimeUtc, toTimeUtc, orderings);
    }

    /**
     * Counts over all states, using the same window rules as getStatsByState.
     */
    public JobStats getStats(TimespanFilter filter) {
        return getStatsByState(-1, filter);
    }

    /**
     * Builds and inserts time slots for every job from its scheduled slot data. A failure on one
     * job is recorded and the loop moves on, so the other jobs still get their slots. The iterator
     * is closed after the last job.
     */
    public void saveAllTimeSlots() {
        IResultIterator<Job> iterator = iterateAll();
        while (iterator.hasNext()) {
            Job job = iterator.next();
            try {
                JSONObject slots = job.buildScheduledSlots(job);
                TimeSlotProcessor slotProcessor = new TimeSlotProcessor(job, slots);
                ArrayList<TimeSlot> slotArrayList = slotProcessor.buildSlots();
                BaseDbStore baseDbStore = FaDataStores.getInstance().timeSlotStore;
                for (TimeSlot slot : slotArrayList) {
                    baseDbStore.insertModel(slot);
                }
            } catch (Exception e) {
                CrashReporting.recordException(e);
            }
        }
        iterator.close();
    }

    /**
     * Filled on the first call to getColumns and reused after that.
     */
    private String[] qualifiedColumns;

    @Override
    protected String[] getColumns() {
        // Each base column is prefixed with the table alias, e.g. "state" becomes "job.state",
        // because the joined tables in queryJobs have columns of the same name.
        if (qualifiedColumns == null) {
            String[] columns = super.getColumns();
            qualifiedColumns = new String[columns.length];
            for (int i = 0; i < columns.length; i++) {
                qualifiedColumns[i] = "job." + columns[i];
            }
        }
        return qualifiedColumns;
    }

    /**
     * Writes only auto_invoice for the job with uuid jobRef, through the precompiled statement. It
     * returns true when at least one row changed, so an unknown uuid gives false.
     */
    public boolean setAutoInvoice(String jobRef, boolean invoiced) {
        Map<String, Object> columns = new HashMap(1);
        columns.put("auto_invoice", invoiced);
        Map<String, Integer> types = new HashMap(1);
        types.put("auto_invoice", 1);
        return updateByColumn(autoInvoiceStatement, types, columns, jobRef) > 0;
    }

    @Override
    public boolean saveWithFlag(Job model, boolean broadcast) {
        try {
            model.reloadActionLog();
            if (!broadcast) {
                retainUnchangedFields(model);
            }
            return super.saveWithFlag(model, broadcast);
        } catch (Exception e) {
            CrashReporting.recordException(e);
            return false;
        }
    }

    @Override
    protected Class<Job> getEntityClass() {
        return Job.class;
    }

    @Override
    protected SQLiteQueryBuilder createQueryBuilder() {

        SQLiteQueryBuilder queryBuilder = getQueryBuilder();
        switch (settings.getDisplayCompletedJobs()) {
            case NEVER:
                queryBuilder.appendWhere("state<>4");
                break;
            default:
                break;
        }
        return queryBuilder;
    }

    @Override
    protected SQLiteQueryBuilder getQueryBuilder() {

        SQLiteQueryBuilder queryBuilder = SQLiteQueryBuilderFactory.create();
        queryBuilder.setTables(getTableName() + " job ");
        return queryBuilder;
    }

    /**
     * Runs in one transaction: the asset takes the quantity as its area and the job's location and
     * contact, then is saved. With no task the asset becomes the job's own asset if the job has
     * none. With a task, the job/task/asset lookup must return an accomplished item, otherwise the
     * result is false. Only a true result commits, so a false result also rolls back the asset
     * save.
     */
    public boolean addAssetToTask(Job job, Asset asset, Task task, String quantity) throws JobAlreadyHasTasklessAssetException {
        boolean result;
        SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        try {
            asset.setArea(quantity);
            asset.setLocationRef(job.getLocationRef());
            asset.setContactRef(job.getContactRef());
            result = FaDataStores.getInstance().assetStore.save(asset) & true;
            // A null task means the asset belongs to the job itself rather than to one of its
            // tasks.
            if (task == null) {
                if (StringUtils.isBlank(job.getAssetRef())) {
                    job.setAssetRef(asset.getUuid());
                    result &= saveWithFlag(job, true);
                } else {
                    throw new JobAlreadyHasTasklessAssetException("Cannot add a taskless asset to a job that already has one!");
                }
            } else if (FaDataStores.getInstance().accomplishedStore.getForJobTaskAsset(job, task, asset) == null) {
                result = false;
            }
            if (result) {
                db.setTransactionSuccessful();
            }
            return result;
        } catch (JobAlreadyHasTasklessAssetException e) {
            throw e;
        } catch (Throwable e2) {
            CrashReporting.recordException(e2);
            return false;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Same steps as addAssetToTask, but a non-null group is instantiated on the job for the new
     * asset, and the result of that call is not checked. The transaction commits when the asset
     * save and, for a taskless asset, the job save succeed.
     */
    public boolean addAssetToTaskGroup(Job job, Asset asset, TaskGroup group, String quantity) throws JobAlreadyHasTasklessAssetException {
        boolean result;
        SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        try {
            asset.setArea(quantity);
            asset.setLocationRef(job.getLocationRef());
            asset.setContactRef(job.getContactRef());
            result = FaDataStores.getInstance().assetStore.save(asset);
            if (group == null) {
                if (StringUtils.isBlank(job.getAssetRef())) {
                    job.setAssetRef(asset.getUuid());
                    result &= saveWithFlag(job, true);
                } else {
                    throw new JobAlreadyHasTasklessAssetException("Cannot add a taskless asset to a job that already has one!");
                }
            } else {
                FaDataStores.getInstance().taskGroupStore.instantiateTaskGroup(group, job, asset.getUuid());
            }
            if (result) {
                db.setTransactionSuccessful();
            }
            return result;
        } catch (JobAlreadyHasTasklessAssetException e2) {
            throw e2;
        } catch (Throwable e) {
            CrashReporting.recordException(e);
            return false;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Builds {"base": {}, "current": {<new uuid>: {"duration": 0, "datetime": <now in epoch
     * seconds>, "users": [<current user uuid>]}}}. A JSON error is recorded and null is returned.
     */
    public JSONObject defaultScheduledSlots() {
        try {
            JSONObject scheduledSlots = new JSONObject();
            scheduledSlots.put("base", new JSONObject());
            JSONObject current = new JSONObject();
            JSONObject members = new JSONObject();
            members.put("duration", 0);
            // Milliseconds divided by 1000 gives epoch seconds, e.g. 1500000000123 ms becomes
            // 1500000000.
            members.put("datetime", Calendar.getInstance().getTime().getTime() / 1000);
            JSONArray users = new JSONArray();
            users.put(FAApplication.getSettings().getUserUuid());
            members.put("users", users);
            current.put(Uuid.generate(), members);
            scheduledSlots.put("current", current);
            return scheduledSlots;
        } catch (Exception e) {
            CrashReporting.recordException(e);
            return null;
        }
    }

    /**
     * Decides the base64 signature images before a save without broadcast, using the stored row.
     * If the URL is blank or unchanged, a blank base64 is filled from the stored row; if the URL
     * differs from the stored one, the base64 is cleared. For example, a model with a new
     * signature URL and an old base64 is saved with base64 null.
     */
    protected void retainUnchangedFields(Job model) {

        if (model == null) {
            return;
        }
        Job dbJob = get(model.getUuid());
        if (StringUtils.isBlank(model.getPreSignatureUrl()) || model.getPreSignatureUrl().equals(dbJob.getPreSignatureUrl())) {
            if (StringUtils.isBlank(model.getPreSignatureBase64())) {
                model.setPreSignatureBase64(dbJob.getPreSignatureBase64());
            }
        } else {
            model.setPreSignatureBase64(null);
        }
        if (StringUtils.isBlank(model.getSignatureUrl()) || model.getSignatureUrl().equals(dbJob.getSignatureUrl())) {
            if (StringUtils.isBlank(model.getSignatureBase64())) {
                model.setSignatureBase64(dbJob.getSignatureBase64());
            }
        } else {
            model.setSignatureBase64(null);
        }
    }

    /**
     * Creates a quote (isQuote true) at the same location, contact, asset and scheduled date, with
     * quote state 0 and the origin's acceptance texts, assignee and custom fields. It is saved
     * without broadcast before its slots are refreshed and the origin's accomplished items and
     * binds are copied. Slot failures are recorded and do not stop the copy.
     */
    public Job duplicateJob(Job origin) throws Exceptions.CrewMemberCantBeAddedException {
        Job job = createJob(origin.getLocationRef(), origin.getContactRef(), origin.getAssetRef(), origin.getScheduledDate(), true);
        job.setDescription(origin.getDescription());
        job.setQuoteState(0);
        job.addCrewMemberAt(origin.getAssigneeRef(), DateUtils.today());
        job.setAssigneeRef(origin.getAssigneeRef());
        job.setSignatureAcceptanceText(origin.getSignatureAcceptanceText());
        job.setPreSignatureAcceptanceText(origin.getPreSignatureAcceptanceText());
        job.setCustomFields(origin.getCustomFields());
        try {
            job.createDefaultScheduledSlots();
        } catch (Exception e) {
            CrashReporting.recordException(e);
        }
        saveWithFlag(job, false);
        try {
            job.refreshScheduledSlots();
        } catch (Exception e) {
            CrashReporting.recordException(e);
        }
        copyAccomplishedAndBinds(origin, job);
        return job;
    }

    /**
     * Cursor from queryByCustomer wrapped as a Job iterator; the caller closes it.
     */
    public IResultIterator<Job> getByCustomer(Customer customer) {
        Cursor c = queryByCustomer(customer);

        return createIterator(c);
    }

    /**
     * Creates a non-quote job at the origin's location, contact, asset and date, takes the
     * acceptance texts from the job settings instead of the origin, and copies items and binds.
     * The origin is then linked to the new job through jobref_uuid and saved again, so both rows
     * are written.
     */
    public Job copyJob(Job origin) throws Exceptions.CrewMemberCantBeAddedException {
        Job job = createJob(origin.getLocationRef(), origin.getContactRef(), origin.getAssetRef(), origin.getScheduledDate(), false);
        job.setDescription(origin.getDescription());
        job.addCrewMemberAt(origin.getAssigneeRef(), DateUtils.today());
        job.setAssigneeRef(origin.getAssigneeRef());
        job.setSignatureAcceptanceText(getSettings().getJobSignatureAcceptanceText());
        job.setPreSignatureAcceptanceText(getSettings().getJobPreSignatureAcceptanceText());
        job.setCustomFields(origin.getCustomFields());
        try {
            job.createDefaultScheduledSlots();
        } catch (Exception e) {
            CrashReporting.recordException(e);
        }
        save(job);
        copyAccomplishedAndBinds(origin, job);
        origin.setJobrefUuid(job.getUuid());
        save(origin);
        return job;
    }

    /**
     * The job takes the asset's location and contact and has no scheduled date, so insertJob
     * schedules it for today.
     */
    public Job createForAsset(Asset asset, boolean isQuote) {
        return createJob(asset.getLocationRef(), asset.getContactRef(), asset.getUuid(), null, isQuote);
    }


    /**
     * Every visible job, oldest scheduled first, through queryJobs without a date window.
     */
    @Override
    public IResultIterator<Job> getAll() {
        return queryIterator(null, null, null, new OrderingPair[]{new OrderingPair("scheduled_datetime", false)});
    }

    /**
     * A null contact is allowed and gives a job with no contact_ref.
     */
    public Job createForLocation(Location location, Contact contact, boolean isQuote) {
        return createJob(location.getUuid(), contact != null ? contact.getUuid() : null, null, null, isQuote);
    }

    /**
     * The description defaults to the localized "estimate" text for quotes and "job" text
     * otherwise.
     */
    public Job createJob(String locationRef, String contactRef, String assetRef, DateTime scheduledDatetime, boolean isQuote) {

        return createJobWithDescription(
                locationRef,
                contactRef,
                assetRef,
                scheduledDatetime,
                isQuote,
                FAApplication.getAppContext().getString(isQuote ? R.string.estimate : R.string.job));
    }

    /**
     * Inserts under a new uuid, owned by the current owner and assigned to the current user, with
     * no custom fields.
     */
    public Job createJobWithDescription(String locationRef, String contactRef, String assetRef, DateTime scheduledDatetime,
                                        boolean isQuote, String description) {
        return insertJob(generateUuid(),getOwnerId(), getSettings().getUserUuid(), new JSONArray(), locationRef, contactRef, assetRef, scheduledDatetime, isQuote, description);
    }

    /**
     * Inserts a new job row and returns it read back from the database, or null when the insert
     * gives no row id. The acceptance texts come from the quote or job settings depending on
     * isQuote. A null date means today, and that same time also becomes recent_datetime.
     */
    public Job insertJob(String uuid, String owner, String assignee, JSONArray customFields, String locationRef, String contactRef, String assetRef, DateTime scheduledDatetime, boolean isQuote,
                         String description) {

        String signatureAcceptanceText;
        String preSignatureAcceptanceText;

        if (isQuote) {
            signatureAcceptanceText = getSettings().getQuoteSignatureAcceptanceText();
            preSignatureAcceptanceText = getSettings().getQuotePreSignatureAcceptanceText();
        } else {
            signatureAcceptanceText = getSettings().getJobSignatureAcceptanceText();
            preSignatureAcceptanceText = getSettings().getJobPreSignatureAcceptanceText();
        }
        DateTime scheduledTime = scheduledDatetime == null ? DateUtils.today() : scheduledDatetime;

        // Arguments are positional against buildValues: state 1, substate 0, the local job id until
        // the server gives one, quote_state 0 for quotes or -1 for jobs, and both terms-shown flags set to true.
        long rowId = insertRow(
                buildValues(
                        uuid,
                        owner,
                        assignee,
                        locationRef,
                        contactRef,
                        assetRef,
                        1,
                        0,
                        FAApplication.getAppContext().getString(R.string.job_unsynced_id),
                        description,
                        DateUtils.toEpochSeconds(scheduledTime),
                        null,
                        0,
                        0,
                        0,
                        DateUtils.toEpochSeconds(scheduledTime),
                        null,
                        null,
                        isQuote ? 0 : -1,
                        null,
                        null,
                        false,
                        false,
                        false,
                        null,
                        null,
                        false,
                        null,
                        false,
                        null,
                        signatureAcceptanceText,
                        preSignatureAcceptanceText, true, true, customFields, null, null));

        // Only a stored row is marked as created for sync, and get(uuid) returns the row as
        // stored, including defaults filled in by buildValues.
        if (rowId > 0) {

            SyncMap.markCreated(uuid, getTableName());
            return get(uuid);
        }
        return null;
    }

    @Override
    protected Map<String, Object> getValues(Job model) {

        return buildValues(
                model.getUuid(),
                model.getOwner(),
                model.getAssigneeRef(),
                model.getLocationRef(),
                model.getContactRef(),
                model.getAssetRef(),
                model.getState(),
                model.getSubstate(),
                model.getJobId(),
                model.getDescription(),
                model.getEffectiveScheduledTime(),
                model.getScheduledSlots(),
                model.getStartedDatetime(),
                model.getPausedDatetime(),
                model.getCompletedDatetime(),
                model.getRecentDatetime(),
                model.getPreSignatureBase64(),
                model.getSignatureBase64(),
                model.getQuoteState(),
                model.getQuoteRejectReason(),
                model.getJobrefUuid(),
                model.isSendQuote(),
                model.isInvoiced(),
                model.isAutoInvoice(),
                model.getActionLog(),
                model.getChargeableHours(),
                model.isSignatureTermsAccepted(),
                model.getSigneeName(),
                model.isPreSignatureTermsAccepted(),
                model.getPreSigneeName(),
                model.getSignatureAcceptanceText(),
                model.getPreSignatureAcceptanceText(),
                model.isSignatureTermsShown(),
                model.isPreSignatureTermsShown(),
                model.getCustomFields(),
                model.getPreSignatureUrl(),
                model.getSignatureUrl());
    }

    /**
     * Returns the first visible job whose job_id equals jobId, or null when none matches. The
     * value is escaped into the selection because queryJobs keeps placeholders for its own
     * arguments.
     */
    public Job findByJobId(String jobId) {
        Cursor cursor = queryCursor("job.job_id=" + DatabaseUtils.sqlEscapeString(jobId), null, null, null);
        Job job = null;
        if (cursor.moveToFirst()) {
            job = new Job(cursor);
        }
        cursor.close();
        return job;
    }

    /**
     * Jobs for the contact's uuid, oldest scheduled first, with the visibility filters of
     * queryJobs.
     */
    public IResultIterator<Job> getByContact(Contact contact) {
        return queryIterator("job.contact_ref='" + contact.getUuid() + "'", null, null, new OrderingPair[]{new OrderingPair("scheduled_datetime", false)});
    }

    /**
     * Jobs at the location's uuid, oldest scheduled first, with the visibility filters of
     * queryJobs.
     */
    public IResultIterator<Job> getByLocation(Location location) {
        return queryIterator("job.location_ref='" + location.getUuid() + "'", null, null, new OrderingPair[]{new OrderingPair("scheduled_datetime", false)});
    }

    /**
     * Matches jobs whose location or contact belongs to the customer; both placeholders take the
     * customer uuid. The caller owns and must close the returned cursor.
     */
    public Cursor queryByCustomer(Customer customer) {
        String[] args = new String[]{customer.getUuid(), customer.getUuid()};
        SQLiteQueryBuilder query = createQueryBuilder();
        String selection = "location_ref IN (SELECT uuid FROM Location WHERE customer_ref=?) OR contact_ref IN (SELECT uuid FROM Contact WHERE customer_ref=?)";
        return query.query(getDatabase(), getColumns(), selection, args, getGroupBy(), getHaving(), getOrderBy());
    }

    /**
     * Returns one row per time slot of the current user, joined with the slot's job, its location
     * and that location's customer. The joins are inner joins, so a slot whose job has no location
     * or customer is left out. The caller closes the cursor.
     */
    public Cursor queryCustomerSlotsForUser() {
        SQLiteDatabase db = getDatabase();
        String query = "SELECT job._id, job.job_id , job.uuid, job.state, slot.uuid as slot_uuid, slot.start_datetime, slot.timeslot_position, slot.user_ref, loc.uuid as loc_uuid, customer.name, loc.street_name, loc.locality, loc.region, loc.postcode, loc.country, loc.use_lat_lng, loc.lat, loc.lng FROM Activity as job JOIN Slot as slot JOIN Location as loc JOIN Customer as customer WHERE job.uuid = slot.activity_ref AND job.location_ref = loc.uuid AND loc.customer_ref = customer.uuid AND slot.user_ref = ?";
        String[] args = new String[]{FAApplication.getSettings().getUserUuid()};
        return db.rawQuery(query, args);


    }
    /**
     * All jobs through the plain builder, so rows with the substate 2 bit are included;
     * saveAllTimeSlots relies on this.
     */
    public IResultIterator<Job> iterateAll() {
        return createIterator(queryAll());
    }

    public Cursor queryAll() {
        return createQueryBuilder().query(getDatabase(), getColumns(), null /*selection*/,
                null /*selection args*/, getGroupBy(), getHaving(), getOrderBy());
    }

    /**
     * state ranges from -1 to 5, where -1 means any state; other values throw. Each filter is
     * turned into a window in the device zone: TODAY from the start to the end of the day, the
     * week filters around the day seven days back, today or seven days ahead, and PAST from epoch
     * 0 until now. ALL uses no window. An unhandled filter is logged and null returned.
     */
    public IResultIterator<Job> getJobs(int state, JobDbStore.TimespanFilter timespanFilter, OrderingPair[] orderings) {
        if (state < -1 || state > 5) {
            throw new RuntimeException("JobDbStore::getJobs Invalid state: " + state);
        }
        DateTime today = DateUtils.todayIn(TimeZone.getDefault());
        String stateCriteria;
        switch (timespanFilter) {
            case ALL:
                stateCriteria = state > -1 ? "job.state=" + state : null;
                return queryIterator(stateCriteria, null, null, orderings);
            case TODAY:
                DateTime startOfDay = DateUtils.startOfDayOrNow(today);
                DateTime endOfDay = DateUtils.endOfDay(startOfDay);
                return queryIteratorByState(state, startOfDay, endOfDay, orderings);
            case PREVIOUS_WEEK:
                DateUtils.WeekCorners weekCorners = new DateUtils.WeekCorners(today.minusDays(Integer.valueOf(7)));
                return queryIteratorByState(state, weekCorners.getWeekStart(), weekCorners.getWeekEnd(), orderings);
            case NEXT_WEEK:
                weekCorners = new DateUtils.WeekCorners(today.plusDays(Integer.valueOf(7)));
                return queryIteratorByState(state, weekCorners.getWeekStart(), weekCorners.getWeekEnd(), orderings);
            case THIS_WEEK:
                weekCorners = new DateUtils.WeekCorners(today);
                return queryIteratorByState(state, weekCorners.getWeekStart(), weekCorners.getWeekEnd(), orderings);
            case PAST:
                DateTime fromTime = DateTime.forInstant(0L, TimeZone.getDefault());
                DateTime toTime = DateTime.now(TimeZone.getDefault());
                return queryIteratorByState(state, fromTime, toTime, orderings);
            default:
                Log.d("JobDbStore", "Unknown filter " + timespanFilter);
                return null;
        }
    }

    /**
     * Same as getJobs with state -1, so jobs of any state are returned.
     */
    public IResultIterator<Job> getJobsByFilter(JobDbStore.TimespanFilter timespanFilter, OrderingPair[] orderings) {
        return getJobs(-1, timespanFilter, orderings);
    }

    /**
     * Removes the time slots whose job is no longer stored. deleteByUuid takes a job's slots with
     * it; slots without a job (unavailable time) stay.
     */
    public void cleanup() {
        // Slots with an empty activity_ref are excluded, so only slots that point to a job uuid
        // absent from Activity are deleted.
        getDatabase().delete(FaDataStores.getInstance().timeSlotStore.getTableName(),
                "activity_ref <> '' AND activity_ref NOT IN (SELECT uuid FROM " + getTableName() + ")", null);
    }

    @Override
    public boolean deleteByUuid(String uuid, boolean broadcast) {

        FaDataStores faDataStores = FaDataStores.getInstance();
        IResultIterator<Accomplished> it = faDataStores.accomplishedStore.getAllForJob(uuid, IAccomplishedDataStore.AssetInfoMode.IGNORE);
        Accomplished a;
        while (it.hasNext()) {
            a = it.next();
            IResultIterator<Bind> bindIt = faDataStores.bindStore.getBindsForItem(a.getUuid());
            while (bindIt.hasNext()) {
                faDataStores.bindStore.deleteModel(bindIt.next(), broadcast);
            }
            bindIt.close();
            faDataStores.accomplishedStore.deleteModel(a, broadcast);
        }
        it.close();
        faDataStores.timeSlotStore.deleteByActivity(uuid);
        return super.deleteByUuid(uuid, broadcast);
    }

    @Override
    protected JSONArray getChangedFields(Job model) {

        JSONArray changedFields = new JSONArray();

        if (model != null) {
            Job dbJob = get(model.getUuid());
            if (dbJob != null && dbJob.getDescription() != null && model.getDescription() != null
                    && !dbJob.getDescription().equals(model.getDescription())) {
                changedFields.put("description");
            }
        }
        return changedFields;
    }

    /**
     * Same state range and windows as getJobs; PAST has no case here, so it is logged and null
     * returned.
     */
    public JobStats getStatsByState(int state, JobDbStore.TimespanFilter timespanFilter) {
        if (state < -1 || state > 5) {
            throw new RuntimeException("JobDbStore::getStats Invalid state: " + state);
        }
        DateTime today = DateUtils.todayIn(TimeZone.getDefault());
        switch (timespanFilter) {
            case ALL:

                return queryStats(state, null, null);
            case TODAY:
                DateTime startOfDay = DateUtils.startOfDayOrNow(today);
                DateTime endOfDay = DateUtils.endOfDay(startOfDay);
                return queryStats(state, startOfDay, endOfDay);
            case PREVIOUS_WEEK:
                DateUtils.WeekCorners weekCorners = new DateUtils.WeekCorners(today.minusDays(Integer.valueOf(7)));
                return queryStats(state, weekCorners.getWeekStart(), weekCorners.getWeekEnd());
            case NEXT_WEEK:
                weekCorners = new DateUtils.WeekCorners(today.plusDays(Integer.valueOf(7)));
                return queryStats(state, weekCorners.getWeekStart(), weekCorners.getWeekEnd());
            case THIS_WEEK:
                weekCorners = new DateUtils.WeekCorners(today);
                return queryStats(state, weekCorners.getWeekStart(), weekCorners.getWeekEnd());
            default:
                Log.d("JobDbStore", "Unknown filter " + timespanFilter);
                return null;

        }
    }

    public class JobStats {
        public JobStats(int completed, int completedOnSchedule, int invoiced, int lost) {
        }
    }

    /**
     * Names the time windows accepted by getJobs and getStatsByState.
     */
    public enum TimespanFilter {
        ALL,
        TODAY,
        PREVIOUS_WEEK,
        NEXT_WEEK,
        THIS_WEEK,
        PAST
    }

    /**
     * Jobs share the Activity table, which the raw SQL in this class and the slots' activity_ref
     * also refer to.
     */
    @Override
    public String getTableName() {
        return "Activity";
    }


}
