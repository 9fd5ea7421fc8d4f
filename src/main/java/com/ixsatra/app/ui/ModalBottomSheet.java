/*
 * Shows a modal bottom sheet of actions for the application's current job: start, view and open
 * the job, begin and end travel, and clock in or out. onCreateView inflates the layout and calls
 * setupViews, which binds the views through updateJobViews, sets the status icon and wires one
 * shared click handler. onResume repeats those last three steps, so the sheet follows changes to
 * the current job. Button enablement comes from the job's crew, the user's crew state, the
 * workflow permissions and the clock-in store. A click is routed to the hosting activity by its
 * type, then notifies the optional listener, then dismisses the sheet.
 */
package com.ixsatra.app.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ixsatra.app.R;
import com.ixsatra.app.FAApplication;
import com.ixsatra.app.clockedTimes.ClockedTimeListActivity;
import com.ixsatra.app.data.Selected;
import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.data.models.TimeEntry;
import com.ixsatra.app.jobs.JobListActivity;
import com.ixsatra.app.ui.foundation.FAActivity;
import com.ixsatra.app.ui.foundation.FAJobBaseActivity;
import com.ixsatra.app.utils.CrashReporting;
import com.ixsatra.app.utils.CrewMember;
import com.ixsatra.app.utils.DateUtils;
import com.ixsatra.app.utils.FAWorkflowPermissions;
import com.ixsatra.app.utils.Settings;
import com.ixsatra.app.utils.SystemUtils;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.Calendar;
import java.util.TimeZone;

import hirondelle.date4j.DateTime;

public class ModalBottomSheet extends BottomSheetDialogFragment {

    /**
     * Read once from the application in the constructor; several enablement checks take the user
     * uuid from here.
     */
    private Settings settings;
    /**
     * Bound by updateJobViews on each call, except jobInfoView, which setupViews binds; they stay
     * null until that has run with a non-null rootView.
     */
    private TextView jobLinkView, jobInfoView, statusTextView, actionTextView;
    private ImageView statusIconView, flagIconView, timerIconView;
    private Button startButton, viewButton, openButton, submitButton, secondaryButton, clockInButton, clockOutButton;
    /**
     * Inflated in onCreateView; updateJobViews and setupClickListeners return early while it is
     * null.
     */
    View rootView;
    /**
     * Optional; each callback is skipped while this is null.
     */
    public IModalBottomSheetListener listener = null;

    /**
     * This receives the callbacks from this class.
     */
    public interface IModalBottomSheetListener {
        /**
         * Each method matches one button in handleButtonClick and fires after the host activity's
         * own handler for that button; the job link has no callback.
         */
        public void onOpenJob();
        public void onViewJob();
        public void onSubmitTravel();
        public void onStartJob();
        public void onSecondaryTravel();
        public void onClockOut();
        public void onMenuAction();
        public void onClockIn();
    }

    public ModalBottomSheet() {
        super();
        this.settings = FAApplication.getSettings();
    }

