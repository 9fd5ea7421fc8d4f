/*
 * Renders one timesheet day as a ConstraintLayout: the constructor inflates view_time_sheets_day
 * into this view and binds its children to fields, and setTimeSheetsDay stores a day and calls
 * updateViews to redraw. updateViews fills the weekday, date and working-hours labels. If the day
 * has lines, it sets the three header names from the last line that has a job id, builds one
 * TimeSheetsViewLine plus a footer per line, and fills the summary texts. If it has none, it hides
 * the summary, travel group and header and shows a single empty-state view. Job clicks from any
 * line go through one shared line listener to the day listener's onJobSelected.
 */
package com.ixsatra.app.timesheets;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;

import com.ixsatra.app.FAApplication;
import com.ixsatra.app.R;
import com.ixsatra.app.utils.UIUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * Child views live in public fields that stay null until initViews binds them. Each getter for a
 * required view throws instead of returning null, and updateViews checks each field again right
 * before it uses it.
 */
public final class TimeSheetsViewDay extends ConstraintLayout {
  /**
   * Required views, assigned by initViews from the inflated layout; updateViews and the matching
   * getters throw if any of these is still null when read.
   */
  public TextView weekDayView;
  public TextView dateView;
  public LinearLayout linesContainer;
  public ViewGroup daySummaryView;
  public TextView dayHoursView;
  public TextView workingHoursView;
  public TextView regularHoursView;
  public TextView overtimeHoursView;
  public TextView activityHoursView;
  public TextView regularHoursLabel;
  public TextView overtimeHoursLabel;
  public TextView activityHoursLabel;
  public TextView paidUnavailabilityView;
  public TextView travelTimeView;
  /**
   * Constraint Group whose visibility updateViews sets from the daily-overtime setting on each
   * redraw with lines.
   */
  public Group overtimeGroup;
  /**
   * Constraint Group made visible when the day has lines and hidden for an empty day.
   */
  public Group utAndTravelGroup;
  /**
   * Optional views: initViews stores whatever findViewById returns without a check, so a layout
   * lacking these ids leaves them null, and updateViews skips each one when it is null.
   */
  @Nullable
  private ViewGroup linesHeader;
  @Nullable
  private TextView headerField1;
  @Nullable
  private TextView headerField2;
  @Nullable
  private TextView headerField3;
  /**
   * Day currently shown; changed through setTimeSheetsDay, which redraws right away. While it is
   * null, updateViews returns without touching any view.
   */
  @Nullable
  private TimeSheets.TimeSheetsDay timeSheetsDay;
  /**
   * Receives job selections from every line of this day; when null, clicks are dropped.
   */
  @Nullable
  private TimeSheetsViewDay.TimeSheetsViewDayListener listener;
  /**
   * One instance shared by every line view that updateViews creates. It reads the day listener
   * through getListener on each click rather than when attached, so a listener set or replaced
   * later still receives clicks from lines that already exist.
   */
  private final TimeSheetsViewLine.TimeSheetsViewLineListener timeSheetsViewLineListener = new TimeSheetsViewLine.TimeSheetsViewLineListener() {
   @Override
      public void onJobClick(@NonNull String jobId) {
      Intrinsics.checkNotNullParameter(jobId, "jobId");
         TimeSheetsViewDay.TimeSheetsViewDayListener listener = getListener();
         // No day listener set: the job click is ignored and nothing else happens.
         if (listener != null) {
            listener.onJobSelected(jobId);
         }

      }
   };

   @Nullable
   public final TimeSheetsViewDayListener getListener() {
      return listener;
   }


   /**
    * Inflates and binds all child views at once, so they are in place before any day can be set.
    */
   public TimeSheetsViewDay(@NonNull Context context) {
      super(context);
      Intrinsics.checkNotNullParameter(context, "context");
      initViews(context);
   }

