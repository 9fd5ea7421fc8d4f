/*
 * Tests the week's timesheet screen, its settings and the parsing of the server's sheet. The
 * screen tests run against an AppHost server and stop it in a finally block. Two of them do not
 * wait for the server: they post a TIMESHEETS_SUCCESS SyncMessage with a hand-written sheet on the
 * default EventBus and then idle so the screen draws it. The last two tests call
 * TimeSheetsSettings and TimeSheets directly, with no screen.
 */
package com.ixsatra.app.timesheets;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import com.ixsatra.app.AppHost;
import com.ixsatra.app.FAApplication;
import com.ixsatra.app.FAConstants;
import com.ixsatra.app.R;
import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.jobs.JobTestData;
import com.ixsatra.app.jobs.JobTimesActivity;
import com.ixsatra.app.services.SyncService;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The week's timesheet, answered by the server from the clock records, a job line opening that job's times, and its settings. */
@RunWith(RobolectricTestRunner.class)
public class TimeSheetsTest {

    @Test
    public void theWeeksTimesheetShowsItsDaysAndTotals() throws Exception {
        AppHost host = new AppHost();
        try {
            host.signedIn();
            // Timesheets must be enabled on mobile for the screen to fetch the sheet.
            FAApplication.getSettings().setTimesheetsOnMobile(true);
            // Two clock records, one in and one out, are stored locally for the server to answer
            // from.
            FaDataStores.getInstance().timeEntryStore.clockIn("clockin");
            FaDataStores.getInstance().timeEntryStore.clockIn("clockout");

            // settle runs the screen until it has drawn the server's reply.
            Activity sheets = host.settle(host.start(new Intent(host.app, TimeSheetsActivity.class)));

            // One child view for each day of the week.
            assertEquals(7, ((ViewGroup) sheets.findViewById(R.id.days_container)).getChildCount());
            // The standard total comes back as zero hours and minutes.
            assertEquals("0h 00m", com.ixsatra.app.Screens.shown(sheets, R.id.total_hours_standard));
        } finally {
            host.server.stop();
        }
    }

    @Test
    public void aJobLineOpensThatJobsTimes() throws Exception {
        AppHost host = new AppHost();
        try {
            host.signedIn();
            // A job stored locally. Its server job id goes into the posted line, so the click can
            // find it again.
            Job job = JobTestData.job(null, null);
            Activity sheets = host.start(new Intent(host.app, TimeSheetsActivity.class));
            // The posted sheet has one day with one line from 08:00 to 17:00 that names the job's
            // id.
            EventBus.getDefault().post(new SyncService.SyncMessage(FAConstants.SYNC_EVENT.TIMESHEETS_SUCCESS, new JSONObject(
                    "{\"timezone\":\"UTC\",\"total\":{},\"timesheet\":[{\"date\":\"2026-12-14\",\"summary\":{},"
                            + "\"working_hours\":{},\"lines\":[{\"from\":\"08:00:00\",\"to\":\"17:00:00\",\"job_id\":\"" + job.getJobId() + "\","
                            + "\"duration\":{\"hours\":\"9h\",\"minutes\":\"00m\"}}]}]}")));
            AppHost.idle();

            sheets.findViewById(R.id.job_click_area).performClick();
            // The click starts the next activity through the application, so it is read from the
            // application's shadow.
            Intent times = shadowOf(host.app).getNextStartedActivity();
            assertEquals(JobTimesActivity.class.getName(), times.getComponent().getClassName());
            // The started intent is built into a real activity so the arguments of its first
            // fragment can be read.
            JobTimesActivity timesScreen = Robolectric.buildActivity(JobTimesActivity.class, times).setup().get();
            // The line's server job id must lead to the local job's uuid.
            assertEquals(job.getUuid(), timesScreen.getSupportFragmentManager().getFragments().get(0).getArguments().getString("activity_job_uuid"));
        } finally {
            host.server.stop();
        }
    }

    /** A line still running (no end time yet) is listed with its job. */
    @Test
    public void anOngoingLineIsShown() throws Exception {
        AppHost host = new AppHost();
        try {
            host.signedIn();
            Activity sheets = host.start(new Intent(host.app, TimeSheetsActivity.class));
            // The line has a "from" time but no "to" key.
            EventBus.getDefault().post(new SyncService.SyncMessage(FAConstants.SYNC_EVENT.TIMESHEETS_SUCCESS, new JSONObject(
                    "{\"timezone\":\"UTC\",\"total\":{},\"timesheet\":[{\"date\":\"2026-12-14\",\"summary\":{},"
                            + "\"working_hours\":{},\"lines\":[{\"from\":\"08:00:00\",\"job_id\":\"1001\","
                            + "\"duration\":{\"hours\":\"1h\",\"minutes\":\"00m\"}}]}]}")));
            AppHost.idle();

            // No local job has id 1001 in this test, so the screen shows the raw job_id.
            assertEquals("1001", com.ixsatra.app.Screens.shown(sheets, R.id.job));
        } finally {
            host.server.stop();
        }
    }

    @Test
    public void theEditCutOffIsTwoDaysUnlessTheServerGivesOne() throws Exception {
        // Only the week start is given, so the cut-off falls back to 2 days. "sunday" gives week
        // start number 7.
        FAApplication.getSettings().setTimesheets(new JSONObject().put("work_week_start_day", "sunday"));
        assertEquals(2, TimeSheetsSettings.INSTANCE.getCutOffDays());
        assertEquals(7, TimeSheetsSettings.INSTANCE.getWeekStartNumber());

        // The new object replaces the previous settings. Without work_week_start_day the week
        // start falls back to 1, and the cut-off is read as 5.
        FAApplication.getSettings().setTimesheets(new JSONObject().put("job_time_edit_cutoff_in_days", 5));
        assertEquals(5, TimeSheetsSettings.INSTANCE.getCutOffDays());
        assertEquals(1, TimeSheetsSettings.INSTANCE.getWeekStartNumber());
    }

    @Test
    public void aDaysAndTheWeeksTotalsAreReadFromTheSheet() throws Exception {
        // The day's summary has no activity_hours key, unlike the week's total.
        TimeSheets sheets = new TimeSheets(new JSONObject(
                "{\"timezone\":\"UTC\",\"total\":{\"regular_hours\":\"9h 00m\",\"overtime\":\"1h 00m\",\"activity_hours\":\"10h 00m\"},"
                        + "\"timesheet\":[{\"date\":\"2026-12-14\",\"summary\":{\"regular_hours\":\"8h 00m\",\"overtime\":\"1h 00m\"},"
                        + "\"working_hours\":{\"from\":\"08:00:00\",\"to\":\"16:00:00\"},\"lines\":[{\"from\":\"08:00:00\",\"to\":\"17:00:00\","
                        + "\"job_id\":\"1001\",\"duration\":{\"hours\":\"9h\",\"minutes\":\"00m\"}}]}]}"));

        assertEquals("9h 00m", sheets.getSummary().getRegularHours());
        assertEquals("10h 00m", sheets.getSummary().getActivityHours());
        assertEquals("8h 00m", sheets.getDays().get(0).getSummary().getRegularHours());
        // The missing key reads as "0h 00m".
        assertEquals("0h 00m", sheets.getDays().get(0).getSummary().getActivityHours());
        // The line's duration joins its hours "9h" and minutes "00m" with a space.
        assertEquals("9h 00m", sheets.getDays().get(0).getLines().get(0).getDuration());
        // The line has no description key, so "--" is used.
        assertEquals("--", sheets.getDays().get(0).getLines().get(0).getDescription());
    }
}
