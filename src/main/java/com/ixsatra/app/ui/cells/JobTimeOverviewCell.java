/*
 * Summarises a job's timesheet as start, end and break values with a state icon, and links the
 * whole cell to the job's timesheet. onCellBound first puts every row back to its default
 * visibility, then shows the start value or its empty text. It shows the end and break rows only
 * when asked, each with a value or an empty placeholder, and swaps the divider background when
 * highlighted. Finally it attaches a JobTimesheetView intent carrying the job's uuid.
 */
package com.ixsatra.app.ui.cells;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixsatra.app.R;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.intents.FAINTENT;
import com.ixsatra.app.ui.foundation.cell.Cell;
import com.ixsatra.app.utils.DateUtils;

public class JobTimeOverviewCell extends Cell {

  public Job job;

  /**
   * Values are passed to DateUtils.formatMinutes for display; null means not set and shows the
   * matching empty text.
   */
  public Long startTime;
  public Long endTime;
  public Long breakTime;
  
  /**
   * A highlighted cell uses the white divider background instead of the grey one.
   */
  public boolean highlighted;
  /**
   * Without these flags, the break and end rows stay hidden whatever their values.
   */
  public boolean showBreak;
  public boolean showEnd;

  @Override public int getLayoutId() {
    return R.layout.cell_job_time_overview;
  }

  /////////////////
  //
  // VIEW
  //
  /////////////////
  public static class JobTimeHeaderCellView extends CellView<JobTimeOverviewCell> {
    
    /////////////////
    // VIEWS
    /////////////////
    private TextView startText;
    private TextView emptyStartText;
    private TextView endRow;
    private TextView endText; 
    private TextView emptyEndText; 
    private TextView breakRow; 
    private TextView breakText; 
    private TextView emptyBreakText;
    private ImageView iconView;
    private View divider;
    
    /////////////////
    // CONSTRUCTORS
    /////////////////
    public JobTimeHeaderCellView(Cell cell, Context context, ViewGroup parent) {
      super(cell, context, parent);
    }
    
    /////////////////
    // VIEW LIFECYCLE
    /////////////////
    @Override protected void onCreateViews() {
      iconView = (ImageView) findView(R.id.timeOverviewStateIcon);
      startText = (TextView) findView(R.id.startTime);
      emptyStartText = (TextView) findView(R.id.emptyStartTime);
      endRow = (TextView) findView(R.id.endTimeRow);
      endText = (TextView) findView(R.id.endTime);
      emptyEndText = (TextView) findView(R.id.emptyEndTime);
      breakRow = (TextView) findView(R.id.breakTimeRow);
      breakText = (TextView) findView(R.id.breakTime);
      emptyBreakText = (TextView) findView(R.id.emptyBreakTime);
      divider = findView(R.id.heightDummy);
    }
    
    @Override protected void onCellBound() {
        // reset
      divider.setBackgroundResource(R.drawable.square_grey_50_tall);
      // Every view is reset before the state is applied, so the result depends only on the current
      // cell's fields.
      startText.setVisibility(View.VISIBLE);
      emptyStartText.setVisibility(View.GONE);
      endRow.setVisibility(View.GONE);
      endText.setVisibility(View.GONE);
      emptyEndText.setVisibility(View.GONE);
      breakRow.setVisibility(View.GONE);
      breakText.setVisibility(View.GONE);
      emptyBreakText.setVisibility(View.GONE);
      
      // Not-started and running jobs keep the scheduled clock. A started job is tested for paused
      // before pause-held and completed, so the first true check picks the icon.
      int icon = R.drawable.clock_scheduled;
      
      if(!cell.job.isNotStarted()) {
          if(cell.job.isPaused()) {
          icon = R.drawable.clock_inactive;
        } else if(cell.job.isPauseHeld()) {
          icon = R.drawable.clock_pauseheld;
        } else if(cell.job.isCompleted()) {
          icon = R.drawable.clock_complete;
        }
      }
      
      iconView.setImageResource(icon);
      
      if(cell.startTime != null)
      	startText.setText(DateUtils.formatMinutes(cell.startTime));
      else {
        startText.setVisibility(View.GONE);
        emptyStartText.setVisibility(View.VISIBLE);
      }
      
      // Example: showEnd true with endTime null shows the end row with its empty text; showEnd
      // false hides the row even when endTime has a value.
      if(cell.showEnd) {
        endRow.setVisibility(View.VISIBLE);
        if(cell.endTime == null)
          emptyEndText.setVisibility(View.VISIBLE);
        else {
          endText.setText(DateUtils.formatMinutes(cell.endTime));
          endText.setVisibility(View.VISIBLE);
        }
      }
      
      if(cell.showBreak) {
        breakRow.setVisibility(View.VISIBLE);
        if(cell.breakTime == null)
          emptyBreakText.setVisibility(View.VISIBLE);
        else {
          breakText.setText(DateUtils.formatMinutes(cell.breakTime));
          breakText.setVisibility(View.VISIBLE);
        }
      }
      
      if(cell.highlighted)
        divider.setBackgroundResource(R.drawable.square_white_80_tall);
      
      // The intent is rebuilt on each bind, so it carries the currently bound job's uuid.
      attachIntent(new JobTimesheetView(cell.job));
    }
  }
  
  public static class JobTimesheetView extends FAINTENT {
    /**
     * The no-argument constructor creates the intent without a job uuid extra.
     */
    public JobTimesheetView() {}
    
    public JobTimesheetView(Job job) {
      // Job.uuidOf supplies the value stored under "job_uuid".
      putExtra("job_uuid", Job.uuidOf(job));
    }
  }
}
