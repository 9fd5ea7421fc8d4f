/*
 * Summarises the crew of Selected.selectedJob: a plural title with the crew size, an assignee
 * line, and counts of members travelling, pending, started, paused and done. Each count has a
 * colour and an icon that switch to an active variant when the count is above zero. inflateCard
 * inflates lo_jo_crew, attaches the base click listener to the inner crew group and renders once
 * through updateCrew. updateCrew reads the job and FAApplication settings at call time and hides
 * the crew group when there is no active crew. Otherwise it marks the status column whose top bar
 * matches the current user's crew member rate.
 */
package com.ixsatra.app.jobs;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixsatra.app.FAApplication;
import com.ixsatra.app.R;
import com.ixsatra.app.data.Selected;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.data.models.User;
import com.ixsatra.app.utils.CrewMember;
import com.ixsatra.app.utils.FAWorkflowPermissions;
import com.ixsatra.app.utils.Settings;
import com.ixsatra.app.utils.UIUtils;

import java.util.List;

public final class JobOverviewCardCrew extends JobOverviewCardBase {

    public JobOverviewCardCrew(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateCard(context);
    }

    @Override
    public final CardId getCardId() {
        return CardId.CARD_CREW;
    }

    public void inflateCard(Context context) {
        this.setCardView(RelativeLayout.inflate(context, R.layout.lo_jo_crew, this));
        View cv = this.getCardView();
        if (cv != null) {
            // Only the inner crew group is clickable, not the whole card, so clicks go nowhere
            // while that group is hidden for an empty crew.
            ViewGroup crewInner = cv.findViewById(R.id.jo_crew_inner);
            if (crewInner != null) {
                crewInner.setOnClickListener(this.getOnClickListener());
            }
        }
        this.updateCrew();
    }

