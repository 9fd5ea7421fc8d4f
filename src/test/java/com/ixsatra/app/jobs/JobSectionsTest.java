package com.ixsatra.app.jobs;

import static com.ixsatra.app.jobs.JobTestData.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.ixsatra.app.FAApplication;
import com.ixsatra.app.Screens;
import com.ixsatra.app.data.Selected;
import com.ixsatra.app.data.db.stores.FaDataStores;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The sections of a job, each opened by the intent its overview card sends. */
@RunWith(RobolectricTestRunner.class)
public class JobSectionsTest {
    private JobTestData data;
    private JobOverviewActivity overview;

    @Before
    public void openOverview() throws Exception {
        // signed in as a sync leaves it
        FAApplication.getSettings().setAuthToken("token");
        FAApplication.getSettings().setUserName("ann@example.com");
        FAApplication.getSettings().setUserUuid("u1");
        user("u1", "Ann");
        data = new JobTestData();
        data.job.addCrewMemberAt("u1", com.ixsatra.app.utils.DateUtils.today());
        FaDataStores.getInstance().jobStore.save(data.job);
        Selected.selectSlotAndJob(data.slot.getUuid(), data.job.getUuid());
        overview = Robolectric.buildActivity(JobOverviewActivity.class).setup().get();
    }

    /** Clicks the overview's card and opens the screen it starts. */
    private Activity section(Class<? extends JobOverviewCardBase> card) throws Exception {
        return section(card, 0);
    }

    /** The same, clicking the card's inner view that takes the clicks. */
    private Activity section(Class<? extends JobOverviewCardBase> card, int inner) throws Exception {
        JobOverviewCardBase found = find(overview.getWindow().getDecorView(), card);
        assertNotNull(card.getSimpleName(), found);
        (inner == 0 ? found.getCardView() : found.getCardView().findViewById(inner)).performClick();
        Screens.idle();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(card.getSimpleName() + " opens nothing", next);
        Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Activity screen = Screens.open(next, type);
        assertFalse(type.getSimpleName(), screen.isFinishing());
        return screen;
    }

    @Test
    public void theDetailsShowTheJobsDescription() throws Exception {
        Activity details = section(JobOverviewCardDetails.class);
        assertTrue(shows(details, data.job.getDescription()));
    }

    @Test
    public void aDescriptionTypedInTheDetailsIsSavedWithTheJob() throws Exception {
        Activity details = section(JobOverviewCardDetails.class);
        find(details.findViewById(com.ixsatra.app.R.id.description_edit), android.widget.EditText.class).setText("Replace the quay valve");
        // the details save on an IO thread
        for (int i = 0; i < 100 && !"Replace the quay valve".equals(FaDataStores.getInstance().jobStore.get(data.job.getUuid()).getDescription()); i++) {
            Thread.sleep(20);
            Screens.idle();
        }
        assertEquals("Replace the quay valve", FaDataStores.getInstance().jobStore.get(data.job.getUuid()).getDescription());
    }

    @Test
    public void autoInvoiceIsSwitchedOnInTheDetailsToTheCustomersEmail() throws Exception {
        FAApplication.getSettings().setEntities(new org.json.JSONObject().put("Job", new org.json.JSONObject()
                .put("workflows", new org.json.JSONObject().put("enable_auto_invoice", true))));
        Activity details = section(JobOverviewCardDetails.class);
        assertTrue(shows(details, "office@harbour.example"));
        Screens.click(details, com.ixsatra.app.R.id.auto_invoice_switch);
        assertTrue(FaDataStores.getInstance().jobStore.get(data.job.getUuid()).isAutoInvoice());
    }

