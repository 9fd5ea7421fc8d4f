/*
 * Shows one asset within one job: a location cell, the contact, an asset summary, custom fields,
 * three long-text editors, the asset's attachments and, when the user may list tasks, the job's
 * task results for this asset. The arguments supply the asset, the job and an optional task
 * result, and the customer is taken from the asset's location. Cells come from a generator. Its
 * resetCells runs buildDetailCells and opens the task cursor, and then generateCells walks that
 * cursor. Before each rebuild, saveEditors copies editor text back into the asset. Broadcast
 * intents and menu items drive removal from the job, task picking, attachment download and history
 * requests, and results from child activities are routed by request code.
 */
package com.ixsatra.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.DialogFragment;

import com.ixsatra.app.FAApplication;
import com.ixsatra.app.FAConstants;
import com.ixsatra.app.R;
import com.ixsatra.app.assets.AssetMoveActivity;
import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.data.interfaces.AttachmentHandler;
import com.ixsatra.app.data.interfaces.IBindDataStore;
import com.ixsatra.app.data.interfaces.IDataStore;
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
import com.ixsatra.app.data.stores.AccomplishedStoreFactory;
import com.ixsatra.app.data.stores.AssetStoreFactory;
import com.ixsatra.app.data.stores.BindStoreFactory;
import com.ixsatra.app.data.stores.JobStoreFactory;
import com.ixsatra.app.intents.FAINTENT;
import com.ixsatra.app.intents.FAReceiver;
import com.ixsatra.app.services.SyncService;
import com.ixsatra.app.ui.cells.AssetJobDetailsCell;
import com.ixsatra.app.ui.cells.AssetNoContactHeaderCell;
import com.ixsatra.app.ui.cells.AttachmentHeaderCell;
import com.ixsatra.app.ui.cells.AttachmentListCell;
import com.ixsatra.app.ui.cells.ContactListCell;
import com.ixsatra.app.ui.cells.FormAssetCustomFieldsCell;
import com.ixsatra.app.ui.cells.FormTextInputCell;
import com.ixsatra.app.ui.cells.LocationListCell;
import com.ixsatra.app.ui.cells.TaskListCell;
import com.ixsatra.app.ui.cells.TasksHeaderCell;
import com.ixsatra.app.ui.foundation.FAFragment;
import com.ixsatra.app.ui.foundation.FAMenuItem;
import com.ixsatra.app.ui.foundation.FANormalFragment;
import com.ixsatra.app.ui.foundation.cell.Cell;
import com.ixsatra.app.utils.Attachment;
import com.ixsatra.app.utils.Attachments;
import com.ixsatra.app.utils.AutoSaveContainer;
import com.ixsatra.app.utils.CrashReporting;
import com.ixsatra.app.utils.CrewMember;
import com.ixsatra.app.utils.Entities;
import com.ixsatra.app.utils.FAWorkflowPermissions;
import com.ixsatra.app.utils.FileUtils;
import com.ixsatra.app.utils.FormHelper;
import com.ixsatra.app.utils.LogentriesUtils;
import com.ixsatra.app.utils.ModelUtils;
import com.ixsatra.app.utils.ParamUtils;
import com.ixsatra.app.utils.Popup;
import com.ixsatra.app.utils.StringUtils;
import com.ixsatra.app.utils.SystemUtils;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.CellBuildException;

/**
 * Implements AttachmentHandler because each attachment list cell is given this fragment as its
 * handler, so a tap on an attachment comes back to onAttachmentAdded.
 */
public class AssetJobDetailsFragment extends FANormalFragment implements AttachmentHandler {
    /**
     * The asset, customer and job are replaced when sync resumes or a child activity returns.
     * accomplished is the task result to highlight, set from the arguments or from a
     * JobAssetTaskView intent.
     */
    private Asset asset;
    private Accomplished accomplished;
    private Customer customer;
    private Job job;

    /**
     * One holder lives for the fragment's lifetime and is handed to setAutoSaveContainer in the
     * constructor, while the cells inside it are replaced on each build.
     */
    private final AssetCellHolder cells = new AssetCellHolder();

    public AssetJobDetailsFragment() {
        super();
        setAutoSaveContainer(this.cells);
    }

    /**
     * Holds the editor cells that buildDetailCells recreates and saveEditors reads. The
     * custom-fields cell is the exception: it is created once and kept across rebuilds. All access
     * goes through static getters and setters that take the holder.
     */
    private static class AssetCellHolder extends AutoSaveContainer {
        private FormAssetCustomFieldsCell customFieldsCell;
        private FormTextInputCell descriptionCell;
        private FormTextInputCell manuGuidelinesCell;
        private FormTextInputCell maintNotesCell;
        private LocationListCell locationCell;

        static FormAssetCustomFieldsCell getCustomFieldsCell(AssetCellHolder holder) {
            return holder.customFieldsCell;
        }

        static FormTextInputCell getDescriptionCell(AssetCellHolder holder) {
            return holder.descriptionCell;
        }

        static LocationListCell getLocationCell(AssetCellHolder holder) {
            return holder.locationCell;
        }

        static FormTextInputCell getMaintNotesCell(AssetCellHolder holder) {
            return holder.maintNotesCell;
        }

        static FormTextInputCell getManuGuidelinesCell(AssetCellHolder holder) {
            return holder.manuGuidelinesCell;
        }

        static void setCustomFieldsCell(AssetCellHolder holder, FormAssetCustomFieldsCell cell) {
            holder.customFieldsCell = cell;
        }

        static void setDescriptionCell(AssetCellHolder holder, FormTextInputCell cell) {
            holder.descriptionCell = cell;
        }

        static void setLocationCell(AssetCellHolder holder, LocationListCell cell) {
            holder.locationCell = cell;
        }

        static void setMaintNotesCell(AssetCellHolder holder, FormTextInputCell cell) {
            holder.maintNotesCell = cell;
        }

