/*
 * Checks how a job's action log turns into crew minutes and crew rows. crewJob stores three users
 * and a job whose per-user action log gives u1 and u2 worked time and u3 none, with u1 as
 * assignee. The first test reads the totals from JobTimesData. The other tests set
 * Selected.selectedJob before building CrewActivity and count the adapter rows of its crewList.
 */
package com.ixsatra.app.jobs;

import static com.ixsatra.app.jobs.JobTestData.entry;
import static com.ixsatra.app.jobs.JobTestData.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import com.ixsatra.app.data.Selected;
import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.data.models.Job;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A job's crew times as the times screen and the crew screen show them. */
@RunWith(RobolectricTestRunner.class)
public class JobTimesTest {

    /**
     * Inserts the job into the job store as well as returning it, so screens that look the job up
     * find the same record.
     */
    private static Job crewJob() throws Exception {
        user("u1", "Ann");
        user("u2", "Ben");
        user("u3", "Cy");
        // Each user's entries are keyed by user id and read in time order, with ts in seconds. u1
        // starts at 200 and pauses at 800, which is 600 s or 10 minutes. u2 starts at 200 and
        // completes at 500, which is 300 s or 5 minutes. u3 is removed at 150 without ever
        // starting.
        JSONObject log = new JSONObject()
                .put("u1", new JSONArray().put(entry("add", 100, "u1").put("time", 100))
                        .put(entry("start", 200, "u1")).put(entry("pause", 800, "u1")))
                .put("u2", new JSONArray().put(entry("add", 100, "u2").put("time", 100))
                        .put(entry("start", 200, "u2")).put(entry("complete", 500, "u2")))
                .put("u3", new JSONArray().put(entry("add", 100, "u3").put("time", 100))
                        .put(entry("remove", 150, "u3")));
        // assignee_ref u1 makes u1 the assignee row on the crew screen; u2 and u3 only come from
        // the action log.
        Job job = new Job(new JSONObject().put("uuid", "job-1").put("job_id", "1001")
                .put("assignee_ref", "u1").put("action_log", log));
        FaDataStores.getInstance().jobStore.insertModel(job);
        return job;
    }

    @Test
    public void minutesAreTotalledPerCrewMemberAndForTheJob() throws Exception {
        JobTimesData times = new JobTimesData(crewJob());
        // u3 was removed before working: not listed, adds nothing
        assertEquals(2, times.getCrewTimes().size());
        // The order of getCrewTimes is not relied on, so each member's minutes are picked out by
        // user id.
        long u1 = 0, u2 = 0;
        for (JobTimesData.CrewTimes ct : times.getCrewTimes()) {
            if (ct.getCrewMember().getUserId().equals("u1")) u1 = ct.getMinutesWorked();
            if (ct.getCrewMember().getUserId().equals("u2")) u2 = ct.getMinutesWorked();
        }
        assertEquals(10, u1);
        assertEquals(5, u2);
        // The job total is the sum over members: 10 + 5 = 15, with the removed u3 adding 0.
        assertEquals(15, times.getJobTimes().getMinutesWorked());
    }

    @Test
    public void theCrewScreenListsTheAssigneeAndTheOtherActiveMembers() throws Exception {
        Job job = crewJob();
        // CrewActivity is built after this assignment, so the screen shows the job placed here.
        Selected.selectedJob = job;
        CrewActivity crew = Robolectric.buildActivity(CrewActivity.class).setup().get();
        RecyclerView list = crew.findViewById(com.ixsatra.app.R.id.crewList);
        // two headers, the assignee u1, then u2 (u3 is removed)
        assertEquals(4, list.getAdapter().getItemCount());
    }

    /** A crew of one who is not the job's assignee is listed under the crew header. */
    @Test
    public void theCrewScreenListsASingleMemberWhoIsNotTheAssignee() throws Exception {
        // Only u2 is stored as a user, and the log has no entries for the assignee u1, so the crew
        // is u2 alone.
        user("u2", "Ben");
        JSONObject log = new JSONObject().put("u2", new JSONArray().put(entry("add", 100, "u2").put("time", 100))
                .put(entry("start", 200, "u2")));
        Job job = new Job(new JSONObject().put("uuid", "job-2").put("job_id", "1002")
                .put("assignee_ref", "u1").put("action_log", log));
        FaDataStores.getInstance().jobStore.insertModel(job);
        Selected.selectedJob = job;
        CrewActivity crew = Robolectric.buildActivity(CrewActivity.class).setup().get();
        RecyclerView list = crew.findViewById(com.ixsatra.app.R.id.crewList);
        // The decor view is laid out before JobSectionsTest.shows searches the list's rows for the
        // name.
        com.ixsatra.app.Screens.layOut(crew.getWindow().getDecorView());
        // two headers, the (absent) assignee's row, then Ben
        assertEquals(4, list.getAdapter().getItemCount());
        assertTrue(JobSectionsTest.shows(list, "Ben"));
    }
}
