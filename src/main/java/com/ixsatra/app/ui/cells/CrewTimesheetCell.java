/*
 * Renders a cell's timesheet records as rows in a table, and rebuilds the table each time the cell
 * is bound. onCellBound walks the records in list order and picks a status label for each from its
 * event state. Rows that fall on a new day are bolded, a divider goes before later records that
 * start a new set, and add-entry rows are placed around editable records. Taps on an editable
 * row's time and date texts go to the cell's edit listener with the job id and that record. The
 * readOnly flag only switches between showing a footer and showing a top divider.
 */
package com.ixsatra.app.ui.cells;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import com.ixsatra.app.R;
import com.ixsatra.app.listeners.EditDateTimeInterface;
import com.ixsatra.app.ui.foundation.cell.Cell;
import com.ixsatra.app.utils.DateUtils;
import com.ixsatra.app.utils.TimesheetRecord;

import java.util.List;
import java.util.Locale;

import hirondelle.date4j.DateTime;

/**
 * Cell view used when we want a job timesheet style on sets of records containing times.
 */
public class CrewTimesheetCell extends Cell {

    /**
     * Records are drawn in list order, and the list must be non-null when the cell is bound.
     */
    public List<TimesheetRecord> timesheetRecords;
    public String jobId;
    /**
     * Used only from taps on editable rows, so it must be set whenever any record has canEdit.
     */
    public EditDateTimeInterface editListener;
    public boolean readOnly;

    @Override
    public int getLayoutId() {
        return R.layout.cell_job_timesheet;
    }

    @Override
    protected BackState getBackState() {
        return BackState.CONTENT;
    }


    public static class JobTimesheetCellView extends CellView<CrewTimesheetCell> {

        private TableLayout recordsTable;

        public JobTimesheetCellView(Cell cell, Context context, ViewGroup parent) {
            super(cell, context, parent);
        }

        @Override
        protected boolean hasHeader() {
            return true;
        }

        @Override
        protected boolean hasFooter() {
            return cell.readOnly;
        }

        @Override
        protected boolean hasTopDivider() {
            return !cell.readOnly;
        }

        @Override
        protected void onCreateViews() {
            recordsTable = findView(R.id.recordsTable);
        }

        @Override
        protected void onCellBound() {
            // Clearing first keeps a rebind from appending a second copy of every row.
            recordsTable.removeAllViews();
            Locale currentLocale = Locale.getDefault();
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Starting at the epoch in UTC makes the first record's day differ from the previous
            // one, so its row is bolded unless it falls on 1 January 1970.
            DateTime prevItemTime = DateTime.forInstant(0, DateUtils.UTC_ZONE);
            // Reset after each read-only row, so the next editable row gets a leading add row
            // again.
            boolean addedInitialEditText = false;
            // True only for the record whose divider was just added; it forces an add row before
            // that record even when one was already placed after the previous editable row.
            boolean foundFirstModSet = false;

            int i = 0;
            for (final TimesheetRecord tsr : cell.timesheetRecords) {
                // Travel (in transit) and active events mark a new set, which gets a
                // divider. travelEnd is checked before status, so those records get the travel-end
                // label unless active. Statuses other than the four named ones keep the plain
                // dash.
                boolean startsNewSet = false;
                int stringid = R.string.dash;
                if (tsr.event.isInTransit()) {
                    startsNewSet = true;
                    stringid = R.string.dash_current;
                } else if(tsr.travelEnd) {
                    stringid = R.string.dash_travelling_end;
                    startsNewSet = false;
                } else if (!tsr.event.state.equals("scheduled")) {
                    if (tsr.event.state.equals("active")) {
                        startsNewSet = true;
                        stringid = R.string.dash_active;
                    } else if (tsr.event.state.equals("paused")) {
                        stringid = R.string.dash_paused;
                    } else if (tsr.event.state.equals("completed")) {
                        stringid = R.string.dash_end;
                    }
                }


                // Add divider after first set for job timesheet
                if (i > 0 && startsNewSet) {
                    // Inflating against this view only supplies layout parameters; the divider is
                    // attached to the table instead. The i > 0 check keeps the first record from
                    // getting a divider.
                    View divider = inflater.inflate(R.layout.view_divider, this, false);
                    recordsTable.addView(divider);
                    foundFirstModSet = true;
                } else {
                    foundFirstModSet = false;
                }

                // Editable and read-only records use different row layouts, and the row is added
                // to the table only in the branches below.
                View row = inflater.inflate(tsr.canEdit ? R.layout.cell_job_timesheet_row_edit : R.layout.cell_job_timesheet_row_2, null);
                TextView stateTV = findViewIn(row, R.id.state_text);
                TextView timeTV = findViewIn(row, R.id.time_text);
                TextView dateTV = findViewIn(row, R.id.date_text);

                // Compares calendar days, not instants: 09:00 and 17:30 on the same date are the
                // same day, so only the first row of each day turns bold.
                boolean showTitles = !tsr.time.isSameDayAs(prevItemTime);
                prevItemTime = tsr.time;

                // Bold rows whose day differs from the previous record
                stateTV.setTypeface(null, showTitles ? Typeface.BOLD : Typeface.NORMAL);
                timeTV.setTypeface(null, showTitles ? Typeface.BOLD : Typeface.NORMAL);
                dateTV.setTypeface(null, showTitles ? Typeface.BOLD : Typeface.NORMAL);

                String state = getResources().getString(stringid);
                stateTV.setText(state);
                timeTV.setText(tsr.time.format("h:mm", currentLocale));

                dateTV.setText(tsr.time.format("MMMM D, YYYY", currentLocale));

                if (tsr.canEdit) {
                    // Add initial edit text at top of set edits
                    if (!addedInitialEditText || foundFirstModSet) {
                        // Example: for editable A, editable B, read-only C and editable D, with no
                        // new sets, the table becomes add, A, add, B, add, C, add, D, add.
                        inflater.inflate(R.layout.cell_job_timesheet_add, recordsTable);
                        addedInitialEditText = true;
                    }

                    recordsTable.addView(row);
                    // Every editable row is followed by an add row, so consecutive editable rows
                    // share a single add row between them.
                    inflater.inflate(R.layout.cell_job_timesheet_add, recordsTable);

                    // The final record is captured here, so each click reports the record of its
                    // own row.
                    timeTV.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            cell.editListener.onEditTimesheetDate(cell.jobId, tsr);
                        }
                    });

                    dateTV.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            cell.editListener.onEditTimesheetTime(cell.jobId, tsr);
                        }
                    });
                } else {
                    recordsTable.addView(row);
                    addedInitialEditText = false;
                }
                i++;
            }
        }
    }
}
