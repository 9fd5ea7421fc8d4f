/*
 * Provides the abstract base fragment that builds its screen from a list of cells, keeps its
 * intent and menu receivers in step with the hosting activity, and runs the attachment capture,
 * import and upload flows. On each resume refreshIfNeeded re-registers receivers, flushes queued
 * intents after 200 ms and calls refreshCells. refreshCells replaces the CellGenerator and wraps a
 * CellYielder in a Generator iterator, which a ProgressiveCellList posted to the main thread reads
 * from. Attachment flows pass from a choice dialog through runtime permission launchers to a
 * camera, file picker or multi-image activity, then through a naming activity to uploadAttachments
 * and SyncService. The current model sits in a static field shared by every instance and is
 * re-read from the data stores on each get.
 */
package com.ixsatra.app.ui.foundation;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import com.ixsatra.app.Actions;
import com.ixsatra.app.AnalyticSingleton;
import com.ixsatra.app.FAApplication;
import com.ixsatra.app.R;
import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.data.models.Accomplished;
import com.ixsatra.app.data.models.Asset;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.data.models.Location;
import com.ixsatra.app.data.models.Model;
import com.ixsatra.app.intents.FAINTENT;
import com.ixsatra.app.intents.FAReceiver;
import com.ixsatra.app.services.SyncService;
import com.ixsatra.app.ui.AssetFragment;
import com.ixsatra.app.ui.AssetJobDetailsFragment;
import com.ixsatra.app.ui.AttachmentsNamingNewActivity;
import com.ixsatra.app.ui.JobTaskFragment;
import com.ixsatra.app.ui.MultipleImagesPickWizardActivity;
import com.ixsatra.app.ui.PTPDFViewerActivity;
import com.ixsatra.app.ui.foundation.cell.Cell;
import com.ixsatra.app.utils.Attachment;
import com.ixsatra.app.utils.Attachments;
import com.ixsatra.app.utils.AutoSaveContainer;
import com.ixsatra.app.utils.CrashReporting;
import com.ixsatra.app.utils.FileUtils;
import com.ixsatra.app.utils.ImageUtils;
import com.ixsatra.app.utils.InstanceReceiver;
import com.ixsatra.app.utils.LogentriesUtils;
import com.ixsatra.app.utils.Popup;
import com.ixsatra.app.utils.Settings;
import com.ixsatra.app.utils.StringUtils;
import com.ixsatra.app.utils.SystemUtils;
import com.ixsatra.app.utils.permissions.PermissionUtilsKt;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import me.dm7.barcodescanner.zxing.sample.ScannerActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import androidx.activity.result.ActivityResultLauncher;
import unnamed.CellBuildException;
import unnamed.ClosableIterator;
import unnamed.Generator;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions;
import androidx.activity.result.contract.ActivityResultContracts.RequestPermission;
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult;
import kotlin.Unit;
import unnamed.YieldSource;
import unnamed.Yielder;

public abstract class FAFragment extends DialogFragment {

    /**
     * Log tag, used only by onActivityResult here.
     */
    private static final String TAG = FAFragment.class.getSimpleName();
    /**
     * Static, so one value is shared by every FAFragment instance; setCurrentModel writes it and
     * getCurrentModel replaces it with a fresh copy from the stores on each call.
     */
    private static Model currentModel;

    /**
     * Singleton stores, used by onActivityResult to reload the edited model before its attachment
     * is replaced.
     */
    public final FaDataStores dataStores = FaDataStores.getInstance();
    /**
     * Absolute path of the last temp file made by createImageFile or createVideoFile; the camera
     * writes into it and onImageCaptured or onVideoCaptured reads it back, so it is saved under
     * "current_photo_path" in case the fragment is recreated while the camera is in front.
     */
    String currentPhotoPath;

    /**
     * Holds the active search text; the constructor also makes it the autoSaveContainer, so it is
     * saved and restored with the instance state unless a subclass installs another container.
     */
    protected final TransientState transientState = new TransientState();
    /**
     * Shared by the three show methods: showProgress and showCancellableProgress build a new
     * dialog on each call, while showSearchProgress reuses the existing one and its message.
     */
    protected ProgressDialog progressDialog;
    /**
     * Only unregistered here, from the cancel listener and from onDestroy; both ignore the
     * IllegalArgumentException thrown when it is not registered.
     */
    protected BroadcastReceiver receiver;
    protected Settings settings;
    /**
     * Download manager id removed when the cancellable progress dialog is cancelled.
     */
    protected long downloadId;

    /**
     * One registration per intent class: a second registerIntent for the same class replaces the
     * first. Entries become active only when reregisterAll calls register, and onPause deactivates
     * them all.
     */
    private Hashtable<Class<? extends FAINTENT>, FAINTENT.FaIntentRegistration<? extends FAINTENT>> intentRegistrations;
    /**
     * Receivers for menu actions, keyed by the menu item's intent class; registerMenuReceivers
     * turns each into an activity target plus an intent registration.
     */
    private Hashtable<Class<? extends FAINTENT>, FAReceiver<? extends FAINTENT>> menuReceivers;
    /**
     * Created empty in onCreate; reregisterAll registers and onPause unregisters only the entries
     * that return an IntentFilter.
     */
    private List<InstanceReceiver> instanceReceivers;
    /**
     * False until the first refreshCells; every later refresh first calls onRefreshLayout and
     * saveEditors.
     */
    private boolean hasRendered;
    private AutoSaveContainer autoSaveContainer;
    /**
     * Generator of the current cell run; refreshCells closes and replaces it, and onStop closes it
     * and sets it to null.
     */
    private CellGenerator cellGenerator;
    /**
     * Never null after onCreate; it is saved under "FRAGMENT_ARG", so writes made through
     * putAccomplishedArg outlive recreation.
     */
    private Bundle args;
    /**
     * Set on pause and on a sync or mass-download success event; refreshIfNeeded calls
     * onSyncResumed when it is set and then clears it.
     */
    private boolean needsRefresh;
    /**
     * Starts as the configuration width in dp from onCreate. onViewCreated then sets it to 0 for a
     * phone's left container, or to view.getWidth(), which is in pixels. Zero marks the compact
     * layout.
     */
    private int screenWidthDp;
    /**
     * Created on the first queueIntent and dropped by refreshIfNeeded once its contents are
     * scheduled for broadcast.
     */
    private List<FAINTENT> pendingIntents;
    /**
     * Start object for the next refreshCells only; that call takes it and resets the field to
     * null.
     */
    private Object pendingData;

    /**
     * Constructor.
     */
    public FAFragment() {
        intentRegistrations = new Hashtable<>();
        menuReceivers = new Hashtable<>();
        // From here on the lifecycle saves and restores transientState, unless
        // setAutoSaveContainer installs another container before onCreate.
        setAutoSaveContainer(transientState);
    }

    /**
     * Gets {@link FAFragment#screenWidthDp}.
     */
    public int getLayoutWidth() {
        // Returns 0 in the compact layout, otherwise whatever onCreate or the pre-draw listener
        // stored.
        return screenWidthDp;
    }

    /**
     * Checks this fragment against the hosting {@link FADualPaneActivity}, if any.
     */
    protected boolean isDualPaneHandled() {
        FAActivity activity = getFaActivity();
        if (activity instanceof FADualPaneActivity) {
            // True only when the host is an FADualPaneActivity that reports this fragment as its
            // right pane; the download-all and clean-cache receivers use it to skip handling.
            return ((FADualPaneActivity) activity).isRightPane(this);
        }
        return false;
    }

    /**
     * Checks whether the progress dialog is visible.
     */
    protected boolean isProgressShowing() {
        return (getActivity() != null) && (progressDialog != null) && progressDialog.isShowing();
    }

    /**
     * Shows a note for the user.
     *
     * @param messageId The message to display
     */
    protected void showMessage(int messageId) {
        // Resolves the text through the application context, so it works when detached, but
        // showToast then shows nothing without an activity.
        showToast(FAApplication.getAppContext().getString(messageId));
    }

    /**
     * Puts the given model into the arguments.
     *
     * @param accomplished The accomplished to put
     */
    protected void putAccomplishedArg(Accomplished accomplished) {
        // Valid only after onCreate, which guarantees args is non-null; the value is then saved
        // with the instance state.
        args.putParcelable("acc", accomplished);
    }

    /**
     * Initializes this fragment from its arguments.
     *
     * @param args The arguments given to this fragment
     */
    protected abstract void initFromArguments(Bundle args);

    /**
     * Gets the layout that is inflated in {@link #onCreateView}.
     *
     * @return The layout resource id that will be displayed as the main view for this fragment
     */
    protected abstract int getLayoutResId();

    /**
     * Hands over the newly generated {@link ProgressiveCellList}.
     *
     * @param cells The list containing the generated cells
     */
    protected abstract void onCellsReady(ProgressiveCellList cells);

