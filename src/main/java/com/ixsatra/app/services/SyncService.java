/*
 * Runs queued background work for the app one intent at a time: paged two-way sync with the
 * server, attachment uploads and bulk downloads, work-order PDF download or e-mail, asset or
 * location history, and timesheet fetches. Progress and results reach the UI as SyncMessage events
 * on the default EventBus. onStartCommand counts queued intents under the class lock and marks a
 * redundant sync request to be skipped; onHandleIntent balances those counters, checks login and
 * network, then dispatches on the action. Sync-based actions go through syncLoop, which repeats
 * runSync, sends auto-invoices and uploads offline attachments until none are left. Each runSync
 * page turns the local SyncMap journal into a payload, keeps a copy in Settings until the server
 * commits, applies the returned changeset in one database transaction and rebuilds the journal if
 * the sync fails.
 */
package com.ixsatra.app.services;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.ixsatra.app.Exceptions;
import com.ixsatra.app.FAApplication;
import com.ixsatra.app.FAConstants;
import com.ixsatra.app.R;
import com.ixsatra.app.data.Selected;
import com.ixsatra.app.data.db.stores.BaseDbStore;
import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.data.interfaces.IResultIterator;
import com.ixsatra.app.data.models.Accomplished;
import com.ixsatra.app.data.models.Asset;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.data.models.Location;
import com.ixsatra.app.data.models.Model;
import com.ixsatra.app.data.models.SyncLogMessage;
import com.ixsatra.app.ui.JobHistoryFragment;
import com.ixsatra.app.utils.Attachment;
import com.ixsatra.app.utils.Attachments;
import com.ixsatra.app.utils.Changeset;
import com.ixsatra.app.utils.CrashReporting;
import com.ixsatra.app.utils.FileUtils;
import com.ixsatra.app.utils.IntercomUtils;
import com.ixsatra.app.utils.JsonUtils;
import com.ixsatra.app.utils.LogentriesUtils;
import com.ixsatra.app.utils.ParamUtils;
import com.ixsatra.app.utils.SentryUtils;
import com.ixsatra.app.utils.Settings;
import com.ixsatra.app.utils.StringUtils;
import com.ixsatra.app.utils.SyncMap;
import com.ixsatra.app.utils.SyncNotificationUtils;
import com.ixsatra.app.utils.SyncUtils;
import com.ixsatra.app.utils.SystemUtils;
import com.ixsatra.app.utils.Uuid;

import io.sentry.Sentry;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

import unnamed.DeviceInfo;

/**
 * As an offline-attachment listener, progress and status callbacks are forwarded to postMessage,
 * so they reach the message log and the UI like any other sync line.
 */
public class SyncService extends IntentService implements Attachments.IOfflineAttachmentListener {
    private static final String TAG = "SyncService";
    private static final String TAG_SYNC_LOG = "SyncServiceLog";
    private static final String TAG_SYNC_QUEUE_LOG = "SyncServiceLogQueue";
    /**
     * Maps a local attachment uuid to the uuid the server returned for it, filled by
     * uploadAttachments after each accepted upload; being static, entries outlive the service
     * instance.
     */
    public static HashMap<String, String> attachmentUuidMap = new HashMap<>();
    /**
     * Counts sync, upload, work-order and send-attachments intents accepted but not yet handled;
     * onStartCommand raises it and onHandleIntent lowers it, both under the SyncService.class
     * lock, and a sync request arriving while it is above zero is flagged to be skipped rather
     * than counted.
     */
    private static int syncsInQueue = 0;
    /**
     * Upload intents not yet picked up by onHandleIntent; an upload handler only runs syncLoop
     * when this has dropped to zero, so a burst of uploads is followed by a single sync.
     */
    private static int attachmentUploadsInQueue = 0;
    /**
     * Upload intents started but not finished: raised in onStartCommand and lowered, never below
     * zero, in the upload handler's finally block. While it is non-zero, syncLoop returns before
     * pushing offline attachments.
     */
    private static int pendingAttachmentUploads = 0;
    /**
     * Incremented once per sync page whether the page succeeded or failed; being static, it keeps
     * counting across service instances.
     */
    private static int syncPageCount = 0;
    /**
     * Job keys paired with job numbers, taken from the sync journal in runSync and drained by
     * sendAutoInvoiceJobs, which uses each key as the job id for the invoice request and the job
     * store and shows the value in status text.
     */
    private Map<String, String> autoInvoiceJobs;
    /**
     * Stops the upload loop between attachments and makes syncLoop treat an offline-attachment run
     * as failed; an exception raised during an upload while it is set is not reported.
     */
    private boolean cancelled;
    /**
     * Action and intent being handled, stored by onHandleIntent so the notification helpers can
     * pick their branch and read the notification mode extra.
     */
    private String currentAction;
    private Intent currentIntent;
    /**
     * HTTP code and reason of a failed sync post, plus the server's error_message when one is
     * sent, for example "500: Internal Server Error - Server error message: quota"; shown to the
     * user for backend-originated failures and written to the cache log.
     */
    private String errorMessage;
    /**
     * New Job rows inserted by the current page's changeset; reset just before dispatch, and when
     * at least one was inserted outside a first sync an alert notification is raised.
     */
    private int newJobCount = 0;
    /**
     * Read from Settings at the start of an ACTION_SYNC intent; while true, no ongoing, alert or
     * completion notification is shown for that sync.
     */
    private boolean isFirstSync;
    /**
     * True only while fetchHistory is waiting for and parsing the history response; its finally
     * block resets it even when the request fails.
     */
    public static boolean historyLoading = false;
    /**
     * Set when runSync starts and cleared when it returns or the service is destroyed.
     */
    public static boolean isRunning = false;
    private Settings settings = FAApplication.getSettings();
    private FaDataStores dataStores = FaDataStores.getInstance();
    /**
     * When true, showStatus posts nothing, history broadcasts are skipped and the upload summary
     * line is not posted; postMessage itself still posts.
     */
    private boolean silent;
    /**
     * A fresh UUID per sync page; it is sent with the payload, must match the Gb-Sync-Session-Id
     * header the server returns, names the session to commit or abort, and tags every log line and
     * crash report.
     */
    private String syncSessionId;
    /**
     * Outcome of the last runSync or syncLoop, read by onHandleIntent to decide follow-up work and
     * which result event and notification to post.
     */
    private boolean syncFailed;
    public static boolean syncNotificationShown;

    public static class EmptyIntentException extends Exception {
    }

    /**
     * Event carried on the default EventBus. payload depends on the event: text for SYNC_MESSAGE,
     * a Bundle for SYNC_VIEW_AND_DISMISS, the Asset or Location for history events, a JSONObject
     * or error text for timesheet results; text is filled only for history outcomes.
     */
    public static class SyncMessage {
        public FAConstants.SYNC_EVENT event;
        public Object payload;
        public String text;
        public long totalSize;

        public SyncMessage(FAConstants.SYNC_EVENT event) {
            this.event = event;
        }

        public SyncMessage(FAConstants.SYNC_EVENT event, Object payload) {
            this.event = event;
            this.payload = payload;
        }

        public FAConstants.SYNC_EVENT getSyncEvent() {
            return event;
        }

        public Object getData() {
            return payload;
        }
    }

    public SyncService() {
        super(TAG);
    }

    /**
     * Wraps the response's changeset object in a one-element array, hands it to FAApplication as
     * pending sync data, then reports whether it holds any activities. Without a changeset key,
     * reading element 0 throws a JSONException, which fetchHistory reports as a history error.
     */
    private boolean handleHistoryResponse(JSONObject responseObj, Asset asset, Location location) throws Exception {
        JSONArray json = new JSONArray();

        if (responseObj.optJSONObject("changeset") != null) {
            json.put(responseObj.getJSONObject("changeset"));
        }

        FAApplication.setPendingSyncData(json);
        boolean hasHistory = false;

        // The first element carrying activities decides whether there is history
        for (JSONObject elem : JsonUtils.toJsonObjectList(json.getJSONObject(0).getJSONArray("created"))) {
            if (elem.has("Activities")) {
                hasHistory = elem.getJSONArray("Activities").length() > 0;
                break;
            }
        }

        boolean isAsset = asset != null;

        // When history exists and the service isn't silent, an asset-history broadcast goes out if
        // an asset was passed, otherwise a location-history one.
        if (hasHistory && !this.isSilent()) {
            if (isAsset) {
                new JobHistoryFragment.AssetHistoryReceived(asset).broadcast();
            } else {
                new JobHistoryFragment.LocationHistoryReceived(location).broadcast();
            }
        }

        return hasHistory;
    }

    /**
     * Re-reads Accomplished and Asset instances from their stores by uuid so attachments are added
     * to the stored copy rather than to the parcel from the intent; any other model type is
     * returned unchanged.
     */
    private Model reloadModel(Model instance) {
        if (instance instanceof Accomplished) {
            instance = dataStores.accomplishedStore.get(instance.getUuid());
        } else if (instance instanceof Asset) {
            instance = dataStores.assetStore.get(instance.getUuid());
        }

        return instance;
    }

