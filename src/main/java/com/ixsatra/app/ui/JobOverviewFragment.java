package com.ixsatra.app.ui;

import android.os.Bundle;

import com.ixsatra.app.data.Selected;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.data.models.Location;
import com.ixsatra.app.data.models.TimeSlot;
import com.ixsatra.app.intents.FAINTENT;
import com.ixsatra.app.jobs.JobOverviewCardBase;
import com.ixsatra.app.utils.ParamUtils;

/**
 * The job overview in the left pane of the older dual-pane screens (JobActivity, JobsActivity).
 * It selects the job and slot its arguments carry ("job_uuid", "time_slot") and shows the same
 * cards as jobs.JobOverviewFragment; a tapped card asks JobActivity for that section's right pane
 * (or opens JobActivity on it when another screen hosts the overview). Written from its callers.
 */
public class JobOverviewFragment extends com.ixsatra.app.jobs.JobOverviewFragment {

    /** The right-pane section, carried as its ordinal in the "job_cell" extra. */
    public enum CellSelection {
        NONE, DETAILS, CUSTOMER, ASSET, ASSETS, TASKS, CREW, TIMES, COST, PRICE
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        Job job = args != null ? ParamUtils.getJobFromBundle(args) : null;
        TimeSlot timeSlot = args != null ? args.getParcelable("time_slot") : null;
        if (job != null) {
            if (timeSlot != null) {
                Selected.selectSlotAndJob(timeSlot.getUuid(), job.getUuid());
            } else {
                Selected.selectJob(job.getUuid());
            }
            // Selected looks in the job store only; a past job (from the history store) is shown as the arguments carry it.
            if (Selected.selectedJob == null) {
                Selected.selectedJob = job;
            }
        }
    }

    @Override
    public void onCardClicked(JobOverviewCardBase.CardId id) {
        Job job = Selected.selectedJob;
        TimeSlot timeSlot = Selected.selectedTimeSlot;
        if (job == null) {
            return;
        }
        FAINTENT view;
        switch (sectionOf(id)) {
            case sectionCustomer:
                Location location = job.getLocation();
                view = new JobActivity.JobCustomerDetailsView(job, timeSlot,
                        location != null ? location.getCustomer() : null, location, job.getContact());
                break;
            case sectionAssets: view = new JobActivity.JobAssetsView(job, timeSlot); break;
            case sectionCrew: view = new JobActivity.JobCrewView(job, timeSlot); break;
            case sectionTasks: view = new JobActivity.JobTasksView(job, timeSlot); break;
            case sectionTimes: view = new JobActivity.JobTimesView(job, timeSlot); break;
            case sectionCost: view = new JobActivity.JobCostView(job, timeSlot); break;
            case sectionPrice: view = new JobActivity.JobPriceView(job, timeSlot); break;
            default: view = new JobActivity.JobDetailsView(job, timeSlot); break;
        }
        if (getActivity() instanceof JobActivity) {
            view.broadcast();
        } else if (getActivity() != null) {
            view.launch(getActivity(), JobActivity.class);
        }
    }
}
