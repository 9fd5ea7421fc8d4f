/*
 * Lets a fragment gather attachments from the camera, the video recorder, the system file picker
 * or a multi-image picker, and add them to the model held in pendingModel. Each source first
 * passes through a permission launcher where one is needed, then a capture or pick launcher. Every
 * flow ends at multiImagePickLauncher, whose result feeds processAttachments for the size check,
 * local storage and upload. The capture flows share currentFilePath, which is set when the temp
 * file is created and read back when the camera returns. Downloads enqueue a DownloadManager
 * request and register a one-shot completion receiver, tracked in downloadReceivers until it fires
 * or onDestroy runs.
 */
package com.ixsatra.app.base

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import com.ixsatra.app.FAApplication
import com.ixsatra.app.R
import com.ixsatra.app.data.db.stores.FaDataStores
import com.ixsatra.app.data.models.Accomplished
import com.ixsatra.app.data.models.Asset
import com.ixsatra.app.data.models.Job
import com.ixsatra.app.data.models.Model
import com.ixsatra.app.services.SyncService
import com.ixsatra.app.ui.AttachmentsNamingNewActivity
import com.ixsatra.app.ui.IUIInteractionProvider
import com.ixsatra.app.ui.MultipleImagesPickWizardActivity
import com.ixsatra.app.utils.Attachment
import com.ixsatra.app.utils.Attachments
import com.ixsatra.app.utils.CrashReporting
import com.ixsatra.app.utils.Entities
import com.ixsatra.app.utils.FileUtils
import com.ixsatra.app.utils.ImageUtils
import com.ixsatra.app.utils.Popup
import com.ixsatra.app.utils.SyncUtils
import com.ixsatra.app.utils.SystemUtils
import com.ixsatra.app.utils.permissions.PermissionUtilsKt
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale

/**
 * Base fragment for fragments that handle attachment operations.
 *
 * Provides:
 * - File picker from device storage via Intent.ACTION_GET_CONTENT
 * - Camera photo capture
 * - Video recording
 * - Attachment uploading via SyncService
 * - Attachment downloading and opening
 * - File size validation (100MB max)
 * - Progress dialog for downloads
 */
abstract class AttachmentsBaseFragment : BaseFragment() {

    /** Action chosen in the attachment source dialog */
    var selectedAction: Int = -1

    /** Current file path for camera capture temp file */
    var currentFilePath: String? = null
        /**
         * The setter is private, so only createImageFile and createVideoFile change the path; the
         * photo and video result launchers read it back after the camera app returns.
         */
        private set

    /** Maximum allowed file size in bytes: 100MB */
    private var maxFileSize: Long = 100L * 1024 * 1024

    /** Progress dialog shown during download operations */
    private var progressDialog: AlertDialog? = null

    /** Download-complete receivers still registered on the activity */
    private val downloadReceivers = mutableListOf<BroadcastReceiver>()

    // --- Permission launchers ---

