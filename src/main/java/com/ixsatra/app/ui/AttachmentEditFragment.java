/*
 * Lets the user rename or recaption one attachment of a job, asset or accomplished record, and
 * delete it. onCreate resolves the model and attachment from the argument bundle and finishes the
 * host activity when any piece is missing. onViewCreated then binds the views and fills them from
 * that attachment. The save, cancel and delete buttons all go through onClick, and each outcome is
 * reported to the host, which onAttach requires to implement AttachmentEditListener. Deletion
 * first passes through either a confirmation or a cannot-edit dialog, chosen by whether the job
 * named in the arguments can still be modified.
 */
package com.ixsatra.app.ui;

import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.ixsatra.app.R;
import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.data.models.Accomplished;
import com.ixsatra.app.data.models.Asset;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.data.models.Model;
import com.ixsatra.app.ui.dialogs.ConfirmDialogFragment;
import com.ixsatra.app.utils.Attachment;
import com.ixsatra.app.utils.Attachments;
import com.ixsatra.app.utils.StringUtils;
import com.google.android.material.textfield.TextInputLayout;

public class AttachmentEditFragment extends Fragment implements View.OnClickListener {

    TextView nameField;
    TextView descriptionField;
    private TextInputLayout nameLayout;
    private TextInputLayout descriptionLayout;
    /**
     * Resolved in loadArguments and left null when the lookup fails, which is why populateFields
     * checks it.
     */
    Attachment attachment;
    /**
     * The job, asset or accomplished record that owns the attachment, loaded from the store that
     * matches the model_instance argument.
     */
    Model model;
    View view;
    /**
     * Set in onAttach from the host context; every callback checks it for null before calling it.
     */
    AttachmentEditListener listener;
    //region Validation

    protected boolean validateName() {
        // An empty name shows the required-field error and blocks saving, and the text watcher in
        // bindViews clears that error once text is typed; whitespace alone counts as a name.
        String name = nameField.getText().toString();
        if (name.length() == 0){
            nameLayout.setError(getString(R.string.required_field_missing));
            nameLayout.setErrorEnabled(true);
            return false;
        }
        return true;
    }

    //endregion Validation

    //region Save Changes

    /** 
     * Persists name and caption changes by updating the stored model.
     * Returns false if nothing changed or saving failed.
     */
    protected boolean saveChanges() {
        // Each field is compared null-safely with the stored value, so saving unchanged text
        // touches no storage and returns false, the same result as a failed save.
        boolean didChange = false;
        String name = nameField.getText().toString();
        if(!StringUtils.equalsNullSafe(name, attachment.getName())){
            attachment.setName(name);
            didChange = true;
        }
        String caption = descriptionField.getText().toString();
        if(!StringUtils.equalsNullSafe(caption, attachment.getCaption())){
            attachment.setCaption(caption);
            didChange = true;
        }
        boolean result = false;
        if(didChange){
            // For an attachment that Attachments.isStored reports, the offline entry is dropped
            // and the attachment is added to the model again, and this branch always reports
            // success.
            if(Attachments.isStored(attachment)) {
                Attachments.discardOfflineEntry(attachment);
                Attachments.addAttachment(model, attachment);
                result = true;
            } else {
                // The non-short-circuit &= runs every step even after one returns false, so the
                // record is still saved; the result is true only if the replace, caption update
                // and save all succeed. A model of none of the three types is never written to a
                // store and is judged on the first two steps alone.
                result = model.replaceAttachment(attachment);
                result &= model.updateCaption(attachment, model);
                FaDataStores db = FaDataStores.getInstance();
                if(model instanceof Job){
                    result &= db.jobStore.save((Job) model);
                } else if (model instanceof Asset){
                    result &= db.assetStore.save((Asset) model);
                } else if (model instanceof Accomplished){
                    result &= db.accomplishedStore.save((Accomplished) model);
                }
            }

        }
        return result;
    }

    /**
     * Removes the attachment from the model and then reports completion through onDeleteDone. Both
     * delete confirmations end up here.
     */
    protected void deleteAttachment(){
        // No result from the removal is read, so onDeleteDone fires whenever a listener is set.
        Attachments.removeAttachment(model, attachment, false);
        AttachmentEditFragment.AttachmentEditListener listener = this.listener;
        if (listener != null) {
            listener.onDeleteDone();
        }
    }

    //endregion Save Changes

    //region Init

    protected void loadArguments() {
        // Every failure path finishes the host activity and returns, leaving model or attachment
        // null; finishing does not stop this fragment's remaining lifecycle calls, so
        // populateFields guards against a null attachment.
        Bundle args = getArguments();
        if (args == null) {
            getActivity().finish();
            return;
        }
        String attachmentId = args.getString("attachment_uuid");
        String modelId = args.getString("model_uuid");
        String modelInstance = args.getString("model_instance");
        
        if (attachmentId == null || modelId == null || modelInstance == null) {
            getActivity().finish();
            return;
        }

        // model_instance picks the store from "job", "asset" or "accomplished", and any other
        // value finishes the activity; for example, model_instance "asset" with model_uuid X loads
        // assetStore.get(X).
        switch (modelInstance) {
            case "job":
                model = FaDataStores.getInstance().jobStore.get(modelId);
                break;
            case "asset":
                model = FaDataStores.getInstance().assetStore.get(modelId);
                break;
            case "accomplished":
                model = FaDataStores.getInstance().accomplishedStore.get(modelId);
                break;
            default:
                getActivity().finish();
                return;
        }
        if (model == null) {
            getActivity().finish();
            return;
        }
        // The attachment is looked up inside the resolved model by attachment_uuid, so it must
        // belong to that model.
        attachment = model.findAttachment(attachmentId);
        if (attachment == null) {
            getActivity().finish();
        }
    }

