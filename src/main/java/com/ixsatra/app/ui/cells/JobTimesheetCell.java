/*
 * Draws a job's timesheet as a table with one inflated row per TimesheetRecord, each showing a
 * state label, a time and a date. Each bind clears the table and rebuilds it in list order. The
 * state label comes from the prefix of the record's event state, with an in-transit suffix added
 * when flagged. Editable records use a separate row layout, get a divider before them unless they
 * come first, and send taps on their time and date texts to editListener with jobUuid and the
 * record. The header always shows, while the top divider and footer depend on the editable flag.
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

public class JobTimesheetCell extends Cell {

  /////////////////
  //
  // MODEL
  //
  /////////////////
  public String jobUuid;

  /**
   * Must be non-null whenever any record has canEdit set, since taps on those rows call it
   * directly.
   */
  public EditDateTimeInterface editListener;

  /**
   * Controls only the top divider and footer; per-row editing follows each record's canEdit.
   */
  public boolean editable;

  /**
   * Must be non-null, and each record needs a non-null time; a record's event may be null.
   */
  public List<TimesheetRecord> records;

  @Override protected BackState getBackState() {
    return BackState.CONTENT;
  }

  @Override public int getLayoutId() {
    return R.layout.cell_container_job_timesheet;
  }

  /////////////////
  //
  // VIEW
  //
  /////////////////
  public static class JobTimesheetCellView extends CellView<JobTimesheetCell> {

    /////////////////
    // VIEWS
    /////////////////
    private TableLayout tableLayout;

    /////////////////
    // CONSTRUCTORS
    /////////////////
    public JobTimesheetCellView(Cell cell, Context context, ViewGroup parent) {
      super(cell, context, parent);
    }

    /////////////////
    // VIEWS
    /////////////////
    @Override protected void onCreateViews() {
      tableLayout = (TableLayout) findView(R.id.timesheetTable);
    }

    @Override protected boolean hasTopDivider() {
      return !cell.editable;
    }

    @Override protected boolean hasHeader() {
      return true;
    }

    /////////////////
    // VIEW LIFECYCLE
    /////////////////
    @Override protected void onCellBound() {
      // Clearing first keeps rows from piling up when onCellBound runs again.
      tableLayout.removeAllViews();

      final Locale loc = Locale.getDefault();
      LayoutInflater inflater =
          (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      String transitSubstate = getResources().getString(R.string.job_substate_in_transit);

      // Starts at epoch zero, so the first row is bold unless its time is earlier than that.
      DateTime previousTime = DateTime.forInstant(0, DateUtils.UTC_ZONE);
      boolean first = true;
      for (final TimesheetRecord record : cell.records) {

        int stateResId = R.string.timesheet_state_scheduled;
        // A null event, a state starting with "scheduled", or any unmatched prefix all keep the
        // scheduled label.
        if (record.event != null && !record.event.state.startsWith("scheduled")) {
          if (record.event.state.startsWith("active")) {
            stateResId = R.string.timesheet_state_active;
          } else if (record.event.state.startsWith("paused")) {
            stateResId = R.string.timesheet_state_paused;
          } else if (record.event.state.startsWith("completed")) {
            stateResId = R.string.timesheet_state_completed;
          }
        }
        String state = getResources().getString(stateResId);

        if (record.event != null && record.event.isInTransit()) {
          state += transitSubstate;
        }

        View newRowView = inflater.inflate(record.canEdit
            ? R.layout.cell_job_timesheet_draft
            : R.layout.cell_job_timesheet, null);

        TextView stateTextView = (TextView) findViewIn(newRowView, R.id.stateLabel);
        TextView timeTextView = (TextView) findViewIn(newRowView, R.id.timeSelectTime);
        TextView dateTextView = (TextView) findViewIn(newRowView, R.id.timeSelectDate);

        // A row is bold when its time is not earlier than the previous row's. Example: times 9:00,
        // 8:30 and 10:00 in list order give bold, normal, bold, because 8:30 is compared with 9:00
        // and 10:00 with 8:30.
        boolean bold = !record.time.lt(previousTime);
        previousTime = record.time;

        stateTextView.setTypeface(null, bold ? Typeface.BOLD : Typeface.NORMAL);
        timeTextView.setTypeface(null, bold ? Typeface.BOLD : Typeface.NORMAL);
        dateTextView.setTypeface(null, bold ? Typeface.BOLD : Typeface.NORMAL);

        stateTextView.setText(state);
        timeTextView.setText(record.time.format("h:mm", loc));
        dateTextView.setText(record.time.format("MMMM D, YYYY", loc));

        // if the row is editable, add a divider before the row
        if (record.canEdit && !first) {
        	// Passing the table as root attaches the divider row directly to it, ahead of the row
        	// added next.
        	inflater.inflate(R.layout.row_job_timesheet_divider, tableLayout);
        }
        tableLayout.addView(newRowView);

        if (record.canEdit) {
          // record is final, so each listener keeps its own record.
          timeTextView.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
              cell.editListener.onEditTimesheetDate(cell.jobUuid, record);
            }
          });

          dateTextView.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
              cell.editListener.onEditTimesheetTime(cell.jobUuid, record);
            }
          });
        }
        // Set to false after the first record, so dividers appear only between rows.
        first = false;
      }
    }

    @Override protected boolean hasFooter() {
      return cell.editable;
    }
  }
}
