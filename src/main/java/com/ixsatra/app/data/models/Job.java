/*
 * Models a job or quote: references to contact, location, asset and assignee, scheduling,
 * signatures, quote and invoice flags, labor lines and custom fields, with state derived from a
 * per-user JSON action log. A Job can be built from a Parcel, a database Cursor or a server JSON
 * object, and it is written back through toJsonFull and writeToParcel. The Parcel constructor and
 * writeToParcel use one shared field order. Crew operations (add, start, pause, travel, complete,
 * decline, remove, edit) all append entries through logAction, directly or through addAction,
 * which then calls reloadActionLog. After construction, state, substate and the started, paused,
 * completed and recent timestamps change only in that call. Crew queries rebuild the crew map from
 * the action log through ActionLogProcessor on every call, and refreshScheduledSlots rewrites this
 * job's rows in the time slot store.
 */
package com.ixsatra.app.data.models;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.ixsatra.app.R;
import com.ixsatra.app.Exceptions;
import com.ixsatra.app.FAApplication;
import com.ixsatra.app.data.Selected;
import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.data.db.stores.JobDbStore;
import com.ixsatra.app.data.interfaces.IAccomplishedDataStore;
import com.ixsatra.app.data.interfaces.IResultIterator;
import com.ixsatra.app.data.stores.AssetStoreFactory;
import com.ixsatra.app.data.stores.ContactStoreFactory;
import com.ixsatra.app.data.stores.LocationStoreFactory;
import com.ixsatra.app.data.stores.UserStoreFactory;
import com.ixsatra.app.tracking.LocationTrackingService;
import com.ixsatra.app.ui.cells.JobListHeaderCell;
import com.ixsatra.app.utils.ActionLogProcessor;
import com.ixsatra.app.utils.ChargeableHour;
import com.ixsatra.app.utils.CrashReporting;
import com.ixsatra.app.utils.CrewMember;
import com.ixsatra.app.utils.CursorUtils;
import com.ixsatra.app.utils.CustomFieldUtils;
import com.ixsatra.app.utils.DateUtils;
import com.ixsatra.app.utils.Events;
import com.ixsatra.app.utils.FAWorkflowPermissions;
import com.ixsatra.app.utils.ImageUtils;
import com.ixsatra.app.utils.JsonUtils;
import com.ixsatra.app.utils.LaborLine;
import com.ixsatra.app.utils.LocationUtils;
import com.ixsatra.app.utils.LogentriesUtils;
import com.ixsatra.app.utils.OrderingPair;
import com.ixsatra.app.utils.ParcelUtils;
import com.ixsatra.app.utils.SentryUtils;
import com.ixsatra.app.utils.StringUtils;
import com.ixsatra.app.utils.SyncUtils;
import com.ixsatra.app.utils.TimeSlotProcessor;
import com.ixsatra.app.utils.Uuid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import hirondelle.date4j.DateTime;

/**
 * Job plugs into the location utilities through getLocation, which resolves locationRef through a
 * location store. The uuid, owner, dirty and customFields fields it reads and writes come from
 * OwnedModel.
 */
public class Job extends OwnedModel implements LocationUtils.Locatable {

    /**
     * Null-tolerant uuid lookup: a null job gives null instead of throwing.
     */
    public static String uuidOf(Job job) {
        return job == null ? null : job.getUuid();
    }

    private String contactRef; // User Ref of contact.
    private String locationRef; // Related Location Model UUID
    private String assetRef; // Related Asset Model UUID

    private String assigneeRef; // User Ref of assigned user.
    private String jobId; // Job Id from job.job_id.

    /**
     * Times in epoch seconds, since they are read through DateUtils.fromEpochSeconds. A
     * scheduledDatetime of 0 means unscheduled, and toJsonFull then leaves the key out. The other
     * four are filled by reloadActionLog from the ActionLogProcessor result, or read as stored by
     * the Parcel and Cursor constructors.
     */
    private long scheduledDatetime;
    private long startedDatetime;
    private long pausedDatetime;
    private long completedDatetime;
    private long recentDatetime;

    /**
     * Starts as an empty string, but the Cursor and JSON constructors and canImport can set it to
     * null.
     */
    private String description = "";

    /**
     * State codes used by the predicates below: 1 not started, 2 paused, 3 active, 4 completed.
     * substate is a bit set, and isSubstateFlagged tests its bit of value 2.
     */
    private int state = 1;
    private int substate = 0;

    /**
     * Customer signature, kept as base64 image data, as a URL, or both. hasSignature is true when
     * either one is non-blank.
     */
    private String signatureBase64;
    private String signatureUrl;
    private String signatureAcceptanceText;
    private boolean signatureTermsAccepted;
    private boolean signatureTermsShown;
    private String signeeName;

    /**
     * Pre-signature fields mirror the signature fields one for one, with their own bitmap helpers.
     */
    private String preSignatureBase64;
    private String preSignatureUrl;
    private String preSignatureAcceptanceText;
    private boolean preSignatureTermsAccepted;
    private boolean preSignatureTermsShown;
    private String preSigneeName;

    /**
     * -1 means the record is not a quote. isQuote tests quoteState > -1, and getTypeName then
     * switches between "Quote" and "Job".
     */
    private int quoteState;
    private String quoteRejectReason;
    private String jobrefUuid;
    private boolean sendQuote;
    private boolean invoiced;
    private boolean autoInvoice;
    /**
     * Read only by the Cursor constructor. toJsonFull sends it only when location tracking is on
     * and the value is non-null.
     */
    private String pauseHistoryStr;

    /**
     * actionLog maps a crew member's user uuid to a JSONArray of entries such as {ts, who, what,
     * lat, lng, ...detail}. chargeableHours is an array of {user_ref, labor_lines:[...]}.
     * scheduledSlots has the shape {"base":{...}, "current":{slotId:{duration, datetime,
     * users:[...]}}}.
     */
    private JSONObject actionLog;
    private JSONArray chargeableHours;
    private JSONObject scheduledSlots;

    /**
     * Actions in this list get the device's latitude and longitude stored in their log entry. For
     * other actions logAction stores no position.
     */
    private static List<String> TIMELINE_ACTIONS = Arrays.asList("start", "pause", "complete", "begin_travel", "end_travel");

    /**
     * Parcelable factory that hands the Parcel to the private constructor, which reads the fields
     * in writeToParcel's order.
     */
    public final static Parcelable.Creator<Job> CREATOR = new Parcelable.Creator<Job>() {

        @Override
        public Job createFromParcel(Parcel source) {
            return new Job(source);
        }

        @Override
        public Job[] newArray(int length) {
            return new Job[length];
        }

    };

    /**
     * Reads fields in exactly the order writeToParcel writes them. Adding, removing or reordering
     * a field on one side only shifts every later read. This constructor does not rerun the action
     * log, so state and timestamps are taken from the parcel as written.
     */
    private Job(Parcel src) {
        super();
        uuid = ParcelUtils.readString(src);

        owner = ParcelUtils.readString(src);
        assigneeRef = ParcelUtils.readString(src);
        contactRef = ParcelUtils.readString(src);
        locationRef = ParcelUtils.readString(src);
        assetRef = ParcelUtils.readString(src);
        jobId = ParcelUtils.readString(src);

        scheduledDatetime = ParcelUtils.readPrimitiveLong(src);
        scheduledSlots = ParcelUtils.readJsonObject(src);
        startedDatetime = ParcelUtils.readPrimitiveLong(src);
        pausedDatetime = ParcelUtils.readPrimitiveLong(src);
        completedDatetime = ParcelUtils.readPrimitiveLong(src);

        recentDatetime = ParcelUtils.readPrimitiveLong(src);
        description = ParcelUtils.readString(src);

        state = ParcelUtils.readInt(src);
        substate = ParcelUtils.readInt(src);
        signatureBase64 = ParcelUtils.readString(src);
        signatureUrl = ParcelUtils.readString(src);
        signatureAcceptanceText = ParcelUtils.readString(src);
        signatureTermsAccepted = ParcelUtils.readBoolean(src);
        signatureTermsShown = ParcelUtils.readBoolean(src);
        signeeName = ParcelUtils.readString(src);
        preSignatureBase64 = ParcelUtils.readString(src);
        preSignatureUrl = ParcelUtils.readString(src);
        preSignatureAcceptanceText = ParcelUtils.readString(src);
        preSignatureTermsAccepted = ParcelUtils.readBoolean(src);
        preSignatureTermsShown = ParcelUtils.readBoolean(src);
        preSigneeName = ParcelUtils.readString(src);
        quoteState = ParcelUtils.readInt(src);
        quoteRejectReason = ParcelUtils.readString(src);
        jobrefUuid = ParcelUtils.readString(src);
        sendQuote = ParcelUtils.readBoolean(src);
        invoiced = ParcelUtils.readBoolean(src);
        autoInvoice = ParcelUtils.readBoolean(src);
        actionLog = ParcelUtils.readJsonObject(src);
        chargeableHours = ParcelUtils.readJsonArray(src);
        customFields = ParcelUtils.readJsonArray(src);
        dirty = ParcelUtils.readBoolean(src);
    }

    /**
     * Builds a job from a stored row. Missing numeric columns fall back to 0, state to 1 and
     * quote_state to -1. Missing JSON columns become empty objects or arrays. State is taken from
     * the stored columns, and neither the action log nor the slots are reprocessed.
     */
    public Job(Cursor src) {
        super();
        uuid = CursorUtils.getString(src, "uuid");

        owner = CursorUtils.getString(src, "owner");
        contactRef = CursorUtils.getString(src, "contact_ref");
        locationRef = CursorUtils.getString(src, "location_ref");
        assetRef = CursorUtils.getString(src, "asset_ref");
        assigneeRef = CursorUtils.getString(src, "assignee_ref");
        jobId = CursorUtils.getString(src, "job_id");

        scheduledDatetime = CursorUtils.getLongOrDefault(src, "scheduled_datetime", 0);
        startedDatetime = CursorUtils.getLongOrDefault(src, "started_datetime", 0);
        pausedDatetime = CursorUtils.getLongOrDefault(src, "paused_datetime", 0);
        completedDatetime = CursorUtils.getLongOrDefault(src, "completed_datetime", 0);
        recentDatetime = CursorUtils.getLongOrDefault(src, "recent_datetime", 0);

        description = CursorUtils.getString(src, "description");

        state = CursorUtils.getIntOrDefault(src, "state", 1);
        substate = CursorUtils.getIntOrDefault(src, "substate", 0);
        signatureBase64 = CursorUtils.getString(src, "signature_base64");
        signatureUrl = CursorUtils.getString(src, "signature_url");
        signatureAcceptanceText = CursorUtils.getString(src, "signature_acceptance_text");
        signatureTermsAccepted = CursorUtils.getBoolean(src, "signature_terms_accepted");
        signatureTermsShown = CursorUtils.getBoolean(src, "signature_terms_shown");
        signeeName = CursorUtils.getString(src, "signee_name");
        preSignatureBase64 = CursorUtils.getString(src, "pre_signature_base64");
        preSignatureUrl = CursorUtils.getString(src, "pre_signature_url");
        preSignatureAcceptanceText = CursorUtils.getString(src, "pre_signature_acceptance_text");
        preSignatureTermsAccepted = CursorUtils.getBoolean(src, "pre_signature_terms_accepted");
        preSignatureTermsShown = CursorUtils.getBoolean(src, "pre_signature_terms_shown");
        preSigneeName = CursorUtils.getString(src, "pre_signee_name");
        quoteState = CursorUtils.getIntOrDefault(src, "quote_state", -1); // not a quote
        quoteRejectReason = CursorUtils.getString(src, "quote_reject_reason");
        jobrefUuid = CursorUtils.getString(src, "jobref_uuid");
        sendQuote = CursorUtils.getBoolean(src, "send_quote");
        actionLog = CursorUtils.getJsonObjectOrDefault(src, "action_log", new JSONObject());
        chargeableHours = CursorUtils.getJsonArrayOrDefault(src, "chargeable_hours", new JSONArray());
        scheduledSlots = CursorUtils.getJsonObjectOrDefault(src, "scheduled_slots", new JSONObject());
        invoiced = CursorUtils.getBoolean(src, "invoiced");
        autoInvoice = CursorUtils.getBoolean(src, "auto_invoice");
        pauseHistoryStr = CursorUtils.getString(src, "pause_history_str");
        customFields = CursorUtils.getJsonArrayOrDefault(src, "custom_fields", new JSONArray());
        // Normalization has to follow the quote_state read, because getTypeName depends on
        // quoteState. If it throws, the exception is recorded and the raw array is kept.
        try {
            customFields = CustomFieldUtils.normalizeFieldArray(getTypeName(), customFields);
        } catch (JSONException e) {
            CrashReporting.recordException(e);
        }
    }

