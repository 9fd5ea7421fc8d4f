/*
 * Shows one asset as a list of cells and writes the user's edits back to the asset store.
 * initFromArguments reads the parceled asset and builds the reusable text and location cells kept
 * in AssetCellHolder. populateCells reloads the asset by uuid and puts the list together from
 * those held cells plus cells it builds fresh for details, customer, contact and attachments.
 * Edits come back through saveEditors for inline text, or through onActivityResult for the
 * long-text editor, the new-job wizard and the move wizard, and each path saves through
 * dataStores.assetStore. Registered intents send menu and cell actions to other activities,
 * EventBus sync messages open the asset's history or show an alert, and attachments with no local
 * copy are fetched with DownloadManager before they open.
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
import android.os.Handler;
import android.text.InputType;
import android.util.Log;

import androidx.fragment.app.DialogFragment;

import com.ixsatra.app.FAConstants;
import com.ixsatra.app.R;
import com.ixsatra.app.data.interfaces.AttachmentHandler;
import com.ixsatra.app.data.models.Asset;
import com.ixsatra.app.data.models.Contact;
import com.ixsatra.app.data.models.Customer;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.data.models.Location;
import com.ixsatra.app.data.models.Model;
import com.ixsatra.app.data.models.TimeSlot;
import com.ixsatra.app.intents.FAINTENT;
import com.ixsatra.app.intents.FAReceiver;
import com.ixsatra.app.services.SyncService;
import com.ixsatra.app.ui.cells.AssetDetailsCell;
import com.ixsatra.app.ui.cells.AssetListTwoColumnCell;
import com.ixsatra.app.ui.cells.AssetNoContactHeaderCell;
import com.ixsatra.app.ui.cells.AttachmentHeaderCell;
import com.ixsatra.app.ui.cells.AttachmentListCell;
import com.ixsatra.app.ui.cells.ContactListCell;
import com.ixsatra.app.ui.cells.CustomFieldsNewCell;
import com.ixsatra.app.ui.cells.CustomerListCell;
import com.ixsatra.app.ui.cells.FormTextInputCell;
import com.ixsatra.app.ui.cells.LocationListCell;
import com.ixsatra.app.ui.cells.SimpleMessageCell;
import com.ixsatra.app.ui.foundation.FAFragment;
import com.ixsatra.app.ui.foundation.FAMenuItem;
import com.ixsatra.app.ui.foundation.FANormalFragment;
import com.ixsatra.app.ui.foundation.cell.Cell;
import com.ixsatra.app.utils.Attachment;
import com.ixsatra.app.utils.Attachments;
import com.ixsatra.app.utils.AutoSaveContainer;
import com.ixsatra.app.utils.CrashReporting;
import com.ixsatra.app.utils.Entities;
import com.ixsatra.app.utils.FileUtils;
import com.ixsatra.app.utils.FormHelper;
import com.ixsatra.app.utils.ParamUtils;
import com.ixsatra.app.utils.Popup;
import com.ixsatra.app.utils.StringUtils;
import com.ixsatra.app.utils.SystemUtils;

import java.io.File;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Cell-list screen for a single asset that also serves as the AttachmentHandler for its own
 * attachment cells.
 */
public class AssetFragment extends FANormalFragment implements AttachmentHandler {

    /**
     * Tag for the log calls in saveEditors; the attachment error path logs under its own literal
     * tag instead.
     */
    private static final String logTag = AssetFragment.class.getName();

    /**
     * Holds the cells that must keep user input across list rebuilds; the constructor registers
     * this same instance as the fragment's auto-save container.
     */
    private final AssetCellHolder cells = new AssetCellHolder();
    /**
     * The displayed asset. It comes from the arguments or an AssetSelected event, and
     * populateCells and onRefreshLayout replace it with the stored copy by uuid. When it is null,
     * the fragment backs out.
     */
    private Asset asset;

    public AssetFragment() {
        super();
        // Registered before any lifecycle callback, while the holder is still empty;
        // initFromArguments and buildFormCells fill it later.
        setAutoSaveContainer(cells);
    }

