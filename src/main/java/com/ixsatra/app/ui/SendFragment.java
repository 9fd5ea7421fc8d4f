/*
 * Lets the user pick who receives a job's work order, quote or attachments, and which task and
 * asset attachments go along, then hands that choice to SyncService. SendCellGenerator loads the
 * job's contacts, crew and filtered attachments in resetCells and builds checkbox cells in
 * generateCells. It keeps those cells in the SendCells container so their check states persist
 * across rebuilds, and countCells must match what generateCells adds. Checkbox changes refresh the
 * bottom banner, and the bottom action opens a confirmation Popup with request 53 that carries the
 * selection as extras. On a positive result onActivityResult queues a Send intent; its registered
 * receiver sets the SyncService action and starts it with request 50, 52, 67 or 65, and a
 * successful result queues the matching Sent intent.
 */
package com.ixsatra.app.ui;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.ixsatra.app.R;
import com.ixsatra.app.data.interfaces.AttachmentHandler;
import com.ixsatra.app.data.interfaces.IAccomplishedDataStore;
import com.ixsatra.app.data.interfaces.IResultIterator;
import com.ixsatra.app.data.models.Accomplished;
import com.ixsatra.app.data.models.Asset;
import com.ixsatra.app.data.models.Contact;
import com.ixsatra.app.data.models.Customer;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.data.models.User;
import com.ixsatra.app.data.stores.AccomplishedStoreFactory;
import com.ixsatra.app.intents.FAINTENT;
import com.ixsatra.app.intents.FAReceiver;
import com.ixsatra.app.services.SyncService;
import com.ixsatra.app.ui.cells.AttachmentsSendListHeaderCell;
import com.ixsatra.app.ui.cells.CheckboxCell;
import com.ixsatra.app.ui.cells.TipCell;
import com.ixsatra.app.ui.cells.TipHeavyCell;
import com.ixsatra.app.ui.foundation.FAActivity;
import com.ixsatra.app.ui.foundation.FAFragment;
import com.ixsatra.app.ui.foundation.FAListFragment;
import com.ixsatra.app.ui.foundation.cell.Cell;
import com.ixsatra.app.utils.Attachment;
import com.ixsatra.app.utils.Attachments;
import com.ixsatra.app.utils.AutoSaveContainer;
import com.ixsatra.app.utils.CrashReporting;
import com.ixsatra.app.utils.CrewMember;
import com.ixsatra.app.utils.FAIcon;
import com.ixsatra.app.utils.FileUtils;
import com.ixsatra.app.utils.ImageUtils;
import com.ixsatra.app.utils.ParamUtils;
import com.ixsatra.app.utils.Popup;
import com.ixsatra.app.utils.StringUtils;
import com.ixsatra.app.utils.SystemUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import unnamed.CellBuildException;

/**
 * Implements AttachmentHandler so the attachment cells can route taps to onAttachmentAdded, which
 * opens a local copy or downloads the file first.
 */
public class SendFragment extends FAListFragment implements AttachmentHandler
{
    /**
     * Job being sent. It is set from the fragment arguments in initFromArguments and read by every
     * builder and send step.
     */
    private Job job;
    /**
     * Customer of the job's location. The customer cell is keyed by its uuid, and showSendDialog
     * sends that uuid only when the cell is checked.
     */
    private Customer customer;
    /**
     * Which of the four send flows this screen runs. It decides the recipient sections, attachment
     * filters, dialog text, banner label and title.
     */
    private SendOperation operation;
    /**
     * Job contact and asset contact by uuid, rebuilt in resetCells for the three recipient
     * operations. Info-icon taps are resolved against it to open a ContactView.
     */
    private LinkedHashMap<String, Contact> contactsByUuid;
    /**
     * Every listed attachment, keyed by its uuid when stored locally or by its url otherwise, the
     * same string the attachment cells are keyed by. collectSelectedAttachments and
     * onAttachmentAdded look attachments up here.
     */
    private LinkedHashMap<String, Attachment> attachmentsByUuid;
    /**
     * Cells and their check states that outlive a rebuild of the list.
     */
    private SendCells cells;

    public SendFragment()
    {
        cells = new SendCells();
        // Hands the cell container to the base fragment before any cell is built. Every selection
        // read in this class goes through these cells.
        setAutoSaveContainer(cells);
    }

    /* Data Transmission */

    private ArrayList<Attachment> collectSelectedAttachments()
    {
        // Returns null when neither attachment section was ever built, which callers treat like an
        // empty selection. Otherwise asset attachments come first, then task attachments, each in
        // cell order.
        ArrayList<Attachment> attachments = null;

        if (cells.assetAttachmentCells != null || cells.attachmentCells != null) {
            attachments = new ArrayList<>();

            if (cells.assetAttachmentCells != null) {
                for (CheckboxCell cell : cells.assetAttachmentCells) {
                    if (cell.isChecked()) {
                        // The cell's value is used as the key into attachmentsByUuid, which
                        // resetCells fills with the same uuid-or-url strings the generator sets as
                        // cell keys.
                        attachments.add(attachmentsByUuid.get(cell.getValue()));
                    }
                }
            }

            if (cells.attachmentCells != null) {
                for (CheckboxCell cell : cells.attachmentCells) {
                    if (cell.isChecked()) {
                        attachments.add(attachmentsByUuid.get(cell.getValue()));
                    }
                }
            }
        }

        return attachments;
    }

    private ArrayList<String> collectSelectedContactUuids()
    {
        // Null only when neither contact cell exists. Otherwise the list holds zero to two uuids,
        // the job contact first and then the asset contact.
        ArrayList<String> contacts = null;

        if (cells.contactCell != null || cells.assetContactCell != null) {
            contacts = new ArrayList<>();
            if (cells.contactCell != null && cells.contactCell.isChecked()) {
                contacts.add(cells.contactCell.getValue());
            }

            if (cells.assetContactCell != null && cells.assetContactCell.isChecked()) {
                contacts.add(cells.assetContactCell.getValue());
            }
        }

        return contacts;
    }

    private ArrayList<String> collectSelectedCrewUuids()
    {
        // Null until generateCells has built the crew list, and an empty list when no crew member
        // is checked.
        ArrayList<String> crew = null;

        if (cells.crewCells != null) {
            crew = new ArrayList<>();
            for (CheckboxCell cell : cells.crewCells) {
                if (cell.isChecked()) {
                    crew.add(cell.getValue());
                }
            }
        }

        return crew;
    }

