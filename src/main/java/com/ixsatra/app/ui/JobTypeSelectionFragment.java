/*
 * Shows a heading tip and one job-type selection cell whose state comes from the fragment's
 * arguments. The "is_quote" flag chooses which type starts selected; the other flags enable the
 * options and decide whether the cell starts collapsed. JobTypeSelected carries the same three
 * flags as boolean extras.
 */
package com.ixsatra.app.ui;

import android.os.Bundle;

import com.ixsatra.app.R;
import com.ixsatra.app.data.models.Asset;
import com.ixsatra.app.intents.FAINTENT;
import com.ixsatra.app.ui.cells.JobTypeSelectionCell;
import com.ixsatra.app.ui.cells.TipCell;
import com.ixsatra.app.ui.foundation.FANormalFragment;
import com.ixsatra.app.ui.foundation.cell.Cell;

import java.util.List;

public class JobTypeSelectionFragment extends FANormalFragment {

    @Override
    protected String getTitle() {
        return getString(R.string.work_order_and_invoice_selection);
    }

    @Override
    protected void saveEditors() {
    }

    @Override
    protected void initFromArguments(Bundle args) {
    }

    @Override
    protected void populateCells(List<Cell> cells) {
        cells.clear();
        Bundle args = getArgs();
        TipCell tipCell = new TipCell();
        tipCell.text = getString(R.string.job_create_options_heading);
        cells.add(tipCell);
        JobTypeSelectionCell jobTypeSelectionCell = new JobTypeSelectionCell();

        // A missing "is_quote" flag counts as false, so the job option is selected by default.
        if (args.getBoolean("is_quote", false)) {
            jobTypeSelectionCell.selectQuote();
        } else {
            jobTypeSelectionCell.selectJob();
        }
        // The job option is enabled by the "with_asset" flag and the quote option by "with_crew".
        jobTypeSelectionCell.jobEnabled = args.getBoolean("with_asset", false);
        jobTypeSelectionCell.quoteEnabled = args.getBoolean("with_crew", false);
        // The cell starts collapsed whenever an asset is in the arguments.
        jobTypeSelectionCell.isCollapsed = (Asset) args.getParcelable("asset") != null ? true : false;
        cells.add(jobTypeSelectionCell);
    }

    public static class JobTypeSelected extends FAINTENT {
        public JobTypeSelected() {
            // The no-argument form stores all three flags as false, so every getter then returns
            // false.
            this(false, false, false);
        }

        public boolean isQuote() {
            return getBooleanExtra("is_quote", false);
        }

        public boolean isWithAsset() {
            return getBooleanExtra("with_asset", false);
        }

        public boolean isWithCrew() {
            return getBooleanExtra("with_crew", false);
        }

        public JobTypeSelected(boolean isQuote, boolean isWithAsset, boolean isWithCrew) {
            putExtra("is_quote", isQuote);
            putExtra("with_asset", isWithAsset);
            putExtra("with_crew", isWithCrew);
        }
    }
}