    /**
     * Posts a back press to the main thread.
     */
    private void goBackOnMainThread() {
        // Posting defers the back press until the current callback, such as populateCells during a
        // list build, has returned. getActivity must be non-null when this is called, and
        // getFaActivity is checked again inside because the fragment may detach before the post
        // runs.
        new Handler(getActivity().getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (getFaActivity() != null)
                    getFaActivity().onBackPressed();
            }
        });
    }

    /**
     * Creates fresh description, guideline, maintenance-notes and location cells from the current
     * asset and stores them in the holder, replacing earlier ones. With no asset it returns and
     * leaves the holder as it was. populateCells only adds these cells, so this must have run
     * after the asset was loaded.
     */
    private void buildFormCells() {
        if (asset == null)
            return;

        // Editing is allowed if the user has Asset UPDATE permission or the model itself is
        // writable; either one is enough. populateCells computes the same rule again.
        final boolean can_edit = Entities.getInstance().hasPermission("Asset", Entities.Permissions.UPDATE, true) || FormHelper.isModelWritable(asset);

        // initialize description cell
        FormTextInputCell cell = new FormTextInputCell();
        cell.text = getString(R.string.description);
        cell.expanded = false;
        cell.inputType = InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
        cell.canUpload = true;
        cell.uploadRequired = true;
        // Each long-text cell carries its enum name as title, the long-text editor's unique id.
        // onActivityResult parses that name back with valueOf, so renaming an enum constant breaks the round trip.
        cell.title = ASSET_LONG_TEXT_UNIQUE_ID.DESCRIPTION.toString();
        cell.setText(asset.getDescription());
        cell.editable = can_edit;
        AssetCellHolder.setDescriptionCell(cells, cell);

        // initialize manufacturers guidelines cell
        cell = new FormTextInputCell();
        cell.text = getString(R.string.manufacturers_guidelines);
        cell.expanded = false;
        cell.inputType = InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
        cell.canUpload = true;
        cell.uploadRequired = true;
        cell.title = ASSET_LONG_TEXT_UNIQUE_ID.MANU_GUIDELINES.toString();
        cell.setText(asset.getManufacturerNotes());
        cell.editable = can_edit;
        AssetCellHolder.setManuGuidelinesCell(cells, cell);

        // initialize maintenance notes cell
        cell = new FormTextInputCell();
        cell.text = getString(R.string.maintenance_notes);
        cell.expanded = false;
        cell.inputType = InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
        cell.canUpload = true;
        cell.uploadRequired = true;
        cell.title = ASSET_LONG_TEXT_UNIQUE_ID.MAINT_NOTES.toString();
        cell.setText(asset.getMaintenanceNotes());
        // Only the maintenance notes cell is marked as long text with a fixed cell size; the other
        // two keep the cell defaults.
        cell.longText = true;
        cell.autoResizeCell = false;
        cell.editable = can_edit;
        AssetCellHolder.setMaintNotesCell(cells, cell);

        final Customer customer;
        final Location location;

        // The location is looked up only when the asset has a location reference, and the customer
        // only when a location was found. A missing reference therefore leaves both null, and the
        // location cell shows neither.
        final String locationRef = asset.getLocationRef();
        if (locationRef != null)
            location = asset.getLocation();
        else
            location = null;

        if (location != null)
            customer = location.getCustomer();
        else
            customer = null;

        // initialize location cell
        AssetCellHolder.setLocationCell(cells, new LocationListCell());
        AssetCellHolder.getLocationCell(cells).customer = customer;
        AssetCellHolder.getLocationCell(cells).location = location;
        AssetCellHolder.getLocationCell(cells).readOnly = !can_edit;
        AssetCellHolder.getLocationCell(cells).showInput = true;
        AssetCellHolder.getLocationCell(cells).input.text = getString(R.string.area);
        AssetCellHolder.getLocationCell(cells).input.expanded = false;
        // The area input type comes from an integer resource rather than from an InputType
        // constant.
        AssetCellHolder.getLocationCell(cells).input.inputType = getResources().getInteger(R.integer.area_input_type);
        AssetCellHolder.getLocationCell(cells).input.canUpload = true;
        AssetCellHolder.getLocationCell(cells).input.setText(asset.getArea());
        AssetCellHolder.getLocationCell(cells).input.editable = can_edit;
    }

    @Override
    protected void registerIntentReceivers()
    {
        // Base receivers are registered first; the ones below add routing for asset actions.
        super.registerIntentReceivers();

        /////////////////////////////////////////////
        // Menu Actions

        registerMenuItem(FAMenuItem.NEW_JOB, new FAReceiver<FAMenuItem.MenuActionJobNew>()
        {
            @Override
            public void deliver(FAMenuItem.MenuActionJobNew event)
            {
                // Request code 49. onActivityResult reads the created job from the result and
                // queues a JobCreated intent, which a receiver below turns into a JobsActivity
                // launch.
                new NewJobWizardActivity.NewJobFromAsset(AssetFragment.this.asset).launchFromFragment(AssetFragment.this, NewJobWizardActivity.class, 49);
            }
        });

        /////////////////////////////////////////////
        // Fragment Custom Actions

        registerIntent(FAFragment.AttachmentAdd.class, new FAReceiver<FAFragment.AttachmentAdd>()
        {
            @Override
            public void deliver(FAFragment.AttachmentAdd event) {
                handleAttachmentAdd(event);
            }
        });


        // asset history
        registerIntent(JobHistoryFragment.AssetHistoryView.class, new FAReceiver<JobHistoryFragment.AssetHistoryView>()
        {
            @Override
            public void deliver(JobHistoryFragment.AssetHistoryView event) {

                // History needs the server, so when offline it shows the no-connection popup
                // instead of requesting. The outcome of a request arrives later as a SyncMessage
                // handled in onEvent.
                if (!SystemUtils.isNetworkConnected()) {
                    new Popup(R.array.error_no_connection).broadcast();
                }
                else
                    requestAssetHistory(event.getAsset());
            }
        });

        // display details of asset in the same tab
        registerIntent(AssetListTwoColumnCell.AssetSelected.class, new FAReceiver<AssetListTwoColumnCell.AssetSelected>()
        {
            @Override
            public void deliver(AssetListTwoColumnCell.AssetSelected event)
            {
                // Swaps the displayed asset in place instead of opening a new screen, then
                // rebuilds the list for it.
                asset = event.getAsset();
                refreshCells();
            }
        });

        registerIntent(AssetFormFragment.AssetEdit.class, new FAReceiver.ActivitySpawner(this, AssetEditActivity.class));

        // customer selector dialog chain
        registerIntent(CustomersFragment.CustomerPick.class, new FAReceiver<CustomersFragment.CustomerPick>() {
            @Override
            public void deliver(CustomersFragment.CustomerPick event) {
                // All three move paths use request code 73, and case 73 in onActivityResult
                // applies the returned location, area and contact.
                new AssetWizardMoveActivity.AssetMoveCustomer().launchFromFragment(AssetFragment.this, AssetWizardMoveActivity.class, 73);
            }
        });

        // location selector dialog chain
        registerIntent(LocationsFragment.LocationPick.class, new FAReceiver<LocationsFragment.LocationPick>() {
            @Override
            public void deliver(LocationsFragment.LocationPick event) {
                // Passes the picked customer and the asset's current contact into the move wizard.
                new AssetWizardMoveActivity.AssetMoveLocation(event.getCustomer(), asset.getContact()).launchFromFragment(AssetFragment.this, AssetWizardMoveActivity.class, 73);
            }
        });

        // display asset location history details
        registerIntent(JobHistoryFragment.LocationHistoryView.class, new FAReceiver<JobHistoryFragment.LocationHistoryView>() {
            @Override
            public void deliver(JobHistoryFragment.LocationHistoryView event) {
                requestLocationHistory(event.getLocation());
            }
        });

        // contact selector
        registerIntent(ContactsFragment.ContactPick.class, new FAReceiver.ActivityForResultSpawner(this, ContactsActivity.class, 2));

        // contact selector result
        registerIntent(ContactsFragment.ContactPick.class, new FAReceiver<ContactsFragment.ContactPick>() {
            @Override
            public void deliver(ContactsFragment.ContactPick event) {
                // Moves only the contact, passing the asset's current location and area through
                // unchanged.
                new AssetWizardMoveActivity.AssetMoveContact(event.getCustomer(), asset.getLocation(), asset.getArea()).launchFromFragment(AssetFragment.this, AssetWizardMoveActivity.class, 73);
            }
        });

        // Triggered by the JobCreated intent that onActivityResult case 49 queues.
        registerIntent(NewJobWizardActivity.JobCreated.class, new FAReceiver.ActivitySpawner(this, JobsActivity.class));

        registerIntent(EditLongTextFragment.LongTextEdit.class, new FAReceiver<EditLongTextFragment.LongTextEdit>() {
            @Override
            public void deliver(EditLongTextFragment.LongTextEdit event) {
                // Request code 68. The result carries input_unique_id and input_text, which
                // onActivityResult case 68 applies.
                event.launchFromFragment(AssetFragment.this, EditLongTextActivity.class, 68);
            }
        });

        // This spawner gets getFaActivity() at registration time, while the other spawners here
        // get the fragment itself.
        registerIntent(LocationsMapFragment.SingleLocationView.class, new FAReceiver.ActivitySpawner(getFaActivity(), SimpleMapActivity.class));
    }

    /**
     * One constant per long-text field, and each maps to one asset setter in case 68 of
     * onActivityResult.
     */
    public enum ASSET_LONG_TEXT_UNIQUE_ID {
        DESCRIPTION,
        MANU_GUIDELINES,
        MAINT_NOTES
    }

    @Override
    protected void initFromArguments(Bundle args) {

        // Reads the asset under the key "asset", the same key CustomerAssetView uses for its
        // extra.
        asset = args.getParcelable("asset");

        // The custom fields cell is created here only once; onRefreshLayout replaces it with one
        // built from the reloaded asset.
        if (AssetCellHolder.getCustomFieldsCell(cells) == null) {
            AssetCellHolder.setCustomFieldsCell(cells, new CustomFieldsNewCell(asset, false, false, null));
        }

        buildFormCells();
    }

    /**
     * Keeps the cells that hold unsaved input, so their text survives list rebuilds until
     * saveEditors writes it out. All access goes through static getters and setters that take the
     * holder.
     */
    private static class AssetCellHolder extends AutoSaveContainer {

        private CustomFieldsNewCell customFieldsCell;
        private FormTextInputCell descriptionCell;
        private FormTextInputCell manuGuidelinesCell;
        private FormTextInputCell maintNotesCell;
        private LocationListCell locationCell;

        static CustomFieldsNewCell getCustomFieldsCell(AssetCellHolder holder) {
            return holder.customFieldsCell;
        }

        static void setCustomFieldsCell(AssetCellHolder holder, CustomFieldsNewCell customFieldsCell) {
            holder.customFieldsCell = customFieldsCell;
        }

        static FormTextInputCell getDescriptionCell(AssetCellHolder holder) {
            return holder.descriptionCell;
        }

        static void setDescriptionCell(AssetCellHolder holder, FormTextInputCell descriptionCell) {
            holder.descriptionCell = descriptionCell;
        }

        static FormTextInputCell getManuGuidelinesCell(AssetCellHolder holder) {
            return holder.manuGuidelinesCell;
        }

        static void setManuGuidelinesCell(AssetCellHolder holder, FormTextInputCell manuGuidelinesCell) {
            holder.manuGuidelinesCell = manuGuidelinesCell;
        }

        static FormTextInputCell getMaintNotesCell(AssetCellHolder holder) {
            return holder.maintNotesCell;
        }

        static void setMaintNotesCell(AssetCellHolder holder, FormTextInputCell maintNotesCell) {
            holder.maintNotesCell = maintNotesCell;
        }

        static LocationListCell getLocationCell(AssetCellHolder holder) {
            return holder.locationCell;
        }

        static void setLocationCell(AssetCellHolder holder, LocationListCell locationCell) {
            holder.locationCell = locationCell;
        }
    }

    @Override
    public void onAttachmentAdded(Attachment attachment, String url, String ownerRef, boolean showUpgradeDialog, String ownerType) {

        try {
            // A cached copy already tied to the asset opens at once; only attachments with no
            // local copy are downloaded.
            Attachment localAttachment = Attachments.findAttachment(url, asset);

            // Deleting is allowed when the asset store reports the asset as unused by activity, or
            // when the user has UPDATE permission for the asset's type name.
            final boolean can_delete = dataStores.assetStore.isUnusedByActivity(asset) || Entities.getInstance().hasPermission(asset.getTypeName(), Entities.Permissions.UPDATE, false);

            if (localAttachment == null) {
                // Offline with no cached copy, nothing happens: no progress and no message.
                if (SystemUtils.isNetworkConnected()) {
                    showCancellableProgress();
                    final File dir = Attachments.getModelDir(asset);
                    // The per-model directory must exist before the target file is created in it.
                    if (!dir.exists())
                        dir.mkdirs();
                    String name = Attachments.buildFileName(attachment, asset.getUuid());
                    final File download = FileUtils.getOrCreateFile(dir, name, false);

                    IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
                    // DownloadManager broadcasts completion for any download. The receiver ignores
                    // broadcasts for other downloads, keeps the file only if isDownloadComplete
                    // accepts its own id, and unregisters after its own broadcast either way.
                    final long[] requestId = new long[1];
                    receiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            long referenceId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                            if (referenceId != requestId[0])
                                return;
                            hideProgress();
                            if (Attachments.isDownloadComplete(referenceId)) {
                                // Records the local path so a later call finds it through
                                // findAttachment and opens it without downloading again.
                                attachment.setUrlCached(download.toString());
                                Attachments.storeAttachment(attachment, asset);

                                // Opens with the can_delete flag captured when the download began,
                                // not one recomputed on completion.
                                openAttachment(attachment, can_delete, asset);
                            }
                            // Unregister once a download completion has been received.
                            context.unregisterReceiver(this);
                        }
                    };

                    DownloadManager.Request request = Attachments.buildDownloadRequest(attachment, name, download, dir);

                    DownloadManager manager = Attachments.getDownloadManager();
                    // The id is also kept in the downloadId field, next to the receiver field
                    // assigned above.
                    downloadId = manager.enqueue(request);
                    // Set before the receiver is registered below, so onReceive always compares
                    // against the real id. The one-element array lets the anonymous receiver read
                    // a value assigned after the receiver was built.
                    requestId[0] = downloadId;

                    Activity activity = getActivity();
                    activity.registerReceiver(receiver, intentFilter);
                }
            } else {
                openAttachment(localAttachment, can_delete, asset);
            }
        } catch (Exception ex) {
            // Any failure, including one during setup before enqueue, hides progress, records the
            // exception and broadcasts a two-line error popup.
            hideProgress();
            Log.w("AttachmentListCell", String.valueOf(ex.getMessage()));
            CrashReporting.recordException(ex);

            String[] errors = new String[2];
            errors[0] = "Cannot view attachment";
            errors[1] = "Error while retrieving attachment: " + ex.toString();
            new Popup(errors).broadcast();
        }
    }

    /**
     * Intent carrying a customer and an asset as extras under "customer" and "asset"; the
     * no-argument constructor leaves both unset.
     */
    public static class CustomerAssetView extends FAINTENT
    {
        public CustomerAssetView() {  }
        public CustomerAssetView(Customer customer, Asset asset) {
            putExtra("customer", customer);
            putExtra("asset", asset);
        }
    }

    /**
     * Passed to CrashReporting.logException when a long-text result can't be matched; it is
     * logged, never thrown.
     */
    public static class LongTextEditMisconfigurationException extends Exception {
        public LongTextEditMisconfigurationException(final String message) { super(message); }
    }

    @Override
    protected void onRefreshLayout()
    {
        // A null asset leaves nothing to show, so the fragment backs out without refreshing.
        if (asset == null) {
            goBackOnMainThread();
            return;
        }
        else {
            // Reloads by uuid so the new custom fields cell and the rebuilt form cells reflect
            // stored data, not the copy held in memory.
            asset = dataStores.assetStore.get(asset.getUuid());
            AssetCellHolder.setCustomFieldsCell(cells, new CustomFieldsNewCell(asset, false, false, null));
            super.onRefreshLayout();
        }

        // The form cells are rebuilt only after the base refresh has returned, while the custom
        // fields cell was replaced before it.
        buildFormCells();
    }

    @Override
    protected void populateCells(List<Cell> items)
    {
        // Starts from an empty list each time; every cell is either taken from the holder or
        // freshly built.
        items.clear();

        // Fragment data retrieval, NULL verification and UI flow
        if (asset != null)
            asset = dataStores.assetStore.get(asset.getUuid());

        // If no stored copy exists for the uuid, shows an error message cell and posts a back
        // press instead of building the form.
        if (asset == null) {
            items.add(new SimpleMessageCell(R.string.error_asset_display));
            goBackOnMainThread();
            return;
        }

        final boolean can_edit = Entities.getInstance().hasPermission("Asset", Entities.Permissions.UPDATE, true) || FormHelper.isModelWritable(asset);

        // asset details
        AssetDetailsCell detailsCell = new AssetDetailsCell();
        detailsCell.asset = asset;
        detailsCell.readOnly = !can_edit;
        items.add(detailsCell);

        // custom fields
        items.add(AssetCellHolder.getCustomFieldsCell(cells));
        // These three cells and the location cell are the holder's instances, so text typed
        // earlier survives a rebuild.
        items.add(AssetCellHolder.getDescriptionCell(cells));
        items.add(AssetCellHolder.getManuGuidelinesCell(cells));
        items.add(AssetCellHolder.getMaintNotesCell(cells));

        final Location assetLocation = asset.getLocation();
        // The customer comes only through the location, so an asset with no location shows no
        // customer.
        Customer customer = assetLocation != null ? assetLocation.getCustomer() : null;

        CustomerListCell customerListCell = new CustomerListCell();
        customerListCell.customer = customer;
        customerListCell.showPickButton = can_edit;
        items.add(customerListCell);

        items.add(AssetCellHolder.getLocationCell(cells));

        // contact section
        final Contact contact = asset.getContact();
        final Cell contactListCell;
        // With no contact, a header cell takes its place, carrying the customer and the read-only
        // flag. Otherwise a contact cell is shown, with its picker only when editing is allowed.
        if (contact == null) {
            AssetNoContactHeaderCell headerCell = new AssetNoContactHeaderCell();
            headerCell.readOnly = !can_edit;
            headerCell.customer = customer;
            contactListCell = headerCell;
        } else {
            ContactListCell contCell = new ContactListCell();
            contCell.customer = customer;
            contCell.contact = contact;
            contCell.showPicker = can_edit;
            contactListCell = contCell;
        }
        items.add(contactListCell);

        // Show the attachments
        AttachmentHeaderCell headerCell = new AttachmentHeaderCell();
        headerCell.disabled = !can_edit;
        headerCell.hidden = false;
        headerCell.model = asset;
        items.add(headerCell);

        // One cell per stored attachment, each with this fragment as its AttachmentHandler and no
        // job, because the attachments belong to the asset.
        List<Attachment> attachments = Attachments.getAttachmentsFor(asset);
        for (Attachment att : attachments) {
            AttachmentListCell attCell = new AttachmentListCell();
            attCell.editDisabled = !can_edit;
            attCell.job = null;
            attCell.model = asset;
            attCell.attachment = att;
            attCell.attachmentHandler = this;
            items.add(attCell);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Every non-OK result goes to super unchanged, including results for the codes handled
        // below.
        if (resultCode != Activity.RESULT_OK) {

            super.onActivityResult(requestCode, resultCode, data);
        }

        else {

            switch (requestCode) {
                // Result of the long-text editor launched with request code 68.
                case 68: {

                    ASSET_LONG_TEXT_UNIQUE_ID uniqueID = null;
                    final String uniqueIDString = data.getStringExtra("input_unique_id");
                    // Blank or unknown ids leave uniqueID null. valueOf throws for an unknown
                    // name, and that exception is swallowed here and logged below. It is
                    // case-sensitive, so "MAINT_NOTES" maps to setMaintenanceNotes but
                    // "maint_notes" does not match.
                    if (!StringUtils.isBlank(uniqueIDString)) {
                        try {
                            uniqueID = ASSET_LONG_TEXT_UNIQUE_ID.valueOf(uniqueIDString);
                        }
                        catch (Exception ignored) { uniqueID = null; }
                    }

                    final String newText = data.getStringExtra("input_text");

                    if (uniqueID == null) {
                        CrashReporting.logException(new LongTextEditMisconfigurationException("Long text edit unique id is missing or unrecognized! uniqueid = " + (uniqueIDString == null ? "null" : uniqueIDString)));
                        break;
                    }

                    // Each branch writes the new text to the asset and saves it at once. newText
                    // is null if the extra is absent.
                    switch (uniqueID) {

                        case MANU_GUIDELINES:
                            asset.setManufacturerNotes(newText);
                            dataStores.assetStore.save(asset);
                            break;

                        case MAINT_NOTES:
                            asset.setMaintenanceNotes(newText);
                            dataStores.assetStore.save(asset);
                            break;

                        case DESCRIPTION:
                            asset.setDescription(newText);
                            dataStores.assetStore.save(asset);
                            break;

                        // Reached only if a constant is added to the enum without a matching
                        // branch here.
                        default:
                            CrashReporting.logException(new LongTextEditMisconfigurationException("Long text edit unique id is missing or unrecognized! uniqueid = " + (uniqueIDString == null ? "null" : uniqueIDString)));
                            break;
                    }
                }
                break;
                case 49: {

                    // The time slot is optional: any exception, such as one from an empty slot
                    // list, leaves slot null, and JobCreated is still queued.
                    final Job job = ParamUtils.getJobFromBundle(data.getExtras());
                    TimeSlot slot = null;
                    try { slot = (TimeSlot) job.getTimeSlots().get(0); } catch (Exception ex) { ex.printStackTrace(); }
                    queueIntent(new NewJobWizardActivity.JobCreated(job, slot));
                }

                break;

                // Move-wizard result. Location, area and contact are all overwritten, and a
                // missing contact extra clears the contact reference.
                case 73:
                    final Location newLocation = data.getParcelableExtra("location");
                    asset.setLocationRef(newLocation.getUuid());

                    // area needs to be updated
                    final String newArea = data.getStringExtra("asset_area");
                    asset.setArea(newArea);

                    // contact may change
                    final Contact newContact = data.getParcelableExtra("contact");
                    asset.setContactRef(newContact != null ? newContact.getUuid() : null);

                    // update data store with assets changes
                    dataStores.assetStore.save(asset);

                    break;

                // Other request codes, such as 2 from the contact picker, are left to the base
                // class.
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        }
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onResume, where the isRegistered check prevents
        // registering twice across resume cycles.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Delivered on the main thread, so this handler can show dialogs and start activities
     * directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SyncService.SyncMessage msg) {

        final FAConstants.SYNC_EVENT event = msg.event;
        // SYNC_DISMISS ends a history load. It opens JobsActivity in history mode for this asset
        // and its location.
        if (event == FAConstants.SYNC_EVENT.SYNC_DISMISS) {

            hideProgress();
            Intent intent = new Intent(getFaActivity(), JobsActivity.class);
            intent.putExtra("is_history", true);
            intent.putExtra("asset", asset);
            intent.putExtra("location", asset.getLocation());
            getFaActivity().startActivity(intent);
        } else if (event == FAConstants.SYNC_EVENT.HISTORY_OF_ASSET || event == FAConstants.SYNC_EVENT.HISTORY_OF_LOCATION) {
            hideProgress();
            showNoHistoryAlert(msg.text);
        } else if (event == FAConstants.SYNC_EVENT.HISTORY_ERROR) {
            String error_message;

            hideProgress();

            // If the network is gone, a fixed connectivity message replaces the text from the sync
            // service.
            if (!SystemUtils.isNetworkConnected()) {
                error_message = "Connectivity error during the history request.";
                showNoHistoryAlert(error_message);
            } else {
                error_message = msg.text;
                showNoHistoryAlert(error_message);
            }
        }
    }

    /**
     * The message travels as a fragment argument, so the dialog can rebuild it from its arguments
     * if it is recreated.
     */
    private void showNoHistoryAlert(String error_message) {
        AlertNoHistoryDialogFragment history_dialog = new AlertNoHistoryDialogFragment();
        Bundle args = new Bundle();
        args.putString("error_message", error_message);
        history_dialog.setArguments(args);
        history_dialog.show(getFragmentManager(), "dialog");
    }

    @Override
    public void onResume() {
        // rebuild the cells when the custom fields cell and the asset are already set
        if (AssetCellHolder.getCustomFieldsCell(cells) != null && asset != null) {
            onRefreshLayout();
        }
        super.onResume();

        // register for sync events
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // hide the progress if no history request is running
        if (isProgressShowing() && !SyncService.historyLoading)
            hideProgress();
    }

    @Override
    protected Model getCurrentModel() {
        // Null before the arguments are read, or after the asset can no longer be found.
        return asset;
    }

    /**
     * abstract getter method to retrieve model name for the upload string.
     *
     * @return name of model for upload
     */
    @Override
    protected String getUploadName() {
        // Requires a loaded asset.
        return asset.getName();
    }

    /**
     * Static with a no-argument constructor, so the system can recreate it; the text comes from
     * the error_message argument.
     */
    public static class AlertNoHistoryDialogFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            final String error_message = getArguments().getString("error_message");
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.information)
                    .setMessage(error_message)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // user accept we do nothing
                        }
                    });
            // Create the AlertDialog object and return it
            return builder.create();
        }
    }

    @Override
    protected void saveEditors() {

        if (asset == null)
            return;

        // Change detection. The hashCode taken before copying editor text is compared with the one
        // after, and the asset is saved only when they differ. An untouched form therefore causes
        // no write and no Populate broadcast, provided Asset.hashCode covers these four fields.
        int h=asset.hashCode();

        asset.setDescription(AssetCellHolder.getDescriptionCell(cells).getText());
        asset.setManufacturerNotes(AssetCellHolder.getManuGuidelinesCell(cells).getText());
        asset.setMaintenanceNotes(AssetCellHolder.getMaintNotesCell(cells).getText());
        // The area comes from the input embedded in the location cell.
        asset.setArea(AssetCellHolder.getLocationCell(cells).input.getText());

        if( h != asset.hashCode()) {
            if( dataStores.assetStore.save(asset) )
            {
                // Broadcast only after a successful save, so other views repopulate from the
                // stored asset.
                new FAFragment.Populate().broadcast();
                Log.i(logTag, "Asset in-place update succeeded!");
            }
            else
            {
                Log.w(logTag, "Asset in-place update failed!");
            }
        }
    }

    @Override
    protected String getTitle()
    {
        // Falls back to the generic asset title when no asset is loaded.
        if(asset != null)
            return asset.getName();
        return getString(R.string.title_asset);
    }
}