    private boolean isCustomerSelected()
    {
        // The customer cell exists only after a recipient operation has generated cells, so
        // ATTACHMENTS_EMBED always reports no customer.
        if (cells.customerCell == null) {
            return false;
        } else {
            return cells.customerCell.isChecked();
        }
    }

    /* UI Transactions */

    private void showSendDialog()
    {
        String title = getString(R.string.send_dialog_title);
        String message = "TBD";
        String positiveText = getString(R.string.send_dialog_send);
        String negativeText = getString(R.string.send_dialog_cancel);

        // Collected once here and used both for the embed skip check and as the popup extra.
        ArrayList<Attachment> attachments = collectSelectedAttachments();
        // Every operation shows the confirmation, except ATTACHMENTS_EMBED with nothing selected.
        boolean needsDialog = true;

        switch (operation) {
            case JOB_WORKORDER:
                message = getString(R.string.send_work_order_message);
                break;
            case QUOTE:
                message = getString(R.string.send_quote_message);
                break;
            case ATTACHMENTS_JOB:
                message = getString(R.string.send_attachments_message);
                break;
            case ATTACHMENTS_EMBED:
                message = getString(R.string.send_embed_attachments_message);
                // For embedding, the negative button reads as skip rather than cancel.
                negativeText = getString(R.string.send_dialog_skip);
                // Example: embedding with zero checked attachments gives needsDialog false. The
                // else branch below then broadcasts EmbedAttachmentsJob with that empty or null
                // list straight away, without asking.
                needsDialog = (attachments != null && attachments.size() > 0);
                break;
        }

        String[] info = {
                title,
                message,
                positiveText,
                negativeText
        };

        if (needsDialog) {
            // The extras use the keys onActivityResult reads back for request 53. customer_uuid is
            // null unless the customer cell is checked, and the list extras are null when their
            // section was never built.
            new Popup(info)
                    .putExtra("operation", operation.toString())
                    .putExtra("job_uuid", Job.uuidOf(job))
                    .putExtra("customer_uuid", isCustomerSelected() ? customer.getUuid() : null)
                    .putExtra("contacts_uuids", collectSelectedContactUuids())
                    .putExtra("crew_members_uuids", collectSelectedCrewUuids())
                    .putExtra("attachments", attachments)
                    .showPopupFromFragment(this, 53);
        } else if (operation == SendOperation.ATTACHMENTS_EMBED) {
            // Broadcast directly instead of going through onActivityResult. The
            // EmbedAttachmentsJob receiver registered below then starts SyncService with request
            // 65.
            new EmbedAttachmentsJob(job, attachments).broadcast();
        }
    }

    private void refreshActionState()
    {
        // The banner turns on when any recipient is checked. The operation switch below may narrow
        // or override that.
        boolean enableButton = false;

        int buttonTextId = 0;

        ArrayList<String> contactUuids = collectSelectedContactUuids();
        ArrayList<String> crewUuids = collectSelectedCrewUuids();

        // OR-accumulates the recipient checks: the customer, any contact or any crew member is
        // enough.
        enableButton |= isCustomerSelected();
        enableButton |= contactUuids != null && contactUuids.size() > 0;
        enableButton |= crewUuids != null && crewUuids.size() > 0;

        switch (operation) {
            case JOB_WORKORDER:
            case QUOTE:
                buttonTextId = R.string.send_button;
                break;
            case ATTACHMENTS_JOB:
                // Example: customer checked but no attachment checked gives true AND false, so the
                // banner is hidden for ATTACHMENTS_JOB.
                ArrayList<Attachment> attachments = collectSelectedAttachments();
                enableButton &= (attachments != null && attachments.size() > 0);
                buttonTextId = R.string.send_button;
                break;
            case ATTACHMENTS_EMBED:
                // Embedding needs no recipient, so the banner always shows, even with no
                // attachment checked; in that case showSendDialog skips the popup.
                enableButton = true;
                buttonTextId = R.string.send_embed_button;
                break;
        }

        if (enableButton) {
            // The banner text is the label chosen above. There is no separate disabled look: when
            // sending is not possible the banner is simply hidden.
            getFaActivity().showBannerMessage(getString(buttonTextId));
        } else {
            getFaActivity().hideBannerAsync();
        }
    }

    /**
     * Sets every asset attachment cell to the given state and then redraws. When that section was
     * never built, only the redraw happens.
     */
    private void setAssetCellsChecked(boolean checked)
    {
        if (cells.assetAttachmentCells != null) {
            for (CheckboxCell assetAttachmentCell : cells.assetAttachmentCells) {
                assetAttachmentCell.setChecked(checked);
            }
        }
        refreshCells();
    }

    /**
     * Same as setAssetCellsChecked, applied to the task attachment cells.
     */
    private void setTaskCellsChecked(boolean checked)
    {
        if (cells.attachmentCells != null) {
            for (CheckboxCell attachment : cells.attachmentCells) {
                attachment.setChecked(checked);
            }
        }
        refreshCells();
    }

    /* Lifecycle Overrides */

