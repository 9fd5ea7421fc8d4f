/*
 * Shows one time-sheet line as a row view that inflates its own layout and keeps references to its
 * child views. The constructor runs initViews, so every view field is filled before any setter is
 * called. setTimeSheetsLine stores the line and calls populate. populate writes the texts, colours
 * the job, and wires the job click area to the listener. It then fills the configurable fields,
 * either as one inflated row each in a container or in up to three fixed slots counted by
 * numConfigurableFields, so that count must be set before the line.
 */
package com.ixsatra.app.timesheets;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.ixsatra.app.R;
import com.ixsatra.app.utils.UIUtils;

import java.text.ParseException;
import java.util.Iterator;

import kotlin.jvm.internal.Intrinsics;

public final class TimeSheetsViewLine extends ConstraintLayout {
  /**
   * Number of fixed slots to show, used only when the layout has no configurable-fields container.
   * Zero or less hides all three slots, and values above 3 show all three.
   */
  private int numConfigurableFields;
  /**
   * Null until setTimeSheetsLine is called. While it is null, populate leaves every view
   * untouched.
   */
  private TimeSheets.TimeSheetsLine timeSheetsLine;

  /**
   * Read when the job area is clicked, not when populate runs, so a new listener takes effect
   * without populating again.
   */
  private TimeSheetsViewLineListener listener;
  public TextView title;
  public TextView subTitle;
  public TextView duration;
  public TextView durationSeconds;
  private TextView times;
  private TextView start;
  private TextView end;
  private LinearLayout configurableFieldsContainer;
  public TextView activity;
  public TextView job;
  private ViewGroup confField1;
  private ViewGroup confField2;
  private ViewGroup confField3;
  public View jobClickArea;

  /**
   * The getters for views that initViews requires throw Kotlin's
   * UninitializedPropertyAccessException when the field is null. Getters for optional views return
   * null as is.
   */
  public final TextView getActivity() {
    TextView view = this.activity;
    if (view == null) {
      Intrinsics.throwUninitializedPropertyAccessException("activity");
    }

    return view;
  }

  public final ViewGroup getConfField1() {
    return this.confField1;
  }

  public final ViewGroup getConfField2() {
    return this.confField2;
  }

  public final ViewGroup getConfField3() {
    return this.confField3;
  }

  public final LinearLayout getConfigurableFieldsContainer() {
    return this.configurableFieldsContainer;
  }

  public final TextView getDuration() {
    TextView view = this.duration;
    if (view == null) {
      Intrinsics.throwUninitializedPropertyAccessException("duration");
    }

    return view;
  }

  public final TextView getDurationSeconds() {
    TextView view = this.durationSeconds;
    if (view == null) {
      Intrinsics.throwUninitializedPropertyAccessException("durationSeconds");
    }

    return view;
  }

  public final TextView getEnd() {
    return this.end;
  }

  public final TextView getJob() {
    TextView view = this.job;
    if (view == null) {
      Intrinsics.throwUninitializedPropertyAccessException("job");
    }

    return view;
  }

  public final View getJobClickArea() {
    View view = this.jobClickArea;
    if (view == null) {
      Intrinsics.throwUninitializedPropertyAccessException("jobClickArea");
    }

    return view;
  }

  public final TimeSheetsViewLine.TimeSheetsViewLineListener getListener() {
    return this.listener;
  }

  public final int getNumConfigurableFields() {
    return this.numConfigurableFields;
  }

  public final TextView getStart() {
    return this.start;
  }

  public final TextView getSubTitle() {
    TextView view = this.subTitle;
    if (view == null) {
      Intrinsics.throwUninitializedPropertyAccessException("subTitle");
    }

    return view;
  }

  public final TimeSheets.TimeSheetsLine getTimeSheetsLine() {
    return this.timeSheetsLine;
  }

  public final TextView getTimes() {
    return this.times;
  }

  public final TextView getTitle() {
    TextView view = this.title;
    if (view == null) {
      Intrinsics.throwUninitializedPropertyAccessException("title");
    }

    return view;
  }

  /**
   * Setters for required views reject null through checkNotNullParameter. Setters for optional
   * views accept null, which makes populate skip that view.
   */
  public final void setActivity(TextView activity) {
    Intrinsics.checkNotNullParameter(activity, "<set-?>");
    this.activity = activity;
  }

  public final void setConfField1(ViewGroup confField1) {
    this.confField1 = confField1;
  }

  public final void setConfField2(ViewGroup confField2) {
    this.confField2 = confField2;
  }

  public final void setConfField3(ViewGroup confField3) {
    this.confField3 = confField3;
  }

  public final void setConfigurableFieldsContainer(LinearLayout configurableFieldsContainer) {
    this.configurableFieldsContainer = configurableFieldsContainer;
  }

