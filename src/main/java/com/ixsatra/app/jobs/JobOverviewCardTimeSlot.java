/*
 * Shows the selected time slot's position, its date, and its start time, end time and length on a
 * card. The constructor inflates the layout and fills it through refreshTimeSlot. That method
 * reads the shared Selected.selectedTimeSlot afresh for each field and skips any field whose view
 * or value is missing.
 */
package com.ixsatra.app.jobs;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixsatra.app.data.Selected;
import com.ixsatra.app.data.models.TimeSlot;
import com.ixsatra.app.utils.DateUtils;
import com.ixsatra.app.R;

import java.util.Arrays;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import kotlin.text.StringsKt;
import hirondelle.date4j.DateTime;

public final class JobOverviewCardTimeSlot extends JobOverviewCardBase {
   public JobOverviewCardTimeSlot(Context context, AttributeSet attrs) {
      super(context, attrs);
      this.initView(context);
   }

   @Override
   public CardId getCardId() {
      return CardId.CARD_TIME_SLOT;
   }

   /**
    * Sets the card view before refreshTimeSlot, which finds all of its views through it.
    */
   public void initView(Context context) {
      this.setCardView(RelativeLayout.inflate(context, R.layout.job_overview_card_time_slot, this));
      View cardView = this.getCardView();
      if (cardView != null) {
         cardView.setOnClickListener(this.getOnClickListener());
      }

      this.refreshTimeSlot();
   }

   public void refreshTimeSlot() {
      View cardView = this.getCardView();
      TextView positionView;
      if (cardView != null) {
         positionView = (TextView)cardView.findViewById(R.id.job_overview_card_time_slot_position_view);
      } else {
         positionView = null;
      }

      if (positionView != null) {
         Context context = this.getContext();
         Resources resources;
         String format;
         if (context != null && (resources = context.getResources()) != null) {
            format = resources.getString(R.string.job_overview_time_slot_format);
         } else {
            format = null;
         }

         if (format != null) {
            // The arguments are the slot's position, then its timeslotInJob value. With no slot
            // selected, both are null and are still passed to the format.
            Object[] args = new Object[2];
            TimeSlot timeSlot = Selected.selectedTimeSlot;
            args[0] = timeSlot != null ? Integer.valueOf(timeSlot.getTimeslotPosition()) : null;
            timeSlot = Selected.selectedTimeSlot;
            args[1] = timeSlot != null ? Integer.valueOf(timeSlot.getTimeslotInJob()) : null;
            String text = String.format(format, Arrays.copyOf(args, 2));
            positionView.setText(text);
         }
      }

      cardView = this.getCardView();
      TextView dateView;
      if (cardView != null) {
         dateView = (TextView)cardView.findViewById(R.id.job_overview_card_time_slot_date_view);
      } else {
         dateView = null;
      }

      if (dateView != null) {
         TimeSlot timeSlot = Selected.selectedTimeSlot;
         Long start;
         if (timeSlot != null) {
            start = timeSlot.getStartDatetime();
         } else {
            start = null;
         }

         // With no start time, the date view keeps whatever text it already had.
         if (start != null) {
            // Times are stored in seconds
            DateTime dateTime = DateTime.forInstant(start * 1000, TimeZone.getDefault());
            String dayAndDate = DateUtils.formatDateTimeOrder(this.getContext(), dateTime, DateUtils.DateTimeOrder.WEEKDAY_DATE);
            // capitalize upper-cases only the first character of the formatted weekday-and-date
            // text.
            dateView.setText(StringsKt.capitalize(dayAndDate));
         }
      }

      cardView = this.getCardView();
      TextView timeView;
      if (cardView != null) {
         timeView = (TextView)cardView.findViewById(R.id.time);
      } else {
         timeView = null;
      }

      if (timeView != null) {
         // Builds the line from up to three parts, each added only when present: the start time
         // and a space, then a dash, the end time and a space, then two tabs and the length. A
         // missing start leaves the line beginning with the dash, and a slot with no duration ends
         // in a space.
         StringBuilder builder = new StringBuilder();
         TimeSlot timeSlot = Selected.selectedTimeSlot;
         Long start;
         if (timeSlot != null) {
            start = timeSlot.getStartDatetime();
         } else {
            start = null;
         }

         if (start != null) {
            DateTime dateTime = DateTime.forInstant(start * 1000, TimeZone.getDefault());
            builder.append(DateUtils.formatDateTimeOrder(this.getContext(), dateTime, DateUtils.DateTimeOrder.TIME));
            builder.append(" ");
         }

         timeSlot = Selected.selectedTimeSlot;
         Long end;
         if (timeSlot != null) {
            end = timeSlot.getEndDatetime();
         } else {
            end = null;
         }

         if (end != null) {
            DateTime dateTime = DateTime.forInstant(end * 1000, TimeZone.getDefault());
            String endTime = DateUtils.formatDateTimeOrder(this.getContext(), dateTime, DateUtils.DateTimeOrder.TIME);
            builder.append("- ");
            builder.append(endTime);
            builder.append(" ");
         }

         timeSlot = Selected.selectedTimeSlot;
         Integer duration = null;
         if (timeSlot != null) {
            duration = timeSlot.getDuration();
         }

         if (duration != null) {
            // Duration is stored in seconds
            Locale locale = Locale.getDefault();
            Object[] args = new Object[2];
            TimeUnit unit = TimeUnit.MILLISECONDS;
            // Seconds times 1000 gives milliseconds, computed in long arithmetic. For example,
            // 5400 seconds is 5,400,000 ms, which is 1 hour and 90 minutes; 90 % 60 leaves 30, so
            // the text is 1h 30m. 7500 seconds gives 2h 05m because of %02d.
            args[0] = unit.toHours((long)duration.intValue() * 1000L);
            args[1] = unit.toMinutes(duration.intValue() * 1000L) % 60;
            String durationText = String.format(locale, "%dh %02dm", Arrays.copyOf(args, 2));
            builder.append("\t\t");
            builder.append(durationText);
         }

         // Always set, so when no part is present the view is cleared to an empty string.
         timeView.setText(builder.toString());
      }
   }
}
