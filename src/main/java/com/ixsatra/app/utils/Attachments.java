/*
 * Keeps attachment records and files for jobs, their accomplished records and assets in step
 * across two JSON maps held in Settings and folders under the app directory. getOfflineData reads
 * the cached-attachment setting, a flat map from storage key to attachment JSON that records
 * downloaded or uploaded copies. getCacheRoot reads the offline-attachment setting, a tree of
 * class simple name, then model uuid, then a list of attachments waiting to be uploaded.
 * addAttachments fills that tree; syncAllOffline drains it, saving each server reply onto the
 * model and into the cached map through saveDownloaded. downloadAll fills the cached map and the
 * job's folder, and the removal methods clear both maps and delete the files.
 */
package com.ixsatra.app.utils;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.ixsatra.app.Exceptions;
import com.ixsatra.app.FAApplication;
import com.ixsatra.app.FAConstants;
import com.ixsatra.app.R;
import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.data.interfaces.IAccomplishedDataStore;
import com.ixsatra.app.data.interfaces.IResultIterator;
import com.ixsatra.app.data.models.Accomplished;
import com.ixsatra.app.data.models.Asset;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.data.models.Model;
import com.ixsatra.app.data.stores.AccomplishedStoreFactory;
import com.ixsatra.app.services.SyncService;
import com.ixsatra.app.ui.PTPDFViewerActivity;

import io.sentry.Sentry;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

import unnamed.DeviceInfo;

/**
 * Every member is static, so the class holds no instance state; all state lives in Settings, the
 * data stores and the file system.
 */
public class Attachments {

    /**
     * The root folder holds two children: cachedDir, with one folder per model as named by
     * getModelDir, and offlineDir, whose files clearOldOfflineFiles deletes once they are a day
     * old.
     */
    private static final File attachmentsDir = new File(FAConstants.ixsaTraDir, "Attachments");
    public static final File cachedDir = new File(attachmentsDir, "Cached");
    public static final File offlineDir = new File(attachmentsDir, "Offline");

    /**
     * Both are read once when the class is initialised, so FAApplication must already provide its
     * settings and data stores before any method here is first called.
     */
    private static final Settings settings = FAApplication.getSettings();
    private static final FaDataStores dataStores = FaDataStores.getInstance();

    /**
     * Reads the accomplished records from the store chosen by the job's dirty flag, then the job's
     * asset. Each goes through getAttachmentsFor, so the result holds both attachments saved on
     * the models and any still queued for upload. The finally block closes the iterator even if a
     * lookup throws.
     */
    public static List<Attachment> getJobAttachments(Job pJob) {
        List<Attachment> result = new ArrayList<Attachment>();
        IResultIterator<Accomplished> accomplishedIterator = AccomplishedStoreFactory.createAccomplishedStore(pJob.isDirty()).getAllForJob(pJob.getUuid(), IAccomplishedDataStore.AssetInfoMode.IGNORE);
        try {
            while (accomplishedIterator.hasNext()) {
                Accomplished accomplished = accomplishedIterator.next();
                result.addAll(getAttachmentsFor(accomplished));
            }
        } finally {
            accomplishedIterator.close();
        }
        Asset asset = pJob.getAsset();
        if (asset != null) {
            result.addAll(getAttachmentsFor(asset));
        }
        return result;
    }

    /**
     * An attachment whose toJson throws is skipped without notice, so the array can be shorter
     * than the list.
     */
    public static JSONArray getAttachmentsJson(Model pItem) {
        List<Attachment> list = getAttachmentsFor(pItem);
        JSONArray result = new JSONArray();
        for (Attachment attachment : list) {
            try {
                result.put(attachment.toJson());
            } catch (JSONException ignored) {
            }
        }
        return result;
    }

    /**
     * Cached structure is like:
     * {
     * "<ModelKlass>": {
     * "<ModelUuid>": ["<JSON encoded Attachment>", ...]
     * }
     * }
     */
    private static Map<String, Map<String, List<Attachment>>> loadCachedAttachments() {
        // Reads the offline tree of queued uploads. The casts assume each class maps to a
        // JSONObject and each uuid to a JSONArray; any other shape throws ClassCastException.
        // syncAllOffline works from this snapshot, so later removals from Settings do not change
        // the returned map.
        Map<String, Map<String, List<Attachment>>> attachments = new HashMap<String, Map<String, List<Attachment>>>();
        Map<String, Object> cache = JsonUtils.toMap(getCacheRoot());
        for (String klass : cache.keySet()) {
            if (!attachments.containsKey(klass)) {
                attachments.put(klass, new HashMap<String, List<Attachment>>());
            }
            JSONObject objects = (JSONObject) cache.get(klass);
            Map<String, Object> modelAttachments = JsonUtils.toMap(objects);
            for (String uuid : modelAttachments.keySet()) {
                JSONArray attachmentsJson = (JSONArray) modelAttachments.get(uuid);
                attachments.get(klass).put(uuid, JsonUtils.<Attachment>toObjectList(Attachment.class, attachmentsJson));
            }
        }
        return attachments;
    }

    /**
     * Picks the folder name by runtime type: the job id for a Job, the asset name for an Asset,
     * and the uuid for any other model. For example, a Job whose id is J-17 maps to
     * cachedDir/J-17. downloadAll writes both asset and accomplished files into the job's folder,
     * and deleteAllFor removes that folder.
     */
    public static File getModelDir(Model item) {
        if (item == null) {
            return null; //nothing to return, model is null
        }
        String folderUuid = item instanceof Job ? ((Job) item).getJobId() : item instanceof Asset ? ((Asset) item).getName() : item.getUuid();
        File modelDir = new File(cachedDir, folderUuid);
        return modelDir;
    }

    /**
     * With useMachineName the folder is named after the job's asset, so that path needs an asset
     * on the job; a job without one throws NullPointerException on the getName call.
     */
    public static File getJobDir(Job pJob, boolean useMachineName) {
        if (pJob == null) {
            return null; //nothing to return, job is null
        }
        String folderUuid = !useMachineName ? pJob.getJobId() : pJob.getAsset().getName();
        File storageDir = new File(cachedDir, folderUuid);

        return storageDir;
    }

    /**
     * The key into the cached map. For an Accomplished item the record's uuid is appended, so one
     * attachment used by several records gets one entry per record. For example, attachment a1 on
     * record c9 gives a1c9, and a1 on an asset gives a1. isCached, removeFromJson, saveDownloaded
     * and downloadAll build the same key inline, so any change here must be made there too.
     */
    public static String getStorageKey(Attachment pAttachment, Model pItem) {
        if (pItem instanceof Accomplished) {
            return pAttachment.getUuid() + pItem.getUuid();
        }
        return pAttachment.getUuid();
    }

