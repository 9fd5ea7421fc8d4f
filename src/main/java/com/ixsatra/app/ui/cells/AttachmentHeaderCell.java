/*
 * Renders the add-attachment row for a model, optionally using a header layout. The row can be
 * highlighted, and taps on its add button are gated by settings and job state.
 */
package com.ixsatra.app.ui.cells;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.ixsatra.app.FAApplication;
import com.ixsatra.app.R;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.data.models.Model;
import com.ixsatra.app.ui.foundation.FAFragment;
import com.ixsatra.app.ui.foundation.cell.Cell;
import com.ixsatra.app.utils.Popup;

public class AttachmentHeaderCell extends Cell {
    public boolean header = false;
    public boolean hidden;
    public boolean disabled;
    public Model model;
    public Job job;
    public boolean highlighted;

    @Override
    protected BackState getBackState() {
        return BackState.CONTENT;
    }

    @Override
    public int getLayoutId() {
        // The header flag chooses which of two layout resources this cell reports.
        return this.header ? R.layout.cell_attachments_header : R.layout.cell_attachments;
    }

    public static class AttachmentHeaderCellView extends Cell.CellView<AttachmentHeaderCell> {
        private View addButton;

        public AttachmentHeaderCellView(Cell cell, Context context, ViewGroup root) {
            super(cell, context, root);
        }

        @Override
        protected void onCreateViews() {
            this.addButton = this.findView(R.id.add_attachment);
        }

        @Override
        protected void onCellBound() {

            // Highlighted rows get the warningSelected color, and others are reset to transparent
            // so a rebound view drops an old highlight.
            if (this.cell.highlighted) {
                this.setBackgroundColor(getResources().getColor(R.color.warningSelected));
            }
            else {
                this.setBackgroundColor(Color.TRANSPARENT);
            }

            if (!this.cell.hidden) {
                this.addButton.setVisibility(View.VISIBLE);
                // Disabled keeps the button visible but inert by clearing its listener, while
                // hidden removes it from the layout entirely.
                if (this.cell.disabled) {
                    this.addButton.setEnabled(false);
                    this.addButton.setOnClickListener(null);
                }
                else {
                    this.addButton.setEnabled(true);
                    this.addButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Checks run in order at tap time. Incomplete settings show one popup,
                            // a job that is not paused shows another, and only then is
                            // AttachmentAdd broadcast for the model. A null job skips the pause
                            // check.
                            if (!FAApplication.isSettingsComplete()) {
                                new Popup(R.array.attachments_settings_incomplete).broadcast();
                            }
                            else if (cell.job != null && !cell.job.isPaused()) {
                                new Popup(R.array.attachments_job_not_paused).broadcast();
                            }
                            else {
                                new FAFragment.AttachmentAdd(cell.model).broadcast();
                            }
                        }
                    });
                }
            }
            else {
                this.addButton.setVisibility(View.GONE);
            }
        }
    }
}
