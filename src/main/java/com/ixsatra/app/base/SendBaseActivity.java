/*
 * Builds a checkable list of recipients and attachments for sending a job, and reports which of
 * them the user checked. onCreate reads the settings. loadJobData then takes the job from the
 * intent extras and derives its customer, job contact, asset and asset contact. buildRows reads
 * the attachment filter flags and appends rows in a fixed order: recipient headers, customer, job
 * contact, asset contact, crew, task attachments, then asset attachments. Every leaf row sits at
 * level 2 and carries its RowType and identifiers as extras under DataKey names, which
 * onItemClicked and the getSelected methods read back. attachmentsByUrl maps a row's URL extra
 * back to its Attachment.
 */
package com.ixsatra.app.base;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.ixsatra.app.R;
import com.ixsatra.app.FAApplication;
import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.data.interfaces.IAccomplishedDataStore;
import com.ixsatra.app.data.interfaces.IResultIterator;
import com.ixsatra.app.data.models.Accomplished;
import com.ixsatra.app.data.models.Asset;
import com.ixsatra.app.data.models.Contact;
import com.ixsatra.app.data.models.Customer;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.data.models.Location;
import com.ixsatra.app.data.models.User;
import com.ixsatra.app.data.stores.AccomplishedStoreFactory;
import com.ixsatra.app.ui.ContactDetailsActivity;
import com.ixsatra.app.ui.CustomerDetailsActivity;
import com.ixsatra.app.utils.Attachment;
import com.ixsatra.app.utils.Attachments;
import com.ixsatra.app.utils.CrewMember;
import com.ixsatra.app.utils.ImageUtils;
import com.ixsatra.app.utils.ParamUtils;
import com.ixsatra.app.utils.Settings;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class SendBaseActivity extends SelectItemsBaseActivity {

    /**
     * Names of Row extras; each constant's toString is the extra key, so the add methods that
     * write a row and the methods that read it must use the same constant.
     */
    public enum DataKey {
        ROW_TYPE,
        CUSTOMER_UUID,
        CONTACT_UUID,
        CREW_MEMBER_UUID,
        ATTACHMENT_UUID,
        ATTACHMENT_URL,
        ACCOMPLISHED_UUID
    }

    /**
     * Set by loadJobData from the intent extras and may be null; every later step that uses it
     * checks for null first.
     */
    public Job job;
    public Customer customer;
    /**
     * Stored under the ROW_TYPE extra as the enum object itself and compared by identity, while
     * the row tag holds its string form.
     */
    public enum RowType {
        CUSTOMER,
        CONTACT,
        CREW_MEMBER,
        TASK_ATTACHMENT,
        ASSET_ATTACHMENT
    }
    ;
    private Asset asset;
    /**
     * Filled by loadJobData with the job contact and the asset contact, keyed by UUID, so one
     * contact used for both ends up as a single entry.
     */
    private LinkedHashMap<String, Contact> contactsByUuid;
    /**
     * Filled by both attachment loaders. A later put with the same URL replaces the earlier entry,
     * and asset attachments load after task attachments in buildRows.
     */
    private LinkedHashMap<String, Attachment> attachmentsByUrl;
    /**
     * Insertion order of the LinkedHashMap keeps task sections in the order the store returned
     * them; only tasks with at least one kept attachment get an entry.
     */
    private LinkedHashMap<Accomplished, List<Attachment>> accomplishedAttachments;
    /**
     * Holds only the asset's attachments; task attachments live in accomplishedAttachments.
     */
    private ArrayList<Attachment> attachments;
    private Contact jobContact;
    private Contact assetContact;
    protected Settings settings;
    /**
     * Both flags stay false until loadSendFlags runs, and with both false the loaders skip every
     * attachment.
     */
    public boolean showAllAttachments;
    /**
     * Filled from getEmailImageAttachmentsOnly. For example, with showAllAttachments false and
     * this true, an image MIME type is kept and a PDF is skipped.
     */
    public boolean includeImages;
    /**
     * Recomputes snackbar visibility after a dialog button is pressed; the dialog and the button
     * index are ignored.
     */
    public DialogInterface.OnClickListener confirmClickListener = new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
            updateSnackbarVisibility();
        }
    };

    /**
     * Load the attachments of the job's asset
     */
    private void loadAssetAttachments() {
        // With no asset, attachments stays empty, so addAssetAttachmentRows adds no header or
        // rows.
        if (asset == null) {
            return;
        }

        List<Attachment> attachmentList = Attachments.getAttachmentsFor(asset);

        for (Attachment attachment : attachmentList) {
            // Unless all attachments are shown, only images are included, and only when allowed
            if (!showAllAttachments && (!includeImages || !ImageUtils.isImageMimeType(attachment.getMimeType()))) {
                continue;
            }

            // The list drives row building, while the URL map lets clicks and selection turn a
            // row's URL extra back into the Attachment.
            attachments.add(attachment);
            attachmentsByUrl.put(attachment.getUrl(), attachment);
        }
    }

    /**
     * Load the task attachments of the current job, grouped by accomplished task
     */
    private void loadAccomplishedAttachments() {
        // The map is created in loadJobData; if that has not run yet, there is nothing to fill.
        if (accomplishedAttachments == null) {
            return;
        }

        // Clearing first means each call starts from an empty map instead of adding to a previous
        // load.
        accomplishedAttachments.clear();

        if (job == null) {
            return;
        }

        // The job's dirty flag decides which store the factory returns.
        IAccomplishedDataStore accomplishedStore = AccomplishedStoreFactory.createAccomplishedStore(job.isDirty());
        IResultIterator<Accomplished> accomplishedIter = accomplishedStore.getAllForJob(job.getUuid(), IAccomplishedDataStore.AssetInfoMode.IGNORE);
        List<Attachment> accomplishedAttachmentsList;
        // The finally block closes the iterator even if reading an accomplished item or its
        // attachments throws.
        try {
            while (accomplishedIter.hasNext()) {
                Accomplished accomplished = accomplishedIter.next();
                // Each accomplished task gets its own list, so attachments never leak between task
                // sections.
                accomplishedAttachmentsList = new ArrayList<>();

                List<Attachment> attachmentList = Attachments.getAttachmentsFor(accomplished);

                for (Attachment attachment : attachmentList) {
                    // Unless all attachments are shown, only images are included, and only when allowed
                    if (!showAllAttachments && (!includeImages || !ImageUtils.isImageMimeType(attachment.getMimeType()))) {
                        continue;
                    }

                    accomplishedAttachmentsList.add(attachment);
                    attachmentsByUrl.put(attachment.getUrl(), attachment);
                }

                // Tasks whose attachments were all filtered out get no entry, so no empty task
                // section is shown.
                if (!accomplishedAttachmentsList.isEmpty()) {
                    accomplishedAttachments.put(accomplished, accomplishedAttachmentsList);
                }
            }
        } finally {
            accomplishedIter.close();
        }
    }

    /**
     * Add a row for the asset contact
     */
    private void addAssetContactRow() {
        // Marked CONTACT just like the job contact row, so getSelectedContactUuids returns both
        // kinds.
        if (assetContact == null) {
            return;
        }

        Row contactRow = new Row();

        contactRow.setLevel(2);
        contactRow.setTitle(getString(R.string.send_asset_contact));
        contactRow.setSubtitle(assetContact.getFullName());
        // A null or empty email shows a placeholder string instead, and the row below is disabled;
        // for example, email "" gives the placeholder and a disabled row.
        contactRow.setDetail(assetContact.getEmail() == null || assetContact.getEmail().isEmpty() ? getString(R.string.send_no_contact_email) : assetContact.getEmail());
        contactRow.setExpanded(true);
        contactRow.setSelectable(true);
        contactRow.setEnabled(assetContact.getEmail() != null && assetContact.getEmail().length() > 0);
        contactRow.setTag(RowType.CONTACT.toString());
        contactRow.putExtra(DataKey.ROW_TYPE.toString(), RowType.CONTACT);
        contactRow.putExtra(DataKey.CONTACT_UUID.toString(), assetContact.getUuid());
        rows.add(contactRow);
    }

    /**
     * Add the rows for the asset attachments
     */
    private void addAssetAttachmentRows() {
        // Loading happens here, so loadSendFlags must already have set the filter flags; buildRows
        // keeps that order.
        loadAssetAttachments();

        if (attachments == null || attachments.isEmpty()) {
            return;
        }

        // Add attachment header row
        Row attachmentHeaderRow = new Row();

        // The header sits at level 0 and carries no extras, so onItemClicked and the getSelected
        // methods ignore it.
        attachmentHeaderRow.setLevel(0);
        attachmentHeaderRow.setTitle(getString(R.string.send_attachments_header));
        attachmentHeaderRow.setExpanded(true);
        attachmentHeaderRow.setSelectable(true);
        rows.add(attachmentHeaderRow);

        // Each row stores both the UUID and the URL; the URL is the key back into
        // attachmentsByUrl.
        for (Attachment attachment : attachments) {
            Row attachmentRow = new Row();
            attachmentRow.setLevel(2);
            attachmentRow.setTitle(attachment.getName());
            attachmentRow.setSubtitle(attachment.getCaption());
            attachmentRow.setExpanded(true);
            attachmentRow.setSelectable(true);
            attachmentRow.setTag(RowType.ASSET_ATTACHMENT.toString());
            attachmentRow.putExtra(DataKey.ROW_TYPE.toString(), RowType.ASSET_ATTACHMENT);
            attachmentRow.putExtra(DataKey.ATTACHMENT_UUID.toString(), attachment.getUuid());
            attachmentRow.putExtra(DataKey.ATTACHMENT_URL.toString(), attachment.getUrl());
            rows.add(attachmentRow);
        }
    }

    /**
     * Load the crew for the current job into crew member rows
     */
    private void addCrewRows() {
        if (job == null) {
            return;
        }

        List<CrewMember> crew = job.getActiveCrew();

        // An empty or missing crew adds no header either.
        if (crew == null || crew.isEmpty()) {
            return;
        }

        // Add crew header row
        Row crewHeaderRow = new Row();

        crewHeaderRow.setLevel(1);
        crewHeaderRow.setTitle(getString(R.string.send_crew_members));
        rows.add(crewHeaderRow);

        // Add crew member rows
        for (CrewMember member : crew) {
            User user = member.getUser();
            Row crewMemberRow = new Row();
            crewMemberRow.setLevel(2);
            crewMemberRow.setTitle(user.getUserName());
            // The subtitle falls back to a placeholder string when the email is empty, and the row
            // is then disabled.
            crewMemberRow.setSubtitle(user.getEmailAddress().isEmpty() ? getString(R.string.send_no_phone) : user.getEmailAddress());
            crewMemberRow.setSelectable(true);
            crewMemberRow.setEnabled(user.getEmailAddress().length() > 0);
            crewMemberRow.setTag(RowType.CREW_MEMBER.toString());
            crewMemberRow.putExtra(DataKey.ROW_TYPE.toString(), RowType.CREW_MEMBER);
            // The extra holds the user's UUID taken from the crew member, not an identifier of the
            // CrewMember itself.
            crewMemberRow.putExtra(DataKey.CREW_MEMBER_UUID.toString(), user.getUuid());
            rows.add(crewMemberRow);
        }
    }

    /**
     * Load the customer for the current job into a customer row
     */
    private void addCustomerRow() {
        // The customer comes from the job's location in loadJobData and is null when there is no
        // job or location.
        if (customer == null) {
            return;
        }

        Row customerRow = new Row();

        customerRow.setLevel(2);
        customerRow.setTitle(getString(R.string.send_customer_header));
        customerRow.setSubtitle(customer.getName());
        // Same rule as the contact rows: a missing or empty email shows a placeholder and disables
        // the row.
        customerRow.setDetail(customer.getEmail() == null || customer.getEmail().isEmpty() ? getString(R.string.send_no_contact_email) : customer.getEmail());
        customerRow.setExpanded(true);
        customerRow.setSelectable(true);
        customerRow.setEnabled(customer.getEmail() != null && customer.getEmail().length() > 0);
        customerRow.setTag(RowType.CUSTOMER.toString());
        customerRow.putExtra(DataKey.ROW_TYPE.toString(), RowType.CUSTOMER);
        customerRow.putExtra(DataKey.CUSTOMER_UUID.toString(), customer.getUuid());
        rows.add(customerRow);
    }

    /**
     * Add a row for the job contact
     */
    private void addJobContactRow() {
        // The job contact is set in loadJobData and is null when the job has none.
        if (jobContact == null) {
            return;
        }

        Row contactRow = new Row();

        contactRow.setLevel(2);
        contactRow.setTitle(getString(R.string.send_job_contact));
        contactRow.setSubtitle(jobContact.getFullName());
        contactRow.setDetail(jobContact.getEmail() == null || jobContact.getEmail().isEmpty() ? getString(R.string.send_no_contact_email) : jobContact.getEmail());
        contactRow.setExpanded(true);
        contactRow.setSelectable(true);
        contactRow.setEnabled(jobContact.getEmail() != null && jobContact.getEmail().length() > 0);
        contactRow.setTag(RowType.CONTACT.toString());
        contactRow.putExtra(DataKey.ROW_TYPE.toString(), RowType.CONTACT);
        contactRow.putExtra(DataKey.CONTACT_UUID.toString(), jobContact.getUuid());
        rows.add(contactRow);
    }

    /**
     * Add the rows for the task attachments of the current job
     */
    private void addTaskAttachmentRows() {
        // Loads the attachments first; the filter flags must already be set.
        loadAccomplishedAttachments();

        if (accomplishedAttachments == null || accomplishedAttachments.isEmpty()) {
            return;
        }

        // Add attachment header row
        Row attachmentHeaderRow = new Row();

        attachmentHeaderRow.setLevel(0);
        attachmentHeaderRow.setTitle(getString(R.string.send_task_attachments));
        attachmentHeaderRow.setSelectable(true);
        rows.add(attachmentHeaderRow);

        // Loop through the accomplished to add the tasks and attachments
        for (Map.Entry<Accomplished, List<Attachment>> accomplishedAttachment : accomplishedAttachments.entrySet()) {
            Accomplished accomplished = accomplishedAttachment.getKey();
            List<Attachment> attachmentsList = accomplishedAttachment.getValue();
            // Tasks with no attachments are skipped, so no title row appears without children.
            if (attachmentsList.isEmpty()) {
                continue;
            }

            // Add the title row for the task attachments
            Row taskRow = new Row();
            taskRow.setLevel(1);
            taskRow.setTitle(accomplished.getTask().getName());
            taskRow.setExpanded(true);
            // The task title row is selectable only with more than one attachment: one attachment
            // gives a plain title, three give a selectable one.
            taskRow.setSelectable(attachmentsList.size() > 1);
            rows.add(taskRow);

            // Add all attachment rows for this task
            for (Attachment attachment : attachmentsList) {
                Row attachmentRow = new Row();
                attachmentRow.setLevel(2);
                attachmentRow.setTitle(attachment.getName());
                attachmentRow.setExpanded(true);
                attachmentRow.setSelectable(true);
                attachmentRow.setTag(RowType.TASK_ATTACHMENT.toString());
                attachmentRow.putExtra(DataKey.ROW_TYPE.toString(), RowType.TASK_ATTACHMENT);
                attachmentRow.putExtra(DataKey.ATTACHMENT_UUID.toString(), attachment.getUuid());
                attachmentRow.putExtra(DataKey.ATTACHMENT_URL.toString(), attachment.getUrl());
                // Unlike asset attachment rows, task attachment rows also carry the accomplished
                // UUID, which onItemClicked needs to reload the task.
                attachmentRow.putExtra(DataKey.ACCOMPLISHED_UUID.toString(), accomplished.getUuid());
                rows.add(attachmentRow);
            }
        }
    }

    /**
     * Only checked recipient rows count, so checking attachments alone keeps the snackbar hidden;
     * one checked attachment and no recipients leads to dismissSnackbar.
     */
    @Override
    protected void updateSnackbarVisibility() {
        // Whether any recipient row is checked, initially assume none is
        boolean checkedRowExists = false;

        // Loop through all rows
        for (Row row : rows) {
            if (!row.isChecked) {
                continue;
            }

            // A checked customer, contact or crew member row is a recipient
            if (row.getExtra(DataKey.CUSTOMER_UUID.toString()) != null || row.getExtra(DataKey.CONTACT_UUID.toString()) != null || row.getExtra(DataKey.CREW_MEMBER_UUID.toString()) != null) {
                checkedRowExists = true;
                break;
            }
        }

        // If any recipient row is checked, show the snackbar, otherwise hide it
        if (checkedRowExists) {
            showSnackbar();
        } else {
            dismissSnackbar();
        }
    }

    /**
     * Opens a viewer or a detail screen for the clicked leaf row, based on its ROW_TYPE extra.
     */
    @Override
    protected void onItemClicked(int position) {
        Row row = rows.get(position);

        // Headers and task title rows are not level 2, so clicks on them do nothing.
        if (row.getLevel() != 2) {
            return;
        }

        if (row.getExtra(DataKey.ROW_TYPE.toString()) == RowType.TASK_ATTACHMENT || row.getExtra(DataKey.ROW_TYPE.toString()) == RowType.ASSET_ATTACHMENT) {
            // Asset attachment rows have no accomplished UUID, so this is null for them, but it is
            // used only in the task branch.
            String accomplishedUuid = (String) row.getExtra(DataKey.ACCOMPLISHED_UUID.toString());
            String attachmentUrl = (String) row.getExtra(DataKey.ATTACHMENT_URL.toString());
            String attachmentUuid = (String) row.getExtra(DataKey.ATTACHMENT_UUID.toString());
            Attachment attachment = attachmentsByUrl.get(attachmentUrl);

            if (row.getExtra(DataKey.ROW_TYPE.toString()) == RowType.TASK_ATTACHMENT) {
                // The task is reloaded from the data store by UUID, since only its UUID is kept in
                // the row.
                Accomplished accomplished = FaDataStores.getInstance().accomplishedStore.get(accomplishedUuid);
                viewJobAttachment(attachment, attachmentUuid, job, accomplished, false);
            } else if (row.getExtra(DataKey.ROW_TYPE.toString()) == RowType.ASSET_ATTACHMENT) {
                viewAssetAttachment(attachment, attachmentUuid, asset, false);
            }
        }

        if (row.getExtra(DataKey.ROW_TYPE.toString()) == RowType.CONTACT) {
            String contactUuid = (String) row.getExtra(DataKey.CONTACT_UUID.toString());
            // The contact is fetched again from the contact store by UUID, not taken from the
            // in-memory fields.
            Contact selectedContact = FaDataStores.getInstance().contactStore.get(contactUuid);
            // Show contact details
            Intent intent = new Intent(this, ContactDetailsActivity.class);
            intent.putExtra("contact", selectedContact);
            // Passes the customer name when a customer is known, otherwise null.
            intent.putExtra("customer_name", customer != null ? customer.getName() : null);
            // Both detail screens use the same request code, which onActivityResult passes on to
            // the superclass.
            startActivityForResult(intent, 87);
            overridePendingTransition(2130772063, 2130772064);
        }

        if (row.getExtra(DataKey.ROW_TYPE.toString()) == RowType.CUSTOMER) {
            // Show customer details
            Intent intent = new Intent(this, CustomerDetailsActivity.class);
            intent.putExtra("customer", customer);
            startActivityForResult(intent, 87);
            overridePendingTransition(2130772063, 2130772064);
        }
    }

    /**
     * Get a list of all attachments that are selected
     *
     * @return The list of attachments
     */
    protected final ArrayList<Attachment> getSelectedAttachments() {
        // Returns the checked attachments in row order, so task attachments come before asset
        // attachments.
        ArrayList<Attachment> selectedAttachments = new ArrayList<>();

        for (Row row : rows) {
            // Only level 2 rows can be selected
            if (row.getLevel() != 2 || !row.isChecked) {
                continue;
            }

            // Every level 2 row built in this class carries a ROW_TYPE, so this cast sees only
            // RowType values or null.
            RowType rowType = ((RowType) row.getExtra(DataKey.ROW_TYPE.toString()));

            // Only get attachments
            if (rowType != RowType.TASK_ATTACHMENT && rowType != RowType.ASSET_ATTACHMENT) {
                continue;
            }

            String attachmentUrl = (String) row.getExtra(DataKey.ATTACHMENT_URL.toString());
            // The URL extra is mapped back to the Attachment object loaded earlier.
            Attachment attachment = attachmentsByUrl.get(attachmentUrl);
            selectedAttachments.add(attachment);
        }

        return selectedAttachments;
    }

    /**
     * Get a list of all contacts that are selected
     *
     * @return The list of contact UUIDs
     */
    protected final ArrayList<String> getSelectedContactUuids() {
        // Collects the UUIDs of the checked job and asset contact rows, in row order.
        ArrayList<String> selectedContacts = new ArrayList<>();

        for (Row row : rows) {
            // Only level 2 rows can be selected
            if (row.getLevel() != 2 || !row.isChecked) {
                continue;
            }

            if (((RowType) row.getExtra(DataKey.ROW_TYPE.toString())) != RowType.CONTACT) {
                continue;
            }

            selectedContacts.add((String) row.getExtra(DataKey.CONTACT_UUID.toString()));
        }

        return selectedContacts;
    }

    /**
     * Get a list of all crew members that are selected
     *
     * @return The list of crew member UUIDs
     */
    protected final ArrayList<String> getSelectedCrewMemberUuids() {
        // The returned UUIDs are the users' UUIDs stored by addCrewRows.
        ArrayList<String> selectedCrew = new ArrayList<>();

        for (Row row : rows) {
            // Only level 2 rows can be selected
            if (row.getLevel() != 2 || !row.isChecked) {
                continue;
            }

            if (((RowType) row.getExtra(DataKey.ROW_TYPE.toString())) != RowType.CREW_MEMBER) {
                continue;
            }

            selectedCrew.add((String) row.getExtra(DataKey.CREW_MEMBER_UUID.toString()));
        }

        return selectedCrew;
    }

    /**
     * Get the customer that is selected
     *
     * @return The customer UUID, or null if none is selected
     */
    protected final String getSelectedCustomerUuid() {
        // Only one customer row is ever added, so at most one value is found; it stays null if
        // that row is unchecked or missing.
        String customerUuid = null;

        for (Row row : rows) {
            // Only level 2 rows can be selected
            if (row.getLevel() != 2 || !row.isChecked) {
                continue;
            }

            RowType rowType = ((RowType) row.getExtra(DataKey.ROW_TYPE.toString()));

            // Only get customer
            if (rowType == RowType.CUSTOMER) {
                customerUuid = (String) row.getExtra(DataKey.CUSTOMER_UUID.toString());
            }
        }

        return customerUuid;
    }

    /**
     * Load job data
     */
    protected final void loadJobData() {
        // Fresh collections on each call, so a reload drops lookups from the previous job.
        contactsByUuid = new LinkedHashMap<>();
        attachmentsByUrl = new LinkedHashMap<>();
        accomplishedAttachments = new LinkedHashMap<>();
        attachments = new ArrayList<>();
        // Each step below tolerates a null job or location, leaving the derived fields null.
        job = ParamUtils.getJobFromBundle(getIntent().getExtras());
        Location location = job != null ? job.getLocation() : null;
        customer = location != null ? location.getCustomer() : null;
        jobContact = job != null ? job.getContact() : null;
        if (jobContact != null) {
            contactsByUuid.put(jobContact.getUuid(), jobContact);
        }
        asset = job != null ? job.getAsset() : null;
        if (asset != null) {
            // assetContact is assigned only when there is an asset; otherwise it keeps its earlier
            // value, which is null on the first load.
            assetContact = asset.getContact();

            if (assetContact != null) {
                contactsByUuid.put(assetContact.getUuid(), assetContact);
            }
        }
    }

    /**
     * Builds the rows
     */
    protected final void buildRows() {
        // Flags must be read before the attachment loaders run, and recipient rows come before the
        // task and asset attachment sections.
        showLoadingMessage();

        showNoItemsMessage();

        loadSendFlags();
        addStaticRows();
        addTaskAttachmentRows();
        addAssetAttachmentRows();
    }

    /**
     * Sets the snackbar action label to the send button text.
     */
    protected void showNoItemsMessage() {
        setSnackbarAction(getString(R.string.send_button));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For these three request codes the result is passed straight to this activity's caller
        // and the activity finishes; the snackbar update below still runs.
        if (requestCode == 50 || requestCode == 67 || requestCode == 65) {
            setResult(resultCode);
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }

        updateSnackbarVisibility();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Settings must be set before buildRows, because loadSendFlags reads them, and loadJobData
        // must run first, because every row depends on the job.
        super.onCreate(savedInstanceState);

        // Get the settings
        settings = FAApplication.getSettings();

        // Load the job data and build rows
        loadJobData();
        buildRows();
    }

    protected void loadSendFlags() {
        if (job == null) {
            return;
        }

        // With no settings both flags are false; the job's quote flag is passed in, so quotes and
        // jobs can use different settings.
        showAllAttachments = settings != null && settings.getEmailShowAllAttachments(job.isQuote());
        includeImages = settings != null && settings.getEmailImageAttachmentsOnly(job.isQuote());
    }

    /**
     * Adds the level 0 recipients header and the level 1 customer section header, then the
     * customer and contact rows; crew rows bring their own level 1 header.
     */
    protected void addStaticRows() {
        {
            // Add row header
            Row row = new Row();
            row.setLevel(0);
            row.setTitle(getString(R.string.send_recipients_header));
            rows.add(row);
        }

        {
            // Add row header
            Row row = new Row();
            row.setLevel(1);
            row.setTitle(getString(R.string.send_customer_section));
            row.setExpanded(true);
            rows.add(row);
        }

        addCustomerRow();
        addJobContactRow();
        addAssetContactRow();
        addCrewRows();
    }

    /**
     * Sets the action bar subtitle to the send button text.
     */
    protected void showLoadingMessage() {
        setActionBarSubtitle(getString(R.string.send_button));
    }
}