    @Override
    protected void registerIntentReceivers()
    {
        // Base receivers are registered first. Each block below binds one intent class to its
        // handler.
        super.registerIntentReceivers();

        // A ContactNew intent opens ContactFormActivity.
        registerIntent(ContactFormFragment.ContactNew.class, new FAReceiver.ActivitySpawner<>(this, ContactFormActivity.class));

        registerIntent(CheckboxCell.CheckboxChanged.class, new FAReceiver<CheckboxCell.CheckboxChanged>()
        {
            @Override
            public void deliver(CheckboxCell.CheckboxChanged intent)
            {
                // Any checkbox toggle re-evaluates whether the send banner should show.
                refreshActionState();
            }
        });

        registerIntent(CheckboxCell.CheckboxIconClicked.class, new FAReceiver<CheckboxCell.CheckboxIconClicked>()
        {
            @Override
            public void deliver(CheckboxCell.CheckboxIconClicked intent)
            {
                // The payload is the uuid carried by the cell whose info icon was tapped.
                final String uuid = intent.getPayload();

                // The customer is matched first. A uuid that is neither the customer nor a known
                // contact, such as a crew or attachment key, does nothing here.
                if (customer.getUuid().equals(uuid)) {
                    new CustomerActivity.CustomerView(customer).broadcast();
                } else if (contactsByUuid != null && contactsByUuid.containsKey(uuid)) {
                    Contact contact = contactsByUuid.get(uuid);
                    new ContactFragment.ContactView(customer, contact).broadcast();
                }
            }
        });

        registerIntent(SendWorkOrder.class, new FAReceiver<SendWorkOrder>()
        {
            @Override
            public void deliver(SendWorkOrder intent)
            {
                FAActivity activity = getFaActivity();
                // The received intent itself becomes the SyncService start intent and keeps the
                // extras set by SendJobOrQuoteOrAttachments. Request 50 makes onActivityResult
                // queue SentWorkOrder on success.
                intent.setAction("com.ixsatra.app.ACTION_SEND_JOB_WORKORDER");
                intent.setClass(activity.getApplicationContext(), SyncService.class);
                activity.startSyncFromFragment(SendFragment.this, intent, 50);
            }
        });

        registerIntent(SendQuote.class, new FAReceiver<SendQuote>()
        {
            @Override
            public void deliver(SendQuote intent)
            {
                FAActivity activity = getFaActivity();
                // Request 52 routes a successful result to SentQuote.
                intent.setAction("com.ixsatra.app.ACTION_SEND_JOB_WORKORDER");
                intent.setClass(activity.getApplicationContext(), SyncService.class);
                activity.startSyncFromFragment(SendFragment.this, intent, 52);
            }
        });

        registerIntent(SendAttachmentsJob.class, new FAReceiver<SendAttachmentsJob>()
        {
            @Override
            public void deliver(SendAttachmentsJob intent)
            {
                FAActivity activity = getFaActivity();
                // Request 67 routes a successful result to SentAttachmentsJob.
                intent.setAction("com.ixsatra.app.ACTION_SEND_ATTACHMENTS_JOB");
                intent.setClass(activity.getApplicationContext(), SyncService.class);
                activity.startSyncFromFragment(SendFragment.this, intent, 67);
            }
        });

        registerIntent(EmbedAttachmentsJob.class, new FAReceiver<EmbedAttachmentsJob>()
        {
            @Override
            public void deliver(EmbedAttachmentsJob intent)
            {
                FAActivity activity = getFaActivity();
                // Embedding runs the view-work-order action. Request 65 routes a successful result
                // to EmbeddedAttachmentsJob.
                intent.setAction("com.ixsatra.app.ACTION_VIEW_WORKORDER");
                intent.setClass(activity.getApplicationContext(), SyncService.class);
                activity.startSyncFromFragment(SendFragment.this, intent, 65);
            }
        });

        registerIntent(AssetAttachmentsSelectAll.class, new FAReceiver<AssetAttachmentsSelectAll>()
        {
            @Override
            public void deliver(AssetAttachmentsSelectAll intent)
            {
                // Reached from the asset attachment header cell, which is built with this intent
                // class.
                setAssetCellsChecked(true);
                refreshCells();
            }
        });

        registerIntent(AssetAttachmentsDeselectAll.class, new FAReceiver<AssetAttachmentsDeselectAll>()
        {
            @Override
            public void deliver(AssetAttachmentsDeselectAll intent)
            {
                // Unchecks every asset attachment cell.
                setAssetCellsChecked(false);
                refreshCells();
            }
        });

        registerIntent(TasksAttachmentsSelectAll.class, new FAReceiver<TasksAttachmentsSelectAll>()
        {
            @Override
            public void deliver(TasksAttachmentsSelectAll intent)
            {
                // Reached from the task attachment header cell, which is built with this intent
                // class.
                setTaskCellsChecked(true);
                refreshCells();
            }
        });

        registerIntent(TasksAttachmentsDeselectAll.class, new FAReceiver<TasksAttachmentsDeselectAll>()
        {
            @Override
            public void deliver(TasksAttachmentsDeselectAll intent)
            {
                // Unchecks every task attachment cell.
                setTaskCellsChecked(false);
                refreshCells();
            }
        });
    }

    @Override
    protected void initFromArguments(Bundle arguments)
    {
        // valueOf throws if the operation argument is missing or is not one of the four constant
        // names, so callers must pass a SendOperation name under that key.
        operation = SendOperation.valueOf(arguments.getString("operation"));
        job = ParamUtils.getJobFromBundle(arguments);
        // Requires the job to have a location with a customer. customer is dereferenced later
        // without null checks.
        customer = job.getLocation().getCustomer();
    }

    /**
     * Nothing to save: the selections are held by the checkbox cells.
     */
    @Override
    protected void saveEditors()
    {
    }

    /* AttachmentHandler Callbacks */