        static void setManuGuidelinesCell(AssetCellHolder holder, FormTextInputCell cell) {
            holder.manuGuidelinesCell = cell;
        }
    }

    @Override
    protected Model getCurrentModel() {
        return asset;
    }

    @Override
    protected String getUploadName() {
        // Dereferences the asset directly, so this relies on initFromArguments having kept a
        // non-null asset.
        return asset.getName();
    }

    @Override
    protected void registerIntentReceivers() {
        super.registerIntentReceivers();
        
        // Attachment caching is offered only on a job that is not locked for this user. The menu
        // gets either the clear item or the cache item, chosen by whether the job already has
        // local files, never both.
        if (null != job && !job.isLockedForCurrentUser()) {
            if (Attachments.hasLocalFiles(job)) {
                registerMenuItem(FAMenuItem.JOB_CLEAR_ATTACHMENTS,
                        createCleanCacheReceiver(job));
            } else {
                registerMenuItem(FAMenuItem.JOB_CACHE_ATTACHMENTS,
                        createDownloadAllReceiver(job));
            }
        }

        registerIntent(FAFragment.AttachmentAdd.class, new FAReceiver<FAFragment.AttachmentAdd>() {
            @Override
            public void deliver(FAFragment.AttachmentAdd data) {
                // Attachment-add requests are broadcast for any model; only those whose model
                // extra is an Asset are handled here.
                final Object model = data.getExtras().get("model");
                if (model instanceof Asset) {
                    handleAttachmentAdd(data);
                }
            }
        });

        // Removal of the asset from the job is offered only when task removal is allowed and the
        // job is unlocked. The count of this job's task results for the asset feeds the inner
        // check.
        if (FAWorkflowPermissions.canRemoveTasks(job) && !job.isLockedForCurrentUser()) {
            int count = FaDataStores.getInstance().accomplishedStore.countForJobAsset(job.getUuid(), asset.getUuid());
            if (count > 0 && !FAWorkflowPermissions.canRemoveTasks(job)) {
                // can't remove asset
            } else {
                registerMenuItem(FAMenuItem.JOB_REMOVE_ASSET, new FAReceiver<FAMenuItem.MenuActionJobRemoveAsset>() {
                    @Override
                    public void deliver(FAMenuItem.MenuActionJobRemoveAsset data) {
                        if (null != getFaActivity()) {

                            // Removal proceeds only while the job is paused, active or not
                            // started. In any other state a popup explains why and nothing else
                            // happens.
                            if (job.isPaused() || job.isActive() || job.isNotStarted()) {
                                //normal path
                            } else {
                                new Popup(R.array.asset_job_state_not_editable).broadcast();
                                return;
                            }

                            // Users with asset update permission, or any user when the asset is
                            // writable, get the full three-option dialog. Everyone else gets the
                            // dialog that only offers removal while keeping the location.
                            if (Entities.getInstance().hasPermission("Asset", Entities.Permissions.UPDATE, true)
                                    || FormHelper.isModelWritable(asset)) {

                            } else {
                                if (null != getFragmentManager()) {
                                    final RemoveAssetKeepLocationOnlyDialogFragment dialogSimple = new RemoveAssetKeepLocationOnlyDialogFragment();
                                    dialogSimple.show(getFragmentManager(), "");
                                }
                                return;
                            }

                            if (null != getFragmentManager()) {
                                final RemoveAssetDialogFragment dialogEx = new RemoveAssetDialogFragment(asset, job);
                                dialogEx.show(getFragmentManager(), "");
                            }
                        }
                    }
                });

                // Simple
                registerIntent(AssetRemoveAndKeepLocation.class, new FAReceiver<AssetRemoveAndKeepLocation>() {

                    @Override
                    public void deliver(AssetRemoveAndKeepLocation data) {
                        getFaActivity();

                        // Counts this job's task results for the asset and closes the cursor
                        // straight after. With at least one result the user must first confirm
                        // through a popup under request 74, which onActivityResult handles. With
                        // none, removal runs at once and its outcome intent is broadcast.
                        final IResultIterator<Accomplished> it = AccomplishedStoreFactory.createAccomplishedStore(asset.isDirty())
                                .findByJobAndCode(job.getUuid(), asset.getUuid());

                        final int taskCount = it.getCount();
                        it.close();

                        if (taskCount > 0) {
                            new Popup(R.array.asset_remove_with_tasks_confirm).showPopupFromFragment(AssetJobDetailsFragment.this, 74);
                        } else {
                            resolveRemoveAction().broadcast();
                        }

                    }
                });

                // Different Location
                registerIntent(AssetRemoveAndMoveToDifferentLocation.class, new FAReceiver<AssetRemoveAndMoveToDifferentLocation>() {
                    @Override
                    public void deliver(AssetRemoveAndMoveToDifferentLocation data) {
                        // Both move flows start the removal wizard under request 70, and a
                        // successful result queues AssetRemoved. For the customer move, the extra
                        // flag inside the intent is what selects it.
                        data.launchFromFragment(AssetJobDetailsFragment.this, AssetWizardRemoveFromJobActivity.class, 70);
                    }
                });

                // Different Customer
                registerIntent(AssetRemoveAndMoveToDifferentCostumer.class, new FAReceiver<AssetRemoveAndMoveToDifferentCostumer>() {
                    @Override
                    public void deliver(AssetRemoveAndMoveToDifferentCostumer data) {
                        data.launchFromFragment(AssetJobDetailsFragment.this, AssetWizardRemoveFromJobActivity.class, 70);
                    }
                });
            }
        }

        // Registered only if a task result came with the arguments. A later JobAssetTaskView
        // replaces the highlighted result and refreshes the list with it as pending data.
        if (null != accomplished) {
            registerIntent(JobAssetTaskView.class, new FAReceiver<JobAssetTaskView>() {
                @Override
                public void deliver(JobAssetTaskView data) {
                    AssetJobDetailsFragment.this.accomplished = data.getAccomplished();
                    setPendingDataAndRefresh(AssetJobDetailsFragment.this.accomplished);
                }
            });
        }

        registerIntent(TasksHeaderCell.TaskAdd.class, new FAReceiver<TasksHeaderCell.TaskAdd>() {
            @Override
            public void deliver(TasksHeaderCell.TaskAdd data) {
                // Opens the task picker with task groups for this job under request 76. The picked
                // task or task group comes back through onActivityResult.
                new TasksFragment.TaskPickWithTaskGroups(job).launchFromFragment(AssetJobDetailsFragment.this, TaskPickWizardActivity.class, 76);
            }
        });

        registerIntent(TaskListCell.JobTaskComplete.class, new FAReceiver<TaskListCell.JobTaskComplete>() {
            @Override
            public void deliver(TaskListCell.JobTaskComplete data) {
                // Picks the dirty or clean store to match the job and reloads the result by uuid,
                // so the stored record is the one toggled. It then flips the done flag, saves, and
                // broadcasts Populate to rebuild the list. An intent without an accomplished extra
                // is ignored.
                final IDataStore resultsStore = AccomplishedStoreFactory.createAccomplishedStore(job.isDirty());
                final Model resultModel = data.getAccomplished();

                if (resultModel != null) {
                    final Accomplished result = (Accomplished) resultsStore.get(resultModel.getUuid());

                    final boolean isDone = result.isDone();
                    result.setDone(!isDone);
                    resultsStore.save(result);
                    new FAFragment.Populate().broadcast();
                }
            }
        });

        // Single-location view requests open the map activity directly.
        registerIntent(LocationsMapFragment.SingleLocationView.class, new FAReceiver.ActivitySpawner<>(getFaActivity(), SimpleMapActivity.class));

        registerIntent(JobHistoryFragment.AssetHistoryView.class, new FAReceiver<JobHistoryFragment.AssetHistoryView>() {
                    @Override
                    public void deliver(JobHistoryFragment.AssetHistoryView data) {
                        requestAssetHistory(data.getAsset());
                    }
                });

        // contact picking
        registerIntent(ContactsFragment.ContactPick.class, new FAReceiver.ActivityForResultSpawner<>(this, ContactsActivity.class, 2));
        // The picked location itself is not used. Instead, the asset move activity starts with the
        // asset uuid and the change-location action under request 73, after which onActivityResult
        // reloads the asset and refreshes the area text.
        registerIntent(LocationsFragment.LocationPick.class, new FAReceiver<LocationsFragment.LocationPick>() {
            @Override
            public void deliver(LocationsFragment.LocationPick data) {
                Intent resultIntent = new Intent(getContext(), AssetMoveActivity.class);
                resultIntent.putExtra("asset_uuid", asset.getUuid());
                resultIntent.setAction("action_change_location");
                startActivityForResult(resultIntent, 73);
            }
        });
    }