  public final void setDuration(TextView duration) {
    Intrinsics.checkNotNullParameter(duration, "<set-?>");
    this.duration = duration;
  }

  public final void setDurationSeconds(TextView durationSeconds) {
    Intrinsics.checkNotNullParameter(durationSeconds, "<set-?>");
    this.durationSeconds = durationSeconds;
  }

  public final void setEnd(TextView end) {
    this.end = end;
  }

  public final void setJob(TextView job) {
    Intrinsics.checkNotNullParameter(job, "<set-?>");
    this.job = job;
  }

  public final void setJobClickArea(View jobClickArea) {
    Intrinsics.checkNotNullParameter(jobClickArea, "<set-?>");
    this.jobClickArea = jobClickArea;
  }

  public final void setListener(TimeSheetsViewLine.TimeSheetsViewLineListener listener) {
    this.listener = listener;
  }

  public final void setNumConfigurableFields(int numConfigurableFields) {
    this.numConfigurableFields = numConfigurableFields;
  }

  public final void setStart(TextView start) {
    this.start = start;
  }

  public final void setSubTitle(TextView subTitle) {
    Intrinsics.checkNotNullParameter(subTitle, "<set-?>");
    this.subTitle = subTitle;
  }

  /**
   * Populates at once. Passing null clears the reference, but populate then returns early, so the
   * views keep showing the previous line.
   */
  public final void setTimeSheetsLine(TimeSheets.TimeSheetsLine timeSheetsLine) throws ParseException {
    this.timeSheetsLine = timeSheetsLine;
    this.populate();
  }

  public final void setTimes(TextView times) {
    this.times = times;
  }

  public final void setTitle(TextView title) {
    Intrinsics.checkNotNullParameter(title, "<set-?>");
    this.title = title;
  }

  /**
   * Inflates the layout into this view itself. Ids whose result is passed to Intrinsics.checkNotNullExpressionValue are required.
   * The rest are optional and depend on which layout variant is inflated.
   */
  public final void initViews(Context context) {
    Intrinsics.checkNotNullParameter(context, "context");
    // With this view as root, inflate attaches the layout's children to it and returns the root,
    // so the lookups below search those children.
    View v = ViewGroup.inflate(context, R.layout.time_sheets_view_line, this);
    View titleView = v.findViewById(com.ixsatra.app.R.id.title);
    // Throws if the inflated layout lacks this id, which makes title, subtitle, duration, seconds,
    // job, activity and the job click area mandatory in every layout variant.
    Intrinsics.checkNotNullExpressionValue(titleView, "view.findViewById(R.id.title)");
    this.title = (TextView) titleView;
    View subTitleView = v.findViewById(R.id.subtitle);
    Intrinsics.checkNotNullExpressionValue(subTitleView, "view.findViewById(R.id.subtitle)");
    this.subTitle = (TextView) subTitleView;
    View durationView = v.findViewById(R.id.duration);
    Intrinsics.checkNotNullExpressionValue(durationView, "view.findViewById(R.id.duration)");
    this.duration = (TextView) durationView;
    View secondsView = v.findViewById(R.id.duration_seconds);
    Intrinsics.checkNotNullExpressionValue(secondsView, "view.findViewById(R.id.duration_seconds)");
    this.durationSeconds = (TextView) secondsView;
    // These lookups may return null when the inflated variant lacks the id, and populate checks
    // each for null before use.
    this.times = (TextView) v.findViewById(R.id.time_sheets_view_line_times);
    this.start = (TextView) v.findViewById(com.ixsatra.app.R.id.start);
    this.end = (TextView) v.findViewById(com.ixsatra.app.R.id.end);
    View jobView = v.findViewById(R.id.job);
    Intrinsics.checkNotNullExpressionValue(jobView, "view.findViewById(R.id.job)");
    this.job = (TextView) jobView;
    View activityView = v.findViewById(R.id.activity);
    Intrinsics.checkNotNullExpressionValue(activityView, "view.findViewById(R.id.activity)");
    this.activity = (TextView) activityView;
    View clickArea = v.findViewById(R.id.job_click_area);
    Intrinsics.checkNotNullExpressionValue(clickArea, "view.findViewById(R.id.job_click_area)");
    this.jobClickArea = clickArea;
    this.configurableFieldsContainer = (LinearLayout) v.findViewById(R.id.time_sheets_view_line_configurable_fields_container);
    this.confField1 = (ViewGroup) v.findViewById(R.id.time_sheets_view_line_conf_field1);
    this.confField2 = (ViewGroup) v.findViewById(R.id.time_sheets_view_line_conf_field2);
    this.confField3 = (ViewGroup) v.findViewById(R.id.time_sheets_view_line_conf_field3);
  }

