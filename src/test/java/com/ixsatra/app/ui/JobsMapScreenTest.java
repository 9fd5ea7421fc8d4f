package com.ixsatra.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.maps.model.Marker;
import com.ixsatra.app.AppHost;
import com.ixsatra.app.FAApplication;
import com.ixsatra.app.R;
import com.ixsatra.app.Screens;
import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.data.models.TimeSlot;
import com.ixsatra.app.jobs.JobTestData;
import com.ixsatra.app.ui.cells.JobListCell;
import com.ixsatra.app.utils.DateUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

/** The old job list with its map pane: the jobs of the list's tab (today) are markers on the map. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class JobsMapScreenTest {

    @Test
    public void theJobListsMapPaneShowsTodaysJobsAsMarkersOnFirstOpen() throws Exception {
        AppHost host = new AppHost();
        try {
            signedInWithTodaysJob(host);
            JobsActivity jobs = (JobsActivity) host.start(new Intent(host.app, JobsActivity.class).putExtra("maps_show", true));

            assertMarkerAtTheJob(jobs);
        } finally {
            host.server.stop();
        }
    }

    /** Without the map pane, clearing the current job with its row's toggle puts the map in the right pane. */
    @Test
    public void clearingTheCurrentJobInTheListShowsTheMapPane() throws Exception {
        AppHost host = new AppHost();
        try {
            TimeSlot slot = signedInWithTodaysJob(host);
            // Opened on a job (as it relaunches itself on one): the overview pane makes it the current job
            JobsActivity jobs = (JobsActivity) host.start(new Intent(host.app, JobsActivity.class)
                    .putExtra("job_uuid", slot.getJob().getUuid()).putExtra("time_slot", slot));
            for (int i = 0; i < 50 && jobs.findViewById(R.id.active_job_toggle) == null; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // the list lays out its rows on the next frames
            }

            jobs.findViewById(R.id.active_job_toggle).performClick();

            assertMarkerAtTheJob(jobs);
        } finally {
            host.server.stop();
        }
    }

    /** The list's header: its arrow shows the sort direction, the icon at its end whether the rows show their locations; each follows its own tap. */
    @Test
    public void theListHeaderShowsTheSortDirectionAndTheExpansionEachOnItsIndicator() throws Exception {
        AppHost host = new AppHost();
        try {
            signedInWithTodaysJob(host);
            JobsActivity jobs = (JobsActivity) host.start(new Intent(host.app, JobsActivity.class));
            Screens.until(() -> shownImage(jobs, R.id.large_sort_arrow) != 0); // the list makes its rows on the next frames
            assertEquals(R.drawable.arrow_up, shownImage(jobs, R.id.large_sort_arrow)); // by time, ascending
            assertEquals(R.drawable.sort_descending, shownImage(jobs, R.id.sort_icon)); // locations collapsed

            jobs.findViewById(R.id.sort_time).performClick(); // time again: descending
            Screens.until(() -> shownImage(jobs, R.id.large_sort_arrow) == R.drawable.arrow_down);
            assertEquals(R.drawable.arrow_down, shownImage(jobs, R.id.large_sort_arrow));
            assertEquals(R.drawable.sort_descending, shownImage(jobs, R.id.sort_icon));

            jobs.findViewById(R.id.sort_icon).performClick(); // expands the locations
            Screens.until(() -> shownImage(jobs, R.id.sort_icon) == R.drawable.sort_ascending);
            assertEquals(R.drawable.sort_ascending, shownImage(jobs, R.id.sort_icon));
            assertEquals(R.drawable.arrow_down, shownImage(jobs, R.id.large_sort_arrow));
        } finally {
            host.server.stop();
        }
    }

    /** A slot of today whose job the device does not hold takes no row: the list, made again, ends on the held job's row, not on a blank one. */
    @Test
    public void aSlotWhoseJobIsNotHeldLeavesNoBlankRowAtTheListsEnd() throws Exception {
        AppHost host = new AppHost();
        try {
            signedInWithTodaysJob(host);
            JobsActivity jobs = (JobsActivity) host.start(new Intent(host.app, JobsActivity.class));
            Screens.until(() -> shownImage(jobs, R.id.sort_icon) != 0);
            // stored once the list is open: its first opening tidies away the slots of jobs not held, once
            FaDataStores.getInstance().timeSlotStore.insertModel(new TimeSlot(new JSONObject().put("uuid", "slot-of-a-job-not-held")
                    .put("activity_ref", "job-not-held").put("user_ref", FAApplication.getSettings().getUserUuid())
                    .put("start_datetime", System.currentTimeMillis() / 1000).put("duration", 3600)));

            jobs.findViewById(R.id.sort_icon).performClick(); // expands the locations: the list is made again
            Screens.until(() -> shownImage(jobs, R.id.sort_icon) == R.drawable.sort_ascending);

            android.view.View list = jobs.findViewById(R.id.sort_icon);
            while (!(list instanceof android.widget.ListView)) list = (android.view.View) list.getParent();
            android.widget.Adapter rows = ((android.widget.ListView) list).getAdapter();
            assertTrue(rows.getItem(rows.getCount() - 1) instanceof JobListCell);
        } finally {
            host.server.stop();
        }
    }

    /** The drawable an image of the list's header shows (0 before the list has made its rows). */
    private static int shownImage(JobsActivity jobs, int id) {
        Screens.layOut(jobs.getWindow().getDecorView());
        android.widget.ImageView image = jobs.findViewById(id);
        return image == null || image.getDrawable() == null ? 0 : shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    /** Signs in and stores a job at a customer's location, the worker on its crew with a slot of theirs today. */
    private static TimeSlot signedInWithTodaysJob(AppHost host) throws Exception {
        host.signedIn();
        Job job = JobTestData.job(41.65, -0.88);
        job.addCrewMemberAt(FAApplication.getSettings().getUserUuid(), DateUtils.today());
        FaDataStores.getInstance().jobStore.save(job);
        return JobTestData.slot(job, System.currentTimeMillis() / 1000);
    }

    private static void assertMarkerAtTheJob(JobsActivity jobs) throws InterruptedException {
        JobsMapFragment map = Screens.found(() -> {
            JobsMapFragment shown = null;
            for (androidx.fragment.app.Fragment f : jobs.getSupportFragmentManager().getFragments()) {
                if (f instanceof JobsMapFragment) {
                    shown = (JobsMapFragment) f;
                }
            }
            return shown != null && shown.getMap() != null && !shown.getMap().getMarkers().isEmpty() ? shown : null;
        });
        Marker marker = map.getMap().getMarkers().get(0);
        assertEquals(41.65, marker.getPosition().latitude, 1e-9);
        assertEquals(-0.88, marker.getPosition().longitude, 1e-9);
    }
}
