/*
 * Builds one text record per event and sends it to both the Android debug log and the
 * application's cache store through its log method. The events are model changes (accomplished,
 * attachment, asset, bind), sync errors, sync-map actions, free messages and exceptions. Each
 * record is built in a fresh StringBuilder and carries the user identifier from the application
 * settings. The model methods switch on an event code: 0 also appends the model's JSON indented by
 * two spaces, 1 returns before anything is written, 2 marks a removal, and any other code gets a
 * generic prefix. Methods without a message argument pass null to their Detailed or WithData
 * variant, and exceptions are formatted and routed through logMessage.
 */
package com.ixsatra.app.utils;

import android.util.Log;

import com.ixsatra.app.FAApplication;
import com.ixsatra.app.data.models.Accomplished;
import com.ixsatra.app.data.models.Asset;
import com.ixsatra.app.data.models.Bind;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.data.models.Model;

import org.json.JSONException;

import unnamed.DeviceInfo;

public class LogentriesUtils {
    /**
     * Android log tag for the sync-error and message records; the model records use "ModelAction"
     * and the sync-map records use "SyncMapAction".
     */
    public static String logTag = "Logentries";
    public static String duplicatedActionWarning = "Warning! Duplicated action_log";
    public static String forbiddenActionWarning = "Warning! Forbidden action in action_log";

    // event: 0 = created, 1 = not logged, 2 = removed
    public static void logAccomplished(Accomplished accomplished, int event) {
        // A null record returns before the settings are read, so nothing reaches either sink.
        if (accomplished == null)
            return;

        Settings settings = FAApplication.getSettings();
        StringBuilder sb = new StringBuilder();

        switch(event) {
            case 0:
                sb.append("Model action: Accomplished created");
                break;
            case 1:
                // Event 1 returns before any text is built, so the change is dropped silently.
                return;
            case 2:
                sb.append("Model action: Accomplished deleted");
                break;
            default:
                // Unrecognised event codes are still logged, with this generic prefix and without
                // a JSON body.
                sb.append("Model action: Accomplished ");
                break;
        }
        sb.append(" user_uuid: ");
        sb.append(settings.getUserUuidOrMobile());

        sb.append(" activity_uuid: ");
        sb.append(accomplished.getActivityRef());

        sb.append(" accomplished_uuid: ");
        sb.append(accomplished.getUuid());

        // Only creations carry the full JSON, for example "Model action: Accomplished created
        // user_uuid: U activity_uuid: A accomplished_uuid: X accomplished: \n{...}". A
        // JSONException drops only the body; the label before it stays and the record is still
        // logged.
        if (event == 0) {
            try {
                sb.append(" accomplished: \n");
                sb.append(accomplished.toJson().toString(2));
            } catch (JSONException ex) {
                //Do nothing
            }
        }

        // The same string goes to both sinks, so the debug log and the cache store always agree.
        Log.d("ModelAction", sb.toString());
        FAApplication.getCacheStore().log(sb.toString());
    }

    /**
     * activity and model_ref are optional and are left out when null. The model is named by its
     * runtime simple class name, the same form that ModelUtils.findModel matches on.
     */
    public static void logAttachment(Attachment m, Job activity, Model model_ref, int event) {
        Settings settings = FAApplication.getSettings();
        StringBuilder sb = new StringBuilder();

        switch(event) {
            case 0:
                sb.append("Model action: Attachment created");
                break;
            case 1:
                return;
            case 2:
                sb.append("Model action: Attachment deleted");
                break;
            default:
                sb.append("Model action: Attachment ");
                break;
        }
        sb.append(" user_uuid: ");
        sb.append(settings.getUserUuidOrMobile());

        if (activity != null) {
            sb.append(" activity_uuid: ");
            sb.append(activity.getUuid());
        }
        if (model_ref != null) {
            sb.append(" model: ");
            sb.append(model_ref.getClass().getSimpleName());
            sb.append(" model_uuid: ");
            sb.append(model_ref.getUuid());
        }

        if (event == 0) {
            try {
                sb.append(" attachment: \n");
                // m is dereferenced only here, so it is read only for creation events.
                sb.append(m.toJson().toString(2));
            } catch (JSONException ex) {
                //Do nothing
            }
        }

        Log.d("ModelAction", sb.toString());
        FAApplication.getCacheStore().log(sb.toString());
    }