   /**
    * Inflates the day layout into this view and binds each child by id. The required lookups go
    * through checkNotNullExpressionValue and throw at once if an id is missing. Each call inflates
    * and attaches another copy of the layout to this view.
    */
   public final void initViews(Context context) {
      Intrinsics.checkNotNullParameter(context, "context");
      // With this as the root and attachment on, inflate adds the layout's views to this view and
      // returns this, so the lookups below search this view's own tree.
      View view = inflate(context, R.layout.view_time_sheets_day, this);
      View child = view.findViewById(R.id.week_day);
      Intrinsics.checkNotNullExpressionValue(child, "view.findViewById(R.id.week_day)");
      this.weekDayView = (TextView)child;
      child = view.findViewById(R.id.date);
      Intrinsics.checkNotNullExpressionValue(child, "view.findViewById(R.id.date)");
      this.dateView = (TextView)child;
      child = view.findViewById(R.id.lines_container);
      Intrinsics.checkNotNullExpressionValue(child, "view.findViewById(R.id.lines_container)");
      this.linesContainer = (LinearLayout)child;
      child = view.findViewById(R.id.day_summary);
      Intrinsics.checkNotNullExpressionValue(child, "view.findViewById(R.id.day_summary)");
      this.daySummaryView = (ViewGroup)child;
      child = view.findViewById(R.id.day_hours);
      Intrinsics.checkNotNullExpressionValue(child, "view.findViewById(R.id.day_hours)");
      this.dayHoursView = (TextView)child;
      child = view.findViewById(R.id.working_hours);
      Intrinsics.checkNotNullExpressionValue(child, "view.findViewById(R.id.working_hours)");
      this.workingHoursView = (TextView)child;
      child = view.findViewById(R.id.regular_hours);
      Intrinsics.checkNotNullExpressionValue(child, "view.findViewById(R.id.regular_hours)");
      this.regularHoursView = (TextView)child;
      child = view.findViewById(R.id.overtime_hours);
      Intrinsics.checkNotNullExpressionValue(child, "view.findViewById(R.id.overtime_hours)");
      this.overtimeHoursView = (TextView)child;
      child = view.findViewById(R.id.activity_hours);
      Intrinsics.checkNotNullExpressionValue(child, "view.findViewById(R.id.activity_hours)");
      this.activityHoursView = (TextView)child;
      child = view.findViewById(R.id.label_regular_hours);
      Intrinsics.checkNotNullExpressionValue(child, "view.findViewById(R.id.label_regular_hours)");
      this.regularHoursLabel = (TextView)child;
      child = view.findViewById(R.id.label_overtime_hours);
      Intrinsics.checkNotNullExpressionValue(child, "view.findViewById(R.id.label_overtime_hours)");
      this.overtimeHoursLabel = (TextView)child;
      child = view.findViewById(R.id.label_activity_hours);
      Intrinsics.checkNotNullExpressionValue(child, "view.findViewById(R.id.label_activity_hours)");
      this.activityHoursLabel = (TextView)child;
      child = view.findViewById(R.id.overtime_group);
      Intrinsics.checkNotNullExpressionValue(child, "view.findViewById(R.id.overtime_group)");
      this.overtimeGroup = (Group)child;
      child = view.findViewById(R.id.ut_travel_group);
      Intrinsics.checkNotNullExpressionValue(child, "view.findViewById(R.id.ut_travel_group)");
      this.utAndTravelGroup = (Group)child;
      child = view.findViewById(R.id.paid_unavailability);
      Intrinsics.checkNotNullExpressionValue(child, "view.findViewById(R.id.paid_unavailability)");
      this.paidUnavailabilityView = (TextView)child;
      child = view.findViewById(R.id.travel_time);
      Intrinsics.checkNotNullExpressionValue(child, "view.findViewById(R.id.travel_time)");
      this.travelTimeView = (TextView)child;
      // These four lookups have no null check, so a layout without these ids yields null fields
      // rather than an exception.
      this.linesHeader = (ViewGroup)view.findViewById(R.id.lines_header);
      this.headerField1 = (TextView)view.findViewById(R.id.header_field1);
      this.headerField2 = (TextView)view.findViewById(R.id.header_field2);
      this.headerField3 = (TextView)view.findViewById(R.id.header_field3);
   }

