/*
 * Drives the job screens in Robolectric, starting from the job list of an AppHost signed in before
 * each test, with a slot and a job seeded by JobTestData. Each test triggers the list's callbacks,
 * menu items, clicks or picker broadcasts. It then takes the next started intent from the
 * application's shadow, opens that screen with the Screens helpers and reads its views, the stores
 * or the host's server. List rows and some cells are built off the main thread, so the tests idle
 * the main looper and poll (rowOf, Screens.found) before reading views. Activity results are
 * passed back by hand: the caller is paused and stopped, given receiveResult, then restarted.
 * Selected holds the job and slot shared between screens.
 */
package com.ixsatra.app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.ixsatra.app.AppHost;
import com.ixsatra.app.data.Selected;
import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.data.db.stores.JobDbStore;
import com.ixsatra.app.ui.ModalBottomSheet;
import com.ixsatra.app.ui.NewJobWizardActivity;
import com.ixsatra.app.ui.JobActivity;
import com.ixsatra.app.ui.JobOverviewFragment.CellSelection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/**
 * The job screens as the app reaches them: the job list after sign-in, the overview of the job a
 * row opens, the section each overview card opens, unavailable time.
 */
@RunWith(RobolectricTestRunner.class)
public class JobScreensTest {
    /**
     * The signed-in app host; its server is stopped after each test.
     */
    private AppHost host;
    /**
     * The screen on top right after sign-in, asserted to be the job list; most tests start from
     * its callbacks and menu.
     */
    private JobListActivity list;
    /**
     * The seeded slot, job and location that the tests open, change and save.
     */
    private JobTestData data;

    @Before
    public void signIn() throws Exception {
        host = new AppHost();
        Activity top = host.signedIn();
        // Sign-in must land on the job list, or the cast below would fail.
        assertTrue(top instanceof JobListActivity);
        list = (JobListActivity) top;
        data = new JobTestData();
    }

    @After
    public void stop() {
        // Stops the host's server so it does not outlive the test.
        host.server.stop();
    }