    /**
     * Update the crew card's view with the job's crew information.
     */
    public void updateCrew() {
        Job crewJob = Selected.selectedJob;
        List<CrewMember> allCrew = crewJob != null ? crewJob.getActiveCrew() : null;
        Settings settings = FAApplication.getSettings();

        // No job, a null list or an empty list all hide the inner group and return early, leaving
        // the counters and icons as the last update set them.
        if (allCrew == null || allCrew.isEmpty()) {
            View cv = this.getCardView();
            if (cv != null) {
                ViewGroup vg = cv.findViewById(R.id.jo_crew_inner);
                if (vg != null) {
                    vg.setVisibility(GONE);
                }
            }
            return;
        }

        TextView tv;
        View cv = this.getCardView();
        tv = null;
        if (cv != null) {
            ViewGroup inner = cv.findViewById(R.id.jo_crew_inner);
            if (inner != null) {
                // The group is shown again because an earlier update with no crew may have hidden
                // it.
                inner.setVisibility(VISIBLE);
            }
            tv = cv.findViewById(R.id.jo_crew_title);
        }
        if (tv != null) {
            // The crew size both selects the plural form and fills the format; for example, 3
            // members gives the plural title with 3.
            tv.setText(this.getResources().getQuantityString(R.plurals.crew_members_list_title, allCrew.size(), allCrew.size()));
        }

        cv = this.getCardView();
        tv = null;
        if (cv != null) {
            tv = cv.findViewById(R.id.jo_crew_assignee);
        }
        if (tv != null) {
            User assignee = null;
            Job assigneeJob = Selected.selectedJob;
            if (assigneeJob != null) {
                assignee = assigneeJob.getAssignee();
            }

            Job j = Selected.selectedJob;
            // The assignee's user name is used only when the job has an assignee and is locked for
            // the current user. Otherwise the real name from settings is used, and when that is
            // null the assignee_title string. For example, an unlocked job with an assignee shows
            // the settings' real name.
            String assigneeText = (assignee != null && j != null && j.isLockedForCurrentUser()) ? assignee.getUserName() : (settings != null ? settings.getRealName() : null) != null ? settings.getRealName() : this.getContext().getString(R.string.assignee_title);

            tv.setText(assigneeText);
        }

        Job rateJob = Selected.selectedJob;
        // The rate is looked up for the current user, identified by uuid or mobile. It is null
        // when no job is selected, and then every top bar below is hidden.
        Integer crewMemberRate = rateJob != null ? rateJob.getCrewMemberRate(settings.getUserUuidOrMobile(), true) : null;

        // Counts of zero use this neutral colour instead of their status colour.
        int defaultColor = this.getResources().getColor(R.color.TabBtn_UnselectedText);

        Resources.Theme theme = null;
        Context context = this.getContext();
        if (context != null) {
            theme = context.getTheme();
        }
        // The view's context theme is preferred; the application theme is the fallback for loading
        // the drawables below.
        if (theme == null) {
            Context appCtx = FAApplication.getAppContext();
            theme = appCtx.getTheme();
        }

        int numActiveCrew = 0;
        int numPending = 0;
        int numStarted = 0;
        int numPaused = 0;
        int numDone = 0;

        // Each status check is made on its own, so one member may add to several counters or to
        // none, and the five sums need not add up to the crew size.
        for (CrewMember cm : allCrew) {
            numActiveCrew += cm.isInTransit() ? 1 : 0;
            numPending    += cm.isScheduled() ? 1 : 0;
            numStarted    += cm.isStarted() ? 1 : 0;
            numPaused     += cm.isPaused() ? 1 : 0;
            numDone       += cm.isDone() ? 1 : 0;
        }

        // The travelling column appears only when travel time is enabled for the job. Otherwise
        // the whole grid is hidden, and its count, colour and icon are not updated.
        if (FAWorkflowPermissions.isTravelTimeEnabled(Selected.selectedJob)) {
            cv = this.getCardView();
            if (cv != null) {
                ViewGroup vg = cv.findViewById(R.id.jo_crew_active_grid);
                if (vg != null) {
                    vg.setVisibility(VISIBLE);
                }
            }
            cv = this.getCardView();
            if (cv != null) {
                View v = cv.findViewById(R.id.jo_crew_active_top_bar);
                if (v != null) {
                    // Each status top bar is tied to one rate value: 16 here, then 1, 2, 3 and 4
                    // for the later columns. For a given rate, at most one of the bars set in this
                    // call is visible.
                    v.setVisibility(UIUtils.Companion.toVisibility(crewMemberRate != null && crewMemberRate == 16));
                }
            }

            cv = this.getCardView();
            if (cv != null) {
                tv = cv.findViewById(R.id.jo_crew_active_text);
                if (tv != null) {
                    tv.setText(String.valueOf(numActiveCrew));
                }
            }

            // For example, 0 travelling members gives the neutral colour and the plain travel
            // icon, while 2 gives the in-transit colour and the active icon.
            int activeNumColor = numActiveCrew == 0 ? defaultColor : this.getResources().getColor(R.color.CrewUserStatus_InTransit);

            cv = this.getCardView();
            if (cv != null) {
                tv = cv.findViewById(R.id.jo_crew_active_text);
                if (tv != null) {
                    tv.setTextColor(activeNumColor);
                }
            }

            int activeImageSRC = numActiveCrew == 0 ? R.drawable.ic_travel_btn : R.drawable.ic_travel_btn_active;

            cv = this.getCardView();
            if (cv != null) {
                ImageView iv = cv.findViewById(R.id.jo_crew_active_icon);
                if (iv != null) {
                    // The drawable is loaded with the theme resolved above, so any themed
                    // attributes in it resolve against that theme.
                    iv.setImageDrawable(this.getResources().getDrawable(activeImageSRC, theme));
                }
            }
        } else {
            cv = this.getCardView();
            if (cv != null) {
                ViewGroup vg = cv.findViewById(R.id.jo_crew_active_grid);
                if (vg != null) {
                    vg.setVisibility(GONE);
                }
            }
        }

        // Pending, started, paused and done repeat the travelling column's pattern: the top bar
        // from the rate, then the count text, then a colour and an icon chosen by whether the
        // count is zero. These columns are updated whether or not travel time is enabled.
        cv = this.getCardView();
        if (cv != null) {
            View v = cv.findViewById(R.id.jo_crew_pending_top_bar);
            if (v != null) {
                v.setVisibility(UIUtils.Companion.toVisibility(crewMemberRate != null && crewMemberRate == 1));
            }
        }
        cv = this.getCardView();
        tv = null;
        if (cv != null) {
            tv = cv.findViewById(R.id.jo_crew_pending_text);
        }
        if (tv != null) {
            tv.setText(String.valueOf(numPending));
        }

        int pendingNumColor = numPending == 0 ? defaultColor : this.getResources().getColor(R.color.CrewUserStatus_Pending);

        cv = this.getCardView();
        if (cv != null) {
            tv = cv.findViewById(R.id.jo_crew_pending_text);
            if (tv != null) {
                tv.setTextColor(pendingNumColor);
            }
        }

        // With no pending members the plain icon is used; any pending member switches to the
        // active icon.
        int pendingImageSRC = numPending == 0 ? R.drawable.ic_travel_pending_btn : R.drawable.ic_travel_pending_btn_active;

        cv = this.getCardView();
        if (cv != null) {
            ImageView iv = cv.findViewById(R.id.jo_crew_pending_icon);
            if (iv != null) {
                iv.setImageDrawable(this.getResources().getDrawable(pendingImageSRC, theme));
            }
        }

        cv = this.getCardView();
        if (cv != null) {
            View v = cv.findViewById(R.id.jo_crew_started_top_bar);
            if (v != null) {
                v.setVisibility(UIUtils.Companion.toVisibility(crewMemberRate != null && crewMemberRate == 2));
            }
        }
        cv = this.getCardView();
        tv = null;
        if (cv != null) {
            tv = cv.findViewById(R.id.jo_crew_started_text);
        }
        if (tv != null) {
            tv.setText(String.valueOf(numStarted));
        }

        int startedNumColor = numStarted == 0 ? defaultColor : this.getResources().getColor(R.color.CrewUserStatus_Traveling);

        cv = this.getCardView();
        if (cv != null) {
            tv = cv.findViewById(R.id.jo_crew_started_text);
            if (tv != null) {
                tv.setTextColor(startedNumColor);
            }
        }

        // The started column's icon pair switches from plain to active as soon as one member has
        // started.
        int startedImageSRC = numStarted == 0 ? R.drawable.ic_job_notstarted_btn : R.drawable.ic_job_notstarted_btn_active;

        cv = this.getCardView();
        if (cv != null) {
            ImageView iv = cv.findViewById(R.id.jo_crew_started_icon);
            if (iv != null) {
                iv.setImageDrawable(this.getResources().getDrawable(startedImageSRC, theme));
            }
        }

        cv = this.getCardView();
        if (cv != null) {
            View v = cv.findViewById(R.id.jo_crew_paused_top_bar);
            if (v != null) {
                v.setVisibility(UIUtils.Companion.toVisibility(crewMemberRate != null && crewMemberRate == 3));
            }
        }
        cv = this.getCardView();
        tv = null;
        if (cv != null) {
            tv = cv.findViewById(R.id.jo_crew_paused_text);
        }
        if (tv != null) {
            tv.setText(String.valueOf(numPaused));
        }

        int pausedNumColor = numPaused == 0 ? defaultColor : this.getResources().getColor(R.color.CrewUserStatus_Paused);

        cv = this.getCardView();
        if (cv != null) {
            tv = cv.findViewById(R.id.jo_crew_paused_text);
            if (tv != null) {
                tv.setTextColor(pausedNumColor);
            }
        }

        // The paused column behaves the same way: 0 paused gives the neutral colour and plain
        // icon, and 1 or more gives the paused colour and active icon.
        int pausedImageSRC = numPaused == 0 ? R.drawable.ic_job_paused_btn : R.drawable.ic_job_paused_btn_active;

        cv = this.getCardView();
        if (cv != null) {
            ImageView iv = cv.findViewById(R.id.jo_crew_paused_icon);
            if (iv != null) {
                iv.setImageDrawable(this.getResources().getDrawable(pausedImageSRC, theme));
            }
        }

        cv = this.getCardView();
        if (cv != null) {
            View v = cv.findViewById(R.id.jo_crew_done_top_bar);
            if (v != null) {
                v.setVisibility(UIUtils.Companion.toVisibility(crewMemberRate != null && crewMemberRate == 4));
            }
        }
        cv = this.getCardView();
        tv = null;
        if (cv != null) {
            tv = cv.findViewById(R.id.jo_crew_done_text);
        }
        if (tv != null) {
            tv.setText(String.valueOf(numDone));
        }

        int doneNumColor = numDone == 0 ? defaultColor : this.getResources().getColor(R.color.CrewUserStatus_Done);

        cv = this.getCardView();
        if (cv != null) {
            tv = cv.findViewById(R.id.jo_crew_done_text);
            if (tv != null) {
                tv.setTextColor(doneNumColor);
            }
        }

        // The done column is the last one written, so after a full update every column's text,
        // colour and icon match the current crew.
        int doneImageSRC = numDone == 0 ? R.drawable.ic_job_completed_btn : R.drawable.ic_job_completed_btn_active;

        cv = this.getCardView();
        if (cv != null) {
            ImageView iv = cv.findViewById(R.id.jo_crew_done_icon);
            if (iv != null) {
                iv.setImageDrawable(this.getResources().getDrawable(doneImageSRC, theme));
            }
        }
    }
}