   /**
    * Redraws every view from timeSheetsDay and does nothing while the day is null. Any throwable,
    * including a ParseException from a date string that does not match, is rethrown unchanged
    * through sneakyThrow. Callers of this method and of setTimeSheetsDay therefore see checked
    * exceptions that neither method declares, and views after the failing step keep their old
    * content.
    */
   public final void updateViews() {
      try {
         TimeSheets.TimeSheetsDay currentDay = this.timeSheetsDay;
         if (currentDay != null) {
            // Read once; the empty check, the job-line search and the row-building loop all use
            // this same list.
            ArrayList<TimeSheets.TimeSheetsLine> lines = currentDay.getLines();
            Context context = this.getContext();
            Context safeContext;
            // Falls back to the application context when getContext returns null; this context
            // then builds every line view and footer below.
            if (context != null) {
               safeContext = context;
            } else {
               safeContext = FAApplication.getAppContext();
            }

            // One default locale drives both parsing and the weekday and date formats, so names
            // appear in the device language.
            Locale locale = Locale.getDefault();
            String dayString = currentDay.getDate();
            // Parses the day's date string with the pattern yyyy-MM-dd. If the start of the string
            // does not match, parse throws ParseException, which ends the whole redraw via the
            // catch below.
            Date safeDate = (new SimpleDateFormat("yyyy-MM-dd", locale)).parse(dayString);
            TextView textView;
            // Only a parsed date updates the weekday and date labels; without one, both keep the
            // text from the previous redraw.
            if (safeDate != null) {
               textView = this.weekDayView;
               if (textView == null) {
                  Intrinsics.throwUninitializedPropertyAccessException("weekDayView");
               }

               // Pattern E yields the locale's short weekday name. capitalize then upper-cases
               // only its first character using the same locale, so a name the locale gives in
               // lowercase starts with a capital.
               String weekDay = new SimpleDateFormat("E", locale).format(safeDate);
               Intrinsics.checkNotNullExpressionValue(weekDay, "SimpleDateFormat(\"E\", locale).format(safeDate)");
               Intrinsics.checkNotNullExpressionValue(locale, "locale");
               textView.setText(StringsKt.capitalize(weekDay, locale));
               textView = this.dateView;
               if (textView == null) {
                  Intrinsics.throwUninitializedPropertyAccessException("dateView");
               }

               // dd MMM gives a two-digit day followed by the locale's short month name.
               textView.setText((new SimpleDateFormat("dd MMM", locale)).format(safeDate));
            }

            textView = this.workingHoursView;
            if (textView == null) {
               Intrinsics.throwUninitializedPropertyAccessException("workingHoursView");
            }

            // Working hours are written whether or not the day has lines, so an empty day still
            // shows them.
            textView.setText(currentDay.getWorkingHours().getDisplayText());
            UIUtils.Companion companion = UIUtils.Companion;
            textView = this.workingHoursView;
            if (textView == null) {
               Intrinsics.throwUninitializedPropertyAccessException("workingHoursView");
            }

            // Runs after setText, so hideIfEmpty is applied to the text just written rather than
            // to the previous day's text.
            companion.hideIfEmpty(textView);
            // A day with at least one line shows the header, line rows and summary; an empty list
            // takes the else branch, which clears the container and shows the empty-state layout.
            if (!lines.isEmpty()) {
               ViewGroup summaryView = this.daySummaryView;
               if (summaryView == null) {
                  Intrinsics.throwUninitializedPropertyAccessException("daySummaryView");
               }

               summaryView.setVisibility(VISIBLE);
               Group travelGroup = this.utAndTravelGroup;
               if (travelGroup == null) {
                  Intrinsics.throwUninitializedPropertyAccessException("utAndTravelGroup");
               }

               travelGroup.setVisibility(VISIBLE);
               ViewGroup header = this.linesHeader;
               if (header != null) {
                  header.setVisibility(VISIBLE);
               }

               // the last line that has a job id decides the header fields
               TimeSheets.TimeSheetsLine jobLine = null;
               // The loop never breaks, so each later qualifying line replaces an earlier one. A
               // null or zero-length job id is skipped. Example: lines A with job id "1", B with
               // none, C with "7" choose C; if no line has a job id, jobLine stays null.
               for (TimeSheets.TimeSheetsLine line : lines) {
                  CharSequence jobId = line.getJobId();
                  if (jobId != null && jobId.length() != 0) {
                     jobLine = line;
                  }
               }

               // The count is the chosen job line's field count, or 0 when no line has a job id.
               // Every line view built below receives this same count, whatever its own fields
               // are.
               ArrayList<TimeSheets.TimeSheetsConfigurableField> configurableFields = jobLine != null ? jobLine.getConfigurableFields() : null;
               int numConfigurableFields = configurableFields != null ? configurableFields.size() : 0;
               // With no job line, all three header fields are left exactly as the previous redraw
               // set them, neither hidden nor renamed.
               if (jobLine != null) {
                  // Header field i (1 to 3) is shown with the name of configurable field i-1 when
                  // the list has more than i-1 entries, and hidden otherwise. Example: two fields
                  // show headers 1 and 2 and hide header 3; a fourth or later field gets no
                  // header.
                  if (jobLine.getConfigurableFields().size() > 0) {
                     textView = this.headerField1;
                     if (textView != null) {
                        textView.setVisibility(VISIBLE);
                     }

                     textView = this.headerField1;
                     if (textView != null) {
                        textView.setText(jobLine.getConfigurableFields().get(0).getName());
                     }
                  } else {
                     textView = this.headerField1;
                     if (textView != null) {
                        textView.setVisibility(GONE);
                     }
                  }

                  if (jobLine.getConfigurableFields().size() > 1) {
                     textView = this.headerField2;
                     if (textView != null) {
                        textView.setVisibility(VISIBLE);
                     }

                     textView = this.headerField2;
                     if (textView != null) {
                        textView.setText(jobLine.getConfigurableFields().get(1).getName());
                     }
                  } else {
                     textView = this.headerField2;
                     if (textView != null) {
                        textView.setVisibility(GONE);
                     }
                  }

                  if (jobLine.getConfigurableFields().size() > 2) {
                     textView = this.headerField3;
                     if (textView != null) {
                        textView.setVisibility(VISIBLE);
                     }

                     textView = this.headerField3;
                     if (textView != null) {
                        textView.setText(jobLine.getConfigurableFields().get(2).getName());
                     }
                  } else {
                     textView = this.headerField3;
                     if (textView != null) {
                        textView.setVisibility(GONE);
                     }
                  }
               }

               // Clears the container, then appends one line view and then one footer per line, in
               // list order.
               getLinesContainer().removeAllViews();
               // Each pass creates a fresh TimeSheetsViewLine, so a redraw replaces the earlier
               // line views, which were removed with removeAllViews just above.
               for (TimeSheets.TimeSheetsLine line : lines) {
                  Intrinsics.checkNotNullExpressionValue(safeContext, "safeContext");
                  TimeSheetsViewLine lineView = new TimeSheetsViewLine(safeContext);
                  // The field count is set and the view is attached to the container before
                  // setTimeSheetsLine binds the line's data.
                  lineView.setNumConfigurableFields(numConfigurableFields);
                  LinearLayout container = this.linesContainer;
                  if (container == null) {
                     Intrinsics.throwUninitializedPropertyAccessException("linesContainer");
                  }

                  container.addView(lineView);
                  lineView.setTimeSheetsLine(line);
                  container = this.linesContainer;
                  if (container == null) {
                     Intrinsics.throwUninitializedPropertyAccessException("linesContainer");
                  }

                  // With the container as root, inflate attaches the footer right after the line
                  // view just added. The container thus alternates line, footer, line, footer:
                  // three lines give six children.
                  inflate(safeContext, R.layout.view_time_sheets_line_footer, container);
                  // Attached after the line is bound; every line gets the same shared instance, so
                  // clicks from all rows reach the same day listener.
                  lineView.setListener(this.timeSheetsViewLineListener);
               }

               // Summary texts are filled only on this branch; for an empty day they stay hidden
               // inside daySummaryView with their old text.
               TimeSheets.TimeSheetsSummary summary = currentDay.getSummary();
               TextView summaryText = this.regularHoursView;
               if (summaryText == null) {
                  Intrinsics.throwUninitializedPropertyAccessException("regularHoursView");
               }

               summaryText.setText(summary.getRegularHours());
               summaryText = this.overtimeHoursView;
               if (summaryText == null) {
                  Intrinsics.throwUninitializedPropertyAccessException("overtimeHoursView");
               }

               summaryText.setText(summary.getOvertime());
               summaryText = this.activityHoursView;
               if (summaryText == null) {
                  Intrinsics.throwUninitializedPropertyAccessException("activityHoursView");
               }

               summaryText.setText(summary.getActivityHours());
               summaryText = this.dayHoursView;
               if (summaryText == null) {
                  Intrinsics.throwUninitializedPropertyAccessException("dayHoursView");
               }

               summaryText.setText(summary.getActivityHours());
               summaryText = this.paidUnavailabilityView;
               if (summaryText == null) {
                  Intrinsics.throwUninitializedPropertyAccessException("paidUnavailabilityView");
               }

               summaryText.setText(summary.getPaidUnavailableTime());
               summaryText = this.travelTimeView;
               if (summaryText == null) {
                  Intrinsics.throwUninitializedPropertyAccessException("travelTimeView");
               }

               summaryText.setText(summary.getTravelTime());
               Group overtime = this.overtimeGroup;
               if (overtime == null) {
                  Intrinsics.throwUninitializedPropertyAccessException("overtimeGroup");
               }

               // Visibility comes from TimeSheetsSettings.usesDailyOvertime() through
               // UIUtils.toVisibility, read again on every redraw that has lines, so a setting
               // change shows up at the next updateViews.
               overtime.setVisibility(UIUtils.Companion.toVisibility(TimeSheetsSettings.INSTANCE.usesDailyOvertime()));
            } else {
               // Empty day: the summary, travel group and lines header are hidden, and the
               // container is cleared and left holding one empty-state view.
               ViewGroup summaryView = this.daySummaryView;
               if (summaryView == null) {
                  Intrinsics.throwUninitializedPropertyAccessException("daySummaryView");
               }

               summaryView.setVisibility(View.GONE);
               Group travelGroup = this.utAndTravelGroup;
               if (travelGroup == null) {
                  Intrinsics.throwUninitializedPropertyAccessException("utAndTravelGroup");
               }

               travelGroup.setVisibility(View.GONE);
               ViewGroup header = this.linesHeader;
               if (header != null) {
                  header.setVisibility(View.GONE);
               }

               LinearLayout container = this.linesContainer;
               if (container == null) {
                  Intrinsics.throwUninitializedPropertyAccessException("linesContainer");
               }

               container.removeAllViews();
               container = this.linesContainer;
               if (container == null) {
                  Intrinsics.throwUninitializedPropertyAccessException("linesContainer");
               }

               // Inflated with a null root, so inflate does not attach it; addView then attaches
               // it with the container's default layout parameters. This uses getContext directly
               // rather than safeContext.
               container.addView(inflate(this.getContext(), R.layout.view_time_sheets_day_empty, (ViewGroup)null));
            }
         }
      } catch (Throwable thrown) {
         // sneakyThrow always throws the original throwable; the throw keyword only tells the
         // compiler that this path ends here.
         throw sneakyThrow(thrown);
      }

   }

