/*
 * Header for a job's crew list. It shows a pluralised member count, plus add and remove buttons
 * that fire crew intents for the cell's job. The locked flag and the count decide whether each
 * button shows and can be used.
 */
package com.ixsatra.app.ui.cells;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixsatra.app.R;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.ui.CrewMembersFragment;
import com.ixsatra.app.ui.foundation.cell.Cell;

public class CrewHeaderCell extends Cell {
    @Override
    public int getLayoutId() {
        return R.layout.listitem_crew_header;
    }

    @Override
    protected BackState getBackState() {
        return BackState.CONTENT;
    }

    // Data
    public boolean locked;
    public int crewCount;
    public Job job;

    public static class CrewHeaderCellView extends CellView<CrewHeaderCell> {
        private TextView titleView;
        private View addButton;
        private View removeButton;

        public CrewHeaderCellView(Cell cell, Context context, ViewGroup parent) {
            super(cell, context, parent);
        }

        @Override
        protected void onCellBound() {
            titleView.setText("");
            // crewCount is both the plural quantity and the format argument, so 1 selects the
            // singular form and 3 the plural form with 3 filled in.
            titleView.setText(getContext().getResources().getQuantityString(R.plurals.crew_header_title, cell.crewCount, cell.crewCount));

            // Adding new crew
            if (cell.locked) {
                // Locked disables add and drops its listener, so an intent attached at an earlier
                // bind can't fire.
                addButton.setEnabled(false);
                addButton.setOnClickListener(null);
            }
            else {
                addButton.setEnabled(true);
                attachIntentTo(addButton, new CrewMembersFragment.CrewAdd(cell.job));
            }
            // Removing existing crew
            if (cell.crewCount > 1) {
                // Remove appears only when crewCount is above 1: with 1 member it is GONE, with 2
                // it shows, and it is disabled without a listener when locked.
                removeButton.setVisibility(View.VISIBLE);
                if (cell.locked) {
                    removeButton.setEnabled(false);
                    removeButton.setOnClickListener(null);
                }
                else {
                    removeButton.setEnabled(true);
                    attachIntentTo(removeButton, new CrewMembersFragment.CrewRemove(cell.job));
                }
            }
            else {
                removeButton.setVisibility(View.GONE);
            }
        }

        @Override
        protected void onCreateViews() {
            titleView = (TextView) findView(R.id.crew_header_title_view);
            addButton = findView(R.id.add_btn);
            removeButton = findView(R.id.remove_btn);
        }
    }
}