    /**
     * Builds the job-info text as the job reference, a delimiter, then the selected time slot's
     * start. Example: a 1000 px wide screen at density 3.0 is about 333 dp, under 350, so the
     * start goes on a new line; at 1080 px it is 360 dp and a space is used. With no selected slot
     * the start is empty.
     */
    private String buildJobSubtitle(Job job) {
        String jobRef = job.getJobId();
        // A job id of "Local" is shown as the not-synced label instead.
        if (jobRef.equals("Local")) {
            jobRef = getString(R.string.job_not_synced);
        }

        String start = "";
        try {
            Calendar cal = Calendar.getInstance();
            if (Selected.selectedTimeSlot != null) {
                // The slot start is in seconds, so it is scaled to milliseconds; the instant is
                // then formatted as date then time in the device's default zone.
                cal.setTimeInMillis(Selected.selectedTimeSlot.getStartDatetime() * 1000L);
                DateTime dt = DateTime.forInstant(cal.getTimeInMillis(), cal.getTimeZone());
                start = DateUtils.formatDateTimeInZone(getActivity(), dt, TimeZone.getDefault(),
                        DateUtils.DateTimeOrder.DATE_TIME);
            }
        } catch (Exception ex) {
            // A formatting failure is only logged; start keeps its empty value, so the subtitle
            // still shows the reference.
            CrashReporting.logException(ex);
        }

        try {
            // narrow screens show the start time on its own line
            float dpWidth = getResources().getDisplayMetrics().widthPixels / getResources().getDisplayMetrics().density;
            String delimiter = dpWidth < 350 ? "\n" : " ";

            return jobRef + delimiter + start;
        } catch (NullPointerException ex) {
            // On a null pointer while reading the display metrics, the job's action log is
            // attached to the report and the subtitle falls back to the reference alone.
            CrashReporting.logException(ex);
            CrashReporting.recordKey("action_log", job.getActionLog().toString());
            return jobRef;
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // The sheet is shown only when the manager holds no fragment tagged "bottom sheet",
        // whatever tag is passed; otherwise the call does nothing.
        Fragment prev = manager.findFragmentByTag("bottom sheet");
        if (prev == null) {
            super.show(manager, tag);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Configures the bottom sheet once the dialog is shown.
     */
    private void onDialogShow(DialogInterface dialogInterface) {
        // BottomSheetDialogFragment creates a BottomSheetDialog, which is what this cast relies
        // on.
        BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialogInterface;
        configureBottomSheet(bottomSheetDialog);
    }


    /**
     * Expands the sheet, sets a 190 px peek height and sizes it to its content; on tablets it also
     * caps the window width. It returns without changes when the sheet view isn't found, and skips
     * the width step on phones or when there is no window.
     */
    private void configureBottomSheet(BottomSheetDialog dialog){
        View bottomSheet = dialog.findViewById(com.ixsatra.app.R.id.design_bottom_sheet);
        if (bottomSheet == null) {
            return;
        }
        final BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(bottomSheet);
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        behavior.setPeekHeight(190);
        behavior.setFitToContents(true);

        final boolean isTablet = SystemUtils.isTablet(getContext());
        if (!isTablet) {
            return;
        }

        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        // 640 dp converted to pixels and capped at the screen width: at density 2.0 that is 1280
        // px, so a 1200 px wide screen gets 1200 px.
        float modalWidth = 640f * metrics.density;
        int width = Math.min(Float.valueOf(modalWidth).intValue(), metrics.widthPixels);
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }

        // Only the width is fixed; the height wraps the sheet content.
        window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When getDialog() returns null no show listener is installed, so configureBottomSheet never runs
        // for this instance.
        if (getDialog() != null) {
            // Runs each time this dialog is shown and hands it to onDialogShow.
            getDialog().setOnShowListener(dialog -> onDialogShow(dialog));
        }

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_modal_bottom_sheet, container, false);

        // Set up views and click handlers
        setupViews();

        return rootView;
    }

    /**
     * Must run after rootView is inflated. jobInfoView is bound here first because updateJobViews
     * sets its text but never looks it up. updateJobViews in turn binds the views that
     * updateStatusIcon and setupClickListeners use, so these three calls must stay in this order.
     */
    private void setupViews() {
        // set a dummy click listener to intercept clicks and prevent event bubbling to the underlying views (this makes the
        // bottom sheet modal)
        rootView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // not needed in current design
            }
        });

        jobInfoView = (TextView) rootView.findViewById(R.id.modal_bottom_sheet_job_info_view);

        // update state and fill labels from current job
        Job job = FAApplication.getCurrentJob();

        updateJobViews(job);

        // With no current job the status icon is left unset, since updateStatusIcon reads the
        // job's state.
        if (job != null) {
            updateStatusIcon(job);
        }

        setupClickListeners(job);
    }

    // Make the status icon reflect current job state
    private void updateStatusIcon(Job job) {

        // Builds the label as the state name, then " - " and the on-hold label when flagged, then
        // a colon. For example, state 3 with substate 16 gives the started label, " - ", the
        // on-hold label and ":". A state outside 1 to 4 keeps the previous icon and adds no state
        // name.
        StringBuilder sb = new StringBuilder();

        switch (job.getState()) {
            case 1:
                statusIconView.setImageResource(R.drawable.ic_status_scheduled);
                sb.append(getString(R.string.job_state_scheduled));
                break;

            case 2:
                statusIconView.setImageResource(R.drawable.ic_status_paused);
                sb.append(getString(R.string.job_state_paused));
                break;

            case 3:
                statusIconView.setImageResource(R.drawable.ic_status_started);
                sb.append(getString(R.string.job_state_started));
                break;

            case 4:
                statusIconView.setImageResource(R.drawable.ic_status_completed);
                sb.append(getString(R.string.job_state_completed));
                break;
        }

        // Substate 16 shows the flag; any other substate hides it with INVISIBLE, which keeps its
        // layout space.
        if (job.getSubstate() == 16) {
            flagIconView.setImageResource(R.drawable.ic_status_flag);
            flagIconView.setVisibility(View.VISIBLE);
            sb.append(" - ").append(getString(R.string.job_flag_on_hold));
        } else {
            flagIconView.setVisibility(View.INVISIBLE);
        }

        sb.append(":");

        statusTextView.setText(sb.toString());
    }

    /**
     * Needs updateJobViews to have bound the buttons first. All buttons share one handler. The
     * travel and clock buttons get a null listener when their feature is off, which also clears a
     * handler set by an earlier call.
     */
    private void setupClickListeners(Job job) {
        if (rootView == null) {
            return; //null safety
        }

        // An exception from a click is logged with the current job's uuid and action log. Because
        // dismiss is the last step of handleButtonClick, a failing click leaves the sheet open.
        View.OnClickListener jobActionsHandler = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    handleButtonClick(view);
                } catch (Exception ex) {
                    Job jb = FAApplication.getCurrentJob();
                    if (jb != null) {
                        CrashReporting.recordKey("activity_ref", jb.getUuid());
                        CrashReporting.recordKey("action_log", jb.getActionLog().toString());
                    }
                    CrashReporting.logException(ex);
                }
            }
        };

        // set click handler and initial enabled state
        startButton.setOnClickListener(jobActionsHandler);
        viewButton.setOnClickListener(jobActionsHandler);
        openButton.setOnClickListener(jobActionsHandler);

        // A disabled job link is given no handler here.
        jobLinkView.setEnabled(job != null ? true : false); // enabled only if there's a current job
        if (jobLinkView.isEnabled()) {
            jobLinkView.setOnClickListener(jobActionsHandler);
        }

        actionTextView.setOnClickListener(jobActionsHandler);

        boolean travelEnabled = FAWorkflowPermissions.isTravelTimeEnabled(job);
        boolean cicoEnabled = FAApplication.getSettings().isCicoEnabled();

        // travel section is shown when travel is enabled, or with no job when clock in/out is enabled
        rootView.findViewById(R.id.modal_bottom_sheet_travel_section).setVisibility((travelEnabled || (job == null && cicoEnabled)) ? View.VISIBLE : View.GONE);

        //set click handler or not based on travel permission
        submitButton.setOnClickListener(travelEnabled ? jobActionsHandler : null);
        secondaryButton.setOnClickListener(travelEnabled ? jobActionsHandler : null);

        //set click handler or not based on clock in/out being enabled
        clockInButton.setOnClickListener(cicoEnabled ? jobActionsHandler : null);
        clockOutButton.setOnClickListener(cicoEnabled ? jobActionsHandler : null);
    }

    /**
     * Routes the click by view id to the host activity, testing its type in order so the first
     * matching type handles it, then fires the listener callback. A host of another type only gets
     * the callback. The sheet is dismissed after every click, including ids that match no case.
     */
    public void handleButtonClick(View view) {
        Job job = FAApplication.getCurrentJob();

        switch (view.getId()) {
            // Workflow
            case R.id.modal_bottom_sheet_open_button:
                if (getActivity() instanceof FAActivity) {
                    ((FAActivity) getActivity()).onSelectedJobClick(view);
                } else if (getActivity() instanceof FAJobBaseActivity) {
                    ((FAJobBaseActivity) getActivity()).openSelectedJob(null);
                }
                if (listener != null) {
                    listener.onOpenJob();
                }
                break;

            case R.id.modal_bottom_sheet_view_button:
                if (getActivity() instanceof FAActivity) {
                    ((FAActivity) getActivity()).onSelectedJobClick(view);
                } else if (getActivity() instanceof FAJobBaseActivity) {
                    ((FAJobBaseActivity) getActivity()).openSelectedJob(null);
                }
                if (listener != null) {
                    listener.onViewJob();
                }
                break;

            case R.id.modal_bottom_sheet_start_button:
                if (getActivity() instanceof FAActivity) {
                    ((FAActivity) getActivity()).promptJobStart(job);
                } else if (getActivity() instanceof FAJobBaseActivity) {
                    ((FAJobBaseActivity) getActivity()).onStartJobClicked();
                }
                if (listener != null) {
                    listener.onStartJob();
                }
                break;

            // Travel
            case R.id.modal_bottom_sheet_submit_button:
                if (getActivity() instanceof FAActivity) {
                    ((FAActivity) getActivity()).promptTravelStart(job);
                } else if (getActivity() instanceof FAJobBaseActivity) {
                    ((FAJobBaseActivity) getActivity()).onBeginTravelClicked();
                }
                if (listener != null) {
                    listener.onSubmitTravel();
                }
                break;

            case R.id.modal_bottom_sheet_secondary_button:
                if (getActivity() instanceof FAActivity) {
                    ((FAActivity) getActivity()).endTravel(job);
                } else if (getActivity() instanceof FAJobBaseActivity) {
                    ((FAJobBaseActivity) getActivity()).onEndTravelClicked();
                }
                if (listener != null) {
                    listener.onSecondaryTravel();
                }
                break;

            // Time Sheet
            case R.id.modal_bottom_sheet_clock_out_button:
                if (getActivity() instanceof FAActivity) {
                    ((FAActivity) getActivity()).requestClockOut();
                } else if (getActivity() instanceof ClockedTimeListActivity) {
                    ((ClockedTimeListActivity) getActivity()).handleClockAction();
                } else if (getActivity() instanceof FAJobBaseActivity) {
                    ((FAJobBaseActivity) getActivity()).onClockOutClicked();
                }
                if (listener != null) {
                    listener.onClockOut();
                }
                break;

            case R.id.modal_bottom_sheet_clock_in_button:
                // Clock-in has no FAActivity branch, so an FAActivity host that is neither of
                // these types only notifies the listener.
                if (getActivity() instanceof ClockedTimeListActivity) {
                    ((ClockedTimeListActivity) getActivity()).clockIn();
                } else if (getActivity() instanceof FAJobBaseActivity) {
                    ((FAJobBaseActivity) getActivity()).clockIn();
                }
                if (listener != null) {
                    listener.onClockIn();
                }
                break;

            // The job link opens details only in the two list activities and fires no listener
            // callback.
            case R.id.modal_bottom_sheet_job_link_view:
                if (getActivity() instanceof JobsListOnlyActivity) {
                    ((JobsListOnlyActivity) getActivity()).openJobDetails();
                } else if (getActivity() instanceof JobListActivity) {
                    ((JobListActivity) getActivity()).onJobOpened(null, null);
                }
                break;

            case R.id.modal_bottom_sheet_action_text_view:
                // The options menu is opened only for the two base activity types; the listener is
                // notified either way.
                if (getActivity() instanceof FAActivity || getActivity() instanceof FAJobBaseActivity) {
                    getActivity().openOptionsMenu();
                }
                if (listener != null) {
                    listener.onMenuAction();
                }
                break;
        }

        // dismiss the dialog after we've handled a button press
        dismiss();
    }

    /**
     * Looks up every view, then sets section visibility and button enablement from the job, its
     * crew and the clock-in store. With no job and clock in/out on, the job buttons are disabled
     * and a no-current-job message is shown; otherwise the crew flags and the user's crew state
     * decide each button.
     */
    protected void updateJobViews(Job job) {

        if (rootView == null) {
            return; // null safety when updating from callbacks even though the view might not
            // have been attached yet.
        }

        startButton    = (Button) rootView.findViewById(R.id.modal_bottom_sheet_start_button);
        viewButton     = (Button) rootView.findViewById(R.id.modal_bottom_sheet_view_button);
        openButton     = (Button) rootView.findViewById(R.id.modal_bottom_sheet_open_button);
        submitButton   = (Button) rootView.findViewById(R.id.modal_bottom_sheet_submit_button);
        secondaryButton = (Button) rootView.findViewById(R.id.modal_bottom_sheet_secondary_button);
        clockInButton  = (Button) rootView.findViewById(R.id.modal_bottom_sheet_clock_in_button);
        clockOutButton = (Button) rootView.findViewById(R.id.modal_bottom_sheet_clock_out_button);
        jobLinkView = (TextView) rootView.findViewById(R.id.modal_bottom_sheet_job_link_view);
        actionTextView = (TextView) rootView.findViewById(R.id.modal_bottom_sheet_action_text_view);
        statusIconView = (ImageView) rootView.findViewById(R.id.modal_bottom_sheet_status_icon_view);
        flagIconView = (ImageView) rootView.findViewById(R.id.modal_bottom_sheet_flag_icon_view);
        statusTextView = (TextView) rootView.findViewById(R.id.modal_bottom_sheet_status_text_view);
        timerIconView = (ImageView) rootView.findViewById(R.id.modal_bottom_sheet_timer_icon_view);

        jobLinkView.setEnabled(job != null ? true : false); // enabled only if there's a current job

        boolean travelEnabled = FAWorkflowPermissions.isTravelTimeEnabled(job);
        boolean cicoEnabled = FAApplication.getSettings().isCicoEnabled();
        rootView.findViewById(R.id.modal_bottom_sheet_travel_section).setVisibility((travelEnabled || (job == null && cicoEnabled)) ? View.VISIBLE : View.GONE);
        // The clock section depends only on the clock in/out setting, not on the job.
        rootView.findViewById(R.id.modal_bottom_sheet_clock_in_out_section).setVisibility(cicoEnabled ? View.VISIBLE : View.GONE);

        if (job == null && cicoEnabled) {
            startButton.setEnabled(false);
            viewButton.setEnabled(false);
            openButton.setEnabled(false);
            submitButton.setEnabled(false);
            secondaryButton.setEnabled(false);
            jobInfoView.setText(getString(R.string.no_current_job));
        } else {
            // The crew flags start false and are OR-ed over the active crew, so each becomes true
            // if any one member qualifies. An empty crew leaves them all false, which disables
            // start, submit and the secondary action.
            boolean canBeAssigned = false, subscribedToTS = false, jobAssigned = false,
                    canStartJob = false, canContinueJob = false, readyForSubmission = false,
                    completeForNow = false, jobInTravel = false;
            try {
                for (CrewMember crewMember : job.getActiveCrew()) {
                    canBeAssigned |= crewMember.canStart() && !crewMember.isRemoved();
                    subscribedToTS |= !crewMember.isRemoved() && !crewMember.hasDeclined();
                    jobInTravel |= crewMember.isInTransit();
                    canContinueJob |= crewMember.isInTransit() && !crewMember.isRemoved();
                }
            } catch (Exception e) {
                CrashReporting.logException(e);
                // If reading the crew throws, a toast is shown and the method returns, so the
                // remaining buttons, the job text and the clock section keep their previous state.
                Toast.makeText(getActivity(), R.string.job_cannot_travel, Toast.LENGTH_SHORT).show();
                return;
            }

            int myCrewState = job.getCrewMemberRate(FAApplication.getSettings().getUserUuid(), false);
            // Start is enabled when the job can start and some member can start. It is also
            // enabled when the job is neither finished nor on hold, some non-removed member is
            // travelling, and either the job isn't a crew job or crew workflow is enabled.
            canStartJob = (job.canBeStarted(settings.getUserUuid()) && canBeAssigned) ||
                    ((!job.isTeamJob() || FAWorkflowPermissions.isCrewStateControlEnabled(job)) &&
                            !job.isPaused() &&
                            !job.isCompleted() &&
                            canContinueJob);
            startButton.setEnabled(canStartJob); // use start/continue logic
            // canContinueJob is reused here. After feeding the start rule, it becomes whether the
            // job is active, or whether the user's crew state is 2 under crew state control, and
            // that drives the view button.
            canContinueJob = job.isActive() ||
                    ((myCrewState == 2) && FAWorkflowPermissions.isCrewStateControlEnabled(job));
            viewButton.setEnabled(canContinueJob);

            // Since && binds tighter than ||, assigned means a non-crew job with an assignee, or a
            // crew job where this user is on the crew, hasn't declined and crew state control is
            // on; open also needs the job to be modifiable.
            jobAssigned = !job.hasNoAssignee() && !job.isTeamJob() ||
                    (job.isTeamJob() && job.isCrewMemberAssigned(settings.getUserUuid())
                            && !job.getCrewMap().get(settings.getUserUuid()).hasDeclined()
                            && FAWorkflowPermissions.isCrewStateControlEnabled(job));
            openButton.setEnabled(jobAssigned && job.canBeModified());
            // These two flags split on whether getCrewMemberRate(..., true) is 16. Crew states 4,
            // 3 and 1 enable submit when it isn't 16 and enable the secondary action when it is.
            // State 2 counts only for submit, and only when travel in progress is allowed.
            // Without crew state control both are enabled.
            readyForSubmission = !FAWorkflowPermissions.isCrewStateControlEnabled(job) || (FAWorkflowPermissions.isCrewStateControlEnabled(job) &&
                    ((myCrewState == 4) ||
                            (myCrewState == 3) ||
                            (myCrewState == 1) ||
                            (myCrewState == 2 && FAWorkflowPermissions.isTravelFromActiveStateEnabledForJob(job))) &&
                    job.getCrewMemberRate(settings.getUserUuid(), true) != 16);

            // Example with crew state control on: crew state 3 and getCrewMemberRate(..., true) of
            // 16 make this true and readyForSubmission false; the same state with any other value
            // flips both.
            completeForNow = !FAWorkflowPermissions.isCrewStateControlEnabled(job) || (FAWorkflowPermissions.isCrewStateControlEnabled(job) &&
                    ((myCrewState == 4) ||
                            (myCrewState == 3) ||
                            (myCrewState == 1)) &&
                    job.getCrewMemberRate(settings.getUserUuid(), true) == 16);

            // Submit also needs some member who is neither removed nor declined; the secondary
            // action also needs some member in transit.
            submitButton.setEnabled(subscribedToTS && readyForSubmission);
            secondaryButton.setEnabled(jobInTravel && completeForNow);
            jobInfoView.setText(buildJobSubtitle(job));
        }

        // Exactly one of the two clock buttons is enabled, depending on whether the store reports
        // an open clock-in.
        boolean myTimeSheetOpen = FaDataStores.getInstance().timeEntryStore.isClockedIn();

        clockOutButton.setEnabled(myTimeSheetOpen);
        clockInButton.setEnabled(!myTimeSheetOpen);
        // The timesheet text and timer icon change only when clock in/out is on; when clocked in,
        // the last entry's time is shown upper-cased after the clocked-in label.
        if (cicoEnabled) {
            TextView timesheetTextView = (TextView) rootView.findViewById(R.id.modal_bottom_sheet_timesheet_text_view);
            if (myTimeSheetOpen) {
                TimeEntry timeEntry = FaDataStores.getInstance().timeEntryStore.getLastEntry();
                if (timeEntry != null) {
                    String timeToShow = DateUtils.formatTimeEntryTime(getContext(), timeEntry);
                    timesheetTextView.setText(getString(R.string.timesheet_clocked_in_at) + " " + timeToShow.toUpperCase());
                } else {
                    timesheetTextView.setText("Not information");
                }

                timerIconView.setImageResource(R.drawable.ic_timer_travel);

            } else {
                timesheetTextView.setText(R.string.timesheet_not_clocked_in);
                timerIconView.setImageResource(R.drawable.ic_timer_clocked_in);
            }
        }
    }

    /**
     * Refreshes views, icon and listeners on every resume so that changes made while paused are
     * shown. With no current job the sheet dismisses itself and skips the refresh. super.onResume
     * runs after the update, or before the dismissal when there is no job.
     */
    @Override
    public void onResume() {
        Job job = FAApplication.getCurrentJob();
        if (job == null) {
            super.onResume();
            dismiss();
            return;
        }
        // updateJobViews must come first, because it rebinds the views that updateStatusIcon and
        // setupClickListeners use.
        updateJobViews(job);
        updateStatusIcon(job);
        setupClickListeners(job);
        super.onResume();
    }

}
