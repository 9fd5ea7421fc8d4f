/*
 * Shows one task of a job, held as an Accomplished record, and lets the user edit it: its notes,
 * attachments, bound items, linked asset and crew assignee. initFromArguments must run first; it
 * loads the job and task from the arguments and picks stores that match job.isDirty.
 * onRefreshLayout then re-reads the job and the record, and populateCells rebuilds the list of
 * cells from them. Edits re-read the record from its store, change it and save it. Menu items and
 * intent handlers are registered from the current state, and results of launched screens or popups
 * return through onActivityResult, keyed by the request code each launch used. The custom-fields
 * cell and the note cell live in cellState, so they survive each rebuild of the list.
 */
package com.ixsatra.app.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.ixsatra.app.Actions;
import com.ixsatra.app.AnalyticSingleton;
import com.ixsatra.app.FAApplication;
import com.ixsatra.app.FAConstants;
import com.ixsatra.app.R;
import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.data.interfaces.AttachmentHandler;
import com.ixsatra.app.data.interfaces.IAccomplishedDataStore;
import com.ixsatra.app.data.interfaces.IBindDataStore;
import com.ixsatra.app.data.interfaces.IDataStore;
import com.ixsatra.app.data.interfaces.IResultIterator;
import com.ixsatra.app.data.models.Accomplished;
import com.ixsatra.app.data.models.Asset;
import com.ixsatra.app.data.models.Associate;
import com.ixsatra.app.data.models.Bind;
import com.ixsatra.app.data.models.Item;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.data.models.Model;
import com.ixsatra.app.data.models.Task;
import com.ixsatra.app.data.stores.AccomplishedStoreFactory;
import com.ixsatra.app.data.stores.BindStoreFactory;
import com.ixsatra.app.data.stores.JobStoreFactory;
import com.ixsatra.app.intents.FAINTENT;
import com.ixsatra.app.jobs.AccomplishedController;
import com.ixsatra.app.services.SyncService;
import com.ixsatra.app.ui.cells.AttachmentHeaderCell;
import com.ixsatra.app.ui.cells.AttachmentListCell;
import com.ixsatra.app.ui.cells.CustomFieldsNewCellAccomplished;
import com.ixsatra.app.ui.cells.FormTextInputCell;
import com.ixsatra.app.ui.cells.ItemsFooterCell;
import com.ixsatra.app.ui.cells.ItemsHeaderCell;
import com.ixsatra.app.ui.cells.SimpleMessageCell;
import com.ixsatra.app.ui.cells.TaskCrewAssigneeCell;
import com.ixsatra.app.ui.cells.TaskItemCell;
import com.ixsatra.app.ui.cells.TaskLinkedAssetCell;
import com.ixsatra.app.ui.cells.TaskListCell;
import com.ixsatra.app.ui.foundation.FAActivity;
import com.ixsatra.app.ui.foundation.FAFragment;
import com.ixsatra.app.ui.foundation.FAMenuItem;
import com.ixsatra.app.ui.foundation.FANormalFragment;
import com.ixsatra.app.ui.foundation.cell.Cell;
import com.ixsatra.app.utils.Attachment;
import com.ixsatra.app.utils.Attachments;
import com.ixsatra.app.utils.AutoSaveContainer;
import com.ixsatra.app.utils.CrashReporting;
import com.ixsatra.app.utils.CrewMember;
import com.ixsatra.app.utils.FAFragmentPermissions;
import com.ixsatra.app.utils.FAWorkflowPermissions;
import com.ixsatra.app.utils.FileUtils;
import com.ixsatra.app.utils.FormHelper;
import com.ixsatra.app.utils.ImageUtils;
import com.ixsatra.app.utils.LogentriesUtils;
import com.ixsatra.app.utils.ParamUtils;
import com.ixsatra.app.utils.Popup;
import com.ixsatra.app.utils.StringUtils;
import com.ixsatra.app.utils.SystemUtils;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import kotlin.Unit;

/**
 * As an AttachmentHandler, this fragment receives onAttachmentAdded from every AttachmentListCell
 * built in populateCells, because each of those cells gets this fragment as its handler.
 */
public class JobTaskFragment extends FANormalFragment implements AttachmentHandler {
    private static final String logTag = JobTaskFragment.class.getName();

    /**
     * A new header cell is created on every populateCells pass, so this field always points at the
     * cell in the current list.
     */
    public AttachmentHeaderCell attachmentHeaderCell;

    /**
     * Read from the arguments, then replaced by jobStore.findMatching in onRefreshLayout; may stay
     * null if the arguments held no job.
     */
    private Job job;
    /**
     * Replaced by a fresh copy from the store before each edit, so changes are saved onto the
     * latest stored version rather than a stale one.
     */
    private Accomplished accomplished;
    private IAccomplishedDataStore<Accomplished> accomplishedStore;
    private IBindDataStore<Bind> bindStore;
    private IDataStore<Job> jobStore;
    /**
     * Recomputed by updatePermissions and passed into the custom-fields cell when that cell is
     * built.
     */
    private boolean canEdit;
    private Task task;

    /**
     * A value of -1 means the cursor position is unknown. populateCells captures it before
     * clearing the list, and restoreCursor applies it afterwards; -1 there puts the cursor at the
     * end of the text.
     */
    int selectionStart = -1;
    /**
     * Set again on every keystroke in the notes. Item and bind actions clear it, so the rebuild
     * that follows them does not pull focus back to the notes field.
     */
    private boolean focusPending = true;

    /**
     * Any number of note edits produces a single analytics event, sent in onDestroy.
     */
    private boolean notesModified = false;

    private AccomplishedController accomplishedController = AccomplishedController.instance;

    /**
     * Keeps the two cells that must not be recreated on each rebuild, so the notes EditText keeps
     * its watcher and text across populateCells passes.
     */
    private final CellState cellState = new CellState();