    /**
     * Returns the currently shown {@link ProgressiveCellList}, which is closed once a new one
     * has been handed over.
     */
    protected abstract ProgressiveCellList createCellList();

    /**
     * Generates all {@link Cell}s to be displayed for this fragment and adds them to the parameter.
     *
     * @param cells The Cells can be added here to get displayed
     */
    protected abstract void populateCells(List<Cell> cells);

    /**
     * Returns the title of this fragment.
     *
     * @return The intended title
     */
    protected abstract String getTitle();

    /**
     * Called at the end of {@link #onViewCreated(View, Bundle)}.
     */
    protected abstract void onLayoutReady();

    public void onResumeHook() {
    }

    /**
     * Called by {@link #refreshCells()} when the cells have been rendered before.
     */
    protected void onRefreshLayout() {
    }

    /**
     * Called with the start position after a new cell list was handed over, if it is above zero.
     *
     * @param position Position of the start object
     */
    protected void onCellsGenerated(int position) {
    }

    /**
     * Returns the value of the "name" extra of upload intents.
     */
    protected String getUploadName() {
        return "";
    }

    /**
     * Called when the bottom action of the activity is clicked.
     */
    protected void onBottomActionClicked() {
        //Do nothing by default.
    }

    /**
     * Runs from refreshIfNeeded when needsRefresh was set, that is after a pause or after a sync
     * or mass-download success event.
     */
    protected void onSyncResumed() {
        //Do nothing by default.
    }

    protected boolean onOverscroll(float focusX, float focusY, float scale) {
        return false;
    }

    /**
     * Called on pause, before each re-render after the first, and on a SaveInPlaceEditors intent.
     */
    protected abstract void saveEditors();

    /**
     * Hides the progressDialog.
     */
    protected void hideProgress() {
        // Dismisses only a dialog that is showing while the fragment has an activity.
        if (getActivity() != null && progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // Orientation is released only on API levels up to M and only when the system auto-rotate
        // setting reads 1; in every other case this method leaves the orientation as it is.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M && getActivity() != null &&
                android.provider.Settings.System.getInt(getActivity().getContentResolver(),
                        android.provider.Settings.System.ACCELEROMETER_ROTATION, 0) == 1) {
            SystemUtils.unlockOrientation(getActivity());
        }
    }

