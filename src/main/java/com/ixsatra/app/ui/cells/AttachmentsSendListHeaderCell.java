/*
 * Header row with a title and two buttons, each firing the FAINTENT stored on the cell when
 * pressed. The fields are set directly or through the three-argument constructor, and onCellBound
 * copies them onto the views found in onCreateViews.
 */
package com.ixsatra.app.ui.cells;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixsatra.app.R;
import com.ixsatra.app.intents.FAINTENT;
import com.ixsatra.app.ui.foundation.cell.Cell;
import com.ixsatra.app.widgets.DontPressWithParentButton;

public class AttachmentsSendListHeaderCell extends Cell {
    @Override
    public int getLayoutId() {
        return R.layout.listitem_mediumtitle_2button;
    }

    @Override
    protected BackState getBackState() {
        return BackState.TIP;
    }

    // Data
    public String text = "";

    // Actions
    public FAINTENT primaryAction;
    public FAINTENT secondaryAction;

    /**
     * Leaves text as the empty string and both actions unset, so a row bound before its fields are
     * filled shows an empty title.
     */
    public AttachmentsSendListHeaderCell() {
        super();
    }

    public AttachmentsSendListHeaderCell(String text, FAINTENT primaryAction, FAINTENT secondaryAction) {
        super();
        this.text = text;
        this.primaryAction = primaryAction;
        this.secondaryAction = secondaryAction;
    }

    public static class AttachmentsSendListHeaderCellView extends Cell.CellView<AttachmentsSendListHeaderCell> {
        private TextView titleView;
        private DontPressWithParentButton primaryButton;
        private DontPressWithParentButton secondaryButton;

        public AttachmentsSendListHeaderCellView(Cell cell, Context context, ViewGroup parent) {
            super(cell, context, parent);
        }

        @Override
        protected void onCellBound() {
            titleView.setText(cell.text);

            attachIntentTo(primaryButton, cell.primaryAction);
            attachIntentTo(secondaryButton, cell.secondaryAction);
        }

        @Override
        protected void onCreateViews() {
            // The title uses the same view id as the crew header layout's title.
            titleView = (TextView) findView(R.id.crew_header_title_view);
            primaryButton = (DontPressWithParentButton) findView(R.id.primary_btn);
            secondaryButton = (DontPressWithParentButton) findView(R.id.secondary_btn);
        }
    }
}
