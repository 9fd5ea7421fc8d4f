/*
 * Drives the clocked-times screens under Robolectric and checks what they leave in the time-entry
 * and job stores. Most tests build an AppHost, sign it in, and stop its server in a finally block
 * so that a failed assertion still releases it. Clocking out while a job runs goes through
 * clockOutWhileRunning, which leaves the list waiting on a pause-or-complete question. Those tests
 * answer the question and idle the looper before reading the stores. The notes test needs no
 * sign-in; it clocks in straight through the store and opens the detail screen on that entry.
 */
package com.ixsatra.app.clockedTimes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import com.ixsatra.app.AppHost;
import com.ixsatra.app.FAApplication;
import com.ixsatra.app.R;
import com.ixsatra.app.Screens;
import com.ixsatra.app.ui.foundation.FABaseActivity;
import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.jobs.JobTestData;
import com.ixsatra.app.utils.DateUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** Clocking in and out from the clocked-times screen (a running job asked about first), and a record's notes. */
@RunWith(RobolectricTestRunner.class)
public class ClockTest {

    @Test
    public void clockingInAndOutRecordsBothAndOtherMenuItemsDoNot() throws Exception {
        AppHost host = new AppHost();
        try {
            // The sign-in comes before the list is built, so the screen starts with a signed-in
            // user whose id the clock actions can use.
            host.signedIn();
            ClockedTimeListActivity list = Robolectric.buildActivity(ClockedTimeListActivity.class).setup().get();

            list.onOptionsItemSelected(new RoboMenuItem(R.id.action_clock_in));
            assertTrue(FaDataStores.getInstance().timeEntryStore.isClockedIn());
            // The home item is sent between clock-in and clock-out to show that a menu item other
            // than the clock actions leaves the entry open.
            list.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
            assertTrue(FaDataStores.getInstance().timeEntryStore.isClockedIn());
            list.onOptionsItemSelected(new RoboMenuItem(R.id.action_clock_out));
            // Idling lets queued main-looper work run before the store is read; the clock-in check
            // above reads the store straight after the menu call.
            AppHost.idle();
            assertFalse(FaDataStores.getInstance().timeEntryStore.isClockedIn());
        } finally {
            host.server.stop();
        }
    }

    @Test
    public void clockingOutWhileAJobRunsFirstAsksToPauseOrCompleteItThenPausingItClocksOut() throws Exception {
        AppHost host = new AppHost();
        try {
            host.signedIn();
            FaDataStores stores = FaDataStores.getInstance();
            Job job = JobTestData.job(null, null);
            ClockedTimeListActivity list = clockOutWhileRunning(job);
            // The latest dialog is the question that clockOutWhileRunning raised, and its title
            // must be the first entry of the pause_all_active_job_options array.
            AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(list.getResources().getStringArray(R.array.pause_all_active_job_options)[0],
                    shadowOf(ask).getTitle().toString());
            assertTrue(ask.isShowing());
            assertTrue(stores.timeEntryStore.isClockedIn()); // nothing is recorded until the question is answered
            ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // pause it
            AppHost.idle();
            // The job is read back from the store by uuid, and the crew member is looked up by the
            // same user id that started it, so the assertion sees what was saved rather than the
            // job object held here.
            assertTrue(stores.jobStore.get(job.getUuid()).getCrewMember(FAApplication.getSettings().getUserUuidOrMobile()).isPaused());
            assertFalse(stores.timeEntryStore.isClockedIn());
        } finally {
            host.server.stop();
        }
    }

    /** Completing the running job at clock-out through the signature screen keeps the signature taken there. */
    @Test
    public void aJobCompletedAtClockOutKeepsTheSignatureTakenForIt() throws Exception {
        AppHost host = new AppHost();
        try {
            host.signedIn();
            FaDataStores stores = FaDataStores.getInstance();
            Job job = JobTestData.job(null, null);
            ClockedTimeListActivity list = clockOutWhileRunning(job);
            ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // complete it
            AppHost.idle();
            ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // sign
            AppHost.idle();
            // The list starts the signature screen for a result. That intent is opened as the
            // screen, which is filled in and saved. Its result code and intent are then handed
            // back to the list by hand, because Robolectric does not carry results between
            // activities.
            Intent asked = shadowOf(list).getNextStartedActivityForResult().intent;
            com.ixsatra.app.ui.SignatureNewActivity signature = Screens.open(asked, com.ixsatra.app.ui.SignatureNewActivity.class);
            // The text typed into the signee notes field is what the final assertion reads back as
            // the job's signee name.
            Screens.type(signature, R.id.signee_notes_field, "Dana Quay");
            Screens.click(signature, R.id.button_save);
            shadowOf(list).receiveResult(asked, shadowOf(signature).getResultCode(), shadowOf(signature).getResultIntent());
            AppHost.idle();

            Job saved = stores.jobStore.get(job.getUuid());
            assertTrue(saved.isCompleted());
            assertEquals("Dana Quay", saved.getSigneeName());
        } finally {
            host.server.stop();
        }
    }