    private val cameraPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            // The single-permission launchers are used on Q and later, where only CAMERA is
            // requested; a grant resumes the capture that asked for it.
            capturePhoto()
        } else if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
            // Reached only when the request was denied and the system will no longer show a
            // rationale, as after the user chose not to be asked again; a denial that can still be
            // explained shows nothing.
            PermissionUtilsKt.INSTANCE.showPermissionDeniedDialog(requireContext()) {}
        }
    }

    /**
     * Same flow as cameraPermissionLauncher, but a grant resumes video capture instead of photo
     * capture.
     */
    private val videoCameraPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            captureVideo()
        } else if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
            PermissionUtilsKt.INSTANCE.showPermissionDeniedDialog(requireContext()) {}
        }
    }

    /**
     * Used before Q, where CAMERA and READ_EXTERNAL_STORAGE are requested together.
     */
    private val cameraStoragePermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        val cameraGranted = permissions[Manifest.permission.CAMERA] == true
        // A permission missing from the result map counts as not granted, because the lookup
        // yields null, which is not equal to true.
        val storageGranted = permissions[Manifest.permission.READ_EXTERNAL_STORAGE] == true
        // Both must be granted; granting only one falls through to the denial branch.
        if (cameraGranted && storageGranted) {
            capturePhoto()
        } else if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA) ||
            !shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)
        ) {
            // The dialog appears if either permission can no longer show a rationale, even when
            // the other one still could.
            PermissionUtilsKt.INSTANCE.showPermissionDeniedDialog(requireContext()) {}
        }
    }

    /**
     * The pre-Q camera and storage pair for video, mirroring cameraStoragePermissionLauncher.
     */
    private val videoPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        val cameraGranted = permissions[Manifest.permission.CAMERA] == true
        val storageGranted = permissions[Manifest.permission.READ_EXTERNAL_STORAGE] == true
        if (cameraGranted && storageGranted) {
            captureVideo()
        } else if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA) ||
            !shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)
        ) {
            PermissionUtilsKt.INSTANCE.showPermissionDeniedDialog(requireContext()) {}
        }
    }

    /**
     * Storage permission for the file picker; on Q and later requestFilePickerPermission skips
     * this request.
     */
    private val storagePermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            startFilePicker()
        } else if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            PermissionUtilsKt.INSTANCE.showPermissionDeniedDialog(requireContext()) {}
        }
    }

    // --- Activity result launchers ---

    /** Result launcher for multi-image picker activity */
    private val multiImagePickLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK && result.data != null) {
            // The naming screen and the multi-image wizard both return their files as Attachment
            // parcelables under this key; a missing extra gives null, which processAttachments
            // treats as nothing to do.
            val attachments = result.data!!.getParcelableArrayListExtra<Attachment>("attachments")
            // The target model is read from the companion pendingModel when the result arrives, so
            // the caller must set it before starting any source flow; if it is null, nothing is
            // added.
            processAttachments(pendingModel, buildUploadIntent(), attachments)
        }
    }

    /** Result launcher for file-pick (GET_CONTENT) */
    private val filePickLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // The picked content URI is copied into the offline directory under its display name,
            // so the rest of the flow can work with a plain file path.
            val uri = result.data?.getData()
            // The offline directory must exist before the destination file inside it is written.
            Attachments.ensureOfflineDir()
            val ctx = context ?: activity ?: FAApplication.getAppContext()
            // File(it).name keeps only the last path segment of the provider-supplied name, so
            // a/b.pdf becomes b.pdf and the copy stays inside offlineDir.
            val displayName = FileUtils.getDisplayName(ctx, uri)?.let { File(it).name }
            // Dot names are rejected because they would resolve to the offline directory or its
            // parent rather than to a file; a null name also ends the flow without a message.
            if (displayName == null || displayName == "." || displayName == "..") return@registerForActivityResult
            // Two picked files with the same display name map to the same destination path.
            val destFile = File(Attachments.offlineDir, displayName)
            FileUtils.copyUriToFile(ctx, uri, destFile)
            val path = destFile.path
            // A picked file goes to the naming screen just like a camera capture, and its result
            // comes back through multiImagePickLauncher.
            val intent = Intent(activity, AttachmentsNamingNewActivity::class.java)
            intent.putStringArrayListExtra("file_paths", ArrayList(listOf(path)))
            multiImagePickLauncher.launch(intent)
        }
    }

    /** Result launcher for camera photo capture */
    private val photoCaptureLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK && currentFilePath != null) {
            // currentFilePath was set by createImageFile before the camera was launched, and the
            // camera wrote to the FileProvider URI of that same file.
            val filePath = currentFilePath
            // This file URI is used only inside the app, to fix rotation and to supply uri.path to
            // the naming screen; the camera received a FileProvider content URI instead.
            val uri = if (filePath != null) Uri.fromFile(File(filePath)) else null
            if (uri != null) {
                // Rotation is fixed on the captured file before it is named and uploaded.
                ImageUtils.fixImageRotation(activity, uri)

                FAApplication.handleDeepLink(null)

                // Pass the captured URI to the naming screen via extras
                val intent = Intent(activity, AttachmentsNamingNewActivity::class.java)
                // uri.path is the same absolute path as currentFilePath; it is wrapped in a
                // one-element list because the naming screen takes a list of paths.
                intent.putStringArrayListExtra("file_paths", ArrayList(listOf(uri.path)))
                multiImagePickLauncher.launch(intent)
            } else {
                Toast.makeText(activity, getString(R.string.dialog_message_item_deleted), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /** Result launcher for video recording */
    private val videoCaptureLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK && currentFilePath != null) {
            // The !! holds because the enclosing condition already checked currentFilePath for
            // null.
            val videoFile = File(currentFilePath!!)
            // If the recorder returns OK but no file exists, the result is dropped without a
            // message.
            if (videoFile.exists()) {
                // The path sent to the naming screen comes from the File returned by
                // fixVideoExtension rather than from videoFile.
                val uri = Uri.fromFile(FileUtils.fixVideoExtension(videoFile))
                if (uri != null) {
                    FAApplication.handleDeepLink(null)
                    val intent = Intent(activity, AttachmentsNamingNewActivity::class.java)
                    intent.putStringArrayListExtra("file_paths", ArrayList(listOf(uri.path)))
                    multiImagePickLauncher.launch(intent)
                } else {
                    showMessage(R.string.dialog_message_item_deleted)
                }
            }
        }
    }

    // --- Overridable hooks ---

    /**
     * Called after a download-complete broadcast has been handled.
     */
    open fun onAttachmentDownloaded() {}

    // --- Launch helpers ---

    /**
     * Launches the file picker, requesting READ_EXTERNAL_STORAGE on pre-Q devices.
     */
    private fun requestFilePickerPermission() {
        // Returns early while detached, so neither the launchers nor the context below are used
        // without an activity.
        if (activity == null) return
        // From Q on, ACTION_GET_CONTENT is launched without asking for storage access; earlier
        // versions request READ_EXTERNAL_STORAGE first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startFilePicker()
        } else {
            // On a grant the callback starts the picker; storagePermissionLauncher also starts it
            // when it receives a granted result.
            PermissionUtilsKt.INSTANCE.requestPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE, storagePermissionLauncher) { granted ->
                if (granted) startFilePicker()
            }
        }
    }

    /**
     * Creates a temp JPEG file for camera photo capture.
     */
    @Throws(IOException::class)
    private fun createImageFile(): File? {
        // Returning null while detached makes capturePhoto skip the launch.
        if (activity == null) return null
        // The timestamp gives a readable prefix, and createTempFile adds its own unique part, so
        // two captures within the same second still get distinct files.
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val prefix = "JPEG_${timeStamp}_"
        // This is the app-specific external pictures directory; if it is null, createTempFile
        // falls back to the default temp directory.
        val storageDir = activity?.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        val image = File.createTempFile(prefix, ".jpg", storageDir)
        // Recorded so that photoCaptureLauncher can find the file after the camera app returns.
        currentFilePath = image.absolutePath
        return image
    }

    /**
     * Creates a temp MP4 file for video recording.
     */
    @Throws(IOException::class)
    private fun createVideoFile(): File {
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val prefix = "VID_${timeStamp}_"
        // Falls back from activity to context to the application context, so unlike
        // createImageFile this one still creates a file when the fragment is detached.
        val ctx = activity ?: context ?: FAApplication.getAppContext()
        val storageDir = ctx.getExternalFilesDir(Environment.DIRECTORY_MOVIES)
        val video = File.createTempFile(prefix, ".mp4", storageDir)
        // Read back by videoCaptureLauncher once recording finishes.
        currentFilePath = video.absolutePath
        return video
    }

    /**
     * Builds the intent for SyncService to upload an attachment.
     */
    private fun buildUploadIntent(): Intent {
        // Carries the action, the name and the target model for SyncService; processAttachments
        // adds the attachments list before starting the service.
        val intent = Intent(activity, SyncService::class.java)
        intent.action = "com.ixsatra.app.ACTION_UPLOAD_ATTACHMENT"
        intent.putExtra("name", getDefaultUploadName())
        // pendingModel is read when the picker result arrives, not when the source dialog was
        // shown.
        intent.putExtra("model", pendingModel)
        return intent
    }

    /**
     * Returns the default upload name put into the upload intent.
     */
    private fun getDefaultUploadName(): String = ""

    /**
     * Launches the system file picker.
     */
    private fun startFilePicker() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        // CATEGORY_OPENABLE limits results to content that can be opened as a stream, which the
        // later copy into the offline directory relies on.
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        // Any MIME type is accepted; size is checked later, in processAttachments.
        intent.setType("*/*")
        filePickLauncher.launch(intent)
    }

    /**
     * Launches the custom multi-image picker activity.
     */
    private fun launchMultiImagePicker() {
        // The wizard returns its result under the same attachments extra as the naming screen, so
        // both share multiImagePickLauncher.
        val intent = Intent(activity, MultipleImagesPickWizardActivity::class.java)
        multiImagePickLauncher.launch(intent)
    }

    /**
     * Validates and uploads a list of newly selected attachments.
     * Attachments exceeding [maxFileSize] are skipped with a count toast.
     */
    private fun processAttachments(
        reference: Model?,
        uploadIntent: Intent?,
        attachments: List<Attachment>?
    ) {
        // Any null argument ends the call without a message.
        if (reference == null || uploadIntent == null || attachments == null) return

        val validAttachments = mutableListOf<Attachment>()
        val oversized = mutableListOf<Attachment>()

        for (attachment in attachments) {
            // The original file is measured before anything moves it, and only a length strictly
            // above maxFileSize rejects it: 104,857,601 bytes is rejected, while exactly
            // 104,857,600 passes.
            if (attachment.originalFile.length() > maxFileSize) {
                oversized.add(attachment)
            } else {
                // Only accepted files are moved to internal storage; oversized ones are left where
                // they are.
                Attachments.moveToInternalStorage(attachment)
                validAttachments.add(attachment)
            }
        }

        if (oversized.size > 0) {
            // The oversized count only selects the plural form; no format arguments are passed to
            // the string.
            val msg = resources.getQuantityString(R.plurals.format_max_size_reached, oversized.size)
            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
        }

        if (validAttachments.size > 0) {
            // Attachments are recorded on the model and the UI is refreshed even when offline, so
            // they exist locally before any upload.
            Attachments.addAttachments(reference, validAttachments)
            onDataChanged()
            // Without a network the upload service is not started from here.
            if (SystemUtils.isNetworkConnected()) {
                // The list is copied into an ArrayList because putParcelableArrayListExtra
                // requires that type.
                uploadIntent.putParcelableArrayListExtra("attachments", java.util.ArrayList(validAttachments))
                SyncUtils.startIntentService(context, uploadIntent)
            }
        }
    }

    // --- Camera / video capture ---

    /**
     * Requests CAMERA + READ_EXTERNAL_STORAGE (pre-Q) then launches camera capture.
     */
    private fun requestCameraPermission() {
        // On Q and later only CAMERA is requested; before Q, storage read access is requested
        // along with it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            PermissionUtilsKt.INSTANCE.requestPermission(context, Manifest.permission.CAMERA, cameraPermissionLauncher) { granted ->
                if (granted) capturePhoto()
            }
        } else {
            // Both permissions go to cameraStoragePermissionLauncher, whose handler requires both
            // to be granted.
            val permissions = arrayOf(
                Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE
            )
            PermissionUtilsKt.INSTANCE.requestPermissions(context, permissions, cameraStoragePermissionLauncher) { granted ->
                if (granted) capturePhoto()
            }
        }
    }

    /**
     * Launches the device camera for photo capture.
     */
    private fun capturePhoto() {
        // Shadows the property with a non-null local and returns while detached.
        val activity = activity ?: return

        // Checked before the temp file is created, so a device without a camera leaves no empty
        // file behind.
        if (!SystemUtils.hasCameraFeature()) {
            Popup(R.array.dialog_message_take_photo_error).broadcast()
            return
        }

        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        var photoFile: File? = null
        try {
            // An IOException is recorded and reported, and photoFile stays null, so nothing is
            // launched.
            photoFile = createImageFile()
        } catch (ex: IOException) {
            CrashReporting.recordException(ex)
            Popup(R.array.dialog_message_take_photo_error).broadcast()
        }

        if (photoFile != null) {
            // The camera app writes through a FileProvider content URI for the temp file; the
            // authority string must match a provider the app declares.
            val photoURI = FileProvider.getUriForFile(
                activity,
                "com.ixsatra.app.provider",
                photoFile
            )
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
            // The capture result carries no file, so photoCaptureLauncher finds the image through
            // currentFilePath.
            photoCaptureLauncher.launch(takePictureIntent)
        }
    }

    /**
     * Launches the device camera for video capture.
     */
    private fun captureVideo() {
        // Unlike capturePhoto, the camera check runs before the detached check, so a detached
        // fragment on a device without a camera still broadcasts the error popup.
        if (!SystemUtils.hasCameraFeature()) {
            Popup(R.array.dialog_message_take_video_error).broadcast()
            return
        }
        val activity = activity ?: return

        val takeVideoIntent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
        // Continues only if some app handles ACTION_VIDEO_CAPTURE; otherwise the call returns
        // without a message.
        if (takeVideoIntent.resolveActivity(activity.packageManager) != null) {
            var videoFile: File? = null
            try {
                videoFile = createVideoFile()
            } catch (ex: IOException) {
                CrashReporting.recordException(ex)
                Popup(R.array.dialog_message_take_video_error).broadcast()
            }

            // A failed file creation leaves videoFile null and skips the launch.
            if (videoFile != null) {
                val videoURI = FileProvider.getUriForFile(
                    activity,
                    "com.ixsatra.app.provider",
                    videoFile
                )
                takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, videoURI)
                // videoCaptureLauncher reads currentFilePath, which createVideoFile has just set.
                videoCaptureLauncher.launch(takeVideoIntent)
            }
        }
    }

    /**
     * Requests CAMERA + READ_EXTERNAL_STORAGE (pre-Q) then launches video capture.
     */
    private fun requestVideoPermission() {
        // Same version split as requestCameraPermission, but it uses the video launchers and
        // resumes captureVideo.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            PermissionUtilsKt.INSTANCE.requestPermission(context, Manifest.permission.CAMERA, videoCameraPermissionLauncher) { granted ->
                if (granted) captureVideo()
            }
        } else {
            val permissions = arrayOf(
                Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE
            )
            PermissionUtilsKt.INSTANCE.requestPermissions(context, permissions, videoPermissionLauncher) { granted ->
                if (granted) captureVideo()
            }
        }
    }

    // --- Source picker dialog ---

    /**
     * Shows a list dialog for choosing the attachment source: gallery, file, photo, or video.
     */
    protected fun showAttachmentSourceDialog() {
        // Nothing is shown while detached.
        if (activity == null) return

        // labels and actions are parallel lists: the tapped index selects both the label and the
        // action code at the same position.
        val labels = mutableListOf<String>()
        val actions = mutableListOf<Int>()

        // Camera entries are added only when the device reports some camera. With a camera the
        // codes are [0, 4, 1, 2]; without one they are [1, 2], so index 0 then means action 1.
        if (activity != null && activity!!.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            labels.add(getString(R.string.dialog_message_capture_photo))
            actions.add(0)
            labels.add(getString(R.string.dialog_message_capture_video))
            actions.add(4)
        }

        // Action 1 opens MultipleImagesPickWizardActivity and action 2 opens the system file
        // picker, whatever the label text paired with each.
        labels.add(getString(R.string.dialog_message_select_file_manager))
        actions.add(1)
        labels.add(getString(R.string.dialog_message_take_photo))
        actions.add(2)

        val builder = AlertDialog.Builder(activity)
        // No item is preselected (-1), and tapping an item both runs its action and dismisses the
        // dialog.
        builder.setSingleChoiceItems(labels.toTypedArray(), -1) { dialog, which ->
            selectedAction = actions[which]
            when (selectedAction) {
                0 -> requestCameraPermission()
                1 -> launchMultiImagePicker()
                2 -> requestFilePickerPermission()
                // Code 3 makes the same file-picker request inside a try that records any
                // exception and shows a format toast.
                3 -> {
                    try {
                        requestFilePickerPermission()
                    } catch (ex: Exception) {
                        CrashReporting.recordException(ex)
                        if (activity != null) {
                            Toast.makeText(activity, R.string.error_video_seleccionado_formato, Toast.LENGTH_SHORT).show()
                        }
                    }
                }
                4 -> requestVideoPermission()
            }
            // Permission requests and launches are asynchronous, so they continue after the dialog
            // is dismissed.
            dialog.dismiss()
        }

        val dialog = builder.create()
        dialog.show()
    }

    // --- Download / open attachment ---

    /**
     * Downloads an attachment and opens it.
     * Shows a progress dialog while downloading. Uses DownloadManager to save the file
     * in the job's attachment directory, then opens it via Attachments.openAttachment().
     */
    fun downloadAttachment(
        attachment: Attachment,
        relatedModel: Job?,
        model: Model?,
        uiInteractionProvider: IUIInteractionProvider
    ) {
        // The job and the model are both needed for the directory and the file name, so either
        // being null ends the call silently.
        if (relatedModel == null || model == null) return

        // A locally stored copy is looked up first, by attachment UUID within the model.
        val cachedAttachment = Attachments.findAttachment(attachment.uuid, model)
        // The delete option passed to openAttachment is allowed when the job belongs to the
        // current user or the model's type grants UPDATE permission.
        val canDelete = relatedModel.isOwnedByCurrentUser() ||
            Entities.getInstance().hasPermission(model.getTypeName(), Entities.Permissions.UPDATE, false)

        if (cachedAttachment != null) {
            // Already downloaded — open directly
            Attachments.openAttachment(this, cachedAttachment, canDelete, model)
        } else if (SystemUtils.isNetworkConnected()) {
            // Not cached — download first
            showProgressDialog()

            // Downloads go into the job's model directory, which is created when missing.
            val mediaDir = Attachments.getModelDir(relatedModel)
            if (!mediaDir.exists()) mediaDir.mkdirs()

            // The file name is built from the attachment and the model UUID, and the same name is
            // passed to the download request.
            val fileUuidName = Attachments.buildFileName(attachment, model.getUuid())
            val outputFile = FileUtils.getOrCreateFile(mediaDir, fileUuidName, false)

            // DownloadManager broadcasts DOWNLOAD_COMPLETE for every download it finishes, which
            // is why the receiver filters by id.
            val intentFilter = IntentFilter("android.intent.action.DOWNLOAD_COMPLETE")
            // Starts at -1 and is replaced by the enqueued id before the receiver is registered,
            // so onReceive always compares against the real id.
            var enqueuedId = -1L

            val onCompleteReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    // Broadcasts for other downloads are ignored.
                    val downloadedId = intent.getLongExtra("extra_download_id", 0L)
                    if (downloadedId != enqueuedId) return
                    // The dialog is dismissed for both successful and failed completions.
                    dismissProgressDialog()

                    // Only a successful download is recorded and opened; a failed one just closes
                    // the dialog.
                    if (Attachments.isDownloadComplete(downloadedId)) {
                        // The cached URL points at the local output file.
                        attachment.setUrlCached(outputFile.toString())
                        // For Accomplished models the cached UUID appends the model UUID to the
                        // attachment UUID, so attachment a1 on record m9 becomes a1m9; other
                        // models use the attachment UUID alone.
                        val cachedUuid = if (model is Accomplished) {
                            attachment.uuid + model.uuid
                        } else {
                            attachment.uuid
                        }
                        attachment.setCachedUuid(cachedUuid)
                        // The attachment is stored against the model before it is opened.
                        Attachments.storeAttachment(attachment, model)
                        Attachments.openAttachment(this@AttachmentsBaseFragment, attachment, canDelete, model)
                    }
                    // The receiver removes itself after the broadcast for its own download, so each
                    // receiver handles one completion. onAttachmentDownloaded runs whether or not
                    // that download completed.
                    context.unregisterReceiver(this)
                    // Dropped from the tracking list so that onDestroy does not unregister it a
                    // second time.
                    downloadReceivers.remove(this)
                    onAttachmentDownloaded()
                }
            }

            val downloadRequest = Attachments.buildDownloadRequest(attachment, fileUuidName, outputFile, mediaDir)
            // enqueue returns the download id that onReceive matches against the broadcast extra.
            enqueuedId = Attachments.getDownloadManager().enqueue(downloadRequest)

            // Registered on the activity. onReceive unregisters it through the Context it is
            // given, and onDestroy unregisters any that are still waiting.
            activity?.let {
                // Registration happens only while attached; when detached, the download still runs
                // but its completion is not handled here.
                it.registerReceiver(onCompleteReceiver, intentFilter)
                downloadReceivers.add(onCompleteReceiver)
            }
        } else {
            // With no cached copy and no network, the caller's UI provider reports the missing
            // connection.
            uiInteractionProvider.showMessage(R.array.no_connection)
        }
    }

    /**
     * Shows the download progress dialog.
     */
    fun showProgressDialog() {
        // Each call creates a new dialog and replaces the stored reference, so
        // dismissProgressDialog closes only the latest one.
        val builder = AlertDialog.Builder(activity)
        // The layout is inflated without a parent, and the dialog supplies the container.
        builder.setView(layoutInflater.inflate(R.layout.progress_dialog_schedule_creation, null))
        progressDialog = builder.create()
        progressDialog?.show()
    }

    /**
     * Unregisters receivers still waiting on downloads, so they do not stay registered on the
     * activity after the fragment is gone.
     */
    override fun onDestroy() {
        for (receiver in downloadReceivers) {
            // If the activity is already null, the receivers are dropped from the list without
            // being unregistered.
            activity?.unregisterReceiver(receiver)
        }
        downloadReceivers.clear()
        super.onDestroy()
    }

    /**
     * Dismisses the download progress dialog.
     */
    fun dismissProgressDialog() {
        // While the activity is finishing, the dialog is neither dismissed nor cleared.
        if (activity != null && activity!!.isFinishing) return
        progressDialog?.dismiss()
        // Clearing the reference lets a later showProgressDialog start fresh.
        progressDialog = null
    }

    // --- Edited attachment handling ---

    /**
     * Handles an edited attachment returned with request code 69:
     * replaces the stored attachment and triggers its re-upload.
     */
    fun handleEditedAttachment(data: Intent?) {
        // The result must carry both the model and the attachment; a missing one ends the call.
        if (data == null) return

        val reference = data.getParcelableExtra<Model>("model") ?: return
        val attachment = data.getParcelableExtra<Attachment>("attachment") ?: return

        // Assets and Accomplished records are reloaded from their stores by UUID, so the stored
        // state is edited; other models use the parceled copy as received.
        val updatedReference = when (reference) {
            is Asset -> FaDataStores.getInstance().assetStore.get(reference.uuid)
            is Accomplished -> FaDataStores.getInstance().accomplishedStore.get(reference.uuid)
            else -> reference
        }

        // Swap in the UUID recorded by SyncService for this attachment, if any
        val attachmentUuid = attachment.uuid
        // attachmentUuidMap maps a local UUID to one recorded by SyncService; when an entry
        // exists, the attachment is removed under its old UUID, takes the new one, and the map
        // entry is consumed.
        val serverUuid = SyncService.attachmentUuidMap[attachmentUuid]
        if (serverUuid != null) {
            Attachments.removeAttachment(updatedReference, attachment, true)
            attachment.setUuid(serverUuid)
            SyncService.attachmentUuidMap.remove(attachmentUuid)
        }

        // This removal uses the current UUID, which after a swap is the one from the map.
        Attachments.removeAttachment(updatedReference, attachment, true)

        // cache_dir serves both as the single upload path and as the file location of the new
        // attachment.
        val cacheDir = data.getStringExtra("cache_dir") ?: ""
        val paths = arrayListOf(cacheDir)

        val docName = data.getStringExtra("docName") ?: ""
        // A new Attachment is built from the returned document name, the old caption and the
        // edited file, and it takes the place of the removed one.
        val newAttachment = Attachment(docName, attachment.caption, cacheDir)
        val attachments = arrayListOf(newAttachment)

        // The upload name depends on the model type: the asset's name, the accomplished task's
        // name, or the job id.
        val name = when (updatedReference) {
            is Asset -> updatedReference.getName()
            is Accomplished -> updatedReference.task.getName()
            is Job -> updatedReference.getJobId()
            else -> ""
        }

        // Unlike buildUploadIntent, this intent also carries the file path list and flags marking
        // the upload as an update of an existing file.
        val uploadIntent = Intent(activity, SyncService::class.java).apply {
            action = "com.ixsatra.app.ACTION_UPLOAD_ATTACHMENT"
        }
            .putStringArrayListExtra("file_paths", paths)
            .putExtra("name", name)
            .putExtra("model", updatedReference)
            .putExtra("updatingFile", true)
            .putExtra("DIALOG_MODE", "UPLOADING_ATTACHMENT")

        // Goes through the same size check, storage move and upload as newly picked files.
        processAttachments(updatedReference, uploadIntent, attachments)
    }

    // --- Activity result ---

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Non-OK results are ignored before the request code is checked, so non-OK results for
        // other codes never reach the superclass.
        if (resultCode != Activity.RESULT_OK) return
        // Request code 69 marks the edited-attachment result; every other code goes to the
        // superclass.
        if (requestCode != 69) {
            super.onActivityResult(requestCode, resultCode, data)
            return
        }

        // The re-upload happens only when both alert_positive_action and edited are true, and a
        // missing extra counts as false.
        val shouldUpload = data?.getBooleanExtra("alert_positive_action", false) ?: false
        val hasEdits = data?.getBooleanExtra("edited", false) ?: false
        if (shouldUpload && hasEdits) {
            handleEditedAttachment(data)
        }
    }

    /**
     * pendingModel lives in the companion, so every instance of every subclass shares it for as
     * long as the process runs, including across fragment recreation.
     */
    companion object {
        /** Reference model that picked attachments are added to */
        var pendingModel: Model? = null
    }
}
