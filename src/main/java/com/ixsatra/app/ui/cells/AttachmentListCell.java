/*
 * Shows one attachment as a list row with its name, its caption or a placeholder, and an optional
 * edit button. The row's fields are set on the cell first. onCreateViews then caches the child
 * views and the cell's handler, and onCellBound copies the fields into those views. Tapping the
 * row passes the attachment to that cached handler. The edit button fires an AttachmentEdit intent
 * carrying the job's uuid, the model and the attachment.
 */
package com.ixsatra.app.ui.cells;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixsatra.app.Actions;
import com.ixsatra.app.AnalyticSingleton;
import com.ixsatra.app.R;
import com.ixsatra.app.data.interfaces.AttachmentHandler;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.data.models.Model;
import com.ixsatra.app.intents.FAINTENT;
import com.ixsatra.app.ui.foundation.cell.Cell;
import com.ixsatra.app.utils.Attachment;
import com.ixsatra.app.utils.ParamUtils;
import com.ixsatra.app.utils.StringUtils;

public class AttachmentListCell extends Cell {
    @Override
    public int getLayoutId() {
        return R.layout.listitem_attachment;
    }

    // Data
    public Attachment attachment;
    /**
     * May be null: the row click then skips the analytics event and still opens the attachment.
     */
    public Job job;
    public Model model;

    // edit
    public boolean editHidden;
    public boolean editDisabled;

    /**
     * Copied into the view once, in onCreateViews; the row click uses that copy, so a handler set
     * on the cell after the views exist is not seen by it.
     */
    public AttachmentHandler attachmentHandler;

    public static class AttachmentEdit extends FAINTENT {
        public AttachmentEdit() {
        }

        /**
         * Only the job's uuid travels in the extras; getJob rebuilds a Job from the bundle through
         * ParamUtils.
         */
        public AttachmentEdit(Job job, Model model, Attachment attachment) {
            putExtra("job_uuid", Job.uuidOf(job));
            putExtra("model", model);
            putExtra("attachment", attachment);
        }

        public Job getJob() {
            return ParamUtils.getJobFromBundle(getExtras());
        }
    }

    public static class AttachmentListCellView extends Cell.CellView<AttachmentListCell> {
        private TextView titleView;
        private TextView detailView;
        private View editButton;
        private AttachmentHandler attachmentHandler;

        public AttachmentListCellView(Cell cell, Context context, ViewGroup parent) {
            super(cell, context, parent);
        }

        @Override
        protected void onCellBound() {
            titleView.setText(cell.attachment.getName());
            String caption = cell.attachment.getCaption();
            // A blank caption shows the no_caption string in italics in place of the caption.
            if (StringUtils.isBlank(caption)) {
                detailView.setTypeface(detailView.getTypeface(), Typeface.ITALIC);
                detailView.setText(getResources().getString(R.string.no_caption));
            }
            else {
                // A reused row may still carry the italic face, and setTypeface with a style alone
                // keeps an italic typeface italic; Typeface.create with NORMAL derives a plain
                // face from it.
                detailView.setTypeface(Typeface.create(detailView.getTypeface(), Typeface.NORMAL));
                detailView.setText(caption);
            }

            // editHidden wins over editDisabled: a hidden button is GONE whatever editDisabled
            // says. A shown but disabled button also loses its listener, so an intent attached at
            // an earlier bind can't fire.
            if (!cell.editHidden) {
                editButton.setVisibility(View.VISIBLE);
                if (cell.editDisabled) {
                    editButton.setEnabled(false);
                    editButton.setOnClickListener(null);
                }
                else {
                    editButton.setEnabled(true);
                    attachIntentTo(editButton, new AttachmentEdit(cell.job, cell.model, cell.attachment));
                }
            }
            else {
                editButton.setVisibility(View.GONE);
            }

            this.setOnClickListener(new ViewAttachmentHandler());
        }

        private class ViewAttachmentHandler implements OnClickListener {

            @Override
            public void onClick(View v) {
                if (cell.job != null) {
                    AnalyticSingleton.INSTANCE.logJobEvent(Actions.OPEN_ATTACHMENT, cell.job.getJobId());
                }
                // Passes the attachment and its uuid, with null, false and null for the remaining
                // arguments.
                attachmentHandler.onAttachmentAdded(getCell().attachment, getCell().attachment.getUuid(), null, false, null);
            }
        }

        @Override
        protected void onCreateViews() {
            titleView = (TextView) findView(R.id.attachment_list_title_view);
            detailView = (TextView) findView(R.id.details);
            editButton = findView(R.id.edit);

            ImageView iconView = (ImageView) findView(R.id.attachment_list_icon_view);

            attachmentHandler = cell.attachmentHandler;
        }

    }

}