    public static void logAsset(Asset m, Job activity, Model model_ref, int event) {
        logAssetDetailed(m, activity, model_ref, event, null);
    }

    /**
     * A non-blank msg is inserted right after the header. asset_uuid is always appended, so m must
     * be non-null for every event other than 1.
     */
    public static void logAssetDetailed(Asset m, Job activity, Model model_ref, int event, String msg) {
        Settings settings = FAApplication.getSettings();
        StringBuilder sb = new StringBuilder();

        switch(event) {
            case 0:
                sb.append("Model action: Asset added");
                break;
            case 1:
                return;
            case 2:
                sb.append("Model action: Asset removed");
                break;
            default:
                sb.append("Model action: Asset ");
                break;
        }

        // For example, msg "moved" with event 2 gives "Model action: Asset removed moved
        // user_uuid: ...".
        if (StringUtils.isNotBlank(msg)) {
            sb.append(" ");
            sb.append(msg);
        }

        sb.append(" user_uuid: ");
        sb.append(settings.getUserUuidOrMobile());

        if (activity != null) {
            sb.append(" activity_uuid: ");
            sb.append(activity.getUuid());
        }
        if (model_ref != null) {
            sb.append(" model: ");
            sb.append(model_ref.getClass().getSimpleName());
            sb.append(" model_uuid: ");
            sb.append(model_ref.getUuid());
        }
        sb.append(" asset_uuid: ");
        sb.append(m.getUuid());

        if (event == 0) {
            try {
                sb.append(" asset: \n");
                sb.append(m.toJson().toString(2));
            } catch (JSONException ex) {
                //Do nothing
            }
        }

        Log.d("ModelAction", sb.toString());

        FAApplication.getCacheStore().log(sb.toString());
    }

    public static void logBind(Bind m, Job activity, int event) {
        logBindDetailed(m, activity, event, null);
    }

    public static void logBindDetailed(Bind m, Job activity, int event, String msg) {
        // A null bind is skipped. activity, unlike in the asset and attachment variants, is
        // dereferenced unconditionally below, so callers must supply it.
        if (m == null)
            return;
        Settings settings = FAApplication.getSettings();
        StringBuilder sb = new StringBuilder();

        switch(event) {
            case 0:
                sb.append("Model action: Bind created");
                break;
            case 1:
                return;
            case 2:
                sb.append("Model action: Bind deleted");
                break;
            default:
                sb.append("Model action: Bind ");
                break;
        }

        if (StringUtils.isNotBlank(msg)) {
            sb.append(" " + msg);
        }

        sb.append(" user_uuid: ");
        sb.append(settings.getUserUuidOrMobile());

        sb.append(" activity_uuid: ");
        sb.append(activity.getUuid());

        sb.append(" accomplished_uuid: ");
        sb.append(m.getAccomplishedRef());
        sb.append(" bind_uuid: ");
        sb.append(m.getUuid());

        if (event == 0) {
            try {
                sb.append(" bind: \n");
                sb.append(m.toJson().toString(2));
            } catch (JSONException ex) {
                //Do nothing
            }
        }

        Log.d("ModelAction", sb.toString());
        FAApplication.getCacheStore().log(sb.toString());
    }

