/*
 * Shows one accomplished task of a job and lets the user change its completion, custom fields and
 * attachments. onCreateView inflates the layout and loads the record by the uuid in the fragment
 * arguments. It then wires the status icon, the custom-field button and the attach button, and
 * binds every view through onDataChanged, which runs again on each resume. The menu reference kept
 * from onCreateOptionsMenu lets onAttachmentDownloaded switch between the download-all and
 * delete-cached items. The custom-field picker reports back through request code 21 in
 * onActivityResult.
 */
package com.ixsatra.app.jobs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixsatra.app.Actions;
import com.ixsatra.app.AnalyticSingleton;
import com.ixsatra.app.FAApplication;
import com.ixsatra.app.R;
import com.ixsatra.app.base.AttachmentsBaseFragment;
import com.ixsatra.app.data.Selected;
import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.data.models.Accomplished;
import com.ixsatra.app.data.models.Asset;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.data.models.Model;
import com.ixsatra.app.data.models.Task;
import com.ixsatra.app.data.models.User;
import com.ixsatra.app.services.SyncService;
import com.ixsatra.app.ui.AttachmentEditActivity;
import com.ixsatra.app.ui.AttachmentsCard;
import com.ixsatra.app.ui.CustomFieldsAvailableActivity;
import com.ixsatra.app.utils.Attachment;
import com.ixsatra.app.utils.Attachments;
import com.ixsatra.app.utils.CustomFieldUtils;
import com.ixsatra.app.utils.JobUtils;
import com.ixsatra.app.utils.ModelUtils;
import com.ixsatra.app.utils.StringUtils;
import com.ixsatra.app.utils.SyncUtils;
import com.ixsatra.app.utils.SystemUtils;
import com.ixsatra.app.utils.UIUtils;
import com.google.android.material.textfield.TextInputEditText;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AccomplishedDetailsFragment extends JobBaseFragment {
    static {
        new Companion();
    }

    /**
     * Handles attachment card events: tapping an item downloads that attachment, while the delete
     * callback opens AttachmentEditActivity for it instead of removing anything here.
     */
    private final AttachmentsCard.AttachmentsCardListener attachmentsListener = new AttachmentsCard.AttachmentsCardListener() {
        @Override
        public void onItemSelected(int index) {
            // Each step yields null when something is absent, so a missing record, a missing array
            // or an index that optJSONObject cannot resolve makes the tap do nothing.
            Model model = getAccomplished();
            JSONArray attachments = model != null ? model.getAttachments() : null;
            JSONObject attachmentJson = attachments != null ? attachments.optJSONObject(index) : null;
            if (attachmentJson != null) {
                Attachment attachment;
                // Malformed attachment JSON is logged and the tap is ignored.
                try {
                    attachment = new Attachment(attachmentJson);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }
                downloadAttachment(attachment, getJob(), getAccomplished(), AccomplishedDetailsFragment.this);
            }
        }

        @Override
        public void onActionClicked(View view) {}

        @Override
        public void onItemDeleted(int index) {
            if (getAccomplished() == null) return;

            // Uses getAttachmentsJson, while onItemSelected uses getAttachments.
            Model model = getAccomplished();
            JSONArray attachments = model != null ? model.getAttachmentsJson() : null;
            JSONObject attachmentJson = attachments != null ? attachments.optJSONObject(index) : null;
            if (attachmentJson != null) {
                Attachment attachment;
                try {
                    attachment = new Attachment(attachmentJson);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }
                Intent intent = new Intent();
                Context context = getContext();
                // getContext returns null once the fragment is detached, so the activity is only
                // started while it is attached.
                if (context == null) return;
                intent.setClass(context, AttachmentEditActivity.class);
                Model currentAccomplished = getAccomplished();
                // The editor finds the attachment from the owning model's uuid, the literal model
                // kind "accomplished" and the attachment's own uuid.
                intent.putExtra("model_uuid", currentAccomplished != null ? currentAccomplished.getUuid() : null);
                intent.putExtra("model_instance", "accomplished");
                intent.putExtra("attachment_uuid", attachment.getUuid());
                startActivity(intent);
            }
        }
    };
    private final boolean attachmentsEnabled = true;
    private Accomplished accomplished;
    private Menu menu;
    public View rootView;
    private HashMap viewCache;

    /**
     * Static forwarders that let the lambdas below call the private instance methods.
     */
    public static final void onAttachButtonClick(AccomplishedDetailsFragment fragment) {
        fragment.showAttachmentSourceDialog();
    }

    public static final void onStatusIconClicked(AccomplishedDetailsFragment fragment) {
        fragment.toggleCompletion();
    }

    public static final void onDeleteCachedConfirmed(AccomplishedDetailsFragment fragment) {
        fragment.deleteCachedAttachments();
    }

    /**
     * Logs the analytics event before the network check, so offline attempts are counted too.
     */
    private final void downloadAllAttachments() {
        AnalyticSingleton.INSTANCE.logEvent(Actions.DOWNLOAD_ALL_ATTACHMENTS);

        if (!SystemUtils.isNetworkConnected()) {
            showMessage(R.array.error_no_network);
            return;
        }

        Accomplished accomplished = this.accomplished;
        if (accomplished == null) return;
        
        // SyncService receives the whole accomplished record as the "model" extra and does the
        // downloading outside this screen.
        Intent attachmentIntent = new Intent(FAApplication.getAppContext(), SyncService.class);
        attachmentIntent.setAction("com.ixsatra.app.ACTION_DOWNLOAD_ATTACHMENTS");
        attachmentIntent.putExtra("model", accomplished);
        SyncUtils.startIntentService(getContext(), attachmentIntent);
    }

    /**
     * The dialog's listener calls deleteCachedAttachments through onDeleteCachedConfirmed, so
     * local files are removed only after the user confirms.
     */
    private final void confirmDeleteCachedAttachments() {
        AnalyticSingleton.INSTANCE.logEvent(Actions.DELETE_CACHED_ATTACHMENTS);
        
        DialogInterface.OnClickListener listener = (dialog, which) -> onDeleteCachedConfirmed(this);
        showAlertDialog(R.array.delete_cached_attachments_confirm, listener, null, null);
    }

    /**
     * After the local files are deleted, onAttachmentDownloaded runs so the menu hides
     * delete-cached and shows download-all again.
     */
    private final void deleteCachedAttachments() {
        Accomplished accomplished = this.accomplished;
        Attachments.deleteAllFor(accomplished);
        Toast.makeText(this.getActivity(), R.string.attachments_cache_cleared, android.widget.Toast.LENGTH_SHORT).show();
        onAttachmentDownloaded();
    }

    /**
     * JobActions does the toggle; only when it returns true is the record reloaded from the store
     * and the screen rebound, and otherwise the views stay as they were.
     */
    private final void toggleCompletion() {
        if (accomplished == null) return;

        boolean newCompletion = accomplished != null && !accomplished.isDone();
        if (JobActions.INSTANCE.toggleTaskComplete(Selected.selectedJob, accomplished, newCompletion, this)) {
            accomplished = (Accomplished) ModelUtils.reloadModel(accomplished);
            onDataChanged();
        }
    }

    @Override
    public void clearCache() {
        HashMap hashMap = viewCache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }

    /**
     * Registers this record as the pending model on AttachmentsBaseFragment, so a file picked from
     * the source dialog is attached to it.
     */
    private final void setupAttachButton() {
        ImageButton imageButton = rootView.findViewById(R.id.button_attach_file);
        if (attachmentsEnabled) {
            AttachmentsBaseFragment.Companion.setPendingModel(accomplished);
            if (imageButton != null) {
                imageButton.setOnClickListener(cl -> onAttachButtonClick(this));
            }
        }
    }

    /**
     * The button stays disabled unless JobUtils allows editing this record for the current job.
     */
    private final void setupCustomFieldsButton() {
        final ImageButton addCustomFieldsButton = rootView.findViewById(R.id.button_add_custom_fields);
        if (JobUtils.instance.canEditAccomplished(getJob(), accomplished)) {
            addCustomFieldsButton.setOnClickListener(cl -> {
                Intent intent = new Intent(getActivity(), CustomFieldsAvailableActivity.class);
                intent.putExtra("wrap_instance_custom_field", getAccomplished());
                Accomplished current = getAccomplished();
                intent.putExtra("instance_custom_field", current != null ? current.getTask() : null);
                // Request code 21 is the one onActivityResult checks for, so the two values must
                // match.
                startActivityForResult(intent, 21);
                Activity activity = getActivity();
                if (activity != null) activity.overridePendingTransition(2130772063, 2130772064);
            });
            addCustomFieldsButton.setEnabled(true);
        } else {
            addCustomFieldsButton.setEnabled(false);
        }
    }

    private final void bindAttachmentsCard() {
        AttachmentsCard attachmentsCard = rootView.findViewById(R.id.attachments_card);
        attachmentsCard.setAttachments(accomplished != null ? accomplished.getAttachments() : null);
        attachmentsCard.setAttachmentsCardListener(attachmentsListener);
        attachmentsCard.setEditAttachmentsEnabled(true);
    }

    /**
     * Rebuilds the custom field rows from scratch on each call, so it can safely run again after
     * fields are added.
     */
    private final void bindCustomFields() {
        JSONArray cfArray = CustomFieldUtils.buildFieldSummaries(accomplished);
        LayoutInflater li = LayoutInflater.from(getContext());
        ViewGroup customFieldsLayout = null;
        JSONObject cfObj;
        TextView nameTextView;
        TextView valueTextView;
        View rowView;
        if (li != null) {
            customFieldsLayout = rootView.findViewById(R.id.group_custom_fields);
            if (customFieldsLayout != null) {
                // Clearing the old rows first keeps repeated binds from adding duplicate rows.
                customFieldsLayout.removeAllViews();

                int l = cfArray.length();
                for (int i = 0; i < l; i++) {
                    cfObj = cfArray.optJSONObject(i);
                    rowView = li.inflate(R.layout.view_record, null);
                    
                    nameTextView = rowView.findViewById(R.id.title);
                    if (nameTextView != null) nameTextView.setText(cfObj.optString("title"));
                
                    View valueView = rowView.findViewById(R.id.value);
                    valueTextView = (TextView) valueView;
                    if (valueTextView != null) {
                        // An empty value is shown through StringUtils.orDash rather than as a
                        // blank cell.
                        valueTextView.setText(StringUtils.orDash(cfObj.optString("value")));
                    }
                    if (valueTextView != null) {
                        // Every inflated row carries the same R.id.value, so each value view gets
                        // a fresh generated id to keep the ids in the layout distinct.
                        valueTextView.setId(View.generateViewId());
                    }
                    customFieldsLayout.addView(rowView);
                }
                
                TextView noCustomFieldsMsg = (TextView)rootView.findViewById(R.id.no_custom_fields_message);
                if (noCustomFieldsMsg != null) {
                    // The empty message and the field group are mutually exclusive: with 0 fields
                    // the message shows and the group is hidden, and with 3 fields the opposite.
                    noCustomFieldsMsg.setVisibility(UIUtils.Companion.toVisibility(cfArray.length() == 0));
                }
                if (customFieldsLayout != null) {
                    customFieldsLayout.setVisibility(UIUtils.Companion.toVisibility(cfArray.length() > 0));
                }
            }
        }
    }

    @Override
    public void onDataChanged() {
        // Reloads from the store on each call so that changes made on other screens appear; if the
        // record is gone or has no task, the views keep their previous contents.
        Accomplished accomplished = (Accomplished) ModelUtils.reloadModel(this.accomplished);
        this.accomplished = accomplished;
        if (accomplished == null) return;

        Task task = accomplished.getTask();
        if (task == null) return;

        View nameTextView = rootView.findViewById(R.id.name);
        ((TextView)nameTextView).setText(task.getName());
        
        View descTextView = rootView.findViewById(R.id.description);
        ((TextView)descTextView).setText(task.getDescription());
        
        View priceTextView = rootView.findViewById(R.id.unit_price);
        ((TextView)priceTextView).setText(NumberFormat.getCurrencyInstance().format(task.getUnitPrice()));
        
        View costTextView = rootView.findViewById(R.id.unit_cost);
        ((TextView)costTextView).setText(NumberFormat.getCurrencyInstance().format(task.getUnitCost()));

        int statusIconResId = accomplished.isDone() ? R.drawable.ic_task_completed : R.drawable.ic_task_not_completed;
        View statusIcon = rootView.findViewById(R.id.image_status);
        ((ImageView)statusIcon).setImageResource(statusIconResId);

        Asset asset = accomplished.getAsset();

        // Asset name and description are hidden when empty, but the serial number is shown as
        // given.
        if (asset != null) {
            View assetNameTextView = rootView.findViewById(R.id.asset_name);
            ((TextView)assetNameTextView).setText(asset.getName());

            View assetSerialTextView = rootView.findViewById(R.id.asset_serial);
            ((TextView)assetSerialTextView).setText(asset.getSerialNumber());

            UIUtils.Companion companion = UIUtils.Companion;
            
            View assetNameView = rootView.findViewById(R.id.asset_name);
            companion.hideIfEmpty((TextView)assetNameView);

            View assetDescriptionTextView = rootView.findViewById(R.id.asset_description);
            ((TextView)assetDescriptionTextView).setText(asset.getDescription());

            View assetDescriptionView = rootView.findViewById(R.id.asset_description);
            companion.hideIfEmpty((TextView)assetDescriptionView);
        }

        ViewGroup assetGroup = (ViewGroup)rootView.findViewById(R.id.group_asset);
        if (assetGroup != null) {
            // The whole asset group shows only when the record has an asset.
            assetGroup.setVisibility(UIUtils.Companion.toVisibility(asset != null));
        }

        // The assignee is resolved through the user store; with no reference or no matching user
        // the crew group is hidden.
        User assignedUser = null;
        if (accomplished.getAssigneeRef() != null) {
            assignedUser = FaDataStores.getInstance().userStore.get((accomplished.getAssigneeRef()));
        }
        View crewTextView;
        if (assignedUser != null) {
            ViewGroup crewGroup = (ViewGroup)rootView.findViewById(R.id.group_crew);
            if (crewGroup != null) {
                crewGroup.setVisibility(View.VISIBLE);
            }
            crewTextView = rootView.findViewById(R.id.crew_name);
            ((TextView)crewTextView).setText(assignedUser.getUserName());
        } else {
            ViewGroup crewGroup = (ViewGroup)rootView.findViewById(R.id.group_crew);
            if (crewGroup != null) {
                crewGroup.setVisibility(View.GONE);
            }
        }

        TextInputEditText notesText = (TextInputEditText)rootView.findViewById(R.id.text_notes);
        if (notesText != null) {
            notesText.setText(accomplished.getDescription());
        }

        // Custom fields and attachments are bound last, then the menu items are refreshed to match
        // the local files.
        bindCustomFields();
        bindAttachmentsCard();
        onAttachmentDownloaded();
    }

    @Override
    public void onAttachmentDownloaded() {
        // Exactly one of the two attachment menu items is visible: delete-cached when local files
        // exist, download-all otherwise.
        boolean hasAttachments = Attachments.hasLocalFiles(accomplished);

        MenuItem deleteCachedAttachments = null;
        // menu is null until onCreateOptionsMenu runs, so an early call changes nothing and that
        // method repeats this call.
        if (menu != null) {
            deleteCachedAttachments = menu.findItem(R.id.action_delete_cached_attachments);
            if (deleteCachedAttachments != null) {
                deleteCachedAttachments.setVisible(hasAttachments);
            }
        }
        if (menu != null) {
            deleteCachedAttachments = menu.findItem(R.id.action_download_all_attachments);
            if (deleteCachedAttachments != null) {
                deleteCachedAttachments.setVisible(!hasAttachments);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the custom-field picker's code 21 is handled here; every other request goes to the
        // parent.
        if (requestCode != 21) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        if (resultCode != Activity.RESULT_OK) return;

        if (data == null) return;

        // A cancelled result, a missing intent or a missing uuid list leaves the fields unchanged.
        ArrayList<String> cfUuids = data.getStringArrayListExtra("custom_field_declaration_uuids");
        if (cfUuids == null) return;
        
        // Applies the chosen declaration uuids to the record through its task and then redraws
        // only the custom field rows.
        CustomFieldUtils.updateAccomplishedFields(cfUuids, accomplished != null ? accomplished.getTask() : null, accomplished);
        bindCustomFields();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is stored before the checks so onAttachmentDownloaded can use it, but nothing
        // is inflated unless both the job and the record exist.
        this.menu = menu;

        Job job = getJob();
        if (job == null) return;

        Accomplished accomplished = this.accomplished;
        if (accomplished == null) return;

        inflater.inflate(R.menu.menu_accomplished_details, menu);
        MenuItem extraActionItem = menu.findItem(R.id.menu_extra_action);
        if (extraActionItem != null) {
            // The extra action appears only when AccomplishedController allows editing.
            extraActionItem.setVisible(AccomplishedController.instance.canEdit(job, accomplished));
        }
        onAttachmentDownloaded();

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_accomplished_details, container, false);
        // rootView must be set before the setup helpers and onDataChanged run, since they all look
        // up views through it.
        rootView = view;

        // The record has to be loaded before the permission checks below, because they read it.
        loadAccomplished();

        // The status icon toggles completion only when JobUtils allows viewing the record.
        if (JobUtils.instance.canViewAccomplished(getJob(), accomplished)) {
            ((ImageView)rootView.findViewById(R.id.image_status)).setOnClickListener(cl -> onStatusIconClicked(this));
        }

        setHasOptionsMenu(true);
        setupCustomFieldsButton();
        setupAttachButton();
        onDataChanged();

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_delete_cached_attachments: {
                confirmDeleteCachedAttachments();
                break;
            }
            case R.id.action_download_all_attachments: {
                downloadAllAttachments();
                break;
            }
            case R.id.menu_extra_action: {
                handleExtraAction();
                break;
            }
            default: return super.onOptionsItemSelected(item);
        }
        // Returning true marks the three handled items as consumed; any other item is passed to
        // the parent.
        return true;
    }

    private void handleExtraAction() {}

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds on every resume so that edits made in launched activities are shown.
        onDataChanged();
    }

    public final void loadAccomplished() {
        Bundle arguments = getArguments();
        // Reads the uuid from the "accomplished_uuid" argument.
        String accomplishedUuid = arguments != null ? arguments.getString("accomplished_uuid") : null;

        // A null or empty uuid skips the store lookup.
        boolean isInvalidUuid = accomplishedUuid == null || accomplishedUuid.length() == 0;
        if (!isInvalidUuid) {
            accomplished = FaDataStores.getInstance().accomplishedStore.get(accomplishedUuid);
        }
        // With no record found, the host activity is finished with RESULT_CANCELED; the fragment
        // still continues through onCreateView, where onDataChanged returns early on null.
        if (accomplished == null) {
            Activity activity = getActivity();
            if (activity != null) activity.setResult(Activity.RESULT_CANCELED);

            activity = getActivity();
            if (activity != null) activity.finish();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearCache();
    }

    public final Accomplished getAccomplished() {
        return accomplished;
    }
    
    public static final class Companion {
        private Companion() {}
    }
}