    /**
     * Shows cancellable progress dialog.
     */
    protected void showCancellableProgress() {
        SystemUtils.lockOrientationToRotation(getActivity());

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(this.getString(R.string.pleasewait));
        // Cancelable, so the back key dismisses it and runs the cancel listener below; touches
        // outside do not.
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling undoes the download: it unlocks the orientation and removes
                // downloadId from the download manager. When attached, it also shows a toast and
                // unregisters receiver.
                SystemUtils.unlockOrientation(getActivity());
                Attachments.getDownloadManager().remove(downloadId);
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), R.string.download_cleared, Toast.LENGTH_SHORT).show();
                    if (getFaActivity() != null) {
                        try {
                            getActivity().unregisterReceiver(receiver);
                        } catch (IllegalArgumentException e) {
                            //Do nothing.
                        }
                    }
                }
            }
        });
    }

    /**
     * Shows the progress dialog for search and prevents orientation change.
     */
    protected void showSearchProgress() {

        // Returns before touching resources or building a dialog when detached.
        if (getActivity() == null || !isAdded()) {
            return;
        }

        // Rotation is locked only on tablets here, unlike in the other two show methods.
        if (getResources().getBoolean(R.bool.is_tablet)) {
            SystemUtils.lockOrientationToRotation(getActivity());
        }

        // An existing dialog, including one built by showProgress, is reused with its own message
        // instead of the search text.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Searching. Please Wait...");
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
        }

        // Show is skipped when the dialog is already visible, so repeated searches reuse one
        // visible dialog.
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * Shows the progress dialog and prevents orientation change.
     */
    protected void showProgress() {
        // Not cancelable, so it stays until hideProgress dismisses it.
        SystemUtils.lockOrientationToRotation(getActivity());

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(this.getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Checks whether {@link #screenWidthDp} is {@code 0}.
     */
    protected boolean isCompactLayout() {
        // Zero comes from onViewCreated on a phone's left container. In that layout refreshCells
        // generates in yield-only mode, and reregisterAll stops before registering menu items,
        // instance receivers or intents.
        return screenWidthDp == 0;
    }

    /**
     * Checks whether the app is running on a tablet inside a {@link FADualPaneActivity}.
     */
    protected boolean isDualPaneTablet() {
        return (getFaActivity() instanceof FADualPaneActivity) && getResources().getBoolean(R.bool.is_tablet);
    }

    /**
     * Posts to the UI thread, so it may be called from any thread; nothing is shown when detached.
     */
    protected void showToast(String text) {
        final Activity activity = getFaActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    protected void reload() {
        // Receivers are rebuilt before the activity is asked to rebuild its menu items.
        reregisterAll();

        final FAActivity activity = getFaActivity();
        if (activity != null) {
            activity.rebuildMenuItems();
        }
    }

    /**
     * Each call closes the last generator, builds a new one and starts a fresh generation; with no
     * activity it does nothing.
     */
    public void refreshCells() {
        final FAActivity activity = getFaActivity();
        if (activity == null) {
            return;
        }

        if (cellGenerator != null) {
            cellGenerator.close();
        }

        cellGenerator = createCellGenerator();

        // The activity must be set before generation, because addCell attaches every cell to it.
        cellGenerator.activity = activity;
        cellGenerator.onGenerated();

        // The first call only marks the fragment as rendered; later calls let the subclass refresh
        // its layout and save editor values before the cells are rebuilt.
        if (hasRendered) {
            onRefreshLayout();
            saveEditors();
        } else {
            hasRendered = true;
        }

        // pendingData is consumed once: the next refresh without new data gets a null start
        // object, so startPosition stays 0.
        final Object startObject = this.pendingData;
        this.pendingData = null;

        // In the compact layout yieldOnly is true: the run counts cells and resets the content,
        // but adds none and hands over no new list.
        cellGenerator.generate(startObject, isCompactLayout());
    }

    /**
     * Override to use another generator; the default lists the cells from populateCells.
     */
    protected CellGenerator createCellGenerator() {
        return new ListCellGenerator(this);
    }

    /**
     * Removes the menu items of this instance from the given activity.
     *
     * @param activity The current activity
     */
    public void unregisterAll(FAActivity activity) {
        // For each menu receiver, the activity drops this fragment as target of its intent class;
        // a null activity is recorded as an exception instead.
        for (Map.Entry entry : menuReceivers.entrySet()) {
            if (activity != null) {
                activity.removeReceiverTarget((Class) entry.getKey(), this);
            } else {
                CrashReporting.recordException(new ActiobarItemsConfigurationException("Null faactivity while unregistering menu item!"));
            }
            intentRegistrations.remove(entry.getValue());
        }
    }

    /**
     * Requests the history of the given asset from the sync service and shows a progress dialog.
     *
     * @param asset The asset model to look at
     */
    protected void requestAssetHistory(Asset asset) {
        FAActivity activity = getFaActivity();
        if (activity == null) {
            return;
        }
        // Both history requests send ACTION_HISTORY to SyncService and differ only in the extra:
        // "asset" here, "location" in requestLocationHistory.
        Intent intent = new Intent(activity, SyncService.class);
        intent.setAction("com.ixsatra.app.ACTION_HISTORY");
        intent.putExtra("asset", asset);

        activity.startSyncService(intent, getFaActivity());
        // The progress dialog is shown after the service start and is not cancelable.
        showProgress();
    }

    /**
     * @see #requestAssetHistory
     */
    protected void requestLocationHistory(Location location) {
        FAActivity activity = getFaActivity();
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(activity, SyncService.class);
        intent.setAction("com.ixsatra.app.ACTION_HISTORY");
        intent.putExtra("location", location);

        activity.startSyncService(intent, getFaActivity());
        showProgress();
    }

    /**
     * Registers the given receiver locally, if it has an {@link IntentFilter}.
     *
     * @param receiver The receiver to register
     */
    protected void registerInstanceReceiver(InstanceReceiver receiver) {
        IntentFilter filter = receiver.getIntentFilter();

        // Receivers without a filter are skipped, matching the same test in onPause, so
        // registration and removal stay paired.
        if (filter != null) {
            LocalBroadcastManager.getInstance(getFaActivity()).registerReceiver(receiver, filter);
        }
    }

    protected <T extends FAINTENT> void registerIntent(Class<T> type, FAReceiver<T> receiver) {
        // Not active yet: reregisterAll registers the entry. registerIntentReceivers clears the
        // map, so registrations must be made after it.
        intentRegistrations.put(type, new FAINTENT.FaIntentRegistration<T>(type, receiver));
    }

    protected <T extends FAINTENT> void registerMenuItem(FAMenuItem item, FAReceiver<T> receiver) {
        // One receiver per intent class; registerMenuReceivers later adds the matching intent
        // registration.
        menuReceivers.put(item.intentClass, receiver);
    }

    /**
     * Queues an {@link FAINTENT}, that will be sent the next time {@link FAFragment#refreshIfNeeded} is called.
     *
     * @param faintent The intent to queue
     */
    protected void queueIntent(FAINTENT faintent) {
        // Queued intents are copied and broadcast in queue order 200 ms after the next
        // refreshIfNeeded.
        if (pendingIntents == null) {
            pendingIntents = new ArrayList<>();
        }
        pendingIntents.add(faintent);
    }

    /**
     * Shows the attachment source choice for the model carried by the intent; nothing happens when
     * detached or when the extra is missing.
     */
    protected void handleAttachmentAdd(AttachmentAdd data) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        final Model model = data.getParcelableExtra("model");

        if (model == null) {
            return;
        }

        // When the incoming model is the same Accomplished as the current one, its transient data
        // is carried over, so it is not lost when the model is replaced below.
        Model currentModel = getCurrentModel();
        if (currentModel != null && (currentModel instanceof Accomplished) && model.getUuid().equals(currentModel.getUuid())) {
            ((Accomplished) model).setTransientData(((Accomplished) currentModel).getTransientData());
        }

        // Stored statically so the result handlers, through getCurrentModel and buildUploadIntent,
        // upload to this model.
        setCurrentModel(model);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        final ArrayList<CharSequence> labels = new ArrayList<>();

        // choiceIds runs parallel to labels and maps the tapped index to an action. With a camera
        // the ids are capture image 0, capture video 4, import image 1 and import PDF 2. Without
        // one they are 1 and 2, so tapping index 1 gives id 2 and requests storage access.
        final ArrayList<Integer> choiceIds = new ArrayList<>();

        // Capture options are only offered when the device has a camera.
        if (activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            labels.add(this.getString(R.string.capture_image));
            choiceIds.add(0);
            labels.add(getString(R.string.capture_video));
            choiceIds.add(4);
        }
        labels.add(this.getString(R.string.import_image));
        choiceIds.add(1);
        labels.add(this.getString(R.string.import_pdf));
        choiceIds.add(2);

        // -1 preselects nothing; any pick runs its action and then dismisses the dialog.
        builder.setSingleChoiceItems(labels.toArray(new CharSequence[labels.size()]), -1, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                int choiceId = choiceIds.get(which);
                switch (choiceId) {
                    case 0:
                        requestImagePermission();
                        break;
                    case 1:
                        launchMultiImagePicker();
                        break;
                    case 2:
                        requestStoragePermission();
                        break;
                    case 3:
                        try {
                            requestStoragePermission();
                        } catch (Exception e) {
                            CrashReporting.logException(e);
                            if (getFaActivity() != null) {
                                Toast.makeText(getFaActivity(), R.string.android_camera_capture_error, Toast.LENGTH_SHORT).show();
                            }
                        }
                        break;
                    case 4:
                        requestVideoPermission();
                        break;
                    default:
                }
                dialog.dismiss();
            }
        });

        builder.show();
    }

    private void requestImagePermission() {
        // The method-reference callbacks start the capture when given true; launcher results go to
        // onCameraPermissionResult or onImagePermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Only the camera permission is requested from Android 10 on
            PermissionUtilsKt.INSTANCE.requestPermission(
                    getContext(),
                    Manifest.permission.CAMERA,
                    cameraPermissionLauncher,
                    this::onCameraGranted);
        } else {
            // Camera and storage permissions are requested together
            String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE};
            // Both permissions go through cameraMultiPermissionLauncher, whose result handler
            // needs both of them granted.
            PermissionUtilsKt.INSTANCE.requestPermissions(
                    getContext(),
                    permissions,
                    cameraMultiPermissionLauncher,
                    this::onImagesGranted);
        }
    }

    private void requestVideoPermission() {
        // Same split as requestImagePermission, ending in launchVideoCapture instead of
        // launchImageCapture.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Only the camera permission is requested from Android 10 on
            PermissionUtilsKt.INSTANCE.requestPermission(
                    getContext(),
                    Manifest.permission.CAMERA,
                    cameraVideoPermissionLauncher,
                    this::onVideoCameraGranted);
        } else {
            // Camera and storage permissions are requested together
            String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE};
            PermissionUtilsKt.INSTANCE.requestPermissions(
                    getContext(),
                    permissions,
                    videoMultiPermissionLauncher,
                    this::onVideoGranted);
        }
    }

    /**
     * Used for PDF import; returns when detached.
     */
    private void requestStoragePermission() {
        if (getActivity() == null) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The file picker is opened without asking from Android 10 on
            launchFilePicker();
        } else {
            // Below Android 10, read access is requested first, and onStorageResult or
            // onStorageGranted opens the picker.
            PermissionUtilsKt.INSTANCE.requestPermission(
                    getContext(),
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    storagePermissionLauncher,
                    this::onStorageGranted
            );
        }
    }

    private void launchImageCapture() {

        // A popup replaces the capture when external storage is not available.
        if (!SystemUtils.isExternalStorageAvailable()) {
            new Popup(R.array.no_external_storage_photo).broadcast();
            return;
        }

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File photoFile = null;
        try {
            // createImageFile also records the file path in currentPhotoPath for onImageCaptured.
            photoFile = createImageFile();
        } catch (IOException ex) {
            CrashReporting.logException(ex);
            new Popup(R.array.no_external_storage_photo).broadcast();
        }
        // Continue only if the File was successfully created

        if (photoFile != null) {
            // FileProvider turns the file into a content URI the camera app can write to; the
            // authority string must match a provider declared for the app. The application context
            // stands in when the fragment is detached.
            Uri photoURI = FileProvider.getUriForFile(getContext() != null ? getContext() : FAApplication.getAppContext(),
                    "com.ixsatra.app.provider",
                    photoFile);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            // The result arrives in onImageCaptured.
            imageCaptureLauncher.launch(takePictureIntent);
        }
    }

    private void launchFilePicker() {
        // Any MIME type is offered, limited to openable content; the result goes to onFilePicked.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        getContentLauncher.launch(intent);
    }

    private void launchVideoCapture() {
        if (!SystemUtils.isExternalStorageAvailable()) {
            new Popup(R.array.no_external_storage_video).broadcast();
            return;
        }

        if (getActivity() == null) {
            return;
        }

        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // Nothing happens when no installed app handles video capture.
        if (takeVideoIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            File videoFile = null;
            try {
                videoFile = createVideoFile();
            } catch (IOException ex) {
                CrashReporting.logException(ex);
                new Popup(R.array.no_external_storage_video).broadcast();
            }
            // Continue only if the File was successfully created
            if (videoFile != null) {
                Uri videoURI = FileProvider.getUriForFile(getActivity(),
                        "com.ixsatra.app.provider",
                        videoFile);
                takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, videoURI);
                // The result arrives in onVideoCaptured.
                videoCaptureLauncher.launch(takeVideoIntent);
            }
        }
    }

    private void launchMultiImagePicker() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(activity.getApplicationContext(), MultipleImagesPickWizardActivity.class);
        // The picker's result goes straight to onAttachmentsResult.
        attachmentPickerLauncher.launch(intent);
    }

    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // The name prefix is IMG_, the local date and time as yyyyMMdd_HHmmss, and an underscore.
        // createTempFile adds a unique part and .jpg, so two captures in one second get different
        // files.
        String imageFileName = "IMG_" + timeStamp + "_";
        File storageDir = getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // The directory is app-specific external storage for pictures; if getExternalFilesDir
        // gives null, createTempFile falls back to the default temp directory.
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Overwrites the path of any earlier capture, image or video alike.
        currentPhotoPath = image.getAbsolutePath();
        return image;
    }

    private File createVideoFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
                .format(new Date());
        // Same naming scheme as createImageFile, with VID_, .mp4 and the movies directory.
        String imageFileName = "VID_" + timeStamp + "_";
        // Falls back to the application context when detached.
        Context context = getContext() != null ? getContext() : FAApplication.getAppContext();
        File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".mp4",         /* suffix */
                storageDir      /* directory */
        );

        // Shares currentPhotoPath with images, so only the latest capture of either kind is
        // remembered.
        currentPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Opens a local attachment: PDFs in the in-app viewer, everything else through an external
     * ACTION_VIEW app.
     */
    protected void openAttachment(Attachment attachment, boolean editable, Model model) {
        try {
            Uri uri = attachment.toUri();

            // Stays empty for a null URI, and new File("").exists() is false, so that case shows
            // the error dialog.
            String filePath = "";
            if (uri != null) {
                filePath = uri.getPath();
            }

            DocumentsContract.isDocumentUri(getContext(), uri);
            // A missing file shows an error dialog and launches nothing.
            if (!new File(filePath).exists()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(R.string.cannot_open_file).setTitle(R.string.error).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            } else {
                // Checked here, before an activity is started from the fragment.
                if (!isAdded()) {
                    return;
                }
                if (attachment.getMimeType().equals("application/pdf")) {
                    Intent intent = new Intent(getActivity(), PTPDFViewerActivity.class);
                    intent.setData(attachment.toUri());
                    intent.putExtra("docName", attachment.getName()).putExtra("editable", editable).putExtra("attachment", attachment).putExtra("model", model);
                    // Request code 69 routes the viewer's result to onActivityResult, which
                    // re-uploads an edited PDF.
                    startActivityForResult(intent, 69);
                } else {
                    Intent urlIntent = new Intent(Intent.ACTION_VIEW);
                    // Other files go out as a content URI with a read grant, which the external
                    // viewer needs to read the app's file.
                    Uri fileUri = attachment.getContentUri(getContext());
                    urlIntent.setDataAndType(fileUri, attachment.getMimeType());
                    urlIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(urlIntent);
                }
            }
        } catch (ActivityNotFoundException e) {
            String message = getString(R.string.no_activity_found, attachment.getMimeType());
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Adds the attachments within the size limit to the model and, when online, sends them
     * with the given intent to the sync service.
     *
     * @param reference   The model the attachments belong to
     * @param intent      The upload intent
     * @param attachments The attachments to upload
     */
    protected void uploadAttachments(Model reference, Intent intent, List<Attachment> attachments) {

        // Any null argument makes the call a silent no-op.
        if (reference == null || intent == null || attachments == null) {
            return;
        }
        ArrayList<Attachment> acceptedAttachments = new ArrayList<>();
        List<Attachment> deniedAttachments = new ArrayList<>();

        for (Attachment attachment : attachments) {
            // Files up to and including maxAttachmentSize bytes pass: a file of 104857600 bytes is
            // accepted and one of 104857601 is denied.
            if (attachment.getOriginalFile().length() <= maxAttachmentSize) {
                // Accepted files are moved into internal storage before they are added to the
                // model.
                Attachments.moveToInternalStorage(attachment);
                acceptedAttachments.add(attachment);
            } else {
                deniedAttachments.add(attachment);
            }
        }

        if (deniedAttachments.size() > 0) {
            // The quantity picks the plural form by the number of denied files.
            showToast(getResources().getQuantityString(R.plurals.x_exceeded_size_limit, deniedAttachments.size()));
        }

        if (acceptedAttachments.size() > 0) {
            // The model records the attachments even offline; only the service start needs a
            // network, so offline the attachments are only added to the model here.
            Attachments.addAttachments(reference, acceptedAttachments);
            if (SystemUtils.isNetworkConnected()) {
                intent.putParcelableArrayListExtra("attachments", acceptedAttachments);
                getFaActivity().startSyncService(intent, getFaActivity());
            }
        }
    }

    /**
     * Gets the current screen width in dp.
     */
    private int getScreenWidthDp() {
        // Needs an attached activity; onCreate is its only caller.
        return getActivity().getResources().getConfiguration().screenWidthDp;
    }

    /**
     * Builds the upload request used by onAttachmentsResult; the model extra is the current model
     * as freshly read from the stores.
     */
    private Intent buildUploadIntent() {
        Intent intent = new Intent(getActivity().getApplicationContext(), SyncService.class);
        intent.setAction("com.ixsatra.app.ACTION_UPLOAD_ATTACHMENT");
        intent.putExtra("name", getUploadName());
        intent.putExtra("model", getCurrentModel());
        return intent;
    }

    public Bundle getArgs() {
        return args;
    }

    /**
     * Gets called when an activity sets its result using {@link Activity#setResult(int)}.
     *
     * @see Activity#onActivityResult(int, int, Intent)
     */
    @Override
    public void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        // Every non-OK result goes to the superclass and is otherwise ignored.
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + ");");
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        switch (requestCode) {
            case FAActivity.REQUEST_BARCODE_READ: {
                if (data == null) {
                    return;
                }
                // The barcode text becomes the search text; no refresh is started here.
                transientState.searchText = data.getStringExtra("barcode");
            }
            break;
            // Result of the clean-cache popup shown with code 61 by createCleanCacheReceiver; a
            // positive answer deletes the cached files of the "model" extra.
            case 61: {
                if (data == null) {
                    return;
                }
                if (data.getBooleanExtra("alert_positive_action", false)) {
                    Attachments.deleteAllFor((Model) data.getParcelableExtra("model"));
                    Toast.makeText(getFaActivity(), R.string.attachments_cache_cleared, Toast.LENGTH_SHORT).show();
                }
                break;
            }
            // Result of the PDF viewer started with code 69; work is done only when the user
            // confirmed and the document was edited.
            case 69: {
                if (data == null) {
                    return;
                }
                if (data.getBooleanExtra("alert_positive_action", false) && data.getBooleanExtra("edited", false)) {
                    try {
                        Model storeModel = data.getParcelableExtra("model");
                        Attachment attachment = data.getParcelableExtra("attachment");
                        if (attachment == null) {
                            return;
                        }

                        // Assets and Accomplished models are reloaded from their stores, so the
                        // removal below works on the stored copy.
                        if (storeModel instanceof Asset) {
                            storeModel = dataStores.assetStore.get(storeModel.getUuid());
                        } else if (storeModel instanceof Accomplished) {
                            storeModel = dataStores.accomplishedStore.get(storeModel.getUuid());
                        }

                        String key = attachment.getUuid();
                        // attachmentUuidMap links a local uuid to a server id. With local uuid A
                        // mapped to server id S, the entry under A is removed, the attachment
                        // switches to S, the map entry goes, and the removal below runs for S.
                        // Without a mapping only the removal below runs, for A.
                        String serverId = SyncService.attachmentUuidMap.get(key);
                        if (serverId != null) {
                            Attachments.removeAttachment(storeModel, attachment, true);

                            attachment.setUuid(serverId);
                            SyncService.attachmentUuidMap.remove(key);
                        }

                        Attachments.removeAttachment(storeModel, attachment, true);

                        // AttachmentDeleted is sent only when refreshIfNeeded next runs.
                        queueIntent(new JobTaskFragment.AttachmentDeleted());
                        // The edited copy under cache_dir is uploaded as a new Attachment named
                        // docName with the old caption. It passes the same size check and
                        // internal-storage move as any upload, with "updatingFile" set to true.
                        final String cacheDir = data.getStringExtra("cache_dir");
                        final ArrayList<String> attachmentArgs = new ArrayList<>();
                        attachmentArgs.add(cacheDir);

                        final String docName = data.getStringExtra("docName");

                        final List<Attachment> list = new ArrayList<>();
                        list.add(new Attachment(docName, attachment.getCaption(), cacheDir));

                        final Intent newIntent = new Intent(getActivity().getApplicationContext(), SyncService.class);
                        newIntent.setAction("com.ixsatra.app.ACTION_UPLOAD_ATTACHMENT");
                        newIntent.putStringArrayListExtra("file_paths", attachmentArgs).putExtra("name", getUploadName()).putExtra("model", storeModel).putExtra("updatingFile", true).putExtra("DIALOG_MODE", "UPLOADING_ATTACHMENT");
                        uploadAttachments(storeModel, newIntent, list);
                    } catch (Exception e) {
                        CrashReporting.recordKey("Timestamp", Long.toString(System.currentTimeMillis()));
                        CrashReporting.logException(e);
                        if (FAApplication.getAppContext() != null) {
                            Toast.makeText(FAApplication.getAppContext(), R.string.pdf_save_error, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                break;
            }
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Measured here first; onViewCreated overwrites it once the view exists.
        screenWidthDp = getScreenWidthDp();

        // The saved bundle wins over the original arguments, so changes made through
        // putAccomplishedArg survive recreation.
        if (savedInstanceState != null) {
            args = savedInstanceState.getBundle("FRAGMENT_ARG");
        } else {
            args = super.getArguments();
        }

        // A fresh empty bundle stands in when there are no arguments, so later getString and
        // putParcelable calls never see null.
        if (args == null) {
            args = new Bundle();
        }

        // transientState is restored before the container; with the default container both calls
        // restore the same object.
        transientState.restoreState(savedInstanceState);

        if (autoSaveContainer != null) {
            autoSaveContainer.restoreState(savedInstanceState);
        }

        settings = FAApplication.getSettings();

        //Stores all InstanceReceivers that will be used throughout this fragment's lifecycle.
        instanceReceivers = new ArrayList<>();

        //Restores the last search query
        transientState.searchText = args.getString("search_string");
        //Restores the path of the last taken photo
        if (savedInstanceState != null) {
            // Restores the capture path, so a camera result delivered after recreation still finds
            // its file.
            this.currentPhotoPath = savedInstanceState.getString("current_photo_path");
        }

        // Runs last, after state and settings are in place. By then searchText holds the
        // "search_string" argument, or null without it, in place of any restored value.
        initFromArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        return inflater.inflate(getLayoutResId(), container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        // A phone showing this fragment in the left container is forced into the compact layout;
        // the view must already have a parent here.
        if (!getResources().getBoolean(R.bool.is_tablet) && ((View) view.getParent()).getId() == R.id.fragment_container_left) {
            screenWidthDp = 0;
        } else {
            // Take the width of the view once it is laid out
            ViewTreeObserver.OnPreDrawListener listener = new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // Runs once: the listener removes itself after storing the width, and
                    // returning true lets the frame draw.
                    screenWidthDp = view.getWidth();
                    view.getViewTreeObserver().removeOnPreDrawListener(this);
                    return true;
                }
            };
            view.getViewTreeObserver().addOnPreDrawListener(listener);
        }
        // Called before the pre-draw listener fires, so screenWidthDp may still hold the
        // configuration value from onCreate.
        onLayoutReady();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SyncService.SyncMessage message) {
        switch (message.event) {
            case SYNC_SUCCESS:
            case ATTACHMENT_MASS_DOWNLOAD_SUCCESS:
                // Only a sync success or a mass download success refreshes; setting the flag first
                // makes refreshIfNeeded call onSyncResumed.
                needsRefresh = true;
                refreshIfNeeded();
                break;
            default:
                break;
        }
    }

    @Override
    public void onPause() {

        // Marks the next resume so that it calls onSyncResumed.
        needsRefresh = true;

        // Unregister the instance receivers.
        final FAActivity activity = getFaActivity();

        for (InstanceReceiver receiver : instanceReceivers) {
            IntentFilter filter = receiver.getIntentFilter();
            if (filter != null) {
                // Mirrors registerInstanceReceiver: only receivers with a filter were registered,
                // so only they are removed.
                LocalBroadcastManager.getInstance(activity).unregisterReceiver(receiver);
            }
        }


        //Unregister intent receivers.
        for (FAINTENT.FaIntentRegistration<? extends FAINTENT> registration : intentRegistrations.values()) {
            // Intent receivers stay silent while paused; reregisterAll activates them again on
            // resume.
            registration.unregister();
        }

        // Editors are saved before the superclass pause.
        saveEditors();

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Every resume re-registers receivers and rebuilds the menu and the cells, not only when
        // needsRefresh is set.
        refreshIfNeeded();
    }

    @Override
    public void onDestroy() {
        // A download receiver still waiting when the screen goes is unregistered with it.
        if (receiver != null && getActivity() != null) {
            try {
                getActivity().unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                //Do nothing.
            }
        }
        super.onDestroy();
    }

    /**
     * Callback for the permission-denied dialog; it does nothing and returns null for the Unit
     * result, as do the other static callbacks below.
     */
    private static Unit onCameraRationaleDenied() {
        return null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saving mirrors the restore order in onCreate.
        transientState.saveState(outState);

        if (autoSaveContainer != null) {
            autoSaveContainer.saveState(outState);
        }
        // Saved so onCreate prefers it over the original arguments.
        outState.putBundle("FRAGMENT_ARG", args);

        //Keeps the path of the last taken camera picture.
        if (this.currentPhotoPath != null) {
            outState.putString("current_photo_path", this.currentPhotoPath);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Paired with unregister in onStop, so sync events reach only started fragments.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        // Stopping ends the running generation; refreshIfNeeded starts a new one on resume.
        if (cellGenerator != null) {
            cellGenerator.close();
            cellGenerator = null;
        }
        super.onStop();
        EventBus.getDefault().unregister(this);
    }


    /**
     * The next refreshCells passes it to getStartPosition; with the default generator that gives
     * -1, so onCellsGenerated is not called.
     */
    protected void setPendingData(Object data) {
        this.pendingData = data;
    }

    public void setPendingDataAndRefresh(Object data) {
        setPendingData(data);
        // Equivalent to setting the data and refreshing at once.
        refreshCells();
    }

    /**
     * Must run before onCreate to take part in the restore; the constructor installs
     * transientState by default.
     */
    protected <T extends AutoSaveContainer> void
    setAutoSaveContainer(T container) {
        autoSaveContainer = container;
    }

    /**
     * Owns one generation run. refreshCells sets activity and calls onGenerated and generate;
     * CellYielder then calls resetCells, countCells, generateCells and, after the run, clearCells.
     * generateCells must add exactly countCells cells through addCell; a mismatch is recorded but
     * not thrown.
     */
    public abstract class CellGenerator implements Closeable {

        /**
         * Set by refreshCells before generation; close sets it to null.
         */
        protected FAActivity activity;
        /**
         * Number of cells yielded so far in the current run; reset to 0 at the start of each run
         * and compared with countCells at the end.
         */
        private int position;
        /**
         * Set by CellYielder at the start of each run; addCell hands every cell to it.
         */
        private Yielder<Cell> cellConsumer;
        /**
         * The iterator that the ProgressiveCellList reads from; replaced by generate and closed by
         * close.
         */
        private ClosableIterator<Cell> cellIterator = null;

        protected CellGenerator() {
        }

        protected final void addCell(Cell cell) throws CellBuildException {
            addCellWithCallback(cell, null);
        }

        protected final void addCellWithCallback(Cell cell, Runnable failureCallback) throws CellBuildException {
            // The cell is attached to the activity and this fragment before it is yielded.
            cell.attach(activity, FAFragment.this);
            try {
                cellConsumer.yieldItem(cell);
            } catch (CellBuildException cbe) {
                // On failure the callback runs, the exception is rethrown and position is not
                // advanced, so the failed cell does not count.
                if (failureCallback != null) {
                    failureCallback.run();
                }
                throw cbe;
            }
            position++;
        }

        protected abstract void resetCells();

        protected abstract void generateCells() throws CellBuildException;

        protected abstract int countCells();

        @Override
        public void close() {
            // An IOException on close is only printed, and the iterator field then keeps its
            // value.
            if (cellIterator != null) {
                try {
                    cellIterator.close();
                    cellIterator = null;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }

            activity = null;
        }

        protected int getCurrentPosition() {
            return position;
        }

        public void generate(Object startObject, boolean yieldOnly) {
            // Closes the previous run's iterator before a new one is built; failures are printed
            // and ignored.
            if (cellIterator != null) {
                try {
                    cellIterator.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // The yielder carries the start object and yieldOnly into the run.
            cellIterator = new Generator<Cell>()
                    .from(new CellYielder(this, startObject, yieldOnly))
                    .iterator();
        }

        protected void onGenerated() {
            //Do nothing by default.
        }

        /**
         * Index at which the start object appears; -1 means none, and only values above 0 reach
         * onCellsGenerated.
         */
        protected int getStartPosition(Object startObject) {
            return -1;
        }

        /**
         * Called by CellFinishRunnable on the main thread after a run, and from produce when a run
         * fails.
         */
        protected abstract void clearCells();

        /**
         * Called on the main thread after generation, just before clearCells.
         */
        protected void onCellsYielded() {
            //Do nothing by default.
        }
    }

    /**
     * Registers the search related menu item and receivers.
     */
    protected void registerSearchHandlers() {
        // The search menu receiver does nothing itself; its map entry is what
        // registerMenuReceivers turns into an activity target. Like every registration here, these
        // are wiped by the next registerIntentReceivers and must be made after it.
        registerMenuItem(FAMenuItem.SEARCH, new FAReceiver<FAMenuItem.MenuActionSearch>() {
            @Override
            public void deliver(FAMenuItem.MenuActionSearch data) {
            }
        });
        registerIntent(FAActivity.Search.class, new FAReceiver<FAActivity.Search>() {
            @Override
            public void deliver(final FAActivity.Search search) {
                // Each query cancels the pending search before a new one is built, so fast typing
                // runs only the last query.
                searchHandler.removeCallbacks(searchRunnable);
                searchRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // Checked again when the delayed search runs, since the fragment may have
                        // been detached in the meantime.
                        if (getActivity() != null && search.getSearchString().length() > 0) {
                            showSearchProgress();
                            transientState.searchText = search.getSearchString();
                            refreshCells();
                        }
                    }
                };
                try {
                    // Search starts once the query has not changed for a short time
                    if (search.getSearchString().length() > 0) {
                        // Only a non-empty query is posted, 500 ms later. Typing "a" and then "ab"
                        // within 500 ms cancels the first run, so only "ab" refreshes; an empty
                        // query just cancels the pending one.
                        searchHandler.postDelayed(searchRunnable, 500L);
                    }
                } catch (Exception e) {
                    Log.d("SearchHandlerError", "Exception: " + e);
                }
            }
        });
        registerIntent(FAActivity.SearchClear.class, new FAReceiver<FAActivity.SearchClear>() {
            @Override
            public void deliver(FAActivity.SearchClear data) {
                // Clearing is immediate, without the delay, and cancels any pending search.
                showSearchProgress();
                transientState.searchText = null;
                searchHandler.removeCallbacks(searchRunnable);
                refreshCells();
            }
        });
        registerIntent(ScannerActivity.BarcodeScanToSearch.class, new FAReceiver<ScannerActivity.BarcodeScanToSearch>() {
            @Override
            public void deliver(ScannerActivity.BarcodeScanToSearch data) {
                // Launched with REQUEST_BARCODE_READ, so onActivityResult copies the barcode into
                // searchText.
                data.launchFromFragment(FAFragment.this, ScannerActivity.class, FAActivity.REQUEST_BARCODE_READ);
            }
        });
    }

    /**
     * Pending search, run after a delay by {@link #searchHandler}.
     */
    private Runnable searchRunnable;
    /**
     * Bound to the looper of the thread that constructs the fragment.
     */
    private Handler searchHandler = new Handler();

    /**
     * Order matters: old menu items and intent registrations are removed first, then
     * registerIntentReceivers clears both maps and fills them again. Only after that are
     * receivers registered anew.
     */
    private void reregisterAll() {

        final FAActivity activity = getFaActivity();

        // Removes this fragment's activity targets for the previous menu receivers.
        unregisterAll(activity);

        // Deactivates the previous round's intent registrations before the maps are refilled.
        for (FAINTENT.FaIntentRegistration<? extends FAINTENT> data : intentRegistrations.values()) {
            data.unregister();
        }

        registerIntentReceivers();

        // In the compact layout the maps are refilled but nothing is registered: no menu targets,
        // instance receivers or intents become active.
        if (isCompactLayout()) {
            return;
        }

        // Must come before the register loop, because it adds an intent registration for each menu
        // receiver.
        registerMenuReceivers();

        // Register all other intent receivers.
        for (InstanceReceiver instanceReceiver : instanceReceivers) {
            registerInstanceReceiver(instanceReceiver);
        }

        for (FAINTENT.FaIntentRegistration<? extends FAINTENT> data : intentRegistrations.values()) {
            // Activates every registration, including those added by registerMenuReceivers.
            data.register();
        }
    }

    /**
     * Clears all receivers and registers the ones every fragment has.
     */
    protected void registerIntentReceivers() {
        // Clears both maps, so a subclass override must call this first and register its own
        // receivers after it.
        intentRegistrations.clear();
        menuReceivers.clear();
        // A Populate intent rebuilds the cells.
        registerIntent(Populate.class, new FAReceiver<Populate>() {
            @Override
            public void deliver(Populate data) {
                refreshCells();
            }
        });
        registerIntent(SaveInPlaceEditors.class, new FAReceiver<SaveInPlaceEditors>() {
            @Override
            public void deliver(SaveInPlaceEditors data) {
                saveEditors();
            }
        });
        registerIntent(FAActivity.BottomActionClicked.class, new FAReceiver<FAActivity.BottomActionClicked>() {
            @Override
            public void deliver(FAActivity.BottomActionClicked data) {
                onBottomActionClicked();
            }
        });
    }

    private <T extends FAINTENT> void registerMenuReceivers() {
        final FAActivity activity = getFaActivity();
        for (Map.Entry entry : menuReceivers.entrySet()) {
            if (activity != null) {
                // This fragment becomes the activity's target for the intent class, and the same
                // class is registered as an intent so the receiver gets it; the raw types bridge
                // the wildcard generics of the map.
                activity.addReceiverTarget((Class) entry.getKey(), this);
            } else {
                // A null activity is recorded as an exception, and the intent is still registered.
                CrashReporting.recordException(new ActiobarItemsConfigurationException("Null faactivity while registering menu item!"));
            }
            registerIntent((Class) entry.getKey(), (FAReceiver) entry.getValue());
        }
    }

    protected void refreshIfNeeded() {
        if (needsRefresh) {
            // Called when a pause or a sync event set the flag.
            onSyncResumed();
        }

        needsRefresh = false;

        reregisterAll();

        // Needs an attached FAActivity; it is called from onResume and from sync events between
        // onStart and onStop.
        getFaActivity().onFragmentAttached(this);

        getFaActivity().rebuildMenuItems();

        // Send all intents that were queued in the meantime.
        if (pendingIntents != null && !pendingIntents.isEmpty()) {
            // Copied so that intents queued after this point go to a new list instead of the batch
            // already scheduled.
            final List<FAINTENT> pending = new ArrayList<>();
            for (FAINTENT intent : pendingIntents) {
                pending.add(intent);
            }

            pendingIntents.clear();
            pendingIntents = null;

            // The batch is broadcast on the main looper 200 ms later, after this method, including
            // the cell refresh below, has returned.
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    for (FAINTENT intent : pending) {
                        intent.broadcast();
                    }
                }
            }, 200);
        }
        // Also drops an empty list that had nothing to flush.
        pendingIntents = null;

        // Both branches end in refreshCells; pending data, when set, becomes that refresh's start
        // object.
        if (pendingData != null) {
            setPendingDataAndRefresh(pendingData);
        } else {
            refreshCells();
        }
    }

    /**
     * Receiver that downloads all attachments of the given job.
     */
    protected FAReceiver<FAMenuItem.MenuActionJobCacheAttachments> createDownloadAllReceiver(final Job model) {
        return new FAReceiver<FAMenuItem.MenuActionJobCacheAttachments>() {
            @Override
            public void deliver(FAMenuItem.MenuActionJobCacheAttachments data) {
                // Skipped when the host is a popup and this fragment is its right pane.
                final boolean isPopup = getFaActivity() != null && getFaActivity().isPopup();
                final boolean isDualPaneHandled = isDualPaneHandled();

                if (isPopup && isDualPaneHandled) {
                    return;
                }
                AnalyticSingleton.INSTANCE.logEvent(Actions.DOWNLOAD_ALL_ATTACHMENTS);
                // Offline, a popup replaces the request. Otherwise SyncService gets
                // ACTION_DOWNLOAD_ATTACHMENTS with the job, and onEventMainThread refreshes on
                // ATTACHMENT_MASS_DOWNLOAD_SUCCESS.
                if (SystemUtils.isNetworkConnected()) {
                    Intent intent = new Intent(getActivity().getApplicationContext(), SyncService.class);
                    intent.setAction("com.ixsatra.app.ACTION_DOWNLOAD_ATTACHMENTS");
                    intent.putExtra("model", model);
                    getFaActivity().startSyncService(intent, getFaActivity());
                } else {
                    new Popup(R.array.no_internet_connection_download_attachment).broadcast();
                }
            }
        };
    }

    /**
     * Receiver that asks to remove the cached attachments of the given job from the device.
     */
    protected FAReceiver<FAMenuItem.MenuActionJobCleanCache> createCleanCacheReceiver(final Job job) {
        return new FAReceiver<FAMenuItem.MenuActionJobCleanCache>() {
            @Override
            public void deliver(FAMenuItem.MenuActionJobCleanCache data) {
                final boolean isPopup = getFaActivity() != null && getFaActivity().isPopup();
                final boolean isDualPaneHandled = isDualPaneHandled();

                if (isPopup && isDualPaneHandled) {
                    return;
                }
                AnalyticSingleton.INSTANCE.logEvent(Actions.DELETE_CACHED_ATTACHMENTS);
                // Request code 61 sends the answer to onActivityResult, which reads back the
                // "model" extra and deletes its cached files on a positive answer.
                new Popup(R.array.clear_locally_cached_files).putExtra("model", job)
                        .showPopupFromFragment(FAFragment.this, 61);
            }
        };
    }

    @SuppressLint("ParcelCreator")
    public static class AttachmentAdd extends FAINTENT {

        public AttachmentAdd() {
        }

        public AttachmentAdd(Model model) {
            // handleAttachmentAdd reads the model from this "model" extra.
            putExtra("model", model);
        }
    }

    public static class CellGenerationCountMismatchException extends Exception {
        /**
         * Recorded by CellYielder when the yielded count differs from countCells; not thrown.
         */
        public CellGenerationCountMismatchException(String detailMessage) {
            super(detailMessage);
        }
    }

    protected static class TransientState extends AutoSaveContainer {

        /**
         * Set by search intents and barcode results, cleared by SearchClear and reset from the
         * "search_string" argument in onCreate.
         */
        String searchText = null;
    }

    @SuppressLint("ParcelCreator")
    public static class SaveInPlaceEditors extends FAINTENT {
    }

    public void setCurrentModel(Model currentModel) {
        // Static, so this changes the current model for every FAFragment.
        FAFragment.currentModel = currentModel;
    }

    protected Model getCurrentModel() {
        // Accomplished and Asset models are reloaded by uuid and the result is written back to the
        // static field; other types are returned unchanged. If a lookup yields null, the field
        // becomes null too.
        if (currentModel != null) {
            FaDataStores stores = FaDataStores.getInstance();
            if (currentModel instanceof Accomplished) {
                currentModel = stores.accomplishedStore.get(currentModel.getUuid());
            } else if (currentModel instanceof Asset) {
                currentModel = stores.assetStore.get(currentModel.getUuid());
            }
        }
        return currentModel;
    }

    /**
     * Requests a new generation of the cells.
     */
    @SuppressLint("ParcelCreator")
    public static class Populate extends FAINTENT {
    }

    /**
     * Gets the hosting activity as {@link FAActivity}.
     */
    public FAActivity getFaActivity() {
        // Null when detached; the cast requires the host to be an FAActivity.
        return (FAActivity) getActivity();
    }

    public static class ActiobarItemsConfigurationException extends Exception {
        /**
         * Recorded when menu receivers are registered or unregistered without an activity; not
         * thrown.
         */
        public ActiobarItemsConfigurationException(String detailMessage) {
            super(detailMessage);
        }
    }

    /**
     * Produces one generation run for a CellGenerator, as the YieldSource of the Generator built
     * in generate.
     */
    class CellYielder implements YieldSource<Cell> {

        private final Object startObject;
        private final boolean yieldOnly;
        private final CellGenerator generator;

        CellYielder(CellGenerator task, Object startObject, boolean yieldOnly) {
            this.generator = task;
            this.startObject = startObject;
            this.yieldOnly = yieldOnly;
        }

        private void runGeneration(Yielder<Cell> consumer) throws CellBuildException {

            // Each run rewires the consumer and restarts the count at 0.
            generator.cellConsumer = consumer;
            generator.position = 0;

            generator.resetCells();

            // The start position is 0 without a start object; otherwise it is the generator's
            // answer, -1 by default.
            int startPosition = 0;
            if (startObject != null) {
                startPosition = generator.getStartPosition(startObject);
            }

            // Counted before the list is posted, so the list knows its size; for ListCellGenerator
            // this is where populateCells runs.
            final int cellCount = generator.countCells();

            // Hand over the list before the cells are generated.
            new Handler(Looper.getMainLooper()).post(new CellListPoster(
                    CellYielder.this, cellCount, startPosition));

            // In yieldOnly mode no cells are built and the count check is skipped.
            if (!yieldOnly) {
                generator.generateCells();

                // The yielded count must match. A countCells of 10 with 8 cells added records
                // "mCurrentYieldPosition = 8, cellCount = 10" as a
                // CellGenerationCountMismatchException, and the run still finishes normally.
                if (generator.position != cellCount) {
                    final String fragmentName = FAFragment.this.getClass().getSimpleName();
                    CrashReporting.recordKey("CELL_LIST_PARENT_NAME", fragmentName);
                    final CellGenerationCountMismatchException ex = new CellGenerationCountMismatchException(
                            "Generation ended in " + fragmentName + " but: " +
                                    "mCurrentYieldPosition = " + generator.position + ", cellCount = " + cellCount);
                    CrashReporting.recordException(ex);
                }
            }

            // And then clean up.
            new Handler(Looper.getMainLooper()).post(new CellFinishRunnable(CellYielder.this));
        }

        @Override
        public void produce(Yielder<Cell> consumer) throws CellBuildException {
            try {
                //Run actual generation
                runGeneration(consumer);
            } catch (final Exception e) {
                if (!(e instanceof CellBuildException)) {
                    CrashReporting.logException(e);
                }
                try {
                    // Clearing can fail too; that failure is logged, so the original error is
                    // still thrown.
                    generator.clearCells();
                } catch (Exception ce) {
                    CrashReporting.logException(ce);
                }
                throw new CellBuildException(e);
            }
        }
    }

    /**
     * Runs on the main thread after counting and hands the new list to the fragment.
     */
    class CellListPoster implements Runnable {

        final CellYielder yielder;
        final int cellCount;
        final int startPosition;

        CellListPoster(CellYielder yielder, int cellCount, int startPosition) {
            this.yielder = yielder;
            this.cellCount = cellCount;
            this.startPosition = startPosition;
        }

        @Override
        public void run() {

            // Nothing happens when the fragment was detached before the post ran.
            if (FAFragment.this.getFaActivity() == null) {
                return;
            }

            FAFragment.this.getFaActivity().resetContent();

            // The current list, closed once the new one has been handed over.
            ProgressiveCellList list = FAFragment.this.createCellList();

            // A new list is built only outside yieldOnly mode and while the generator still has an
            // iterator; close, from onStop or a newer refreshCells, normally sets it to null.
            if (!yielder.yieldOnly && yielder.generator.cellIterator != null) {

                final ProgressiveCellList newList = new ProgressiveCellList(
                        yielder.generator.cellIterator,
                        cellCount,
                        FAFragment.this
                                .getClass().getSimpleName());
                FAFragment.this.onCellsReady(newList);

                // Only positive start positions are reported; 0 and -1 are not.
                if (startPosition > 0) {
                    FAFragment.this.onCellsGenerated(startPosition);
                }
            }
            // The old list is closed in every case, so in yieldOnly mode or without an iterator it
            // is closed with no new list replacing it.
            if (list != null) {
                try {
                    list.close();
                } catch (IOException e) {
                    CrashReporting.logException(e);
                }
            }
        }
    }

    /**
     * Runs on the main thread once generation has ended.
     */
    class CellFinishRunnable implements Runnable {

        final CellYielder yielder;

        CellFinishRunnable(CellYielder yielder) {
            this.yielder = yielder;
        }

        @Override
        public void run() {

            try {
                // onCellsYielded runs first; clearCells runs even when it throws, and each failure
                // is logged separately.
                yielder.generator.onCellsYielded();
            } catch (Exception e) {
                CrashReporting.logException(e);
            } finally {
                try {
                    yielder.generator.clearCells();
                } catch (Exception e) {
                    CrashReporting.logException(e);
                }
            }
        }
    }

    /**
     * Yields the cells from populateCells in their list order.
     */
    class ListCellGenerator extends CellGenerator {

        final FAFragment fragment;
        private List<Cell> cells;

        ListCellGenerator(FAFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        protected void resetCells() {
            // Dropping the list makes the next countCells call populateCells again.
            this.cells = null;
        }

        @Override
        protected void generateCells() throws CellBuildException {
            // Walks the list that countCells built, so countCells must run first in each run, as
            // CellYielder does.
            for (Cell cell : this.cells) {
                addCell(cell);
            }
        }

        @Override
        protected int countCells() {
            // Filled lazily, so populateCells runs once per run however often this is called.
            if (this.cells == null) {
                this.cells = new ArrayList<>();
                fragment.populateCells(this.cells);
            }
            return this.cells.size();
        }

        @Override
        protected void clearCells() {
            // Frees the list after the run or after a failure.
            this.cells.clear();
            this.cells = null;
        }
    }

    /**
     * All launchers are registered in field initializers, which run during construction; the
     * Activity Result API requires registration before the fragment is created.
     */
    ActivityResultLauncher<Intent> attachmentPickerLauncher = registerForActivityResult(
            new StartActivityForResult(),
            this::onAttachmentsResult
    );

    /**
     * Receives both the multi-image picker result and the naming activity result; the files come
     * from the "attachments" extra, and a missing extra makes uploadAttachments return without
     * doing anything.
     */
    private void onAttachmentsResult(ActivityResult result) {
        if (result.getResultCode() != Activity.RESULT_OK) {
            return;
        }

        if (result.getData() == null) {
            return;
        }
        ArrayList<Attachment> attachmentMulti = result.getData().getParcelableArrayListExtra("attachments");
        //Get the current model.
        Model model = getCurrentModel();
        //Build the upload intent to upload all given attachments.
        Intent intent = buildUploadIntent();
        //Upload all added attachments.
        uploadAttachments(model, intent, attachmentMulti);
        // Logging needs a model: job screens log each attachment with their job when it is set,
        // asset screens log with no job, and other fragments log nothing.
        if (model != null) {
            if (this instanceof JobTaskFragment) {
                Job job = ((JobTaskFragment) this).getJob();
                if (job != null) {
                    if (attachmentMulti != null) {
                        for (Attachment attachment : attachmentMulti) {
                            LogentriesUtils.logAttachment(attachment, job, model, 0);
                        }
                    }
                }
            } else if (this instanceof AssetJobDetailsFragment) {
                Job job = ((AssetJobDetailsFragment) this).getJob();
                if (job != null) {
                    for (Attachment attachment : attachmentMulti) {
                        LogentriesUtils.logAttachment(attachment, job, model, 0);
                    }
                }
            } else if (this instanceof AssetFragment) {
                for (Attachment attachment : attachmentMulti) {
                    LogentriesUtils.logAttachment(attachment, (Job) null, model, 0);
                }
            }
        }

    }

    private void onImageCaptured(ActivityResult result) {
        if (result.getResultCode() != Activity.RESULT_OK) {
            return;
        }

        // Built from the saved path, so the capture still works after the fragment was recreated.
        Uri photoURI = Uri.fromFile(new File(this.currentPhotoPath));

        if (photoURI != null) {
            // Rotation is fixed in the file before it is named and uploaded.
            ImageUtils.fixImageRotation(getActivity(), photoURI);
            final Intent attachmentsIntent = new Intent(getFaActivity(), AttachmentsNamingNewActivity.class);

            //Clean the deep-link data if any
            FAApplication.handleDeepLink(null);

            //Create list of image path for the naming activity
            final ArrayList<String> list = new ArrayList<>();
            // The naming activity gets the file path and returns through attachmentPickerLauncher,
            // so onAttachmentsResult uploads the named files.
            list.add(photoURI.getPath());

            attachmentsIntent.putStringArrayListExtra("file_paths", list);
            attachmentPickerLauncher.launch(attachmentsIntent);
        } else {
            showMessage(R.string.failed_capture_attachment);
        }
    }

    ActivityResultLauncher<Intent> imageCaptureLauncher = registerForActivityResult(
            new StartActivityForResult(),
            this::onImageCaptured
    );

    private void onVideoCaptured(ActivityResult result) {
        if (result.getResultCode() != Activity.RESULT_OK) {
            return;
        }

        File mediaFile = new File(this.currentPhotoPath);
        // A missing file ends the flow without a message.
        if (mediaFile.exists()) {
            // The naming activity is given the file under the extension its container type has.
            File sharedMediaFile = FileUtils.fixVideoExtension(mediaFile);
            Uri mediaFileUri = Uri.fromFile(sharedMediaFile);

            if (mediaFileUri != null) {
                //Clean the deep-link data if any
                FAApplication.handleDeepLink(null);

                final Intent attachmentsIntent = new Intent(getFaActivity(), AttachmentsNamingNewActivity.class);

                //Create list of file paths for the naming activity
                final ArrayList<String> list = new ArrayList<>();

                list.add(mediaFileUri.getPath());

                attachmentsIntent.putStringArrayListExtra("file_paths", list);
                // The naming result goes to onAttachmentsResult, as for image captures.
                attachmentPickerLauncher.launch(attachmentsIntent);
            } else {
                showMessage(R.string.failed_capture_attachment);
            }
        }
    }

    ActivityResultLauncher<Intent> videoCaptureLauncher = registerForActivityResult(
            new StartActivityForResult(),
            this::onVideoCaptured
    );

    private void onFilePicked(ActivityResult result) {
        if (result.getResultCode() != Activity.RESULT_OK) {
            return;
        }
        //Check if any data was returned from Intent before proceeding
        final Intent data = result.getData();
        if (data == null) {
            return;
        }

        final Uri uri = data.getData();

        if (uri == null) {
            return;
        }

        // Makes sure the offline folder exists before copying into it.
        Attachments.ensureOfflineDir();

        Context context = getContext() != null ? getContext() : FAApplication.getAppContext();
        String newName = FileUtils.getDisplayName(context, uri);
        // Without a display name nothing is copied.
        if (newName == null) {
            return;
        }
        //Keep only the last segment of the name, so the file stays inside the offline folder
        if (newName != null) {
            // For example, "../docs/x.pdf" becomes "x.pdf", while empty names, "." and ".." are
            // rejected. Two picks with the same display name map to the same file in the offline
            // folder.
            newName = new File(newName).getName();
            if (newName.isEmpty() || ".".equals(newName) || "..".equals(newName)) {
                return;
            }
        }
        //Obtain the file reference according to the given name
        File file = new File(Attachments.offlineDir, newName);
        //Copy the file contents from Uri to local file
        FileUtils.copyUriToFile(context, uri, file);
        //Retrieve the file path from the given File reference
        final String filePath = file.getPath();
        // The copied file then goes through the naming activity and on to onAttachmentsResult.
        if (StringUtils.isNotEmpty(filePath)) {
            final Intent namingIntent = new Intent(getFaActivity(), AttachmentsNamingNewActivity.class);
            final ArrayList<String> list = new ArrayList<>();
            list.add(filePath);
            namingIntent.putStringArrayListExtra("file_paths", list);

            attachmentPickerLauncher.launch(namingIntent);
        }
    }

    ActivityResultLauncher<Intent> getContentLauncher = registerForActivityResult(
            new StartActivityForResult(),
            this::onFilePicked
    );

    private final ActivityResultLauncher<String> cameraPermissionLauncher =
            registerForActivityResult(new RequestPermission(), this::onCameraPermissionResult);

    /**
     * When granted, the capture starts. When denied and the system says no rationale should be
     * shown, the denied dialog appears; otherwise nothing happens.
     */
    private void onCameraPermissionResult(Boolean isGranted) {
        if (isGranted) {
            launchImageCapture();
        } else {
            if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                PermissionUtilsKt.INSTANCE.showPermissionDeniedDialog(
                        requireContext(),
                        FAFragment::onCameraRationaleDenied
                );
            }
        }
    }

    private final ActivityResultLauncher<String> cameraVideoPermissionLauncher =
            registerForActivityResult(new RequestPermission(), this::onVideoPermissionResult);

    /**
     * Same handling as onCameraPermissionResult, ending in video capture.
     */
    private void onVideoPermissionResult(Boolean isGranted) {
        if (isGranted) {
            launchVideoCapture();
        } else {
            if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                PermissionUtilsKt.INSTANCE.showPermissionDeniedDialog(
                        requireContext(),
                        FAFragment::onCameraDenied
                );
            }
        }
    }

    private final ActivityResultLauncher<String[]> cameraMultiPermissionLauncher =
            registerForActivityResult(new RequestMultiplePermissions(), this::onImagePermissionsResult);

    /**
     * Capture needs both permissions; when either is refused, the dialog appears if either
     * permission has no rationale to show.
     */
    private void onImagePermissionsResult(Map<String, Boolean> perms) {
        if (Boolean.TRUE.equals(perms.get(Manifest.permission.CAMERA)) &&
                Boolean.TRUE.equals(perms.get(Manifest.permission.READ_EXTERNAL_STORAGE))) {
            launchImageCapture();
        } else {
            if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA) ||
                    !shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                PermissionUtilsKt.INSTANCE.showPermissionDeniedDialog(
                        requireContext(),
                        FAFragment::onImagesRationalDenied
                );
            }
        }
    }

    private final ActivityResultLauncher<String[]> videoMultiPermissionLauncher =
            registerForActivityResult(new RequestMultiplePermissions(), this::onVideoPermissionsResult);

    /**
     * Same rules as onImagePermissionsResult, ending in video capture.
     */
    private void onVideoPermissionsResult(Map<String, Boolean> perms) {
        if (Boolean.TRUE.equals(perms.get(Manifest.permission.CAMERA)) &&
                Boolean.TRUE.equals(perms.get(Manifest.permission.READ_EXTERNAL_STORAGE))) {
            launchVideoCapture();
        } else {
            if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA) ||
                    !shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                PermissionUtilsKt.INSTANCE.showPermissionDeniedDialog(
                        requireContext(),
                        FAFragment::onVideoRationalDenied
                );
            }
        }
    }

    private final ActivityResultLauncher<String> storagePermissionLauncher =
            registerForActivityResult(new RequestPermission(), this::onStorageResult);

    /**
     * When granted, the picker opens; otherwise the denied dialog appears only when no rationale
     * should be shown.
     */
    private void onStorageResult(Boolean isGranted) {
        if (isGranted) {
            launchFilePicker();
        } else {
            if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                PermissionUtilsKt.INSTANCE.showPermissionDeniedDialog(
                        requireContext(),
                        FAFragment::onStorageRationalDenied
                );
            }
        }
    }

    private static Unit onCameraDenied() {
        return null;
    }

    private static Unit onImagesRationalDenied() {
        return null;
    }

    private static Unit onVideoRationalDenied() {
        return null;
    }

    private static Unit onStorageRationalDenied() {
        return null;
    }

    /**
     * Passed to PermissionUtilsKt as callbacks; each of these starts its flow only when given true
     * and returns null for the Unit result.
     */
    private Unit onCameraGranted(Boolean isGranted) {
        if (isGranted) {
           launchImageCapture();
        }
        return null;
    }

    private Unit onStorageGranted(Boolean isGranted) {
        if (isGranted) {
            launchFilePicker();
        }
        return null;
    }

    private Unit onImagesGranted(Boolean allGranted) {
        if (allGranted) {
            launchImageCapture();
        }
        return null;
    }

    private Unit onVideoCameraGranted(Boolean isGranted) {
        if (isGranted) {
            launchVideoCapture();
        }
        return null;
    }

    private Unit onVideoGranted(Boolean allGranted) {
        if (allGranted) {
            launchVideoCapture();
        }
        return null;
    }

    /**
     * 104857600 is 100 × 1024 × 1024 bytes, compared against File.length() in uploadAttachments.
     */
    private long maxAttachmentSize = 104857600; //100MB
}