    @Override
    protected void initFromArguments(Bundle arguments) {
        // A non-null asset here means the fragment is being initialised again. The old asset's
        // JSON, the activity name and the user uuid are written to the cache store log before the
        // asset is overwritten. A JSON failure only drops the asset dump from the message.
        if (null != this.asset) {
            StringBuilder assetLogStringBuilder = new StringBuilder("Asset Job Details Screen: Asset should be null when creating the screen");

            assetLogStringBuilder.append(" asset: ");
            try {
                final JSONObject assetJsonObject = this.asset.toJson();
                assetLogStringBuilder.append(assetJsonObject.toString(2));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (null != getActivity()) {
                assetLogStringBuilder.append(" activity: ");
                assetLogStringBuilder.append(getActivity().getComponentName().toString());
            }

            assetLogStringBuilder.append(" user_uuid: ");
            assetLogStringBuilder.append(FAApplication.getSettings().getUserUuid());
            FAApplication.getCacheStore().log(assetLogStringBuilder.toString());
        }

        this.asset = arguments.getParcelable("asset");
        // The asset must exist and have a location, because the customer is read from that
        // location. Otherwise the activity is finished and the rest of the setup is skipped.
        if (null == this.asset || null == this.asset.getLocation()) {
            closeScreen();
            return;
        }

        this.customer = asset.getLocation().getCustomer();
        // The job is read from the bundle through ParamUtils. The optional task result under acc
        // becomes pending data, so the list can start at it.
        this.job = ParamUtils.getJobFromBundle(arguments);
        this.accomplished = arguments.getParcelable("acc");
        if (null != this.accomplished) {
            setPendingData(this.accomplished);
        }
    }

    /**
     * Recreates the three long-text editors and the location cell from the current asset on every
     * call, so unsaved text must be read by saveEditors first. Every editor becomes read-only when
     * the job is locked for the current user, and the job must be non-null here.
     */
    private void buildDetailCells() {
        if (null == this.asset) {
            return;
        }

        FormTextInputCell descriptionCell = new FormTextInputCell();
        // text is the placeholder shown when the asset value is empty. title comes from the same
        // enum that onActivityResult parses for request 68 to choose which field to update.
        descriptionCell.text = getString(R.string.asset_no_description);
        descriptionCell.compact = true;
        // 4096 is the character cap shared by all three long-text fields.
        descriptionCell.maxLength = 4096;
        descriptionCell.expanded = true;
        descriptionCell.longText = true;
        descriptionCell.title = AssetFragment.ASSET_LONG_TEXT_UNIQUE_ID.DESCRIPTION.toString();
        descriptionCell.setText(asset.getDescription());
        descriptionCell.editable = !job.isLockedForCurrentUser();
        AssetCellHolder.setDescriptionCell(cells, descriptionCell);

        FormTextInputCell manuGuidelinesCell = new FormTextInputCell();
        manuGuidelinesCell.text = getString(R.string.asset_no_guidelines);
        manuGuidelinesCell.compact = true;
        manuGuidelinesCell.maxLength = 4096;
        manuGuidelinesCell.expanded = true;
        manuGuidelinesCell.longText = true;
        manuGuidelinesCell.title = AssetFragment.ASSET_LONG_TEXT_UNIQUE_ID.MANU_GUIDELINES.toString();
        manuGuidelinesCell.setText(asset.getManufacturerNotes());
        manuGuidelinesCell.editable = !job.isLockedForCurrentUser();
        AssetCellHolder.setManuGuidelinesCell(cells, manuGuidelinesCell);

        FormTextInputCell maintNotesCell = new FormTextInputCell();
        maintNotesCell.text = getString(R.string.asset_no_notes);
        maintNotesCell.compact = true;
        maintNotesCell.maxLength = 4096;
        maintNotesCell.expanded = true;
        maintNotesCell.longText = true;
        maintNotesCell.title = AssetFragment.ASSET_LONG_TEXT_UNIQUE_ID.MAINT_NOTES.toString();
        maintNotesCell.setText(asset.getMaintenanceNotes());

        // Only the maintenance notes show a lock control, and it starts unlocked.
        maintNotesCell.hasLock = true;
        maintNotesCell.locked = false;
        maintNotesCell.editable = !job.isLockedForCurrentUser();
        AssetCellHolder.setMaintNotesCell(cells, maintNotesCell);

        // The location is passed to the cell only when the asset has a location reference;
        // otherwise the cell gets null.
        Location location = null;
        if (asset.getLocationRef() != null) {
            location = asset.getLocation();
        }
        AssetCellHolder.setLocationCell(cells, new LocationListCell());
        AssetCellHolder.getLocationCell(cells).location = location;
        AssetCellHolder.getLocationCell(cells).showLabel = true;
        AssetCellHolder.getLocationCell(cells).label = asset.getName();
        AssetCellHolder.getLocationCell(cells).asset = asset;
        AssetCellHolder.getLocationCell(cells).hideEdit = true;
        AssetCellHolder.getLocationCell(cells).showInput = true;
        // The location cell's embedded input edits the asset's area text. It uses the
        // unknown-location string as placeholder and takes its length cap from resources.
        AssetCellHolder.getLocationCell(cells).input.text = getString(R.string.asset_location_unknown);
        AssetCellHolder.getLocationCell(cells).input.compact = true;
        AssetCellHolder.getLocationCell(cells).input.maxLength = getResources().getInteger(R.integer.asset_location_max_length);
        AssetCellHolder.getLocationCell(cells).input.expanded = true;
        AssetCellHolder.getLocationCell(cells).input.setText(asset.getArea());
        AssetCellHolder.getLocationCell(cells).input.editable = !job.isLockedForCurrentUser();

        // The pick control is hidden when the job is locked for the current user.
        AssetCellHolder.getLocationCell(cells).showPick = !job.isLockedForCurrentUser();
    }

    @Override
    public void onAttachmentAdded(final Attachment attachment, String fileName,
                                  String formattedFileSize, boolean isOfflineFile, String dateCreated) {

        try {
            final Attachment attachmentInCache = Attachments.findAttachment(fileName, asset);
            // editable is true only for a non-null job that is paused, not substate-flagged and
            // not locked for this user. It is then passed to openAttachment.
            final boolean editable = null != this.job && !this.job.isSubstateFlagged() && this.job.isPaused() && !this.job.isLockedForCurrentUser();

            // When the file is not cached and there is no network, nothing happens and no message
            // is shown.
            if (attachmentInCache == null) {
                if (SystemUtils.isNetworkConnected()) {
                    // Only download when network is present.
                    this.showCancellableProgress();

                    // The download goes into the asset's model directory, created on demand, under
                    // a name built from the attachment and the asset uuid.
                    final File modelDirectory = Attachments.getModelDir(asset);
                    if (!modelDirectory.exists()) {
                        modelDirectory.mkdirs();
                    }

                    final String targetFile = Attachments.buildFileName(attachment,
                            asset.getUuid());
                    final File targetOutputPath = FileUtils.getOrCreateFile(modelDirectory, targetFile, false);

                    final IntentFilter filter_complete = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
                    // Download-complete broadcasts arrive for every download, so the receiver
                    // ignores any id other than the one stored from enqueue. When its own download
                    // finishes, it records the local path, stores the attachment against the asset
                    // and opens it. For its own id it always unregisters itself, so it acts once.
                    receiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            final long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                            if (downloadId != AssetJobDetailsFragment.this.downloadId) {
                                return;
                            }

                            hideProgress();

                            if (Attachments.isDownloadComplete(downloadId)) {
                                attachment.setUrlCached(targetOutputPath.toString());
                                Attachments.storeAttachment(attachment, asset);

                                openAttachment(attachment, editable, AssetJobDetailsFragment.this.job.getAsset());
                            }
                            context.unregisterReceiver(this);
                        }
                    };

                    final DownloadManager.Request downloadRequest = Attachments.buildDownloadRequest(attachment,
                            targetFile, targetOutputPath, modelDirectory);
                    final DownloadManager manager = Attachments.getDownloadManager();
                    // The id is stored before the receiver is registered. The receiver is
                    // registered only while the fragment has an activity; with none, the download
                    // still runs but nothing opens the file.
                    downloadId = manager.enqueue(downloadRequest);
                    if (null != getActivity()) {
                        getActivity().registerReceiver(receiver, filter_complete);
                    }
                }
            } else {
                if (null != this.job) {
                    openAttachment(attachmentInCache, editable, this.job.getAsset());
                }
            }
        } catch (Exception e) {
            // Any failure, including one while setting up the download, hides the progress
            // indicator, records the exception and shows the exception text in a popup.
            hideProgress();
            Log.w("AttachmentListCell", String.valueOf(e.getMessage()));
            CrashReporting.recordException(e);

            String[] popupMessage = new String[] {"Cannot view attachment", "Error while retrieving attachment: " + e.toString()};
            new Popup(popupMessage).broadcast();
        }
    }

    @Override
    protected void onRefreshLayout() {
        super.onRefreshLayout();
        // Saves editor text into the asset before buildDetailCells replaces the editors, and only
        // then reloads the list. Reversing these two calls would lose unsaved edits.
        saveEditors();
        buildDetailCells();
        reload();
    }

    protected void closeScreen() {
        // Finishes the host activity; does nothing once the fragment is detached.
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    public Job getJob() {
        return this.job;
    }

    @Override
    protected void onSyncResumed() {
        // After sync, the job and the asset are each re-read from the dirty or clean store that
        // matches their own flag, and the customer is derived again from the fresh asset's
        // location. A failure prints the stack trace and keeps the previous object. A failed job
        // lookup does not stop the asset refresh.
        if (null != this.job) {
            try {
                this.job = (Job) JobStoreFactory.createJobStore(this.job.isDirty()).findMatching(this.job);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (null != this.asset) {
            try {
                this.asset = (Asset) AssetStoreFactory.createAssetStore(asset.isDirty()).findMatching(this.asset);
                this.customer = asset.getLocation().getCustomer();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void populateCells(List<Cell> cells) {
        // The list is built by AssetCellGenerator, so this path only empties it.
        cells.clear();
    }

    @Override
    protected FAFragment.CellGenerator createCellGenerator() {
        return new AssetCellGenerator();
    }

    /**
     * resetCells prepares data and opens the task cursor, and generateCells adds cells in a fixed
     * order. countCells and getStartPosition compute positions from that same order, and
     * clearCells closes the cursor.
     */
    private class AssetCellGenerator extends FAFragment.CellGenerator {
        private List<Attachment> attachments;
        private IResultIterator<Accomplished> accomplishedIterator;
        private IBindDataStore<Bind> bindStore;
        private int accomplishedCount;

        @Override
        protected void resetCells() {
            buildDetailCells();
            // The custom-fields cell is created only the first time, so its state survives
            // rebuilds, unlike the other editors.
            if (AssetCellHolder.getCustomFieldsCell(cells) == null) {
                AssetCellHolder.setCustomFieldsCell(cells, new FormAssetCustomFieldsCell(asset, !job.isLockedForCurrentUser()));
            }

            // This list feeds only countCells and getStartPosition. generateCells reads the
            // attachments again after reloading the asset.
            attachments = Attachments.getAttachmentsFor(asset);

            // The task cursor is opened only with Task LIST permission. Without it, the iterator
            // and accomplishedCount keep their previous values.
            if (Entities.getInstance().hasPermission("Task", Entities.Permissions.LIST, true)) {
                accomplishedIterator = AccomplishedStoreFactory.createAccomplishedStore(job.isDirty())
                        .findByJobAndCode(job.getUuid(), asset.getUuid());
                accomplishedCount = accomplishedIterator.getCount();
            }

            bindStore = BindStoreFactory.createBindStore(job.isDirty());
        }

        @Override
        protected void generateCells() throws CellBuildException {
            // Positions 0 to 7 are, in order: the location, the contact or no-contact header, the
            // asset summary, custom fields, description, guidelines, maintenance notes and the
            // attachment header. These are the 8 fixed cells that countCells and getStartPosition
            // add.
            addCell(AssetCellHolder.getLocationCell(cells));

            Contact contact = asset.getContact();
            // With no contact, a header carrying the customer is shown. Otherwise the contact cell
            // is clickable and locked on a locked job.
            if (null == contact) {
                AssetNoContactHeaderCell noContactHeader = new AssetNoContactHeaderCell();
                noContactHeader.customer = customer;
                noContactHeader.readOnly = job.isLockedForCurrentUser();

                addCell(noContactHeader);
            } else {
                ContactListCell contactCell = new ContactListCell();
                contactCell.contact = contact;
                contactCell.customer = customer;
                contactCell.clickable = true;
                contactCell.locked = job.isLockedForCurrentUser();

                addCell(contactCell);
            }

            AssetJobDetailsCell assetJobDetailsCell = new AssetJobDetailsCell();
            assetJobDetailsCell.asset = asset;
            addCell(assetJobDetailsCell);

            addCell(AssetCellHolder.getCustomFieldsCell(cells));
            addCell(AssetCellHolder.getDescriptionCell(cells));
            addCell(AssetCellHolder.getManuGuidelinesCell(cells));
            addCell(AssetCellHolder.getMaintNotesCell(cells));

            // The asset is reloaded from the store before the attachment cells are built, and the
            // fragment's field is replaced with the fresh copy.
            asset = FaDataStores.getInstance().assetStore.get(asset.getUuid());

            final AttachmentHeaderCell attachmentHeaderCell = new AttachmentHeaderCell();
            attachmentHeaderCell.model = asset;
            attachmentHeaderCell.job = job;
            attachmentHeaderCell.disabled = job.isLockedForCurrentUser();

            addCell(attachmentHeaderCell);
            for (final Attachment a : Attachments.getAttachmentsFor(asset)) {
                final AttachmentListCell attachmentListCell = new AttachmentListCell();
                attachmentListCell.model = asset;
                attachmentListCell.job = job;
                attachmentListCell.attachment = a;
                attachmentListCell.attachmentHandler = AssetJobDetailsFragment.this;
                attachmentListCell.editDisabled = job.isLockedForCurrentUser();

                addCell(attachmentListCell);
            }

            if (Entities.getInstance().hasPermission("Task", Entities.Permissions.LIST, true)) {
                TasksHeaderCell tasksHeaderCell = new TasksHeaderCell();
                tasksHeaderCell.job = job;
                tasksHeaderCell.locked = job.isLockedForCurrentUser();
                addCell(tasksHeaderCell);

                // Consumes the cursor opened in resetCells without rewinding it; getStartPosition
                // rewinds after its own walk.
                while (accomplishedIterator.hasNext()) {
                    final Accomplished jobTaskResult = accomplishedIterator.next();
                    Task task = jobTaskResult.getTask();

                    TaskListCell jobTaskListCell = new TaskListCell();
                    jobTaskListCell.job = job;
                    jobTaskListCell.task = task;
                    jobTaskListCell.accomplished = jobTaskResult;
                    jobTaskListCell.asset = asset;
                    jobTaskListCell.completable = true;
                    jobTaskListCell.showDetails = true;

                    // The crew member is looked up by the result's assignee. flagged means that
                    // assignee is in the crew map but no longer assigned to the job.
                    CrewMember cm = null;
                    if (null != jobTaskResult.getAssigneeRef()) {
                        cm = job.getCrewMap().get(jobTaskResult.getAssigneeRef());

                    }

                    final String taskAssigneeUuid = jobTaskResult.getAssigneeRef();
                    jobTaskListCell.flagged = cm != null && !job.isCrewMemberAssigned(taskAssigneeUuid);

                    final String currentUserUuid = FAApplication.getSettings().getUserUuid();
                    // On a job assigned to the current user, a result is locked when its crew
                    // member is done and not in transit, or when another assigned crew member owns
                    // it. Because && binds tighter than ||, a completed job locks every result on
                    // this branch. On other jobs, a result is locked only when the current user
                    // owns it but is no longer assigned.
                    if (job.isAssignedToCurrentUser()) {
                        if (cm != null && cm.isDone() && !cm.isInTransit()) {
                            jobTaskListCell.locked = true;

                        } else if (cm != null && !taskAssigneeUuid.equals(currentUserUuid)
                                && job.isCrewMemberAssigned(taskAssigneeUuid) || job.isCompleted()) {
                            jobTaskListCell.locked = true;
                        }
                    } else {
                        if (cm != null && taskAssigneeUuid.equals(currentUserUuid) && !job.isCrewMemberAssigned(taskAssigneeUuid)) {
                            jobTaskListCell.locked = true;
                        }
                    }

                    // Highlights the result whose uuid matches the one from the arguments or from
                    // a JobAssetTaskView.
                    jobTaskListCell.selected = AssetJobDetailsFragment.this.accomplished != null
                            && jobTaskResult.getUuid().equals(AssetJobDetailsFragment.this.accomplished.getUuid());

                    // doneCount is the number of distinct product refs bound to this result, since
                    // the set collapses duplicates: binds to products A, A and B give 2.
                    // totalCount is the number of attachments on the result.
                    Set<String> bindUuids = new HashSet<>();
                    final IResultIterator<Bind> productUuidIterator = bindStore.getBindsForItem(
                            jobTaskResult.getUuid());
                    while (productUuidIterator.hasNext()) {
                        final Bind bind = productUuidIterator.next();
                        bindUuids.add(bind.getProductRef());
                    }
                    productUuidIterator.close();
                    jobTaskListCell.doneCount = bindUuids.size();

                    jobTaskListCell.totalCount = Attachments.getAttachmentsFor(jobTaskResult).size();
                    bindUuids.clear();
                    addCell(jobTaskListCell);
                }
            }
        }

        @Override
        protected int countCells() {
            // Counts the 8 fixed cells, one cell per attachment and, with Task LIST permission, a
            // tasks header plus one cell per result. For example, 2 attachments and 3 results give
            // 8 + 2 + 3 + 1 = 14.
            return 8 + attachments.size() + (Entities.getInstance().hasPermission("Task", Entities.Permissions.LIST, true) ? accomplishedCount + 1 : 0);
        }

        @Override
        protected int getStartPosition(Object model) {
            // Walks the task cursor looking for a result equal to model and returns 8 plus the
            // attachment count plus its offset. For example, the third result with 2 attachments
            // gives 8 + 2 + 2 = 12. Without permission, or when nothing matches, it returns -1.
            // The cursor is rewound on both exits so the next walk starts from the top.
            if (Entities.getInstance().hasPermission("Task", Entities.Permissions.LIST, true)) {
                final int startOfTasks = 8 + attachments.size();
                int offset = 0;
                if (accomplishedIterator != null) {
                    while (accomplishedIterator.hasNext()) {
                        final Accomplished result = accomplishedIterator.next();
                        if (result.equals(model)) {
                            accomplishedIterator.rewind();
                            return startOfTasks + offset;
                        }
                        offset++;
                    }
                    accomplishedIterator.rewind();
                }
            }
            return -1;
        }

        @Override
        protected void clearCells() {
            // cleanup cursors
            if (null != accomplishedIterator) {
                // A cursor opened by resetCells is released only here.
                accomplishedIterator.close();
            }
        }
    }

    @Override
    protected void saveEditors() {
        // Copies editor text and custom fields into the asset. It saves and broadcasts Populate
        // only if the asset's hash changed, and a failed save shows a message. It reads every
        // editor cell, so buildDetailCells and resetCells must have run for the current asset.
        if (null == this.asset) {
            return;
        }
        int hashCode = this.asset.hashCode();

        // The area comes from the location cell's embedded input and is skipped when that input is
        // null.
        if (AssetCellHolder.getLocationCell(cells).input != null) {
            this.asset.setArea(AssetCellHolder.getLocationCell(cells).input.getTextOrEmpty(R.id.form_description));
        }
        this.asset.setDescription(AssetCellHolder.getDescriptionCell(cells).getTextOrEmpty(R.id.form_description));
        this.asset.setManufacturerNotes(AssetCellHolder.getManuGuidelinesCell(cells).getTextOrEmpty(R.id.form_description));
        this.asset.setMaintenanceNotes(AssetCellHolder.getMaintNotesCell(cells).getTextOrEmpty(R.id.form_description));
        asset.setCustomFields(AssetCellHolder.getCustomFieldsCell(cells).getCustomFieldsArray());

        if (hashCode != asset.hashCode()) {

            if (dataStores.assetStore.save(this.asset)) {
                new FAFragment.Populate().broadcast();
            } else {
                showMessage(R.string.asset_save_failed);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        // Only RESULT_OK is handled here; other outcomes and unknown codes go to the base class.
        // Request codes are: 2 contact picker, 70 removal wizard, 74 removal confirmation, 68
        // long-text edit, 76 task picker and 73 asset move.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
            case 2:
                final Contact contact = data.getParcelableExtra("contact");
                // A missing contact extra clears the asset's contact reference before saving.
                asset.setContactRef((contact != null) ? contact.getUuid() : null);
                dataStores.assetStore.save(asset);
                break;
            case 70:
                // The wizard has already removed the asset, so AssetRemoved is queued rather than
                // broadcast right away.
                queueIntent(new AssetRemoved());
                break;
            case 74:
                // The user confirmed removal despite existing task results. Removal runs now, and
                // its AssetRemoved intent or failure popup is queued.
                queueIntent(resolveRemoveAction());
                break;
            case 68:
                final String inputUniqueID = data.getStringExtra("input_unique_id");
                AssetFragment.ASSET_LONG_TEXT_UNIQUE_ID inputUniqueIDEnum = null;
                try {
                    // A blank or unknown id leaves the enum null, so the result is dropped without
                    // a message. A known id updates and saves just that one field, and the default
                    // branch only logs for enum values other than these three.
                    if (!StringUtils.isBlank(inputUniqueID)) {
                        inputUniqueIDEnum = AssetFragment.ASSET_LONG_TEXT_UNIQUE_ID.valueOf(inputUniqueID);
                    }
                } catch (Exception e) {} // unrecognized ids are ignored
                final String inputText = data.getStringExtra("input_text");

                if (inputUniqueIDEnum != null) {
                    switch (inputUniqueIDEnum) {
                        case DESCRIPTION:
                            asset.setDescription(inputText);
                            dataStores.assetStore.save(asset);
                            break;
                        case MANU_GUIDELINES:
                            asset.setManufacturerNotes(inputText);
                            dataStores.assetStore.save(asset);
                            break;
                        case MAINT_NOTES:
                            asset.setMaintenanceNotes(inputText);
                            dataStores.assetStore.save(asset);
                            break;
                        default:
                            // log unsupported case
                            final String missingUniqueIDMessage = "Long text edit unique id is missing or unrecognized! uniqueid = " +
                                    ((inputUniqueID == null) ? "null" : inputUniqueID);
                            CrashReporting.logException(new AssetFragment.LongTextEditMisconfigurationException(missingUniqueIDMessage));
                            break;
                    }
                }
                break;
            case 76:
                // Either a single task or a task group can come back. For a group, each entry's
                // task_ref is looked up in the task store, and missing tasks are reported and
                // skipped. Each found task goes through getForJobTaskAsset for this job and asset.
                if (data.hasExtra("task")) {
                    Task newTask = data.getParcelableExtra("task");

                    AccomplishedStoreFactory.createAccomplishedStore(job.isDirty()).getForJobTaskAsset(job, newTask, asset);

                } else if (data.hasExtra("taskgroup")) {
                    TaskGroup newGroup = data.getParcelableExtra("taskgroup");

                    if (newGroup != null) {
                        FaDataStores stores = FaDataStores.getInstance();

                        JSONArray groupTasks = newGroup.getTasks();
                        for (int i = 0; i < groupTasks.length(); i++) {
                            JSONObject taskRef = groupTasks.optJSONObject(i);
                            if (taskRef != null) {
                                String taskUuid = taskRef.optString("task_ref");
                                Task task = stores.taskStore.get(taskUuid);
                                if (task == null) {
                                    String format = "Task group %s references missing task %s";
                                    String message = String.format(format, newGroup.getName(), taskUuid);
                                    CrashReporting.recordException(new Exception(message));
                                    continue;
                                }

                                FaDataStores.getInstance().accomplishedStore.getForJobTaskAsset(job, task, asset);
                            }
                        }
                    }
                }
                break;
            case 73:
                // After the move activity, the asset is reloaded and only the area text of the
                // location input is refreshed.
                asset = (Asset) ModelUtils.reloadModel(asset);
                AssetCellHolder.getLocationCell(cells).input.setText(asset.getArea());
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private FAINTENT resolveRemoveAction() {
        // Removes the asset from the job and returns the intent to send: AssetRemoved after
        // logging on success, otherwise a failure popup. Callers decide whether to broadcast or
        // queue it.
        boolean removed = ModelUtils.removeAssetFromJob(job, asset);
        if (removed) {
            LogentriesUtils.logAsset(asset, job, null, 2);
            return new AssetRemoved();
        }
        return new Popup(R.array.asset_remove_failed);
    }

    @Override
    public void onDestroy() {
        // Pairs with the guarded registration in onResume.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Runs on the main thread. SYNC_DISMISS opens the jobs screen in history mode for this asset,
     * and HISTORY_OF_ASSET shows the message text in the no-history dialog. HISTORY_ERROR shows a
     * fixed connectivity text when offline and the message text otherwise. ATTACHMENT_SUCCESS
     * reloads the asset by uuid.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SyncService.SyncMessage data) {
        final FAConstants.SYNC_EVENT event = data.event;

        if (event == FAConstants.SYNC_EVENT.SYNC_DISMISS) {
            hideProgress();

            // Open jobs in history mode
            Intent jobIntent = new Intent(getFaActivity(), JobsActivity.class);
            jobIntent.putExtra("is_history", true);
            jobIntent.putExtra("asset", this.asset);
            getFaActivity().startActivity(jobIntent);

        } else if (event == FAConstants.SYNC_EVENT.HISTORY_OF_ASSET) {
            hideProgress();
            showHistoryError(data.text);
        } else if (event == FAConstants.SYNC_EVENT.HISTORY_ERROR) {
            hideProgress();
            if (!SystemUtils.isNetworkConnected()) {
                showHistoryError("Connectivity error during the history request for this Asset.");
            } else {
                showHistoryError(data.text);
            }
        } else if (event == FAConstants.SYNC_EVENT.ATTACHMENT_SUCCESS) {
            this.asset = dataStores.assetStore.get(this.asset.getUuid());
        }
    }

    private void showHistoryError(String error) {
        // Does nothing without a fragment manager; otherwise the text reaches the dialog under
        // error_message.
        if (null != getFragmentManager()) {
            AssetFragment.AlertNoHistoryDialogFragment dialog = new AssetFragment.AlertNoHistoryDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putString("error_message", error);
            dialog.setArguments(bundle);
            dialog.show(getFragmentManager(), "dialog");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers with EventBus only if not already registered, since resume can repeat. A
        // progress indicator still showing while no history load runs is hidden.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        if (isProgressShowing() && !SyncService.historyLoading) {
            hideProgress();
        }
    }

    @Override
    protected String getTitle() {
        return "Asset";
    }

    /**
     * Signals a completed removal and carries no extras.
     */
    public static class AssetRemoved extends FAINTENT {
    }

    public static class AssetRemoveAndKeepLocation extends FAINTENT {
    }

    /**
     * Shows one item, and any tap on it broadcasts AssetRemoveAndKeepLocation. The fragment's
     * receiver then either removes the asset or asks for confirmation.
     */
    public static class RemoveAssetKeepLocationOnlyDialogFragment extends DialogFragment {
        public RemoveAssetKeepLocationOnlyDialogFragment() {
            super();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setItems(R.array.asset_remove_options_keep_location, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int position) {
                    FAINTENT.sendBroadcast(new AssetRemoveAndKeepLocation());
                }
            });
            return builder.create();
        }
    }

    /**
     * The asset and job are written to instance state so a dialog recreated through the
     * no-argument constructor still has them. Options 1 and 2 send nothing if either is missing,
     * while option 0 needs neither.
     */
    public static class RemoveAssetDialogFragment extends DialogFragment {
        private Asset asset;
        private Job job;

        public RemoveAssetDialogFragment() {
            super();
        }

        public RemoveAssetDialogFragment(Asset asset, Job job) {
            super();
            this.asset = asset;
            this.job = job;
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            if (asset != null) {
                outState.putParcelable("asset", asset);
            }
            if (job != null) {
                outState.putParcelable("job", job);
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            if (savedInstanceState != null && savedInstanceState.containsKey("asset")) {
                asset = savedInstanceState.getParcelable("asset");
            }
            if (savedInstanceState != null && savedInstanceState.containsKey("job")) {
                job = savedInstanceState.getParcelable("job");
            }
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setItems(R.array.asset_remove_options_keep, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int position) {
                    switch (position) {
                    case 0: // simple
                        FAINTENT.sendBroadcast(new AssetRemoveAndKeepLocation());
                        break;
                    case 1: // move a different location
                        if (asset != null && job != null) {
                            FAINTENT.sendBroadcast(new AssetRemoveAndMoveToDifferentLocation(asset, job));
                        }
                        break;
                    case 2: // move to a different customer
                        if (asset != null && job != null) {
                            FAINTENT.sendBroadcast(new AssetRemoveAndMoveToDifferentCostumer(asset, job));
                        }
                        break;
                    }
                }
            });
            return builder.create();
        }
    }

    /**
     * Carries the asset and the job uuid for the removal wizard.
     */
    public static class AssetRemoveAndMoveToDifferentLocation extends FAINTENT {
        public AssetRemoveAndMoveToDifferentLocation() {
            super();
        }

        public AssetRemoveAndMoveToDifferentLocation(Asset asset, Job job) {
            super();
            this.putExtra("asset", asset);
            this.putExtra("job_uuid", Job.uuidOf(job));
        }
    }

    /**
     * Carries the same extras as the location move plus asset_move_to_other_customer set to true.
     */
    public static class AssetRemoveAndMoveToDifferentCostumer extends FAINTENT {
        public AssetRemoveAndMoveToDifferentCostumer() {
            super();
        }

        public AssetRemoveAndMoveToDifferentCostumer(Asset asset, Job job) {
            super();
            this.putExtra("asset", asset);
            this.putExtra("job_uuid", Job.uuidOf(job));
            this.putExtra("asset_move_to_other_customer", true);
        }
    }

    /**
     * Carries the job uuid, task result, task and asset; the fragment reads back only the task
     * result.
     */
    public static class JobAssetTaskView extends FAINTENT {
        public JobAssetTaskView() {
            super();
        }

        public JobAssetTaskView(Job job, Accomplished result, Task task, Asset asset) {
            super();
            this.putExtra("job_uuid", Job.uuidOf(job));
            this.putExtra("acc", result);
            this.putExtra("task", task);
            this.putExtra("asset", asset);
        }

        public Accomplished getAccomplished() {
            return this.getParcelableExtra("acc");
        }
    }

    /**
     * These static helpers give other classes in the package access to the private fields, the
     * cell holder, the removal action and the cell rebuild.
     */
    static Asset accessAsset(AssetJobDetailsFragment fragment) {
        return fragment.asset;
    }

    static Customer accessCustomer(AssetJobDetailsFragment fragment) {
        return fragment.customer;
    }

    static Accomplished accessAccomplished(AssetJobDetailsFragment fragment) {
        return fragment.accomplished;
    }

    static Job accessJob(AssetJobDetailsFragment fragment) {
        return fragment.job;
    }

    static AssetCellHolder accessCells(AssetJobDetailsFragment fragment) {
        return fragment.cells;
    }

    static void assignAsset(AssetJobDetailsFragment fragment, Asset asset) {
        fragment.asset = asset;
    }

    static void assignAccomplished(AssetJobDetailsFragment fragment, Accomplished accomplished) {
        fragment.accomplished = accomplished;
    }

    static FAINTENT accessRemoveAction(AssetJobDetailsFragment fragment) {
        return fragment.resolveRemoveAction();
    }

    static void rebuildDetailCells(AssetJobDetailsFragment fragment) {
        fragment.buildDetailCells();
    }
}