    /** On a phone the list has no detail pane: a row tap opens the record on a screen of its own. */
    @Test
    public void aRowTapOnTheClockedTimesListOpensTheRecord() throws Exception {
        AppHost host = new AppHost();
        try {
            FABaseActivity jobs = (FABaseActivity) host.signedIn();
            // The list is reached through the drawer's time-list item, and settle returns the
            // activity that the tap started.
            jobs.onNavigationItemSelected(((NavigationView) jobs.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_time_list));
            ClockedTimeListActivity list = (ClockedTimeListActivity) host.settle(jobs);
            list.onOptionsItemSelected(new RoboMenuItem(R.id.action_clock_in));
            RecyclerView rows = list.findViewById(R.id.clockedtimes_recyclerview);
            // Rows are bound only after layout, so the lambda lays out the RecyclerView and
            // returns null until a first child exists.
            View row = Screens.found(() -> {
                Screens.layOut(rows);
                return rows.getChildCount() > 0 ? rows.getChildAt(0) : null;
            });

            row.performClick();

            Activity record = host.settle(list);
            assertTrue(record instanceof ClockedTimeDetailActivity);
            // The label must start with the clocked_in_at string because the only record is the
            // open entry made by the clock-in above.
            assertTrue(Screens.shown(record, R.id.clocked_label_with_time).startsWith(record.getString(R.string.clocked_in_at)));
        } finally {
            host.server.stop();
        }
    }

    @Test
    public void aRecordsNotesAreEditedFromItsDetailScreen() throws Exception {
        // Without an AppHost or a sign-in, the entry is clocked in through the store, and the
        // detail screen is opened on its uuid under the fragment's record key.
        String uuid = FaDataStores.getInstance().timeEntryStore.clockIn("clockin").getUuid();
        ClockedTimeDetailActivity detail = Robolectric.buildActivity(ClockedTimeDetailActivity.class,
                new Intent().putExtra(ClockedTimeDetailFragment.Companion.getRecordUuidKey(), uuid)).setup().get();
        detail.findViewById(R.id.edit_text).performClick();
        // Tapping the notes field starts the editor; the intent it started is reused to build
        // EditRecordNotesActivity, so the editor gets the same extras.
        Intent opened = shadowOf(detail).getNextStartedActivity();
        EditRecordNotesActivity notes = Robolectric.buildActivity(EditRecordNotesActivity.class, opened).setup().get();
        ((android.widget.EditText) notes.findViewById(R.id.edit_text)).setText("Gate code 1234");
        shadowOf(notes).clickMenuItem(R.id.done);

        // The notes are read from the store by uuid, so the done item must have saved them, not
        // just closed the editor.
        assertEquals("Gate code 1234", FaDataStores.getInstance().timeEntryStore.get(uuid).getNotes());
    }

    /** Clocks in on the list, starts the job as the job screen's crew and start actions do, and taps Clock out. */
    private static ClockedTimeListActivity clockOutWhileRunning(Job job) throws Exception {
        ClockedTimeListActivity list = Robolectric.buildActivity(ClockedTimeListActivity.class).setup().get();
        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_clock_in));
        String me = FAApplication.getSettings().getUserUuidOrMobile();
        // The signed-in user is added to the crew and the job is started for today, then saved
        // with the flag set, so the store holds a job this user is running when clock-out is
        // tapped.
        job.addCrewMemberAt(me, DateUtils.today());
        job.startJob(me, DateUtils.today());
        FaDataStores.getInstance().jobStore.saveWithFlag(job, true);

        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_clock_out));
        // After idling, the question is showing and nothing has been clocked out yet; callers take
        // the question from ShadowAlertDialog.
        AppHost.idle();
        return list;
    }
}