    public JobTaskFragment() {
        super();

        // The container is handed to the base class in the constructor, before any lifecycle
        // method can run.
        setAutoSaveContainer(cellState);
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onResume, so the fragment keeps getting sync events while
        // paused, until it is destroyed.
        EventBus.getDefault().unregister(this);

        if (notesModified) {
            // job is null when initFromArguments found no job; the event is then logged with an
            // empty id.
            String jobId = job != null ? job.getJobId() : "";
            AnalyticSingleton.INSTANCE.logEventWithJob(Actions.TASK_NOTES_MODIFIED, jobId);
        }

        super.onDestroy();
    }

    @Override
    protected String getTitle() {
        // Used while the arguments have not been read yet, or when they held no task.
        if (task == null) {
            return "Task";
        }

        return task.getName();
    }

    @Override
    public void onResume() {
        // Job or task state may have changed while the screen was away, so canEdit is recomputed
        // before the refresh.
        updatePermissions();

        // customFieldsCell is only set once initFromArguments has found a job, so the refresh is
        // skipped when there is no job.
        if (cellState.customFieldsCell != null) {
            onRefreshLayout();
        }

        super.onResume();

        // onResume runs on every return to the screen, and EventBus rejects registering the same
        // subscriber twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Takes the job's asset, or the task's asset when the job has none. Callers run this before
     * the asset ref is cleared, so the log still sees the asset.
     */
    protected void logAssetUnlink() {
        Asset asset = job.getAsset();
        if (asset == null && accomplished != null) {
            asset = accomplished.getAsset();
        }

        LogentriesUtils.logAsset(asset, job, accomplished, 2);
    }

    protected boolean isCellEditable(boolean viewOnly) {
        // The notes can be edited only on a paused, non-remote, not completed job
        // by a user allowed to work on the task
        return !viewOnly & !job.isDirty() & job.isPaused() &
               FAFragmentPermissions.canDecline(job, accomplished) &
               !job.isCompleted();
    }

    /**
     * Delivered on the main thread. A full sync only reloads the notes text, while an attachment
     * sync rebuilds every cell.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SyncService.SyncMessage event) {
        FAConstants.SYNC_EVENT syncEvent = event.event;
        if (syncEvent == FAConstants.SYNC_EVENT.SYNC_SUCCESS) {
            refreshNotes();
        } else if (syncEvent == FAConstants.SYNC_EVENT.ATTACHMENT_SUCCESS) {
            refreshCells();
        }
    }

    public Job getJob() {
        return job;
    }

    @Override
    protected void initFromArguments(Bundle args) {
        // With no job, the hosting activity is finished and the method returns before the stores,
        // task and cells are set.
        job = ParamUtils.getJobFromBundle(args);
        if (job == null) {
            if (getActivity() != null) {
                getActivity().finish();
            }

            return;
        }

        // The "acc" and "task" keys are the ones JobTaskView writes.
        accomplished = args.getParcelable("acc");

        task = args.getParcelable("task");

        // All three stores follow job.isDirty, so reads and writes reach the same backend as the
        // job.
        accomplishedStore = AccomplishedStoreFactory.createAccomplishedStore(job.isDirty());
        bindStore = BindStoreFactory.createBindStore(job.isDirty());
        jobStore = JobStoreFactory.createJobStore(job.isDirty());

        // Runs before the cell is built, because the cell takes canEdit.
        updatePermissions();

        if (cellState.customFieldsCell == null) {
            cellState.customFieldsCell = new CustomFieldsNewCellAccomplished(task, accomplished, canEdit, null);
        }
    }

    @Override
    protected void onRefreshLayout() {
        // The job is reloaded only when the user may decline the task. A failed lookup is printed
        // and keeps the old job. If findMatching returns null, the check below closes the screen.
        if (job != null && accomplished != null &&
                FAFragmentPermissions.canDecline(job, accomplished)) {
            try {
                job = jobStore.findMatching(job);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (job == null || accomplished == null) {
            finishOnMainThread();
            return;
        }

        if (accomplished != null) {
            // Asset details are joined only where the job's workflow links assets to tasks.
            IAccomplishedDataStore.AssetInfoMode assetInfoMode = FAWorkflowPermissions.canLinkAssetsToTasks(job)
                ? IAccomplishedDataStore.AssetInfoMode.JOIN
                : IAccomplishedDataStore.AssetInfoMode.IGNORE;

            // Reloading with asset details fills the name and serial number that populateCells
            // shows in the linked-asset cell. A null result means the record is gone.
            accomplished = accomplishedStore.getWithAssetInfo(
                accomplished.getUuid(),
                assetInfoMode
            );
            if (accomplished == null) {
                // The Accomplished has been removed - leave this screen
                finishOnMainThread();
                return;
            }

            // Ensure arguments are up-to-date
            putAccomplishedArg(accomplished);
        }

        // The reloaded job and record can change canEdit, and the custom-fields cell is rebuilt
        // with the new value on every refresh.
        updatePermissions();

        cellState.customFieldsCell = new CustomFieldsNewCellAccomplished(task, accomplished, canEdit, null);
    }

    @Override
    protected void populateCells(List<Cell> cells) {
        // The cursor position is read before the list is cleared, while the old note view can
        // still be found.
        selectionStart = getSelectionStart();
        cells.clear();

        if (job == null) {
            cells.add(new SimpleMessageCell("No job selected"));
            return;
        }

        if (accomplished == null || task == null) {
            cells.add(new SimpleMessageCell("No task selected"));
            return;
        }

        TaskListCell taskListCell = null;
        String assigneeRef;
        CrewMember assignedCrewMember = null;

        assigneeRef = accomplished.getAssigneeRef();
        // assignedCrewMember stays null when the task has no assignee or the assignee is not in
        // the job's crew map.
        if (assigneeRef != null) {
            assignedCrewMember = job.getCrewMap().get(accomplished.getAssigneeRef());
        }

        // When use_two_pane is true, no TaskListCell is built, so its counts are never set.
        // registerIntentReceivers also skips the completion receiver in that case.
        boolean isLegacyMode = getResources().getBoolean(R.bool.use_two_pane);

        // UI for a task in the list of tasks in a job.
        if (!isLegacyMode) {
            taskListCell = new TaskListCell();
            taskListCell.job = job;
            taskListCell.task = task;
            taskListCell.accomplished = accomplished;

            List<Attachment> attachments = Attachments.getAttachmentsFor(accomplished);
            taskListCell.totalCount = attachments.size();
            taskListCell.showDetails = true;

            String currentUserRef = FAApplication.getSettings().getUserUuid();
            // Example: the job is assigned to the current user and the task belongs to another
            // assigned crew member, so it is locked. It is also locked when the assignee is done
            // or the job is completed.
            if (job.isAssignedToCurrentUser()) {
                if ((assignedCrewMember != null && assignedCrewMember.isDone())
                        || (assignedCrewMember != null && !assigneeRef.equals(currentUserRef) && job.isCrewMemberAssigned(assigneeRef))
                        || job.isCompleted()) {
                    taskListCell.locked = true;
                }
            } else if (FAWorkflowPermissions.isTaskControlEnabled(job)) {
                // The task is unassigned or assigned to someone else.
                if (assignedCrewMember == null || !assigneeRef.equals(currentUserRef)) {
                    taskListCell.locked = true;
                }
            } else {
                taskListCell.locked = true;
            }
            cells.add(taskListCell);
        }

        // Gates editing of attachments and items; FAFragmentPermissions.canApprove is the view-only flag
        // isCellEditable takes for the notes.
        final boolean canEditItems = !FAFragmentPermissions.canApprove(job,
        accomplished);

        assigneeRef = accomplished.getAssigneeRef();
        if (assigneeRef != null) {
            TaskCrewAssigneeCell taskCrewAssignee = new TaskCrewAssigneeCell();
            // Empty when the assignee ref is not found in the job's crew map.
            taskCrewAssignee.name = assignedCrewMember != null
                ? assignedCrewMember.getUser().getUserName()
                : "";
            // Shown as unassigned only when the member is in the crew map but the job no longer
            // counts them as assigned.
            taskCrewAssignee.unassigned = assignedCrewMember != null
                && !job.isCrewMemberAssigned(assigneeRef);

            cells.add(taskCrewAssignee);
        }

        if (accomplished.getAssetRef() != null) {
            TaskLinkedAssetCell taskLinkedAsset = new TaskLinkedAssetCell();
            taskLinkedAsset.assetName = accomplished.getName();
            taskLinkedAsset.serialNumber = accomplished.getSerialNumber();

            cells.add(taskLinkedAsset);
        }

        // description of the task
        FormTextInputCell taskDescriptionCell = new FormTextInputCell();
        taskDescriptionCell.editable = false;
        taskDescriptionCell.text = getString(R.string.task_description_label);
        taskDescriptionCell.longText = true;
        taskDescriptionCell.autoLink = true;
        taskDescriptionCell.setText(task.getDescription());

        cells.add(taskDescriptionCell);

        // This is the same instance built in onRefreshLayout or initFromArguments.
        cells.add(cellState.customFieldsCell);

        // The note cell is built once. Later passes only update its editable flag, so its text and
        // watcher carry over.
        if (cellState.noteCell == null) {
            FormTextInputCell newCell = new FormTextInputCell();
            newCell.text = getString(R.string.task_note_label);
            // Longer notes are allowed when the setting is enabled
            newCell.maxLength = FAApplication.getSettings().isEnableExtendedAccomplishedDescription() ? 4095 : 255;
            newCell.longText = true;
            newCell.autoLink = true;
            newCell.expanded = true;
            newCell.setText(accomplished.getDescription());

            // Every change re-reads the record, sets the new text as its description and saves it,
            // so each keystroke costs one read and one write.
            newCell.textWatcher = new TextWatcher() {
                @Override
                public void afterTextChanged(Editable editable) {
                    accomplished = accomplishedStore.get(accomplished.getUuid());
                    accomplished.setDescription(editable.toString());
                    FaDataStores.getInstance().accomplishedStore.save(accomplished);

                    notesModified = true;
                }

                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int j, int k) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int j, int k) {
                    // Marks the notes as the field to refocus after the next rebuild.
                    focusPending = true;
                }
            };

            cellState.noteCell = newCell;
        }
        // Editability is recomputed on every pass, with the inverse of canEditItems passed as the
        // view-only flag.
        cellState.noteCell.editable = isCellEditable(!canEditItems);

        cells.add(cellState.noteCell);

        attachmentHeaderCell = new AttachmentHeaderCell();
        attachmentHeaderCell.job = job;
        attachmentHeaderCell.model = accomplished;
        cells.add(attachmentHeaderCell);

        // Adds one attachment cell per attachment of this task, in the order Attachments returns
        // them.
        List<Attachment> attachments = Attachments.getAttachmentsFor(accomplished);
        for (Attachment attachment : attachments) {
            AttachmentListCell cell = new AttachmentListCell();
            cell.job = job;
            cell.model = accomplished;
            cell.attachment = attachment;
            cell.attachmentHandler = JobTaskFragment.this;
            cell.editDisabled = !canEditItems;

            cells.add(cell);
        }

        ItemsHeaderCell itemsHeaderCell = new ItemsHeaderCell();
        itemsHeaderCell.accomplished = accomplished;
        itemsHeaderCell.task = task;
        itemsHeaderCell.job = job;
        // Items are also locked once the job is completed, even when canEditItems is true.
        itemsHeaderCell.locked = !canEditItems || job.isCompleted();
        cells.add(itemsHeaderCell);

        // Binds are looked up by this task's record uuid, while the offered products come from the
        // task template.
        IResultIterator<Bind> bindIterator = bindStore.getBindsForItem(accomplished.getUuid());
        IResultIterator<Associate> products = dataStores.associateStore
                .queryByTask(task.getUuid());

        // Product refs of the bound items, so their associates are not listed twice
        List<String> bindUuids = new ArrayList<String>();

        // insert bound and associated products
        while (bindIterator.hasNext()) {
            Bind b = bindIterator.next();
            bindUuids.add(b.getProductRef());

            TaskItemCell cell = new TaskItemCell();
            cell.job = job;
            cell.bind = b;
            cell.accomplished = accomplished;
            cell.item = b.getProduct();
            cell.task = task;
            cell.showQuantity = true;
            cell.locked = !canEditItems;

            cells.add(cell);
        }

        bindIterator.close();

        // doneCount is the number of binds, and totalCount is the number of attachments. Example:
        // 3 binds and 2 attachments give doneCount 3 and totalCount 2.
        if (taskListCell != null) {
            taskListCell.doneCount = bindUuids.size();
        }

        while (products.hasNext()) {
            Associate a = products.next();
            // Products already shown through a bind are skipped, so each product appears once.
            if (bindUuids.contains(a.getProductRef())) {
                continue;
            }

            TaskItemCell cell = new TaskItemCell();
            cell.job = job;
            cell.accomplished = accomplished;
            cell.item = a.getProduct();
            cell.task = task;
            cell.showQuantity = true;
            cell.locked = !canEditItems;

            // Serialized items are hidden when the setting requires it.
            if (!(FAApplication.getSettings().hideSerializedItems() && cell.item.isSerialized())) {
                cells.add(cell);
            }
        }

        products.close();

        cells.add(new ItemsFooterCell());

        // The cursor is restored after a 500 ms delay on the UI thread. If the note view cannot be
        // found yet, restoreCursor returns without doing anything.
        if (focusPending && getActivity() != null) {
            getActivity().runOnUiThread(() -> new Handler().postDelayed(() -> {
                restoreCursor();
            }, 500));
        }
    }

    /**
     * Returns true only when the task links an asset other than the job's own asset and exactly
     * one record in the job matches that asset, and that record is this task. Example: the task
     * links X, the job links Y, and the only match is this task, so the result is true. If the job
     * also links X, the result is false.
     */
    protected boolean isAssetAlreadyLinked() {
        if (StringUtils.isBlank(accomplished.getAssetRef())) {
            return false;
        }

        if (accomplished.getAssetRef().equals(job.getAssetRef())) {
            return false;
        }

        IResultIterator<Accomplished> accomplishedIterator = dataStores.accomplishedStore
                .findByJobAndCode(job.getUuid(), accomplished.getAssetRef());
        boolean isAlreadyLinked = accomplishedIterator.getCount() == 1 && accomplishedIterator
                .next().getUuid().equals(accomplished.getUuid());
        accomplishedIterator.close();

        return isAlreadyLinked;
    }

    /**
     * With includeAny, any task in the job with at least one attachment makes the result true.
     * With only includePhotosOnly, a task needs an attachment whose mime type is an image.
     */
    protected boolean hasAttachmentsToCache(boolean includeAny, boolean includePhotosOnly) {
        if (!(includeAny || includePhotosOnly)) {
            return false;
        }

        boolean hasAttachmentsToBeCached = false;
        IResultIterator<Accomplished> accomplishedIterator = null;
        try {

            // A local store is built from job.isDirty, the same choice that set up the
            // accomplishedStore field.
            IAccomplishedDataStore<Accomplished> accomplishedStore = AccomplishedStoreFactory
                    .createAccomplishedStore(job.isDirty());
            accomplishedIterator = accomplishedStore.getAllForJob(job.getUuid(),
                                                                  IAccomplishedDataStore.AssetInfoMode.IGNORE
            );

            // The label lets the inner attachment loop end both loops once an image is found.
            outerloop:
            while (accomplishedIterator.hasNext()) {
                List<Attachment> attachments = Attachments.getAttachmentsFor(accomplishedIterator
                                                                                     .next());

                if (attachments.size() == 0) {
                    // We can skip empty lists
                    continue;
                }

                if (includeAny) {
                    hasAttachmentsToBeCached = true;
                    break;
                }

                if (includePhotosOnly) {
                    for (Attachment attachment : attachments) {
                        // At least one image is enough
                        if (ImageUtils.isImageMimeType(attachment.getMimeType())) {
                            hasAttachmentsToBeCached = true;
                            break outerloop;
                        }
                    }
                }
            }
        } finally {
            // The finally block closes the iterator even when the query or the loop throws.
            if (accomplishedIterator != null) {
                accomplishedIterator.close();
            }
        }

        return hasAttachmentsToBeCached;
    }

    @Override
    public void onAttachmentAdded(final Attachment attachment,
                                  final String attachmentUuid,
                                  final String fileName,
                                  final boolean videoAndHasFFmpeg,
                                  final String videoInputPath
    ) {
        try {
            final Attachment existingAttachment = Attachments.findAttachment(attachmentUuid, accomplished);
            // These are the same job conditions isCellEditable checks, minus the dirty and
            // view-only tests; the result decides whether the opened attachment can be edited.
            final boolean editable = this.job != null
                    && !this.job.isCompleted()
                    && this.job.isPaused()
                    && FAFragmentPermissions.canDecline(this.job, this.accomplished);
            // An attachment already stored on this task opens at once. Otherwise it is downloaded
            // first, which needs a network connection.
            if (existingAttachment == null) {
                // Download the file locally then open it
                if (SystemUtils.isNetworkConnected()) {
                    showCancellableProgress();
                    final File dir = Attachments.getModelDir(this.job);
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }

                    // The cache file name combines the attachment and this task's uuid, so the
                    // same attachment stored on two tasks gets two files.
                    final String cachedFileName = Attachments.buildFileName(attachment, accomplished.getUuid());
                    final File file = FileUtils.getOrCreateFile(
                        dir,
                        cachedFileName,
                        false
                    );
                    IntentFilter intentFilterCompleted = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
                    // Broadcasts for other downloads are ignored; the outcome of this one is left
                    // to Attachments.isDownloadComplete. After handling it the receiver
                    // unregisters itself.
                    receiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            // A missing extra gives 0, which does not match the queued download's
                            // id.
                            long c = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                            if (c != downloadId) {
                                return;
                            }

                            if (Attachments.isDownloadComplete(c)) {
                                if (accomplished == null) {
                                    return;
                                }
                                attachment.setUrlCached(file.toString());
                                // The cached uuid is the attachment uuid followed by the task
                                // uuid, for example "a1" + "t9" gives "a1t9".
                                attachment.setCachedUuid(attachment.getUuid() + accomplished.getUuid());
                                Attachments.storeAttachment(attachment, accomplished);
                                hideProgress();

                                openAttachment(attachment, editable, accomplished);
                            } else {
                                hideProgress();
                            }

                            context.unregisterReceiver(this);
                        }
                    };

                    DownloadManager.Request request =
                        Attachments.buildDownloadRequest(attachment, cachedFileName, file, dir);
                    // The id returned by enqueue is kept in the shared downloadId field, which the
                    // receiver compares against.
                    downloadId = Attachments.getDownloadManager().enqueue(request);

                    getActivity().registerReceiver(receiver, intentFilterCompleted);
                } else {
                    // The first entry of this string array is used as the title and the second as
                    // the message.
                    final String[] messages = getResources().getStringArray(R.array.error_no_network);

                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(messages[0]);
                    builder.setMessage(messages[1]);
                    builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            } else {
                openAttachment(existingAttachment, editable, accomplished);
            }
        } catch (Exception e) {
            // Any failure hides the progress indicator, records the exception, and shows a popup
            // that includes its text.
            hideProgress();
            Log.w("AttachmentListCell", String.valueOf(e.getMessage()));
            CrashReporting.recordException(e);
            final String[] messages = {
                "Cannot view attachment",
                "Error while retrieving attachment: " + e.toString()
            };
            new Popup(messages)
                    .startPopup(this.getActivity());
        }
    }

    /**
     * Stops the next populateCells pass from restoring the cursor in the notes field.
     */
    public void suspendFocusRequest() {
        focusPending = false;
    }

    public void resetFocusRequest() {
        focusPending = false;
    }

    /**
     * The assignment inside the condition reloads the record from the global store. If the record
     * is gone, accomplished becomes null and the text is left unchanged.
     */
    public void refreshNotes() {
        if (cellState.noteCell != null && accomplished != null && job != null
                && (accomplished = FaDataStores.getInstance().accomplishedStore.get(accomplished.getUuid())) != null) {
            cellState.noteCell.setText(accomplished.getDescription());
        }
    }

    /**
     * The back press is posted to the main looper, so it runs on the UI thread whatever thread
     * calls this. getActivity must not be null when this is called, and the FA activity is checked
     * again when the runnable runs.
     */
    protected void finishOnMainThread() {
        Handler handler = new Handler(getActivity().getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (getFaActivity() != null) {
                    getFaActivity().onBackPressed();
                }
            }
        });
    }

    /**
     * Example: with selectionStart at 40 and 25 characters of text, the cursor goes to 25; with
     * -1, it goes to the end.
     */
    protected void restoreCursor() {
        Cell.CellView cellView = findCellView(cellState.noteCell);
        if (cellView == null) return;
        View v = cellView.findView(R.id.form_description);
        if (v instanceof EditText) {
            v.requestFocus();
            int len = ((EditText) v).getText().length();
            int offset;
            if (selectionStart == -1) {
                selectionStart = len;
            }

            // Clamp the cursor offset, in case the text is shorter than the last known cursor position.
            offset = Math.min(selectionStart, len);

            ((EditText) v).setSelection(offset);
        }
    }

    /**
     * Returns -1 when the note cell has no view yet or the view found is not an EditText.
     */
    protected int getSelectionStart() {
        int sel = -1;
        Cell.CellView cellView = findCellView(cellState.noteCell);
        if (cellView == null) return sel;
        View v = cellView.findView(R.id.form_description);
        if (v instanceof EditText) {
            sel = ((EditText) v).getSelectionStart();
        }
        return sel;
    }

    /**
     * Editing needs both permission to decline the task and a job that is paused or active.
     */
    private void updatePermissions() {
        canEdit = FAFragmentPermissions.canDecline(job, accomplished) &&
                (job.isPaused() || job.isActive());
    }

    @Override
    protected String getUploadName() {
        return job.getJobId();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(logTag, "onActivityResult(" + requestCode + "," + resultCode + ");");
        // Results other than RESULT_OK are ignored, including a cancelled popup.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        // Popups report the user's choice in this extra; a missing intent counts as not confirmed.
        boolean confirmed = data != null && data.getBooleanExtra("alert_positive_action",
                                                                 false
        );
        switch (requestCode) {
            // Result of onLongTextEdit; requireNonNull throws if the intent is missing.
            case 68: // Edit long text (Notes)
                Objects.requireNonNull(data);

                String text = data.getStringExtra("input_text");
                if (text == null) {
                    return;
                }

                accomplished = accomplishedStore.get(accomplished.getUuid());
                accomplished.setDescription(text);
                accomplishedStore.save(accomplished);

                if (cellState.noteCell != null) {
                    cellState.noteCell.setText(text);
                }
                break;

            // Result of onItemPick. The bind for the chosen item on the chosen record is fetched
            // through getBindFor, then logged.
            case 6: // Item picker
                if (data == null) {
                    return; //user cancelled
                }
                Item item = data.getParcelableExtra("item");
                Accomplished acc = data.getParcelableExtra("acc");
                if (item == null || acc == null) {
                    // Invalid selection or invalid item... ignore it
                    break;
                }
                Bind b = bindStore.getBindFor(acc, item);

                focusPending = false;

                LogentriesUtils.logBindDetailed(b, job, 0, "by add button");

                AnalyticSingleton.INSTANCE.logEvent(Actions.ADD_ITEM, job.getJobId(), task.getName(), "unsafe");
                break;

            // Result of onBindEdit. Example: "2.5" sets the quantity to 2.5 and queues a rebuild.
            // "abc" throws, shows task_quantity_invalid, and saves nothing.
            case 46: // Edit Bind quantity
                Bind bind = data.getParcelableExtra("bind");
                String qtyStr = data.getStringExtra("input_text");
                if (confirmed) {
                    try {
                        BigDecimal qty = new BigDecimal(qtyStr);
                        bind.setQuantity(qty);
                        bindStore.save(bind);
                        focusPending = false;
                        queueIntent(new FAFragment.Populate());
                        break;
                    } catch (NumberFormatException e) {
                        Log.e(logTag, "invalid quantity", e);
                        showMessage(R.string.task_quantity_invalid);
                    }
                }

                break;
            // The record to delete comes from the intent that removeTask attached to the popup.
            // After deleting it, the fragment asks for a sync and queues AccomplishedRemoved.
            case 35: // Remove task
                if (confirmed) {
                    Accomplished acc35 = data.getParcelableExtra("acc");
                    accomplishedStore.delete(acc35);
                    LogentriesUtils.logAccomplished(acc35, 2);
                    getFaActivity().requestSyncWithMode(this.getFaActivity(),
                                                        3
                    );
                    queueIntent(new AccomplishedRemoved());
                }
                break;

            // Confirmation from unlinkAsset. The unlink is logged first, while the record still
            // holds its asset ref.
            case 77: // Accomplished Unassign Asset - Alert result
                if (confirmed) {
                    logAssetUnlink();

                    // remove the asset locally
                    FaDataStores.getInstance().accomplishedStore.saveWithoutAssetRef(accomplished);

                    queueIntent(new AssetJobDetailsFragment.AssetRemoved());
                }
                break;

            // Result of the crew picker started by linkCrewMember. The chosen member's user uuid
            // becomes the assignee, then a sync is requested.
            case 82: // Task assign crew member
                final CrewMember crewMember = data.getParcelableExtra("crew_member");
                final Model user = crewMember.getUser();
                accomplished = accomplishedStore.get(accomplished.getUuid());
                accomplished.setAssigneeRef(user.getUuid());
                accomplishedStore.save(accomplished);

                getFaActivity().requestSyncWithMode(this.getFaActivity(),
                                                    3
                );
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Carries the job uuid, the record and the task template under the keys initFromArguments
     * reads.
     */
    @SuppressLint("ParcelCreator") public static class JobTaskView extends FAINTENT {
        public JobTaskView() {
        }

        public JobTaskView(Job job, Accomplished acc, Task task) {
            putExtra("job_uuid", Job.uuidOf(job));
            putExtra("acc", acc);
            putExtra("task", task);
        }

        public Accomplished getAccomplished() {
            return getParcelableExtra("acc");
        }
    }

    /**
     * Handled by onBindCreate, which fetches the bind for this record and item.
     */
    @SuppressLint("ParcelCreator") public static class BindCreate extends FAINTENT {
        public BindCreate() {
        }

        public BindCreate(Accomplished accomplished, Item item) {
            putExtra("acc", accomplished);
            putExtra("item", item);
        }

        public Accomplished getAccomplished() {
            return getParcelableExtra("acc");
        }

        public Item getItem() {
            return getParcelableExtra("item");
        }
    }

    /**
     * Handled by onBindEdit, which opens the quantity popup for this bind.
     */
    @SuppressLint("ParcelCreator") public static class BindEdit extends FAINTENT {
        public BindEdit() {
        }

        public BindEdit(Bind bind) {
            putExtra("bind", bind);
        }

        public Bind getBind() {
            return getParcelableExtra("bind");
        }
    }

    /**
     * Queued after the task record is deleted in onActivityResult.
     */
    @SuppressLint("ParcelCreator") public static class AccomplishedRemoved extends FAINTENT {
    }

    @SuppressLint("ParcelCreator") public static class AttachmentDeleted extends FAINTENT {
    }

    /**
     * Wraps startActivityForResult as a function that returns Unit, so a Kotlin-style callback can
     * call it.
     */
    private Unit launchForResult(Intent intent, Integer requestCode) {
        startActivityForResult(intent, requestCode);
        return Unit.INSTANCE;
    }

    /**
     * The controller gets this fragment's launcher, so the picker's result comes back to
     * onActivityResult with the request code the controller chooses.
     */
    private void linkCrewMember(FAMenuItem.MenuActionJobLinkCrewMember action) {
        accomplishedController.startCrewReassign(
            job,
            getFaActivity(),
            (intent, requestCode) -> {
                return launchForResult(intent, requestCode);
            }
        );
    }

    private void linkMyselfToJob(FAMenuItem.MenuActionJobLinkMySelf action) {
        accomplishedController.assignMyself(
            job,
            accomplished,
            getFaActivity()
        );
    }

    private void unlinkCrewMember(FAMenuItem.MenuActionJobUnlinkCrewMember action) {
        accomplishedController.unassign(
            job,
            accomplished,
            getFaActivity()
        );
    }

    /**
     * Menu items reflect the job and record at registration time; nothing is registered beyond the
     * base items when either is null.
     */
    @Override
    protected void registerIntentReceivers() {
        super.registerIntentReceivers();

        if (accomplished == null || job == null) {
            return;
        }

        // A clear-cache item is offered when local files exist, otherwise a download item when any
        // task in the job has attachments. Neither is offered on a locked job or a dual-pane
        // tablet.
        if (!job.isLockedForCurrentUser() && !isDualPaneTablet()) {
            if (Attachments.hasLocalFiles(job)) {
                registerMenuItem(
                    FAMenuItem.JOB_CLEAR_ATTACHMENTS,
                    createCleanCacheReceiver(job)
                );
            } else if (hasAttachmentsToCache(true, true)) {
                registerMenuItem(
                    FAMenuItem.JOB_CACHE_ATTACHMENTS,
                    createDownloadAllReceiver(job)
                );
            }
        }

        // Asset linking is offered when the job's workflow links assets to tasks and either
        // the task is not assigned to a crew member of this job, or the user
        // controls tasks and the task is assigned to them
        if (FAWorkflowPermissions.canLinkAssetsToTasks(job) && (
            (
                !job.isLockedForCurrentUser() &&
                (
                    accomplished.getAssigneeRef() == null ||
                    !job.isCrewMemberAssigned(accomplished.getAssigneeRef())
                )
            ) || (
                FAWorkflowPermissions.isTaskControlEnabled(job) &&
                accomplished.getAssigneeRef() != null &&
                accomplished.getAssigneeRef().equals(FAApplication.getSettings().getUserUuid())
            )
        )) {
            // A task with no asset ref gets the link item; a task with an asset gets the unlink
            // item, if the workflow allows unlinking.
            if (StringUtils.isBlank(accomplished.getAssetRef())) {
                // Link an Asset to Task
                if (FAWorkflowPermissions.canLinkAssetsToTasks(job)) {
                    registerMenuItem(
                        FAMenuItem.ACCOMPLISHED_LINK_ASSET,
                        (FAMenuItem.MenuActionAccomplishedLinkAsset action) -> linkAsset(action));
                }
            } else {
                // Unlink an Asset from a Task
                if (FAWorkflowPermissions.canUnlinkAssetsFromTasks(job)) {
                    registerMenuItem(
                        FAMenuItem.ACCOMPLISHED_UNLINK_ASSET,
                        (FAMenuItem.MenuActionAccomplishedUnlinkAsset action) -> unlinkAsset(action));
                }
            }
        }

        // Each crew and removal menu item below depends on a single controller check made against
        // the current job and record.
        if (accomplishedController.canRemove(job, accomplished)) {
            registerMenuItem(FAMenuItem.JOB_REMOVE_TASK, (FAMenuItem.MenuActionJobRemoveTask action) -> removeTask(action));
        }

        if (!getResources().getBoolean(R.bool.use_two_pane)) {
            // Intent receiver for toggling completion in the TaskListCell.
            registerIntent(TaskListCell.JobTaskComplete.class, (TaskListCell.JobTaskComplete complete) -> onTaskComplete(complete));
        }

        if (accomplishedController.requiresAssigneeChoice(job, accomplished)) {
            registerMenuItem(
                FAMenuItem.JOB_LINK_CREW_MEMBER,
                (FAMenuItem.MenuActionJobLinkCrewMember action) -> linkCrewMember(action));
        }

        if (accomplishedController.isOwnedByMe(job, accomplished) || accomplishedController.isAssignedAndAssignable(job, accomplished)) {
            registerMenuItem(
                FAMenuItem.JOB_UNLINK_CREW_MEMBER,
                (FAMenuItem.MenuActionJobUnlinkCrewMember action) -> unlinkCrewMember(action)
            );
        }

        if (accomplishedController.canUnassign(job, accomplished)) {
            registerMenuItem(
                FAMenuItem.JOB_LINK_MYSELF,
                (FAMenuItem.MenuActionJobLinkMySelf action) -> linkMyselfToJob(action));
        }

        // The intent handlers below are always registered, and each one checks isEditable itself
        // when it runs.
        registerIntent(
            FAFragment.AttachmentAdd.class,
            (FAFragment.AttachmentAdd add) -> onAttachmentAdd(add)
        );

        registerIntent(
            BindCreate.class,
            (BindCreate create) -> onBindCreate(create)
        );

        registerIntent(
            BindEdit.class,
            (BindEdit edit) -> onBindEdit(edit)
        );

        registerIntent(
            ItemsFragment.ItemPick.class,
            (ItemsFragment.ItemPick pick) -> onItemPick(pick)
        );

        registerIntent(
            EditLongTextFragment.LongTextEdit.class,
            (EditLongTextFragment.LongTextEdit edit) -> onLongTextEdit(edit)
        );
    }

    /**
     * When the task is editable, the editor is launched for a result with code 68, so the text
     * comes back to onActivityResult. Otherwise it opens without a result, so nothing is saved.
     */
    private void onLongTextEdit(EditLongTextFragment.LongTextEdit edit) {
        if (isEditable()) {
            edit.launchFromFragment(
                this,
                EditLongTextActivity.class,
                68
            );
        } else {
            edit.launch(
                getFaActivity(),
                EditLongTextActivity.class
            );
        }
    }

    /**
     * Picks are ignored when the task is not editable; otherwise the picker's result returns with
     * code 6.
     */
    private void onItemPick(ItemsFragment.ItemPick pick) {
        if (isEditable()) {
            pick.launchFromFragment(
                this,
                ItemPickWizardActivity.class,
                6
            );
        }
    }

    private void onBindEdit(BindEdit edit) {
        if (isEditable()) {
            Bind bind = edit.getBind();
            if (bind == null) {
                return;
            }

            // The popup is prefilled with the current formatted quantity and takes decimal numbers
            // only. The bind travels with it and returns with code 46.
            new Popup(R.array.task_item_quantity_input)
                .putExtra(
                    "input_initial_text",
                    TaskItemCell.QUANTITY_FORMAT.format(bind.getQuantity())
                )
                .putExtra("bind", bind)
                .putExtra("input_type", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL)
                .putExtra("input_set_decimal_filter", true)
                .showInputPopupFromFragment(
                    this,
                    46
                );
        }
    }

    /**
     * This is the checkbox path. The bind is fetched at once and the cells are rebuilt, without
     * moving focus back to the notes.
     */
    private void onBindCreate(BindCreate create) {
        if (isEditable()) {
            Bind b = bindStore.getBindFor(create.getAccomplished(), create.getItem());
            LogentriesUtils.logBindDetailed(
                b,
                job,
                0, "by checkbox"
            );

            focusPending = false;
            refreshCells();
        }
    }

    private void onAttachmentAdd(FAFragment.AttachmentAdd add) {
        if (isEditable()) {
            // Only attachment adds for a task record are handled here; adds for other models are
            // ignored by this fragment.
            boolean isAccomplished = add.getExtras().get("model") instanceof Accomplished;
            if (!isAccomplished) {
                return;
            }
            AnalyticSingleton.INSTANCE.logJobEvent(Actions.ADD_ATTACHMENT, job.getJobId());
            handleAttachmentAdd(add);
        }
    }

    protected boolean isEditable() {
        return FAFragmentPermissions.canDecline(job, accomplished);
    }

    private void onTaskComplete(TaskListCell.JobTaskComplete complete) {
        // The store is built from job.isDirty, and the record is re-read before its done flag is
        // flipped. Example: a task that is done becomes not done.
        IDataStore<Accomplished> accomplishedStore = AccomplishedStoreFactory
                .createAccomplishedStore(job.isDirty());
        accomplished = accomplishedStore.get(accomplished.getUuid());

        accomplished.setDone(!accomplished.isDone());
        accomplishedStore.save(accomplished);

        updatePermissions();

        // A broadcast Populate rebuilds this screen, and any other screen listening for it, with
        // the new done state.
        new FAFragment.Populate().broadcast();

        if (accomplished.isDone()) {
            AnalyticSingleton.INSTANCE.logTaskEvent(Actions.COMPLETE_TASK, job.getJobId(), task.getName());
        } else {
            AnalyticSingleton.INSTANCE.logTaskEvent(Actions.UNDO_COMPLETE_TASK, job.getJobId(), task.getName());
        }
    }

    private void saveNotes() {
        if (accomplished == null || cellState.noteCell == null) {
            return;
        }

        // Example: an old null and any updated text count as a change; "a" against "a" does not,
        // so nothing is saved.
        String oldText = accomplished.getDescription();
        String updatedText = cellState.noteCell.getTextOrEmpty(R.id.form_description);

        boolean hasUpdatedTheTextField = oldText == null ? updatedText != null : !oldText.equals(updatedText);

        if (hasUpdatedTheTextField) {
            accomplished = accomplishedStore.get(accomplished.getUuid());
            accomplished.setDescription(updatedText);
            accomplishedStore.saveWithFlag(accomplished, true);

            // The arguments and the current model are updated so that later refreshes start from
            // the saved text.
            putAccomplishedArg(accomplished);
            setCurrentModel(accomplished);

            notesModified = true;

            new FAFragment.Populate().broadcast();
        }
    }

    private void removeTask(FAMenuItem.MenuActionJobRemoveTask action) {
        // Every result except CAN_DELETE only shows a popup explaining why the task cannot be
        // removed.
        switch (FormHelper.getAccomplishedDeletability(task, job, accomplished)) {
            case OPERATION_DISABLED:
                new Popup(R.array.required_permissions)
                        .broadcast();
                break;
            case TASK_ASSIGNED_TO_CMT:
                new Popup(R.array.task_assigned_to_cmt)
                        .broadcast();
                break;
            case JOB_NOT_SCHEDULED_PAUSED_OR_STARTED:
                new Popup(R.array.task_job_not_scheduled_paused_or_started)
                        .broadcast();
                break;
            case TASK_MANDATORY:
                new Popup(R.array.task_mandatory)
                        .broadcast();
                break;
            case CMT_REMOVING_NOT_ASSIGNED_TASK:
                new Popup(R.array.task_cmt_removing_not_assigned).broadcast();
                break;
            case CAN_DELETE:
                // A task whose asset is matched only by itself gets a confirmation naming the
                // task; any other task gets a plain confirmation. Both return with code 35.
                if (isAssetAlreadyLinked()) {
                    String[] msg = getResources().getStringArray(R.array.asset_unlink_task_confirm);
                    msg[1] = String.format(msg[1], accomplished.getName());
                    new Popup(msg)
                            .putExtra("acc", accomplished)
                            .putExtra("autosync", true)
                            .showPopupFromFragment(this, 35);
                } else {
                    new Popup(R.array.asset_unlink_confirm, android.R.drawable.ic_dialog_alert)
                            .putExtra("acc", accomplished)
                            .showPopupFromFragment(this, 35);
                }
                break;
            default:
                break;
        }
    }

    private void unlinkAsset(FAMenuItem.MenuActionAccomplishedUnlinkAsset action) {
        // Unlinking needs a job that is paused, active or not started.
        if (!job.isPaused() && !job.isActive() && !job.isNotStarted()) {
            new Popup(R.array.task_asset_unlink_job_state)
                .broadcast();
        } else if (isAssetAlreadyLinked()) {
            new Popup(R.array.asset_already_linked)
                    .showPopupFromFragment(this, 77);
        } else {
            // The unlink happens without confirmation: it is logged while the ref still exists,
            // saved without the ref, the cells are refreshed, a sync is requested, and the screen
            // reloads.
            logAssetUnlink();

            FaDataStores.getInstance().accomplishedStore.saveWithoutAssetRef(accomplished);
            refreshCells();
            getFaActivity().requestSyncWithMode(
                this.getFaActivity(),
                3
            );

            reload();
        }
    }

    private void linkAsset(FAMenuItem.MenuActionAccomplishedLinkAsset action) {
        AnalyticSingleton.INSTANCE.logEvent(Actions.ADD_ASSET_FROM_JOBTASK);

        // With no hosting activity, nothing happens apart from the analytics event.
        FAActivity activity = this.getFaActivity();
        if (activity != null) {
            // the job must be paused, started or scheduled before linking an asset
            if (!job.isPaused() && !job.isActive() && !job.isNotStarted()) {
                new Popup(R.array.task_asset_link_job_state)
                    .broadcast();
                return;
            }

            // The wizard gets the job, its location and this record, so the chosen asset is linked
            // to this task.
            new AssetWizardAddToJobActivity.AssetLinkToAccomplished(
                job,
                job.getLocation(),
                accomplished
            ).launch(activity, AssetWizardAddToJobActivity.class);
        }
    }

    /**
     * The notes are the only editor flushed when the base class saves editors.
     */
    @Override
    protected void saveEditors() {
        saveNotes();
    }

    /**
     * Passed to setAutoSaveContainer in the constructor. Its two cells persist across
     * populateCells passes.
     */
    private static class CellState extends AutoSaveContainer {
        private CustomFieldsNewCellAccomplished customFieldsCell;
        private FormTextInputCell noteCell;
    }
}