    /**
     * Builds a job from a server object. uuid and job_id are required, since getString throws when
     * they are missing. Every other key is optional with a default. state, substate and the
     * started, paused and completed times are not read here; reloadActionLog derives them at the
     * end.
     */
    public Job(JSONObject jsonObject) throws Exception {
        super();

        uuid = jsonObject.getString("uuid");
        jobId = jsonObject.getString("job_id");
        assetRef = JsonUtils.optString(jsonObject, "asset_ref", null);
        locationRef = JsonUtils.optString(jsonObject, "location_ref", null);
        assigneeRef = JsonUtils.optString(jsonObject, "assignee_ref", null);
        owner = JsonUtils.optString(jsonObject, "owner", null);
        contactRef = JsonUtils.optString(jsonObject, "contact_ref", null);
        description = JsonUtils.optString(jsonObject, "description", null);
        scheduledDatetime = JsonUtils.optLong(jsonObject, "scheduled_datetime", 0);
        signatureBase64 = JsonUtils.optString(jsonObject, "signature_base64", null);
        signatureUrl = JsonUtils.optString(jsonObject, "signature_url", null);
        signatureAcceptanceText = JsonUtils.optString(jsonObject, "signature_acceptance_text", null);
        signatureTermsAccepted = JsonUtils.optBoolean(jsonObject, "signature_terms_accepted", false);
        signatureTermsShown = JsonUtils.optBoolean(jsonObject, "signature_terms_shown", false);
        signeeName = JsonUtils.optString(jsonObject, "signee_name", null);
        preSignatureBase64 = JsonUtils.optString(jsonObject, "pre_signature_base64", null);
        preSignatureUrl = JsonUtils.optString(jsonObject, "pre_signature_url", null);
        preSignatureAcceptanceText = JsonUtils.optString(jsonObject, "pre_signature_acceptance_text", null);
        preSignatureTermsAccepted = JsonUtils.optBoolean(jsonObject, "pre_signature_terms_accepted", false);
        preSignatureTermsShown = JsonUtils.optBoolean(jsonObject, "pre_signature_terms_shown", false);
        preSigneeName = JsonUtils.optString(jsonObject, "pre_signee_name", null);
        quoteState = JsonUtils.optInt(jsonObject, "quote_state", -1);
        quoteRejectReason = JsonUtils.optString(jsonObject, "quote_reject_reason", null);
        jobrefUuid = JsonUtils.optString(jsonObject, "jobref_uuid", null);
        sendQuote = JsonUtils.optBoolean(jsonObject, "send_quote", false);
        invoiced = JsonUtils.optBoolean(jsonObject, "invoiced", false);
        autoInvoice = JsonUtils.optBoolean(jsonObject, "auto_invoice", false);
        actionLog = JsonUtils.optJsonObject(jsonObject, "action_log", new JSONObject());
        chargeableHours = JsonUtils.optJsonArray(jsonObject, "chargeable_hours", new JSONArray());
        customFields = JsonUtils.optJsonArray(jsonObject, "custom_fields", new JSONArray());
        // Runs after quote_state has been read, so getTypeName picks the right type for
        // normalization. A JSONException is recorded and the unnormalized array is kept.
        try {
            customFields = CustomFieldUtils.normalizeFieldArray(getTypeName(), customFields);
        } catch (JSONException e) {
            CrashReporting.recordException(e);
        }

        scheduledSlots = JsonUtils.optJsonObject(jsonObject, "scheduled_slots", new JSONObject());

        // A missing or empty scheduled_slots object is replaced by a one-slot default.
        // buildScheduledSlots reads the active crew from actionLog, which has already been
        // assigned above.
        if (scheduledSlots.toString().equals("{}")) {
            scheduledSlots = createDefaultScheduledSlots();
        }

        // Derives state from the log first, then rewrites this job's time slot rows in the store.
        // So constructing a job from JSON also changes the time slot store.
        reloadActionLog();
        refreshScheduledSlots();
    }

    /**
     * Builds a text report for a log entry that another job this week also holds. It includes the
     * current activity and screen, both job ids, the pretty-printed entry, and only stack frames
     * whose text contains the app package. It is sent as a duplicated-action warning.
     */
    private void reportDuplicateAction(JSONObject action, String currentId, String duplicatedId) {
        String stackTraceStr = "\ncurrent_activity: " + FAApplication.currentActivityName;
        if (StringUtils.isNotBlank(FAApplication.currentScreenName))
            stackTraceStr += "\ncurrent_screen: " + FAApplication.currentScreenName;
        stackTraceStr += "\njob_applied: " + currentId;
        stackTraceStr += "\njob_duplicated: " + duplicatedId;
        stackTraceStr += "\naction_log: " + JsonUtils.toPrettyString(action);
        stackTraceStr += "\nstack_trace: ";
        for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
            if (element.toString().contains("com.ixsatra.app"))
                stackTraceStr += "\n\t" + element.toString();
        }