    /**
     * Runs only when a backup of sent journal rows is still in Settings. The current journal,
     * holding edits recorded since that backup, is snapshotted before the table is wiped, then the
     * backup rows are reinserted and the snapshot applied over them, so both sets survive. Each
     * Settings key is cleared only when its own step succeeded; a failed reinsert leaves the
     * backup for the next attempt.
     */
    private void restoreSyncMapBackup() {
        SyncMap syncMap = new SyncMap();
        String syncMapData = syncMap.toJson();
        String backup = settings.getSyncRecordsBackup();

        if (!JsonUtils.isEmptyJson(backup)) {
            LogentriesUtils.logSyncMapAction("Restoring syncmap backup", this.syncSessionId);
            SyncMap.deleteAll();
            if (syncMap.insertJsonEntries(backup)) {
                settings.clearSyncRecordsBackup();
            }

            if (syncMap.applyJsonChanges(syncMapData)) {
                settings.clearSyncRecordsDuringSync();
            }
        }
    }

    /**
     * Used after a failed sync. Unlike restoreSyncMapBackup it runs unconditionally and first
     * writes the current journal to Settings, so a copy exists there while the table is empty. The
     * backed-up rows that were sent go back in and the newer edits are reapplied, so the next sync
     * sends them again.
     */
    private void restoreSyncMapAfterError() {
        SyncMap syncMap = new SyncMap();
        String currentSyncMap = syncMap.toJson();
        settings.setSyncRecordsDuringSync(currentSyncMap);
        LogentriesUtils.logSyncMapAction("Restoring syncmap data after sync error", this.syncSessionId);
        SyncMap.deleteAll();
        if (syncMap.insertJsonEntries(settings.getSyncRecordsBackup())) {
            settings.clearSyncRecordsBackup();
        }

        if (syncMap.applyJsonChanges(currentSyncMap)) {
            settings.clearSyncRecordsDuringSync();
        }
    }