   /**
    * Getters for required views throw UninitializedPropertyAccessException while the field is
    * null, so callers never receive null from them.
    */
   @NonNull
   public final TextView getActivityHoursLabel() {
      TextView label = this.activityHoursLabel;
      if (label == null) {
         Intrinsics.throwUninitializedPropertyAccessException("activityHoursLabel");
      }

      return label;
   }

   @NonNull
   public final TextView getActivityHoursView() {
      TextView view = this.activityHoursView;
      if (view == null) {
         Intrinsics.throwUninitializedPropertyAccessException("activityHoursView");
      }

      return view;
   }

   @NonNull
   public final TextView getDateView() {
      TextView view = this.dateView;
      if (view == null) {
         Intrinsics.throwUninitializedPropertyAccessException("dateView");
      }

      return view;
   }

   @NonNull
   public final TextView getDayHoursView() {
      TextView view = this.dayHoursView;
      if (view == null) {
         Intrinsics.throwUninitializedPropertyAccessException("dayHoursView");
      }

      return view;
   }

   @NonNull
   public final ViewGroup getDaySummaryView() {
      ViewGroup view = this.daySummaryView;
      if (view == null) {
         Intrinsics.throwUninitializedPropertyAccessException("daySummaryView");
      }

      return view;
   }

   /**
    * Returns null when the layout lacks this id or a setter stored null.
    */
   @Nullable
   public final TextView getHeaderField1() {
      return this.headerField1;
   }