    //endregion Init

    //region View Initializations

    protected void populateFields() {
        if (attachment == null) {
            return;
        }
        nameField.setText(attachment.getName());
        descriptionField.setText(attachment.getCaption());
    }

    /**
     * Must run after onCreateView has set view, because every lookup goes through it.
     */
    protected void bindViews() {
        nameField = view.findViewById(R.id.name_field);
        descriptionField = view.findViewById(R.id.description_field);
        descriptionLayout = view.findViewById(R.id.description_layout);
        descriptionLayout.setCounterEnabled(true);
        // The counter shows the caption length against the caption_limit integer resource.
        descriptionLayout.setCounterMaxLength(getResources().getInteger(R.integer.caption_limit));
        nameLayout = view.findViewById(R.id.name_layout);

        // All three buttons share this fragment's onClick, which tells them apart by view id.
        view.findViewById(R.id.save).setOnClickListener(this);
        view.findViewById(R.id.cancel).setOnClickListener(this);
        view.findViewById(R.id.delete_btn).setOnClickListener(this);
        nameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clear the error once a name is entered
                if(s.length() > 0) {
                    nameLayout.setErrorEnabled(false);
                }
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });
    }
    //endregion View Initializations

    //region Confirmation dialog

    protected void showConfirmDialog() {
        // Only a job_uuid argument can block deletion: when it names a stored job whose
        // canBeModified is false, the cannot-edit notice is shown instead. A missing id, or a job
        // not found in the store, leaves the delete prompt in place.
        String jobId = getArguments().getString("job_uuid");
        boolean showAlert = true;
        if (jobId != null) {
            Job job = FaDataStores.getInstance().jobStore.get(jobId);
            if (job != null && !job.canBeModified()) {
                showAlert = false;
            }
        }

        if (showAlert) {
            // The string array holds the dialog title at index 0 and the message at index 1.
            String[] content = getResources().getStringArray(R.array.custom_dialog_attachment_delete);
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setTitle(content[0]);
            alert.setMessage(content[1]);
            // Confirming runs deleteAttachment, which removes the attachment and then notifies
            // onDeleteDone.
            alert.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    deleteAttachment();
                }
            })
            .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            AlertDialog dialog = alert.create();
            dialog.show();
        } else {
            // This branch only informs the user; its single button dismisses the dialog and
            // nothing is deleted.
            String[] content = getResources().getStringArray(R.array.custom_dialog_cannot_edit_job);
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setTitle(content[0]);
            alert.setMessage(content[1]);
            alert.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            AlertDialog dialog = alert.create();
            dialog.show();
        }
    }

    /**
     * Sends a confirmed ConfirmDialogFragment down the same deleteAttachment path; cancelling does
     * nothing.
     */
    ConfirmDialogFragment.ConfirmDialogListener confirmDialogListener = new ConfirmDialogFragment.ConfirmDialogListener() {
        @Override
        public void onConfirmed(DialogFragment dialog) {
            deleteAttachment();
        }

        @Override
        public void onCancelled(DialogFragment dialog) {   }
    };

    //endregion Confirmation dialog

    //region Callbacks

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        try {
            // A host that does not implement AttachmentEditListener fails at attach time with a
            // ClassCastException naming the context.
            listener = (AttachmentEditFragment.AttachmentEditListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement IAttachmentEditListener");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.save:
                // A failed name check returns without calling the listener and leaves the error
                // shown. Otherwise the listener gets the saveChanges result, which is false both
                // for a failed save and for no change.
                if(validateName()){
                    boolean savedSuccessfully = saveChanges();
                    AttachmentEditFragment.AttachmentEditListener listener = this.listener;
                    if (listener != null) {
                        listener.onSaveResult(savedSuccessfully);
                    }
                }
                break;
            case R.id.cancel:
                AttachmentEditFragment.AttachmentEditListener listener = this.listener;
                if (listener != null) {
                    listener.onCancel();
                }
                break;
            case R.id.delete_btn:
                showConfirmDialog();
                break;
            default:
                break;
        }
    }

    /**
     * Implemented by the host activity: onSaveResult receives the saveChanges result, onCancel
     * follows the cancel button, and onDeleteDone follows a confirmed delete.
     */
    interface AttachmentEditListener {
        void onSaveResult(boolean result);
        void onCancel();
        void onDeleteDone();
    }

    //endregion Callbacks

    //region Lifecycle Events

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Arguments are resolved before any view exists, so populateFields can fill the fields in
        // onViewCreated.
        loadArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_attachment_edit, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);

        bindViews();
        // Keeps the soft keyboard hidden when the screen opens, even though text fields are
        // present.
        this.getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Runs after bindViews because it writes into the fields that method looks up.
        populateFields();
    }

    //endregion Lifecycle Events
}
