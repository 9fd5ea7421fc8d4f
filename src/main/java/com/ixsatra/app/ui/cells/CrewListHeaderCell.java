/*
 * Renders the header row above a selectable crew list. The title shows whether all, some or none
 * of the list is selected, and two buttons send the select-all and deselect-all intents defined by
 * CrewMembersFragment. The owner sets both flags before binding, and onCellBound reads them after
 * onCreateViews has looked up the widgets.
 */
package com.ixsatra.app.ui.cells;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixsatra.app.R;
import com.ixsatra.app.ui.CrewMembersFragment;
import com.ixsatra.app.ui.foundation.cell.Cell;
import com.ixsatra.app.widgets.DontPressWithParentButton;

public class CrewListHeaderCell extends Cell {

    /**
     * allSelected takes precedence over partiallySelected. For example, allSelected=false and
     * partiallySelected=true gives employees_some, and both false gives the employees_select
     * prompt.
     */
    public boolean allSelected;
    public boolean partiallySelected;

    @Override
    protected BackState getBackState() {
        return BackState.TIP;
    }

    @Override
    public int getLayoutId() {
        return R.layout.cell_crew_list_header;
    }

    public static class CrewHeaderCellView extends CellView<CrewListHeaderCell> {
        private TextView titleView;
        private DontPressWithParentButton selectAllButton;
        private DontPressWithParentButton deselectAllButton;
        public CrewHeaderCellView(Cell cell, Context context, ViewGroup parent) {
            super(cell, context, parent);
        }

        @Override
        protected void onCellBound() {
            titleView.setText(getResources().getString(cell.allSelected ? R.string.employees_all : cell.partiallySelected ? R.string.employees_some : R.string.employees_select));
            this.attachIntentTo(selectAllButton, new CrewMembersFragment.CrewSelectAll());
            this.attachIntentTo(deselectAllButton, new CrewMembersFragment.CrewDeselectAll());
        }

        @Override
        protected void onCreateViews() {
            titleView = findView(R.id.text);
            selectAllButton = findView(R.id.btn_select_all);
            deselectAllButton = findView(R.id.btn_deselect_all);
        }
    }
}