   @Nullable
   public final TextView getHeaderField2() {
      return this.headerField2;
   }

   @Nullable
   public final TextView getHeaderField3() {
      return this.headerField3;
   }

   /**
    * Used by updateViews to clear the container before rebuilding the rows; throws if initViews
    * has not bound it.
    */
   @NonNull
   public final LinearLayout getLinesContainer() {
      LinearLayout container = this.linesContainer;
      if (container == null) {
         Intrinsics.throwUninitializedPropertyAccessException("linesContainer");
      }

      return container;
   }

   /**
    * Null when the layout has no lines_header; updateViews then skips showing or hiding it.
    */
   @Nullable
   public final ViewGroup getLinesHeader() {
      return this.linesHeader;
   }

   @NonNull
   public final Group getOvertimeGroup() {
      Group group = this.overtimeGroup;
      if (group == null) {
         Intrinsics.throwUninitializedPropertyAccessException("overtimeGroup");
      }

      return group;
   }

   @NonNull
   public final TextView getOvertimeHoursLabel() {
      TextView label = this.overtimeHoursLabel;
      if (label == null) {
         Intrinsics.throwUninitializedPropertyAccessException("overtimeHoursLabel");
      }

      return label;
   }

   @NonNull
   public final TextView getOvertimeHoursView() {
      TextView view = this.overtimeHoursView;
      if (view == null) {
         Intrinsics.throwUninitializedPropertyAccessException("overtimeHoursView");
      }

      return view;
   }