    /**
     * E-mails the job's attachments to the customer, contacts and crew members named in the intent
     * extras, with the attachments keyed by job uuid. JSON and I/O failures post an error status,
     * are logged and give false; other exceptions propagate to onHandleIntent's handler.
     */
    private boolean sendAttachmentsJob(Job job, List<Attachment> attachments, Intent fromIntent) {
        String orderedAddress = fromIntent.getStringExtra("customer_uuid");
        ArrayList<String> contactsUuids = fromIntent.getStringArrayListExtra("contacts_uuids");
        ArrayList<String> crewMembersUuids = fromIntent.getStringArrayListExtra("crew_members_uuids");

        try {
            Hashtable<String, List<Attachment>> filesHashtable = new Hashtable<>();
            filesHashtable.put(job.getUuid(), attachments);

            return SyncUtils.emailJobAttachments(job, null, crewMembersUuids, orderedAddress, contactsUuids, filesHashtable, null);
        } catch (JSONException | IOException e) {
            showStatus(R.string.error_message_send_attachments_job, job.getJobId());
            FAApplication.getCacheStore().log("Sync error sendAttachmentsJob: user_uuid: " + settings.getUserUuid() + " sync_url: " + settings.getSyncUrl() + " app_version: " + DeviceInfo.getAppVersion(this.getApplicationContext()) + " device_model: " + DeviceInfo.getDeviceModel() + " os_version: " + DeviceInfo.getOsVersion() + " sendAttachmentsJob message: " + this.getResources().getString(R.string.error_message_send_attachments_job) + " jobId: " + job.getJobId() + " exception: " + e.getMessage());
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Same flow as sendAttachmentsJob, but asks SyncUtils to e-mail the job's work order with
     * default EmailOptions; the boolean result decides syncFailed for ACTION_SEND_JOB_WORKORDER.
     */
    private boolean sendWorkOrder(Job job, List<Attachment> attachments, Intent fromIntent) {
        String customerUuid = fromIntent.getStringExtra("customer_uuid");
        ArrayList<String> contactsUuids = fromIntent.getStringArrayListExtra("contacts_uuids");
        ArrayList<String> crewMembersUuids = fromIntent.getStringArrayListExtra("crew_members_uuids");
        SyncUtils.EmailOptions options = new SyncUtils.EmailOptions();

        try {
            Hashtable<String, List<Attachment>> filesHashtable = new Hashtable<>();
            filesHashtable.put(job.getUuid(), attachments);

            return SyncUtils.emailJobActivity(job, null, crewMembersUuids, customerUuid, contactsUuids, filesHashtable, options);
        } catch (JSONException | IOException e) {
            showStatus(R.string.error_message_send_job_work_order, job.getJobId());
            FAApplication.getCacheStore().log("Sync error sendWorkOrder: user_uuid: " + settings.getUserUuid() + " sync_url: " + settings.getSyncUrl() + " app_version: " + DeviceInfo.getAppVersion(this.getApplicationContext()) + " device_model: " + DeviceInfo.getDeviceModel() + " os_version: " + DeviceInfo.getOsVersion() + " sendWorkOrder message: " + this.getResources().getString(R.string.error_message_send_job_work_order) + " jobId: " + job.getJobId() + " exception: " + e.getMessage());
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Requests an invoice for each job in autoInvoiceJobs. Returns true only if at least one job
     * succeeded and none threw: job A succeeding then job B answering status 2 gives true, while A
     * succeeding then B throwing gives false. An exception stops the loop, so jobs after it are
     * not tried in this call.
     */
    private boolean sendAutoInvoiceJobs() {
        boolean sent = false;

        for (String id : autoInvoiceJobs.keySet()) {
            String autoInvoiceJobNumber = autoInvoiceJobs.get(id);
            showStatus(R.string.invoice_job_sending, autoInvoiceJobNumber);

            try {
                Response<ResponseBody> response = SyncUtils.requestAutoInvoice(id);

                // A non-2xx response becomes an exception carrying the HTTP code, handled below
                // like a parse failure.
                if (!response.isSuccessful()) {
                    throw new Exception(response.code() + "");
                }

                // A missing body parses as "{}", whose absent status makes getInt throw and count
                // as a failure.
                JSONObject jsonData = new JSONObject(((response.body() != null) ? response.body().string() : "{}"));

                // Status 0 marks success: the auto-invoice flag is cleared in the store and the
                // job is saved as invoiced. A job missing from the store makes setInvoiced throw,
                // which lands in the catch.
                if (jsonData.getInt("status") == 0) {
                    showStatus(R.string.invoice_job_sent, autoInvoiceJobNumber);
                    Job job = dataStores.jobStore.get(id);

                    dataStores.jobStore.setAutoInvoice(id, false);
                    job.setInvoiced(true);
                    dataStores.jobStore.save(job);

                    sent = true;
                } else {
                    // A non-zero status only posts an error line; the loop goes on to the next
                    // job.
                    showStatus(R.string.invoice_job_error, autoInvoiceJobNumber);
                }

            } catch (Exception e) {
                reportSyncError(e, null);
                postMessage(e.getMessage());
                showStatus(R.string.invoice_job_error, autoInvoiceJobNumber);

                FAApplication.getCacheStore().log("Sync error sendAutoInvoiceJobs: user_uuid: " + settings.getUserUuid() + " sync_url: " + settings.getSyncUrl() + " sync_uuid: " + syncSessionId + " app_version: " + DeviceInfo.getAppVersion(this.getApplicationContext()) + " device_model: " + DeviceInfo.getDeviceModel() + " os_version: " + DeviceInfo.getOsVersion() + " sendAutoInvoiceJobs message: " + getResources().getString(R.string.invoice_job_error) + " jobId: " + autoInvoiceJobNumber + " exception: " + e.getMessage());
                sent = false;
                break;
            }
        }

        // Emptied whether or not every job was tried; runSync refills it on its next page.
        autoInvoiceJobs.clear();

        return sent;
    }

    /**
     * Downloads the job's PDF through SyncUtils and on success returns a Bundle with the file Uri
     * under "uri" and its MIME type under "mime_type" for SYNC_VIEW_AND_DISMISS. JSON, I/O and
     * backend failures are only printed and leave the file null, which posts an error status, logs
     * and returns null. The DefaultLocale suppression covers the format and toLowerCase calls
     * using the device locale.
     */
    @SuppressLint("DefaultLocale")
    private Bundle getWorkOrderBundle(Job job, List<Attachment> attachments) {
        File workOrder = null;
        Bundle result;

        postMessage(String.format(getString(R.string.sync_creating_work_order), job.getTypeName().toLowerCase(), job.getJobId()));

        try {
            workOrder = SyncUtils.downloadJobOrQuotePdf(job, attachments, new SyncUtils.EmailOptions());
        } catch (JSONException | IOException | Exceptions.SyncBackendOriginatedException e) {
            e.printStackTrace();
        }

        if (workOrder == null) {
            showStatus(R.string.error_message_get_and_view_work_order);
            FAApplication.getCacheStore().log("Sync error message getAndViewWorkOrder: user_uuid: " + settings.getUserUuid() + " sync_url: " + settings.getSyncUrl() + " app_version: " + DeviceInfo.getAppVersion(this.getApplicationContext()) + " device_model: " + DeviceInfo.getDeviceModel() + " os_version: " + DeviceInfo.getOsVersion() + " error during getAndViewWorkOrder: " + this.getResources().getString(R.string.error_message_get_and_view_work_order) + " jobID: " + job.getJobId());
            return null;
        } else {
            showStatus(R.string.sync_done_creating_work_order);
            result = new Bundle();
            result.putParcelable("uri", Uri.fromFile(workOrder));
            result.putString("mime_type", FileUtils.getMimeType(workOrder));

            return result;
        }
    }

    /**
     * Builds a URL from the sync address with its scheme; a malformed address prints the error and
     * gives null.
     */
    private URL getServerUrl() {
        try {
            return new URL(settings.getSyncUrlWithScheme());
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Loads the history of an asset when asset is non-null, otherwise of the location. The outcome
     * is posted as one SyncMessage: a RETRIEVED event with the asset or location as payload,
     * HISTORY_ERROR when anything threw, or a plain history event meaning nothing was found.
     */
    private void fetchHistory(Asset asset, Location location) {
        boolean isAsset = asset != null;
        boolean historyFetched = false;
        boolean error = false;
        String errorMessageParam = null;

        SyncService.historyLoading = true;

        if (isAsset) {
            showStatus(R.string.asset_history_loading);
        } else {
            showStatus(R.string.location_history_loading);
        }

        try {
            Response<ResponseBody> response = isAsset ? SyncUtils.fetchAssetHistory(asset.getUuid()) : SyncUtils.fetchLocationHistory(location.getUuid());
            // Failed responses are read from errorBody so the server's error_message can be
            // surfaced; a missing body becomes "{}".
            ResponseBody body = response.isSuccessful() ? response.body() : response.errorBody();
            JSONObject responseObj = new JSONObject(((body != null) ? body.string() : "{}"));

            // Only a non-empty error_message turns a failed response into an error here; a failed
            // response without one still goes on to handleHistoryResponse.
            if (!response.isSuccessful()) {
                String errorMessage = JsonUtils.optString(responseObj, "error_message", "");

                if (!StringUtils.isEmpty(errorMessage)) {
                    throw new Exception(errorMessage);
                }
            }

            showStatus(R.string.history_done_loading);
            historyFetched = this.handleHistoryResponse(responseObj, asset, location);

            if (!historyFetched) {
                showStatus(
                        isAsset
                                ? R.string.asset_history_empty_history
                                : R.string.location_history_empty_history
                );
            }
        } catch (Exception e) {
            CrashReporting.recordKey("history_error", (isAsset ? "asset" : "location") + " history error");
            CrashReporting.logException(e);

            showStatus(
                    isAsset
                            ? R.string.asset_history_error
                            : R.string.location_history_error,
                    e.getMessage()
            );

            // The same resource text formatted with the exception message, kept for the
            // HISTORY_ERROR event's text.
            errorMessageParam = String.format(
                    Locale.getDefault(),
                    isAsset
                            ? this.getString(R.string.asset_history_error)
                            : this.getString(R.string.location_history_error),
                    e.getMessage()
            );
            error = true;
        } finally {
            SyncService.historyLoading = false;
        }

        if (historyFetched) {
            // The dismiss event goes first, carrying the location (null for asset history), then
            // the RETRIEVED event with the asset or location.
            this.postSyncDismiss(location);

            SyncMessage sm = new SyncMessage(
                    isAsset
                            ? FAConstants.SYNC_EVENT.HISTORY_OF_ASSET_RETRIEVED
                            : FAConstants.SYNC_EVENT.HISTORY_OF_LOCATION_RETRIEVED
            );

            if (isAsset) {
                sm.payload = asset;
            } else {
                sm.payload = location;
            }

            EventBus.getDefault().post(sm);
        } else {
            showStatus(
                    isAsset
                            ? R.string.asset_history_empty_history
                            : R.string.location_history_empty_history
            );

            SyncMessage sm;

            // Without an error the event is HISTORY_OF_ASSET or HISTORY_OF_LOCATION, and only the
            // location variant carries a payload.
            if (error) {
                sm = new SyncMessage(FAConstants.SYNC_EVENT.HISTORY_ERROR);
            } else {
                sm = new SyncMessage(
                        isAsset
                                ? FAConstants.SYNC_EVENT.HISTORY_OF_ASSET
                                : FAConstants.SYNC_EVENT.HISTORY_OF_LOCATION
                );

                if (!isAsset) {
                    sm.payload = location;
                }
            }

            // errorMessageParam is set only in the catch, which also sets error, so without an
            // error the text is just the empty-history string; with one it is the formatted error
            // message.
            sm.text = error ? errorMessageParam : ((errorMessageParam != null) ? errorMessageParam + "\n" : "") + this.getString(isAsset ? R.string.asset_history_empty_history : R.string.location_history_empty_history);
            EventBus.getDefault().post(sm);
            // The history outcome also ends as a general SYNC_SUCCESS or SYNC_ERROR event, where
            // success means no exception even though no history came back.
            postSyncResult(!error);
        }
    }

    /**
     * Uploads every attachment saved while offline, forwarding each progress line to postMessage,
     * and returns the overall result from Attachments.syncAllOffline.
     */
    private boolean processPendingAttachments() {
        return Attachments.syncAllOffline(getApplicationContext(), new Attachments.AttachmentResponseHandler() {
            @Override
            public void onMessage(String text) {
                SyncService.this.postMessage(text);
            }
        }, syncSessionId);
    }

    /**
     * Uploads the given attachments to the model in order and returns true only when nothing was
     * cancelled and each one was both accepted by the server and removed from the offline store.
     * With three attachments where one file no longer exists, progress ends at 2 and the result is
     * false. A missing file or a rejected upload only posts an error line and the loop moves on.
     */
    private boolean uploadAttachments(String accomplishedUuid, Model instance, List<Attachment> attachments, String filePath, boolean updatingFile) {
        int progress = 0;
        int attachmentsCount = attachments.size();

        instance = this.reloadModel(instance);

        // A lone PDF gets an extra ATTACHMENT_START_PDF event before the general ATTACHMENT_START.
        if ((attachmentsCount == 1) && (attachments.get(0).getMimeType().equals("application/pdf"))) {
            SyncMessage sm = new SyncMessage(FAConstants.SYNC_EVENT.ATTACHMENT_START_PDF);
            EventBus.getDefault().post(sm);
        }

        postMessage(this.getResources().getQuantityString(R.plurals.sync_uploading_media_count, attachmentsCount, attachmentsCount));
        SyncMessage sm = new SyncMessage(FAConstants.SYNC_EVENT.ATTACHMENT_START);
        EventBus.getDefault().post(sm);

        for (int i = 0; (i < attachmentsCount) && !cancelled; i++) {
            showStatus(R.string.sync_uploading_media, (i + 1), accomplishedUuid);

            Attachment attachment = attachments.get(i);

            if (attachment.exists()) {
                String fileAssetHash = attachment.getUrl();
                try {
                    Log.d(TAG_SYNC_LOG, "  > " + attachment.getUuid());
                    JSONObject result = Attachments.uploadAttachment(instance.getUuid(), attachment);

                    // Status 1 means accepted. The model is reloaded again before adding the
                    // server's attachment so changes saved in the meantime are kept, and the local
                    // file is stored under the new attachment using the original URL.
                    if (result.getInt("status") == 1) {
                        if (Attachments.removeOfflineEntry(attachment, true)) {
                            progress++;
                            Attachment newAttachment = new Attachment(result.getJSONObject("attachment"));
                            // Records which server uuid replaced the local one.
                            SyncService.attachmentUuidMap.put(attachment.getUuid(), newAttachment.getUuid());

                            instance = this.reloadModel(instance);
                            instance.addAttachment(newAttachment);
                            this.dataStores.updateModel(instance);
                            Attachments.saveDownloaded(instance, newAttachment, filePath, fileAssetHash);
                        }
                        // Accepted by the server: no error status for this attachment
                        continue;
                    }
                } catch (Exception e) {
                    // Show error only if a cancelation is not the reason of the exception
                    if (!cancelled) {
                        Sentry.captureException(e);
                        FAApplication.getCacheStore().log("Sync error uploading Attachments: user_uuid: " + settings.getUserUuid() + " sync_url: " + settings.getSyncUrl() + " sync_uuid: " +  syncSessionId + " app_version: " + DeviceInfo.getAppVersion(this.getApplicationContext()) + " device_model: " + DeviceInfo.getDeviceModel() + " os_version: " + DeviceInfo.getOsVersion() + " attachment: " +  attachment.getName() + " attachment_uuid: " +  attachment.getUuid()  + " instance type: " +  instance.getClass().getName() + " instance uuid: " + instance.getUuid() + " exception: " +  e.getMessage());
                        CrashReporting.logException(e);
                    }
                }
                // Reached after a rejected upload or an exception. When not cancelled an error
                // line is posted; when cancelled the attachment is removed from the model instead.
                if (!cancelled) {
                    showStatus(R.string.error_message_send_attachment);
                } else if (cancelled) {
                    Attachments.removeAttachment(instance, attachment, false);
                }
            } else {
                showStatus(R.string.error_message_send_attachment_no_asset);
            }
        }

        boolean allUploaded = !cancelled && (progress == attachmentsCount);

        // The summary line is posted only when every attachment made it and the service isn't
        // silent.
        if (allUploaded && !this.isSilent()) {
            String message = this.getResources().getQuantityString(R.plurals.sync_uploading_media_count_done, attachmentsCount, attachmentsCount);
            postMessage(String.format(Locale.US, message, attachmentsCount));
        }

        return allUploaded;
    }

    /**
     * After a successful ACTION_SYNC that isn't a first sync, shows the sync-complete notification
     * when the intent's notification mode is 0 or 1; other actions do nothing here.
     */
    private void dismissSyncNotification() {
        switch (this.currentAction) {
            case "com.ixsatra.app.ACTION_SYNC":
                if (!this.isFirstSync) {
                    int mode = this.getNotificationMode(this.currentIntent);

                    if ((mode == 0) || (mode == 1)) {
                        SyncNotificationUtils.showSyncCompleteNotification(this);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Stores each posted line with its Unix time in seconds in the message store, which syncLoop
     * empties at its start, and mirrors it to logcat.
     */
    private void logSyncMessage(String text) {
        long time = new Date().getTime() / 1000;
        SyncLogMessage log = new SyncLogMessage(text, time);
        this.dataStores.messageStore.insertModel(log);
        Log.d(TAG_SYNC_LOG, text);
    }

    /**
     * Called after the page's journal rows were sent and deleted, so the journal now holds only
     * edits recorded while the request was in flight. A conflict is any such record whose
     * reference appears anywhere in the serialized incoming changeset; the match is a plain
     * substring test, so a uuid appearing as a field value of another record also counts.
     */
    private boolean hasSyncConflict(JSONArray changeset) {
        IResultIterator<SyncMap.SyncMapRecord> iterator = SyncMap.queryRecords();
        boolean hasSyncConflict = false;

        while (iterator.hasNext()) {
            SyncMap.SyncMapRecord record = iterator.next();
            String recordUuid = record.getRecordRef();

            if (changeset.toString().contains(recordUuid)) {
                hasSyncConflict = true;
                break;
            }
        }

        iterator.close();

        return hasSyncConflict;
    }

    /**
     * Syncs page by page until the server stops returning more:true or a page fails. Each page
     * restores any leftover backup, snapshots the journal into Settings, builds the payload and
     * wipes the journal, posts it under a new session id, checks for conflicts and validates
     * headers, then applies settings and the changeset in one database transaction and commits on
     * the server. Local changes are kept and the backup cleared only after the commit succeeds;
     * otherwise the transaction rolls back, an exception also aborts the server session, and the
     * journal is rebuilt after the loop.
     */
    private void runSync() {
        syncFailed = false;

        isRunning = true;

        SQLiteDatabase db = FAApplication.getDatabase();
        Changeset changeset = new Changeset(null);
        SyncMap syncMap = new SyncMap();

        // A localhost sync host turns off the session-id check further down.
        boolean emptySession = this.getServerUrl().getHost().equals("localhost");
        // A non-empty backup here means an earlier run ended before its commit cleared it; it is
        // logged and merged back before the first page.
        String backup = settings.getSyncRecordsBackup();
        if (!JsonUtils.isEmptyJson(backup)) {
            Settings appSettings = FAApplication.getSettings();
            String warning = "Warning: SyncMap backup not empty when starting a new sync" + " user_uuid: " + appSettings.getUserUuid() + " app_version: " + DeviceInfo.getAppVersion(this.getApplicationContext()) + " device_model: " + DeviceInfo.getDeviceModel() + " os_version: " + DeviceInfo.getOsVersion() + " sync_map_backup: " + backup;
            FAApplication.getCacheStore().log(warning);

            Log.d(TAG_SYNC_LOG, warning);
            this.restoreSyncMapBackup();
        }

        Log.d(TAG_SYNC_LOG, "-----------------");
        this.logSyncMessage(this.getString(R.string.sync_logging_in));
        long startTime = System.currentTimeMillis();
        long syncRequestTime = 0L;
        long syncProcessingTime = 0L;
        long syncCommitTime = 0L;

        boolean runLoop = true;
        int syncIteration = 1;

        try {
            while (!syncFailed && runLoop) {
                Log.d(TAG_SYNC_LOG, "**** Iteration " + syncIteration + " ****");
                long iterationStartTime = System.currentTimeMillis();

                // initialSync progress is advanced at the start of each page, after the response,
                // after the dispatch and after the commit, then incremented once the commit
                // succeeds.
                SyncUtils.initialSync.advanceProgress();
                String syncMapData;
                JSONObject postBody;
                try {
                    // Normally does nothing, since a committed page clears the backup; it matters
                    // when a previous page failed without clearing it.
                    this.restoreSyncMapBackup();
                    syncMapData = syncMap.toJson();
                    // save backup data
                    settings.setSyncRecordsBackup(syncMapData);

                    Log.d(TAG_SYNC_LOG, "SyncMap: " + syncMap.toJson());
                    postBody = syncMap.buildSyncPayload();
                    // The journal rows now travel in this page; the backup holds them until commit.
                    SyncMap.deleteAll();
                    Log.d(TAG_SYNC_LOG, " > " + postBody.toString(2));
                    LogentriesUtils.logSyncMapAction("Starting sync", this.syncSessionId);
                } catch (JSONException e) {
                    showStatus(R.string.json_error);
                    CrashReporting.logException(e);
                    syncFailed = true;
                    isRunning = false;
                    return;
                }
                // Read from Settings on every page and cleared only after a response passes the
                // session checks, so "init" keeps going out until one page is accepted.
                boolean firstSync = FAApplication.getSettings().isFirstSync();
                Log.d(TAG_SYNC_LOG, "firstSync: " + firstSync);

                if (firstSync) {
                    postBody.put("init", true);
                }

                // Replaced on every page, so sendAutoInvoiceJobs only sees the lookup taken from
                // the last page's journal.
                autoInvoiceJobs = syncMap.getJobLookup();

                showStatus(R.string.sync_loading);
                // countChanges yields three counts from the payload, shown as the outgoing change
                // summary.
                int[] counts = SyncUtils.countChanges(postBody);
                showStatus(R.string.sync_loading_changes, counts[0], counts[1], counts[2]);

                this.syncSessionId = Uuid.generate();
                Log.d(TAG_SYNC_LOG, "Sync session id: " + this.syncSessionId);

                long start;
                long requestTime = 0L;
                long processingTime = 0L;
                long commitTime = 0L;
                try {
                    logChangesetAttachments(postBody);
                    logChangesetSent(postBody);
                    recordSyncPayload(postBody.toString(), true);
                    start = System.currentTimeMillis();
                    Response<ResponseBody> syncResponse = SyncUtils.postJsonWithSession(syncSessionId, postBody);
                    long dif = System.currentTimeMillis() - start;
                    syncRequestTime += dif;
                    requestTime += dif;

                    Log.d(TAG_SYNC_LOG, "Response code: " + syncResponse.code() + ", " + syncResponse.message());
                    // A body that isn't JSON throws here and is handled as a generic, not
                    // backend-originated, failure.
                    ResponseBody body = syncResponse.isSuccessful() ? syncResponse.body() : syncResponse.errorBody();
                    JSONObject responseBody = new JSONObject((body != null) ? body.string() : "{}");

                    // A non-2xx answer builds errorMessage, logs it and throws a
                    // backend-originated exception carrying the HTTP code and reason and, when
                    // present, the server's error_message and numeric error_code; the catch below
                    // then shows errorMessage instead of the generic text.
                    if (!syncResponse.isSuccessful()) {
                        String errorMessage = JsonUtils.optString(responseBody, "error_message", "");
                        this.errorMessage = String.format(Locale.getDefault(), "%d: %s", syncResponse.code(), syncResponse.message());

                        if (!StringUtils.isEmpty(errorMessage)) {
                            this.errorMessage += String.format(Locale.getDefault(), " - Server error message: %s", errorMessage);
                        }

                        FAApplication.getCacheStore().log("Sync error: user_uuid: " + settings.getUserUuid() + " sync_url: " + settings.getSyncUrl() + " sync_uuid: " + this.syncSessionId + " app_version: " + DeviceInfo.getAppVersion(this.getApplicationContext()) + " device_model: " + DeviceInfo.getDeviceModel() + " os_version: " + DeviceInfo.getOsVersion() + " request_code: " + syncResponse.code() + " error message:" + this.errorMessage);
                        Exceptions.SyncBackendOriginatedException e = new Exceptions.SyncBackendOriginatedException(this.errorMessage);
                        e.subtype = "unsuccessful_request";
                        e.errorCode = syncResponse.code();
                        e.errorMessage = syncResponse.message();

                        if (!StringUtils.isEmpty(errorMessage)) {
                            e.serverErrorMessage = errorMessage;
                        }

                        if (responseBody.has("error_code")) {
                            e.serverErrorCode = responseBody.getInt("error_code");
                        }

                        throw e;
                    } else {
                        recordSyncPayload(responseBody.toString(), false);
                        FAApplication.getCacheStore().log("Sync httpClient: user_uuid: " + settings.getUserUuid() + " sync_url: " + settings.getSyncUrl() + " sync_uuid: " + this.syncSessionId + " app_version: " + DeviceInfo.getAppVersion(this.getApplicationContext()) + " device_model: " + DeviceInfo.getDeviceModel() + " os_version: " + DeviceInfo.getOsVersion() + "\nsync_map: " + syncMapData + "\n" + "httpClient request:" + syncResponse.headers().toString());

                        JSONArray changes = responseBody.optJSONArray("changeset");
                        if (changes != null) {
                            Log.d(TAG_SYNC_LOG, " < " + changes.toString(2));
                        } else {
                            Log.d(TAG_SYNC_LOG, " < " + responseBody.toString(2));
                        }

                        // Checked before anything is written locally, so a conflict abandons the
                        // page with the database untouched and the server session aborted by the
                        // catch. getJSONArray also throws when the response lacks a changeset,
                        // failing the page.
                        if (hasSyncConflict(responseBody.getJSONArray("changeset"))) {
                            Log.d(TAG_SYNC_LOG, "!!** CONFLICT WARNING **!!");

                            // Stop Sync in case we find a local conflict
                            Exceptions.SyncConflictException e = new Exceptions.SyncConflictException("Sync conflict found: Canceling sync...");
                            e.subtype = "sync_conflict";
                            throw e;
                        }

                        SyncUtils.initialSync.advanceProgress();

                        // Receive the session type and check it
                        String sessionType = syncResponse.headers().get("Gb-Sync-Session-Type");
                        String invalidSessionError;
                        if (sessionType.equals("cs")) {
                            // ok, nothing to do
                        } else {
                            invalidSessionError = "Invalid session type: " + sessionType;

                            Exceptions.SyncBackendOriginatedException e = new Exceptions.SyncBackendOriginatedException(invalidSessionError);
                            e.subtype = "invalid_session_type";
                            e.errorCode = syncResponse.code();
                            throw e;
                        }

                        // Receive the session id and check it
                        String sessionId = syncResponse.headers().get("Gb-Sync-Session-Id");

                        if (!sessionId.equals(this.syncSessionId) && !emptySession) {
                            // Received a different session id, reject it
                            invalidSessionError = "Invalid session id: " + sessionId;

                            Exceptions.SyncBackendOriginatedException e = new Exceptions.SyncBackendOriginatedException(invalidSessionError);
                            e.subtype = "invalid_session_id";
                            e.errorCode = syncResponse.code();
                            throw e;
                        }

                        // Cleared as soon as the headers pass, before any data is applied, so a
                        // failure later in this page still leaves first-sync off for the next run.
                        FAApplication.getSettings().setFirstSync(false);

                        // user_settings is required and getJSONObject throws without it; features
                        // and company are applied only when present, and all three are handed to
                        // IntercomUtils even when null.
                        JSONObject newSettings = responseBody.getJSONObject("user_settings");
                        settings.applyRemoteSettings(newSettings);

                        JSONObject newFeatures = responseBody.optJSONObject("features");

                        if (newFeatures != null) {
                            settings.applyBusinessFlags(newFeatures);
                        }

                        JSONObject newCompany = responseBody.optJSONObject("company");
                        if (newCompany != null) {
                            settings.setCompanyName(newCompany.optString("name"));
                        }
                        IntercomUtils.INSTANCE.updateUser(newSettings, newFeatures, newCompany);

                        int[] stats = SyncUtils.countChanges(responseBody);
                        showStatus(R.string.sync_received_changes, stats[0], stats[1], stats[2]);
                        // Replaces the outgoing changeset so the outer handler reports the
                        // incoming one if something fails later.
                        changeset = new Changeset(responseBody.getJSONArray("changeset"));

                        // Registers three callbacks per entity name. A created entry with a uuid
                        // is inserted when no row has that uuid and saved over the existing row
                        // otherwise, so a creation already present locally updates it instead of
                        // adding another; entries without a uuid are skipped. Modified and deleted
                        // entries go straight to the store.
                        for (String model : SyncUtils.getEntityNames()) {
                            final BaseDbStore store = FaDataStores.getInstance().getStoreForModel(model);
                            changeset.register("created", model, new Changeset.Callback() {
                                @Override
                                public void onChange(JSONObject json) {
                                    String uuid = json.optString("uuid");

                                    if (!StringUtils.isEmpty(uuid)) {
                                        if(!store.existsByColumn("uuid", uuid)) {
                                            Model item = store.insertFromJson(json);
                                            if(item instanceof Job) {
                                                newJobCount ++;
                                            }
                                        } else {
                                            store.saveFromJson(json, false);
                                        }
                                    }
                                }
                            });

                            changeset.register("modified", model, new Changeset.Callback() {
                                @Override
                                public void onChange(JSONObject json) {
                                    store.saveFromJson(json, false);
                                }
                            });

                            changeset.register("deleted", model, new Changeset.Callback() {
                                @Override
                                public void onChange(JSONObject json) {
                                    store.deleteFromJson(json, false);
                                }
                            });
                        }

                        // The local apply and the server commit share one transaction, started in
                        // immediate mode; it is marked successful only after the commit returns
                        // 2xx, so a failed commit or any exception rolls back every row of this
                        // page.
                        db.beginTransactionNonExclusive();
                        try {
                            this.newJobCount = 0;
                            start = System.currentTimeMillis();
                            changeset.dispatch();
                            long dispatchTime = System.currentTimeMillis() - start;
                            syncProcessingTime += dispatchTime;
                            processingTime += dispatchTime;

                            if (!isFirstSync) {
                                if (newJobCount >= 1) {
                                    SyncNotificationUtils.showSyncAlertNotification(getApplicationContext());
                                }
                            }

                            SyncUtils.initialSync.advanceProgress();

                            start = System.currentTimeMillis();
                            Response<JSONObject> commitResponse = SyncUtils.commitSync(this.syncSessionId);
                            long end = System.currentTimeMillis();
                            commitTime = end - start;
                            syncCommitTime += commitTime;

                            // Commits slower than 3000 ms are sent to the remote log as a sync
                            // error, though the page carries on.
                            if (commitTime > 3000) {
                                LogentriesUtils.logSyncError("Commit request time too long: " + commitTime, settings.getSyncUrl(), this.syncSessionId, null);
                            }

                            SyncUtils.initialSync.advanceProgress();
                            // A non-2xx commit fails the page without an exception, so the catch
                            // and its abortSync do not run; the finally still posts
                            // SYNC_PAGE_ERROR and the loop stops.
                            syncFailed = !commitResponse.isSuccessful();

                            if (!syncFailed) {
                                SyncUtils.initialSync.incrementProgress();
                                db.setTransactionSuccessful();
                                // The sent rows are now committed on both sides, so both Settings
                                // copies are dropped.
                                settings.clearSyncRecordsBackup();
                                settings.clearSyncRecordsDuringSync();
                                showStatus(R.string.sync_done_updating);
                                // The server's "more" flag decides whether another page follows;
                                // that page sends whatever the journal gathered in the meantime.
                                runLoop = JsonUtils.optBoolean(responseBody, "more", false);

                                Log.d(TAG, String.format("%d sync iterations, more: %s", syncIteration, runLoop));

                                if (runLoop) {
                                    this.showStatus(R.string.sync_resyncing);
                                    this.postMessage(" ");
                                }
                            } else {
                                showStatus(R.string.sync_server_error);
                                Log.d(TAG_SYNC_LOG, "Response commit error: " + commitResponse.code() + ", " + commitResponse.message());
                            }

                            changeset.clear();
                        } finally {
                            db.endTransaction();
                        }
                    }
                } catch (Exception e) {
                    SentryUtils.companion.reportSyncException(e, this.syncSessionId);
                    Log.e(TAG, "The exception cause was =>", e.getCause());
                    Log.e(TAG, "The exception was =>", e);
                    syncFailed = true;

                    if (!(e instanceof Exceptions.SyncBackendOriginatedException)) {
                        CrashReporting.logException(e);
                        showStatus(R.string.error_message_generated, settings.getSyncUrlWithScheme());
                        showStatus(R.string.sync_error_generic);
                    } else {
                        if (this.errorMessage != null) {
                            showStatus(R.string.sync_error, this.errorMessage);
                        }
                    }
                    this.handleSyncFailureNotification();
                    FAApplication.getCacheStore().log("Sync error message: user_uuid: " + settings.getUserUuid() + " sync_url: " + settings.getSyncUrl() + " sync_uuid: " + syncSessionId + " app_version: " + DeviceInfo.getAppVersion(this.getApplicationContext()) + " device_model: " + DeviceInfo.getDeviceModel() + " os_version: " + DeviceInfo.getOsVersion() + " error_during_sync: " + e.getClass().getName() + " error_message_exception: " + e.getLocalizedMessage() + " backend_error_message: " + (StringUtils.isEmpty(this.errorMessage) ? "No backend error message " : this.errorMessage));

                    try {
                        SyncUtils.abortSync(syncSessionId);
                        showStatus(R.string.internal_error_checkpoint);
                    } catch (IOException rollbackError) {
                        rollbackError.printStackTrace();
                    }
                } finally {
                    // Report the page result whether it succeeded or not
                    if (syncFailed) {
                        SyncMessage sm = new SyncMessage(FAConstants.SYNC_EVENT.SYNC_PAGE_ERROR);
                        EventBus.getDefault().post(sm);
                    } else {
                        SyncMessage sm = new SyncMessage(FAConstants.SYNC_EVENT.SYNC_PAGE_SUCCESS);
                        EventBus.getDefault().post(sm);

                        long total = System.currentTimeMillis() - iterationStartTime;
                        String times = String.format(Locale.getDefault(), "[Total: %d ms, Request: %d ms, Process: %d ms, Commit: %d ms]", total, requestTime, processingTime, commitTime);
                        FAApplication.getCacheStore().log("Sync success: user_uuid: " + settings.getUserUuid() + " sync_url: " + settings.getSyncUrl() + " sync_uuid: " + this.syncSessionId + " app_version: " + DeviceInfo.getAppVersion(this.getApplicationContext()) + " device_model: " + DeviceInfo.getDeviceModel() + " os_version: " + DeviceInfo.getOsVersion() + " times: " + times);
                        Log.d("SyncTimes", "Iteration " + syncIteration + " times: " + times);
                    }
                    syncPageCount++;
                }
                syncIteration++;
            }

            long endTime = System.currentTimeMillis();
            // Whole seconds by integer division, so 2500 ms logs as 2 s.
            long totalTime = (endTime - startTime) / 1000;

            Log.d("SyncTimes", "---------------------------");
            Log.d("SyncTimes", "Sync total time: " + totalTime + " s");
            Log.d("SyncTimes", "Sync request time: " + syncRequestTime / 1000 + " s");
            Log.d("SyncTimes", "Sync processing time: " + syncProcessingTime / 1000 + " s");
            Log.d("SyncTimes", "Sync commit time: " + syncCommitTime / 1000 + " s");
            Log.d("SyncTimes", "---------------------------");

            this.postMessage(" ");

            // On failure only the last-sync time moves, so it differs from the last successful
            // time until a sync succeeds. The journal is then rebuilt so the rows of the failed
            // page go out again next time.
            if (syncFailed) {
                this.showStatus(R.string.sync_failure);
                this.postMessage(" ");
                this.handleSyncFailureNotification();
                settings.setLastSyncTime(new Date().getTime() / 1000);
                this.restoreSyncMapAfterError();
            } else {
                // On success both timestamps get the same value, the completion notification is
                // considered and initial-sync progress is marked complete.
                this.showStatus(R.string.sync_completed);
                long time = new Date().getTime() / 1000;
                settings.setLastSyncTime(time);
                settings.setLastSyncSuccessfulTime(time);
                settings.clearSyncRecordsBackup();
                this.postMessage(" ");
                this.dismissSyncNotification();
                SyncService.syncNotificationShown = false;
                SyncUtils.initialSync.markComplete();
            }
        } catch (Exception e) {
            reportSyncError(e, changeset.getChanges());
            Sentry.captureException(e);
            isRunning = false;
        }

        isRunning = false;
    }

    /**
     * Clears the stored message log, posts SYNC_START and syncs. After a successful sync it sends
     * pending auto-invoices; if offline attachments exist and no upload intent is counted, it
     * uploads them and syncs again so their records reach the server, repeating until none remain.
     * syncFailed ends true when a sync fails or the offline upload fails or is cancelled.
     */
    public void syncLoop() {
        this.dataStores.messageStore.deleteAll();
        SyncMessage sm = new SyncMessage(FAConstants.SYNC_EVENT.SYNC_START);
        EventBus.getDefault().post(sm);

        while (true) {
            this.runSync();

            if (syncFailed) {
                return;
            }

            sendAutoInvoiceJobs();

            // Pending attachments are uploaded after the sync, then the sync runs again
            if (!Attachments.hasOfflineAttachments() || (SyncService.pendingAttachmentUploads != 0)) {
                return;
            }

            if (!(processPendingAttachments() && !cancelled)) {
                break;
            }

            this.postMessage(" ");
        }

        // Uploading the pending attachments failed or was cancelled
        syncFailed = true;
    }

    @Override
    public void onProgress(String status, boolean success) {
        postMessage(status, success);
    }

    @Override
    public void onStatus(String status) {
        postMessage(status);
    }

    /**
     * The message is logged without the trailing newline, which is added only to the text posted
     * on the bus.
     */
    public void postMessage(String message, boolean newLine) {
        SyncMessage sm = new SyncMessage(FAConstants.SYNC_EVENT.SYNC_MESSAGE);

        this.logSyncMessage(message);

        if (newLine) {
            message += "\n";
        }

        sm.payload = message;
        EventBus.getDefault().post(sm);
    }

    public void postMessage(String message) {
        this.postMessage(message, true);
    }

    /**
     * Posts TIMESHEETS_SUCCESS with the parsed JSON body, or TIMESHEETS_ERROR carrying the error
     * body text on an HTTP failure and no payload on an I/O or JSON failure; the dates are passed
     * through as given.
     */
    public void fetchTimesheets(final String startDate, final String endDate) {
        SyncMessage message;

        try {
            Response<ResponseBody> response = SyncUtils.fetchTimesheet(startDate, endDate);
            if (response.isSuccessful()) {
                JSONObject jsonData = new JSONObject(((response.body() != null) ? response.body().string() : "{}"));
                message = new SyncMessage(FAConstants.SYNC_EVENT.TIMESHEETS_SUCCESS, jsonData);
                EventBus.getDefault().post(message);
            } else {
                String errorMsg = (response.errorBody() != null) ? response.errorBody().string() : "";
                message = new SyncMessage(FAConstants.SYNC_EVENT.TIMESHEETS_ERROR, errorMsg);
                EventBus.getDefault().post(message);
                LogentriesUtils.logMessageWithData("Error! TimeSheets endpoint call error", errorMsg);
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            message = new SyncMessage(FAConstants.SYNC_EVENT.TIMESHEETS_ERROR);
            EventBus.getDefault().post(message);
            LogentriesUtils.logMessageWithData("Error! TimeSheets endpoint call error", e.getMessage());
        }
    }

    /**
     * On API 26 and later creates a channel with no importance and promotes the service to the
     * foreground with a minimum-priority notification under id 101. It runs in onCreate and on
     * every start command; creating a channel that already exists with the same settings has no
     * effect.
     */
    protected void startForegroundNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "SyncService";
            String channelName = "SyncService";
            NotificationChannel chan = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_NONE);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);

            Notification notification = new NotificationCompat.Builder(this, channelId)
                    .setCategory("service")
                    .setSmallIcon(R.drawable.ic_sync_notification)
                    .setPriority(-2)
                    .build();
            // Starting in the foreground may be refused; the failure is reported instead of crashing
            try {
                startForeground(101, notification);
            } catch (Exception ex) {
                SentryUtils.reportException(ex, "internal_exception", "EN-2526: Crashlytics - ForegroundServiceStartNotAllowedException");
            }
        }
    }

    /**
     * Writes one cache-log line per attachment of each Accomplished record found in the created
     * and modified blocks of the outgoing changeset; the deleted block is not read.
     */
    private void logChangesetAttachments(JSONObject postBody) {
        JSONArray changeset = postBody.optJSONArray("changeset");

        if (changeset == null) {
            return;
        }

        if (changeset.length() >= 1) {
            JSONObject operations = changeset.optJSONObject(0); // created

            if (operations != null) {
                this.logAccomplishedAttachments(operations.optJSONArray("created"));
            }
        }

        if (changeset.length() >= 2) {
            JSONObject operations = changeset.optJSONObject(1); // modified

            if (operations != null) {
                this.logAccomplishedAttachments(operations.optJSONArray("modified"));
            }
        }
    }

    /**
     * changes is a list of objects keyed by entity name; only the Accomplished arrays are walked,
     * and inside each record its attachments array. Null or missing levels are skipped.
     */
    private void logAccomplishedAttachments(JSONArray changes) {
        if (changes == null) {
            return;
        }

        for (int i = 0, changesLength = changes.length(); i < changesLength; i++) {
            JSONObject operations = changes.optJSONObject(i);

            if (operations == null) {
                continue;
            }

            JSONArray accomplishedChanges = operations.optJSONArray("Accomplished");

            if (accomplishedChanges == null) {
                continue;
            }

            for (int j = 0, accomplishedChangesLength = accomplishedChanges.length(); j < accomplishedChangesLength; j++) {
                JSONObject accomplishedOperations = accomplishedChanges.optJSONObject(j);

                if (accomplishedOperations == null) {
                    continue;
                }

                JSONArray accomplishedAttachments = accomplishedOperations.optJSONArray("attachments");

                if (accomplishedAttachments == null) {
                    continue;
                }

                for (int k = 0, accomplishedAttachmentsLength = accomplishedAttachments.length(); k < accomplishedAttachmentsLength; k++) {
                    JSONObject accomplishedAttachment = accomplishedAttachments.optJSONObject(k);

                    if (accomplishedAttachment == null) {
                        continue;
                    }

                    String userUuid = settings.getUserUuid();
                    String accomplishedUuid = accomplishedOperations.optString("uuid");
                    String accomplishedDescription = accomplishedOperations.optString("description");
                    String attachment = accomplishedAttachment.toString();

                    FAApplication.getCacheStore().log("message: Sync attachment for accomplished user_uuid: " + userUuid + " accomplished_uuid: " + accomplishedUuid + " accomplished_description: " + accomplishedDescription + " attachment: " + attachment);
                }
            }
        }
    }

    /**
     * Logs the whole outgoing changeset under the current page's session id, which runSync
     * generates before calling this.
     */
    private void logChangesetSent(JSONObject postBody) {
        JSONArray changesetJsonArray  = postBody.optJSONArray("changeset");
        if (changesetJsonArray  == null) {
            return;
        }

        String userUuid = settings.getUserUuid();
        String syncUuid = this.syncSessionId;
        String changeset = changesetJsonArray.toString();
        FAApplication.getCacheStore().log("message: Sync changeset sent to backend user_uuid: " + userUuid + " sync_uuid: " + syncUuid + " changeset: " + changeset);
    }

    private void recordSyncPayload(String payload, boolean send) {
    }

    /**
     * Runs on the main thread for each start, before the worker sees the intent. An ACTION_SYNC
     * arriving while anything counted is still queued is marked with ignore_intent_service and not
     * counted, and onHandleIntent returns on that flag before decrementing, which keeps the
     * counter balanced. Download, history and timesheet actions are not counted.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG_SYNC_QUEUE_LOG, "onStartCommand: " + intent.getAction());
        this.startForegroundNotification();

        String currentAction = intent.getAction();

        synchronized (SyncService.class) {
        switch (currentAction) {
            case "com.ixsatra.app.ACTION_SYNC":
                if (syncsInQueue > 0) {
                    Log.d(TAG_SYNC_QUEUE_LOG, "     > To ignore");
                    intent.putExtra("ignore_intent_service", true);
                } else {
                    syncsInQueue++;
                }
                break;

            case "com.ixsatra.app.ACTION_UPLOAD_ATTACHMENT":
                // Uploads count toward all three counters: the two upload counters here and
                // syncsInQueue through the fall-through.
                attachmentUploadsInQueue++;
                pendingAttachmentUploads++;
                // fall through
            case "com.ixsatra.app.ACTION_VIEW_WORKORDER":
            case "com.ixsatra.app.ACTION_SEND_JOB_WORKORDER":
            case "com.ixsatra.app.ACTION_SEND_ATTACHMENTS_JOB":
                syncsInQueue++;
                break;
        }
        }

        Log.d(TAG_SYNC_QUEUE_LOG, "     > sSyncsInQueue: " + syncsInQueue);

        // super queues the intent for onHandleIntent; START_REDELIVER_INTENT is returned
        // regardless, so the system redelivers the intent if the process dies before its handling
        // finishes.
        super.onStartCommand(intent, flags, startId);
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.startForegroundNotification();
        this.setupSyncState();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isRunning = false;
    }

    /**
     * Formats the string resource with the arguments and posts it, unless the service is silent.
     */
    private void showStatus(int resourceString, Object... formatArgs) {
        if (!this.isSilent()) {
            postMessage(this.getString(resourceString, formatArgs));
        }
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time in arrival order. The queue
     * counters are lowered first, so intents that return early for no login or no network still
     * balance onStartCommand.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG_SYNC_QUEUE_LOG, "onHandleIntent: " + intent.getAction());

        if (intent.getBooleanExtra("ignore_intent_service", false)) {
            Log.d(TAG_SYNC_QUEUE_LOG, "     > Ignored");
            return;
        }

        boolean clear = false;
        final String currentAction = intent.getAction();

        synchronized (SyncService.class) {
        switch (currentAction) {
            case "com.ixsatra.app.ACTION_VIEW_WORKORDER":
            case "com.ixsatra.app.ACTION_SEND_JOB_WORKORDER":
            case "com.ixsatra.app.ACTION_SEND_ATTACHMENTS_JOB":
                syncsInQueue--;
                break;

            case "com.ixsatra.app.ACTION_UPLOAD_ATTACHMENT":
                attachmentUploadsInQueue--;
                // fall through
            case "com.ixsatra.app.ACTION_SYNC":
                syncsInQueue--;
                break;

        }
        }

        Log.d(TAG_SYNC_QUEUE_LOG, "     > sSyncsInQueue: " + syncsInQueue);

        // No result event is posted when the user isn't logged in.
        if (!FAApplication.isSettingsComplete()) {
            Log.d(TAG_SYNC_LOG, "User not logged in");
            return;
        }

        // Offline, only a work-order view request reports SYNC_ERROR; other actions return
        // quietly.
        if (!SystemUtils.isNetworkConnected()) {
            Log.d(TAG_SYNC_LOG, "Unable to perform sync operation in offline mode");
            if(intent.getAction().equals("com.ixsatra.app.ACTION_VIEW_WORKORDER")) {
                SyncMessage sm = new SyncMessage(FAConstants.SYNC_EVENT.SYNC_ERROR);
                EventBus.getDefault().post(sm);
            }
            return;
        }

        // Registered only for the duration of the action so SyncMessage events reach
        // onEventBackgroundThread; the finally unregisters, and the early returns above happen
        // before registration.
        EventBus.getDefault().register(this);
        this.currentAction = intent.getAction();
        this.currentIntent = intent;

        try {
            switch (intent.getAction()) {
                // The sync runs first so the PDF is built from the server's data after local
                // changes are sent. Success posts only SYNC_VIEW_AND_DISMISS with the file bundle;
                // any failure posts SYNC_ERROR.
                case "com.ixsatra.app.ACTION_VIEW_WORKORDER":
                    syncLoop();

                    if (!syncFailed) {
                        Bundle workOrderBundle = this.getWorkOrderBundle(ParamUtils.getJobFromBundle(intent.getExtras()), intent.getParcelableArrayListExtra("attachments"));

                        if (workOrderBundle != null) {
                            this.postViewAndDismiss(workOrderBundle);
                        } else {
                            syncFailed = true;
                        }
                    }
                    if (syncFailed) {
                        postSyncResult(false);
                    }
                    break;

                // The work order is sent only after a clean sync; the progress notification is
                // followed by a success or error notification, and the result event follows
                // syncFailed.
                case "com.ixsatra.app.ACTION_SEND_JOB_WORKORDER":
                    SyncNotificationUtils.showSyncProgressNotification(this);

                    syncLoop();

                    if (!syncFailed) {
                        Job job = ParamUtils.getJobFromBundle(intent.getExtras());
                        List<Attachment> attachments = Attachments.resolveAttachments(job, intent.getParcelableArrayListExtra("attachments"));

                        showStatus(R.string.work_order_sending, job.getTypeName());
                        syncFailed = !sendWorkOrder(job, attachments, intent);

                        if (!syncFailed) {
                            showStatus(R.string.work_order_sent, job.getTypeName());
                        } else {
                            showStatus(R.string.error_message_send_job_work_order, job.getTypeName());
                        }
                    }
                    postSyncResult(!syncFailed);
                    if (syncFailed) {
                        SyncNotificationUtils.showSyncErrorNotification(this);
                    } else {
                        SyncNotificationUtils.showSyncSuccessNotification(this);
                    }
                    break;

                // Same shape as the work-order case, e-mailing the job's attachments instead.
                case "com.ixsatra.app.ACTION_SEND_ATTACHMENTS_JOB":
                    SyncNotificationUtils.showSyncProgressNotification(this);

                    syncLoop();

                    if (!syncFailed) {
                        Job job = ParamUtils.getJobFromBundle(intent.getExtras());
                        List<Attachment> attachments = Attachments.resolveAttachments(job, intent.getParcelableArrayListExtra("attachments"));

                        showStatus(R.string.attachments_job_sending, job.getTypeName());
                        syncFailed = !sendAttachmentsJob(job, attachments, intent);

                        if (!syncFailed) {
                            showStatus(R.string.attachments_job_sent, job.getTypeName());
                        } else {
                            showStatus(R.string.error_message_send_attachments_job, job.getTypeName());
                        }
                    }
                    postSyncResult(!syncFailed);
                    if (syncFailed) {
                        SyncNotificationUtils.showSyncErrorNotification(this);
                    } else {
                        SyncNotificationUtils.showSyncSuccessNotification(this);
                    }
                    break;

                // A first sync shows no ongoing notification; otherwise it is shown for modes 0
                // and 1.
                case "com.ixsatra.app.ACTION_SYNC":
                    isFirstSync = FAApplication.getSettings().isFirstSync();

                    if (!isFirstSync) {
                        int mode = this.getNotificationMode(intent);

                        if ((mode == 0) || (mode == 1)) {
                            SyncNotificationUtils.showOngoingSyncNotification(this);
                        }
                    }

                    syncLoop();
                    postSyncResult(!syncFailed);
                    break;

                // Downloads every attachment of the model; the result is always posted as a
                // mass-download success, and the notification helper is passed the job id, or
                // "job" for other models.
                case "com.ixsatra.app.ACTION_DOWNLOAD_ATTACHMENTS": {
                    SyncNotificationUtils.showSyncProgressNotification(this);

                    Model instance = (Model) intent.getParcelableExtra("model");
                    if (Attachments.downloadAll(instance, this) > 0) {
                        postMessage("Attachments caching finished");
                    }

                    postMassDownloadResult(true);
                    SyncNotificationUtils.showSyncMessage(this, instance instanceof Job ? ((Job) instance).getJobId() : "job");
                    break;
                }

                // Uploads the attachments to the given model, passing the "name" extra both as the
                // name in status lines and as the file path. A sync follows only when every
                // attachment was uploaded and no other upload intent is waiting; with three
                // uploads already queued the counter reads 2, 1, then 0, so only the third handler
                // syncs.
                case "com.ixsatra.app.ACTION_UPLOAD_ATTACHMENT": {
                    ArrayList<Attachment> attachments = intent.getParcelableArrayListExtra("attachments");
                    String accomplishedUuid = intent.getStringExtra("name");
                    Model model = (Model) intent.getParcelableExtra("model");

                    try {
                        clear = uploadAttachments(accomplishedUuid, model, attachments, intent.getStringExtra("name"), intent.getBooleanExtra("updatingFile", false));
                        postAttachmentResult(clear);

                        if (clear) {
                            if (attachmentUploadsInQueue == 0) {
                                this.syncLoop();
                            }
                        }
                    } finally {
                        // The sync result is skipped after a cancellation; otherwise it reports
                        // the current syncFailed value whether or not a sync ran in this intent.
                        if (!cancelled) {
                            postSyncResult(!syncFailed);
                        }
                        synchronized (SyncService.class) {
                            // Lowered here, after the upload and any sync, and never below zero.
                            pendingAttachmentUploads = (pendingAttachmentUploads > 0) ? (pendingAttachmentUploads - 1) : 0;
                        }
                    }
                    break;
                }

                case "com.ixsatra.app.ACTION_HISTORY":
                    // An "asset" extra selects asset history; otherwise the "location" extra is
                    // used.
                    if (intent.getExtras().containsKey("asset")) {
                        fetchHistory(intent.<Asset>getParcelableExtra("asset"), null);
                    } else {
                        fetchHistory(null, intent.<Location>getParcelableExtra("location"));
                    }
                    break;

                case "com.ixsatra.app.ACTION_TIME_SHEETS": {
                    String startDate = intent.getStringExtra("start_date");
                    String endDate = intent.getStringExtra("end_date");

                    // Both dates must be non-empty; otherwise no event is posted.
                    if (StringUtils.isNotEmpty(startDate) && StringUtils.isNotEmpty(endDate)) {
                        this.fetchTimesheets(startDate, endDate);
                    }
                    break;
                }

                default:
                    CrashReporting.log(Log.ERROR, TAG, "Unknown action: " + intent.getAction());
                    break;
            }
        } catch (Exception e) {
            String msg = e.getMessage();

            if (msg == null) {
                showStatus(R.string.sync_error_generic);
            } else {
                if (msg.contains("java.util.Map.keySet()")) {
                    msg = getResources().getString(R.string.sync_error_null);
                }

                showStatus(R.string.sync_error, msg);
            }

            this.reportError(e);
            postSyncResult(false);

            switch (currentAction) {
                case "com.ixsatra.app.ACTION_DOWNLOAD_ATTACHMENTS":
                    Model model = (Model) intent.getParcelableExtra("model");

                    SyncNotificationUtils.showSyncFailedNotification(this, model instanceof Job ? ((Job) model).getJobId() : "job");
                    break;
            }
        } finally {
            EventBus.getDefault().unregister(this);
            Log.d(TAG_SYNC_QUEUE_LOG, "finally");
        }
    }

    private void setupSyncState() {
    }

    private void postMassDownloadResult(boolean success) {
        FAConstants.SYNC_EVENT event;

        if (success) {
            event = FAConstants.SYNC_EVENT.ATTACHMENT_MASS_DOWNLOAD_SUCCESS;
        } else {
            event = FAConstants.SYNC_EVENT.ATTACHMENT_ERROR;
        }

        SyncMessage message = new SyncMessage(event);
        EventBus.getDefault().post(message);
    }

    private void postAttachmentResult(boolean success) {
        FAConstants.SYNC_EVENT event = success ? FAConstants.SYNC_EVENT.ATTACHMENT_SUCCESS : FAConstants.SYNC_EVENT.ATTACHMENT_ERROR;
        SyncMessage message = new SyncMessage(event);

        EventBus.getDefault().post(message);
    }

    /**
     * Success also clears the current selection and the sync-pending setting before the event is
     * posted.
     */
    private void postSyncResult(boolean success) {
        FAConstants.SYNC_EVENT event = success ? FAConstants.SYNC_EVENT.SYNC_SUCCESS : FAConstants.SYNC_EVENT.SYNC_ERROR;

        if (success) {
            Selected.companion.clear();
            settings.setSyncPending(false);
        }

        SyncMessage message = new SyncMessage(event);

        EventBus.getDefault().post(message);
    }

    /**
     * Carries the Bundle from getWorkOrderBundle so the receiver can open the downloaded PDF.
     */
    private void postViewAndDismiss(Bundle bundle) {
        SyncMessage message = new SyncMessage(FAConstants.SYNC_EVENT.SYNC_VIEW_AND_DISMISS);

        message.payload = bundle;
        EventBus.getDefault().post(message);
    }

    private void postSyncDismiss(Location location) {
        SyncMessage message = new SyncMessage(FAConstants.SYNC_EVENT.SYNC_DISMISS);
        // The location whose history was fetched: the history screens open on it.
        message.payload = location;
        EventBus.getDefault().post(message);
    }

    /**
     * Reads the notification mode extra, 0 when absent; modes 0 and 1 allow sync notifications,
     * while mode 3 only allows an error on a repeated failure.
     */
    private int getNotificationMode(Intent data) {
        return data.getIntExtra("extra_notification_mode", 0);
    }

    private boolean isSilent() {
        return this.silent;
    }

    /**
     * For ACTION_SYNC during the initial sync, SYNC_ERROR is posted instead of a notification.
     * Otherwise runSync calls this before updating the last-sync time, so the two times still
     * describe the previous run: in modes 0 and 1 the error notification is shown either way and
     * syncNotificationShown is set when the previous run had also failed; in mode 3 the
     * notification appears only on such a repeat failure. History failures post HISTORY_ERROR.
     */
    private void handleSyncFailureNotification() {
        switch (currentAction) {
            case "com.ixsatra.app.ACTION_SYNC":
                if(SyncUtils.initialSync.isInProgress()) {
                    SyncMessage message = new SyncMessage(FAConstants.SYNC_EVENT.SYNC_ERROR);
                    EventBus.getDefault().post(message);
                } else {
                    int mode = this.getNotificationMode(this.currentIntent);
                    if ((mode == 0) || (mode == 1)) {
                        if (settings.getLastSyncTime() == settings.getLastSyncSuccessfulTime()) {
                            SyncNotificationUtils.showSyncErrorNotification(this);
                        } else {
                            SyncNotificationUtils.showSyncErrorNotification(this);
                            SyncService.syncNotificationShown = true;
                        }
                    } else if (mode == 3) {
                        if (settings.getLastSyncTime() != settings.getLastSyncSuccessfulTime()) {
                            SyncNotificationUtils.showSyncErrorNotification(this);
                            SyncService.syncNotificationShown = true;
                        }
                    }
                }
                break;
            case "com.ixsatra.app.ACTION_HISTORY":
                SyncMessage message = new SyncMessage(FAConstants.SYNC_EVENT.HISTORY_ERROR);
                EventBus.getDefault().post(message);
                break;
        }
    }

    private void reportError(Throwable data) {
        reportSyncError(data, null);
    }

    /**
     * The session id and, when given, the changeset are recorded as keys before the exception so
     * they are attached to the crash report.
     */
    private void reportSyncError(Throwable data, JSONArray changeset) {
        CrashReporting.recordKey("Gb-Sync-Session-Id", this.syncSessionId);
        if (changeset != null) {
            CrashReporting.recordKey("changeset", changeset.toString());
        }
        CrashReporting.recordException(data);
    }

    /**
     * Receives every SyncMessage posted while registered, including those this service posts
     * itself; with no thread mode given, EventBus delivers it on the posting thread.
     */
    @Subscribe
    public void onEventBackgroundThread(SyncMessage message) {
        switch (message.event) {
            case ATTACHMENT_CANCEL_UPLOAD:
                break;
        }
    }
}