    @Test
    public void aJobOpenedFromTheListShowsItsOverview() throws Exception {
        // Opening a row stores both the job and its slot in Selected and starts the overview.
        list.onJobOpened(data.slot.getUuid(), data.job.getUuid());
        Intent next = shadowOf(host.app).getNextStartedActivity();
        assertEquals(JobOverviewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(data.job.getUuid(), Selected.selectedJob.getUuid());
        assertEquals(data.slot.getUuid(), Selected.selectedTimeSlot.getUuid());
        // the overview reads the job's state: paused, then completed
        pausedThenCompleted(() -> assertEquals("Job " + data.job.getJobId() + ": Paused", overviewState()),
                () -> assertEquals("Job " + data.job.getJobId() + ": Completed", overviewState()));
    }

    /** The crew member starts and pauses the job, then completes it; each check runs on the saved state. */
    private void pausedThenCompleted(Runnable paused, Runnable completed) throws Exception {
        // The signed-in user's uuid, or the mobile value when there is none, which is the crew
        // member these steps act on.
        String me = com.ixsatra.app.FAApplication.getSettings().getUserUuidOrMobile();
        data.job.addCrewMemberAt(me, com.ixsatra.app.utils.DateUtils.today());
        data.job.startJob(me, com.ixsatra.app.utils.DateUtils.today());
        data.job.pause(me, "Lunch");
        // Saved before the check runs, because each check reopens a screen that reads the stored
        // job, not this in-memory copy.
        FaDataStores.getInstance().jobStore.save(data.job);
        paused.run();
        // Completed on the same in-memory job and saved again, so the second check sees the
        // completed state.
        data.job.completeFor(me, com.ixsatra.app.utils.DateUtils.today());
        FaDataStores.getInstance().jobStore.save(data.job);
        completed.run();
    }

    /** The state line of the overview that the list opens for the job's row. */
    private String overviewState() {
        // The row is opened anew on each call, so the overview is built from the job as last
        // saved.
        list.onJobOpened(data.slot.getUuid(), data.job.getUuid());
        Activity overview = com.ixsatra.app.Screens.open(shadowOf(host.app).getNextStartedActivity(), JobOverviewActivity.class);
        // Screens.shown returns the text of the label_job_state view.
        return com.ixsatra.app.Screens.shown(overview, com.ixsatra.app.R.id.label_job_state);
    }

    @Test
    public void eachOverviewCardOpensItsSection() {
        // Sets the selected slot and job directly instead of going through the list, since the
        // overview reads them from Selected.
        Selected.selectSlotAndJob(data.slot.getUuid(), data.job.getUuid());
        JobOverviewActivity overview = Robolectric.buildActivity(JobOverviewActivity.class).setup().get();

        card(overview, JobOverviewCardDetails.class).getCardView().performClick();
        Intent details = shadowOf(host.app).getNextStartedActivity();
        assertEquals(JobDetailsActivity.class.getName(), details.getComponent().getClassName());
        // the job is not started yet: its details say so under "Started"
        assertEquals("Not started", com.ixsatra.app.Screens.shown(com.ixsatra.app.Screens.open(details, JobDetailsActivity.class), com.ixsatra.app.R.id.due_date_value));

        // The customer card takes its click on the card_layout inside it, not on the card view
        // itself.
        card(overview, JobOverviewCardCustomer.class).getCardView().findViewById(com.ixsatra.app.R.id.card_layout).performClick();
        Intent customer = shadowOf(host.app).getNextStartedActivity();
        assertEquals(JobCustomerActivity.class.getName(), customer.getComponent().getClassName());

        card(overview, JobOverviewCardTasks.class).getCardView().performClick();
        Intent tasks = shadowOf(host.app).getNextStartedActivity();
        assertEquals(JobActivity.class.getName(), tasks.getComponent().getClassName());
        // The tasks card opens JobActivity with the job uuid and the TASKS cell's ordinal as
        // job_cell; -1 is only the fallback if the extra is missing.
        assertEquals(CellSelection.TASKS.ordinal(), tasks.getIntExtra("job_cell", -1));
        assertEquals(data.job.getUuid(), tasks.getStringExtra("job_uuid"));
    }

    @Test
    public void unavailableTimeOpensReadOnlyFromTheList() throws Exception {
        // The span from 1_700_000_000 to 1_700_090_000 is 90,000 seconds, or 25 hours, which shows
        // as 1d 1h 0m.
        FaDataStores.getInstance().unavailableTimeStore.insertModel(new com.ixsatra.app.data.models.UnavailableTime(new org.json.JSONObject()
                .put("uuid", "ut-1").put("type_ref", "t-1").put("details", "Dentist").put("start", 1_700_000_000L).put("end", 1_700_090_000L)));
        // The list passes on the record uuid and the row uuid, and both come back as extras of
        // UnavailableTimeActivity.
        list.onActivitySelected("ut-1", "row-1");
        Intent next = shadowOf(host.app).getNextStartedActivity();
        assertEquals(UnavailableTimeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("ut-1", next.getStringExtra(UnavailableTimeActivity.UUID_EXTRA));
        assertEquals("row-1", next.getStringExtra(UnavailableTimeActivity.ROW_UUID_EXTRA));
        Activity screen = com.ixsatra.app.Screens.open(next, UnavailableTimeActivity.class);
        assertEquals("Dentist", com.ixsatra.app.Screens.shown(screen, com.ixsatra.app.R.id.details));
        assertEquals("1d 1h 0m", com.ixsatra.app.Screens.shown(screen, com.ixsatra.app.R.id.duration));
    }

    /** The dashboard's span picker (the list's first row) filters the slots by the span picked. */
    @Test
    public void theListFiltersItsSlotsByTheSpanPickedAndARowOpensItsJob() throws Exception {
        // The picker is itself a row of this RecyclerView, so pickSpan looks for it in the list's
        // rows.
        RecyclerView rows = list.findViewById(com.ixsatra.app.R.id.recyclerView);
        pickSpan(rows, "All");
        View row = rowOf(rows, data.job.getJobId());
        assertNotNull(row);

        pickSpan(rows, "Today");
        assertNull(rowOf(rows, data.job.getJobId())); // the slot is not today's

        pickSpan(rows, "All");
        // The click goes on the row's container view, which is what opens the job's overview and
        // selects it.
        rowOf(rows, data.job.getJobId()).findViewById(com.ixsatra.app.R.id.container).performClick();
        Intent next = shadowOf(host.app).getNextStartedActivity();
        assertEquals(JobOverviewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(data.job.getUuid(), Selected.selectedJob.getUuid());
    }

    /** A job with no asset of its own whose tasks are on two assets shows one asset and "+1 more" in its row. */
    @Test
    public void aRowCountsTheAssetsOfTheJobsTasks() throws Exception {
        FaDataStores stores = FaDataStores.getInstance();
        // Each asset gets an accomplished record that ties its own task to the job and to that
        // asset, giving the job's tasks two assets.
        for (String name : new String[]{"Crane", "Winch"}) {
            com.ixsatra.app.data.models.Asset asset = stores.assetStore.createAsset(null, data.location, name, "", "", "", "", "", "", "", "", new org.json.JSONArray(), new org.json.JSONArray());
            stores.accomplishedStore.createAccomplished(data.job.getUuid(), "task-" + name, asset.getUuid(), null, false, "",
                    java.math.BigDecimal.ONE, java.math.BigDecimal.ONE, new org.json.JSONArray(), new org.json.JSONArray());
        }
        RecyclerView rows = list.findViewById(com.ixsatra.app.R.id.recyclerView);
        pickSpan(rows, "All");
        View row = rowOf(rows, data.job.getJobId());
        assertNotNull(row);
        // Of the two assets, one is named and the other is counted in "+1 more assets".
        assertTrue(JobSectionsTest.shows(row, "+1 more assets"));
    }

    @Test
    public void searchingTheListKeepsOnlyTheJobsThatMatch() throws Exception {
        // The span is set through the fragment by ordinal, not through the picker, before the
        // search runs.
        JobListFragment fragment = (JobListFragment) list.getSupportFragmentManager().findFragmentById(com.ixsatra.app.R.id.main_container);
        fragment.onTimespanSelected(JobDbStore.TimespanFilter.ALL.ordinal());
        RecyclerView rows = list.findViewById(com.ixsatra.app.R.id.recyclerView);
        // The SearchView is the action view of the toolbar's search item.
        androidx.appcompat.widget.SearchView search = (androidx.appcompat.widget.SearchView)
                ((androidx.appcompat.widget.Toolbar) list.findViewById(com.ixsatra.app.R.id.toolbar)).getMenu().findItem(com.ixsatra.app.R.id.action_search).getActionView();
        search.setQuery("Nowhere", false);
        // A second of looper time lets the filtering run before the rows are read. The seeded job
        // matches "Harbour" but not "Nowhere".
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertNull(rowOf(rows, data.job.getJobId()));

        search.setQuery("Harbour", false);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertNotNull(rowOf(rows, data.job.getJobId()));
    }

    @Test
    public void theActionsButtonShowsTheActionsSheetOfTheJobLastOpened() throws Exception {
        // the sheet reads the job's state with its icon: paused, then completed
        pausedThenCompleted(() -> assertEquals("Paused:", sheetState(com.ixsatra.app.R.drawable.ic_status_paused)),
                () -> assertEquals("Completed:", sheetState(com.ixsatra.app.R.drawable.ic_status_completed)));
    }

    /** The state line of the actions sheet that the list's actions button shows for the job last opened, whose icon must be the one given; the sheet is closed again. */
    private String sheetState(int icon) {
        // The job is opened again so it is the one last opened that the actions button acts on.
        list.onJobOpened(data.slot.getUuid(), data.job.getUuid());
        list.getSupportFragmentManager().findFragmentById(com.ixsatra.app.R.id.main_container)
                .onOptionsItemSelected(new RoboMenuItem(com.ixsatra.app.R.id.actions));
        // Idling lets the bottom sheet show before it is looked up by its tag.
        AppHost.idle();
        ModalBottomSheet sheet = (ModalBottomSheet) list.getSupportFragmentManager().findFragmentByTag("bottom sheet");
        android.widget.ImageView iconView = sheet.getDialog().findViewById(com.ixsatra.app.R.id.modal_bottom_sheet_status_icon_view);
        android.widget.TextView state = sheet.getDialog().findViewById(com.ixsatra.app.R.id.modal_bottom_sheet_status_text_view);
        // The state view is laid out first, so its height is measured before being checked.
        com.ixsatra.app.Screens.layOut(state);
        assertTrue(state.isShown() && state.getHeight() > 0 && iconView.getHeight() > 0);
        // The icon is checked by the drawable resource it was created from.
        assertEquals(icon, shadowOf(iconView.getDrawable()).getCreatedFromResId());
        // The sheet is dismissed and the looper idled, so the second call starts with no sheet
        // showing.
        sheet.dismiss();
        AppHost.idle();
        return state.getText().toString();
    }

    @Test
    public void theActionsSheetStartsTheJobLastOpenedAfterClockingIn() throws Exception {
        String me = com.ixsatra.app.FAApplication.getSettings().getUserUuidOrMobile();
        data.job.addCrewMemberAt(me, com.ixsatra.app.utils.DateUtils.today());
        FaDataStores.getInstance().jobStore.save(data.job);
        // The start button asks to clock in first; the positive button answers yes.
        sheetTap(com.ixsatra.app.R.id.modal_bottom_sheet_start_button).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        // The job is read back from the store, so this checks the saved state.
        assertTrue(FaDataStores.getInstance().jobStore.get(data.job.getUuid()).getCrewMember(me).isStarted());
        assertTrue(FaDataStores.getInstance().timeEntryStore.isClockedIn());
    }

    /** Clocking out on the actions sheet while the job last opened runs asks to pause it first, not to end a travel; pausing it then clocks out. */
    @Test
    public void theActionsSheetAsksToPauseTheRunningJobAtClockOutThenPausesItAndClocksOut() throws Exception {
        String me = startedAndClockedIn();
        androidx.appcompat.app.AlertDialog ask = sheetTap(com.ixsatra.app.R.id.modal_bottom_sheet_clock_out_button);
        // The question must be item 1 of confirm_pause_all_jobs, the pause prompt, not the travel
        // one. Nothing changes until it is answered.
        assertEquals(list.getResources().getStringArray(com.ixsatra.app.R.array.confirm_pause_all_jobs)[1], message(ask));
        assertTrue(FaDataStores.getInstance().timeEntryStore.isClockedIn());
        ask.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick(); // Pause jobs and clock out
        AppHost.idle();
        assertTrue(FaDataStores.getInstance().jobStore.get(data.job.getUuid()).getCrewMember(me).isPaused());
        assertFalse(FaDataStores.getInstance().timeEntryStore.isClockedIn());
    }

    @Test
    public void clockingOutWhileTravellingEndsTheTravelThenClocksOut() throws Exception {
        String me = com.ixsatra.app.FAApplication.getSettings().getUserUuidOrMobile();
        data.job.addCrewMemberAt(me, com.ixsatra.app.utils.DateUtils.today());
        // The member is added and travelling but never started.
        data.job.beginTravel(me);
        FaDataStores.getInstance().jobStore.save(data.job);
        FaDataStores.getInstance().timeEntryStore.clockIn("clockin");
        androidx.appcompat.app.AlertDialog ask = sheetTap(com.ixsatra.app.R.id.modal_bottom_sheet_clock_out_button);
        // While travelling, the clock-out prompt is item 1 of confirm_clock_out. Confirming it
        // ends the travel and clocks out.
        assertEquals(list.getResources().getStringArray(com.ixsatra.app.R.array.confirm_clock_out)[1], message(ask));
        ask.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick(); // Clock out
        AppHost.idle();
        assertFalse(FaDataStores.getInstance().jobStore.get(data.job.getUuid()).getCrewMember(me).isInTransit());
        assertFalse(FaDataStores.getInstance().timeEntryStore.isClockedIn());
    }

    /** Completing the running job at clock-out while it has an open task says so, and leaves the user clocked in. */
    @Test
    public void completingTheRunningJobAtClockOutWithAnOpenTaskSaysSo() throws Exception {
        FaDataStores stores = FaDataStores.getInstance();
        // The task is left open, which makes completing the job fail with warnings.
        com.ixsatra.app.data.models.Task task = stores.taskStore.createTask("Inspection", "", false, java.math.BigDecimal.TEN, java.math.BigDecimal.ONE, false, 0, 0, new org.json.JSONArray());
        stores.accomplishedStore.createAccomplished(data.job.getUuid(), task.getUuid(), null, null, false, "",
                java.math.BigDecimal.TEN, java.math.BigDecimal.ONE, new org.json.JSONArray(), new org.json.JSONArray());
        startedAndClockedIn();
        // The negative button of the clock-out prompt completes the job and clocks out.
        sheetTap(com.ixsatra.app.R.id.modal_bottom_sheet_clock_out_button).getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick(); // Complete job and clock out
        AppHost.idle();
        // A new dialog shows item 1 of job_has_warnings, and the user stays clocked in because the
        // completion did not go through.
        assertEquals(list.getResources().getStringArray(com.ixsatra.app.R.array.job_has_warnings)[1],
                message((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()));
        assertTrue(stores.timeEntryStore.isClockedIn());
    }

    /** The signed-in user starts the job and clocks in; their uuid. */
    private String startedAndClockedIn() throws Exception {
        // Adds, starts and saves the signed-in user on the seeded job, then clocks in with the
        // "clockin" argument.
        String me = com.ixsatra.app.FAApplication.getSettings().getUserUuidOrMobile();
        data.job.addCrewMemberAt(me, com.ixsatra.app.utils.DateUtils.today());
        data.job.startJob(me, com.ixsatra.app.utils.DateUtils.today());
        FaDataStores.getInstance().jobStore.save(data.job);
        FaDataStores.getInstance().timeEntryStore.clockIn("clockin");
        return me;
    }

    private static String message(androidx.appcompat.app.AlertDialog dialog) {
        // The message of an AlertDialog is the TextView with the platform id android.R.id.message.
        return ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Taps a button of the actions sheet of the job last opened; the question it asks. */
    private androidx.appcompat.app.AlertDialog sheetTap(int button) {
        // Opens the job, shows its actions sheet and taps the given button. It returns the dialog
        // shown last, which is the question the button asked.
        list.onJobOpened(data.slot.getUuid(), data.job.getUuid());
        list.getSupportFragmentManager().findFragmentById(com.ixsatra.app.R.id.main_container)
                .onOptionsItemSelected(new RoboMenuItem(com.ixsatra.app.R.id.actions));
        ModalBottomSheet sheet = (ModalBottomSheet) list.getSupportFragmentManager().findFragmentByTag("bottom sheet");
        sheet.getDialog().findViewById(button).performClick();
        // Idling lets the button's dialog show before it is fetched as the latest dialog.
        AppHost.idle();
        return (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void plusOpensTheNewJobWizardWhoseJobOpensAndShowsInTheList() throws Exception {
        // A customer, held in a variable named stores, with one location, Shed 9, that the
        // wizard's pickers are told to pick.
        com.ixsatra.app.data.models.Customer stores = FaDataStores.getInstance().customerStore.createCustomer("Quay Stores", null,
                null, null, null, true, false, new org.json.JSONArray());
        com.ixsatra.app.data.models.Location shed = FaDataStores.getInstance().locationStore.createLocation(stores, "Shed 9", "Quay Road",
                "Portside", null, null, "PS1", 0, null, null, false, new org.json.JSONArray());
        JobListFragment fragment = (JobListFragment) list.getSupportFragmentManager().findFragmentById(com.ixsatra.app.R.id.main_container);
        fragment.onOptionsItemSelected(new RoboMenuItem(com.ixsatra.app.R.id.action_new_job));
        // The wizard is started for a result. The request is kept so the wizard's result can be
        // sent back to the list under it.
        org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(list).getNextStartedActivityForResult();
        // The application shadow records the same start, so the wizard's class is checked there.
        assertEquals(NewJobWizardActivity.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
        NewJobWizardActivity wizard = Robolectric.buildActivity(NewJobWizardActivity.class, asked.intent).setup().get();
        assertEquals(wizard.getString(com.ixsatra.app.R.string.job_type_quote), com.ixsatra.app.Screens.shown(wizard, com.ixsatra.app.R.id.jobslist_jobtypeselection_selectquote));
        assertEquals(wizard.getString(com.ixsatra.app.R.string.job_type_continue), com.ixsatra.app.Screens.shown(wizard, com.ixsatra.app.R.id.common_continue));
        // Continuing with the default choice sets up a job at a location with no crew, which leads
        // on to the customer, location and contact pickers.
        com.ixsatra.app.Screens.click(wizard, com.ixsatra.app.R.id.common_continue); // a job at a location, no crew
        // the pickers' choices, as their rows send them
        new com.ixsatra.app.ui.CustomersFragment.CustomerPicked(stores).broadcast();
        AppHost.idle();
        new com.ixsatra.app.ui.LocationsFragment.LocationPicked(shed).broadcast();
        AppHost.idle();
        new com.ixsatra.app.ui.ContactsFragment.ContactPicked(null).broadcast();
        AppHost.idle();
        // With the contact picked as null, the wizard has all it needs and finishes.
        assertTrue(wizard.isFinishing());

        // The wizard's result code and intent are handed to the list, which then opens the new
        // job's overview.
        shadowOf(list).receiveResult(asked.intent, shadowOf(wizard).getResultCode(), shadowOf(wizard).getResultIntent());
        Intent next = shadowOf(host.app).getNextStartedActivity();
        assertEquals(JobOverviewActivity.class.getName(), next.getComponent().getClassName());
        // The new job is selected, and its location is the one picked.
        assertEquals(shed.getUuid(), Selected.selectedJob.getLocationRef());
        fragment.onTimespanSelected(JobDbStore.TimespanFilter.ALL.ordinal());
        // With all spans shown, the new job's row shows its customer's name.
        assertNotNull(rowOf((RecyclerView) list.findViewById(com.ixsatra.app.R.id.recyclerView), "Quay Stores"));
    }

    /** On a customer without locations the wizard's popup offers to add one; that answer opens the customer's locations, where one is added, and back in the wizard the customer's location is picked. */
    @Test
    public void theNewJobWizardOffersALocationForACustomerWithoutOne() throws Exception {
        // A customer with no locations.
        com.ixsatra.app.data.models.Customer bare = FaDataStores.getInstance().customerStore.createCustomer("Bare Ltd", null,
                null, null, null, true, false, new org.json.JSONArray());
        JobListFragment fragment = (JobListFragment) list.getSupportFragmentManager().findFragmentById(com.ixsatra.app.R.id.main_container);
        fragment.onOptionsItemSelected(new RoboMenuItem(com.ixsatra.app.R.id.action_new_job));
        // The wizard is kept as a controller so it can be paused, stopped and restarted around the
        // results it waits for.
        org.robolectric.android.controller.ActivityController<NewJobWizardActivity> wizard = Robolectric.buildActivity(NewJobWizardActivity.class,
                shadowOf(list).getNextStartedActivityForResult().intent).setup();
        com.ixsatra.app.Screens.click(wizard.get(), com.ixsatra.app.R.id.common_continue); // a job at a location
        new com.ixsatra.app.ui.CustomersFragment.CustomerPicked(bare).broadcast();
        AppHost.idle();
        // Picking a customer with no location makes the wizard start a popup for a result.
        org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(wizard.get()).getNextStartedActivityForResult();
        Activity popup = Robolectric.buildActivity(com.ixsatra.app.ui.PopupActivity.class, asked.intent).setup().get();
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("This customer has no locations yet. A job needs one.", ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Cancel", dialog.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).getText().toString());
        android.widget.Button add = dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE);
        assertEquals("Add location", add.getText().toString());
        add.performClick();
        AppHost.idle();
        // The wizard is paused and stopped, given the popup's result, then restarted, as when it
        // comes back to the front.
        wizard.pause().stop();
        shadowOf(wizard.get()).receiveResult(asked.intent, shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
        wizard.restart().start().resume();
        AppHost.idle();
        // After the add-location answer, the wizard starts the customer's location list for a
        // result.
        Intent locations = shadowOf(wizard.get()).getNextStartedActivityForResult().intent;
        com.ixsatra.app.FAApplication.getSettings().setEntities(new org.json.JSONObject().put("Location", new org.json.JSONObject()
                .put("permissions", new org.json.JSONObject().put("create", true)))); // the server grants new locations
        // Inside this test, list names the location list and hides the field of the same name.
        Activity list = com.ixsatra.app.Screens.open(locations, com.ixsatra.app.ui.LocationListActivity.class);
        assertEquals("Bare Ltd", ((androidx.appcompat.app.AppCompatActivity) list).getSupportActionBar().getTitle());
        com.ixsatra.app.Screens.tapMenu(list, "New location");
        Activity create = com.ixsatra.app.Screens.open(shadowOf(list).getNextStartedActivity(), com.ixsatra.app.ui.LocationNewActivity.class);
        com.ixsatra.app.Screens.type(create, com.ixsatra.app.R.id.name, "Back Gate");
        com.ixsatra.app.Screens.type(create, com.ixsatra.app.R.id.city, "Quay Road");
        com.ixsatra.app.Screens.type(create, com.ixsatra.app.R.id.address, "Portside");
        com.ixsatra.app.Screens.click(create, com.ixsatra.app.R.id.ok);
        // A second location is stored directly, so the list has a row that the scan must drop.
        FaDataStores.getInstance().locationStore.createLocation(bare, "Side Door", "", "", "", "", "", 0, 0.0, 0.0, false, new org.json.JSONArray());
        com.ixsatra.app.Screens.scan(list, "Back Gate"); // a code scanned on the list narrows it to the match
        // After scanning "Back Gate", one row is left.
        assertEquals(1, com.ixsatra.app.Screens.rows(list));
        com.ixsatra.app.Screens.layOut(list.getWindow().getDecorView());
        assertEquals("Back Gate", com.ixsatra.app.Screens.shown(list, com.ixsatra.app.R.id.location_name_txt));
        wizard.pause().stop();
        // Coming back from the locations with RESULT_CANCELED, no location is handed back, so the
        // customer is picked again below.
        shadowOf(wizard.get()).receiveResult(locations, Activity.RESULT_CANCELED, null); // back from the locations
        wizard.restart().start().resume();
        new com.ixsatra.app.ui.CustomersFragment.CustomerPicked(bare).broadcast();
        AppHost.idle();
        // Screens.found keeps laying out and searching until a cell showing Back Gate appears.
        View row = com.ixsatra.app.Screens.found(() -> { // the cells are made on their own thread
            com.ixsatra.app.Screens.layOut(wizard.get().getWindow().getDecorView());
            android.view.ViewGroup cells = wizard.get().findViewById(com.ixsatra.app.R.id.cellsList);
            for (int i = 0; i < cells.getChildCount(); i++) if (JobSectionsTest.shows(cells.getChildAt(i), "Back Gate")) return cells.getChildAt(i);
            return null;
        });
        row.performClick(); // the wizard goes on with the new location: its contact
        AppHost.idle();
        // Picking the new location moves the wizard on to its contacts step.
        assertTrue(JobSectionsTest.has(wizard.get(), com.ixsatra.app.ui.ContactsFragment.class));
    }

    @Test
    public void aQuoteRejectedOnTheJobScreenIsSyncedAndItsDetailsOpen() throws Exception {
        // The Quote entity's enable_reject workflow makes the reject action available.
        com.ixsatra.app.FAApplication.getSettings().setEntities(new org.json.JSONObject().put("Quote", new org.json.JSONObject()
                .put("workflows", new org.json.JSONObject().put("enable_reject", true))));
        String me = com.ixsatra.app.FAApplication.getSettings().getUserUuidOrMobile();
        // The job is set to quote state 0, then started and completed by the signed-in user, and
        // saved before the screen is built.
        data.job.setQuoteState(0);
        data.job.addCrewMemberAt(me, com.ixsatra.app.utils.DateUtils.today());
        data.job.startJob(me, com.ixsatra.app.utils.DateUtils.today());
        data.job.completeFor(me, com.ixsatra.app.utils.DateUtils.today());
        FaDataStores.getInstance().jobStore.save(data.job);
        // the job screen as the overview's tasks card opens it; its prices pane from its own overview
        org.robolectric.android.controller.ActivityController<JobActivity> screen = Robolectric.buildActivity(JobActivity.class,
                new Intent().putExtra("job_uuid", data.job.getUuid()).putExtra("time_slot", data.slot)
                        .putExtra("job_cell", CellSelection.TASKS.ordinal())).setup();
        // The price card's click opens the prices pane, where the reject button appears once its
        // cells are built.
        card(screen.get(), JobOverviewCardPrice.class).getCardView().performClick();
        AppHost.idle();
        com.ixsatra.app.Screens.found(() -> { // the cells are made on their own thread
            com.ixsatra.app.Screens.layOut(screen.get().getWindow().getDecorView());
            return screen.get().findViewById(com.ixsatra.app.R.id.reject);
        });
        assertEquals(screen.get().getString(com.ixsatra.app.R.string.quote_reject), com.ixsatra.app.Screens.shown(screen.get(), com.ixsatra.app.R.id.reject));
        com.ixsatra.app.Screens.click(screen.get(), com.ixsatra.app.R.id.reject);
        // Reject starts an input popup for a result, with the reason typed into its dialog.
        org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(screen.get()).getNextStartedActivityForResult();
        Activity popup = Robolectric.buildActivity(com.ixsatra.app.ui.PopupInputActivity.class, asked.intent).setup().get();
        // The popup's keyboard opens after a short delay, so 100 ms of looper time pass before the
        // dialog is read.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); // its keyboard opens
        android.app.AlertDialog input = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((android.widget.EditText) input.findViewById(-2)).setText("Too dear");
        input.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        // the popup's answer comes back as the job screen returns to the front
        screen.pause().stop();
        // The popup's result is sent back with RESULT_OK, and the job screen is paused and stopped
        // first, then restarted.
        shadowOf(screen.get()).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(popup).getResultIntent());
        screen.restart().start().resume();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(250));
        Intent details = shadowOf(host.app).getNextStartedActivity();
        assertEquals(JobDetailsActivity.class.getName(), details.getComponent().getClassName());
        // After the rejection, the job screen opens the job's details and finishes.
        assertTrue(screen.get().isFinishing());
        // host.settle runs the finishing screen on to the sync dialog activity it leads to, then
        // settles that one.
        Activity syncDialog = host.settle(screen.get());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(250)); // the sync starts 200 ms after its dialog shows
        host.settle(syncDialog);
        // The record the host's server stored under Activities for the job carries quote_state 2
        // and the typed reason.
        com.google.gson.JsonObject sent = host.server.store.record("Activities", data.job.getUuid());
        assertEquals(2, sent.get("quote_state").getAsInt());
        assertEquals("Too dear", sent.get("quote_reject_reason").getAsString());
    }

    /** Picks a span on the dashboard's picker, which the screen shows at 1080x1920. */
    private void pickSpan(RecyclerView rows, String span) throws InterruptedException {
        // This call only waits for the list's loader and lays out its rows; its result is ignored.
        rowOf(rows, ""); // once the list has delivered its rows, the picker among them
        com.ixsatra.app.Screens.layOut(rows);
        android.widget.Spinner picker = rows.findViewById(com.ixsatra.app.R.id.spinner);
        assertTrue(picker.isShown() && picker.getHeight() > 0);
        for (int i = 0; i < picker.getCount(); i++) {
            // Any entry whose text equals the span is selected; if none does, the assertion below
            // fails.
            if (span.equals(picker.getItemAtPosition(i).toString())) picker.setSelection(i);
        }
        assertEquals(span, picker.getSelectedItem().toString());
    }

    /** The list's row showing a text, once the list's loader has delivered. */
    private static View rowOf(RecyclerView rows, String text) throws InterruptedException {
        // 100 rounds of idling with 20 ms sleeps, at least 2 seconds, give the background loader
        // time to deliver rows to the main looper.
        for (int i = 0; i < 100; i++) {
            AppHost.idle();
            Thread.sleep(20);
        }
        AppHost.idle();
        // Measured 1080 wide and up to 20000 tall, so every row is laid out as a child, not only
        // one screenful.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        rows.layout(0, 0, 1080, 20000);
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Returns the first laid-out row that shows the text, or null if none does.
            if (JobSectionsTest.shows(rows.getChildAt(i), text)) return rows.getChildAt(i);
        }
        return null;
    }

    private static <T extends View> T card(Activity activity, Class<T> type) {
        // Finds the first view of the given type under the activity's decor view, and fails with
        // the type's simple name if there is none.
        T found = JobSectionsTest.find(activity.getWindow().getDecorView(), type);
        assertNotNull(type.getSimpleName(), found);
        return found;
    }
}
