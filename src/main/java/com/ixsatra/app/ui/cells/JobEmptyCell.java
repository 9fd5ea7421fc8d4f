/*
 * A placeholder cell that carries no data and only supplies the cell_job_empty layout; its view
 * finds no child views and binds nothing.
 */
package com.ixsatra.app.ui.cells;

import android.content.Context;
import android.view.ViewGroup;

import com.ixsatra.app.R;
import com.ixsatra.app.ui.foundation.cell.Cell;

public class JobEmptyCell extends Cell
{
    @Override
    public int getLayoutId() {
        return R.layout.cell_job_empty;
    }

    public static class JobEmptyCellView extends CellView<JobEmptyCell>
    {
        public JobEmptyCellView(Cell cell, Context context, ViewGroup parent)
        {
            super(cell, context, parent);
        }

        @Override
        protected void onCellBound() {

        }

        @Override
        protected void onCreateViews()
        {

        }
    }
}