    /**
     * Same rule as getStorageKey, built from a raw uuid when no Attachment object is at hand.
     */
    public static String buildStorageKey(String pUuid, Model pItem) {
        return pItem instanceof Accomplished ? pUuid + pItem.getUuid() : pUuid;
    }

    /**
     * Returns the cached entry only if it parses and its exists check passes; otherwise it returns
     * null, and findAttachment then falls back to the queued uploads.
     */
    private static Attachment findInCache(String uuid, Model pItem) {
        JSONObject cache = getOfflineData();
        JSONObject attachmentJson = cache.optJSONObject(buildStorageKey(uuid, pItem));
        if (attachmentJson != null) {
            try {
                Attachment attachment = new Attachment(attachmentJson);
                return attachment.exists() ? attachment : null;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * The flat cached-attachment map keyed by storage key; callers change it and write the whole
     * object back through saveOfflineData.
     */
    public static JSONObject getOfflineData() {
        return settings.getCachedAttachments();
    }

    /**
     * Builds a unique file name for the given attachment.
     *
     * @param pAttachment the attachment
     * @return the file name for the full size attachment
     */
    public static String buildFileName(Attachment pAttachment, String pParentUuid) {
        // Any character other than an ASCII letter, digit, dot or hyphen becomes an underscore.
        // The name is then split at the last dot, and the parent and attachment uuids go before
        // the extension. For example, "site photo.jpg" with parent p1 and attachment u2 gives
        // "site_photo-p1-u2.jpg", and a name without a dot gets no extension.
        String fileName = pAttachment.getFileSafeName().replaceAll("[^a-zA-Z0-9.-]", "_");

        String namePart = fileName.contains(".") ? fileName.substring(0, fileName.lastIndexOf(".")) : fileName;
        namePart = namePart + "-" + pParentUuid + "-" + pAttachment.getUuid();

        String extPart = fileName.contains(".") ? fileName.substring(fileName.lastIndexOf(".")) : "";

        //trim the name part so the whole file name stays within 127 chars
        if (namePart.length() + extPart.length() > 127) {
            // The excess is cut from the end of the name part, so the uuid suffix is lost first.
            // For example, a 130-character name part with ".pdf" totals 134, the excess is 7, and
            // the name part shrinks to 123, giving 127. An extension longer than 127 characters on
            // its own makes the end index negative, and substring throws.
            int exceedent = namePart.length() + extPart.length() - 127;
            namePart = namePart.substring(0, namePart.length() - exceedent);
        }

        return namePart + extPart;
    }

    public static DownloadManager getDownloadManager() {
        return (DownloadManager) FAApplication.getAppContext().getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * Looks up one DownloadManager entry by id. An unknown id gives an empty cursor and false, and
     * a missing status column counts as failed. Pending, running and paused downloads also return
     * false, so only STATUS_SUCCESSFUL returns true. The finally block closes the cursor on every
     * path.
     */
    public static boolean isDownloadComplete(long id) {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(id);
        DownloadManager downloadManager = getDownloadManager();
        Cursor c = downloadManager.query(query);
        try {

        if (!c.moveToFirst()) {
            return false;
        }

        int status = CursorUtils.getIntOrDefault(c, DownloadManager.COLUMN_STATUS, DownloadManager.STATUS_FAILED);
        return status == DownloadManager.STATUS_SUCCESSFUL;
        } finally {
            c.close();
        }
    }

    /**
     * Walks every class and model list in the offline tree and returns the first entry whose uuid
     * matches, without regard to which model queued it. An entry that fails to parse is logged and
     * the scan continues. The cost is linear in the number of queued attachments.
     */
    private static Attachment findByUuid(String id) {
        Map<String, Object> cacheRoot = JsonUtils.toMap(getCacheRoot());
        for (Object attachmentsObjectWrapper : cacheRoot.values()) {
            Map<String, Object> attachmentLists = JsonUtils.toMap((JSONObject) attachmentsObjectWrapper);
            for (Object array : attachmentLists.values()) {
                List<JSONObject> items = JsonUtils.toJsonObjectList((JSONArray) array);
                for (JSONObject item : items) {
                    String uuid = item.optString("uuid");
                    if (uuid.equals(id)) {
                        try {
                            return new Attachment(item);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * The offline tree of queued uploads, grouped by class simple name and model uuid.
     */
    public static JSONObject getCacheRoot() {
        return settings.getOfflineAttachments();
    }

    /**
     * Only tests that the model's folder exists; an empty folder still counts as having local
     * files.
     */
    public static boolean hasLocalFiles(Model pItem) {
        if (pItem == null) {
            return false;
        }
        File storageDir = getModelDir(pItem);
        return (storageDir != null && storageDir.exists());
    }

    /**
     * Uses the same key rule as getStorageKey and returns true only when the entry parses and its
     * exists check passes. A null item fails the instanceof test and uses the plain uuid key;
     * deleteAllFor relies on this for asset attachments.
     */
    public static boolean isCached(Attachment pAttachment, Model pItem) {
        JSONObject attachmentJson = null;
        if (pItem instanceof Accomplished) {
            attachmentJson = getOfflineData().optJSONObject(pAttachment.getUuid() + pItem.getUuid());
        } else {
            attachmentJson = getOfflineData().optJSONObject(pAttachment.getUuid());
        }
        if (attachmentJson != null) {
            try {
                Attachment attachment = new Attachment(attachmentJson);
                return attachment.exists();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * True when any queued list in the offline tree holds an entry with this uuid.
     * removeAttachmentFully uses this to choose between dropping a queued upload and removing an
     * already synced attachment.
     */
    public static boolean isStored(Attachment pAttachment) {
        Map<String, Object> cacheRoot = JsonUtils.toMap(getCacheRoot());
        for (Object attachmentsObjectWrapper : cacheRoot.values()) {
            Map<String, Object> attachmentLists = JsonUtils.toMap((JSONObject) attachmentsObjectWrapper);
            for (Object array : attachmentLists.values()) {
                List<JSONObject> items = JsonUtils.toJsonObjectList((JSONArray) array);
                for (JSONObject item : items) {
                    String uuid = item.optString("uuid");
                    if (pAttachment.getUuid().equals(uuid)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Deletes each file in offlineDir whose last-modified time is more than a day old. The day is
     * 1000*60*60*24 = 86,400,000 ms, which fits in an int, so the product does not overflow before
     * it is widened to long. Files that fail to delete are not counted, and every exception is
     * swallowed, so the caller never sees a failure.
     */
    private static void clearOldOfflineFiles() {
        try {
            int deletedFiles = 0;
            long ONE_DAY_MILLIS = 1000 * 60 * 60 * 24;
            long now = System.currentTimeMillis();
            File folder = offlineDir;
            if (folder.exists()) {
                File[] files = folder.listFiles();
                if (files != null) {
                    for (File file : files) {
                        if (now - file.lastModified() > ONE_DAY_MILLIS) {
                            if (file.delete()) {
                                deletedFiles++;
                            }
                        }
                    }

                    if (deletedFiles > 0) {
                        LogentriesUtils.logMessage("OfflineFolder: " + deletedFiles + " files cleared");
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Does nothing if the fragment is detached or has no context. A missing file shows a not-found
     * dialog. PDFs open in the in-app viewer with the attachment and model as extras; any other
     * type goes to an external ACTION_VIEW handler. When no app can handle the type, a toast names
     * the mime type.
     */
    public static void openAttachment(Fragment fragment, final Attachment pAttachment, boolean edit, Model pModel) {
        if (fragment == null || fragment.isDetached()) {
            return;
        }
        Context context = fragment.getContext();
        if (context == null) {
            return;
        }
        try {
            // A null URI leaves the path empty, and new File("") does not exist, so such an
            // attachment ends in the not-found dialog.
            String attPath = "";
            Uri attUri = pAttachment.toUri();
            if (attUri != null) {
                attPath = attUri.getPath();
            }
            File attachmentFile = new File(attPath);

            if (!attachmentFile.exists()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(R.string.general_resource_not_found_error_msg).setTitle(R.string.general_resource_not_found_error);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            } else {
                if (pAttachment.getMimeType().equals("application/pdf")) {
                    Intent intent = new Intent(context, PTPDFViewerActivity.class);
                    intent.setData(pAttachment.toUri());
                    intent.putExtra("docName", pAttachment.getFileSafeName()).
                            putExtra("editable", edit)
                            .putExtra("attachment", pAttachment)
                            .putExtra("model", pModel);
                    // The hosting fragment receives the viewer's result in onActivityResult under
                    // request code 69, so that handler must check the same value.
                    fragment.startActivityForResult(intent, 69);
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(pAttachment.getContentUri(context), pAttachment.getMimeType());
                    // setFlags replaces any existing flags with the read grant alone; this lets
                    // the external app read the content URI without storage permission.
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    fragment.startActivity(intent);
                }
            }
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, context.getString(R.string.general_unsupported_file_msg, pAttachment.getMimeType()), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Runs the prune on a new single-thread executor and returns at once; each call creates its
     * own executor.
     */
    public static void clearOldOfflineFilesAsync() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Attachments.clearOldOfflineFiles();
            }
        });
    }

    /**
     * Records an attachment returned by the server in the cached map after an upload. The folder
     * is cachedDir/pStorageKey for an Accomplished item and the asset's name otherwise, so an item
     * that is neither throws ClassCastException at the cast. syncAllOffline passes the job id as
     * pStorageKey.
     */
    public static void saveDownloaded(Model pItem, Attachment pAttachment, String pStorageKey, String pFileCached) {
        boolean isAccomplished = pItem instanceof Accomplished;
        File modelDir = null;
        if (isAccomplished) {
            modelDir = new File(cachedDir, pStorageKey);
        } else {
            modelDir = new File(cachedDir, ((Asset) pItem).getName());
        }
        if (!modelDir.exists()) {
            modelDir.mkdirs();
        }

        JSONObject offlineData = getOfflineData();
        File fileCached = new File(pFileCached);
        // urlCached is set only when the local file's path starts with the model folder's path, so
        // a file kept elsewhere, such as in offlineDir, is saved without a cached path.
        if (fileCached.toString().startsWith(modelDir.toString())) {
            pAttachment.setUrlCached(fileCached.toString());
            if (isAccomplished) pAttachment.setCachedUuid(pAttachment.getUuid() + pItem.getUuid());
        }
        if (isAccomplished) pAttachment.setCachedUuid(pAttachment.getUuid() + pItem.getUuid());
        try {
            // The entry key follows getStorageKey: attachment uuid plus record uuid for
            // Accomplished items, and the plain uuid otherwise.
            if (pItem instanceof Accomplished) {
                offlineData.put(pAttachment.getCachedUuid(), pAttachment.toJson());
            } else {
                offlineData.put(pAttachment.getUuid(), pAttachment.toJson());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        saveOfflineData(offlineData);
    }

    /**
     * Replaces the whole stored map, so callers must pass the object read from getOfflineData with
     * their change applied; a fresh object would drop every other entry.
     */
    public static void saveOfflineData(JSONObject offlineData) {
        settings.setCachedAttachments(offlineData);
    }

    /**
     * Adds or replaces the entry under the attachment's storage key; an existing entry with the
     * same key is overwritten.
     */
    public static void storeAttachment(Attachment pAttachment, Model pItem) {
        JSONObject cache = getOfflineData();
        try {
            cache.put(getStorageKey(pAttachment, pItem), pAttachment.toJson());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        saveOfflineData(cache);
    }

    /**
     * Removes empty attachment lists before persisting.
     *
     * @param pAttachmentsMap attachments map
     */
    public static void persistOfflineData(JSONObject pAttachmentsMap) {
        // Builds a new tree that keeps only uuid lists with at least one entry and only classes
        // that still have such a list. For example, {"Asset":{"u1":[],"u2":[x]}} becomes
        // {"Asset":{"u2":[x]}}, and {"Asset":{"u1":[]}} becomes {}. It is the only place in this
        // class that writes the offline setting, so the stored tree never keeps empty lists
        // written from here.
        JSONObject newMap = new JSONObject();
        Map<String, Object> map = JsonUtils.toMap(pAttachmentsMap);
        for (String key : map.keySet()) {
            JSONObject jsonObject = (JSONObject) map.get(key);
            try {
                Map<String, Object> attachments = JsonUtils.toMap(jsonObject);
                for (String attKey : attachments.keySet()) {
                    JSONArray jsonArray = (JSONArray) attachments.get(attKey);
                    if (jsonArray.length() > 0) {
                        if (!newMap.has(key)) {
                            newMap.put(key, new JSONObject());
                        }
                        newMap.getJSONObject(key).put(attKey, jsonArray);
                    }
                }
            } catch (JSONException e) {
                CrashReporting.recordException(e);
            }
        }
        settings.setOfflineAttachments(newMap);
    }

    /**
     * Returns false at once when both flags are false. With pIsCount it returns true at the first
     * accomplished record that has any attachment; otherwise it returns true at the first image
     * mime type. Only the accomplished records are checked, not the asset. Because
     * getAttachmentsFor merges saved and queued entries, attachments that were already uploaded
     * count too.
     */
    public static boolean hasPendingAttachments(Job pJob, boolean pIsCount, boolean pIsOnlyImages) {
        if (!pIsCount && !pIsOnlyImages) return false;

        IResultIterator<Accomplished> accomplishedIterator = null;
        try {
            accomplishedIterator = AccomplishedStoreFactory.createAccomplishedStore(pJob.isDirty()).getAllForJob(pJob.getUuid(), IAccomplishedDataStore.AssetInfoMode.IGNORE);
            while (accomplishedIterator.hasNext()) {
                Accomplished accomplished = accomplishedIterator.next();
                List<Attachment> attachments = getAttachmentsFor(accomplished);
                if (attachments.size() == 0) {
                    continue;
                }
                if (pIsCount) return true;

                if (pIsOnlyImages) {
                    for (Attachment attachment : attachments) {
                        if (ImageUtils.isImageMimeType(attachment.getMimeType())) {
                            return true;
                        }
                    }
                }
            }
        } finally {
            if (accomplishedIterator != null) accomplishedIterator.close();
        }

        return false;
    }

    /**
     * Maps each requested attachment to the job's attachments with the same uuid, keeping the
     * order of pAttachments. An id first passes through SyncService.attachmentUuidMap, which
     * syncAllOffline fills with local-to-server ids, so a reference made before upload finds the
     * server copy. Unmatched entries are dropped, and duplicate uuids among the job's attachments
     * are each added.
     */
    public static List<Attachment> resolveAttachments(Job pJob, List<Attachment> pAttachments) {
        List<Attachment> jobAttachments = getJobAttachments(pJob);
        List<Attachment> result = new ArrayList<Attachment>();
        for (Attachment attachment : pAttachments) {
            String uuid = attachment.getUuid();
            if (SyncService.attachmentUuidMap.containsKey(uuid)) {
                uuid = SyncService.attachmentUuidMap.get(uuid);
            }

            for (Attachment jobAttachment : jobAttachments) {
                if (uuid != null && uuid.equals(jobAttachment.getUuid())) {
                    result.add(jobAttachment);
                }
            }
        }
        return result;
    }

    public static JSONObject uploadAttachment(String pModelUuid, Attachment pAttachment) throws Exception {
        byte[] attachmentData = null;
        // Images are shrunk to bytes before upload. When shrinking yields null or no bytes, the
        // details are logged to the cache store and null data is passed on to
        // SyncUtils.uploadAttachment.
        if (ImageUtils.isImageMimeType(pAttachment.getMimeType())) {
            attachmentData = ImageUtils.shrinkImageToBytes(pAttachment.getUrl());
            if (attachmentData == null || attachmentData.length == 0) {
                StringBuilder errorDetails = new StringBuilder();
                errorDetails.append("message: ").append("Warning uploading attachment: resizing image has failed");
                errorDetails.append(" user_uuid: ").append(settings.getUserUuidOrMobile());
                errorDetails.append(" model_uuid: ").append(pModelUuid);
                errorDetails.append(" attachment_name: ").append(pAttachment.getName());
                errorDetails.append(" attachment_uuid: ").append(pAttachment.getUuid());
                if (!StringUtils.isBlank(pAttachment.getCaption())) {
                    errorDetails.append(" attachment_caption: ").append(pAttachment.getCaption());
                }
                errorDetails.append(" mime_type: ").append(pAttachment.getMimeType());
                // lastException is a shared static field; clearing it after use stops a later
                // failure from reporting this one's exception.
                if (ImageUtils.lastException != null) {
                    errorDetails.append(" exception: ").append(ImageUtils.lastException);
                    ImageUtils.lastException = null;
                }
                FAApplication.getCacheStore().log(errorDetails.toString());
                attachmentData = null;
            }
        }

        Response<ResponseBody> uploadResponse = SyncUtils.uploadAttachment(pModelUuid, pAttachment, attachmentData);
        // Any non-success HTTP status becomes a SyncBackendOriginatedException carrying the raw
        // response text; syncAllOffline catches it separately from other errors.
        if (!uploadResponse.isSuccessful()) {
            throw new Exceptions.SyncBackendOriginatedException(uploadResponse.raw().toString());
        } else {
            // An absent body is treated as an empty JSON object. The body can be read only once,
            // and text that is not a JSON object makes the constructor throw JSONException.
            String response_body = "{}";
            if (uploadResponse.body() != null) {
                response_body = uploadResponse.body().string();
            }
            JSONObject result = new JSONObject(response_body);

            String user_uuid = FAApplication.getSettings().getUserUuidOrMobile();
            String attachment_str = pAttachment.toString();
            String response_body_str = result.toString();

            FAApplication.getCacheStore().log("message: Send attachment response: " + " user_uuid: " + user_uuid + " attachment: " + attachment_str + " response: " + response_body_str);

            return result;
        }
    }

    /**
     * Wraps the single attachment in a one-item list so it takes the same queuing path as
     * addAttachments.
     */
    public static void addAttachment(Model pItem, Attachment pAttachment) {
        List<Attachment> attachments = new ArrayList<Attachment>(1);
        attachments.add(pAttachment);
        Attachments.addAttachments(pItem, attachments);
    }

    /**
     * First drops queue entries whose models no longer exist, then counts the queued files and
     * totals their sizes. When nothing is queued it returns true without any message or event.
     * Otherwise it posts ATTACHMENT_START with the total bytes and uploads model by model. It
     * returns false if any upload failed or was rejected; discarded stale entries do not make it
     * false.
     */
    public static boolean syncAllOffline(Context pContext, AttachmentResponseHandler pHandler, String pUserName) {
        removeStaleEntries();

        int attachmentsCount = 0;
        long attachmentsTotalSize = 0;

        Map<String, Map<String, List<Attachment>>> attachments = loadCachedAttachments();
        for (String klass : attachments.keySet()) {
            Map<String, List<Attachment>> attachmentsForKlass = attachments.get(klass);
            if (attachmentsForKlass == null) {
                continue;
            }
            for (String modelUuid : attachmentsForKlass.keySet()) {
                // asList returns its argument unchanged, so this is the same list held in the
                // snapshot.
                List<Attachment> attachmentFiles = asList(attachmentsForKlass.get(modelUuid));
                attachmentsCount += attachmentFiles.size();
                for (Attachment attachment : attachmentFiles) {
                    attachmentsTotalSize += attachment.getSize();
                }
            }
        }

        if (attachmentsCount == 0) {
            return true;
        }

        Resources resources = pContext.getResources();
        pHandler.onMessage(resources.getQuantityString(R.plurals.tracker_offline_attachments, attachmentsCount, attachmentsCount));

        SyncService.SyncMessage attachmentStart = new SyncService.SyncMessage(FAConstants.SYNC_EVENT.ATTACHMENT_START, attachmentsTotalSize);
        EventBus.getDefault().post(attachmentStart);

        boolean success = true;
        for (String klass : attachments.keySet()) {
            Map<String, List<Attachment>> attachmentsForKlass = attachments.get(klass);
            if (attachmentsForKlass == null) {
                continue;
            }
            for (String modelUuid : attachmentsForKlass.keySet()) {
                Model item = null;
                // The fallback label used in progress messages when the model or its job cannot be
                // loaded.
                String jobId = "No name";
                try {
                    switch (klass) {
                        case "Accomplished":
                            item = dataStores.accomplishedStore.get(modelUuid);
                            // A missing record or a record without a job throws
                            // NullPointerException here; the catch below turns that into a null
                            // item, and every entry queued for that model is then dropped.
                            jobId = ((Accomplished) item).getJob().getJobId();
                            break;
                        case "Asset":
                            item = dataStores.assetStore.get(modelUuid);
                            jobId = ((Asset) item).getName();
                            break;
                        default:
                            CrashReporting.log(Log.WARN, Attachments.class.getSimpleName(), "Unknown attachment klass " + klass);
                            // This continue applies to the model uuid loop, so all entries queued
                            // under an unknown class stay in the tree untouched.
                            continue;
                    }
                } catch (NullPointerException npe) {
                    item = null;
                    jobId = "No name";
                }
                List<Attachment> attachmentFiles = asList(attachmentsForKlass.get(modelUuid));
                for (int i = 0; i < attachmentFiles.size(); i++) {
                    Attachment attachment = attachmentFiles.get(i);
                    if (item == null) {
                        // With no model to attach to, the entry is removed and its original file
                        // deleted, because removeOfflineEntry is called with true.
                        removeOfflineEntry(attachment, true);
                    } else {
                        // the job is no longer assigned to this user - discard
                        if (discardIfStale(item, attachment)) {
                            pHandler.onMessage(String.format(pContext.getString(R.string.tracker_offline_attachment_stale), attachment.getName()));
                            continue;
                        }

                        // The number shown is i + 1 within this model's list, so it counts stale
                        // entries that were skipped and restarts at 1 for each model.
                        pHandler.onMessage(resources.getString(R.string.tracker_offline_upload_format, i + 1, jobId));

                        try {
                            // Only a status of 1 counts as success, and a missing status throws
                            // JSONException into the generic catch. On success the server
                            // attachment is saved on the model, the old-to-new uuid pair goes into
                            // attachmentUuidMap, and the queue entry is removed with its original
                            // file. saveDownloaded then records the new attachment under the job
                            // id folder, using the local URL.
                            JSONObject response = uploadAttachment(item.getUuid(), attachment);
                            int status = response.getInt("status");
                            if (status == 1) {
                                Attachment att = new Attachment(response.getJSONObject("attachment"));
                                item.addAttachment(att);
                                dataStores.updateModel(item);
                                SyncService.attachmentUuidMap.put(attachment.getUuid(), att.getUuid());
                                removeOfflineEntry(attachment, true);
                                saveDownloaded(item, att, jobId, attachment.getUrl());
                                SyncService.SyncMessage messageSuccess = new SyncService.SyncMessage(FAConstants.SYNC_EVENT.ATTACHMENT_SUCCESS);
                                EventBus.getDefault().post(messageSuccess);
                            } else {
                                success = false;
                                Log.d(Attachments.class.getSimpleName(), "Sending attachment failed: " + response.toString());
                                pHandler.onMessage(pContext.getString(R.string.tracker_offline_attachment_error));
                                StringBuilder errorDetails = new StringBuilder();
                                errorDetails.append("Sync error uploading offline Attachments: user_uuid: ").append(settings.getUserUuidOrMobile());
                                errorDetails.append(" sync_url: ").append(settings.getSyncUrl());
                                errorDetails.append(" app_version: ").append(DeviceInfo.getAppVersion(pContext));
                                errorDetails.append(" device_model: ").append(DeviceInfo.getDeviceModel());
                                errorDetails.append(" os_version: ").append(SystemUtils.getSystemInfo());
                                errorDetails.append(" attachment: ").append(attachment.getName());
                                errorDetails.append(" attachment_uuid: ").append(attachment.getUuid());
                                errorDetails.append(" instance type: ").append(item.getClass().getName());
                                errorDetails.append(" instance uuid: ").append(item.getUuid());
                                errorDetails.append(" backend_reply: ").append(response.toString(2));
                                FAApplication.getCacheStore().log(errorDetails.toString());
                            }
                        } catch (Exceptions.SyncBackendOriginatedException backendException) {
                            success = false;
                            Sentry.captureException(backendException);
                            Log.w(Attachments.class.getSimpleName(), backendException.getMessage());
                            if (discardIfStale(item, attachment)) {
                                pHandler.onMessage(pContext.getString(R.string.tracker_offline_attachment_discarded));
                            }
                        } catch (Exception e1) {
                            success = false;
                            Sentry.captureException(e1);
                            StringBuilder errorDetails = new StringBuilder();
                            errorDetails.append("Sync error uploading offline Attachments: user_uuid: ").append(settings.getUserUuidOrMobile());
                            errorDetails.append(" sync_url: ").append(settings.getSyncUrl());
                            errorDetails.append(" app_version: ").append(DeviceInfo.getAppVersion(pContext));
                            errorDetails.append(" device_model: ").append(DeviceInfo.getDeviceModel());
                            errorDetails.append(" os_version: ").append(SystemUtils.getSystemInfo());
                            errorDetails.append(" attachment: ").append(attachment.getName());
                            errorDetails.append(" attachment_uuid: ").append(attachment.getUuid());
                            errorDetails.append(" instance type: ").append(item.getClass().getName());
                            errorDetails.append(" instance uuid: ").append(item.getUuid());
                            errorDetails.append(" exception: ").append(e1.getMessage());
                            FAApplication.getCacheStore().log(errorDetails.toString());
                            CrashReporting.recordException(e1);

                            // the job is no longer assigned to this user - discard
                            if (discardIfStale(item, attachment)) {
                                pHandler.onMessage(pContext.getString(R.string.tracker_offline_attachment_discarded));
                            }
                        }
                    }
                }
            }
        }

        // A closing blank line for the handler's message log.
        pHandler.onMessage("\n");
        return success;
    }

    /**
     * Appends to root[class][uuid], creating missing levels. The class key is the runtime simple
     * name, which must be Accomplished or Asset for syncAllOffline to upload the entries; other
     * names are skipped there with a warning. Duplicates are not checked, so adding the same
     * attachment twice queues it twice. An empty list creates an empty entry that
     * persistOfflineData drops again.
     */
    public static void addAttachments(Model pItem, List<Attachment> pAttachments) {
        String klass = pItem.getClass().getSimpleName();
        JSONObject root = getCacheRoot();

        JSONObject klassAttachments = root.optJSONObject(klass);
        if (klassAttachments == null) {
            klassAttachments = new JSONObject();
        }
        String uuid = pItem.getUuid();
        try {
            if (!klassAttachments.has(uuid)) {
                klassAttachments.put(uuid, new JSONArray());
            }
            for (Attachment att : pAttachments) {
                klassAttachments.getJSONArray(uuid).put(att.toJson());
            }
            root.put(klass, klassAttachments);
            persistOfflineData(root);
        } catch (JSONException pE) {
            CrashReporting.recordException(pE);
        }
    }

    /**
     * Because every write to the offline tree goes through persistOfflineData, which drops empty
     * lists and classes, any remaining class means at least one queued attachment.
     */
    public static boolean hasOfflineAttachments() {
        removeStaleEntries();
        JSONObject root = getCacheRoot();

        return root.length() > 0;
    }

    /**
     * For each class, removes the uuids for which ModelUtils.findModel finds no model, and
     * persists only when that class changed. objects is the JSONObject held inside root, so
     * removing from it changes root directly, and each persist writes every change made so far.
     */
    public static void removeStaleEntries() {
        JSONObject root = getCacheRoot();

        Map<String, Object> entries = JsonUtils.toMap(root);
        for (String klass : entries.keySet()) {
            boolean shouldSave = false;
            JSONObject objects = (JSONObject) entries.get(klass);
            if (objects != null) {
                Map<String, Object> attachments = JsonUtils.toMap(objects);
                for (String uuid : attachments.keySet()) {
                    Model model = ModelUtils.findModel(klass, uuid);
                    if (model == null) {
                        objects.remove(uuid);
                        shouldSave = true;
                    }
                }
            }
            if (shouldSave) {
                try {
                    root.put(klass, objects);
                    persistOfflineData(root);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Uses a substring test on paths: a source that already contains the app's internal files path
     * is left alone. Otherwise the file is copied into the offline attachments folder, the
     * attachment's url is pointed at the copy, and the source is deleted.
     */
    public static void moveToInternalStorage(Attachment attachment) {
        Context context = FAApplication.getAppContext();
        String destPath = context.getFilesDir().getAbsolutePath();
        String sourcePath = attachment.getOriginalFile().getPath();

        if (!sourcePath.contains(destPath)) {
            // Copy attachment into internal storage, then delete the original file
            String offlineFile = FileUtils.copyToOfflineAttachments(context, sourcePath);
            attachment.setUrl(offlineFile);
            FileUtils.deleteFile(sourcePath);
        }
    }

    private static void ensureRootDir() {
        if (!attachmentsDir.exists()) {
            attachmentsDir.mkdirs();
        }
    }

    /**
     * Creates the root folder first, then offlineDir; it is safe to call again once both exist.
     */
    public static void ensureOfflineDir() {
        ensureRootDir();
        if (!offlineDir.exists()) {
            offlineDir.mkdirs();
        }
    }

    /**
     * Delegates with deleteOriginalFile false, so a queued attachment's source file is kept.
     */
    public static boolean removeAttachment(Model model, Attachment attachment, boolean keepCache) {
        return removeAttachmentFully(model, attachment, keepCache, false);
    }

    /**
     * The model is reloaded so the change is applied to its latest stored state. A queued
     * attachment is only dropped from the queue. Otherwise the cached entry is removed, along with
     * its file unless keepCache is set, and, once settings are complete, the attachment is removed
     * from the model and the model is saved. The result is true if any of these steps removed
     * something.
     */
    public static boolean removeAttachmentFully(Model model, Attachment attachment, boolean keepCache, boolean deleteOriginalFile) {
        boolean removed = false;
        Model fresh = ModelUtils.reloadModel(model);
        if (isStored(attachment)) {
            removed = removeOfflineEntry(attachment, deleteOriginalFile);
        } else {
            if (isCached(attachment, fresh)) {
                removed = removeFromJson(attachment, fresh, keepCache);
            }

            if (FAApplication.isSettingsComplete()) {
                if (fresh.removeAttachment(attachment)) {
                    dataStores.updateModel(fresh);
                    removed = true;
                } else {
                    Log.e(Attachments.class.getSimpleName(), "Couldn't remove from instance this attachment: " + attachment);
                }
            }
        }

        return removed;
    }

    /**
     * Returns the array without the first entry whose uuid matches. Null arguments or no match
     * return the input unchanged, and an entry without a uuid makes getString throw, which ends
     * the scan and also returns the input.
     */
    public static JSONArray withoutAttachment(JSONArray jsonArray, Attachment attachment) {
        if (jsonArray == null || attachment == null) return jsonArray;

        try {
            List<JSONObject> jsonList = JsonUtils.toJsonObjectList(jsonArray);
            for (int i = 0; i < jsonList.size(); i++) {
                JSONObject object = jsonList.get(i);
                String uuid = object.getString("uuid");
                if (uuid.equals(attachment.getUuid())) {
                    return JsonUtils.removeAt(jsonArray, i);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonArray;
    }

    /**
     * Removes the entry under the item's storage key. With pKeepCache the result is true and the
     * file stays; otherwise the result is whether the cached file was deleted. The map is saved
     * only when an entry existed and parsed, so a parse failure leaves the stored entry in place.
     * A missing entry returns false.
     */
    private static boolean removeFromJson(Attachment attachment, Model pItem, boolean pKeepCache) {
        JSONObject json = getOfflineData();
        JSONObject attJson = (JSONObject) json.remove(pItem instanceof Accomplished ? attachment.getUuid() + pItem.getUuid() : attachment.getUuid());
        boolean deleted = false;
        if (attJson != null) {
            try {
                deleted = pKeepCache ? true : new Attachment(attJson).getCachedFile().delete();

                saveOfflineData(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return deleted;
    }

    /**
     * Clears cached entries for the item's own attachments; for a Job it also clears those of each
     * accomplished record and of the asset, and it then deletes the item's model folder. The &=
     * operator does not short-circuit, so every removal runs even after one fails. Attachments
     * that are not cached count as true, and a null item returns false.
     */
    public static boolean deleteAllFor(Model pItem) {
        if (pItem == null) return false;
        boolean deleted = true;
        List<Attachment> attachments = getAttachmentsFor(pItem);
        for (Attachment attachment : attachments) {
            deleted &= isCached(attachment, pItem) ? removeFromJson(attachment, pItem, false) : true;
        }

        if (pItem instanceof Job) {
            Job job = (Job) pItem;
            IResultIterator<Accomplished> accomplishedIter = FaDataStores.getInstance().accomplishedStore.getAllForJob(job.getUuid(), IAccomplishedDataStore.AssetInfoMode.IGNORE);
            try {
            while (accomplishedIter.hasNext()) {
                Accomplished accomplished = accomplishedIter.next();
                List<Attachment> attachmentsAccomp = getAttachmentsFor(accomplished);
                for (Attachment attachment : attachmentsAccomp) {
                    deleted &= isCached(attachment, accomplished) ? removeFromJson(attachment, accomplished, false) : true;
                }
            }
            } finally {
                accomplishedIter.close();
            }
            if (job.getAsset() != null) {
                List<Attachment> attachmentsAsset = getModelAttachments(job.getAsset());
                for (Attachment attachment : attachmentsAsset) {
                    // Passing null to isCached selects the plain uuid key, the same key
                    // removeFromJson uses for the asset.
                    deleted &= isCached(attachment, null) ? removeFromJson(attachment, job.getAsset(), false) : true;
                }
            }
        }

        // For a Job this is cachedDir/jobId, which also holds the asset and accomplished files
        // that downloadAll saved.
        FileUtils.deleteRecursively(getModelDir(pItem));
        return deleted;
    }

    /**
     * When findModel finds no model, deleteAllFor receives null and the result is false.
     */
    public static boolean deleteAllForUuid(String pKlass, String pUuid) {
        return deleteAllFor(ModelUtils.findModel(pKlass, pUuid));
    }

    /**
     * Drops the queued entry but leaves the source file on disk.
     */
    public static boolean discardOfflineEntry(Attachment pAttachment) {
        return removeOfflineEntry(pAttachment, false);
    }

    /**
     * Finds the first list in the offline tree that holds this uuid, deletes the original file if
     * asked, replaces the list with a copy without the entry and persists the tree, which drops
     * the list if it is now empty. Only that first list is changed, so an attachment queued under
     * several models needs one call per model. It returns false when no list holds the uuid.
     */
    public static boolean removeOfflineEntry(Attachment pAttachment, boolean deleteOriginalFile) {
        LogentriesUtils.logMessageWithData("deleteOfflineAttachment", "attachment_uuid: " + pAttachment.getUuid() + "attachment_name: " + pAttachment.getName());
        JSONObject root = getCacheRoot();

        Map<String, Object> entries = JsonUtils.toMap(root);
        for (Object entry : entries.values()) {
            JSONObject entriesObj = (JSONObject) entry;
            Map<String, Object> attachments = JsonUtils.toMap(entriesObj);
            for (String key : attachments.keySet()) {
                JSONArray attachmentsJson = (JSONArray) attachments.get(key);
                try {
                    boolean contains = false;
                    for (JSONObject attObj : JsonUtils.toJsonObjectList(attachmentsJson)) {
                        String uuid = attObj.optString("uuid");
                        if (pAttachment.getUuid().equals(uuid)) {
                            contains = true;
                            break;
                        }
                    }
                    if (contains) {
                        if (deleteOriginalFile && null != pAttachment.getOriginalFile()) {
                            String path = pAttachment.getOriginalFile().getPath();
                            if (StringUtils.isNotBlank(path)) {
                                File file = new File(path);
                                file.delete();
                            }
                        }
                        // entriesObj is the object held inside root, so persisting root carries
                        // the change.
                        entriesObj.put(key, withoutAttachment(attachmentsJson, pAttachment));
                        persistOfflineData(root);
                        return true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return false;
    }

    /**
     * Only Accomplished items can be stale: their job is neither assigned to the current user nor
     * lists the user as a crew member. A stale entry is dropped from the queue with its file kept;
     * any other model type always returns false.
     */
    public static boolean discardIfStale(Model pModel, Attachment pAttachment) {
        if (pModel instanceof Accomplished) {
            Job accomplishedJob = ((Accomplished) pModel).getJob();
            String thisUserBrm = FAApplication.getSettings().getUserUuidOrMobile();
            boolean isNotUserAssigned = !accomplishedJob.isCrewMemberAssigned(thisUserBrm);
            if (!accomplishedJob.isAssignedToCurrentUser() && isNotUserAssigned) {
                discardOfflineEntry(pAttachment);
                return true;
            }
        }
        return false;
    }

    /**
     * Drops the whole queued list for the model under its class simple name; a null item is
     * ignored.
     */
    public static void removeEntryFor(Model pItem) {
        if (pItem == null) return;

        String key = pItem.getClass().getSimpleName();
        removeEntry(key, pItem.getUuid());
    }

    /**
     * A missing class returns at once. After removal, persistOfflineData also drops the class if
     * it no longer has any lists.
     */
    public static void removeEntry(String pKey, String pUuid) {
        JSONObject root = getCacheRoot();
        JSONObject jsonObject = root.optJSONObject(pKey);
        if (jsonObject == null) return;

        try {
            jsonObject.remove(pUuid);
            root.put(pKey, jsonObject);
            persistOfflineData(root);
        } catch (JSONException pE) {
            pE.printStackTrace();
        }
    }

    /**
     * For a Job, downloads asset attachments that have no cached original, then accomplished
     * attachments whose cached file is missing, all into the job's folder. Each file is recorded
     * and saved right after its download, so a failure part way keeps the earlier records, and I/O
     * and JSON errors go to the caller. For any other model the attachments are gathered but
     * nothing is downloaded and 0 is returned.
     */
    public static int downloadAll(Model pItem, IOfflineAttachmentListener pCallback) throws IOException, JSONException {

        Set<Attachment> attach = new HashSet<Attachment>();
        Set<Attachment> newAttach = new HashSet<Attachment>();

        JSONObject jsonAttachment, cache = getOfflineData();

        // Get the attachments for the model (job or model)
        int count = 0;
        if (pItem instanceof Job) {
            Job job = (Job) pItem;
            Model asset = job.getAsset();
            File storageDir = null;
            int index = 1;

            if (asset != null) {
                newAttach.addAll(getModelAttachments(asset));
                // Collect the asset attachments
                Set<Attachment> attachments = new HashSet<Attachment>();
                for (Attachment att : newAttach) {
                    // Asset entries use the plain uuid key and are skipped when their original
                    // file is present; accomplished entries below use the storage key and check
                    // that the urlCached file exists.
                    if ((jsonAttachment = cache.optJSONObject(att.getUuid())) != null && new Attachment(jsonAttachment).hasOriginalFile()) {
                        continue;
                    }
                    attachments.add(att);
                }
                // The count starts with the asset files and grows by each accomplished record's
                // files, and index runs on across all of them. For example, 2 asset files followed
                // by a record with 3 report 2 and then 5, with progress steps 1 to 5.
                count = attachments.size();
                // Download the files if needed
                if (count > 0) {
                    pCallback.onStatus(MessageFormat.format(FAApplication.getAppContext().getString(R.string.job_details_offline_prepare_downloads), count));
                    // Create a storage directory for the images
                    storageDir = getModelDir(job);
                    // If the folder cannot be created, this group's downloads are skipped without
                    // error, although they remain in the count.
                    if (storageDir.exists() || storageDir.mkdirs()) {
                        for (Attachment att : attachments) {
                            pCallback.onProgress(FAApplication.getAppContext().getString(R.string.job_details_offline_downloads_progress, index, count, att.getName()), false);
                            // The asset uuid in the file name keeps this copy apart from copies of
                            // the same attachment saved for accomplished records in the same
                            // folder.
                            File outFile = FileUtils.getOrCreateFile(storageDir, buildFileName(att, asset.getUuid()), false);
                            SyncUtils.downloadAttachment(att, outFile);
                            att.setUrlCached(outFile.toString());
                            cache.put(att.getUuid(), att.toJson());
                            Attachments.saveOfflineData(cache);
                            index++;
                        }
                    }
                }
            }

            // Download job attachments
            IResultIterator<Accomplished> accomplishedIterator = AccomplishedStoreFactory.createAccomplishedStore(job.isDirty()).getAllForJob(job.getUuid(), IAccomplishedDataStore.AssetInfoMode.IGNORE);
            try {
            while (accomplishedIterator.hasNext()) {
                Model accomplished = accomplishedIterator.next();

                attach.addAll(Attachments.getModelAttachments(accomplished));
                // Collect the accomplished attachments
                Set<Attachment> attachments = new HashSet<Attachment>();
                for (Attachment att : attach) {
                    if ((jsonAttachment = cache.optJSONObject(Attachments.getStorageKey(att, accomplished))) != null && new File(jsonAttachment.optString("urlCached")).exists()) {
                        continue;
                    }
                    attachments.add(att);
                }
                count += attachments.size();
                pCallback.onStatus(MessageFormat.format(FAApplication.getAppContext().getString(R.string.job_details_offline_prepare_downloads), count));
                // Download the files if needed
                storageDir = getModelDir(job);
                if (storageDir.exists() || storageDir.mkdirs()) {
                    for (Attachment att : attachments) {
                        pCallback.onProgress(FAApplication.getAppContext().getString(R.string.job_details_offline_downloads_progress, index, count, att.getName()), false);
                        // Each file name carries the record's uuid, and each entry is stored under
                        // attachment uuid plus record uuid, matching getStorageKey for
                        // Accomplished items.
                        File outFile = FileUtils.getOrCreateFile(storageDir, buildFileName(att, accomplished.getUuid()), false);
                        SyncUtils.downloadAttachment(att, outFile);
                        att.setUrlCached(outFile.toString());
                        att.setCachedUuid(att.getUuid() + accomplished.getUuid());
                        cache.put(att.getCachedUuid(), att.toJson());
                        Attachments.saveOfflineData(cache);
                        index++;
                    }
                }
                // attach is reused across records; clearing it keeps one record's attachments from
                // being checked again under the next record's key.
                attach.clear();
            }
            } finally {
                accomplishedIterator.close();
            }
            pCallback.onStatus(FAApplication.getAppContext().getString(R.string.job_details_offline_downloads_success));
        }
        // Just get that model attachments
        else {
            newAttach.addAll(Attachments.getModelAttachments(pItem));
        }

        return count;
    }

    /**
     * The destination is the part of outFile's path from where "IxsaTra" first appears in
     * storageDir's path. Both paths must share that prefix. If storageDir has no "IxsaTra",
     * indexOf returns -1 and substring throws.
     */
    public static DownloadManager.Request buildDownloadRequest(Attachment att, String fileName, File storageDir, File outFile) {
        // Title and description appear in the system download notification; the file is saved
        // under the app's external files folder.
        DownloadManager.Request req = new DownloadManager.Request(Uri.parse(att.getUrl()));
        req.setTitle("Downloading " + att.getName());
        req.setDescription("Retrieving file from " + att.getUrl());

        // For example, a storageDir of /x/IxsaTra/Attachments/Cached/J1 gives index 3, and an
        // outFile of /x/IxsaTra/Attachments/Cached/J1/f.pdf then yields
        // IxsaTra/Attachments/Cached/J1/f.pdf as the relative folder.
        req.setDestinationInExternalFilesDir(FAApplication.getAppContext(), outFile.getAbsolutePath().substring(storageDir.toString().indexOf("IxsaTra")), fileName);
        return req;
    }

    @SuppressWarnings("unchecked")
    private static List<Attachment> getModelAttachments(Model pItem) {
        // Parses only the attachments saved on the model itself; queued uploads are added
        // separately by getAttachmentsFor.
        return JsonUtils.toObjectList(Attachment.class, pItem.getAttachments());
    }

    /**
     * A linear scan that returns the first record with the uuid, or null; the finally block closes
     * the iterator on both paths.
     */
    public static Accomplished findAccomplished(Job pJob, String pUuid) {
        IResultIterator<Accomplished> accomplishedIterator = AccomplishedStoreFactory.createAccomplishedStore(pJob.isDirty()).getAllForJob(pJob.getUuid(), IAccomplishedDataStore.AssetInfoMode.IGNORE);
        try {
        while (accomplishedIterator.hasNext()) {
            Accomplished accomplished = accomplishedIterator.next();
            if (accomplished.getUuid().equals(pUuid)) {
                return accomplished;
            }
        }
        } finally {
            accomplishedIterator.close();
        }
        return null;
    }

    /**
     * Prefers the cached entry under the item's storage key whose file exists, then falls back to
     * searching every queued upload by uuid alone.
     */
    public static Attachment findAttachment(String pUuid, Model pItem) {
        Attachment attachment = findInCache(pUuid, pItem);
        return attachment == null ? findByUuid(pUuid) : attachment;
    }

    /**
     * Returns the model's saved attachments followed by any queued for it under its class and
     * uuid. A missing class or uuid makes getJSONObject or getJSONArray throw, which is ignored,
     * so only the saved ones are returned.
     */
    public static List<Attachment> getAttachmentsFor(Model pItem) {
        List<Attachment> modelAttachments = new ArrayList<Attachment>(getModelAttachments(pItem));
        JSONObject root = getCacheRoot();
        String klass = pItem.getClass().getSimpleName();
        String uuid = pItem.getUuid();
        try {
            JSONArray array = root.getJSONObject(klass).getJSONArray(uuid);
            List<Attachment> cachedAttachments = JsonUtils.toObjectList(Attachment.class, array);
            modelAttachments.addAll(cachedAttachments);
        } catch (JSONException ignored) {
        }
        return modelAttachments;
    }

    /**
     * Returns its argument unchanged.
     */
    public static List<Attachment> asList(List<Attachment> pValue) {
        return pValue;
    }

    /**
     * downloadAll calls onStatus with file counts and a final success text, and calls onProgress
     * once per file, always passing false.
     */
    public interface IOfflineAttachmentListener {
        void onProgress(String status, boolean success);

        void onStatus(String status);
    }

    /**
     * Receives the user-facing progress and error lines from syncAllOffline, ending with a single
     * newline.
     */
    public interface AttachmentResponseHandler {
        public void onMessage(String pMessage);
    }
}