    @Test
    public void aCustomerSignsBeforeTheWorkFromTheDetails() throws Exception {
        FAApplication.getSettings().setEnableDoubleSignature(true);
        Activity details = section(JobOverviewCardDetails.class);
        details.findViewById(com.ixsatra.app.R.id.pre_work_signature).findViewById(com.ixsatra.app.R.id.signature_action).performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(next.getBooleanExtra("is_presignature", false));
        Activity signature = Screens.open(next, com.ixsatra.app.ui.SignatureNewActivity.class);
        Screens.type(signature, com.ixsatra.app.R.id.signee_notes_field, "Dana Quay");
        Screens.click(signature, com.ixsatra.app.R.id.button_save);
        assertTrue(signature.isFinishing());
        assertEquals("Dana Quay", FaDataStores.getInstance().jobStore.get(data.job.getUuid()).getPreSigneeName());
    }

    @Test
    public void aCustomFieldIsAddedToTheJobInTheDetailsAndFilledIn() throws Exception {
        FAApplication.getSettings().setEntities(new org.json.JSONObject().put("Job", new org.json.JSONObject()
                .put("custom_fields", new org.json.JSONArray().put(new org.json.JSONObject()
                        .put("uuid", "cf-gate").put("key", "Gate code").put("type", "Text").put("value", "").put("readonly_on_device", "false")))));
        Activity details = section(JobOverviewCardDetails.class);
        Screens.click(details, com.ixsatra.app.R.id.action_button);
        org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(details).getNextStartedActivityForResult();
        shadowOf(details).receiveResult(asked.intent, Activity.RESULT_OK, pickField(asked.intent, "Gate code"));
        Screens.idle();
        find(details.findViewById(com.ixsatra.app.R.id.custom_fields_layout), android.widget.EditText.class).setText("4711");
        org.json.JSONObject field = FaDataStores.getInstance().jobStore.get(data.job.getUuid()).getCustomFields().getJSONObject(0);
        assertEquals("cf-gate", field.getString("declaration_ref"));
        assertEquals("4711", field.getString("value"));
    }

    @Test
    public void aCustomFieldFilledInOnTheOldDetailsPaneIsSavedWithTheJob() throws Exception {
        FAApplication.getSettings().setEntities(new org.json.JSONObject().put("Job", new org.json.JSONObject()
                .put("custom_fields", new org.json.JSONArray().put(new org.json.JSONObject()
                        .put("uuid", "cf-gate").put("key", "Gate code").put("type", "Text").put("value", "").put("readonly_on_device", "false")))));
        data.job.setCustomFields(new org.json.JSONArray().put(new org.json.JSONObject().put("declaration_ref", "cf-gate").put("value", "")));
        FaDataStores.getInstance().jobStore.save(data.job);
        Intent intent = new com.ixsatra.app.ui.JobActivity.JobDetailsView(data.job, data.slot).setClass(RuntimeEnvironment.getApplication(), com.ixsatra.app.ui.JobActivity.class);
        org.robolectric.android.controller.ActivityController<com.ixsatra.app.ui.JobActivity> pane = Robolectric.buildActivity(com.ixsatra.app.ui.JobActivity.class, intent).setup();
        android.widget.EditText value = null;
        for (int i = 0; i < 100 && value == null; i++) { // the cells are made on their own thread
            Thread.sleep(20);
            Screens.idle();
            layOut(pane.get());
            View fields = pane.get().findViewById(com.ixsatra.app.R.id.fields_container);
            value = fields == null ? null : find(fields, android.widget.EditText.class);
        }
        value.setText("4711");
        pane.pause(); // the pane saves its editors
        assertEquals("4711", FaDataStores.getInstance().jobStore.get(data.job.getUuid()).getCustomFields().getJSONObject(0).getString("value"));
    }