    @Override
    public void onAttachmentAdded(final Attachment attachment, final String label, String source, boolean isAsset, String accUuid)
    {
        // Opens a tapped attachment. A local copy found by label opens at once. Otherwise, given a
        // source key and a network connection, the file is downloaded into the job directory and
        // opened on completion.
        try {
            String accomplishedUuid = accUuid;
            Accomplished accomplishedOfAttachment = null;

            // Task attachments are looked up under their accomplished task. Asset attachments are
            // looked up under no task.
            if (!isAsset) {
                accomplishedOfAttachment = Attachments.findAccomplished(job, accomplishedUuid);
            }

            Attachment attachmentToOpen;

            if (isAsset) {
                attachmentToOpen = Attachments.findAttachment(label, null);
            } else {
                attachmentToOpen = Attachments.findAttachment(label, accomplishedOfAttachment);
            }

            final Accomplished accomplished = accomplishedOfAttachment;

            // No local file but a known source key means a download. Without a network connection
            // this branch does nothing and shows no message.
            if (attachmentToOpen == null && source != null) {
                if (SystemUtils.isNetworkConnected()) {
                    // source is one of the uuid-or-url keys of attachmentsByUuid. The attachment
                    // found here is the one stored and opened once the download finishes.
                    final Attachment target = attachmentsByUuid.get(source);
                    showCancellableProgress();

                    File userAttachmentsDir = Attachments.getJobDir(job, isAsset);

                    // Creates the job's attachment directory on first use so the destination file
                    // can be made inside it.
                    if(!userAttachmentsDir.exists()) {
                        userAttachmentsDir.mkdirs();
                    }

                    final String filename;

                    // Asset files are named with the asset uuid, and task files with the
                    // accomplished uuid.
                    if (isAsset) {
                        filename = Attachments.buildFileName(target, job.getAsset().getUuid());
                    } else {
                        filename = Attachments.buildFileName(target, accomplishedUuid);
                    }

                    final File destinationFile = FileUtils.getOrCreateFile(userAttachmentsDir, filename, false);

                    IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
                    // The receiver compares against downloadId when a broadcast arrives, not when
                    // it is created. Assigning downloadId after creating the receiver, but before
                    // registering it, still matches.
                    receiver = new BroadcastReceiver()
                    {
                        @Override
                        public void onReceive(Context context, Intent intent)
                        {
                            // check if the broadcast message is for our Enqueued download
                            long referenceId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                            if (referenceId != downloadId)
                                return;
                            // Progress is hidden for this download's broadcast whether or not the
                            // download succeeded.
                            hideProgress();

                            // Only a successful download is stored and opened. The receiver still
                            // unregisters below on failure.
                            if (Attachments.isDownloadComplete(referenceId)) {
                                target.setUrlCached(destinationFile.toString());
                                if (isAsset) {
                                    Attachments.storeAttachment(target, job.getAsset());
                                    openAttachment(target, false, job.getAsset());
                                } else if (accomplished != null) {
                                    // A task copy gets a cached uuid that joins the attachment and
                                    // accomplished uuids. Example: attachment a1 under task t9
                                    // becomes a1t9.
                                    target.setCachedUuid(target.getUuid() + accomplished.getUuid());
                                    Attachments.storeAttachment(target, accomplished);
                                    openAttachment(target, false, accomplished);
                                } else {
                                    // Reached when a task attachment's accomplished task could not
                                    // be found from accUuid.
                                    Toast.makeText(context, context.getString(R.string.attachment_download_no_target), Toast.LENGTH_LONG).show();
                                }
                            }

                            // The receiver unregisters itself after its download's completion
                            // broadcast, whatever its outcome.
                            context.unregisterReceiver(this);
                        }
                    };

                    DownloadManager.Request request = Attachments.buildDownloadRequest(target, filename, destinationFile, userAttachmentsDir);

                    // enqueue returns the id that the completion broadcast carries in
                    // EXTRA_DOWNLOAD_ID.
                    downloadId = Attachments.getDownloadManager().enqueue(request);

                    // Registered on the hosting activity, so getActivity must return an attached
                    // activity when this runs.
                    getActivity().registerReceiver(receiver, filter);
                }
            } else if (attachmentToOpen != null) {
                // A local copy exists, so it opens with no task or asset passed.
                openAttachment(attachmentToOpen, false, null);
            } else {
                // No local copy and no source key means there is nothing to download from.
                String[] info = {
                        "Cannot view attachment",
                        "The attachment is not synced with the server yet"
                };

                new Popup(info).broadcast();
            }
        } catch (Exception e) {
            // Any failure, including one during download setup, hides the progress shown above,
            // records the exception and shows the error to the user.
            hideProgress();
            Log.w("AttachmentListCell", String.valueOf(e.getMessage()));
            CrashReporting.recordException(e);

            String[] info = {
                    "Cannot view attachment",
                    "Error while retrieving attachment: " + e.toString()
            };

            new Popup(info).broadcast();
        }
    }

    /* User Interaction Callbacks */

    @Override
    protected void onBottomActionClicked()
    {
        // Tapping the bottom action opens the confirmation dialog, or for an embed with nothing
        // selected sends straight away.
        showSendDialog();
    }

