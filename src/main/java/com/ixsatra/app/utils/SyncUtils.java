/*
 * Helpers that reach the sync backend through the shared Retrofit service: sync-session commit,
 * abort and change upload, job or quote PDF download, emailing jobs, attachment upload and
 * download, device-token registration, location reports and history lookups. Most calls first run
 * ensureSyncService, which rebuilds the cached service after clearSyncService has dropped it. They
 * then read the user id and auth token from the shared Settings and block on execute(), except
 * registerDeviceToken, which enqueues. Sync progress lives in the nested InitialSync: its page
 * counts are stored in Settings, and each change is posted on the default EventBus.
 */
package com.ixsatra.app.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.TrafficStats;
import android.os.Build;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.exifinterface.media.ExifInterface;

import com.ixsatra.app.Exceptions;
import com.ixsatra.app.FAApplication;
import com.ixsatra.app.FAConstants;
import com.ixsatra.app.R;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.services.SyncService;
import com.ixsatra.app.services.SyncServiceNew;
import com.ixsatra.app.ui.foundation.FACustomerBaseActivity;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

import retrofit2.Callback;

/**
 * Static-only utility. Its state is the cached sync service, the shared Settings, the entity name
 * tables and one InitialSync progress tracker.
 */
public class SyncUtils {

    /**
     * Read once when the class loads. Every method uses this instance, so it must already exist in
     * FAApplication by then.
     */
    private static final Settings settings = FAApplication.getSettings();
    /**
     * Cached service. It may be null until ensureSyncService rebuilds it, and clearSyncService
     * nulls it again.
     */
    private static SyncServiceNew syncService = FAApplication.syncService;
    public static boolean sessionActive = false;
    public static String pendingAuthUrl = null;
    /**
     * One tracker for the whole process, created in the static block below.
     */
    public static InitialSync initialSync;

    /**
     * The order matters: countChanges reads the changeset entry at index 0 as "created", 1 as
     * "modified" and 2 as "deleted".
     */
    private static final List<String> changeTypes = Arrays.asList("created", "modified", "deleted");

    private static final List<String> entityNames = Arrays.asList("User", "Product", "Customer", "Location", "Contact", "Asset", "Task", "Activity", "Associate", "Accomplished", "Bind", "TaskGroup", "TimeEntry", "UnavailableTimeType", "UnavailableTime");
    /**
     * Maps each entity name to its plural. Most plurals are the name plus "s", for example Product
     * to Products.
     */
    private static final Map<String, String> pluralNames = new HashMap<>(13);
    static {
        // Default plurals come first so the irregular entries below overwrite them.
        for( String name : entityNames ) {
            pluralNames.put( name, name + "s" );
        }
        // These three replace the default: Activity becomes Activities, Accomplished stays
        // unchanged, and TimeEntry becomes TimeEntries.
        pluralNames.put("Activity", "Activities" );
        pluralNames.put("Accomplished", "Accomplished" );
        pluralNames.put("TimeEntry", "TimeEntries" );
        // Static initialisers run in textual order, so settings is already set here. The
        // constructor reads the stored page counts from it and posts a progress event as soon as
        // the class loads.
        initialSync = new InitialSync();
    };

    /**
     * Status values for location reports. locationToJson only ever writes OK.
     */
    public enum LocationUpdateErrorCode {
        OK,
        LOCATION_DISABLED,
        LOCATION_FIX_TIMEOUT
    }