   @NonNull
   public final TextView getPaidUnavailabilityView() {
      TextView view = this.paidUnavailabilityView;
      if (view == null) {
         Intrinsics.throwUninitializedPropertyAccessException("paidUnavailabilityView");
      }

      return view;
   }

   @NonNull
   public final TextView getRegularHoursLabel() {
      TextView label = this.regularHoursLabel;
      if (label == null) {
         Intrinsics.throwUninitializedPropertyAccessException("regularHoursLabel");
      }

      return label;
   }

   @NonNull
   public final TextView getRegularHoursView() {
      TextView view = this.regularHoursView;
      if (view == null) {
         Intrinsics.throwUninitializedPropertyAccessException("regularHoursView");
      }

      return view;
   }

   /**
    * Returns the day last passed to setTimeSheetsDay, or null if none has been set.
    */
   @Nullable
   public final TimeSheets.TimeSheetsDay getTimeSheetsDay() {
      return this.timeSheetsDay;
   }

   /**
    * Returns the same instance that updateViews attaches to every line view.
    */
   @NonNull
   public final TimeSheetsViewLine.TimeSheetsViewLineListener getTimeSheetsViewLineListener() {
      return this.timeSheetsViewLineListener;
   }

   @NonNull
   public final TextView getTravelTimeView() {
      TextView view = this.travelTimeView;
      if (view == null) {
         Intrinsics.throwUninitializedPropertyAccessException("travelTimeView");
      }

      return view;
   }

   @NonNull
   public final Group getUtAndTravelGroup() {
      Group group = this.utAndTravelGroup;
      if (group == null) {
         Intrinsics.throwUninitializedPropertyAccessException("utAndTravelGroup");
      }

      return group;
   }

   @NonNull
   public final TextView getWeekDayView() {
      TextView view = this.weekDayView;
      if (view == null) {
         Intrinsics.throwUninitializedPropertyAccessException("weekDayView");
      }

      return view;
   }

   @NonNull
   public final TextView getWorkingHoursView() {
      TextView view = this.workingHoursView;
      if (view == null) {
         Intrinsics.throwUninitializedPropertyAccessException("workingHoursView");
      }

      return view;
   }

   /**
    * Setters only replace the stored reference. They neither move views within the hierarchy nor
    * redraw, so a replaced view is used only from the next updateViews on.
    */
   public final void setActivityHoursLabel(@NonNull TextView value) {
      Intrinsics.checkNotNullParameter(value, "<set-?>");
      this.activityHoursLabel = value;
   }

