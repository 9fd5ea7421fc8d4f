/*
 * Totals crew time for the selected job on a card: active minutes, labour and travel. Each total
 * is shown with DateUtils.formatMinutes and coloured enabled or disabled depending on whether it
 * is zero. The constructor inflates the layout and calls refreshTotals, which builds a
 * StateHistory from the job, walks the crew map once and then fills the views. The labour row is
 * shown only when isLaborRatesEnabled reports the enable_labor_rates workflow as on for the job's
 * type. With no selected job, refreshTotals changes nothing and the card keeps its previous
 * values.
 */
package com.ixsatra.app.jobs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixsatra.app.R;
import com.ixsatra.app.data.Selected;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.utils.CrewMember;
import com.ixsatra.app.utils.DateUtils;
import com.ixsatra.app.utils.Entities;
import com.ixsatra.app.utils.StateHistory;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import kotlin.collections.CollectionsKt;

public final class JobOverviewCardTimes extends JobOverviewCardBase {
   public JobOverviewCardTimes(Context context, AttributeSet attrs) {
      super(context, attrs);
      this.initView(context);
   }

   /**
    * Asks Entities about the enable_labor_rates workflow for the selected job's type name. It
    * passes null as the type when no job is selected, and true as the last argument.
    */
   public final boolean isLaborRatesEnabled() {
      Entities entities = Entities.getInstance();
      Job job = Selected.selectedJob;
      String typeName;
      if (job != null) {
         typeName = job.getTypeName();
      } else {
         typeName = null;
      }

      return entities.isWorkflowEnabled(typeName, "enable_labor_rates", true);
   }

   @Override
   public CardId getCardId() {
      return CardId.CARD_TIMES;
   }

   /**
    * Sets the card view before refreshTotals, which finds every view through it.
    */
   public void initView(Context context) {
      this.setCardView(RelativeLayout.inflate(context, R.layout.job_overview_card_times, this));
      View cardView = this.getCardView();
      if (cardView != null) {
         cardView.setOnClickListener(this.getOnClickListener());
      }

      this.refreshTotals();
   }

