/*
 * Shows a single details cell for an attachment and carries out its save and delete requests. Save
 * events from the cell are validated, applied to a freshly reloaded model, persisted, and then
 * announced as AttachmentEdited. Delete events open a confirmation popup with request code 59; its
 * result comes back through onActivityResult, which removes the attachment. The attachment, job
 * and model come from the fragment arguments, and the cell lives in an AutoSaveContainer that the
 * constructor hands to the base class.
 */
package com.ixsatra.app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.ixsatra.app.FAApplication;
import com.ixsatra.app.R;
import com.ixsatra.app.data.models.Accomplished;
import com.ixsatra.app.data.models.Asset;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.data.models.Model;
import com.ixsatra.app.intents.FAINTENT;
import com.ixsatra.app.intents.FAReceiver;
import com.ixsatra.app.ui.cells.FormAttachmentDetailsInputCell;
import com.ixsatra.app.ui.foundation.FANormalFragment;
import com.ixsatra.app.ui.foundation.cell.Cell;
import com.ixsatra.app.utils.Attachment;
import com.ixsatra.app.utils.Attachments;
import com.ixsatra.app.utils.AutoSaveContainer;
import com.ixsatra.app.utils.CrashReporting;
import com.ixsatra.app.utils.LogentriesUtils;
import com.ixsatra.app.utils.ModelUtils;
import com.ixsatra.app.utils.ParamUtils;
import com.ixsatra.app.utils.Popup;

import java.util.List;

public class AttachmentFormFragment extends FANormalFragment {

    /**
     * Keeps a reference to the details cell shown in the list.
     */
    private static class AttachmentDetailsContainer extends AutoSaveContainer {

        private FormAttachmentDetailsInputCell detailsCell;
    }

    /**
     * Registered as the auto-save container in the constructor; it holds the only details cell.
     */
    private final AttachmentDetailsContainer container = new AttachmentDetailsContainer();

    public AttachmentFormFragment() {
        setAutoSaveContainer(container);
    }


    /**
     * Applies the name and caption to the attachment and saves it. Returns null if saving failed.
     */
    private Attachment buildAttachment(String name, String caption) {
        // Name and caption are set before anything is saved, so the in-memory attachment keeps the
        // new values even when null is returned.
        attachment.setName(name);
        attachment.setCaption(caption);
        // The model field is replaced with a reloaded copy before the attachment is written into
        // it, and it keeps that copy afterwards.
        model = ModelUtils.reloadModel(model);
        boolean result = true;
        // A stored attachment is re-added after its offline entry is dropped and always counts as
        // saved. Otherwise &= runs the replace, the caption update and the type-matched store save
        // without short-circuiting, and any false step makes the method return null.
        if(Attachments.isStored(attachment)) {
            Attachments.discardOfflineEntry(attachment);
            Attachments.addAttachment(model, attachment);
            result = true;
        } else {
            result &= model.replaceAttachment(attachment);
            result &= model.updateCaption(attachment, model);
            if (model instanceof Job) {
                result &= dataStores.jobStore.save((Job) model);
            } else if (model instanceof Asset) {
                result &= dataStores.assetStore.save((Asset) model);
            } else if (model instanceof Accomplished) {
                result &= dataStores.accomplishedStore.save((Accomplished) model);
            }
        }

        return result ? attachment : null;
    }

    /**
     * Replaced by the saved attachment after each successful save, so the title and later deletes
     * use it.
     */
    private Attachment attachment;
    /**
     * Read from the arguments by ParamUtils; its uuid goes into the delete popup, so the result
     * handler can check whether the job can still be modified.
     */
    private Job job;
    private Model model;

    //region Intents

    public static class AttachmentEdit extends FAINTENT {}

    /**
     * Carries the saved attachment under the attachment extra, and AttachmentFormActivity returns
     * this intent as its result.
     */
    public static class AttachmentEdited extends FAINTENT {
        public AttachmentEdited() { }
        public AttachmentEdited(Attachment attachment) {
            putExtra("attachment", attachment);
        }
    }

    public static class AttachmentDeleted extends FAINTENT {}

    //endregion Intents

    //region Intent Handlers