    @Override
    protected void populateCells(List<Cell> cells)
    {
        // Nothing is added here: this screen's cells come from SendCellGenerator.
        cells.clear();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Cancelled or failed results for any request code go to the base class.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 53:
                    // Only the positive dialog button sends. A negative button or missing result
                    // data does nothing.
                    boolean dialogResultOk = data != null ? data.getBooleanExtra("alert_positive_action", false) : false;
                    if (dialogResultOk) {
                        // Operation and job are read back from the popup result, not from fields,
                        // using the extras put in showSendDialog.
                        SendOperation operation = SendOperation.valueOf(data.getStringExtra("operation"));
                        Job job = ParamUtils.getJobFromBundle(data.getExtras());

                        String customerUuid = data.getStringExtra("customer_uuid");
                        ArrayList<String> contactUuids = data.getStringArrayListExtra("contacts_uuids");
                        ArrayList<String> crewUuids = data.getStringArrayListExtra("crew_members_uuids");
                        ArrayList<Attachment> attachments = data.getParcelableArrayListExtra("attachments");

                        // Attachments are null when no attachment section existed, so the send
                        // intents get an empty list instead.
                        if (attachments == null) {
                            attachments = new ArrayList<>();
                        }

                        FAINTENT queuedIntent;

                        // Each case queues the intent class that registerIntentReceivers binds to
                        // a SyncService start.
                        switch (operation) {
                            case JOB_WORKORDER:
                                queuedIntent = new SendWorkOrder(job, customerUuid, contactUuids, crewUuids, attachments);
                                queueIntent(queuedIntent);
                                break;
                            case QUOTE:
                                queuedIntent = new SendQuote(job, customerUuid, contactUuids, crewUuids, attachments);
                                queueIntent(queuedIntent);
                                break;
                            case ATTACHMENTS_JOB:
                                queuedIntent = new SendAttachmentsJob(job, customerUuid, contactUuids, crewUuids, attachments);
                                queueIntent(queuedIntent);
                                break;
                            case ATTACHMENTS_EMBED:
                                queuedIntent = new EmbedAttachmentsJob(job, attachments);
                                queueIntent(queuedIntent);
                                break;
                        }
                    }
                    break;
                // Requests 50, 52, 67 and 65 are the SyncService starts made by the receivers
                // above. Each success is announced with the matching Sent intent.
                case 50:
                    queueIntent(new SentWorkOrder());
                    break;
                case 52:
                    queueIntent(new SentQuote());
                    break;
                case 67:
                    queueIntent(new SentAttachmentsJob());
                    break;
                case 65:
                    queueIntent(new EmbeddedAttachmentsJob());
                    break;
                // Other request codes belong to the base fragment.
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onPause()
    {
        // The banner belongs to the activity, so it is hidden when leaving this screen. This runs
        // on the UI thread, and any error is only recorded, so pausing continues.
        getFaActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try {
                    getFaActivity().hideBannerAsync();
                } catch (Exception e) {
                    CrashReporting.recordException(e);
                }
            }
        });
        super.onPause();
    }

    @Override
    protected FAFragment.CellGenerator createCellGenerator()
    {
        // Supplies the generator that builds this screen's cells.
        return new SendCellGenerator();
    }

    @Override
    protected String getTitle()
    {
        // Example: job id 1234 is formatted with the quote or job id format. The resulting string
        // then fills the placeholder of the operation's append format below.
        String title = String.format(getString(job.isQuote() ? R.string.job_quote_id_format : R.string.job_id_format), job.getJobId());
        String append = null;
        switch (operation) {
            case JOB_WORKORDER:
                append = getString(R.string.send_work_order_append);
                break;
            case QUOTE:
                append = getString(R.string.send_quote_append);
                break;
            case ATTACHMENTS_JOB:
                append = getString(R.string.send_attachments_append);
                break;
            case ATTACHMENTS_EMBED:
                append = getString(R.string.send_embed_attachments_append);
                break;
        }

        // Null only if operation matched none of the four cases.
        return append != null ? String.format(append, title) : null;
    }

    /**
     * The constant names travel as strings through the arguments and popup extras and are read
     * back with valueOf, so renaming a constant breaks values already in flight.
     */
    enum SendOperation
    {
        ATTACHMENTS_JOB,
        JOB_WORKORDER,
        QUOTE,
        ATTACHMENTS_EMBED
    }

    /* Inner Classes */

    private static class SendCells extends AutoSaveContainer
    {
        /**
         * Null until a recipient operation generates cells. The cell is rebuilt on each
         * generation, and its check is carried over when allowed.
         */
        private CheckboxCell customerCell;
        /**
         * Job contact cell, present only when the job has a primary contact.
         */
        private CheckboxCell contactCell;
        /**
         * Asset contact cell, present only when the job has an asset with a contact.
         */
        private CheckboxCell assetContactCell;
        /**
         * Built once, on the first recipient generation, from the job's active crew.
         */
        private ArrayList<CheckboxCell> crewCells;
        /**
         * One count per accomplished task, in attachmentsByAccomplished order. Each count says how
         * many consecutive entries of attachmentCells belong to that task.
         */
        private ArrayList<Integer> attachmentCounts;
        /**
         * All task attachment cells, flattened in task order and built once.
         */
        private ArrayList<CheckboxCell> attachmentCells;
        /**
         * Asset attachment cells in asset attachment order, built once.
         */
        private ArrayList<CheckboxCell> assetAttachmentCells;
    }

    /* Intent Receivers */

    public static class InitiateJobSend extends FAINTENT
    {
    }

    /**
     * Queued after a confirmed work-order dialog. Its receiver turns it into the SyncService start
     * with request 50.
     */
    public static class SendWorkOrder extends SendJobOrQuoteOrAttachments
    {
        public SendWorkOrder()
        {
        }

        public SendWorkOrder(Job job, String customerUuid, ArrayList<String> contactUuids, ArrayList<String> crewUuids, ArrayList<Attachment> attachments)
        {
            super(job, customerUuid, contactUuids, crewUuids, attachments);
        }
    }

    /**
     * Queued when SyncService returns RESULT_OK for request 50.
     */
    public static class SentWorkOrder extends FAINTENT
    {
    }

    /**
     * Queued after a confirmed quote dialog. Its receiver starts SyncService with request 52.
     */
    public static class SendQuote extends SendJobOrQuoteOrAttachments
    {
        public SendQuote()
        {
        }

        public SendQuote(Job job, String customerUuid, ArrayList<String> contactUuids, ArrayList<String> crewUuids, ArrayList<Attachment> attachments)
        {
            super(job, customerUuid, contactUuids, crewUuids, attachments);
        }
    }

    /**
     * Queued on success of request 52.
     */
    public static class SentQuote extends FAINTENT
    {
    }

    /**
     * Queued after a confirmed attachments dialog. Its receiver starts SyncService with request
     * 67.
     */
    public static class SendAttachmentsJob extends SendJobOrQuoteOrAttachments
    {
        public SendAttachmentsJob()
        {
        }

        public SendAttachmentsJob(Job job, String customerUuid, ArrayList<String> contactUuids, ArrayList<String> crewUuids, ArrayList<Attachment> attachments)
        {
            super(job, customerUuid, contactUuids, crewUuids, attachments);
        }
    }

    /**
     * Queued on success of request 67.
     */
    public static class SentAttachmentsJob extends FAINTENT
    {
    }

    /**
     * Queued after a confirmed embed dialog, or broadcast directly when no attachment is selected.
     * Its receiver starts SyncService with request 65.
     */
    public static class EmbedAttachmentsJob extends SendJobOrQuoteOrAttachments
    {
        public EmbedAttachmentsJob()
        {
        }

        public EmbedAttachmentsJob(Job job, ArrayList<Attachment> attachments)
        {
            // Embedding carries no recipients, so the customer, contact and crew extras are all
            // null.
            super(job, null, null, null, attachments);
        }
    }

    /**
     * Queued on success of request 65.
     */
    public static class EmbeddedAttachmentsJob extends FAINTENT
    {
    }

    /**
     * Shared extras for all four send intents, under the same keys as the popup extras in
     * showSendDialog.
     */
    private static abstract class SendJobOrQuoteOrAttachments extends FAINTENT
    {
        protected SendJobOrQuoteOrAttachments()
        {
        }

        protected SendJobOrQuoteOrAttachments(Job job, String customerUuid, ArrayList<String> contactUuids, ArrayList<String> crewUuids, ArrayList<Attachment> attachments)
        {
            // Only the job's uuid travels as an extra, not the job itself.
            putExtra("job_uuid", Job.uuidOf(job));
            putExtra("customer_uuid", customerUuid);
            putStringArrayListExtra("contacts_uuids", contactUuids);
            putStringArrayListExtra("crew_members_uuids", crewUuids);
            putParcelableArrayListExtra("attachments", attachments);
        }
    }

    /**
     * Given to the asset attachment header cell; its receiver checks every asset attachment cell.
     */
    public static class AssetAttachmentsSelectAll extends FAINTENT
    {
    }

    /**
     * Given to the asset attachment header cell; its receiver unchecks every asset attachment
     * cell.
     */
    public static class AssetAttachmentsDeselectAll extends FAINTENT
    {
    }

    /**
     * Given to the task attachment header cell; its receiver checks every task attachment cell.
     */
    public static class TasksAttachmentsSelectAll extends FAINTENT
    {
    }

    /**
     * Given to the task attachment header cell; its receiver unchecks every task attachment cell.
     */
    public static class TasksAttachmentsDeselectAll extends FAINTENT
    {
    }

    /**
     * CellGenerator Implementation for SendFragment
     * - Builds a ListView in accordance with the SendOperation enum
     */

    private class SendCellGenerator extends FAFragment.CellGenerator
    {
        /**
         * Always this fragment, so taps on attachment cells reach onAttachmentAdded.
         */
        private AttachmentHandler attachmentHandler;

        /**
         * With imagesOnly, this forms the filter used in resetCells: an attachment is listed if
         * includeAllAttachments is set, or if imagesOnly is set and its MIME type is an image.
         */
        boolean includeAllAttachments;
        boolean imagesOnly;
        /**
         * Whether the job has an asset. It gates the asset contact and asset attachment sections
         * in both generateCells and countCells.
         */
        boolean hasAsset;
        /**
         * Result of getContactOrAssetContact. It is set only for the three recipient operations.
         */
        private Contact primaryContact;
        private Contact assetContact;
        /**
         * Asset attachments that pass the filter. The list is empty when there is no asset.
         */
        private List<Attachment> assetAttachments;
        /**
         * Filtered attachments per accomplished task, in store order. Tasks with nothing passing
         * the filter are left out, so every list stored here is non-empty.
         */
        private LinkedHashMap<Accomplished, List<Attachment>> attachmentsByAccomplished;

        private SendCellGenerator()
        {
            attachmentHandler = SendFragment.this;
            // The real flag values are set per operation in resetCells.
            includeAllAttachments = false;
            imagesOnly = false;
        }

        /**
         * Builds or refreshes a contact cell. A contact without an email is shown disabled with a
         * no-email subtitle and cannot stay checked.
         */
        private CheckboxCell buildContactCell(CheckboxCell existingCell, Contact contact)
        {
            CheckboxCell updatedCell = null;

            String email = contact.getEmail();

            boolean hasEmail = !StringUtils.isBlank(email);
            if (existingCell != null) {
                // Example: a contact checked earlier whose email has since been cleared comes back
                // unchecked and disabled.
                boolean onceChecked = existingCell.isChecked();
                updatedCell = new CheckboxCell.CheckboxCellBuilder(existingCell)
                        .setTitle(contact.getFullName())
                        .setSubtitle(StringUtils.isBlank(email) ? getString(R.string.send_no_contact_email) : email)
                        .setDisabled(!hasEmail)
                        .setChecked(hasEmail && onceChecked)
                        .build();

            } else {
                // New cells start unchecked, keyed by contact uuid, with an info icon that can be
                // tapped.
                updatedCell = new CheckboxCell.CheckboxCellBuilder()
                        .setKey(contact.getUuid())
                        .setTitle(contact.getFullName())
                        .setSubtitle(StringUtils.isBlank(email) ? getString(R.string.send_no_contact_email) : email)
                        .setIcon(FAIcon.INFORMATION)
                        .setChecked(false)
                        .setIconToggle(true)
                        .setDisabled(!hasEmail)
                        .build();
            }

            return updatedCell;
        }

        /**
         * Applies the buildContactCell rules to the customer and stores the result directly in
         * cells.customerCell.
         */
        private void updateCustomerCell()
        {
            String email = customer.getEmail();
            boolean hasEmail = !StringUtils.isBlank(email);

            if (cells.customerCell != null) {
                boolean enableByDefault = cells.customerCell.isChecked();
                cells.customerCell = new CheckboxCell.CheckboxCellBuilder(cells.customerCell)
                        .setTitle(customer.getName())
                        .setSubtitle(StringUtils.isBlank(email) ? getString(R.string.send_no_contact_email) : email)
                        .setDisabled(!hasEmail)
                        .setChecked(hasEmail && enableByDefault)
                        .build();

            } else {
                cells.customerCell = new CheckboxCell.CheckboxCellBuilder()
                        .setKey(customer.getUuid())
                        .setTitle(customer.getName())
                        .setSubtitle(StringUtils.isBlank(email) ? getString(R.string.send_no_contact_email) : email)
                        .setIcon(FAIcon.INFORMATION)
                        .setChecked(false)
                        .setIconToggle(true)
                        .setDisabled(!hasEmail)
                        .build();
            }
        }

        /**
         * Reloads data before each generation. It sets filter flags per operation, loads contacts
         * for the recipient operations, then loads task and asset attachments for every operation.
         */
        @Override
        protected void resetCells()
        {
            //reset attachments map
            if (attachmentsByUuid != null) {
                attachmentsByUuid.clear();
            }

            // The map is rebuilt from scratch, so attachments no longer listed do not linger as
            // lookup keys.
            attachmentsByUuid = new LinkedHashMap<>();

            Asset asset = job.getAsset();
            hasAsset = asset != null;

            switch (operation) {
                case JOB_WORKORDER:
                case QUOTE:
                    // Send operations use the email settings, and embedding uses the print
                    // settings; both depend on whether the job is a quote.
                    includeAllAttachments = settings.getEmailShowAllAttachments(job.isQuote());
                    imagesOnly = settings.getEmailImageAttachmentsOnly(job.isQuote());
                    break;
                case ATTACHMENTS_JOB:
                    // Sending attachments lists every attachment, regardless of settings.
                    includeAllAttachments = true;
                    imagesOnly = false;
                    break;
                case ATTACHMENTS_EMBED:
                    includeAllAttachments = settings.getPrintShowAllAttachments(job.isQuote());
                    imagesOnly = settings.getPrintImageAttachmentsOnly(job.isQuote());
                    break;
            }

            // The three recipient operations have no break. They run the contact setup and then
            // fall through into the attachment loading shared with ATTACHMENTS_EMBED.
            switch (operation) {
                case JOB_WORKORDER:
                case QUOTE:
                case ATTACHMENTS_JOB:
                    //reset contacts map
                    if (contactsByUuid != null) {
                        contactsByUuid.clear();
                    }

                    contactsByUuid = new LinkedHashMap<>();

                    // If the job contact and the asset contact share a uuid, the map holds a
                    // single entry for them.
                    primaryContact = job.getContactOrAssetContact();
                    if (primaryContact != null) {
                        contactsByUuid.put(primaryContact.getUuid(), primaryContact);
                    }

                    if (hasAsset) {
                        assetContact = asset.getContact();
                        if (assetContact != null) {
                            contactsByUuid.put(assetContact.getUuid(), assetContact);
                        }
                    } else {
                        // Cleared so a job without an asset shows no stale asset contact.
                        assetContact = null;
                    }
                case ATTACHMENTS_EMBED:

                    if (attachmentsByAccomplished != null) {
                        attachmentsByAccomplished.clear();
                    }

                    attachmentsByAccomplished = new LinkedHashMap<>();
                    // The job's dirty flag selects which accomplished store is read.
                    IAccomplishedDataStore accomplishedStore = AccomplishedStoreFactory.createAccomplishedStore(job.isDirty());

                    IResultIterator<Accomplished> accomplisheds = accomplishedStore.getAllForJob(job.getUuid(), IAccomplishedDataStore.AssetInfoMode.IGNORE);

                    try {
                        while (accomplisheds.hasNext()) {
                            Accomplished next = accomplisheds.next();
                            List<Attachment> relevantAttachments = new ArrayList<>();
                            for (Attachment attachment : Attachments.getAttachmentsFor(next)) {
                                // Example: with includeAllAttachments false and imagesOnly true, a
                                // JPEG is kept and a PDF is dropped; with both flags false,
                                // nothing is kept.
                                if (includeAllAttachments || (imagesOnly && ImageUtils.isImageMimeType(attachment.getMimeType()))) {
                                    relevantAttachments.add(attachment);

                                    // Stored attachments are keyed by uuid and the others by url.
                                    // The cells built in generateCells use the same key.
                                    String urlOrUuid = Attachments.isStored(attachment)
                                            ? attachment.getUuid() : attachment.getUrl();

                                    attachmentsByUuid.put(urlOrUuid, attachment);
                                }
                            }

                            // Tasks with no listed attachment get no entry, so generateCells gives
                            // them no heading.
                            if (!relevantAttachments.isEmpty()) {
                                attachmentsByAccomplished.put(next, relevantAttachments);
                            }
                        }
                    } finally {
                        // The iterator is closed even if reading attachments throws.
                        accomplisheds.close();
                    }

                    //reset asset attachments
                    if (assetAttachments != null) {
                        assetAttachments.clear();
                    }

                    assetAttachments = new ArrayList<>();

                    // Asset attachments go through the same filter and the same uuid-or-url keying
                    // as task attachments.
                    if (hasAsset) {
                        for (Attachment attachment : Attachments.getAttachmentsFor(asset)) {
                            if (includeAllAttachments || (imagesOnly && ImageUtils.isImageMimeType(attachment.getMimeType()))) {
                                assetAttachments.add(attachment);

                                String urlOrUuid = Attachments.isStored(attachment)
                                        ? attachment.getUuid() : attachment.getUrl();

                                attachmentsByUuid.put(urlOrUuid, attachment);
                            }
                        }
                    }
                    break;

                default:
                    break;
            }
        }

        /**
         * Adds cells in the same order countCells counts them. Recipient sections come first for
         * the three recipient operations, then task attachments, asset attachments and a hidden
         * spacer.
         */
        @Override
        protected void generateCells() throws CellBuildException
        {
            switch (operation) {
                case JOB_WORKORDER:
                case QUOTE:
                case ATTACHMENTS_JOB:
                    addCell(new TipHeavyCell(getString(R.string.send_recipients_header)));
                    addCell(new TipCell(getString(R.string.send_customer_section)));
                    // The customer cell is rebuilt every time so email changes show, keeping the
                    // previous check where an email allows it.
                    updateCustomerCell();
                    addCell(cells.customerCell);

                    if (primaryContact != null) {
                        addCell(new TipCell(getString(R.string.send_job_contact)));
                        cells.contactCell = buildContactCell(cells.contactCell, primaryContact);
                        addCell(cells.contactCell);
                    }

                    if (hasAsset) {
                        if (assetContact != null) {
                            addCell(new TipCell(getString(R.string.send_asset_contact)));
                            cells.assetContactCell = buildContactCell(cells.assetContactCell, assetContact);
                            addCell(cells.assetContactCell);
                        }
                    }

                    // Crew cells are built only on the first generation and reused afterwards,
                    // keeping their checks.
                    if (cells.crewCells == null) {
                        cells.crewCells = new ArrayList<>();

                        try {
                            List<CrewMember> activeCrew = job.getActiveCrew();
                            for (CrewMember crewMember : activeCrew) {
                                User user = crewMember.getUser();

                                // Keyed by user uuid and disabled when the user has no phone
                                // number. Their icon does not toggle.
                                cells.crewCells.add(new CheckboxCell.CheckboxCellBuilder()
                                        .setKey(user.getUuid())
                                        .setTitle(user.getUserName())
                                        .setSubtitle(StringUtils.isBlank(user.getTelno()) ? getString(R.string.send_no_phone) : user.getTelno())
                                        .setIcon(FAIcon.INFORMATION)
                                        .setChecked(false)
                                        .setIconToggle(false)
                                        .setDisabled(StringUtils.isBlank(user.getTelno()))
                                        .build());
                            }
                        } catch (Exception e) {
                            // A failure while reading the crew is recorded, and any cells added
                            // before it stay in the list.
                            CrashReporting.recordException(e);
                        }
                    }

                    addCell(new TipCell("Crew"));
                    for (CheckboxCell crew : cells.crewCells) {
                        addCell(crew);
                    }
                    break;
                case ATTACHMENTS_EMBED:
                    addCell(new TipHeavyCell(getString(R.string.send_no_recipients_tip)));
                    break;
            }

            // attachmentsByAccomplished is assigned in resetCells, which must run before this.
            if (!attachmentsByAccomplished.isEmpty()) {
                addCell(new AttachmentsSendListHeaderCell(
                        getString(R.string.send_task_attachments),
                        new TasksAttachmentsSelectAll(),
                        new TasksAttachmentsDeselectAll()));

                // Task attachment cells and their per-task counts are built together, once, and
                // then reused with their check states.
                if (cells.attachmentCells == null) {
                    cells.attachmentCells = new ArrayList<>();
                    cells.attachmentCounts = new ArrayList<>();
                    try {
                        for (Map.Entry<Accomplished, List<Attachment>> entry : attachmentsByAccomplished.entrySet()) {
                            Accomplished accomplished = entry.getKey();
                            List<Attachment> attachments = entry.getValue();
                            cells.attachmentCounts.add(attachments.size());

                            // resetCells stores only non-empty lists. A zero count would still
                            // keep attachmentCounts aligned with the task order.
                            if (attachments.size() == 0) {
                                continue;
                            }

                            for (Attachment att : attachments) {

                                String urlOrUuid = Attachments.isStored(att)
                                        ? att.getUuid() : att.getUrl();

                                // Read-only cells that carry their task's uuid as target. Taps go
                                // to the handler set below.
                                CheckboxCell attCell = new CheckboxCell.CheckboxCellBuilder()
                                        .setKey(urlOrUuid)
                                        .setTitle(att.getFileSafeName())
                                        .setSubtitle(att.getCaption())
                                        .setIcon(FAIcon.INFORMATION)
                                        .setChecked(false)
                                        .setIconToggle(true)
                                        .setReadOnly(true)
                                        .setTarget(accomplished.getUuid())
                                        .build();

                                attCell.setHandler(attachmentHandler);

                                cells.attachmentCells.add(attCell);
                            }

                        }
                    } catch (Exception e) {
                        CrashReporting.recordException(e);
                    }
                }

                // Two cursors: i walks the tasks and their counts, and attachment walks the
                // flattened cell list. Example: counts 2 and 3 add task A's heading with cells 0
                // and 1, then task B's heading with cells 2, 3 and 4.
                int attachment = 0;
                int i = 0;
                for (Map.Entry<Accomplished, List<Attachment>> attachmentListEntry : attachmentsByAccomplished.entrySet()) {
                    Accomplished accomplished = attachmentListEntry.getKey();

                    // Relies on the task order still matching the first build of attachmentCounts,
                    // because those cells are not rebuilt.
                    if (cells.attachmentCounts.get(i) > 0) {
                        addCell(new TipCell(accomplished.getTask().getName()));

                        for (int attCount = 0; attCount < cells.attachmentCounts.get(i); attCount++, attachment++) {
                            addCell(cells.attachmentCells.get(attachment));
                        }
                    }

                    i++;
                }
            }

            // Shown only when the asset has attachments that pass the filter.
            if (hasAsset && assetAttachments.size() != 0) {
                addCell(new AttachmentsSendListHeaderCell(
                        getString(R.string.send_attachments_header),
                        new AssetAttachmentsSelectAll(),
                        new AssetAttachmentsDeselectAll()));

                if (cells.assetAttachmentCells == null) {
                    cells.assetAttachmentCells = new ArrayList<>();

                    try {
                        for (Attachment att : assetAttachments) {

                            // Asset attachment cells are keyed like task attachment cells: by
                            // uuid once stored locally, by url otherwise.
                            String urlOrUuid = Attachments.isStored(att)
                                    ? att.getUuid() : att.getUrl();

                            // Asset attachment cells start in the loading state and have no target
                            // task.
                            CheckboxCell attCell = new CheckboxCell.CheckboxCellBuilder()
                                    .setKey(urlOrUuid)
                                    .setTitle(att.getFileSafeName())
                                    .setSubtitle(att.getCaption())
                                    .setIcon(FAIcon.INFORMATION)
                                    .setChecked(false)
                                    .setIconToggle(true)
                                    .setLoading(true)
                                    .build();

                            attCell.setHandler(attachmentHandler);

                            cells.assetAttachmentCells.add(attCell);
                        }
                    } catch (Exception e) {
                        CrashReporting.recordException(e);
                    }
                }

                if (cells.assetAttachmentCells.size() > 0) {
                    for (CheckboxCell attCell : cells.assetAttachmentCells) {
                        addCell(attCell);
                    }
                }
            }

            // Spacer
            addCell(new CheckboxCell.CheckboxCellBuilder()
                    .setTitle("")
                    .setHidden(true)
                    .build());

            // refreshActionState touches the activity banner, so it is posted to the UI thread,
            // and any failure is only recorded.
            getFaActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    try {
                        refreshActionState();
                    } catch (Exception e) {
                        CrashReporting.recordException(e);
                    }
                }
            });

        }

        /**
         * Must equal the number of addCell calls in generateCells; the starting 1 is the first
         * heavy tip cell. Example: work order with a job contact, no asset, two crew and one task
         * with three attachments: 1+2+2+1+2 = 8, then +1+1+3 = 13, then the spacer makes 14.
         */
        @Override
        protected int countCells()
        {
            int count = 1;

            switch (operation) {
                case JOB_WORKORDER:
                case QUOTE:
                case ATTACHMENTS_JOB:
                    count += 2; //heading tip & choose customer;
                    if (primaryContact != null) {
                        count += 2; //choose primary contact
                    }

                    if (hasAsset) {
                        if (assetContact != null) {
                            count += 2; //choose asset contact
                        }
                    }

                    count++; //crew heading
                    count += job.getActiveCrew().size();

                // The recipient cases fall through to here. Embedding adds nothing beyond the
                // starting 1.
                case ATTACHMENTS_EMBED:
                default:
            }

            // Counts the section header, then one heading plus its attachments for each task,
            // mirroring the loop in generateCells.
            if (!attachmentsByAccomplished.isEmpty()) {
                count++; //header
                for (List<Attachment> atts : attachmentsByAccomplished.values()) {
                    if (atts.size() == 0) {
                        continue;
                    }

                    count++;
                    count += atts.size();
                }
            }

            // Counts the asset header and one cell per filtered asset attachment.
            if (hasAsset && assetAttachments.size() > 0) {
                count++; //header
                count += assetAttachments.size();
            }

            return ++count; //spacer
        }

        /**
         * Empty: the cells held in SendCells are not discarded here.
         */
        @Override
        protected void clearCells()
        {
        }
    }
}