   public final void setActivityHoursView(@NonNull TextView value) {
      Intrinsics.checkNotNullParameter(value, "<set-?>");
      this.activityHoursView = value;
   }

   public final void setDateView(@NonNull TextView value) {
      Intrinsics.checkNotNullParameter(value, "<set-?>");
      this.dateView = value;
   }

   public final void setDayHoursView(@NonNull TextView value) {
      Intrinsics.checkNotNullParameter(value, "<set-?>");
      this.dayHoursView = value;
   }

   public final void setDaySummaryView(@NonNull ViewGroup value) {
      Intrinsics.checkNotNullParameter(value, "<set-?>");
      this.daySummaryView = value;
   }

   /**
    * Accepts null, which makes updateViews skip this header field on later redraws.
    */
   public final void setHeaderField1(@Nullable TextView value) {
      this.headerField1 = value;
   }

   public final void setHeaderField2(@Nullable TextView value) {
      this.headerField2 = value;
   }

   public final void setHeaderField3(@Nullable TextView value) {
      this.headerField3 = value;
   }

   public final void setLinesContainer(@NonNull LinearLayout value) {
      Intrinsics.checkNotNullParameter(value, "<set-?>");
      this.linesContainer = value;
   }

   /**
    * Null makes updateViews skip showing or hiding the lines header.
    */
   public final void setLinesHeader(@Nullable ViewGroup value) {
      this.linesHeader = value;
   }

   /**
    * Also takes effect for line views already built, because the shared line listener reads this
    * field on each click.
    */
   public final void setListener(@Nullable TimeSheetsViewDay.TimeSheetsViewDayListener value) {
      this.listener = value;
   }

   public final void setOvertimeGroup(@NonNull Group value) {
      Intrinsics.checkNotNullParameter(value, "<set-?>");
      this.overtimeGroup = value;
   }

   public final void setOvertimeHoursLabel(@NonNull TextView value) {
      Intrinsics.checkNotNullParameter(value, "<set-?>");
      this.overtimeHoursLabel = value;
   }

   public final void setOvertimeHoursView(@NonNull TextView value) {
      Intrinsics.checkNotNullParameter(value, "<set-?>");
      this.overtimeHoursView = value;
   }

   public final void setPaidUnavailabilityView(@NonNull TextView value) {
      Intrinsics.checkNotNullParameter(value, "<set-?>");
      this.paidUnavailabilityView = value;
   }

   public final void setRegularHoursLabel(@NonNull TextView value) {
      Intrinsics.checkNotNullParameter(value, "<set-?>");
      this.regularHoursLabel = value;
   }

   public final void setRegularHoursView(@NonNull TextView value) {
      Intrinsics.checkNotNullParameter(value, "<set-?>");
      this.regularHoursView = value;
   }

   /**
    * Storing a day always triggers a full redraw. Storing null skips the redraw work, so the
    * previous day's content stays on screen.
    */
   public final void setTimeSheetsDay(@Nullable TimeSheets.TimeSheetsDay value) {
      this.timeSheetsDay = value;
      this.updateViews();
   }

   public final void setTravelTimeView(@NonNull TextView value) {
      Intrinsics.checkNotNullParameter(value, "<set-?>");
      this.travelTimeView = value;
   }

   public final void setUtAndTravelGroup(@NonNull Group value) {
      Intrinsics.checkNotNullParameter(value, "<set-?>");
      this.utAndTravelGroup = value;
   }

   public final void setWeekDayView(@NonNull TextView value) {
      Intrinsics.checkNotNullParameter(value, "<set-?>");
      this.weekDayView = value;
   }

   public final void setWorkingHoursView(@NonNull TextView value) {
      Intrinsics.checkNotNullParameter(value, "<set-?>");
      this.workingHoursView = value;
   }

   // rethrows checked exceptions (such as ParseException) without declaring them
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The cast to T is unchecked and erased at runtime, so the original throwable is thrown as
      // is; the declared RuntimeException return value is never produced.
      throw (T) thrown;
   }

   /**
    * Called with the job id of the line that was clicked; the shared line listener checks the id
    * for null before forwarding it.
    */
   public interface TimeSheetsViewDayListener {
      void onJobSelected(@NonNull String jobId);
   }
}