        LogentriesUtils.logMessageWithData(LogentriesUtils.duplicatedActionWarning, stackTraceStr);
    }

    /**
     * Reports a rejected transition with the full current stack, both to the cache store log and
     * as a forbidden-action warning.
     */
    private void reportActionError(String msg) {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        StringBuilder stackTraceStrBuilder = new StringBuilder();

        stackTraceStrBuilder.append(msg);
        stackTraceStrBuilder.append("\ncurrent_activity: ").append(FAApplication.currentActivityName);
        if (StringUtils.isNotBlank(FAApplication.currentScreenName))
            stackTraceStrBuilder.append("\ncurrent_screen: ").append(FAApplication.currentScreenName);
        stackTraceStrBuilder.append("\njob_applied: ").append(this.getJobId());
        stackTraceStrBuilder.append("\nstack_trace: ");

        for (StackTraceElement element : stack) {
            stackTraceStrBuilder.append("\n\t").append(element.toString());
        }

        FAApplication.getCacheStore().log(stackTraceStrBuilder.toString());
        LogentriesUtils.logMessageWithData(LogentriesUtils.forbiddenActionWarning, stackTraceStrBuilder.toString());
    }

    /*********************************************************************
     * Updates the state, substate and timestamps of this job from its action_log.
     *
     * @throws Exception
     *             when the job is in an invalid state.
     **********************************************************************/
    public void reloadActionLog() throws Exception {
        // ActionLogProcessor replays the whole log and yields every derived field at once. The
        // fields are copied together, so state and timestamps always come from one pass.
        ActionLogProcessor processor = new ActionLogProcessor(this);
        ActionLogProcessor.ActionLogResult result = processor.process();
        state = result.state;
        substate = result.substate;
        pausedDatetime = result.pausedDatetime;
        startedDatetime = result.startedDatetime;
        completedDatetime = result.completedDatetime;
        recentDatetime = result.recentDatetime;
        // Only while the initial sync is running is the tracking service told that an action log
        // was processed.
        if (SyncUtils.initialSync.isInProgress()) {
            LocationTrackingService.updateTrackingMode("PROCESS_ACTION_LOG");
        }
    }

    @Override
    public JSONObject toJson() throws JSONException {
        // A null column list is passed through to putIfAllowed for description. Every other key in
        // toJsonFull is written without looking at the column list.
        return toJsonFull(null);
    }

    /**
     * Serializes for the server. Null assignee_ref and asset_ref are written as JSON null so the
     * key is present. The same holds for job_id "Local" and for empty slots.
     */
    public JSONObject toJsonFull(JSONArray columns) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("uuid", uuid);
        json.put("owner", owner);
        json.put("assignee_ref", assigneeRef == null ? JSONObject.NULL : assigneeRef);
        json.put("contact_ref", contactRef);
        json.put("location_ref", locationRef);
        json.put("asset_ref", assetRef == null ? JSONObject.NULL : assetRef);
        putIfAllowed(json, "description", description, columns);

        // jobId must be non-null here, because equals is called on it. The literal "Local" goes
        // out as JSON null.
        json.put("job_id", jobId.equals("Local") ? JSONObject.NULL : jobId);

        json.put("invoiced", invoiced);
        if (quoteState != -1) { // don't send "null" quote_state if not a quote
            json.put("quote_state", quoteState);
        }
        json.put("quote_reject_reason", quoteRejectReason);

        if (scheduledDatetime != 0) // don't send scheduled if non existant
            json.put("scheduled_datetime", scheduledDatetime);

        json.put("signature_base64", signatureBase64);
        json.put("signature_url", signatureUrl);

        json.put("signee_name", signeeName);
        json.put("signature_acceptance_text", signatureAcceptanceText);
        json.put("signature_terms_accepted", signatureTermsAccepted);
        json.put("signature_terms_shown", signatureTermsShown);

        json.put("pre_signature_base64", preSignatureBase64);
        json.put("pre_signature_url", preSignatureUrl);

        json.put("pre_signee_name", preSigneeName);
        json.put("pre_signature_acceptance_text", preSignatureAcceptanceText);
        json.put("pre_signature_terms_accepted", preSignatureTermsAccepted);
        json.put("pre_signature_terms_shown", preSignatureTermsShown);

        json.put("action_log", actionLog);
        json.put("chargeable_hours", chargeableHours);
        json.put("custom_fields", customFields);

        // State, substate and pause history are sent only when the location tracking setting is
        // on. Within that, state 0 is left out, and substate is sent only alongside a non-zero
        // state. For example, state 3 with substate 0 sends only "state": 3.
        if (FAApplication.getSettings().isLocationTracking()) {
            if (state != 0) { // don't send state if is 0
                json.put("state", state);

                if (substate != 0) { // don't send substate if is 0
                    json.put("substate", substate);
                }
            }

            if (pauseHistoryStr != null) { // don't send pauseHistory if it does not exist
                json.put("pause_history_str", pauseHistoryStr);
            }
        }

        // A null or empty slots object is sent as {"current": null, "base": null}, never as {}.
        if (scheduledSlots != null && !scheduledSlots.toString().equals("{}")) {
            json.put("scheduled_slots", scheduledSlots);
        } else {
            JSONObject emptyScheduledSlots = new JSONObject();
            emptyScheduledSlots.put("current", JSONObject.NULL);
            emptyScheduledSlots.put("base", JSONObject.NULL);
            json.put("scheduled_slots", emptyScheduledSlots);
        }

        return json;
    }

    /**
     * Adds an action to the action log and processes the log again.
     * @param action action name
     * @param by the user that performs this action
     * @param detail extra details (i.e. reason for pause)
     **/
    public void addAction(String action,  String by,  Map<String,Object> detail) {
        // Discards logAction's boolean. A rejected transition or a failed reload therefore passes
        // silently for callers of addAction.
        logAction(action, by, detail, null);
    }

    /**
     * Adds an action to the action log and processes the log again.
     * @param action action name
     * @param by the user that performs this action
     * @param detail extra details (i.e. reason for pause)
     * @param dateTime time of the action, or null for now
     * @return
     *          true if log action added correctly or
     *          false if not is a valid state machine transition.
     **/
    public boolean logAction(String action,  String by,  Map<String,Object> detail, DateTime dateTime) {
        // Appends one entry under the key `by`, which is the crew member acted on. "who" records
        // the logged-in user. Example: user A pausing member B adds {ts, who:A, what:"pause",
        // reason:...} to actionLog["B"], then state is recomputed. Returns false when the
        // transition is refused or any step throws.
        if(actionLog == null) {
            actionLog = new JSONObject();
        }

        // The transition is checked before anything is written, so a refused action leaves the log
        // untouched.
        if (!isValidTransition(action, by))
            return false;

        JSONObject element = new JSONObject();

        // With no time given the entry is stamped with the current time, converted to epoch
        // seconds for "ts".
        if (dateTime == null) {
            dateTime = DateUtils.today();
        }

        try {
            if (TIMELINE_ACTIONS.contains(action)) {
                android.location.Location location = FAApplication.getCurrentLocation();
                element.put("lat", location == null ? JSONObject.NULL : location.getLatitude() + "");
                element.put("lng", location == null ? JSONObject.NULL : location.getLongitude() + "");
            }

            element.put("ts", DateUtils.toEpochSeconds(dateTime));
            element.put("who", FAApplication.getSettings().getUserUuid());
            element.put("what", action);

            if(detail != null) {
                for(String k : detail.keySet()) {
                    // JSONObject.put with a null value removes the key. Null detail values are
                    // therefore stored as JSONObject.NULL so the key stays in the entry.
                    Object d = detail.get(k);
                    if(d == null)
                        d = JSONObject.NULL;
                    element.put(k, d);
                }
            }

            // isNull is true both for a missing key and for an explicit JSON null, so the member's
            // first entry creates its array.
            if(actionLog.isNull(by)) {
                actionLog.put(by, new JSONArray());
            }

            JSONArray a = actionLog.getJSONArray(by);
            a.put(element);

            // Runs a store query for this week's jobs on every logged action. Matches are only
            // reported and never block the action.
            reportDuplicatesThisWeek(element);

            // Only these crew actions are written to the cache store log. Others, such as "edit",
            // fall through to default and are not.
            switch (action) {
                case "add":
                case "start":
                case "pause":
                case "complete":
                case "begin_travel":
                case "end_travel":
                case "remove":
                case "decline":
                    FAApplication.getCacheStore().log("User Action:  action: " + action
                            + " user_uuid: " + FAApplication.getSettings().getUserUuid()
                            + " activity_uuid: " + this.getUuid()
                            + " action_log: " + element.toString());
                    break;
                default:
                    break;
            }

            // Emits a warning with the action and entry if the log has no keys at this point.
            if (actionLog == null || actionLog.length() == 0) {
                StringBuilder stackTraceStrBuilder = new StringBuilder();

                stackTraceStrBuilder.append("\naction: ").append(action);
                stackTraceStrBuilder.append("\nactivity_uuid: ").append(this.getUuid());
                stackTraceStrBuilder.append("\naction_log: ").append(element);

                FAApplication.getCacheStore().log(stackTraceStrBuilder.toString());
                LogentriesUtils.logMessageWithData("WARNING! Job action with action_log empty", stackTraceStrBuilder.toString());
            }

            // The entry is already in the array when the reload runs. If the reload throws, the
            // entry stays in the log while the method reports the failure to three reporters and
            // returns false.
            reloadActionLog();
            return true;
        } catch (Exception e) {
            CrashReporting.recordException(e);
            LogentriesUtils.logException(e, "\nmessage: Adding log action to job\naction: " + action + "\nactivity_uuid: " + this.getUuid() + "\naction_log: " + element);
            SentryUtils.reportActionException(e, action, element.toString(), this.getUuid());
        }

        return false;
    }

    /**
     * Scans this week's jobs in ascending time order. For each job other than this one, it
     * compares the entries stored under the logged-in user's key, not under the acting member's
     * key. Equal ts, what and who counts as a duplicate. The ts defaults differ (0 against -1), so
     * an entry that lacks ts never matches one that also lacks it. Each match is reported, and
     * nothing is removed.
     */
    private void reportDuplicatesThisWeek(JSONObject element) {
        OrderingPair[] order = JobListHeaderCell.ORDER_BY.TIME.setDescending(false);
        IResultIterator<Job> iter = FaDataStores.getInstance().jobStore.getJobsByFilter(JobDbStore.TimespanFilter.THIS_WEEK, order);

        String user_uuid = FAApplication.getSettings().getUserUuid();
        while(iter.hasNext()) {
            final Job iJob = iter.next();
            if (!iJob.getUuid().equals(this.getUuid())) {
                JSONArray ja = iJob.getActionLog().optJSONArray(user_uuid);
                if (ja != null) {
                    for (int j = 0; j < ja.length(); j++) {
                        JSONObject iJobElement = ja.optJSONObject(j);
                        if (iJobElement != null && element.optLong("ts", 0) == iJobElement.optLong("ts", -1) &&
                                element.optString("what").equals(iJobElement.optString("what")) &&
                                element.optString("who").equals(iJobElement.optString("who"))) {
                            reportDuplicateAction(element, this.getJobId(), iJob.getJobId());
                        }
                    }
                }
            }
        }

        // The store iterator is closed after the loop finishes.
        iter.close();
    }

    /**
     * Only "begin_travel" can be refused, and only when the member's last entry is a "start".
     * Example: [add, start] is refused and reported, while [add, start, pause], an empty or
     * missing array, and a non-object last entry are all allowed. Any other action is always
     * allowed.
     */
    protected boolean isValidTransition(String action, String by) {
        if (action.equals("begin_travel")) {
            JSONArray ja = actionLog.optJSONArray(by);
            if (ja != null && ja.length() != 0) {
                JSONObject lastAction = ja.optJSONObject(ja.length() - 1);
                if (lastAction == null)
                    return true;

                String action_name = lastAction.optString("what");
                if (!action_name.equals("start"))
                    return true;

            } else
                return true;
        } else
            return true;

        reportActionError("ERROR! Invalid action_log transition Active to Begin Travel.");
        return false;
    }

    /**
     * The job is editable when it is unlocked for this user or crew state control permits it, and
     * it is also paused or active. A not-started or completed job is never modifiable.
     */
    public boolean canBeModified() {
        return ((!isLockedForCurrentUser())  ||
                FAWorkflowPermissions.isCrewStateControlEnabled(this)
                ) && (isPaused() || isActive());
    }

    public boolean isSubstateFlagged() {
        // Example: substate 3 or 2 is flagged, while 1 or 0 is not.
        return  (substate & 2) > 0;
    }

    public boolean isCompleted() {
        return state == 4;
    }

    public boolean isActive() {
        return state == 3;
    }

    public boolean isPaused () {
        return state == 2;
    }

    public boolean isNotStarted() {
        return state == 1;
    }

    /**
     * A paused job whose substate carries the flag that isSubstateFlagged tests.
     */
    public boolean isPauseHeld() {
        return isPaused() && isSubstateFlagged();
    }

    /**
     * A job worked by more than one member of its active crew.
     */
    public boolean isTeamJob() {
        return getActiveCrew().size() > 1;
    }

    /**
     * A job whose whole active crew has declined it (see declineAll).
     */
    public boolean isCancelled() {
        // An empty crew gives false, so a job with no active members never counts as cancelled.
        List<CrewMember> crew = getActiveCrew();
        for (CrewMember member : crew) {
            if (!member.hasDeclined()) {
                return false;
            }
        }
        return !crew.isEmpty();
    }

    /**
     * Whether some member of the active crew is travelling to the job.
     */
    public boolean hasTravelStarted() {
        for (CrewMember member : getActiveCrew()) {
            if (member.isInTransit()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Members of the active crew who are done or marked as a no-show.
     */
    public int getFinishedCrewCount() {
        // Counts active members who are done or marked as a no-show. completeFor uses the same
        // rule as its "ready" count.
        int count = 0;
        for (CrewMember member : getActiveCrew()) {
            if (member.isDone() || member.isNoShow()) {
                ++count;
            }
        }
        return count;
    }

    /**
     * Does this job have accomplished
     * @return whether it has accomplished with the given assigneeUuid
     */
    public boolean hasAccomplishedWithRef(String assigneeUuid) {
        // Stops at the first accomplished whose assignee equals the given uuid. Entries with a
        // null assignee are skipped. The iterator is closed before returning.
        final List<Accomplished> accomplishedList = new ArrayList<Accomplished>();
        boolean hasAccomplished = false;
        IResultIterator<Accomplished> iter = FaDataStores.getInstance().accomplishedStore.getAllForJob(uuid, IAccomplishedDataStore.AssetInfoMode.IGNORE);
        while(iter.hasNext() && !hasAccomplished) {
            final Accomplished a = iter.next();

            if(a.getAssigneeRef()!=null && a.getAssigneeRef().equals(assigneeUuid)) {
                hasAccomplished = true;
            }
        }

        iter.close();

        return hasAccomplished;
    }

    /***
     * Gets the incomplete accomplisheds of this job with an enabled task, limited to those
     * assigned to the current user unless the job itself is assigned to the current user.
     *
     * @return list of available Accomplished tasks.
     */
    public List<Accomplished> getActiveAccomplished() {
        // When the job's assignee is the logged-in user, every qualifying accomplished is kept.
        // Otherwise only those assigned to that user are kept. completeFor uses the size of this
        // list to decide whether its task veto applies.
        final List<Accomplished> accomplishedList = new ArrayList<Accomplished>();

        IResultIterator<Accomplished> iter = FaDataStores.getInstance().accomplishedStore.getAllForJob(uuid, IAccomplishedDataStore.AssetInfoMode.IGNORE);
        while(iter.hasNext()) {
            final Accomplished a = iter.next();
            if(!a.isDone() && a.getTask() != null && a.getTask().isEnabled()) {
                if (!this.isAssignedToCurrentUser() && a.isAssignedToCurrentUser()) {
                    accomplishedList.add(a);
                } else if (this.isAssignedToCurrentUser()) {
                    accomplishedList.add(a);
                }
            }
        }

        iter.close();

        return accomplishedList;
    }

    /***
     * Whether this job has an incomplete accomplished with an enabled task assigned to the given user.
     */
    public boolean hasActiveAccomplishedForAssignee(String assigneeUuid) {
        final List<Accomplished> accomplishedList = new ArrayList<Accomplished>();

        IResultIterator<Accomplished> iter = FaDataStores.getInstance().accomplishedStore.getAllForJob(uuid, IAccomplishedDataStore.AssetInfoMode.IGNORE);
        while(iter.hasNext()) {
            final Accomplished a = iter.next();
            // assigneeUuid must be non-null, since equals is called on it. A null argument throws
            // instead of returning false.
            if(!a.isDone() && a.getTask() != null && a.getTask().isEnabled() && assigneeUuid.equals(a.getAssigneeRef())) {
                accomplishedList.add(a);
            }
        }

        iter.close();

        return accomplishedList.size() > 0;
    }


    /**
     * Uses the same visibility split as getActiveAccomplished, but keeps done items and disabled
     * tasks. It only requires that a task exists.
     */
    public ArrayList<Accomplished> getAccomplishedList() {

        final ArrayList<Accomplished> accomplishedList = new ArrayList<Accomplished>();
        IResultIterator<Accomplished> iter = FaDataStores.getInstance().accomplishedStore.getAllForJob(uuid, IAccomplishedDataStore.AssetInfoMode.IGNORE);
        while(iter.hasNext()) {
            final Accomplished a = iter.next();
            if( a.getTask() != null ){

                // If the job is assigned to another user, show only the accomplished tasks assigned to the current user
                if(!this.isAssignedToCurrentUser() && a.isAssignedToCurrentUser()) {
                    accomplishedList.add(a);
                } else if (this.isAssignedToCurrentUser()) {
                    accomplishedList.add(a);
                }
            }
        }

        iter.close();

        return accomplishedList;
    }

    /*****
     * Adds a crew member to the job.
     *
     * @param uuid
     *            User reference to be added to the crew.
     * @param time
     *            Time of the addition.
     * @throws Exceptions.CrewMemberCantBeAddedException
     */
    public void addCrewMemberAt(String uuid, DateTime time) throws Exceptions.CrewMemberCantBeAddedException {
        // A member who is already in the crew and not removed is rejected. A removed member can be
        // added again. The entry is stamped with the current time, and the requested time goes
        // into detail "time" as epoch seconds. Every failure, including the duplicate check, is
        // recorded and rethrown as CrewMemberCantBeAddedException with the original message.
        try {
            CrewMember crewMember = getCrewMap().get(uuid);

            if (crewMember != null && !crewMember.isRemoved()) {
                throw new Exceptions.CrewMemberCantBeAddedException("Can't add the same user twice to the crew");
            }

            Map<String,Object> detail = new HashMap<>(1);
            detail.put("time", DateUtils.toEpochSeconds(time));

            addAction("add", uuid, detail);
        } catch (Exception e) {
            CrashReporting.recordException(e);

            throw new Exceptions.CrewMemberCantBeAddedException(e.getMessage());
        }
    }

    public void addCrewMember(User user) throws Exceptions.CrewMemberCantBeAddedException {
        addCrewMemberAt(user.getUuid(), DateUtils.today());
    }

    /**
     * Returns false for an unassigned job. Otherwise the assignee must equal the logged-in user's
     * uuid.
     */
    public boolean isAssignedToCurrentUser() {
        return hasNoAssignee() ? false : FAApplication.getSettings().getUserUuid().equals(getAssigneeRef());
    }

    public boolean isLockedForCurrentUser() {
        // A dirty job is always locked. Otherwise the job is locked unless the logged-in user is
        // its assignee, so an unassigned job is locked too.
        return this.isDirty() ? true : !FAApplication.getSettings().getUserUuid().equals(getAssigneeRef());
    }

    /**
     *  Refreshes the stored time slots of this job.
     */
    public void refreshStores() throws Exception {
        refreshScheduledSlots();
    }

    /*****
     * Places a declined action on this job for the given user.
     *
     * @param uuid
     *            User reference that is performing the action.
     *
     */
    private void declineAs(String uuid, DateTime time) {
        // The logAction result is ignored, so a decline that fails is not reported to the caller.
        logAction("decline", uuid, null, time);
    }

    public void pause(String uuid, String reason) throws Exceptions.JobCantBePausedException {
        pauseWithReason(uuid, reason, null);
    }

    /*****
     * Places a pause action on this job for the given user with the given reason.
     *
     * @param uuid
     *            User reference that is performing the action.
     * @param reason
     *            Reason for pausing.
     */
    public void pauseWithReason(String uuid, String reason, DateTime time) throws Exceptions.JobCantBePausedException {
        // Only the permission check can throw here. A logAction failure after that point is
        // ignored, and the pause then silently does not happen.
        if(!canBePaused(uuid))
            throw new Exceptions.JobCantBePausedException();

        Map<String, Object> details = new HashMap<String, Object>(2);
        details.put("reason", reason);
        logAction("pause", uuid, details, time);
    }


    /*****
     * Places a start action on this job for the given user.
     *
     * @param uuid
     *            User reference performing the action.
     */
    public void startJob(String uuid, DateTime time) throws Exceptions.JobCantBeStartedException {
        // As with pausing, only canBeStarted can throw. The later logAction result is ignored.
        if(!canBeStarted(uuid))
            throw new Exceptions.JobCantBeStartedException();

        logAction("start", uuid, null, time);
    }

    /**
     * Throws when the member may not start travel, or when logAction refuses. An example of a
     * refusal is isValidTransition seeing "start" as the last entry. An unknown uuid is only
     * logged at debug level, and the method returns without throwing.
     */
    public void beginTravelAt(String uuid, DateTime time) throws Exceptions.CrewMemberCantStartTravellingException {
        CrewMember crew = getCrewMap().get(uuid);

        if(crew != null) {

            boolean crewCanBeCompletedError = !crew.canStartTravel(this);

            if(crewCanBeCompletedError
                    || !logAction("begin_travel", uuid, null, time)) {
                throw new Exceptions.CrewMemberCantStartTravellingException();
            }
        } else
            Log.d("Job", "Tried to mark as travelling a non-existing user");
    }

    public void beginTravel(String uuid) throws Exceptions.CrewMemberCantStartTravellingException {
        beginTravelAt(uuid, null);
    }

    /**
     * Throws only for a known member who is not in transit. An unknown uuid just logs at debug
     * level, and the end_travel result is ignored.
     */
    public void endTravelAt(String uuid, DateTime time) throws Exceptions.CrewMemberCantEndTravellingException {
        CrewMember crew = getCrewMap().get(uuid);

        if(crew != null) {
            if(!crew.isInTransit()) {
                throw new Exceptions.CrewMemberCantEndTravellingException();
            } else {
                logAction("end_travel", uuid, null, time);
            }
        } else
            Log.d("Job", "Tried to end travel of a non-existing user");
    }

    public void endTravel(String uuid) throws Exceptions.CrewMemberCantEndTravellingException {
        endTravelAt(uuid, null);
    }

    /*****
     * Logs a complete action on this job for the given user.
     *
     * @param uuid
     *            User reference who is completing the job action.
     */
    public void completeFor(String uuid, DateTime time) throws Exceptions.JobCantBeCompletedException {
        // The permission check runs first. The veto below is considered only when the job still
        // has active accomplished tasks.
        if(!canBeCompleted(uuid))
            throw new Exceptions.JobCantBeCompletedException();

        // Task Veto: Don't allow completion of last crewmember on assigned task.
        if(getActiveAccomplished().size() > 0) {
            try {
                // Example: in a crew of 3 where 2 are done or no-show (ready 2) and 1 can complete
                // (notready 1), ready + 1 equals 3. If canBeModified is also true, completion is
                // refused so the last member cannot close a job with open tasks. The catch also
                // receives that veto exception, so it is recorded and replaced by a new
                // JobCantBeCompletedException.
                final List<CrewMember> activeCrew = getActiveCrew();
                int ready = 0;
                int notready = 0;

                for (CrewMember member : activeCrew) {
                    if (member.isDone() || member.isNoShow()) {
                        ++ready;
                        continue;
                    }

                    if (member.canComplete()) {
                        ++notready;
                    }
                }

                if(canBeModified() && notready == 1 &&
                        ready+1 == activeCrew.size())
                    throw new Exceptions.JobCantBeCompletedException();
            } catch(Exception e) {
                CrashReporting.recordException(e);
                throw new Exceptions.JobCantBeCompletedException();

            }
        }

        logAction("complete", uuid, null, time);
    }

    /*****
     * Declines the job for all active crew members.
     *
     * @throws Exceptions.JobCantBeDeclinedException
     * @throws Exception
     * @throws Exceptions.JobCantBeCompletedException
     */
    public void declineAll() throws Exceptions.JobCantBeDeclinedException, Exceptions.JobCantBeCompletedException, Exception {
        declineAllAt(null);
    }

    /**
     * Visits the active crew in sorted order. Members in transit have their travel ended first.
     * Started or paused members are completed and then declined, scheduled members are only
     * declined, and anyone else is left alone. A veto thrown by completeFor stops the loop, and
     * members already handled stay declined.
     */
    public void declineAllAt(DateTime time) throws Exceptions.JobCantBeDeclinedException, Exceptions.JobCantBeCompletedException, Exception {
        if(!canBeDeclined())
            throw new Exceptions.JobCantBeDeclinedException();

        List<CrewMember> crew = getActiveCrew();
        for(CrewMember member : crew) {
            String id = member.getUserId();

            if(member.isInTransit()) {
                this.endTravelAt(id, time);
            }

            if(member.isStarted() || member.isPaused()) {
                this.completeFor(id, time);
                this.declineAs(id, time);
            } else if(member.isScheduled()) {
                this.declineAs(id, time);
            }
        }
    }

    /*****
     * Returns a string used for display for the job.
     *
     * @return String containing the job or quote id.
     */
    public String getTitle() {
        // A placeholder id shows the "new quote" or "new job" string. Otherwise the id is
        // formatted with the quote or job pattern, depending on isQuote.
        Context context = FAApplication.getAppContext();
        if(this.isQuote()) {
            if(isPlaceholderId()) {
                return context.getString(R.string.quote_new);
            } else {
                return context.getString(R.string.job_quote_id_format, jobId);
            }
        } else {
            if(isPlaceholderId()) {
                return context.getString(R.string.job_new);
            } else {
                return context.getString(R.string.job_id_format, jobId);
            }
        }
    }

    /*****
     * Returns the job id followed by the date of the selected time slot, or of the effective
     * scheduled time when no slot is selected.
     */
    public String getTitleWithDate(Context context) {
        // The literal "Local" is replaced by a display string. The date comes from the
        // app-selected slot, then Selected.selectedTimeSlot, then the effective scheduled time, with
        // seconds scaled to milliseconds. If the date cannot be built, the result is "(id) " with
        // an empty date.
        String id = getJobId();
        if (id.equals("Local")) {
            id = context.getString(R.string.job_not_synced);
        }

        try {
            String date = "";
            Calendar calendar = Calendar.getInstance();
            try {
                TimeSlot slot = FAApplication.getCurrentSlot();
                if (slot == null) {
                    slot = Selected.selectedTimeSlot;
                }
                if (slot != null) {
                    calendar.setTimeInMillis(slot.getStartDatetime() * 1000L);
                } else {
                    calendar.setTimeInMillis(getEffectiveScheduledTime() * 1000L);
                }
                date = DateUtils.formatDateTimeInZone(context,
                        DateTime.forInstant(calendar.getTimeInMillis(), calendar.getTimeZone()),
                        TimeZone.getDefault(), DateUtils.DateTimeOrder.DATE_TIME);
            } catch (Exception e) {
                CrashReporting.recordException(e);
            }
            return "(" + id + ") " + date;
        } catch (NullPointerException e) {
            CrashReporting.recordException(e);
            CrashReporting.recordKey("action_log", getActionLog().toString());
            return id;
        }
    }

    public boolean hasNoAssignee() {
        // Returns true only when the assignee ref is null. An empty string counts as assigned.
        return getAssigneeRef() == null;
    }
    public boolean hasScheduledSlots() {
        // Requires a non-empty "current" map. hasNoScheduledSlots only checks the top-level
        // object, so {"base":{}, "current":{}} makes both methods return false.
        return scheduledSlots != null && scheduledSlots.optJSONObject("current")!= null && scheduledSlots.optJSONObject("current").length() > 0;
    }

    public boolean hasNoScheduledSlots() {
        return scheduledSlots == null || scheduledSlots.length() == 0;
    }

    public JSONObject getScheduledSlots() {
        return scheduledSlots;
    }

    /**
     * Starts at true and turns false on the first slot whose end (seconds × 1000) is later than
     * now in milliseconds. It therefore returns true when every slot has ended, when there are no
     * slots, or when building the slots throws. Example: a slot ending an hour from now gives
     * false.
     */
    public boolean hasUpcomingSlots() {
        boolean upcoming = true;
        ArrayList<TimeSlot> slots = null;

        try {
            slots = new TimeSlotProcessor(this).buildSlots();
            long timeNow = Calendar.getInstance().getTimeInMillis();

            for (TimeSlot slot : slots) {
                if (slot.getEndDatetime() * 1000 > timeNow) {
                    upcoming = false;
                    break;
                }
            }
        } catch (Exception e) {
            CrashReporting.recordException(e);
        }
        return upcoming;
    }

    /**
     * Adds plusTime to the datetime of each current slot, so it must be in the same seconds unit.
     * A slot without a datetime, or a missing "current" map, throws. The throw is caught and
     * recorded, and any remaining slots are left unshifted.
     */
    public void shiftScheduledSlots(long plusTime) {
        try {
            JSONObject slots = getScheduledSlotsCurrent();

            Iterator<String> keys = slots.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                long current = slots.getJSONObject(key).getLong("datetime");
                updateScheduledSlotField(key, "datetime", current+plusTime);
            }
        } catch (Exception e) {
            CrashReporting.recordException(e);
        }
    }

    /**
     * Only overwrites keys that already exist, so it never adds a field. It returns false when the
     * slot or key is missing, or when the lookup throws.
     */
    public boolean updateScheduledSlotField(String slot, String key, Object value) {
        try {
            JSONObject slotObject = getScheduledSlotsCurrent().getJSONObject(slot);
            if (slotObject.has(key)) {
                slotObject.put(key, value);
            } else
                return false;
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Combines the per-slot results with AND, so one failing slot gives false while the other
     * slots are still processed. A missing "current" map throws out of this method.
     */
    public boolean removeUserFromAllSlots(String user_ref) throws Exception {
        boolean success = true;
        JSONObject slots = getScheduledSlotsCurrent();

        Iterator<String> keys = slots.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            success &= removeUserFromSlot(key, user_ref);
        }

        return success;
    }

    /**
     * The last slot the key iterator yields gets force = true, so it receives the users even if
     * its time has passed. Earlier slots receive them only if they start in the future. The users
     * are appended without a duplicate check, so a uuid already present is added again.
     */
    public boolean addUsersToSlots(List<User> users) throws Exception {
        boolean success = true;
        ArrayList<String> user_uuids = new ArrayList<>();

        for (User user : users) {
            user_uuids.add(user.getUuid());
        }

        Iterator<String> keys = getScheduledSlotsCurrent().keys();
        while (keys.hasNext()) {
            String slot_id = keys.next();
            success &= addUsersToSlot(slot_id, user_uuids, !keys.hasNext());
        }

        return success;
    }

    /**
     * Rebuilds the users array without every occurrence of user_ref. A missing slot, a missing
     * users array or a non-string element returns false, and nothing is changed.
     */
    public boolean removeUserFromSlot(String slot, String user_ref) {
        JSONObject slot_obj;
        try {
            slot_obj = getScheduledSlotsCurrent().getJSONObject(slot);
            ArrayList<String> new_users = new ArrayList<>();
            JSONArray existing_users = slot_obj.getJSONArray("users");

            if (existing_users != null) {
                for (int i = 0; i < existing_users.length(); i++) {
                    if (!existing_users.get(i).equals(user_ref))
                        new_users.add((String) existing_users.get(i));
                }
            }

            slot_obj.put("users", new JSONArray(new_users));
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public JSONObject getScheduledSlotsCurrent() throws Exception {
        // Returns null when there is no "current" object. The slot helpers then throw or return
        // false.
        return scheduledSlots.optJSONObject("current");
    }
    /**
     * Compares the slot's datetime in epoch seconds against now in seconds. Example: a datetime of
     * now+60 adds the users. A past datetime adds them only when force is set.
     */
    public boolean addUsersToSlot(String slot, ArrayList<String> user_refs, boolean force) {
        JSONObject slot_obj;
        try {
            slot_obj = getScheduledSlotsCurrent().getJSONObject(slot);
            long elapsed_time = slot_obj.getLong("datetime");
            if(elapsed_time > (Calendar.getInstance().getTimeInMillis() / 1000) || force) {
                for (String user_ref : user_refs) {
                    slot_obj.getJSONArray("users").put(user_ref);
                }
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Passing null makes the single default slot start at the current time instead of at another
     * job's effective time.
     */
    public JSONObject createDefaultScheduledSlots() throws Exception {
        return buildScheduledSlots(null);
    }

    /**
     * The result has an empty base and one current slot under a new uuid, with duration 0. The
     * datetime comes from the given job's effective time, or from now. Users start with the
     * logged-in user, followed by the other active members of this job, which come from this job's
     * crew and not from the argument's.
     */
    public JSONObject buildScheduledSlots(Job job) throws Exception {
        JSONObject slots = new JSONObject();
        slots.put("base", new JSONObject());
        JSONObject current = new JSONObject();
        JSONObject default_slot = new JSONObject();
        JSONArray users = new JSONArray();

        default_slot.put("duration", 0);
        if(job != null)
            default_slot.put("datetime", job.getEffectiveScheduledTime());
        else
            default_slot.put("datetime", Calendar.getInstance().getTime().getTime()/1000);

        String current_user = FAApplication.getSettings().getUserUuid();
        users.put(current_user);
        List<CrewMember> crew = getActiveCrew();
        for(CrewMember c : crew) {
            if(!c.getUserId().equals(current_user))
                users.put(c.getUserId());
        }
        default_slot.put("users", users);
        current.put(Uuid.generate(), default_slot);
        slots.put("current", current);
        return slots;
    }

    /**
     * Recomputed from the action log on every call, so a log change is visible at once. It returns
     * null if processing throws, and most callers below use the map without a null check.
     */
    public Map<String,CrewMember> getCrewMap() {
        try {
            return new ActionLogProcessor(this).getCrewMap();
        } catch (Exception e) {
            return null;
        }
    }

    public List<CrewMember> getActiveCrew() {
        final List<CrewMember> activeCrew = new ArrayList<>();
        // Removed members and null entries are dropped. The sort uses CrewMember's natural
        // ordering, so callers that loop over the crew visit members in that order.
        for(CrewMember crewMember : getCrewMap().values()) {
            if(crewMember != null && !crewMember.isRemoved()) {
                activeCrew.add(crewMember);
            }
        }

        Collections.sort(activeCrew);

        return activeCrew;
    }

    /**
     * Keeps only members who can complete, and returns null instead of a list if anything throws.
     */
    public ArrayList<CrewMember> getActiveCrewList() {
        ArrayList<CrewMember> result = new ArrayList<>();
        try {
            List<CrewMember> crew = this.getActiveCrew();
            for(CrewMember c : crew) {
                if(c.canComplete()) {
                    result.add(c);
                }
            }
            return result;
        } catch(Exception e) {
            CrashReporting.recordException(e);
            return null;
        }
    }

    public int getCrewMemberStatus(String userRef) {
        CrewMember cm = getCrewMap().get(userRef);
        return cm != null ? cm.getStateFlags() : 0;
    }

    /**
     * A member not in the crew map gives 1. A completed job gives 4 for every known member,
     * whatever that member's own code is.
     */
    public int getCrewMemberStateCode(String userRef) {
        CrewMember cm = getCrewMap().get(userRef);
        if(cm != null) {
            if(getState() == 4)
                return 4;

            return cm.getStateCode();
        }
        return 1;
    }

    /**
     * For a member in the active crew, returns the state flags when they equal 16 and
     * hasScheduledState is set, and the state code otherwise. A user who is not in the active crew
     * gives 0.
     */
    public int getCrewMemberRate(String userRef, boolean hasScheduledState) {
        for (CrewMember crewMember : getActiveCrew()) {
            if (crewMember.getUserId().equals(userRef))
                return crewMember.getStateFlags() == 16 && hasScheduledState ? crewMember.getStateFlags() : crewMember.getStateCode();
        }
        return 0;
    }

    public boolean isCrewMemberAssigned(String userUuid) {
        Map<String, CrewMember> crew = getCrewMap();
        CrewMember cm = crew.get(userUuid);
        if(cm == null)
            return false;

        // A member missing from the crew map is never assigned. Otherwise CrewMember.isAllowed
        // decides for this job.
        return cm.isAllowed(this);
    }

    @Override
    public String getTypeName() {
        // Depends on quoteState, so code that normalizes custom fields must read quote_state
        // first.
        return isQuote() ? "Quote" : "Job";
    }
    
    /**
     * Counts allowed members other than the logged-in user. Each member must have a non-null user
     * here, unlike in isAnyCrewActive.
     */
    public int countOtherCrewAssigned() {
        int count = 0;
        List<CrewMember> crew = getActiveCrew();
        for(CrewMember crewMember : crew) {
            if(crewMember.isAllowed(this)) {
                if(!crewMember.getUser().getUuid().equals(FAApplication.getSettings().getUserUuid())) {
                    ++count;
                }
            }
        }

        return count;
    }

    /**
     * True when some allowed member who is not done is someone other than the logged-in user.
     */
    public boolean hasOtherActiveCrew() {
        List<CrewMember> crew = getActiveCrew();
        for(CrewMember crewMember : crew) {
            if(crewMember.isAllowed(this) && !crewMember.isDone()) {
                if (!crewMember.getUser().getUuid().equals(FAApplication.getSettings().getUserUuid())) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Same rule as hasOtherActiveCrew, but uses "not blocked" instead of "allowed".
     */
    public boolean hasCrewPendingOthers() {
        List<CrewMember> crew = this.getActiveCrew();
        for(CrewMember crewMember : crew) {
            if(!crewMember.isBlocked(this) && !crewMember.isDone()) {
                if(!crewMember.getUser().getUuid().equals(FAApplication.getSettings().getUserUuid())) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * True when any member who can complete is either blocked for this job or is the logged-in
     * user. Members without a user are skipped.
     */
    public boolean isAnyCrewActive() {
        boolean others_active = false;

        List<CrewMember> crew = getActiveCrew();
        for (CrewMember crewMember : crew) {
            if(crewMember.getUser() == null)
                continue;

            others_active |= crewMember.canComplete() && (
                    crewMember.isBlocked(this) ||
                    crewMember.getUser().getUuid().equals(FAApplication.getSettings().getUserUuid()));
        }

        return others_active;
    }

    public CrewMember getCrewMember(String uuid) {
        return getCrewMap().get(uuid);
    }

    public String getCrewMemberLabel(String uuid) {
        // Returns the user's name. Throws for a uuid that is not in the crew.
        return getCrewMap().get(uuid).getUser().getUserName();
    }

    /**
     * The permission check is outside the try, so its exception is thrown as is. Started or paused
     * members get a complete entry before the remove entry, so their time is closed before they
     * leave the crew. Later failures are wrapped with their message.
     */
    public void removeCrewMember(String uuid) throws Exceptions.CrewMemberCantBeRemovedException {
        if(!canBeRemoved(uuid))
            throw new Exceptions.CrewMemberCantBeRemovedException();

        try {
            CrewMember crewMember = getCrewMap().get(uuid);

            if (crewMember == null) {
                throw new Exceptions.CrewMemberCantBeRemovedException("Tried to remove inexisting user " + uuid);
            }

            if (crewMember.isPaused() || crewMember.isStarted()) {
                addAction("complete", uuid, null);
            }

            addAction("remove", uuid, null);
        } catch (Exception e) {
            CrashReporting.recordException(e);

            throw new Exceptions.CrewMemberCantBeRemovedException(e.getMessage());
        }
    }

    public boolean canBeDeclined() {
        // Requires the logged-in user to be the assignee of a clean job, and the job not to be
        // completed. Crew state control is not considered here.
        return !isLockedForCurrentUser() && !isCompleted();
    }

    /**
     * Special case: when the target is the assignee and still only scheduled, the method returns
     * true regardless of lock or permissions, which allows marking the lead as a no-show.
     * Otherwise the job must be unlocked or under crew state control, and the member must be able
     * to complete. An unknown member or an exception gives false.
     */
    public boolean canBeCompleted(String crew_ref) {
        try {
            CrewMember c = getCrewMap().get(crew_ref);
            if (c != null) {
                boolean noshow = crew_ref.equals(assigneeRef) && c.isScheduled();
                if(noshow) {
                    Log.e("Job", "canBeCompleted: tried to mark lead as noshow");
                    return true;
                }

                return (!isLockedForCurrentUser() || FAWorkflowPermissions.isCrewStateControlEnabled(this)) && c.canComplete();
            } else {
                Log.d("Job", "canBeCompleted: Couldn't find crew " + crew_ref);
                return false;
            }
        } catch (Exception e) {
            CrashReporting.recordException(e);
            return false;
        }
    }

    /**
     * The member must be in the crew map, the job must be unlocked or under crew state control,
     * and the member itself must be able to start.
     */
    public boolean canBeStarted(String crew_ref) {
        try {
            CrewMember c = getCrewMap().get(crew_ref);
            if(c != null) {
                return (!isLockedForCurrentUser() || FAWorkflowPermissions.isCrewStateControlEnabled(this)) && c.canStart();
            } else {
                Log.d("Job", "canBeStarted: Couldn't find crew " + crew_ref);
                return false;
            }
        } catch(Exception e) {
            CrashReporting.recordException(e);
            return false;
        }
    }

    public boolean canBeRemoved(String crew_ref) {
        try {
            CrewMember c = getCrewMap().get(crew_ref);
            // Requires a known member, edit rights (unlock or crew state control) and a job that
            // is not completed. The member's own state does not matter.
            return c != null && (!isLockedForCurrentUser() || FAWorkflowPermissions.isCrewStateControlEnabled(this)) && !isCompleted();
        } catch(Exception e) {
            CrashReporting.recordException(e);
            return false;
        }
    }

    public boolean canBeResumed() {
        return !isLockedForCurrentUser() && isPaused();
    }

    /**
     * Same rule as canBeStarted, with the member's own pause check in place of its start check.
     */
    public boolean canBePaused(String crew_ref) {
        try {
            CrewMember c = getCrewMap().get(crew_ref);
            if (c != null) {
                return (!isLockedForCurrentUser() || FAWorkflowPermissions.isCrewStateControlEnabled(this)) && c.canPause();
            } else {
                Log.d("Job", "canBePaused: Couldn't find crew " + crew_ref);
                return false;
            }
        } catch (Exception e) {
            CrashReporting.recordException(e);
            return false;
        }
    }

    /**
     * Requires edit rights, a clear substate flag, a job that is not completed, and at least one
     * active member able to start. An empty crew therefore gives false.
     */
    public boolean canBeStopped() {
        try {
            boolean can_be_started = false;
            List<CrewMember> crew_list = getActiveCrew();
            for(CrewMember c : crew_list) {
                can_be_started |= c.canStart();
            }
            return (!isLockedForCurrentUser() || FAWorkflowPermissions.isCrewStateControlEnabled(this)) &&
                    !isSubstateFlagged() && !isCompleted() && can_be_started;
        } catch(Exception e) {
            CrashReporting.recordException(e);
            return false;
        }
    }
    /**
     * Reassignment uses exactly the decline rule.
     */
    public boolean canBeReassigned() {
        return canBeDeclined();
    }

    public boolean canMemberStart(CrewMember crewMember) {
        try {
            // Unlike canBeStarted, this ignores locks and permissions. It only tests the substate
            // flag, job completion and the member itself.
            return !isSubstateFlagged() && !isCompleted() && crewMember.canStart();
        } catch(Exception e) {
            CrashReporting.recordException(e);
            return false;
        }
    }
    /***
     * Reassign this job to the given user. A current assignee who is In Transit has their travel
     * ended first. If the given user is null, the current assignee declines the job.
     *
     * @param u User to reassign the job to, or null.
     * @throws Exceptions.JobCantBeReassignedException
     */
    public void reassign(User u, DateTime now) throws Exceptions.JobCantBeReassignedException {
        reassignTo(u != null ? u.getUuid() : null, now);
    }

    /**
     * The steps run in a fixed order: check permissions and that a user is signed in; end the
     * current assignee's travel; then either decline the current assignee (target null) or add the
     * target. The target is added only when it is missing from the crew map, so a removed member
     * is not added again. assigneeRef changes only after these steps succeed, and any failure is
     * wrapped in JobCantBeReassignedException.
     */
    public void reassignTo(String uuid, DateTime now) throws Exceptions.JobCantBeReassignedException {
        if(!canBeReassigned()) {
            throw new Exceptions.JobCantBeReassignedException("Job can't be reassigned");
        } else if(FAApplication.getSettings().getUserUuid() == null) {
            throw new Exceptions.JobCantBeReassignedException("Internal inconsistency, trying to reassign a job without being auth'd?");
        }

        try {
            if (this.assigneeRef != null) {
                CrewMember currentlyAssigned = getCrewMap().get(assigneeRef);
                if (currentlyAssigned.isInTransit()) {
                    this.endTravelAt(assigneeRef, now);
                }
            }

            if (uuid == null) {
                this.declineAs(assigneeRef, now);
            } else {
                if (!getCrewMap().containsKey(uuid)) {
                    this.addCrewMemberAt(uuid, now);
                }
            }

            this.assigneeRef = uuid;
        } catch (Exception e) {
            CrashReporting.recordException(e);
            throw new Exceptions.JobCantBeReassignedException(e.getMessage());
        }
    }

    public int getState() {
        return state;
    }

    public int getSubstate() {
        return substate;
    }
    /********** Contact **********/

    public String getContactRef() {
        return contactRef;
    }
    /**
     * The contact, location, asset and assignee stores are each chosen by the dirty flag, so
     * unsynced jobs resolve references through the stores created for that case.
     */
    public Contact getContact() {
        return contactRef != null
                ? ContactStoreFactory.createContactStore(isDirty()).get(contactRef)
                : null;
    }

    /********** Location ********/

    public String getLocationRef() {
        return locationRef;
    }

    /*****
     * Returns the location of the job. Returns null if no reference set.
     *
     * @return Location of the job (or null if it isn't set).
     */
    @Override
    public Location getLocation() {
        // Any store exception is recorded and turned into null, just like a missing reference.
        try {
            return locationRef != null
                    ? LocationStoreFactory.createLocationStore(isDirty()).get(locationRef)
                    : null;
        } catch(Exception e) {
            CrashReporting.recordException(e);
            return null;
        }
    }
    /********** Asset ********/

    public String getAssetRef() {
        return assetRef;
    }

    public void setAssetRef(String ref) {
        assetRef = ref;
    }

    public Asset getAsset() {
        return assetRef != null
                ? AssetStoreFactory.createAssetStore(isDirty()).get(assetRef)
                : null;
    }

    /**
     * A blank contactRef falls back to the asset's contact. Without an asset, the result is null.
     */
    public Contact getContactOrAssetContact() {
        final Contact contact;
        if (!StringUtils.isBlank(contactRef))
            contact = getContact();
        else {
            final Asset asset = getAsset();
            contact = asset == null ? null : asset.getContact();
        }
        return contact;
    }


    /********** Description ********/

    public String getDescription() {
        return description;
    }
    public void setDescription(String description) {
        this.description = description;
    }
    /********** Pauses *************/

    public long getPausedDatetime() {
        return pausedDatetime;
    }
    /********** Scheduled **********/
    public DateTime getScheduledDate() {
        // Reads scheduledDatetime as epoch seconds. An unscheduled job (0) therefore gives the
        // epoch start, not null.
        return DateUtils.fromEpochSeconds(scheduledDatetime);
    }

    /********** Started ***********/

    public DateTime getStartedDate() {
		return DateUtils.fromEpochSeconds(startedDatetime);
	}
    public long getStartedDatetime() {
        return startedDatetime;
    }

    /********** Completed *************/

    public long getCompletedDatetime() {
        return completedDatetime;
    }

    public DateTime getCompletedDate() {
        return DateUtils.fromEpochSeconds(completedDatetime);
    }

    /********** Crew **********/

    public String getAssigneeRef() {
        return assigneeRef;
    }

    public void setAssigneeRef(String uuid) {
        assigneeRef = uuid;
    }

    public User getAssignee() {
        return assigneeRef != null
                ? UserStoreFactory.createUserStore(isDirty()).get(assigneeRef)
                : null;
    }
    /********** Job ID **********/

    public String getJobId() {
        return jobId;
    }

    public boolean isQuote() {
        return quoteState > -1;
    }
    public void setQuoteState(int quoteState) {
        this.quoteState = quoteState;
    }
    public int getQuoteState() {
        return quoteState;
    }

    /**
     * Case-insensitive substring match against a localized string. It is separate from the literal
     * "Local" that toJsonFull and getTitleWithDate check.
     */
    public boolean isPlaceholderId() {
        Context ctx = FAApplication.getAppContext();
        String localId = ctx.getString(R.string.job_unsynced_id);
        return jobId.toLowerCase().contains(localId.toLowerCase());
    }
    /********** Signature **********/

    public String getSignatureBase64() {
        return signatureBase64;
    }

    public void setSignatureBase64(String base64) {
        signatureBase64 = base64;
    }

    /**
     * Decodes the stored base64 text through ImageUtils. setSignatureBitmap with null clears the
     * base64 but leaves signatureUrl as it is.
     */
    public Bitmap getSignatureBitmap() {
        return ImageUtils.decodeBase64Bitmap(signatureBase64);
    }
    public void setSignatureBitmap(Bitmap bitmap) {
        if(bitmap == null) {
            signatureBase64 = null;
        } else {
            signatureBase64 = ImageUtils.encodeBitmapToBase64(bitmap);
        }
    }
    public boolean hasSignature() {
        return StringUtils.isNotBlank(signatureBase64) || StringUtils.isNotBlank(signatureUrl);
    }

    public String getSignatureUrl() {
        return signatureUrl;
    }

    public void setSignatureUrl(String str) {
        signatureUrl = str;
    }
    public String getSigneeName() {
        return signeeName;
    }

    public void setSigneeName(String name) {
        signeeName = name;
    }

    public String getSignatureAcceptanceText() {
        return signatureAcceptanceText;
    }

    public void setSignatureAcceptanceText(String str) {
        signatureAcceptanceText = str;
    }

    public boolean isSignatureTermsAccepted() {
        return signatureTermsAccepted;
    }

    public void setSignatureTermsAccepted(boolean accepted) {
        signatureTermsAccepted = accepted;
    }

    public boolean isSignatureTermsShown() {
        return signatureTermsShown;
    }

    public void setSignatureTermsShown(boolean shown) {
        signatureTermsShown = shown;
    }
    /********** Pre Signature ********/

    public String getPreSignatureBase64() {
        return preSignatureBase64;
    }

    public void setPreSignatureBase64(String base64) {
        preSignatureBase64 = base64;
    }

    public String getPreSignatureUrl() {
        return preSignatureUrl;
    }

    public void setPreSignatureUrl(String str) {
        preSignatureUrl = str;
    }

    public String getPreSignatureAcceptanceText() {
        return preSignatureAcceptanceText;
    }

    public void setPreSignatureAcceptanceText(String str) {
        preSignatureAcceptanceText = str;
    }

    public boolean isPreSignatureTermsAccepted() {
        return preSignatureTermsAccepted;
    }

    public boolean isPreSignatureTermsShown() {
        return preSignatureTermsShown;
    }
    public void setPreSignatureTermsAccepted(boolean accepted) {
        preSignatureTermsAccepted = accepted;
    }

    public void setPreSignatureTermsShown(boolean shown) {
        preSignatureTermsShown = shown;
    }
    public Bitmap getPreSignatureBitmap() {
        return ImageUtils.decodeBase64Bitmap(preSignatureBase64);
    }

    public void setPreSigneeName(String name) {
        preSigneeName = name;
    }

    public void setPreSignatureBitmap(Bitmap bitmap) {
        if(bitmap == null) {
            preSignatureBase64 = null;
        } else {
            preSignatureBase64 = ImageUtils.encodeBitmapToBase64(bitmap);
        }
    }

    public String getPreSigneeName() {
        return preSigneeName;
    }

    /********** Quote ***************/

    public String getQuoteRejectReason() {
        return quoteRejectReason;
    }

    public void setQuoteRejectReason(String str) {
        quoteRejectReason = str;
    }

    public String getJobrefUuid() {
        return jobrefUuid;
    }

    public void setJobrefUuid(String uuid) {
        jobrefUuid = uuid;
    }

    public boolean isSendQuote() {
        return sendQuote;
    }

    public boolean isInvoiced() {
        return invoiced;
    }

    public void setInvoiced(boolean invoiced) {
        this.invoiced = invoiced;
    }

    public boolean isAutoInvoice() {
        return autoInvoice;
    }

    /***
     * sends an Edit State Change command for a particular crew member
     * @param cm the userUuid
     * @param vid the version id (nth occurrence)
     * @param values the edited values, e.g. { time: <epoch> }
     * @throws Exceptions.StateChangeCantBeEditedException
     */
    public void editStateChange(String cm, int vid, JSONObject values) throws Exceptions.StateChangeCantBeEditedException {
        // vid indexes the member's crew events. A "time" edit is rounded down to the minute, must
        // not fall before the previous event's minute, and must fall before the next event's raw
        // time. Example: events at 10:00, 10:30 and 11:00, editing vid 1: 10:15:40 becomes 10:15
        // and is accepted, 09:59 is too far in the past, and 11:00 is too far in the future. vid 0
        // skips the bounds. The edit itself is appended as an "edit" entry.
        try {
            Map<String, List<Events.CrewEvent>> stateChanges = new ActionLogProcessor(this).getCrewEvents();
            if(!stateChanges.containsKey(cm))
                throw new Exceptions.StateChangeCantBeEditedException("Tried to edit state change of inexisting user: " + cm);

            List<Events.CrewEvent> crewStateChanges = stateChanges.get(cm);
            if(vid >= crewStateChanges.size())
                throw new Exceptions.StateChangeCantBeEditedException("Tried to edit inexisting state change vid: " + vid);

            if (values.has("time") && vid > 0) {
                long time = DateUtils.roundDownToMinute(JsonUtils.optLong(values, "time", 0));

                long last = DateUtils.roundDownToMinute(crewStateChanges.get(vid - 1).time);
                if (time < last)
                    throw new Exceptions.StateChangeCantBeEditedException(vid + " vid edition too far in the past: " + time);

                if (crewStateChanges.size() > vid + 1) {
                    Events.CrewEvent future = crewStateChanges.get(vid + 1);
                    if (future != null && time >= future.time)
                        throw new Exceptions.StateChangeCantBeEditedException(vid + " vid edition too far in the future: " + time);
                }
            }

            Map<String,Object> detail = new HashMap<>();
            detail.put("vid_ref", vid);
            detail.put("values", values);

            addAction("edit", cm, detail);
        } catch(Exception e){
            CrashReporting.recordException(e);
            throw new Exceptions.StateChangeCantBeEditedException(e.getMessage());
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must stay in step with the Parcel constructor, field for field and in the same order.
        // The dirty flag goes last on both sides.
        ParcelUtils.writeString(dest, uuid);

        ParcelUtils.writeString(dest, owner);
        ParcelUtils.writeString(dest, assigneeRef);
        ParcelUtils.writeString(dest, contactRef);
        ParcelUtils.writeString(dest, locationRef);
        ParcelUtils.writeString(dest, assetRef);
        ParcelUtils.writeString(dest, jobId);

        ParcelUtils.writeLong(dest, scheduledDatetime);
        ParcelUtils.writeJsonObject(dest, scheduledSlots);
        ParcelUtils.writeLong(dest, startedDatetime);
        ParcelUtils.writeLong(dest, pausedDatetime);
        ParcelUtils.writeLong(dest, completedDatetime);

        ParcelUtils.writeLong(dest, recentDatetime);
        ParcelUtils.writeString(dest, description);

        ParcelUtils.writeInt(dest, state);
        ParcelUtils.writeInt(dest, substate);

        ParcelUtils.writeString(dest, signatureBase64);
        ParcelUtils.writeString(dest, signatureUrl);
        ParcelUtils.writeString(dest, signatureAcceptanceText);
        ParcelUtils.writeBoolean(dest, signatureTermsAccepted);
        ParcelUtils.writeBoolean(dest, signatureTermsShown);
        ParcelUtils.writeString(dest, signeeName);

        ParcelUtils.writeString(dest, preSignatureBase64);
        ParcelUtils.writeString(dest, preSignatureUrl);
        ParcelUtils.writeString(dest, preSignatureAcceptanceText);
        ParcelUtils.writeBoolean(dest, preSignatureTermsAccepted);
        ParcelUtils.writeBoolean(dest, preSignatureTermsShown);
        ParcelUtils.writeString(dest, preSigneeName);

        ParcelUtils.writeInt(dest, quoteState);
        ParcelUtils.writeString(dest, quoteRejectReason);
        ParcelUtils.writeString(dest, jobrefUuid);
        ParcelUtils.writeBoolean(dest, sendQuote);
        ParcelUtils.writeBoolean(dest, invoiced);
        ParcelUtils.writeBoolean(dest, autoInvoice);

        ParcelUtils.writeJsonObject(dest, actionLog);
        ParcelUtils.writeJsonArray(dest, chargeableHours);
        ParcelUtils.writeJsonArray(dest, customFields);
        ParcelUtils.writeBoolean(dest, dirty);
    }

    @Override
    public String toString() {
        // Locale.US fixes the digit formatting of %d, whatever the device locale.
        return String.format(Locale.US,
                "<Job %s uuid: %s\n\tstate: %d\n\tsubstate: %d>",
                jobId, uuid, state, substate);
    }

    /********** Action Log ***********/

    public JSONObject getActionLog() {
        // Creates the log on first access, so callers never see null. The Cursor and JSON paths
        // already default it to an empty object.
        if(actionLog == null) {
            actionLog = new JSONObject();
        }
        return actionLog;
    }

    public DateTime getRecentDate(){
        // Falls back to the scheduled date while no action has set a recent time (0).
        return recentDatetime > 0 ? DateUtils.fromEpochSeconds(recentDatetime) : getScheduledDate();
    }

    public long getRecentDatetime(){
        return recentDatetime;
    }

    public JSONArray getChargeableHours() {
        return chargeableHours;
    }

    /**
     * Flattens the labor lines of every user's chargeable entry into one list.
     */
    public List<LaborLine> getLaborLines() {
        List<LaborLine> laborlines = new ArrayList<LaborLine>();
        for(ChargeableHour ch : JsonUtils.toObjectList(ChargeableHour.class, chargeableHours)) {
            laborlines.addAll(ch.getLaborLines());
        }
        return laborlines;
    }

    /***
     * gets the labor lines for a given user
     *
     * @param user_ref
     * @return
     */
    public List<LaborLine> getLaborLinesForUser(String user_ref) {
        // Uses only the first chargeable entry whose user_ref matches. On a JSON error, the lines
        // collected so far are returned.
        List<LaborLine> result = new ArrayList<>();
        try {
            List<JSONObject> chargeables = JsonUtils.toJsonObjectList(chargeableHours);
            for (JSONObject chargeable : chargeables) {
                if (chargeable.getString("user_ref").equals(user_ref)) {
                    List<JSONObject> labors = JsonUtils.toJsonObjectList(chargeable.getJSONArray("labor_lines"));
                    for (JSONObject labor : labors) {
                        result.add(new LaborLine(user_ref, labor));
                    }
                    break;
                }
            }
        } catch (JSONException e) {
            CrashReporting.recordException(e);
        }
        return result;
    }

    /**
     * Appends to the existing entry for user_ref, or creates {user_ref, labor_lines:[line]} when
     * there is none. user_ref must be non-null, since equals is called on it.
     */
    public void addLaborLine(String user_ref, LaborLine ll) {
        if(chargeableHours == null) {
            chargeableHours = new JSONArray();
        }

        boolean updated = false;
        int num_chargeables = chargeableHours.length();
        try {
            for(int i = 0; i < num_chargeables;i++) {
                JSONObject current = chargeableHours.getJSONObject(i);
                if(user_ref.equals(current.getString("user_ref"))) {
                    JSONArray labor_lines = current.getJSONArray("labor_lines");
                    labor_lines.put(ll.toJson());
                    updated = true;
                    break;
                }
            }
            if(!updated) {
                JSONObject new_chargeable = new JSONObject();
                new_chargeable.put("user_ref", user_ref);
                new_chargeable.put("labor_lines", new JSONArray());
                new_chargeable.getJSONArray("labor_lines").put(ll.toJson());
                chargeableHours.put(new_chargeable);
            }
        } catch (JSONException e) {
            CrashReporting.recordException(e);
        }

    }


    /**
     * Within the first entry for the line's user, drops only the first line whose uuid matches.
     * The entry's array is replaced by a filtered copy. Returns false when nothing matched or on a
     * JSON error.
     */
    public boolean removeLaborLine(LaborLine source) {
        if(chargeableHours == null) {
            return false;
        }

        boolean removed = false;
        int num_chargeables = chargeableHours.length();
        String user_ref = source.getUserRef();

        try {
            for(int i = 0; i < num_chargeables;i++) {
                JSONObject current = chargeableHours.getJSONObject(i);
                if(current.getString("user_ref").equals(user_ref)) {
                    JSONArray old_lls = current.getJSONArray("labor_lines");
                    JSONArray new_lls = new JSONArray();
                    for(JSONObject old_ll : JsonUtils.toJsonObjectList(old_lls)) {
                        if(!removed && old_ll.getString("uuid").equals(source.getUuid())) {
                            removed = true;
                        } else {
                            new_lls.put(old_ll);
                        }
                    }
                    current.put("labor_lines", new_lls);
                    break;
                }
            }
        } catch(JSONException e) {
            CrashReporting.recordException(e);
        }

        return removed;
    }

    /**
     * Replaces the first line whose uuid matches with source's JSON. Unlike removeLaborLine, the
     * scan continues through later entries for the same user, but the updated flag prevents a
     * second replacement.
     */
    public boolean updateLaborLine(LaborLine source) {
        boolean updated = false;
        int num_labor_lines = chargeableHours != null ? chargeableHours.length() : 0;
        try {
            for(int i = 0; i < num_labor_lines; i++) {
                JSONObject chargeable = chargeableHours.getJSONObject(i);
                if(chargeable.getString("user_ref").equals(source.getUserRef())) {
                    JSONArray old_lls = chargeable.getJSONArray("labor_lines");
                    JSONArray new_lls = new JSONArray();
                    for(int j = 0; j < old_lls.length(); j++) {
                        JSONObject old_ll = old_lls.getJSONObject(j);
                        if(!updated && old_ll.getString("uuid").equals(source.getUuid())) {
                            new_lls.put(source.toJson());
                            updated = true;
                        } else {
                            new_lls.put(old_ll);
                        }
                    }
                    chargeable.put("labor_lines", new_lls);
                }
            }
        } catch(JSONException e) {
            CrashReporting.recordException(e);
        }

        return updated;
    }

    public ArrayList<TimeSlot> getTimeSlots() throws Exception {
        return new TimeSlotProcessor(this).buildSlots();
    }

    /**
     * Takes the first slot in the processor's build order. With no slots, get(0) throws.
     */
    public long getFirstSlotTime() throws Exception {
        ArrayList<TimeSlot> slots = new TimeSlotProcessor(this).buildSlots();
        TimeSlot first = slots.get(0);
        return first.getStartDatetime();
    }

    /**
     * Deletes before saving, so the store holds only the slots built from the current
     * scheduledSlots and action log, never leftovers from an earlier layout.
     */
    public void refreshScheduledSlots() throws Exception {
        FaDataStores.getInstance().timeSlotStore.deleteByActivity(getUuid());

        new TimeSlotProcessor(this).saveSlots();

    }

    /**
     * Returns the first of the logged-in user's slots, in build order, that either contains now or
     * starts after now. Example: with that user's slots at 9–10 and 11–12, at 10:30 the 11–12 slot
     * is returned. With no match it returns the last slot of any user, and with no slots at all it
     * throws.
     */
    public TimeSlot getCurrentTimeSlot() throws Exception {
        long time = Calendar.getInstance().getTime().getTime() / 1000;
        ArrayList<TimeSlot> slots = new TimeSlotProcessor(this).buildSlots();
        String user_ref = FAApplication.getSettings().getUserUuid();
        for(TimeSlot slot : slots) {
            if(slot.getUserRef().equals(user_ref)) {
                if(slot.getStartDatetime() <= time && slot.getEndDatetime() >= time)
                    return slot;
                else if(slot.getStartDatetime() >= time)
                    return slot;
            }
        }
        return slots.get(slots.size() - 1);
    }

    /**
     * With a non-empty current slot map, the slots are built up to three times and the first
     * slot's start is used. With no slots, or when building throws, it falls back to
     * scheduledDatetime.
     */
    public long getEffectiveScheduledTime() {
        try {
            if (hasScheduledSlots() && getTimeSlots() != null && getTimeSlots().size() > 0) {
                return getFirstSlotTime();
            }
        } catch(Exception e) {
            CrashReporting.recordException(e);
        }

        return scheduledDatetime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Merges only the keys present in json into this job, with absent keys leaving fields
     * unchanged. quote_state is merged before custom_fields so getTypeName is current for
     * normalization. An empty slots object gets the default slot. State and stored slots are then
     * recomputed. Errors are recorded, and the method returns true in every case.
     */
    @Override
    public boolean canImport(JSONObject json) {
        try {
            if (json.has("job_id"))
                jobId = json.getString("job_id");
            if (json.has("asset_ref"))
                assetRef = JsonUtils.optString(json, "asset_ref", null);
            if (json.has("location_ref"))
                locationRef = JsonUtils.optString(json, "location_ref", null);
            if (json.has("assignee_ref"))
                assigneeRef = JsonUtils.optString(json, "assignee_ref", null);
            if (json.has("owner"))
                owner = JsonUtils.optString(json, "owner", null);
            if (json.has("contact_ref"))
                contactRef = JsonUtils.optString(json, "contact_ref", null);
            if (json.has("description"))
                description = JsonUtils.optString(json, "description", null);
            if (json.has("scheduled_datetime"))
                scheduledDatetime = JsonUtils.optLong(json, "scheduled_datetime", 0);
            if (json.has("signature_base64"))
                signatureBase64 = JsonUtils.optString(json, "signature_base64", null);
            if (json.has("signature_url"))
                signatureUrl = JsonUtils.optString(json, "signature_url", null);
            if (json.has("signature_acceptance_text"))
                signatureAcceptanceText = JsonUtils.optString(json, "signature_acceptance_text", null);
            if (json.has("signature_terms_accepted"))
                signatureTermsAccepted = JsonUtils.optBoolean(json, "signature_terms_accepted", false);
            if (json.has("signature_terms_shown"))
                signatureTermsShown = JsonUtils.optBoolean(json, "signature_terms_shown", false);
            if (json.has("signee_name"))
                signeeName = JsonUtils.optString(json, "signee_name", null);
            if (json.has("pre_signature_base64"))
                preSignatureBase64 = JsonUtils.optString(json, "pre_signature_base64", null);
            if (json.has("pre_signature_url"))
                preSignatureUrl = JsonUtils.optString(json, "pre_signature_url", null);
            if (json.has("pre_signature_acceptance_text"))
                preSignatureAcceptanceText = JsonUtils.optString(json, "pre_signature_acceptance_text", null);
            if (json.has("pre_signature_terms_accepted"))
                preSignatureTermsAccepted = JsonUtils.optBoolean(json, "pre_signature_terms_accepted", false);
            if (json.has("pre_signature_terms_shown"))
                preSignatureTermsShown = JsonUtils.optBoolean(json, "pre_signature_terms_shown", false);
            if (json.has("pre_signee_name"))
                preSigneeName = JsonUtils.optString(json, "pre_signee_name", null);
            if (json.has("quote_state"))
                quoteState = JsonUtils.optInt(json, "quote_state", -1);
            if (json.has("quote_reject_reason"))
                quoteRejectReason = JsonUtils.optString(json, "quote_reject_reason", null);
            if (json.has("jobref_uuid"))
                jobrefUuid = JsonUtils.optString(json, "jobref_uuid", null);
            if (json.has("send_quote"))
                sendQuote = JsonUtils.optBoolean(json, "send_quote", false);
            if (json.has("invoiced"))
                invoiced = JsonUtils.optBoolean(json, "invoiced", false);
            if (json.has("auto_invoice"))
                autoInvoice = JsonUtils.optBoolean(json, "auto_invoice", false);
            if (json.has("action_log"))
                actionLog = JsonUtils.optJsonObject(json, "action_log", new JSONObject());
            if (json.has("chargeable_hours"))
                chargeableHours = JsonUtils.optJsonArray(json, "chargeable_hours", new JSONArray());

            if (json.has("custom_fields")) {
                customFields = JsonUtils.optJsonArray(json, "custom_fields", new JSONArray());
                customFields = CustomFieldUtils.normalizeFieldArray(getTypeName(), customFields);
            }

            if (json.has("scheduled_slots")) {
                scheduledSlots = JsonUtils.optJsonObject(json, "scheduled_slots", new JSONObject());

                if (scheduledSlots.toString().equals("{}")) {
                    scheduledSlots = createDefaultScheduledSlots();
                }


            }

            this.reloadActionLog();
            this.refreshScheduledSlots();
        } catch(Exception e) {
            CrashReporting.recordException(e);
        }

        return true;
    }


}