    @Test
    public void aCustomFieldIsAddedToAJobsTaskAndFilledIn() throws Exception {
        FAApplication.getSettings().setEntities(new org.json.JSONObject().put("Task", new org.json.JSONObject()
                .put("custom_fields", new org.json.JSONArray().put(new org.json.JSONObject().put("uuid", "cf-torque").put("key", "Torque")
                        .put("type", "Text").put("value", "").put("readonly_on_device", "false").put("available_on_job", "true")))));
        FaDataStores stores = FaDataStores.getInstance();
        com.ixsatra.app.data.models.Task task = stores.taskStore.createTask("Valve inspection", "", false,
                java.math.BigDecimal.TEN, java.math.BigDecimal.ONE, false, 0, 0, new org.json.JSONArray());
        com.ixsatra.app.data.models.Accomplished acc = stores.accomplishedStore.createAccomplished(data.job.getUuid(), task.getUuid(), null, null, false, "",
                java.math.BigDecimal.TEN, java.math.BigDecimal.ONE, new org.json.JSONArray(), new org.json.JSONArray());
        data.job.startJob("u1", com.ixsatra.app.utils.DateUtils.today()); // a task's fields are edited on a started job
        stores.jobStore.save(data.job);
        // the task as the job's task list opens it
        Intent intent = new com.ixsatra.app.ui.JobTaskFragment.JobTaskView(data.job, acc, task).setClass(RuntimeEnvironment.getApplication(), com.ixsatra.app.ui.JobTasksActivity.class);
        org.robolectric.android.controller.ActivityController<com.ixsatra.app.ui.JobTasksActivity> controller =
                Robolectric.buildActivity(com.ixsatra.app.ui.JobTasksActivity.class, intent).setup();
        Activity screen = controller.get();
        taskView(screen, com.ixsatra.app.R.id.addCustomFieldButton).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        controller.pause().stop();
        Intent picked = pickField(asked.intent, "Torque");
        controller.restart();
        shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, picked);
        controller.resume();
        find(taskView(screen, com.ixsatra.app.R.id.customFieldsTable), android.widget.EditText.class).setText("35 Nm");
        org.json.JSONObject field = stores.accomplishedStore.get(acc.getUuid()).getCustomFields().getJSONObject(0);
        assertEquals("cf-torque", field.getString("declaration_ref"));
        assertEquals("35 Nm", field.getString("value"));
    }

    /** Ticks the field on the custom-field picker the intent opens and saves; returns the picker's answer. */
    private static Intent pickField(Intent intent, String key) {
        Activity picker = Screens.open(intent, com.ixsatra.app.ui.CustomFieldsAvailableActivity.class);
        layOut(picker);
        androidx.recyclerview.widget.RecyclerView rows = picker.findViewById(com.ixsatra.app.R.id.cfRecyclerView);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (shows(rows.getChildAt(i), key)) find(rows.getChildAt(i), android.widget.CheckBox.class).performClick();
        }
        Screens.idle();
        picker.findViewById(com.google.android.material.R.id.snackbar_action).performClick(); // save
        assertTrue(picker.isFinishing());
        return shadowOf(picker).getResultIntent();
    }

    /** A view of the task screen, once its cells (made on their own thread) are shown. */
    private static View taskView(Activity screen, int id) throws InterruptedException {
        View found = null;
        for (int i = 0; i < 100 && found == null; i++) {
            Thread.sleep(20);
            Screens.idle();
            layOut(screen);
            found = screen.findViewById(id);
        }
        return found;
    }

    @Test
    public void theScheduleIsShiftedThroughTheDateAndTimePickers() throws Exception {
        FAApplication.getSettings().setEntities(new org.json.JSONObject().put("Job", new org.json.JSONObject()
                .put("workflows", new org.json.JSONObject().put("enable_edit_scheduled_dt", true))));
        long before = data.job.getFirstSlotTime();
        Activity details = section(JobOverviewCardDetails.class);
        Screens.click(details, com.ixsatra.app.R.id.start_date_value);
        answer(android.content.DialogInterface.BUTTON_POSITIVE); // move the schedule?
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        java.util.Calendar day = java.util.Calendar.getInstance();
        day.set(picker.getDatePicker().getYear(), picker.getDatePicker().getMonth(), picker.getDatePicker().getDayOfMonth());
        day.add(java.util.Calendar.DAY_OF_MONTH, 1);
        picker.updateDate(day.get(java.util.Calendar.YEAR), day.get(java.util.Calendar.MONTH), day.get(java.util.Calendar.DAY_OF_MONTH));
        picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        assertEquals(before + 86400, FaDataStores.getInstance().jobStore.get(data.job.getUuid()).getFirstSlotTime());

        Screens.click(details, com.ixsatra.app.R.id.start_time_value);
        answer(android.content.DialogInterface.BUTTON_POSITIVE);
        ((android.app.TimePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).updateTime(7, 30);
        ((android.app.TimePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        day.setTimeInMillis((before + 86400) * 1000);
        day.set(java.util.Calendar.HOUR_OF_DAY, 7);
        day.set(java.util.Calendar.MINUTE, 30);
        assertEquals(day.getTimeInMillis() / 1000, FaDataStores.getInstance().jobStore.get(data.job.getUuid()).getFirstSlotTime());
    }

    @Test
    public void theScheduleStaysWithoutThePermissionAndOnceTheJobHasStarted() throws Exception {
        long before = data.job.getFirstSlotTime();
        Activity details = section(JobOverviewCardDetails.class);
        Screens.click(details, com.ixsatra.app.R.id.start_date_value);
        answer(android.content.DialogInterface.BUTTON_POSITIVE); // refused: not allowed
        assertFalse(org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof android.app.DatePickerDialog);

        FAApplication.getSettings().setEntities(new org.json.JSONObject().put("Job", new org.json.JSONObject()
                .put("workflows", new org.json.JSONObject().put("enable_edit_scheduled_dt", true))));
        data.job.startJob("u1", com.ixsatra.app.utils.DateUtils.today());
        FaDataStores.getInstance().jobStore.save(data.job);
        details = section(JobOverviewCardDetails.class);
        Screens.click(details, com.ixsatra.app.R.id.start_time_value);
        answer(android.content.DialogInterface.BUTTON_POSITIVE); // refused: started
        assertFalse(org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof android.app.TimePickerDialog);
        assertEquals(before, FaDataStores.getInstance().jobStore.get(data.job.getUuid()).getFirstSlotTime());
    }

    /** Lays the whole screen out, tall enough for every row of its lists to be made. */
    private static void layOut(Activity screen) {
        View root = screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 20000);
    }

    @Test
    public void completingFromTheDetailsAfterThePreWorkSignatureAsksForTheCustomersSignature() throws Exception {
        FAApplication.getSettings().setEnableDoubleSignature(true);
        data.job.startJob("u1", com.ixsatra.app.utils.DateUtils.today());
        FaDataStores.getInstance().jobStore.save(data.job);
        Activity details = section(JobOverviewCardDetails.class);
        details.findViewById(com.ixsatra.app.R.id.pre_work_signature).findViewById(com.ixsatra.app.R.id.signature_action).performClick();
        Intent signing = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        shadowOf(details).receiveResult(signing, Activity.RESULT_OK, new Intent());
        Screens.idle();
        answer(android.content.DialogInterface.BUTTON_POSITIVE); // complete the job?
        answer(android.content.DialogInterface.BUTTON_POSITIVE); // who signs? the customer, after the work
        Intent after = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(com.ixsatra.app.ui.SignatureNewActivity.class.getName(), after.getComponent().getClassName());
        assertFalse(after.getBooleanExtra("is_presignature", true));
    }

    private static void answer(int button) {
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(button).performClick();
        Screens.idle();
    }

    @Test
    public void theCustomerPaneShowsTheCustomerAndLocation() throws Exception {
        JobOverviewCardCustomer card = find(overview.getWindow().getDecorView(), JobOverviewCardCustomer.class);
        card.getCardView().findViewById(com.ixsatra.app.R.id.card_layout).performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity pane = Screens.open(next, JobCustomerActivity.class);
        assertTrue(shows(pane, "Harbour Works"));
        assertTrue(shows(pane, "Quay Road"));
    }

    @Test
    public void theLocationsJobHistoryOpensFromTheCustomerPaneOnceRetrieved() throws Exception {
        JobCustomerFragment pane = (JobCustomerFragment) ((FragmentActivity) section(JobOverviewCardCustomer.class, com.ixsatra.app.R.id.card_layout))
                .getSupportFragmentManager().getFragments().get(0);
        pane.onSyncEvent(new com.ixsatra.app.services.SyncService.SyncMessage(
                com.ixsatra.app.FAConstants.SYNC_EVENT.HISTORY_OF_LOCATION_RETRIEVED, data.location));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(next.getBooleanExtra("is_history", false));
        Activity history = Screens.open(next, com.ixsatra.app.ui.JobsListOnlyActivity.class);
        assertFalse(history.isFinishing());
        boolean listed = false;
        for (int i = 0; i < 100 && !listed; i++) {
            Thread.sleep(20);
            Screens.idle();
            View root = history.getWindow().getDecorView();
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            listed = shows(history, "Dock 4");
        }
        assertTrue(listed);
    }

    @Test
    public void aCrewMemberStartsFromTheCrewScreen() throws Exception {
        Activity crew = section(JobOverviewCardCrew.class, com.ixsatra.app.R.id.jo_crew_inner);
        androidx.recyclerview.widget.RecyclerView list = crew.findViewById(com.ixsatra.app.R.id.crewList);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 20000);
        View ann = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), "Ann") && list.getChildAt(i).findViewById(com.ixsatra.app.R.id.action_start) != null) ann = list.getChildAt(i);
        }
        ann.findViewById(com.ixsatra.app.R.id.action_start).performClick();
        Screens.idle();
        assertTrue(FaDataStores.getInstance().jobStore.get(data.job.getUuid()).getCrewMember("u1").isStarted());
    }

    @Test
    public void aCrewMemberTravelsPausesAndCompletesFromTheCrewScreen() throws Exception {
        user("u2", "Ben");
        data.job.addCrewMemberAt("u2", com.ixsatra.app.utils.DateUtils.today());
        FaDataStores.getInstance().jobStore.save(data.job);
        Activity crew = section(JobOverviewCardCrew.class, com.ixsatra.app.R.id.jo_crew_inner);
        crewAction(crew, com.ixsatra.app.R.id.action_begin_travel);
        assertTrue(member("u1").isInTransit());
        crewAction(crew, com.ixsatra.app.R.id.action_start);
        assertTrue(member("u1").isStarted());
        crewAction(crew, com.ixsatra.app.R.id.action_pause);
        android.app.Dialog reason = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.EditText) reason.findViewById(com.ixsatra.app.R.id.alert_input)).setText("Waiting for parts");
        answer(android.content.DialogInterface.BUTTON_POSITIVE);
        assertTrue(member("u1").isPaused());
        // completing asks first; "no" completes her without asking for the signature
        crewAction(crew, com.ixsatra.app.R.id.action_complete);
        answer(android.content.DialogInterface.BUTTON_NEGATIVE);
        assertTrue(member("u1").isDone());
    }

    @Test
    public void aColleagueIsAddedToTheCrewAndRemovedAgainFromTheCrewScreen() throws Exception {
        user("u2", "Ben");
        FAApplication.getSettings().setDefaultCrew(new org.json.JSONArray().put("u2"));
        Activity crew = section(JobOverviewCardCrew.class, com.ixsatra.app.R.id.jo_crew_inner);
        pickCrew(crew, com.ixsatra.app.R.id.add);
        assertNotNull(member("u2"));
        pickCrew(crew, com.ixsatra.app.R.id.remove);
        assertTrue(member("u2").isRemoved());
    }

    /** Picks the crew menu's item, ticks Ben on the crew picker it opens and hands the picker's answer back. */
    private static void pickCrew(Activity crew, int item) throws Exception {
        Screens.menu(crew, item);
        org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(crew).getNextStartedActivityForResult();
        org.robolectric.android.controller.ActivityController<com.ixsatra.app.ui.CrewMembersActivity> picker =
                Robolectric.buildActivity(com.ixsatra.app.ui.CrewMembersActivity.class, asked.intent).setup();
        View ben = null;
        for (int i = 0; i < 100 && ben == null; i++) { // the cells are made on their own thread
            Thread.sleep(20);
            Screens.idle();
            View root = picker.get().getWindow().getDecorView();
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            android.widget.ListView list = picker.get().findViewById(com.ixsatra.app.R.id.cellsList);
            for (int row = 0; row < list.getChildCount(); row++) {
                if (shows(list.getChildAt(row), "Ben")) ben = find(list.getChildAt(row), android.widget.CheckBox.class);
            }
        }
        ben.performClick();
        Screens.idle();
        // the picker's bottom action, as its banner button sends it
        com.ixsatra.app.intents.FAINTENT.sendBroadcast(new com.ixsatra.app.ui.foundation.FAActivity.BottomActionClicked());
        Screens.idle();
        assertTrue(picker.get().isFinishing());
        shadowOf(crew).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(picker.get()).getResultIntent());
        Screens.idle();
    }

    private com.ixsatra.app.utils.CrewMember member(String user) {
        return FaDataStores.getInstance().jobStore.get(data.job.getUuid()).getCrewMember(user);
    }

    /** Clicks an action on Ann's row of the crew screen. */
    private static void crewAction(Activity crew, int action) {
        androidx.recyclerview.widget.RecyclerView list = crew.findViewById(com.ixsatra.app.R.id.crewList);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 20000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (shows(row, "Ann") && row.findViewById(action) != null) {
                row.findViewById(action).performClick();
                Screens.idle();
                return;
            }
        }
        throw new AssertionError("no row for Ann");
    }

    @Test
    public void theTimesScreenOpens() throws Exception {
        assertTrue(section(JobOverviewCardTimes.class) instanceof JobTimesActivity);
    }

    @Test
    public void thePricesScreenOpens() throws Exception {
        Activity prices = section(JobOverviewCardPrice.class);
        assertTrue(has(prices, com.ixsatra.app.ui.JobPricesFragment.class));
    }

    @Test
    public void theTasksScreenListsTheJobsTasks() throws Exception {
        FaDataStores stores = FaDataStores.getInstance();
        com.ixsatra.app.data.models.Task task = stores.taskStore.createTask("Valve inspection", "", false,
                java.math.BigDecimal.TEN, java.math.BigDecimal.ONE, false, 0, 0, new org.json.JSONArray());
        stores.accomplishedStore.createAccomplished(data.job.getUuid(), task.getUuid(), null, null, false, "",
                java.math.BigDecimal.TEN, java.math.BigDecimal.ONE, new org.json.JSONArray(), new org.json.JSONArray());
        Activity tasks = section(JobOverviewCardTasks.class);
        assertTrue(has(tasks, com.ixsatra.app.ui.JobTasksFragment.class));
        boolean listed = false;
        for (int i = 0; i < 100 && !listed; i++) {
            Thread.sleep(20);
            Screens.idle();
            View root = tasks.getWindow().getDecorView();
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            listed = shows(tasks, "Valve inspection");
        }
        assertTrue(listed);
    }

    @Test
    public void aLaborLineIsAddedOnTheTimesScreen() throws Exception {
        FAApplication.getSettings().setEntities(new org.json.JSONObject().put("Job", new org.json.JSONObject()
                .put("workflows", new org.json.JSONObject().put("enable_edit_time_log", true))));
        FAApplication.getSettings().setLaborRates(new org.json.JSONArray().put(new org.json.JSONObject()
                .put("uuid", "rate-1").put("name", "Standard").put("rate", "50")));
        FaDataStores.getInstance().userStore.saveFromJson(new org.json.JSONObject().put("uuid", "u1").put("user_name", "Ann")
                .put("labor_rates", new org.json.JSONArray().put("rate-1")), false);
        Activity times = section(JobOverviewCardTimes.class);
        View root = times.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        ((ViewGroup) times.findViewById(com.ixsatra.app.R.id.crewTimesCardContainer)).getChildAt(0)
                .findViewById(com.ixsatra.app.R.id.btnAddLine).performClick();
        Screens.idle();
        assertEquals(1, FaDataStores.getInstance().jobStore.get(data.job.getUuid()).getLaborLinesForUser("u1").size());
    }

    @Test
    public void aCompletedQuoteIsAcceptedFromThePricesScreen() throws Exception {
        FAApplication.getSettings().setEntities(new org.json.JSONObject().put("Quote", new org.json.JSONObject()
                .put("workflows", new org.json.JSONObject().put("enable_accept", true))));
        data.job.setQuoteState(0);
        data.job.startJob("u1", com.ixsatra.app.utils.DateUtils.today());
        data.job.completeFor("u1", com.ixsatra.app.utils.DateUtils.today());
        FaDataStores.getInstance().jobStore.save(data.job);
        Activity prices = section(JobOverviewCardPrice.class);
        View tip = null;
        for (int i = 0; i < 100 && tip == null; i++) { // the cells are made on their own thread
            Thread.sleep(20);
            Screens.idle();
            View root = prices.getWindow().getDecorView();
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            tip = prices.findViewById(com.ixsatra.app.R.id.accept);
        }
        tip.performClick();
        Screens.idle();
        org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(prices).getNextStartedActivityForResult();
        shadowOf(prices).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putExtra("alert_positive_action", true));
        Screens.idle();
        assertEquals(1, FaDataStores.getInstance().jobStore.get(data.job.getUuid()).getQuoteState());
    }

    @Test
    public void aTaskIsCompletedAndReopenedFromTheTasksScreen() throws Exception {
        FaDataStores stores = FaDataStores.getInstance();
        com.ixsatra.app.data.models.Task task = stores.taskStore.createTask("Valve inspection", "", false,
                java.math.BigDecimal.TEN, java.math.BigDecimal.ONE, false, 0, 0, new org.json.JSONArray());
        com.ixsatra.app.data.models.Accomplished acc = stores.accomplishedStore.createAccomplished(data.job.getUuid(), task.getUuid(), null, null, false, "",
                java.math.BigDecimal.TEN, java.math.BigDecimal.ONE, new org.json.JSONArray(), new org.json.JSONArray());
        // tasks are ticked off while the work is paused
        data.job.startJob("u1", com.ixsatra.app.utils.DateUtils.today());
        data.job.pause("u1", "Lunch");
        stores.jobStore.save(data.job);
        Activity tasks = section(JobOverviewCardTasks.class);
        taskRow(tasks, "Valve inspection").findViewById(com.ixsatra.app.R.id.doneToggleButton).performClick();
        Screens.idle();
        assertTrue(stores.accomplishedStore.get(acc.getUuid()).isDone());
        taskRow(tasks, "Valve inspection").findViewById(com.ixsatra.app.R.id.doneToggleButton).performClick();
        Screens.idle();
        assertFalse(stores.accomplishedStore.get(acc.getUuid()).isDone());
    }

    /** The row of the screen's cell list that shows the text, once the cells (made on their own thread) are shown. */
    private static View taskRow(Activity screen, String text) throws Exception {
        for (int i = 0; i < 100; i++) {
            Thread.sleep(20);
            Screens.idle();
            View root = screen.getWindow().getDecorView();
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            android.widget.ListView list = screen.findViewById(com.ixsatra.app.R.id.cellsList);
            for (int row = 0; list != null && row < list.getChildCount(); row++) {
                if (shows(list.getChildAt(row), text)) return list.getChildAt(row);
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    static boolean has(Activity activity, Class<?> fragment) {
        for (androidx.fragment.app.Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (fragment.isInstance(f)) return true;
        }
        return false;
    }

    static boolean shows(Activity activity, String text) {
        return shows(activity.getWindow().getDecorView(), text);
    }

    static boolean shows(View view, String text) {
        if (view instanceof android.widget.TextView && ((android.widget.TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}