    @Override
    protected void registerIntentReceivers() {
        super.registerIntentReceivers();
        // Attempt to commit the form happens here
        registerIntent(FormAttachmentDetailsInputCell.AttachmentDetailsSave.class,
                new FAReceiver<FormAttachmentDetailsInputCell.AttachmentDetailsSave>() {
                    @Override
                    public void deliver(FormAttachmentDetailsInputCell.AttachmentDetailsSave event) {
                        FormAttachmentDetailsInputCell detailsCell = container.detailsCell;
                        // The cell's validate decides; on failure nothing is saved or broadcast.
                        if (!detailsCell.validate(getFaActivity())) {
                            return;
                        }
                        // The cell's full file name becomes the attachment name.
                        Attachment attachment = buildAttachment(container.detailsCell.getFullFileName(), container.detailsCell.getCaption());
                        if(attachment != null){
                            AttachmentFormFragment.this.attachment = attachment;
                            new AttachmentEdited(attachment).broadcast();
                        } else {
                            // A null from buildAttachment shows the model_save_failed popup and
                            // keeps the form open.
                            new Popup(R.array.model_save_failed).broadcast();
                        }
                    }
                });

        // Confirm before deleting
        registerIntent(FormAttachmentDetailsInputCell.AttachmentDetailsDelete.class,
                new FAReceiver<FormAttachmentDetailsInputCell.AttachmentDetailsDelete>() {
                    @Override
                    public void deliver(FormAttachmentDetailsInputCell.AttachmentDetailsDelete event) {
                        // Request code 59 ties this popup to the matching case in
                        // onActivityResult, which reads the attachment, job and model from the
                        // result data under these same keys.
                        new Popup(R.array.custom_dialog_attachment_delete)
                                .putExtra("attachment", attachment)
                                .putExtra("job_uuid", Job.uuidOf(job))
                                .putExtra("model", model)
                                .showPopupFromFragment(AttachmentFormFragment.this, 59);
                    }

                });
    }

    @Override
    protected void saveEditors() {
    }

    @Override
    protected void initFromArguments(Bundle args) {
        attachment = args.getParcelable("attachment");
        job = ParamUtils.getJobFromBundle(args);
        model = args.getParcelable("model");
        // The cell is created only once, so a later call keeps the existing cell and any edits it
        // holds while the attachment field is replaced.
        if (container.detailsCell == null) {
            container.detailsCell = new FormAttachmentDetailsInputCell(attachment);
        }
    }

    @Override
    protected void populateCells(List<Cell> cells) {
        // The list always holds exactly the one details cell.
        cells.clear();
        cells.add(container.detailsCell);
    }

    /**
     * Handles the result of the delete confirmation popup.
     *
     * @param requestCode The integer request code originally supplied to
     *                    startActivityForResult(), allowing you to identify who this
     *                    result came from.
     * @param resultCode  The integer result code returned by the child activity
     *                    through its setResult().
     * @param data        An Intent, which can return result data to the caller
     *                    (various data can be attached to Intent "extras").
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // See which child activity is calling us back.

        switch (resultCode) {
            case Activity.RESULT_OK:
                switch (requestCode) {
                    case 59:{
                        // Only the popup's positive action deletes, and a missing extra counts as
                        // false.
                        if (data.getBooleanExtra("alert_positive_action", false)) {
                            try{
                                Job job = ParamUtils.getJobFromBundle(data.getExtras());
                                Model model = data.getParcelableExtra("model");
                                Attachment att = data.getParcelableExtra("attachment");
                                // Deletion is allowed when there is no job or when the job's
                                // canBeModified is true; the job here is re-read from the result
                                // extras rather than taken from the field.
                                if (job == null || job.canBeModified()) {
                                    // The log entry is written before the removal, with the value
                                    // 2 passed as given.
                                    LogentriesUtils.logAttachment(att, job, model, 2);
                                    Attachments.removeAttachmentFully(model,att, false, true);
                                    queueIntent(new AttachmentDeleted());
                                } else  {
                                    queueIntent(new Popup(R.array.custom_dialog_cannot_edit_job));
                                }
                            } catch (Exception e) {
                                // Any failure during the delete is recorded with a millisecond
                                // timestamp key and the exception, and a short toast is shown when
                                // an application context exists; the form stays open.
                                CrashReporting.recordKey("Timestamp", Long.toString(System.currentTimeMillis()));
                                CrashReporting.recordException(e);
                                Context context = FAApplication.getAppContext();
                                if(context != null) {
                                    Toast.makeText(context, R.string.delete_job_error, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                        break;
                    }
                    // Other request codes go to the base class.
                    default:
                        super.onActivityResult(requestCode, resultCode, data);
                        break;
                }
                break;
            default:
                // Results other than RESULT_OK also go to the base class.
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    protected String getTitle() {
        // Falls back to the literal "Attachment" until an attachment is loaded.
        return attachment == null ? "Attachment" : attachment.getName();
    }
}