   /**
    * Worked example: member A is a no-show and removed, member B is removed with no active
    * minutes, and member C has 30 active minutes, 45 labour and 10 travel. This gives totals of
    * 30, 45 and 10: A is skipped outright and B adds nothing.
    */
   public void refreshTotals() {
      Job job = Selected.selectedJob;
      if (job != null) {
         // The history is built once per refresh and queried for each member by user id; a null
         // answer means that member has no active minutes.
         StateHistory history = StateHistory.create(job);
         Job selectedJob = Selected.selectedJob;
         Map<String, CrewMember> crewMap;
         if (selectedJob != null) {
            crewMap = selectedJob.getCrewMap();
         } else {
            crewMap = null;
         }

         this.getColorEnabled();
         Collection<CrewMember> members;
         if (crewMap != null) {
            members = crewMap.values();
         } else {
            members = null;
         }

         // CollectionsKt.emptyList() stands in for a missing crew map so the loop never sees null.
         if (members == null) {
            members = CollectionsKt.emptyList();
         }

         long activeTotal = 0L;
         long laborTotal = 0L;
         long travelTotal = 0L;
         Iterator<CrewMember> iterator = members.iterator();

         while (iterator.hasNext()) {
            CrewMember member = iterator.next();
            // Removed no-show members are left out of all totals
            if (member.isNoShow() && member.isRemoved()) {
               continue;
            }

            Number active = history.getActiveMinutes(member.getUserId());
            if (active != null) {
               activeTotal += active.longValue();
            }
            // As on the times screen (JobTimesData.calculateTimes), a removed member without
            // active minutes adds no labour or travel.
            if (member.isRemoved() && active == null) {
               continue;
            }

            Job currentJob = Selected.selectedJob;
            // Labour comes from the member's own sum over the job's labour lines for that user.
            // With no selected job, null is passed as the lines.
            Number labor = member.sumLaborCost(currentJob != null ? currentJob.getLaborLinesForUser(member.getUserId()) : null);
            if (labor != null) {
               // longValue drops any fraction from each member's value before adding, so fractions
               // never accumulate into the total.
               laborTotal += labor.longValue();
            }

            Number travel = member.getTravelTime();
            if (travel != null) {
               travelTotal += travel.longValue();
            }
         }

         View cardView = this.getCardView();
         TextView activeView;
         if (cardView != null) {
            activeView = (TextView)cardView.findViewById(R.id.job_overview_card_times_active_view);
         } else {
            activeView = null;
         }

         if (activeView != null) {
            activeView.setText(DateUtils.formatMinutes(Long.valueOf(activeTotal)));
         }

         int color;
         // The value and its label share one colour: disabled at exactly zero, enabled otherwise.
         // The labour and travel rows repeat this rule.
         if (activeTotal == 0L) {
            color = this.getColorDisabled();
         } else {
            color = this.getColorEnabled();
         }

         cardView = this.getCardView();
         if (cardView != null) {
            TextView textView = (TextView)cardView.findViewById(R.id.job_overview_card_times_active_view);
            if (textView != null) {
               textView.setTextColor(color);
            }
         }

         cardView = this.getCardView();
         if (cardView != null) {
            TextView textView = (TextView)cardView.findViewById(R.id.job_overview_card_times_active_label);
            if (textView != null) {
               textView.setTextColor(color);
            }
         }

         // Visibility is set in both branches, so a change to the workflow setting takes effect on
         // the next refresh.
         if (this.isLaborRatesEnabled()) {
            cardView = this.getCardView();
            if (cardView != null) {
               ViewGroup group = (ViewGroup)cardView.findViewById(R.id.job_overview_card_times_labor_row);
               if (group != null) {
                  group.setVisibility(View.VISIBLE);
               }
            }

            cardView = this.getCardView();
            TextView laborView;
            if (cardView != null) {
               laborView = (TextView)cardView.findViewById(R.id.job_overview_card_times_labor_view);
            } else {
               laborView = null;
            }

            if (laborView != null) {
               laborView.setText(DateUtils.formatMinutes(Long.valueOf(laborTotal)));
            }

            int laborColor;
            if (laborTotal == 0L) {
               laborColor = this.getColorDisabled();
            } else {
               laborColor = this.getColorEnabled();
            }

            cardView = this.getCardView();
            if (cardView != null) {
               TextView textView = (TextView)cardView.findViewById(R.id.job_overview_card_times_labor_view);
               if (textView != null) {
                  textView.setTextColor(laborColor);
               }
            }

            cardView = this.getCardView();
            if (cardView != null) {
               TextView textView = (TextView)cardView.findViewById(R.id.job_overview_card_times_labor_label);
               if (textView != null) {
                  textView.setTextColor(laborColor);
               }
            }
         } else {
            cardView = this.getCardView();
            if (cardView != null) {
               ViewGroup group = (ViewGroup)cardView.findViewById(R.id.job_overview_card_times_labor_row);
               if (group != null) {
                  group.setVisibility(View.GONE);
               }
            }
         }

         cardView = this.getCardView();
         TextView travelView = null;
         if (cardView != null) {
            travelView = (TextView)cardView.findViewById(R.id.job_overview_card_times_travel_view);
         }

         if (travelView != null) {
            travelView.setText(DateUtils.formatMinutes(Long.valueOf(travelTotal)));
         }

         int travelColor;
         if (travelTotal == 0L) {
            travelColor = this.getColorDisabled();
         } else {
            travelColor = this.getColorEnabled();
         }

         cardView = this.getCardView();
         if (cardView != null) {
            TextView textView = (TextView)cardView.findViewById(R.id.job_overview_card_times_travel_view);
            if (textView != null) {
               textView.setTextColor(travelColor);
            }
         }

         cardView = this.getCardView();
         if (cardView != null) {
            TextView textView = (TextView)cardView.findViewById(R.id.job_overview_card_times_travel_label);
            if (textView != null) {
               textView.setTextColor(travelColor);
            }
         }
      }
   }
}