  /**
   * Can be called again after the view's state changes, because each step overwrites or clears
   * what the previous call set.
   */
  public final void populate() throws ParseException {
    if (this.timeSheetsLine != null) {
      TimeSheets.TimeSheetsLine line = this.timeSheetsLine;
      TextView textView = this.title;
      if (textView == null) {
        Intrinsics.throwUninitializedPropertyAccessException("title");
      }

      textView.setText(line.getTitle());
      textView = this.subTitle;
      if (textView == null) {
        Intrinsics.throwUninitializedPropertyAccessException("subTitle");
      }

      textView.setText(line.getDescription());
      UIUtils.Companion uiUtils = UIUtils.Companion;
      TextView label = this.subTitle;
      if (label == null) {
        Intrinsics.throwUninitializedPropertyAccessException("subTitle");
      }

      // Runs after the description is set, so it acts on the new subtitle text.
      uiUtils.hideIfEmpty(label);
      label = this.duration;
      if (label == null) {
        Intrinsics.throwUninitializedPropertyAccessException("duration");
      }

      label.setText(line.getDuration());
      label = this.durationSeconds;
      if (label == null) {
        Intrinsics.throwUninitializedPropertyAccessException("durationSeconds");
      }

      label.setText(line.getSeconds());
      String text;
      // Joins start and end with a dash; for example, start "08:00" and end "12:30" give "08:00 -
      // 12:30".
      if (this.times != null) {
        StringBuilder builder = new StringBuilder();
        builder.append(line.getStartTime());
        builder.append(" - ");
        builder.append(line.getEndTime());
        text = builder.toString();
        label = this.times;
        if (label != null) {
          label.setText(text);
        }
      }

      if (this.start != null) {
        text = line.getStartTime();
        textView = this.start;
        if (textView != null) {
          textView.setText(text);
        }
      }

      if (this.end != null) {
        String endTime = line.getEndTime();
        textView = this.end;
        if (textView != null) {
          textView.setText(endTime);
        }
      }

      textView = this.job;
      if (textView == null) {
        Intrinsics.throwUninitializedPropertyAccessException("job");
      }

      textView.setText(line.getJobId());
      textView = this.job;
      if (textView == null) {
        Intrinsics.throwUninitializedPropertyAccessException("job");
      }

      uiUtils.hideIfEmpty(textView);

      int value;
      Resources resources;
      // value is 1 when the job id is empty and 0 otherwise. The branch below picks
      // timesheet_state_normal for 1 and items_header_background for 0.
      if (line.getJobId().length() == 0) {
        value = 1;
      } else {
        value = 0;
      }

      // The job text gets a different colour when there is no job id
      if (value != 0) {
        resources = this.getResources();
        Context context = this.getContext();
        Intrinsics.checkNotNullExpressionValue(context, "context");
        value = resources.getColor(R.color.timesheet_state_normal, context.getTheme());
      } else {
        resources = this.getResources();
        Context context = this.getContext();
        Intrinsics.checkNotNullExpressionValue(context, "context");
        value = resources.getColor(R.color.items_header_background, context.getTheme());
      }

      textView = this.job;
      if (textView == null) {
        Intrinsics.throwUninitializedPropertyAccessException("job");
      }

      textView.setTextColor(value);
      textView = this.activity;
      if (textView == null) {
        Intrinsics.throwUninitializedPropertyAccessException("activity");
      }

      textView.setText(line.getWorkActivityType());
      textView = this.job;
      if (textView == null) {
        Intrinsics.throwUninitializedPropertyAccessException("job");
      }

      // Decides on the job text just written from getJobId, with null or empty counting as no job.
      CharSequence jobText = textView.getText();
      if (jobText != null && jobText.length() != 0) {
        value = 0;
      } else {
        value = 1;
      }

      // value 0 means a job is present. The else branch sets the listener to null so that a reused
      // view never keeps a click handler from an earlier line that had a job.
      if (value == 0) {
        View clickArea = this.jobClickArea;
        if (clickArea == null) {
          Intrinsics.throwUninitializedPropertyAccessException("jobClickArea");
        }

        clickArea.setOnClickListener(new OnClickListener() {
          @Override
          public final void onClick(View it) {
            // The listener is looked up at click time and receives the job id of the line captured
            // when populate ran.
            TimeSheetsViewLine.TimeSheetsViewLineListener lineListener = TimeSheetsViewLine.this.getListener();
            if (lineListener != null) {
              lineListener.onJobClick(line.getJobId());
            }

          }

      });
      } else {
        View clickArea = this.jobClickArea;
        if (clickArea == null) {
          Intrinsics.throwUninitializedPropertyAccessException("jobClickArea");
        }

        clickArea.setOnClickListener(null);
      }

      // Layouts either hold a container for all fields or up to three fixed field slots
      LinearLayout container;
      StringBuilder message;
      // A container layout lists every field. Otherwise the fixed-slot branch below shows at most
      // three.
      if (this.configurableFieldsContainer != null) {
        container = this.configurableFieldsContainer;
        if (container != null) {
          // Clearing first stops repeated populate calls from appending duplicate rows.
          container.removeAllViews();
        }

        container = this.configurableFieldsContainer;
        if (container != null) {
          // The container's visibility follows whether the field list is non-empty, so an empty
          // list leaves it with no rows.
          container.setVisibility(uiUtils.toVisibility(!line.getConfigurableFields().isEmpty()));
          Iterator iterator = line.getConfigurableFields().iterator();

          while(iterator.hasNext()) {
            TimeSheets.TimeSheetsConfigurableField field = (TimeSheets.TimeSheetsConfigurableField)iterator.next();
            message = new StringBuilder();
            message.append("  -> ");
            message.append(field.getName());
            message.append(": ");
            message.append(field.getValue());
            // Writes each field's name and value to the debug log under the tag FATimeSheets.
            Log.d("FATimeSheets", message.toString());

            // Each field gets its own row inflated without a parent and then added to the
            // container in list order.
            View configurableView = View.inflate(this.getContext(), R.layout.time_sheets_configurable_field, (ViewGroup) null);
            TextView nameView = (TextView) configurableView.findViewById(R.id.name);
            // The name or value is skipped if the row layout lacks that id.
            if (nameView != null) {
              nameView.setText(field.getName());
            }
            TextView valueView = (TextView) configurableView.findViewById(R.id.value);
            if (valueView != null) {
              valueView.setText(field.getValue());
            }
            container.addView(configurableView);
          }
        }
      } else {
        // Slot n (1 to 3) is visible when numConfigurableFields is at least n, and it shows the
        // value of field n-1, or an empty string when the list is shorter. For example, with a
        // count of 2 and one field, slot 1 shows that field, slot 2 is visible but blank, and slot
        // 3 is GONE. Fields after the third are never shown.
        value = this.numConfigurableFields;
        String fieldValue;
        ViewGroup group;
        if (value > 0) {
          group = this.confField1;
          if (group != null) {
            group.setVisibility(View.VISIBLE);
          }

          group = this.confField1;
          if (group != null) {
            // A slot whose group lacks its text view id keeps its visibility change but gets no
            // text.
            TextView firstView = (TextView)group.findViewById(R.id.time_sheets_view_line_first_view);
            if (firstView != null) {
              if (line.getConfigurableFields().size() > 0) {
                fieldValue = line.getConfigurableFields().get(0).getValue();
              } else {
                fieldValue = "";
              }

              firstView.setText(fieldValue);
            }
          }
        } else {
          group = this.confField1;
          if (group != null) {
            group.setVisibility(View.GONE);
          }
        }

        if (this.numConfigurableFields > 1) {
          group = this.confField2;
          if (group != null) {
            group.setVisibility(View.VISIBLE);
          }

          group = this.confField2;
          if (group != null) {
            TextView secondView = (TextView)group.findViewById(R.id.time_sheets_view_line_second_view);
            if (secondView != null) {
              if (line.getConfigurableFields().size() > 1) {
                text = line.getConfigurableFields().get(1).getValue();
              } else {
                text = "";
              }

              secondView.setText(text);
            }
          }
        } else {
          group = this.confField2;
          if (group != null) {
            group.setVisibility(View.GONE);
          }
        }

        if (this.numConfigurableFields > 2) {
          group = this.confField3;
          if (group != null) {
            group.setVisibility(View.VISIBLE);
          }

          group = this.confField3;
          if (group != null) {
            TextView thirdView = (TextView)group.findViewById(R.id.time_sheets_view_line_third_view);
            if (thirdView != null) {
              if (line.getConfigurableFields().size() > 2) {
                fieldValue = line.getConfigurableFields().get(2).getValue();
              } else {
                fieldValue = "";
              }

              thirdView.setText(fieldValue);
            }
          }
        } else {
          group = this.confField3;
          if (group != null) {
            group.setVisibility(View.GONE);
          }
        }
      }

    }
  }

  /**
   * initViews runs here, so the required views exist before any setter or populate call.
   */
  public TimeSheetsViewLine(Context context) {
    super(context);
    this.initViews(context);
  }

  /**
   * Callback for a tap on the job area of a line whose job text is non-empty, with that line's job
   * id as the argument.
   */
  public interface TimeSheetsViewLineListener {
    void onJobClick(String jobId);
  }
}