    /**
     * The message label appears only for a non-blank msg. App version, device model and OS version
     * come from DeviceInfo, and data is appended at the very end when it is non-blank.
     */
    public static void logSyncError(String msg, String sync_url, String sync_uuid, String data) {
        Settings settings = FAApplication.getSettings();
        StringBuilder sb = new StringBuilder();
        if (StringUtils.isNotBlank(msg)) {
            sb.append(" message: ");
            sb.append(msg);
        }

        sb.append(" user_uuid: ");
        sb.append(settings.getUserUuidOrMobile());
        sb.append(" sync_url: ");
        sb.append(sync_url);
        sb.append(" sync_uuid: ");
        sb.append(sync_uuid);

        sb.append(" app version: ");
        sb.append(DeviceInfo.getAppVersion(FAApplication.getAppContext()));
        sb.append(" device_model: ");
        sb.append(DeviceInfo.getDeviceModel());
        sb.append(" os_version: ");
        sb.append(DeviceInfo.getOsVersion());

        if (StringUtils.isNotBlank(data))
            sb.append("data: " + data);

        Log.d(logTag, sb.toString());
        FAApplication.getCacheStore().log(sb.toString());
    }

    public static void logSyncMapAction(String syncMapAction, String syncId){
        logSyncMapActionDetailed(syncMapAction, syncId, null);
    }

    /**
     * The action is always written, and a null action shows as "null" through
     * StringBuilder.append. syncId is labelled "message" and error is labelled "data"; each
     * appears only when non-blank.
     */
    public static void logSyncMapActionDetailed(String syncMapAction, String syncId, String error){
        Settings settings = FAApplication.getSettings();
        StringBuilder sb = new StringBuilder();

        sb.append(" SyncMap Action: ");
        sb.append(syncMapAction);

        if (StringUtils.isNotBlank(syncId)) {
            sb.append(" message: ");
            sb.append(syncId);
        }
        if (StringUtils.isNotBlank(error)){
            sb.append(" data: ");
            sb.append(error);
        }
        sb.append(" user_uuid: ");
        sb.append(settings.getUserUuidOrMobile());
        Log.d("SyncMapAction", sb.toString());
        FAApplication.getCacheStore().log(sb.toString());
    }

    public static void logMessage(String msg){
        logMessageWithData(msg, null);
    }

    public static void logMessageWithData(String msg, String data){
        Settings settings = FAApplication.getSettings();
        StringBuilder sb = new StringBuilder();

        if (StringUtils.isNotBlank(msg)) {
            sb.append(" message: ");
            sb.append(msg);
        }
        sb.append(" user_uuid: ");
        sb.append(settings.getUserUuidOrMobile());

        sb.append(" app version: ");
        sb.append(DeviceInfo.getAppVersion(FAApplication.getAppContext()));
        sb.append(" device_model: ");
        sb.append(DeviceInfo.getDeviceModel());
        sb.append(" os_version: ");
        sb.append(DeviceInfo.getOsVersion());

        if (StringUtils.isNotBlank(data)) {
            // The extra data starts on its own line, after the device fields.
            sb.append("\ndata: ");
            sb.append(data);
        }

        Log.d(logTag, sb.toString());
        FAApplication.getCacheStore().log(sb.toString());
    }

    /**
     * Builds a multi-line text: the exception's toString, its message if non-null, attemptedAction
     * if non-blank, then one line per stack frame. The text goes to logMessage, so it also carries
     * the user and device fields under logTag.
     */
    public static void logException(Exception ex, String attemptedAction){
        StringBuilder sb = new StringBuilder();

        sb.append("EXCEPTION! ");
        sb.append("\nexception: ");
        sb.append(ex.toString());
        if (ex.getMessage() != null){
            sb.append("\nexception_message: ");
            sb.append(ex.getMessage());
        }
        if (StringUtils.isNotBlank(attemptedAction)) {
            sb.append("\n");
            sb.append(attemptedAction);
        }

        sb.append("\nstack_trace: ");
        for (StackTraceElement el : ex.getStackTrace()) {
            sb.append("\n");
            sb.append(el.toString());
        }

        logMessage(sb.toString());
    }
}