    /**
     * Starts SyncService with the sync action and returns at once; the work happens in the
     * service. With a null context it falls back to the application context, and if that is also
     * null it only logs a warning.
     */
    public static void startSync( Context context, boolean bDisplayNotification ) {

        if ( context == null ) {
            context = FAApplication.getAppContext();
            if ( context == null ) {
                CrashReporting.log(Log.WARN, "SyncUtils",
                        "Sync Service could not be started: No context found" );
                return;
            }
        }

        Intent foregroundSyncServiceIntent = new Intent( context, SyncService.class );
        foregroundSyncServiceIntent.setAction("com.ixsatra.app.ACTION_SYNC");

        // The notification extra is added only on request. Without it the service gets no
        // notification mode.
        if( bDisplayNotification ) {
            foregroundSyncServiceIntent.putExtra("extra_notification_mode", 3);
        }

        // We need to call the correct way to start services based on SDK version
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A failed foreground start is reported and swallowed, so callers get no sign that the
            // service did not start.
            try {
                context.startForegroundService(foregroundSyncServiceIntent);
            }
            catch (Exception e) {
                SentryUtils.reportException( e, "internal_exception", "EN-2394: ForegroundServiceStartNotAllowedException: startForegroundService()" );
            }
        }
        else {
            context.startService(foregroundSyncServiceIntent);
        }
        return;
    }

    /**
     * A sync asked for from the menu runs in the sync dialog, which shows its progress and log.
     */
    public static void startManualSync( Activity activity ) {
        FACustomerBaseActivity.launchSyncDialog( activity, null, null, false, 0 );
    }

    /**
     * Asks the backend to auto-invoice the given job, using the stored user and token. execute()
     * blocks, so Android requires the call to run off the main thread.
     */
    public static Response<ResponseBody> requestAutoInvoice(String jobUuid) throws IOException {

        ensureSyncService();

        Settings settings = getSettings();

        return syncService.requestAutoInvoice(jobUuid, settings.getUserUuidOrMobile(), settings.getAuthToken()).execute();
    }
	
    /**
     * Commits the server-side sync session named by the id. The id travels only in the session
     * header built by sessionHeaders.
     */
    public static Response<JSONObject> commitSync(String syncSessionId) throws IOException { 
    	
    	ensureSyncService();
		    	
		return syncService.commitChanges(sessionHeaders(syncSessionId)).execute();
	}
    
    /**
     * Aborts the sync session whose id is sent in the session header. The raw response is returned
     * and not checked.
     */
    public static Response<ResponseBody> abortSync(String syncSessionId) throws IOException {

        ensureSyncService();

        return syncService.abortSync(sessionHeaders(syncSessionId)).execute();
    }

    /**
     * Sends one batch of changes as a JSON body inside an existing sync session. The caller checks
     * the response.
     */
    public static Response<ResponseBody> postJsonWithSession(String prevSession, JSONObject jsonBody) throws IOException {
    	
    	ensureSyncService();
    	    			
		RequestBody body = RequestBody.create(jsonBody.toString(), MediaType.parse("application/json; charset=utf-8"));
		
		return syncService.syncChanges(sessionHeaders(prevSession), body).execute();
	}

    // Download Job/Quote PDF
    public static File downloadJobOrQuotePdf(Job job, List<Attachment> attachments, EmailOptions options) throws IOException, JSONException, Exceptions.SyncBackendOriginatedException {

        // Starts from fresh credential parts, then adds the three display flags as the text "true"
        // or "false". options must be non-null because it is read with no check.
        Map<String, RequestBody> partMap = buildCommonParts();
        RequestBody displayCosts = RequestBody.create(String.valueOf(options.displayCost), MediaType.parse("text/plain"));
        RequestBody displayPrices = RequestBody.create(String.valueOf(options.displayPrice), MediaType.parse("text/plain"));
        RequestBody displayTimes = RequestBody.create(String.valueOf(options.displayTimes), MediaType.parse("text/plain"));

        partMap.put("display_cost", displayCosts);
        partMap.put("display_price", displayPrices);
        partMap.put("display_times", displayTimes);

        // Attachments are sent as a JSON array in a text part only when a list is given. A null
        // list omits the part, while an empty list sends "[]".
        if (attachments != null) {
            JSONArray instanceAttachmentArray = new JSONArray();
            for (Attachment a : attachments) {
                instanceAttachmentArray.put(a.toJson());
            }
            RequestBody instanceAttachments = RequestBody.create(instanceAttachmentArray.toString(), MediaType.parse("text/plain"));
            partMap.put("attachments", instanceAttachments);
        }

        // Quotes and jobs use different paths under the same call. For example, a quote with uuid
        // "u1" posts to "quote/u1".
        String targetUrl = job.isQuote() ? "quote/" + job.getUuid() : "job/" + job.getUuid();
        ensureSyncService();

        Response<ResponseBody> viewJobResponse = syncService.uploadMultipart(targetUrl, partMap).execute();
        // Any non-2xx status throws with the HTTP code before anything is written to disk.
        if( viewJobResponse.isSuccessful() == false )
        {
            throw new Exceptions.SyncBackendOriginatedException( "viewJobOrQuote error " + viewJobResponse.code() );
        }

        // Save PDF to file
        String fileName = job.getJobId() + ".pdf";

        // If the directory cannot be created, the method returns null instead of throwing, so
        // callers must handle a null file.
        File fileDir = FAConstants.viewJobDir;
        if( !fileDir.exists() ) {
            if( !fileDir.mkdirs() ) {
                return null;
            }
        }
        // The file is named after the job id, so a later download for the same job overwrites the
        // earlier PDF.
        File tempFile = new File(fileDir, fileName);

        boolean success = saveResponseToFile( viewJobResponse.body(), tempFile );
        if( !success ) {
            throw new IOException("Saving JobOrQuote error");
        }
        tempFile = new File(fileDir, fileName);
        return tempFile;
    }

    /**
     * Wraps one job in a list and sends it to the "email_activity" endpoint. The arguments are the
     * same as in sendJobsByEmail.
     */
    public static boolean emailJobActivity(Job entity, List<String> emailAddresses, List<String> userUuids, String customerUuid, List<String> contactUuids, Map<String, List<Attachment>> attachments, EmailOptions emailOptions ) throws JSONException, IOException {

        List<Job> entities = new ArrayList<>(1);
        entities.add(entity);
        return sendJobsByEmail(entities, emailAddresses, userUuids, customerUuid, contactUuids, attachments, emailOptions, "email_activity");
    }

    /**
     * Same as emailJobActivity, but it posts to the "email_attachments" endpoint.
     */
    public static boolean emailJobAttachments(Job entity, List<String> emailAddresses, List<String> userUuids, String customerUuid, List<String> contactUuids, Map<String, List<Attachment>> attachments, EmailOptions emailOptions ) throws JSONException, IOException {

        List<Job> entities = new ArrayList<>(1);
        entities.add(entity);
        return sendJobsByEmail(entities, emailAddresses, userUuids, customerUuid, contactUuids, attachments, emailOptions, "email_attachments");
    }

    /**
     * Builds one JSON request naming every recipient and every job or quote, then posts it to
     * urlEndpoint. The result is true only for a 2xx response; HTTP errors do not throw. Argument
     * errors throw IllegalArgumentException before any network call.
     */
    public static boolean sendJobsByEmail(List<Job> entities, List<String> emailAddresses, List<String> userUuids, String customerUuid, List<String> contactUuids, Map<String, List<Attachment>> attachments, EmailOptions emailOptions, String urlEndpoint ) throws JSONException, IOException {

        if( entities == null || entities.size() == 0 ) {
            throw new IllegalArgumentException("No jobs or quotes passed");
        }

        // Recipients are added in a fixed order: free email addresses, users, the customer, then
        // contacts. Each is tagged with its "entity" kind so the backend can tell them apart.
        JSONArray recipients = new JSONArray();

        if( emailAddresses != null ) {
            for (String contactEmail : emailAddresses) {
                JSONObject emailRecipient = new JSONObject();
                emailRecipient.put("address", contactEmail);
                emailRecipient.put("entity", "Email");
                recipients.put(emailRecipient);
            }
        }

        if( userUuids != null ) {
            for (String userUuid : userUuids) {
                JSONObject userRecipient = new JSONObject();
                userRecipient.put("uuid", userUuid);
                userRecipient.put("entity", "User");
                recipients.put(userRecipient);
            }
        }

        if( customerUuid != null ) {
            JSONObject customerRecipient = new JSONObject();
            customerRecipient.put( "uuid", customerUuid );
            customerRecipient.put( "entity", "Customer" );
            recipients.put( customerRecipient );
        }

        if( contactUuids != null ) {
            for (String contactUuid : contactUuids) {
                JSONObject contactRecipient = new JSONObject();
                contactRecipient.put( "uuid", contactUuid );
                contactRecipient.put( "entity", "Contact" );
                recipients.put( contactRecipient );
            }
        }

        // Every recipient list may be null, but at least one recipient overall is needed.
        if( recipients.length() == 0 ) {
            throw new IllegalArgumentException("No recipients specified");
        }

        JSONArray jobAttachments = new JSONArray();

        // Each job becomes one attachment entry identified by uuid and type name.
        for (Job entity : entities) {
            JSONObject jobAttachment = new JSONObject();
            jobAttachment.put("uuid", entity.getUuid());
            jobAttachment.put("entity", entity.getTypeName());

            // Without options the entry has no "options" or "format", and the choice is left to
            // the backend.
            if (emailOptions != null) {
                // Email Job PDF with options
                jobAttachment.put("options", emailOptions.toJson());
                // The enum name is lowercased with Locale.US, so PDF becomes "pdf" whatever the
                // device language is.
                jobAttachment.put("format", emailOptions.format.name().toLowerCase(Locale.US));
            }

            // attachments must be non-null because it is queried with no check. Extra files are
            // matched to a job by its uuid key.
            if (attachments.containsKey(entity.getUuid())) {
                JSONArray instanceAttachmentArray = new JSONArray();
                for (Attachment a : attachments.get(entity.getUuid())) {
                    instanceAttachmentArray.put(a.toJson());
                }
                jobAttachment.put("instance_attachments", instanceAttachmentArray);
            }

            jobAttachments.put(jobAttachment);
        }

        JSONObject body = new JSONObject();
        // Credentials sit in the JSON body here, not in multipart parts as in the PDF download.
        body.put("user_uuid", settings.getUserUuidOrMobile());
        body.put("auth_token", settings.getAuthToken());
        body.put("imei", SystemUtils.getEmptyString());
        body.put("tel_number", SystemUtils.getBlankText());
        body.put("recipients", recipients);
        body.put("attachments", jobAttachments);

        RequestBody jsonBody = RequestBody.create(body.toString(), MediaType.parse("application/json; charset=utf-8"));
        ensureSyncService();
		// execute() blocks until the backend answers.
		Response<ResponseBody> resp = syncService.uploadToUrl(urlEndpoint, jsonBody).execute();

        return resp.isSuccessful();
    }

	// Attachment interface
	public static Response<ResponseBody> uploadAttachment( String ownerUuid, Attachment attachment, byte[] fileContent ) throws IOException{

        // Each field goes as its own text/plain part alongside the file part. record_uuid ties the
        // upload to its owning record.
        Map<String, RequestBody> partMap = new HashMap<>();
        RequestBody auth = RequestBody.create(settings.getAuthToken(), MediaType.parse("text/plain"));
        RequestBody user = RequestBody.create(settings.getUserUuidOrMobile(), MediaType.parse("text/plain"));

        String mimeType = attachment.getMimeType();
        RequestBody attachmentMimeType = RequestBody.create( mimeType, MediaType.parse("text/plain"));

        // Concatenating with "" turns the raw created-at value into text with no formatting,
        // unlike the watermark below.
        RequestBody attachmentCreatedAt = RequestBody.create( attachment.getCreatedAt() + "", MediaType.parse("text/plain"));
        RequestBody attachmentCaption = RequestBody.create( attachment.getCaption() != null ? attachment.getCaption() : "", MediaType.parse("text/plain"));
        RequestBody modelUuid = RequestBody.create( ownerUuid, MediaType.parse("text/plain"));

        partMap.put( "auth_token", auth );
        partMap.put( "user_uuid", user );
        partMap.put( "mime_type", attachmentMimeType );
        partMap.put( "created_at", attachmentCreatedAt );
        partMap.put( "caption", attachmentCaption );
        partMap.put( "record_uuid", modelUuid );

        // Only JPEG uploads carry watermark data: the formatted creation time always, and GPS
        // coordinates when the photo's EXIF has them.
        if( ImageUtils.isJpegMimeType( mimeType ) ) {

            RequestBody watermarkTimestamp = RequestBody.create( Attachment.formatCreatedAt( attachment.getCreatedAt() ), MediaType.parse("text/plain"));
            partMap.put( "watermark", watermarkTimestamp );

            // Add GPS data
            try {
                // Reads EXIF from the local file at the attachment's URL. Any failure here, such
                // as a missing file, is recorded and the upload goes on without GPS parts.
                File file = new File( attachment.getUrl() );
                ExifInterface eI;
                try (FileInputStream fis = new FileInputStream(file)) {
                    eI = new ExifInterface( fis );
                }
                String gpsTimeStamp = eI.getAttribute("GPSTimeStamp");
                // Coordinates are added only when the EXIF has a non-empty GPS timestamp and
                // getLatLong yields a latitude and longitude pair.
                if( gpsTimeStamp != null && !gpsTimeStamp.equals("") ) {
                    double[] latLng = eI.getLatLong();
                    if( latLng != null && latLng.length == 2 ) {
                        Context context = FAApplication.getAppContext();
                        // The same resource format string is applied to latitude and longitude in
                        // turn.
                        String gpsLocationFormat = context.getString(R.string.gps_watermark_format);

                        RequestBody watermarkLatitude = RequestBody.create( String.format( gpsLocationFormat, latLng[0] ), MediaType.parse("text/plain"));
                        RequestBody watermarkLongitude = RequestBody.create( String.format( gpsLocationFormat, latLng[1] ), MediaType.parse("text/plain"));

                        partMap.put( "watermark_latitude", watermarkLatitude );
                        partMap.put( "watermark_longitude", watermarkLongitude );
                    }
                }
            } catch(Exception e){
                CrashReporting.recordException( e );
            }
        }

        RequestBody requestFile;

        // A null fileContent streams the attachment's original file; otherwise the given bytes
        // replace it, for example after an edit.
        if( fileContent == null ) {
            // Use existing file
            requestFile = RequestBody.create( attachment.getOriginalFile(), MediaType.parse(mimeType));
        }
        else {
            // Replace content in-memory
            requestFile = RequestBody.create(fileContent, MediaType.parse(mimeType));
        }

        // Log the upload start
        StringBuilder logMessage = new StringBuilder("message: ");
        // The log line excludes the auth token but includes user, record, name, uuid, optional
        // caption, time, type and size.
        logMessage.append("Send attachment");
        logMessage.append(" user_uuid: ").append(settings.getUserUuidOrMobile());
        logMessage.append(" model_uuid: ").append(ownerUuid);
        logMessage.append(" attachment_name: ").append(attachment.getName());
        logMessage.append(" attachment_uuid: ").append(attachment.getUuid());

        if(!StringUtils.isBlank( attachment.getCaption() )) {
            logMessage.append(" attachment_caption: ").append(attachment.getCaption());
        }

        logMessage.append(" created_at: ").append(attachment.getCreatedAt());
        logMessage.append(" mime_type: ").append(mimeType);
        // This is the size of the body about to be sent, so for an in-memory replacement it is the
        // byte array length, not the file length.
        logMessage.append(" content_length: ").append(requestFile.contentLength());

        String logText = logMessage.toString();
        // The log entry is stored before the upload is sent, so it exists even if the request
        // fails.
        FAApplication.getCacheStore().addEntry( logText);

        // The file goes in the "attachment" form field, with the attachment name as its file name.
        MultipartBody.Part body = MultipartBody.Part.createFormData("attachment", attachment.getName(), requestFile);
		
		ensureSyncService();

		return syncService.sendAttachment(partMap, body).execute();
	}

    /**
     * Fetches the attachment's URL and writes the body to destination. A non-2xx response returns
     * quietly and writes nothing, while a failed write throws IOException.
     */
    public static void downloadAttachment( Attachment attachment, File destination ) throws IOException {

        ensureSyncService();

        Response<ResponseBody> resp = syncService.fetchUrl(attachment.getUrl()).execute();
        if( resp.isSuccessful() ) {
            if( !saveResponseToFile(resp.body(), destination) ) {
                throw new IOException("Saving attachment error");
            }
        }
    }

    /**
     * Copies the body to the file in 4096-byte chunks and returns true when every byte is written
     * and flushed. Any IOException gives false, including one raised while closing the streams.
     */
    private static boolean saveResponseToFile( ResponseBody body, File file ){

        InputStream is = null;
        OutputStream os = null;

        try {
            byte[] fileReader = new byte[4096];

            // Used only in the debug log. OkHttp reports -1 when the length is unknown.
            long fileSize = body.contentLength();
            long fileSizeDownloaded = 0;

            is = body.byteStream();
            os = new FileOutputStream(file);

            // read() returns -1 only at end of stream. Any other count, even 0, is written and
            // added to the total.
            while (true) {
                int read = is.read(fileReader);

                if (read == -1) {
                    break;
                }

                os.write(fileReader, 0, read);

                fileSizeDownloaded += read;

                Log.d( "Downloading", "file download: " + fileSizeDownloaded + " of " + fileSize);
            }

            os.flush();

            return true;
        } catch (IOException e) {
            return false;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }

                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
                return false;
            }
        }
    }

    /**
     * Lazily rebuilds the service after clearSyncService or an early call. It asks FAApplication
     * to initialise the service and then takes its reference.
     */
    private static void ensureSyncService() {

        if( syncService == null ) {
            FAApplication.initSyncService( );
            syncService = FAApplication.syncService;
        }
    }

    /**
     * Drops the cached service so the next call rebuilds it through ensureSyncService.
     */
    public static void clearSyncService() {
        syncService = null;
    }

    /**
     * Sends the push token without blocking. The request is skipped when the service, settings,
     * token, user id or auth token is null.
     */
    public static void registerDeviceToken(String token) {
        ensureSyncService();
        if( syncService != null && settings != null && token != null && settings.getUserUuidOrMobile() != null && settings.getAuthToken() != null ) {

            syncService.registerDeviceToken( token, settings.getUserUuidOrMobile(), settings.getAuthToken() ).enqueue(new Callback<Void>() {
                @Override
                public void onFailure(Call<Void> call, Throwable t) {
                    FirebaseCrashlytics.getInstance().recordException( t );
                    LogentriesUtils.logMessage("Push Messages: Error sending device token [" + t.toString() + "]");
                }

                @Override
                public void onResponse(Call<Void> call, Response<Void> response) {
                    // Only status 200 marks the token as sent in settings. Any other status, even
                    // another 2xx, is recorded as an error.
                    if (response.code() == 200) {
                        getSettings().setPushTokenSent(true);
                        LogentriesUtils.logMessage("Push Messages: Device token sent");
                    } else {
                        FirebaseCrashlytics.getInstance().recordException(new Exception("Error sending device token: " + response.toString()));
                        LogentriesUtils.logMessage("Push Messages: Error sending device token [" + response.toString() + "]");
                    }
                }
            });
        }
    }

    /**
     * Plain startService with no SDK-version branch, unlike startSync.
     */
    public static void startIntentService( Context context, Intent intent ) {
        context.startService(intent);
    }

	/**
	 * Builds a fresh map each call. The session id goes only in this header, never in the body.
	 */
	private static Map<String, String> sessionHeaders( String sessionId ) {

		Map<String, String> headers = new HashMap<>();
		headers.put("Gb-Sync-Session-Id", sessionId);
		
		return headers;
	}

    /**
     * Returns a new mutable map so callers can add their own parts. Credentials are read from
     * settings at call time, so they reflect the current login.
     */
    private static Map<String, RequestBody> buildCommonParts() {

        Map<String, RequestBody> partMap = new HashMap<>();
        RequestBody authToken = RequestBody.create(settings.getAuthToken(), MediaType.parse("text/plain"));
        RequestBody userUuid = RequestBody.create(settings.getUserUuidOrMobile(), MediaType.parse("text/plain"));
        RequestBody imei = RequestBody.create(SystemUtils.getEmptyString(), MediaType.parse("text/plain"));
        RequestBody mobileNumber = RequestBody.create(SystemUtils.getBlankText(), MediaType.parse("text/plain"));

        partMap.put("auth_token", authToken);
        partMap.put("user_uuid", userUuid);
        partMap.put("imei", imei);
        partMap.put("tel_number", mobileNumber);

        return partMap;
    }

    /**
     * Same pattern as the other lookups: ensure the service, add the stored user id and token, and
     * block for the raw response.
     */
    public static Response<ResponseBody> fetchLocationHistory( String locationUuid ) throws IOException {

        ensureSyncService();

        Settings settings = getSettings();
        return syncService.getLocationHistory(locationUuid, settings.getUserUuidOrMobile(), settings.getAuthToken()).execute();
    }

    /**
     * The date strings are passed through as given, with no parsing or checking here.
     */
    public static Response<ResponseBody> fetchTimesheet( String startDate, String endDate ) throws IOException {

        ensureSyncService();

        Settings settings = getSettings();
        return syncService.getTimesheet(settings.getAuthToken(), settings.getUserUuidOrMobile(), startDate, endDate).execute();
    }

    public static Response<ResponseBody> fetchAssetHistory( String assetUuid ) throws IOException {

        ensureSyncService();

        Settings settings = getSettings();
        return syncService.getAssetHistory(assetUuid, settings.getUserUuidOrMobile(), settings.getAuthToken()).execute();
    }

    /**
     * A user-facing variant that shows an error dialog when there is no network.
     */
    public static void checkAndStartSync( Context context ) {

        startSyncIfConnected( context, true );
    }

    /**
     * When online it starts sync with no notification. When offline it shows an OK-only error
     * dialog if asked, so the context must be able to show a dialog.
     */
    public static void startSyncIfConnected(Context context, boolean showAlertIfFailed) {

        if (SystemUtils.isNetworkConnected()) {
            startSync(context, false);
        }
        else if( showAlertIfFailed ){

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(R.string.sync_error);
            builder.setTitle(R.string.error);
            builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id)
                {
                    dialog.dismiss();
                }
            });
            builder.show();
        }
    }

    /**
     * Returns counts for created, modified and deleted records, in that order. It expects
     * "changeset" to be an array whose entries 0, 1 and 2 hold arrays under those keys. On a JSON
     * error the counts found so far are kept and the rest stay 0.
     */
    public static int[] countChanges(JSONObject changeset) {

        int[] changeCounts = {0, 0, 0};
        int i = 0;

        try {
            JSONArray entities = changeset.getJSONArray("changeset");

            for (String changeType : getChangeTypes()) {
                // Index i follows the position in changeTypes, so entry 1 must hold "modified",
                // and so on.
                JSONObject entity = entities.getJSONObject( i );
                JSONArray newEntities = entity.getJSONArray(changeType);

                changeCounts[i] = countArrayItems(newEntities);
                i++;
            }
        }
        catch ( JSONException e ) {
            CrashReporting.recordException( e );
        }

        return changeCounts;
    }

    /**
     * Each array item is an object keyed by one entity name, holding that entity's records, and
     * only its first key is read. For example, [{"Task":[a,b]},{"User":[c]}] gives 2 + 1 = 3.
     */
    private static int countArrayItems(JSONArray entities) throws JSONException {

        int count = 0;
        int numEntities = entities.length();

        for( int i=0; i<numEntities; i++ ) {
            JSONObject entity = entities.getJSONObject(i);
            String entityName = entity.keys().next();
            JSONArray values = entity.getJSONArray(entityName);

            count += values.length();
        }

        return count;
    }

    /**
     * Returns the shared fixed-size list, so callers can read it but not add or remove items.
     */
    public static List<String> getChangeTypes() {
        return changeTypes;
    }

    /**
     * Returns the shared mutable map, so any change a caller makes is seen by every other caller.
     */
    public static Map<String, String> getPluralNames() {
        return pluralNames;
    }

    public static List<String> getEntityNames() {
        return entityNames;
    }

    /**
     * Package-private accessor used by InitialSync to reach the stored page counts.
     */
    static Settings getSettings() {
        return settings;
    }

    /**
     * Builds a "location_update" notify message with credentials. A null location or a JSON error
     * yields an empty object instead of null.
     */
    public static JSONObject locationToJson(Location location) {
		
		if( location == null ) {
            return new JSONObject();
        }
		
		LocationUpdateErrorCode returnCode = LocationUpdateErrorCode.OK;
        JSONObject payload;
		
		try {
			payload = new JSONObject();

            // Locale.US keeps a dot as the decimal mark. Latitude gets 6 decimals, so 12.3456789
            // becomes "12.345679", and accuracy gets 2.
            payload.put("lat", String.format(Locale.US, "%.6f", location.getLatitude()));
            payload.put("lng", String.format(Locale.US, "%.6f", location.getLongitude()));
            payload.put("accuracy", String.format(Locale.US, "%.2f", location.getAccuracy()));

            // Location time is in milliseconds, and integer division turns it into whole seconds,
            // so 12,345 ms becomes 12. Both timestamps use the same fix time.
            payload.put("recorded_at", location.getTime() / 1000);
            payload.put("initiated_at", location.getTime() / 1000);
            payload.put("status", returnCode.name());

            JSONObject json = new JSONObject();

            json.put("payload", payload);
			json.put("type", "location_update");
			json.put("user_uuid", settings.getUserUuidOrMobile());
			json.put("auth_token", settings.getAuthToken());
			json.put("notification_ref", JSONObject.NULL);
			
			return json;
		}
		catch (JSONException e) {
			CrashReporting.recordException( e );
		}
		
		return new JSONObject();
	}

    /**
     * Posts the location to the "notify" endpoint and logs the exchange. It returns true only for
     * a 2xx response, and false when the service is unavailable or an IOException occurs.
     */
    public static boolean sendLocationUpdate(Location location) {
        ensureSyncService();

        if( syncService != null ) {
            boolean locationUpdateSent = false;
            try {
                // Tags this thread's network traffic for Android traffic statistics. The finally
                // block clears the tag on every path so later traffic on the thread is not counted
                // here.
                TrafficStats.setThreadStatsTag(1);
                JSONObject jsonLocation = locationToJson(location);
                RequestBody jsonBody = RequestBody.create(jsonLocation.toString(), MediaType.parse("application/json; charset=utf-8"));

                Response<ResponseBody> resp = syncService.sendToUrl("notify", jsonBody).execute();

                // Keep the auth token out of the log
                jsonLocation.remove("auth_token");

                // Log it
                StringBuilder logMessage = new StringBuilder("message: ");
                logMessage.append("Location sent");
                logMessage.append("  user_uuid: ").append(FAApplication.getSettings().getUserUuidOrMobile());
                logMessage.append(" location: ").append(jsonLocation.toString());
                logMessage.append(" response: ").append(resp.toString());
                FAApplication.getCacheStore().addEntry(logMessage.toString());

                if (resp.isSuccessful()) {
                    Log.i("IxsaTra", "Location update uploaded");
                    locationUpdateSent = true;
                } else {
                    Log.i("IxsaTra", "Location update failed to upload!");
                }
            } catch (IOException e) {
                CrashReporting.recordException(e);
            } finally {
                TrafficStats.clearThreadStatsTag();
            }

            return locationUpdateSent;
        }

        return false;
    }

	/**
	 * Tracks initial-sync progress as a percentage. Completed and total page counts persist in
	 * Settings, each page is split into 4 steps, and every change is posted on the EventBus.
	 */
	public static class InitialSync {

        /**
         * Starts at -1, which counts as in progress, until updateProgress derives the real value
         * from the stored counts.
         */
        public Double progress = -1.0d;
        public Double step = 0.0d;

        InitialSync() {
            updateProgress();
        }

        /**
         * The only method that sets exactly 100 directly. Through notifyProgress it also posts the
         * initial-sync-complete event.
         */
        public void markComplete() {
            progress = 100.0d;
            notifyProgress();
        }

		public int getSyncedCount() {
			return SyncUtils.getSettings().getPagesDone();
		}

		public int getTotalCount() {
			return SyncUtils.getSettings().getTotalPages();
		}

        /**
         * With 5 total pages, step = 100 / 20 = 5, and 2 pages done gives progress = 2 * 4 * 5 =
         * 40. If every page is done, progress is exactly 100 and the complete event fires.
         * setTotalCount keeps the stored total from being 0, which would make step infinite.
         */
        public void updateProgress() {

            int total = getTotalCount();
            step = 100.0 / (float) (total * 4);

            progress = getSyncedCount() * 4d * step;
            notifyProgress();
        }

		/**
		 * True while progress is below 100, including the initial -1.
		 */
		public boolean isInProgress() {
			return progress < 100.0d;
		}

		/**
		 * Exposes the outer private ensureSyncService to code holding this tracker.
		 */
		public void ensureSyncService() {
			SyncUtils.ensureSyncService();
		}

		/**
		 * A progress event is posted on every call. The completion event is posted as well only
		 * when progress is exactly 100.
		 */
		protected void notifyProgress() {

			EventBus.getDefault().post( new SyncService.SyncMessage(FAConstants.SYNC_EVENT.SYNC_PROGRESS, progress) );
			if( progress == 100.0d) {
                EventBus.getDefault().post( new SyncService.SyncMessage(FAConstants.SYNC_EVENT.INITIAL_SYNC_COMPLETE) );
            }
		}

        /**
         * Only raises the stored page count, capped at the total, and does not recompute progress.
         * Callers need updateProgress to publish the new value.
         */
        public void incrementProgress() {

            int synced = getSyncedCount();
            int total = getTotalCount();

            if (synced < total) {
                synced += 1;
                setSyncedCount( synced );
            }
        }

        /**
         * Sets the counts to 1 total and 0 done, so step becomes 25 and progress 0.
         */
        public void resetProgress() {

            setTotalCount(1);
            setSyncedCount(0);
            updateProgress();
        }

		public void setSyncedCount( int synced ) {
			SyncUtils.getSettings().setPagesDone(synced);
		}

        /**
         * A total of 0 is stored as 1 so that updateProgress never divides by zero.
         */
        public void setTotalCount( int total ) {

            if (total == 0) total = 1;
            SyncUtils.getSettings().setTotalPages(total);
        }

        /**
         * Moves forward one step within the current page. It stops at 99 so only markComplete or a
         * full page count in updateProgress can report 100. For example, with step 5, progress
         * goes from 97 to 99, not 102.
         */
        public void advanceProgress() {

            if( progress >= 100.0d ) return;

            progress += step;
            if( progress >= 100.0d) progress = 99d;
            notifyProgress();
        }

    }

    /**
     * Display switches for emailed or downloaded job documents. By default the output is a PDF
     * showing prices, costs and times.
     */
    public static class EmailOptions {
        RenderFormat format = RenderFormat.PDF;
        boolean displayPrice = true, displayCost = true, displayTimes = true;

        /**
         * Writes only the three display flags. The format is sent separately by sendJobsByEmail.
         */
        public JSONObject toJson() throws JSONException {

            JSONObject json = new JSONObject();
            json.put("display_price", displayPrice);
            json.put("display_cost", displayCost);
            json.put("display_times", displayTimes);

            return json;
        }
    }

    /**
     * Output formats for emailed jobs. The lowercased name is sent as "format".
     */
    public static enum RenderFormat {
        PDF,
        JSON,
        CSV
    }
}
