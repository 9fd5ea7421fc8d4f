/*
 * Robolectric tests that open each section of a job from the overview screen and check what the
 * section shows or saves. Every test starts from openOverview, which saves a job with signed-in
 * user u1 on its crew, selects it and builds the overview activity. A section is opened by
 * clicking its card, taking the intent the click recorded, and opening that intent as the named
 * activity. Each test then works the section's views, dialogs and for-result pickers, and reads
 * the job, task or bind back from FaDataStores to see what was stored. The static finders walk
 * view trees depth-first and return the first match, and several tests depend on that order.
 */
package com.ixsatra.app.jobs;

import static com.ixsatra.app.jobs.JobTestData.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
    /**
     * Test data for the job, slot and location. It is built again before each test, so a test's
     * changes to `data.job` never reach the next test.
     */
    private JobTestData data;
    /**
     * The overview activity built in openOverview. `section()` and the card-clicking tests look
     * for cards under its decor view.
     */
    private JobOverviewActivity overview;

    /**
     * Runs before every test. The steps are ordered: settings and the crew user come first, then
     * the saved job and the selection, and the overview activity is built last, once it has
     * something to show.
     */
    @Before
    public void openOverview() throws Exception {
        // signed in as a sync leaves it
        FAApplication.getSettings().setAuthToken("token");
        FAApplication.getSettings().setUserName("ann@example.com");
        FAApplication.getSettings().setUserUuid("u1");
        // Gives u1 a user record named "Ann". The crew helpers and several tests find u1's row on
        // screen by that text.
        user("u1", "Ann");
        // A new JobTestData per test, so the uuids and stored rows used below belong only to this
        // test.
        data = new JobTestData();
        // Puts u1 on the crew as of today. This makes member("u1") and the crew screen's row for
        // u1 exist in every test.
        data.job.addCrewMemberAt("u1", com.ixsatra.app.utils.DateUtils.today());
        // The job must be in the store, because the sections and the assertions load it by uuid
        // rather than using `data.job` in memory.
        FaDataStores.getInstance().jobStore.save(data.job);
        // Makes this slot and job the selected ones. The overview shows that job, and
        // `annWorkedTwoDaysAgoFrom8To12` edits it through `Selected.selectedJob`.
        Selected.selectSlotAndJob(data.slot.getUuid(), data.job.getUuid());
        // `setup()` takes the activity through create, start and resume, so its cards are inflated
        // before any test clicks them.
        overview = Robolectric.buildActivity(JobOverviewActivity.class).setup().get();
    }

    /** Clicks the overview's card and opens the screen it starts. */
    private Activity section(Class<? extends JobOverviewCardBase> card) throws Exception {
        // An inner id of 0 means the click goes to the card view itself, not to a child of it.
        return section(card, 0);
    }

    /** The same, clicking the card's inner view that takes the clicks. */
    private Activity section(Class<? extends JobOverviewCardBase> card, int inner) throws Exception {
        // Returns the first card of that class in a depth-first walk of the overview. The
        // assertion below uses the class name in its message, so a missing card can be told apart
        // from a card that starts nothing.
        JobOverviewCardBase found = find(overview.getWindow().getDecorView(), card);
        assertNotNull(card.getSimpleName(), found);
        (inner == 0 ? found.getCardView() : found.getCardView().findViewById(inner)).performClick();
        // Lets the work queued by the click run before the started intent is read.
        Screens.idle();
        // `getNextStartedActivity` returns the oldest recorded start and removes it. Each later
        // call in the same test therefore sees the next start, not the same one.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(card.getSimpleName() + " opens nothing", next);
        // Turns the intent's target class name into an Activity subclass. `forName` throws if the
        // class is unknown, and `asSubclass` throws if the class is not an Activity.
        Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        // Opens the started intent as an activity of that exact type, so the screen gets the
        // extras the card put on it.
        Activity screen = Screens.open(next, type);
        // A screen that rejects its intent tends to finish at once. This assertion makes that show
        // up as a failure named after the screen's class.
        assertFalse(type.getSimpleName(), screen.isFinishing());
        return screen;
    }

    @Test
    public void theDetailsShowTheJobsDescription() throws Exception {
        Activity details = section(JobOverviewCardDetails.class);
        // The description field inside the details row must show the job's stored description
        // unchanged.
        assertEquals(data.job.getDescription(), Screens.shown(details, com.ixsatra.app.R.id.row_text_edit_text));
    }

    @Test
    public void aDescriptionTypedInTheDetailsIsSavedWithTheJob() throws Exception {
        Activity details = section(JobOverviewCardDetails.class);
        // Types into the first EditText under the description container. Setting the text is
        // enough to start the save; no save button is pressed.
        find(details.findViewById(com.ixsatra.app.R.id.description_edit), android.widget.EditText.class).setText("Replace the quay valve");
        // the details save on an IO thread
        Screens.until(() -> "Replace the quay valve".equals(FaDataStores.getInstance().jobStore.get(data.job.getUuid()).getDescription()));
        // Repeats the check after the wait, so a timeout fails with the expected and actual
        // descriptions.
        assertEquals("Replace the quay valve", FaDataStores.getInstance().jobStore.get(data.job.getUuid()).getDescription());
    }

    @Test
    public void aDescriptionTypedPastTheLimitKeepsItsFirst255Characters() throws Exception {
        // Same opening as the other details tests; only the description field's length limit is
        // checked here.
        Activity details = section(JobOverviewCardDetails.class);
        android.widget.EditText description = find(details.findViewById(com.ixsatra.app.R.id.description_edit), android.widget.EditText.class);
        // Types 256 characters: 255 copies of "a" plus one "b".
        description.setText("a".repeat(255) + "b");
        // The field keeps only the first 255 characters, so the trailing "b" is dropped before the
        // text reaches the editor.
        assertEquals("a".repeat(255), description.getText().toString());
    }

    @Test
    public void autoInvoiceIsSwitchedOnInTheDetailsToTheCustomersEmail() throws Exception {
        // The settings JSON has the shape Job → workflows → enable_auto_invoice = true. It must be
        // set before `section()` opens the details screen.
        FAApplication.getSettings().setEntities(new org.json.JSONObject().put("Job", new org.json.JSONObject()
                .put("workflows", new org.json.JSONObject().put("enable_auto_invoice", true))));
        Activity details = section(JobOverviewCardDetails.class);
        // The invoice field is filled in advance with the customer's e-mail from JobTestData,
        // before the switch is touched.
        assertEquals("office@harbour.example", Screens.shown(details, com.ixsatra.app.R.id.invoice_edit));
        // Turning the switch on writes the flag straight to the stored job, so the job is read
        // back from the store with no wait.
        Screens.click(details, com.ixsatra.app.R.id.auto_invoice_switch);
        assertTrue(FaDataStores.getInstance().jobStore.get(data.job.getUuid()).isAutoInvoice());
    }

    @Test
    public void aCustomerSignsBeforeTheWorkFromTheDetails() throws Exception {
        // With double signature on, the details screen shows a pre-work signature block, and the
        // click below relies on it.
        FAApplication.getSettings().setEnableDoubleSignature(true);
        Activity details = section(JobOverviewCardDetails.class);
        // The signature_action button is looked up inside the pre-work block, so the block's own
        // button is clicked rather than one elsewhere on the screen.
        details.findViewById(com.ixsatra.app.R.id.pre_work_signature).findViewById(com.ixsatra.app.R.id.signature_action).performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The default passed here is false, so the assertion passes only if the extra is present
        // and true.
        assertTrue(next.getBooleanExtra("is_presignature", false));
        Activity signature = Screens.open(next, com.ixsatra.app.ui.SignatureNewActivity.class);
        // The signee notes field holds the signer's name, and it is saved as the job's pre-work
        // signee name.
        Screens.type(signature, com.ixsatra.app.R.id.signee_notes_field, "Dana Quay");
        Screens.click(signature, com.ixsatra.app.R.id.button_save);
        // Saving finishes the signature screen. The name is checked only after that, in the stored
        // job.
        assertTrue(signature.isFinishing());
        assertEquals("Dana Quay", FaDataStores.getInstance().jobStore.get(data.job.getUuid()).getPreSigneeName());
    }

    @Test
    public void aCustomFieldIsAddedToTheJobInTheDetailsAndFilledIn() throws Exception {
        FAApplication.getSettings().setEntities(new org.json.JSONObject().put("Job", new org.json.JSONObject()
                .put("custom_fields", new org.json.JSONArray().put(new org.json.JSONObject()
                        .put("uuid", "cf-gate").put("key", "Gate code").put("type", "Text").put("value", "").put("readonly_on_device", "false")))));
        Activity details = section(JobOverviewCardDetails.class);
        // The action button opens the custom-field picker for a result. The test plays that picker
        // through and hands its answer back, instead of running the two activities together.
        Screens.click(details, com.ixsatra.app.R.id.action_button);
        // Holds the intent that was started for a result, so the same intent can be opened as the
        // picker and then passed back in `receiveResult`.
        org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(details).getNextStartedActivityForResult();
        // Delivers the picker's answer with RESULT_OK, as if the picker had finished normally on
        // top of the details screen.
        shadowOf(details).receiveResult(asked.intent, Activity.RESULT_OK, pickField(asked.intent, "Gate code"));
        Screens.idle();
        // The first EditText under the custom fields layout is the editor of the field just added;
        // typing into it saves the value.
        find(details.findViewById(com.ixsatra.app.R.id.custom_fields_layout), android.widget.EditText.class).setText("4711");
        org.json.JSONObject field = FaDataStores.getInstance().jobStore.get(data.job.getUuid()).getCustomFields().getJSONObject(0);
        // The saved entry points at its declaration by the declaration's uuid, stored under
        // declaration_ref.
        assertEquals("cf-gate", field.getString("declaration_ref"));
        assertEquals("4711", field.getString("value"));
    }

    @Test
    public void aDecimalTypedIntoANumberFieldInTheDetailsIsSavedAndClearingItEmptiesIt() throws Exception {
        FAApplication.getSettings().setEntities(new org.json.JSONObject().put("Job", new org.json.JSONObject()
                .put("custom_fields", new org.json.JSONArray().put(new org.json.JSONObject()
                        .put("uuid", "cf-depth").put("key", "Depth").put("type", "Number").put("value", org.json.JSONObject.NULL).put("readonly_on_device", "false")))));
        // The job already holds "3" for the field, so the editor opens filled and the edits below
        // change an existing value.
        data.job.setCustomFields(new org.json.JSONArray().put(new org.json.JSONObject().put("declaration_ref", "cf-depth").put("value", "3")));
        FaDataStores.getInstance().jobStore.save(data.job);
        Activity details = section(JobOverviewCardDetails.class);
        android.widget.EditText depth = find(details.findViewById(com.ixsatra.app.R.id.custom_fields_layout), android.widget.EditText.class);
        depth.setText("2.5");
        // The decimal is stored as the string "2.5", exactly as typed, not as a number.
        assertEquals("2.5", FaDataStores.getInstance().jobStore.get(data.job.getUuid()).getCustomFields().getJSONObject(0).getString("value"));
        depth.setText("");
        // Clearing the editor stores JSON null. `isNull` is true for both a null and a missing
        // value, so an empty string would fail here.
        assertTrue(FaDataStores.getInstance().jobStore.get(data.job.getUuid()).getCustomFields().getJSONObject(0).isNull("value"));
    }

    @Test
    public void aCustomFieldFilledInOnTheOldDetailsPaneIsSavedWithTheJob() throws Exception {
        FAApplication.getSettings().setEntities(new org.json.JSONObject().put("Job", new org.json.JSONObject()
                .put("custom_fields", new org.json.JSONArray().put(new org.json.JSONObject()
                        .put("uuid", "cf-gate").put("key", "Gate code").put("type", "Text").put("value", "").put("readonly_on_device", "false")))));
        // The job carries an empty entry for cf-gate, so this pane edits an existing field instead
        // of adding one.
        data.job.setCustomFields(new org.json.JSONArray().put(new org.json.JSONObject().put("declaration_ref", "cf-gate").put("value", "")));
        FaDataStores.getInstance().jobStore.save(data.job);
        // The intent built for the job's details is pointed at JobActivity with `setClass`, giving
        // the older details pane the extras it reads.
        Intent intent = new com.ixsatra.app.ui.JobActivity.JobDetailsView(data.job, data.slot).setClass(RuntimeEnvironment.getApplication(), com.ixsatra.app.ui.JobActivity.class);
        org.robolectric.android.controller.ActivityController<com.ixsatra.app.ui.JobActivity> pane = Robolectric.buildActivity(com.ixsatra.app.ui.JobActivity.class, intent).setup();
        android.widget.EditText value = Screens.found(() -> { // the cells are made on their own thread
            // Lays the screen out on every try, so rows made since the last try get views before
            // they are searched.
            layOut(pane.get());
            View fields = pane.get().findViewById(com.ixsatra.app.R.id.fields_container);
            // The fields container may not exist yet. Returning null then asks for another try
            // instead of throwing.
            return fields == null ? null : find(fields, android.widget.EditText.class);
        });
        value.setText("4711");
        pane.pause(); // the pane saves its editors
        // Read after the pause, since pausing is what writes the editors' text into the stored
        // job.
        assertEquals("4711", FaDataStores.getInstance().jobStore.get(data.job.getUuid()).getCustomFields().getJSONObject(0).getString("value"));
    }

    @Test
    public void aCustomFieldIsAddedToAJobsTaskAndFilledIn() throws Exception {
        FAApplication.getSettings().setEntities(new org.json.JSONObject().put("Task", new org.json.JSONObject()
                .put("custom_fields", new org.json.JSONArray().put(new org.json.JSONObject().put("uuid", "cf-torque").put("key", "Torque")
                        .put("type", "Text").put("value", "").put("readonly_on_device", "false").put("available_on_job", "true")))));
        FaDataStores stores = FaDataStores.getInstance();
        // Creates the task on the job with no custom fields of its own yet.
        com.ixsatra.app.data.models.Accomplished acc = jobTask("Valve inspection");
        data.job.startJob("u1", com.ixsatra.app.utils.DateUtils.today()); // a task's fields are edited on a started job
        stores.jobStore.save(data.job);
        // the task as the job's task list opens it
        Intent intent = new com.ixsatra.app.ui.JobTaskFragment.JobTaskView(data.job, acc, acc.getTask()).setClass(RuntimeEnvironment.getApplication(), com.ixsatra.app.ui.JobTasksActivity.class);
        // Built directly from the task's intent, because this test needs the controller to drive
        // the pause, stop and restart around the picker.
        org.robolectric.android.controller.ActivityController<com.ixsatra.app.ui.JobTasksActivity> controller =
                Robolectric.buildActivity(com.ixsatra.app.ui.JobTasksActivity.class, intent).setup();
        Activity screen = controller.get();
        // The add button is searched for after each layout pass, because the task's cells appear
        // later.
        taskView(screen, com.ixsatra.app.R.id.addCustomFieldButton).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        // The task screen is paused and stopped while the picker runs, as it would be under
        // another activity.
        controller.pause().stop();
        Intent picked = pickField(asked.intent, "Torque");
        // The task screen is restarted before the result arrives and resumed after it. This is the
        // order in which a returning activity gets a result.
        controller.restart();
        shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, picked);
        controller.resume();
        // The first EditText in the custom fields table is the added field's editor. Typing saves
        // to the task record, not to the job.
        find(taskView(screen, com.ixsatra.app.R.id.customFieldsTable), android.widget.EditText.class).setText("35 Nm");
        // Read from the task store, because task fields are kept on the task record.
        org.json.JSONObject field = stores.accomplishedStore.get(acc.getUuid()).getCustomFields().getJSONObject(0);
        assertEquals("cf-torque", field.getString("declaration_ref"));
        assertEquals("35 Nm", field.getString("value"));
    }

    @Test
    public void aDecimalTypedIntoATasksNumberFieldIsSavedAndClearingItEmptiesIt() throws Exception {
        FAApplication.getSettings().setEntities(new org.json.JSONObject().put("Task", new org.json.JSONObject()
                .put("custom_fields", new org.json.JSONArray().put(new org.json.JSONObject().put("uuid", "cf-torque").put("key", "Torque")
                        .put("type", "Number").put("value", org.json.JSONObject.NULL).put("readonly_on_device", "false").put("available_on_job", "true")))));
        FaDataStores stores = FaDataStores.getInstance();
        com.ixsatra.app.data.models.Accomplished acc = jobTask("Valve inspection");
        // The task already holds "35" for the field, so the editor opens with a value to replace.
        acc.setCustomFields(new org.json.JSONArray().put(new org.json.JSONObject().put("declaration_ref", "cf-torque").put("value", "35")));
        stores.accomplishedStore.save(acc);
        data.job.startJob("u1", com.ixsatra.app.utils.DateUtils.today()); // a task's fields are edited on a started job
        stores.jobStore.save(data.job);
        // `taskScreen` opens the task the same way the job's task list does, by tapping its row.
        Activity screen = taskScreen("Valve inspection").get();
        android.widget.EditText torque = find(taskView(screen, com.ixsatra.app.R.id.customFieldsTable), android.widget.EditText.class);
        torque.setText("35.5");
        // "35.5" is stored as typed, as a string.
        assertEquals("35.5", stores.accomplishedStore.get(acc.getUuid()).getCustomFields().getJSONObject(0).getString("value"));
        torque.setText("");
        // As on the job, clearing the field stores JSON null in the task's entry.
        assertTrue(stores.accomplishedStore.get(acc.getUuid()).getCustomFields().getJSONObject(0).isNull("value"));
    }

    /** Ticks the field on the custom-field picker the intent opens and saves; returns the picker's answer. */
    private static Intent pickField(Intent intent, String key) {
        // The picker is opened from the intent that was asked for, so it lists the declarations
        // that screen sent it.
        Activity picker = Screens.open(intent, com.ixsatra.app.ui.CustomFieldsAvailableActivity.class);
        // The RecyclerView only creates rows for space it has been laid out in. The tall layout
        // makes every row exist before the loop.
        layOut(picker);
        androidx.recyclerview.widget.RecyclerView rows = picker.findViewById(com.ixsatra.app.R.id.cfRecyclerView);
        // Ticks the checkbox of every row that shows the key. If no row shows it, nothing is
        // ticked, and the saved result carries no field.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (shows(rows.getChildAt(i), key)) find(rows.getChildAt(i), android.widget.CheckBox.class).performClick();
        }
        Screens.idle();
        // The save is the snackbar's action button, looked up by the Material library's own id.
        picker.findViewById(com.google.android.material.R.id.snackbar_action).performClick(); // save
        // Saving must finish the picker, or there would be no result intent to return.
        assertTrue(picker.isFinishing());
        // The result the picker set. Callers pass it to `receiveResult` on the screen that asked.
        return shadowOf(picker).getResultIntent();
    }

    /** A view of the task screen, once its cells (made on their own thread) are shown. */
    private static View taskView(Activity screen, int id) throws InterruptedException {
        // Lays the screen out before each lookup, so views for newly made cells are created and
        // can be found.
        return Screens.found(() -> {
            layOut(screen);
            return screen.findViewById(id);
        });
    }

    @Test
    public void theScheduleIsShiftedThroughTheDateAndTimePickers() throws Exception {
        // Schedule editing is allowed only with this workflow flag, and the next test checks the
        // refusal when the flag is absent.
        FAApplication.getSettings().setEntities(new org.json.JSONObject().put("Job", new org.json.JSONObject()
                .put("workflows", new org.json.JSONObject().put("enable_edit_scheduled_dt", true))));
        // The first slot time is in seconds, as the 86400-second day added below shows.
        long before = data.job.getFirstSlotTime();
        Activity details = section(JobOverviewCardDetails.class);
        Screens.click(details, com.ixsatra.app.R.id.start_date_value);
        answer(android.content.DialogInterface.BUTTON_POSITIVE); // move the schedule?
        // The date picker is the latest dialog, opened after the confirmation was answered.
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        java.util.Calendar day = java.util.Calendar.getInstance();
        // Starts from the date the picker shows, so the change is exactly one day from the
        // scheduled day.
        day.set(picker.getDatePicker().getYear(), picker.getDatePicker().getMonth(), picker.getDatePicker().getDayOfMonth());
        // `Calendar.add` rolls the month and year over. For example, 31 January becomes 1
        // February.
        day.add(java.util.Calendar.DAY_OF_MONTH, 1);
        picker.updateDate(day.get(java.util.Calendar.YEAR), day.get(java.util.Calendar.MONTH), day.get(java.util.Calendar.DAY_OF_MONTH));
        picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        // Moving the date keeps the time of day, so the stored time grows by exactly 86400
        // seconds. For example, 1700000000 becomes 1700086400.
        assertEquals(before + 86400, FaDataStores.getInstance().jobStore.get(data.job.getUuid()).getFirstSlotTime());

        // The same details screen stays open; the time is edited on the already moved date.
        Screens.click(details, com.ixsatra.app.R.id.start_time_value);
        answer(android.content.DialogInterface.BUTTON_POSITIVE);
        ((android.app.TimePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).updateTime(7, 30);
        ((android.app.TimePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        // Rebuilds the expected value from the moved start in milliseconds. Setting only the hour
        // and minute keeps its seconds, so a start at 09:00:15 is expected as 07:30:15 on the next
        // day.
        day.setTimeInMillis((before + 86400) * 1000);
        day.set(java.util.Calendar.HOUR_OF_DAY, 7);
        day.set(java.util.Calendar.MINUTE, 30);
        // Dividing by 1000 turns the milliseconds back into the seconds the store keeps.
        assertEquals(day.getTimeInMillis() / 1000, FaDataStores.getInstance().jobStore.get(data.job.getUuid()).getFirstSlotTime());
    }

    @Test
    public void theScheduleStaysWithoutThePermissionAndOnceTheJobHasStarted() throws Exception {
        // Without the workflow flag from openOverview's settings, asking to edit the schedule must
        // not open a picker.
        long before = data.job.getFirstSlotTime();
        Activity details = section(JobOverviewCardDetails.class);
        Screens.click(details, com.ixsatra.app.R.id.start_date_value);
        answer(android.content.DialogInterface.BUTTON_POSITIVE); // refused: not allowed
        // Checks only that the latest dialog is not a date picker. The refusal may show some other
        // dialog.
        assertFalse(org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof android.app.DatePickerDialog);

        // Now the flag is set, but the job is started below. This checks that starting the job
        // alone blocks the edit.
        FAApplication.getSettings().setEntities(new org.json.JSONObject().put("Job", new org.json.JSONObject()
                .put("workflows", new org.json.JSONObject().put("enable_edit_scheduled_dt", true))));
        data.job.startJob("u1", com.ixsatra.app.utils.DateUtils.today());
        FaDataStores.getInstance().jobStore.save(data.job);
        // The details are opened again, so the screen reads the started job and the new settings.
        details = section(JobOverviewCardDetails.class);
        Screens.click(details, com.ixsatra.app.R.id.start_time_value);
        answer(android.content.DialogInterface.BUTTON_POSITIVE); // refused: started
        assertFalse(org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof android.app.TimePickerDialog);
        // After both refusals, the stored first slot time still equals the value from before the
        // test.
        assertEquals(before, FaDataStores.getInstance().jobStore.get(data.job.getUuid()).getFirstSlotTime());
    }

    /** Lays the whole screen out, tall enough for every row of its lists to be made. */
    private static void layOut(Activity screen) {
        // Lays out the whole decor view, including any lists inside it.
        View root = screen.getWindow().getDecorView();
        // Both dimensions are exact: 1080 pixels wide and 20000 pixels tall. The height gives
        // lists room for every row.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 20000);
    }

    @Test
    public void completingFromTheDetailsAfterThePreWorkSignatureAsksForTheCustomersSignature() throws Exception {
        // Double signature on a started job, so completing goes through the pre-work signature
        // first.
        FAApplication.getSettings().setEnableDoubleSignature(true);
        data.job.startJob("u1", com.ixsatra.app.utils.DateUtils.today());
        FaDataStores.getInstance().jobStore.save(data.job);
        Activity details = section(JobOverviewCardDetails.class);
        // Clicks the pre-work block's own signature button, as in the signing test above.
        details.findViewById(com.ixsatra.app.R.id.pre_work_signature).findViewById(com.ixsatra.app.R.id.signature_action).performClick();
        Intent signing = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Hands back an empty OK result, as if the signature screen had been saved, without
        // running it.
        shadowOf(details).receiveResult(signing, Activity.RESULT_OK, new Intent());
        Screens.idle();
        answer(android.content.DialogInterface.BUTTON_POSITIVE); // complete the job?
        answer(android.content.DialogInterface.BUTTON_POSITIVE); // who signs? the customer, after the work
        Intent after = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The next screen started must be the signature screen, compared by class name.
        assertEquals(com.ixsatra.app.ui.SignatureNewActivity.class.getName(), after.getComponent().getClassName());
        // The default here is true, so the assertion passes only if the extra is present and
        // false: a signature after the work, not a pre-work one.
        assertFalse(after.getBooleanExtra("is_presignature", true));
    }

    /**
     * Clicks a button of the latest AppCompat dialog, then idles, so whatever the click opens is
     * in place when the caller looks.
     */
    private static void answer(int button) {
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(button).performClick();
        Screens.idle();
    }

    /** Taps the button of the dialog on top that shows this label. */
    private static void answer(String label) {
        // Only AppCompat dialogs are handled; the cast fails for a platform AlertDialog.
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The button constants are −3 (neutral), −2 (negative) and −1 (positive), so the loop
        // tries all three in that order.
        for (int button = -3; button <= -1; button++) { // neutral, negative, positive
            // Unused buttons exist but are hidden, so a hidden button whose text happens to match
            // is skipped. `contentEquals` compares the label with any CharSequence the button
            // shows.
            if (dialog.getButton(button).getVisibility() == View.VISIBLE && label.contentEquals(dialog.getButton(button).getText())) {
                answer(button);
                return;
            }
        }
        // Reached when no visible button matches. The message quotes the label that was looked
        // for.
        throw new AssertionError("the dialog offers no \"" + label + "\"");
    }

    @Test
    public void theCustomerPaneShowsTheCustomerAndLocation() throws Exception {
        // This test clicks the card's layout itself and opens the customer screen by hand, without
        // the checks in `section()`.
        JobOverviewCardCustomer card = find(overview.getWindow().getDecorView(), JobOverviewCardCustomer.class);
        card.getCardView().findViewById(com.ixsatra.app.R.id.card_layout).performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity pane = Screens.open(next, JobCustomerActivity.class);
        // The customer's name from JobTestData must appear as a substring of some TextView on the
        // pane.
        assertTrue(shows(pane, "Harbour Works"));
        // The location's street from JobTestData must appear as well.
        assertTrue(shows(pane, "Quay Road"));
    }

    @Test
    public void theLocationsJobHistoryOpensFromTheCustomerPaneOnceRetrieved() throws Exception {
        // The customer screen's first fragment is taken to be the customer pane that reacts to
        // sync events.
        JobCustomerFragment pane = (JobCustomerFragment) ((FragmentActivity) section(JobOverviewCardCustomer.class, com.ixsatra.app.R.id.card_layout))
                .getSupportFragmentManager().getFragments().get(0);
        // Feeds the pane the event a sync sends once the location's history has arrived, without
        // running a sync.
        pane.onSyncEvent(new com.ixsatra.app.services.SyncService.SyncMessage(
                com.ixsatra.app.FAConstants.SYNC_EVENT.HISTORY_OF_LOCATION_RETRIEVED, data.location));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The history list is opened with is_history set. The default false means the extra must
        // be present and true.
        assertTrue(next.getBooleanExtra("is_history", false));
        Activity history = Screens.open(next, com.ixsatra.app.ui.JobsListOnlyActivity.class);
        assertFalse(history.isFinishing());
        // The history's job is looked for on each try until it shows, because the rows arrive
        // later.
        assertTrue(Screens.until(() -> {
            Screens.layOut(history.getWindow().getDecorView());
            return shows(history, "Dock 4");
        }));
    }

    @Test
    public void aCrewMemberStartsFromTheCrewScreen() throws Exception {
        // The crew card is clicked on its inner view, the one that takes clicks.
        Activity crew = section(JobOverviewCardCrew.class, com.ixsatra.app.R.id.jo_crew_inner);
        androidx.recyclerview.widget.RecyclerView list = crew.findViewById(com.ixsatra.app.R.id.crewList);
        // The width is exact and the height at most 20000, so the list measures its rows within a
        // tall bound and then gets that whole area.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 20000);
        View ann = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            // Keeps the last row that shows "Ann" and has a start button, so a heading that also
            // shows the name is skipped.
            if (shows(list.getChildAt(i), "Ann") && list.getChildAt(i).findViewById(com.ixsatra.app.R.id.action_start) != null) ann = list.getChildAt(i);
        }
        ann.findViewById(com.ixsatra.app.R.id.action_start).performClick();
        Screens.idle();
        // Read from the store, so the start must have been saved and not only shown.
        assertTrue(FaDataStores.getInstance().jobStore.get(data.job.getUuid()).getCrewMember("u1").isStarted());
    }

    @Test
    public void aCrewMemberTravelsPausesAndCompletesFromTheCrewScreen() throws Exception {
        // A second crew member, u2 named "Ben", so the crew screen lists more than one row; the
        // actions target u1's row.
        user("u2", "Ben");
        data.job.addCrewMemberAt("u2", com.ixsatra.app.utils.DateUtils.today());
        FaDataStores.getInstance().jobStore.save(data.job);
        Activity crew = section(JobOverviewCardCrew.class, com.ixsatra.app.R.id.jo_crew_inner);
        // Each crew action is clicked on u1's row, and its state is then read back from the store.
        crewAction(crew, com.ixsatra.app.R.id.action_begin_travel);
        assertTrue(member("u1").isInTransit());
        crewAction(crew, com.ixsatra.app.R.id.action_start);
        assertTrue(member("u1").isStarted());
        crewAction(crew, com.ixsatra.app.R.id.action_pause);
        // Pausing asks for a reason in a dialog with a text input.
        android.app.Dialog reason = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.EditText) reason.findViewById(com.ixsatra.app.R.id.alert_input)).setText("Waiting for parts");
        // Confirms the reason with the positive button.
        answer(android.content.DialogInterface.BUTTON_POSITIVE);
        assertTrue(member("u1").isPaused());
        // completing asks for the signature first; its "Complete without signature" completes her without it
        crewAction(crew, com.ixsatra.app.R.id.action_complete);
        // Picks the dialog button by its label, since the test relies on the text and not on a
        // button position.
        answer("Complete without signature");
        assertTrue(member("u1").isDone());
    }

    @Test
    public void aColleagueIsAddedToTheCrewAndRemovedAgainFromTheCrewScreen() throws Exception {
        user("u2", "Ben");
        // u2 is in the default crew, so the crew picker lists the name "Ben".
        FAApplication.getSettings().setDefaultCrew(new org.json.JSONArray().put("u2"));
        Activity crew = section(JobOverviewCardCrew.class, com.ixsatra.app.R.id.jo_crew_inner);
        pickCrew(crew, com.ixsatra.app.R.id.add);
        // After the add, the stored job has a crew entry for u2.
        assertNotNull(member("u2"));
        pickCrew(crew, com.ixsatra.app.R.id.remove);
        // Removing keeps u2's entry but marks it removed, so `member("u2")` is still not null.
        assertTrue(member("u2").isRemoved());
    }

    /** Picks the crew menu's item, ticks Ben on the crew picker it opens and hands the picker's answer back. */
    private static void pickCrew(Activity crew, int item) throws Exception {
        // Selects the item from the crew screen's menu. Add and remove both open the crew picker
        // for a result.
        Screens.menu(crew, item);
        org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(crew).getNextStartedActivityForResult();
        org.robolectric.android.controller.ActivityController<com.ixsatra.app.ui.CrewMembersActivity> picker =
                Robolectric.buildActivity(com.ixsatra.app.ui.CrewMembersActivity.class, asked.intent).setup();
        View ben = Screens.found(() -> { // the cells are made on their own thread
            Screens.layOut(picker.get().getWindow().getDecorView());
            // The picker's rows sit in a ListView with the id cellsList.
            android.widget.ListView list = picker.get().findViewById(com.ixsatra.app.R.id.cellsList);
            for (int row = 0; row < list.getChildCount(); row++) {
                // Returns the checkbox of the first row showing the name, so `performClick` ticks
                // that checkbox rather than the row.
                if (shows(list.getChildAt(row), "Ben")) return find(list.getChildAt(row), android.widget.CheckBox.class);
            }
            // Null asks `Screens.found` to try again after the next layout.
            return null;
        });
        ben.performClick();
        Screens.idle();
        // the picker's bottom action, as its banner button sends it
        com.ixsatra.app.intents.FAINTENT.sendBroadcast(new com.ixsatra.app.ui.foundation.FAActivity.BottomActionClicked());
        Screens.idle();
        // The picker must finish, or it will have set no result intent.
        assertTrue(picker.get().isFinishing());
        // Hands the picker's result back to the crew screen as an OK result for the intent it
        // asked with.
        shadowOf(crew).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(picker.get()).getResultIntent());
        Screens.idle();
    }

    private com.ixsatra.app.utils.CrewMember member(String user) {
        // Reads a fresh copy of the job from the store on every call, so state set by a screen is
        // seen and `data.job` in memory is ignored.
        return FaDataStores.getInstance().jobStore.get(data.job.getUuid()).getCrewMember(user);
    }

    /** Clicks an action on Ann's row of the crew screen. */
    private static void crewAction(Activity crew, int action) {
        // Same tall measure and layout as in the start test, so u1's row exists before the search.
        androidx.recyclerview.widget.RecyclerView list = crew.findViewById(com.ixsatra.app.R.id.crewList);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 20000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Picks u1's row only if it carries this action's button, whether or not the button is
            // visible yet.
            if (shows(row, "Ann") && row.findViewById(action) != null) {
                if (!row.findViewById(action).isShown()) row.findViewById(com.ixsatra.app.R.id.edit_state).performClick(); // opens her state buttons
                // Clicks once the button is shown, then idles so the change is stored before the
                // caller reads it.
                row.findViewById(action).performClick();
                Screens.idle();
                return;
            }
        }
        // No row showed "Ann" with this action button.
        throw new AssertionError("no row for Ann");
    }

    @Test
    public void theTimesScreenOpens() throws Exception {
        // Opening the times card must land on the times activity.
        assertTrue(section(JobOverviewCardTimes.class) instanceof JobTimesActivity);
    }

    @Test
    public void thePricesScreenOpens() throws Exception {
        Activity prices = section(JobOverviewCardPrice.class);
        // The prices screen is a host activity; the test checks that it holds the prices fragment.
        assertTrue(has(prices, com.ixsatra.app.ui.JobPricesFragment.class));
    }

    /** The cost screen lists each task at its cost (10.00 price, 1.00 cost), as its total counts it. */
    @Test
    public void theCostScreenListsEachTaskAtItsCost() throws Exception {
        // The task is priced at 10 with cost 1, as `jobTask` creates it.
        jobTask("Valve inspection");
        // rows open while the work is paused
        data.job.startJob("u1", com.ixsatra.app.utils.DateUtils.today());
        // Pausing u1 puts the work in the paused state, which is needed for the rows to open.
        data.job.pause("u1", "Lunch");
        FaDataStores.getInstance().jobStore.save(data.job);
        Activity costs = section(JobOverviewCardCost.class);
        // Waits for the task's cell, so the amount below is read from a laid-out row.
        View row = paneCell(costs.getWindow().getDecorView(), "Valve inspection");
        // The cost column shows the cost of 1, formatted to two decimals as "1.00", and not the
        // price of 10.
        assertEquals("1.00", Screens.shown(costs, com.ixsatra.app.R.id.cell_price_list_amount));
        // a tapped row opens, marked
        row.performClick();
        // Waits until the cell showing the task also shows its selected marker, so a row that
        // opens without the marker fails.
        assertNotNull(Screens.found(() -> {
            Screens.layOut(costs.getWindow().getDecorView());
            View open = cellShowing(costs.getWindow().getDecorView(), "Valve inspection");
            // `cellShowing` may return null before the cells exist. The check guards the
            // `findViewById` on that case.
            return open != null && open.findViewById(com.ixsatra.app.R.id.cell_price_list_selected).isShown() ? open : null;
        }));
    }

    @Test
    public void theTasksScreenListsTheJobsTasks() throws Exception {
        jobTask("Valve inspection");
        // A catalogue task that is not on the job. It is added below through the task picker.
        FaDataStores.getInstance().taskStore.createTask("Service", "", false, java.math.BigDecimal.TEN, java.math.BigDecimal.ONE, false, 0, 0, new org.json.JSONArray());
        // The tasks card starts the job screen. It is built as a controller so that `pick()` can
        // pause and resume it.
        find(overview.getWindow().getDecorView(), JobOverviewCardTasks.class).getCardView().performClick();
        org.robolectric.android.controller.ActivityController<com.ixsatra.app.ui.JobActivity> screen = Robolectric.buildActivity(
                com.ixsatra.app.ui.JobActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        Activity tasks = screen.get();
        // The job screen holds the tasks fragment.
        assertTrue(has(tasks, com.ixsatra.app.ui.JobTasksFragment.class));
        // The synced task shows once its row exists.
        assertTrue(Screens.until(() -> {
            Screens.layOut(tasks.getWindow().getDecorView());
            return shows(tasks, "Valve inspection");
        }));
        // a task picked from the catalogue shows at once, counted in the line above the tasks
        tasks.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(com.ixsatra.app.ui.foundation.FAMenuItem.NEW_TASK_PLUS.getMenuId()));
        Screens.idle();
        // Picks "Service" on the task picker and returns the result while the job screen is
        // paused.
        pick(screen, com.ixsatra.app.ui.TaskPickWizardActivity.class, "Service");
        // Waits until the picked task has a row, so the count below already includes it.
        taskRow(tasks, "Service");
        // The synced task plus the picked one make "2 tasks".
        assertEquals("2 tasks", Screens.shown(tasks, com.ixsatra.app.R.id.txtTip));
    }

    @Test
    public void aLaborLineIsAddedOnTheTimesScreen() throws Exception {
        // Time-log editing is allowed only with this workflow flag.
        FAApplication.getSettings().setEntities(new org.json.JSONObject().put("Job", new org.json.JSONObject()
                .put("workflows", new org.json.JSONObject().put("enable_edit_time_log", true))));
        // One labor rate, with uuid rate-1.
        FAApplication.getSettings().setLaborRates(new org.json.JSONArray().put(new org.json.JSONObject()
                .put("uuid", "rate-1").put("name", "Standard").put("rate", "50")));
        // u1's user record lists rate-1. Together with the rate above this gives u1 a rate to add
        // a line at.
        FaDataStores.getInstance().userStore.saveFromJson(new org.json.JSONObject().put("uuid", "u1").put("user_name", "Ann")
                .put("labor_rates", new org.json.JSONArray().put("rate-1")), false);
        Activity times = section(JobOverviewCardTimes.class);
        Screens.layOut(times.getWindow().getDecorView());
        ((ViewGroup) times.findViewById(com.ixsatra.app.R.id.crewTimesCardContainer)).getChildAt(0)
                .findViewById(com.ixsatra.app.R.id.btnAddLine).performClick();
        Screens.idle();
        // One labor line now stored for u1.
        assertEquals(1, FaDataStores.getInstance().jobStore.get(data.job.getUuid()).getLaborLinesForUser("u1").size());
    }

    @Test
    public void aCompletedQuoteIsAcceptedFromThePricesScreen() throws Exception {
        // Quote acceptance is allowed only with this workflow flag.
        FAApplication.getSettings().setEntities(new org.json.JSONObject().put("Quote", new org.json.JSONObject()
                .put("workflows", new org.json.JSONObject().put("enable_accept", true))));
        // A quote state of 0 with a completed job; the accepted state read below is 1.
        data.job.setQuoteState(0);
        data.job.startJob("u1", com.ixsatra.app.utils.DateUtils.today());
        data.job.completeFor("u1", com.ixsatra.app.utils.DateUtils.today());
        FaDataStores.getInstance().jobStore.save(data.job);
        Activity prices = section(JobOverviewCardPrice.class);
        // Waits until the accept button exists, because the cells are made on another thread.
        Screens.found(() -> { // the cells are made on their own thread
            Screens.layOut(prices.getWindow().getDecorView());
            return prices.findViewById(com.ixsatra.app.R.id.accept);
        });
        // The button shows the quote_accept string from resources.
        assertEquals(prices.getString(com.ixsatra.app.R.string.quote_accept), Screens.shown(prices, com.ixsatra.app.R.id.accept));
        Screens.click(prices, com.ixsatra.app.R.id.accept);
        org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(prices).getNextStartedActivityForResult();
        // Answers the confirmation the accept button asked for, with alert_positive_action true,
        // as a confirmed alert returns it.
        shadowOf(prices).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putExtra("alert_positive_action", true));
        Screens.idle();
        // The stored quote state moved from 0 to 1.
        assertEquals(1, FaDataStores.getInstance().jobStore.get(data.job.getUuid()).getQuoteState());
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // the pickers' shapes
    public void anActionTimeIsEditedOnTheTimesScreenThroughTheTimeAndDatePickers() throws Exception {
        // Sets up a start at 8:00 and a pause at 12:00 two days back, giving 240 worked minutes
        // before the edit.
        annWorkedTwoDaysAgoFrom8To12();
        Activity times = section(JobOverviewCardTimes.class);
        Screens.layOut(times.getWindow().getDecorView());
        // The first crew times card belongs to u1.
        View card = ((ViewGroup) times.findViewById(com.ixsatra.app.R.id.crewTimesCardContainer)).getChildAt(0);
        ViewGroup actions = card.findViewById(com.ixsatra.app.R.id.actions);
        // The last action row is the pause, the latest action in the log.
        actions.getChildAt(actions.getChildCount() - 1).findViewById(com.ixsatra.app.R.id.action_editable_time).performClick();
        Screens.idle();
        // the pause moved to 12:30 in the picker's keyboard mode, then OK
        com.google.android.material.timepicker.MaterialTimePicker picker = (com.google.android.material.timepicker.MaterialTimePicker)
                ((FragmentActivity) times).getSupportFragmentManager().findFragmentByTag("time");
        View dialog = picker.getDialog().getWindow().getDecorView();
        // The mode button switches the picker to keyboard entry, so the minute can be typed.
        dialog.findViewById(com.google.android.material.R.id.material_timepicker_mode_button).performClick();
        Screens.idle();
        // Only the minute is typed; the hour stays at 12, giving 12:30.
        find(dialog.findViewById(com.google.android.material.R.id.material_minute_text_input), android.widget.EditText.class).setText("30");
        dialog.findViewById(com.google.android.material.R.id.material_timepicker_ok_button).performClick();
        Screens.idle();
        JobTimesData.CrewTimes saved = new JobTimesData(FaDataStores.getInstance().jobStore.get(data.job.getUuid())).getCrewTimes().get(0);
        hirondelle.date4j.DateTime paused = saved.getActions().get(saved.getActions().size() - 1).time;
        // The pause is now 12:30. Hour and minute are joined without padding, and minute 30 needs
        // none.
        assertEquals("12:30", paused.getHour() + ":" + paused.getMinute());
        // the picked time keeps the clock's seconds, so the total may round up a minute
        assertEquals(270, saved.getMinutesWorked(), 1);
        // The card shows the same total, formatted by DateUtils.
        assertEquals(com.ixsatra.app.utils.DateUtils.formatMinutes(saved.getMinutesWorked()),
                ((android.widget.TextView) card.findViewById(com.ixsatra.app.R.id.minutesWorked)).getText().toString());

        // then moved to yesterday, typed in the date picker's text mode
        actions.getChildAt(actions.getChildCount() - 1).findViewById(com.ixsatra.app.R.id.action_editable_date).performClick();
        Screens.idle();
        // The date picker is a DialogFragment with the tag "date".
        dialog = ((androidx.fragment.app.DialogFragment) ((FragmentActivity) times).getSupportFragmentManager().findFragmentByTag("date"))
                .getDialog().getWindow().getDecorView();
        // The header toggle switches the date picker to text input.
        dialog.findViewById(com.google.android.material.R.id.mtrl_picker_header_toggle).performClick();
        Screens.idle();
        // The date is typed as month/day/year in US form, for example 3/7/2024.
        java.text.SimpleDateFormat typed = new java.text.SimpleDateFormat("M/d/yyyy", java.util.Locale.US);
        // Yesterday is now minus 24 hours.
        String yesterday = typed.format(new java.util.Date(System.currentTimeMillis() - 24 * 3600_000L));
        find(dialog.findViewById(com.google.android.material.R.id.mtrl_picker_text_input_date), android.widget.EditText.class).setText(yesterday);
        dialog.findViewById(com.google.android.material.R.id.confirm_button).performClick();
        Screens.idle();
        saved = new JobTimesData(FaDataStores.getInstance().jobStore.get(data.job.getUuid())).getCrewTimes().get(0);
        paused = saved.getActions().get(saved.getActions().size() - 1).time;
        // The pause must be yesterday at 12:30, read back in the date4j M/D/YYYY form.
        assertEquals(yesterday + " 12:30", paused.format("M/D/YYYY h:mm"));
        // Moving the pause from two days ago to yesterday adds 1440 minutes: 8:00 on the first day
        // to 12:30 on the next is 1710 minutes.
        assertEquals(24 * 60 + 270, saved.getMinutesWorked(), 1);
    }

    /** Ann, added at 7:00 two days ago, worked from 8:00 to 12:00 (local time, just inside the edit cut-off) on the job the screens show. */
    private static void annWorkedTwoDaysAgoFrom8To12() throws Exception {
        // Time-log editing must be on, or the times screens offer no edits.
        FAApplication.getSettings().setEntities(new org.json.JSONObject().put("Job", new org.json.JSONObject()
                .put("workflows", new org.json.JSONObject().put("enable_edit_time_log", true))));
        com.ixsatra.app.data.models.Job job = Selected.selectedJob; // the job the screens show
        java.util.Calendar day = java.util.Calendar.getInstance();
        // Goes back two calendar days from now.
        day.add(java.util.Calendar.DAY_OF_MONTH, -2);
        // Sets 7:00:00 on that day. The milliseconds left over from now are dropped by the
        // division below.
        day.set(day.get(java.util.Calendar.YEAR), day.get(java.util.Calendar.MONTH), day.get(java.util.Calendar.DAY_OF_MONTH), 7, 0, 0);
        // Overwrites the time, in seconds, of u1's first action-log entry, the one made when u1
        // joined the crew.
        job.getActionLog().getJSONArray("u1").getJSONObject(0).put("time", day.getTimeInMillis() / 1000); // added at 7:00
        // Reloading makes the job read its action log again, so the edited entry counts.
        job.reloadActionLog();
        day.set(java.util.Calendar.HOUR_OF_DAY, 8);
        // The instant of 8:00 local time is given to `startJob` as a date4j DateTime in UTC.
        job.startJob("u1", hirondelle.date4j.DateTime.forInstant(day.getTimeInMillis(), java.util.TimeZone.getTimeZone("UTC")));
        day.set(java.util.Calendar.HOUR_OF_DAY, 12);
        // The pause at 12:00 uses the same conversion, with "Lunch" as its reason.
        job.pauseWithReason("u1", "Lunch", hirondelle.date4j.DateTime.forInstant(day.getTimeInMillis(), java.util.TimeZone.getTimeZone("UTC")));
        // Saved so the screens opened later load the edited job.
        FaDataStores.getInstance().jobStore.save(job);
    }

    @Test
    public void anActionTimeIsEditedOnTheJobScreensTimesPaneThroughTheTimePicker() throws Exception {
        annWorkedTwoDaysAgoFrom8To12();
        // The tasks card opens the job screen, which also holds a times card.
        Activity jobScreen = section(JobOverviewCardTasks.class);
        // Clicking the times card shows the times pane on the same job screen.
        find(jobScreen.getWindow().getDecorView(), JobOverviewCardTimes.class).getCardView().performClick();
        Screens.idle();
        taskRow(jobScreen, "Ann").performClick(); // her timesheet opens under her row
        Screens.idle();
        showing(taskRow(jobScreen, "12:00"), "12:00").performClick(); // the pause's time
        Screens.idle();
        // This pane uses the platform time picker, not the Material one.
        android.app.TimePickerDialog picker = (android.app.TimePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Moves the pause from 12:00 to 12:30.
        picker.updateTime(12, 30);
        picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        JobTimesData.CrewTimes saved = new JobTimesData(FaDataStores.getInstance().jobStore.get(data.job.getUuid())).getCrewTimes().get(0);
        hirondelle.date4j.DateTime paused = saved.getActions().get(saved.getActions().size() - 1).time;
        // The last stored action, the pause, is now at 12:30.
        assertEquals("12:30", paused.getHour() + ":" + paused.getMinute());
    }

    @Test
    public void aTaskIsCompletedAndReopenedFromTheTasksScreen() throws Exception {
        FaDataStores stores = FaDataStores.getInstance();
        com.ixsatra.app.data.models.Accomplished acc = jobTask("Valve inspection");
        // tasks are ticked off while the work is paused
        data.job.startJob("u1", com.ixsatra.app.utils.DateUtils.today());
        // The work is paused, as done toggles need.
        data.job.pause("u1", "Lunch");
        stores.jobStore.save(data.job);
        Activity tasks = section(JobOverviewCardTasks.class);
        // The toggle on the task's row marks it done, and the change is saved to the task record.
        taskRow(tasks, "Valve inspection").findViewById(com.ixsatra.app.R.id.doneToggleButton).performClick();
        Screens.idle();
        assertTrue(stores.accomplishedStore.get(acc.getUuid()).isDone());
        // A second click on the same toggle reopens the task.
        taskRow(tasks, "Valve inspection").findViewById(com.ixsatra.app.R.id.doneToggleButton).performClick();
        Screens.idle();
        assertFalse(stores.accomplishedStore.get(acc.getUuid()).isDone());
    }

    @Test
    public void aTaskIsAssignedToACrewMemberAndTakenBackFromItsScreen() throws Exception {
        // Crew assignment is enabled, so the task screen offers the assign and unassign menu
        // items.
        FAApplication.getSettings().setCanEnableCrewAssign(true);
        user("u2", "Ben");
        // u2 joins the crew, so it can be chosen as the assignee.
        data.job.addCrewMemberAt("u2", com.ixsatra.app.utils.DateUtils.today());
        FaDataStores.getInstance().jobStore.save(data.job);
        com.ixsatra.app.data.models.Accomplished acc = jobTask("Valve inspection");
        org.robolectric.android.controller.ActivityController<com.ixsatra.app.ui.JobTasksActivity> screen = taskScreen("Valve inspection");
        // the job's assignee may hand the task to one of its crew
        assertTrue(offered(screen.get(), com.ixsatra.app.R.id.menu_job_link_crew));
        screen.get().onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(com.ixsatra.app.R.id.menu_job_link_crew));
        Screens.idle();
        // Picks "Ben" on the reassign picker, so the task's assignee becomes u2.
        pick(screen, com.ixsatra.app.ui.CrewMembersReassignTaskActivity.class, "Ben");
        assertEquals("u2", FaDataStores.getInstance().accomplishedStore.get(acc.getUuid()).getAssigneeRef());
        // back on the task, it names its assignee
        paneCell(screen.get().getSupportFragmentManager().getFragments().get(1).getView(), "Ben");
        // and the job's assignee may take it back
        screen = taskScreen("Valve inspection");
        assertTrue(offered(screen.get(), com.ixsatra.app.R.id.menu_job_unlink_crew));
        screen.get().onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(com.ixsatra.app.R.id.menu_job_unlink_crew));
        Screens.idle();
        // Taking the task back clears its assignee to null.
        assertNull(FaDataStores.getInstance().accomplishedStore.get(acc.getUuid()).getAssigneeRef());
    }

    /** A link in the task's description shows as a link on the task's screen. */
    @Test
    public void aLinkInTheTasksDescriptionShowsAsALink() throws Exception {
        // The task's description contains a URL.
        jobTask("Valve inspection", "Manual: https://example.com/valve");
        org.robolectric.android.controller.ActivityController<com.ixsatra.app.ui.JobTasksActivity> screen = taskScreen("Valve inspection");
        // The EditText in the cell labelled with the task description label holds the description.
        android.widget.EditText description = find(paneCell(screen.get().getSupportFragmentManager().getFragments().get(1).getView(),
                screen.get().getString(com.ixsatra.app.R.string.task_description_label)), android.widget.EditText.class);
        // Collects the URL spans that mark links in the text.
        android.text.style.URLSpan[] links = description.getText().getSpans(0, description.length(), android.text.style.URLSpan.class);
        // The first link points at the URL from the description.
        assertEquals("https://example.com/valve", links[0].getURL());
        // on a phone the task takes the whole width: the job's task list beside it takes no room
        assertEquals("Valve inspection", Screens.shown(screen.get(), com.ixsatra.app.R.id.taskTitle));
        // The right container takes the full 1080-pixel width.
        assertEquals(1080, screen.get().findViewById(com.ixsatra.app.R.id.fragment_container_right).getWidth());
    }

    @Test
    public void aNoteAndAnItemAreAddedToATaskAndTheItemRemovedAgain() throws Exception {
        FaDataStores stores = FaDataStores.getInstance();
        com.ixsatra.app.data.models.Accomplished acc = jobTask("Valve inspection");
        // Gives the task two attachments, so the task cell reports two.
        com.ixsatra.app.utils.Attachments.addAttachments(acc, java.util.List.of(new com.ixsatra.app.utils.Attachment(new java.io.File("valve.jpg")),
                new com.ixsatra.app.utils.Attachment(new java.io.File("gasket.jpg"))));
        // Creates a catalogue item "Seal" priced and costed at 1.
        stores.itemStore.createItem("Seal", "", "S-1", java.math.BigDecimal.ONE, java.math.BigDecimal.ONE, false, 0, 0, new org.json.JSONArray(), false);
        // notes and items are written while the work is paused
        data.job.startJob("u1", com.ixsatra.app.utils.DateUtils.today());
        data.job.pause("u1", "Lunch");
        stores.jobStore.save(data.job);
        org.robolectric.android.controller.ActivityController<com.ixsatra.app.ui.JobTasksActivity> screen = taskScreen("Valve inspection");
        Activity task = screen.get();
        View pane = screen.get().getSupportFragmentManager().getFragments().get(1).getView();
        // The note cell's EditText stores its text as the task record's description.
        find(paneCell(pane, task.getString(com.ixsatra.app.R.string.task_note_label)), android.widget.EditText.class).setText("Gasket worn");
        assertEquals("Gasket worn", stores.accomplishedStore.get(acc.getUuid()).getDescription());
        // The add-item button in the add-item cell opens the item picker for a result.
        paneCell(pane, task.getString(com.ixsatra.app.R.string.add_item)).findViewById(com.ixsatra.app.R.id.btn_add_items).performClick();
        Screens.idle();
        pick(screen, com.ixsatra.app.ui.ItemPickWizardActivity.class, "Seal");
        // Picking "Seal" binds one item to the task.
        assertEquals(1, stores.bindStore.getBindsForItem(acc.getUuid()).getCount());
        // the task's cell counts the item, and apart from it the task's two photos
        paneCell(pane, task.getString(com.ixsatra.app.R.string.x_items, 1));
        // The task's cell counts the item.
        assertEquals("Items: 1", Screens.shown(task, com.ixsatra.app.R.id.subtaskCount));
        // The attachments are counted apart from the item, two in all.
        assertEquals("Attachments: 2", Screens.shown(task, com.ixsatra.app.R.id.subtaskDetail));
        // unticking the item takes it off the task
        paneCell(pane, "Seal").findViewById(com.ixsatra.app.R.id.checkBox).performClick();
        Screens.idle();
        assertEquals(0, stores.bindStore.getBindsForItem(acc.getUuid()).getCount());
        // The count string for 0 then shows.
        paneCell(pane, task.getString(com.ixsatra.app.R.string.x_items, 0));
    }

    /** An item's own screen, opened from its row on the task, takes it off the task. */
    @Test
    public void anItemIsTakenOffATaskOnItsOwnScreen() throws Exception {
        FaDataStores stores = FaDataStores.getInstance();
        com.ixsatra.app.data.models.Accomplished acc = jobTask("Valve inspection");
        // Binds "Seal" to the task beforehand, so the task screen shows its row.
        stores.bindStore.getBindFor(acc, stores.itemStore.createItem("Seal", "", "S-1", java.math.BigDecimal.ONE, java.math.BigDecimal.ONE, false, 0, 0, new org.json.JSONArray(), false));
        data.job.startJob("u1", com.ixsatra.app.utils.DateUtils.today());
        data.job.pause("u1", "Lunch");
        stores.jobStore.save(data.job);
        org.robolectric.android.controller.ActivityController<com.ixsatra.app.ui.JobTasksActivity> screen = taskScreen("Valve inspection");
        // The row's click target opens the item's own screen.
        paneCell(screen.get().getSupportFragmentManager().getFragments().get(1).getView(), "Seal").findViewById(com.ixsatra.app.R.id.clicktarget).performClick();
        Activity item = Screens.open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(), com.ixsatra.app.ui.JobItemCustomFieldsActivity.class);
        // Toggling assigned off removes the bind.
        Screens.click(item, com.ixsatra.app.R.id.toggleAssigned);
        assertEquals(0, stores.bindStore.getBindsForItem(acc.getUuid()).getCount());
    }

    /** On a completed job a done task takes no new items: its add-item button is disabled. */
    @Test
    public void aDoneTaskOfACompletedJobOffersNoAddItem() throws Exception {
        FaDataStores stores = FaDataStores.getInstance();
        com.ixsatra.app.data.models.Accomplished acc = jobTask("Valve inspection");
        // The task is done before the job is completed.
        acc.setDone(true);
        stores.accomplishedStore.save(acc);
        data.job.startJob("u1", com.ixsatra.app.utils.DateUtils.today());
        data.job.completeFor("u1", com.ixsatra.app.utils.DateUtils.today());
        stores.jobStore.save(data.job);
        org.robolectric.android.controller.ActivityController<com.ixsatra.app.ui.JobTasksActivity> screen = taskScreen("Valve inspection");
        View pane = screen.get().getSupportFragmentManager().getFragments().get(1).getView();
        // The add-item button exists but is disabled.
        assertFalse(paneCell(pane, screen.get().getString(com.ixsatra.app.R.string.add_item)).findViewById(com.ixsatra.app.R.id.btn_add_items).isEnabled());
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "sw600dp") // the job screen's assets card is on its left pane, which a phone doesn't show
    public void anAssetIsAddedToTheJobAndRemovedAgainFromItsAssetsPane() throws Exception {
        FAApplication.getSettings().setEntities(new org.json.JSONObject().put("Job", new org.json.JSONObject()
                .put("workflows", new org.json.JSONObject().put("enable_add_assets", true))));
        // The boiler is created at the job's location, so the add-asset wizard can list it.
        com.ixsatra.app.data.models.Asset boiler = FaDataStores.getInstance().assetStore.createAsset(null, data.location, "Boiler", "", "", "Bosch", "", "", "GB-162", "SN-1", "",
                new org.json.JSONArray(), new org.json.JSONArray());
        Activity job = section(JobOverviewCardTasks.class);
        // Adds the boiler through the job screen's assets pane.
        addAsset(job, "Boiler");
        // The job's asset ref now holds the boiler's uuid.
        assertEquals(boiler.getUuid(), FaDataStores.getInstance().jobStore.get(data.job.getUuid()).getAssetRef());
        // back on the job: the asset's details offer to take it off the job again
        find(job.getWindow().getDecorView(), JobOverviewCardAssets.class).getCardView().performClick();
        Screens.idle();
        View pane = ((FragmentActivity) job).getSupportFragmentManager().getFragments().get(1).getView();
        // Opens the boiler's details from its cell on the assets pane.
        paneCell(pane, "Boiler").performClick();
        Screens.idle();
        // The remove item is visible in the overflow menu.
        assertTrue(offered(job, com.ixsatra.app.R.id.menu_job_remove_asset));
        job.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(com.ixsatra.app.R.id.menu_job_remove_asset));
        Screens.idle();
        // the asset stays at the job's location
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        Screens.idle();
        // The job's asset ref is cleared.
        assertNull(FaDataStores.getInstance().jobStore.get(data.job.getUuid()).getAssetRef());
        // Removing the asset finishes the job screen.
        assertTrue(job.isFinishing());
    }

    /** With several assets allowed on a job, a further asset goes onto the job with a task picked for it. */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "sw600dp") // the job screen's assets card is on its left pane, which a phone doesn't show
    public void aFurtherAssetIsAddedToTheJobWithATask() throws Exception {
        // Several assets per job are allowed, so adding a further asset also asks for a task.
        FAApplication.getSettings().setCanEnableMultipleAssetsOnJob(true);
        FAApplication.getSettings().setEntities(new org.json.JSONObject().put("Job", new org.json.JSONObject()
                .put("workflows", new org.json.JSONObject().put("enable_add_assets", true))));
        FaDataStores stores = FaDataStores.getInstance();
        String boiler = stores.assetStore.createAsset(null, data.location, "Boiler", "", "", "", "", "", "", "SN-1", "", new org.json.JSONArray(), new org.json.JSONArray()).getUuid();
        // The boiler is already on the job.
        data.job.setAssetRef(boiler);
        stores.jobStore.save(data.job);
        com.ixsatra.app.data.models.Asset pump = stores.assetStore.createAsset(null, data.location, "Pump", "", "", "", "", "", "", "SN-2", "", new org.json.JSONArray(), new org.json.JSONArray());
        com.ixsatra.app.data.models.Task service = stores.taskStore.createTask("Service", "", false,
                java.math.BigDecimal.TEN, java.math.BigDecimal.ONE, false, 0, 0, new org.json.JSONArray());
        Activity job = section(JobOverviewCardTasks.class);
        // Adds the pump; the wizard stays open to ask for the task.
        Activity wizard = addAsset(job, "Pump");
        // then the task it is for
        paneCell(wizard.getWindow().getDecorView(), "Service").performClick();
        Screens.idle();
        assertTrue(wizard.isFinishing());
        // The only task record on the job so far is the one just added.
        com.ixsatra.app.data.models.Accomplished added = stores.accomplishedStore.listByActivity(data.job.getUuid()).get(0);
        assertEquals(service.getUuid(), added.getTaskRef());
        // The new task is tied to the pump, not to the job's first asset.
        assertEquals(pump.getUuid(), added.getAssetRef());
        // back on the job's assets, each row counts its asset's tasks (the boiler's two came with a sync)
        for (int i = 0; i < 2; i++) {
            // Two task records for the boiler, made directly as a sync would.
            stores.accomplishedStore.createAccomplished(data.job.getUuid(), service.getUuid(), boiler, null, false, "",
                    java.math.BigDecimal.TEN, java.math.BigDecimal.ONE, new org.json.JSONArray(), new org.json.JSONArray());
        }
        find(job.getWindow().getDecorView(), JobOverviewCardAssets.class).getCardView().performClick();
        Screens.idle();
        View pane = ((FragmentActivity) job).getSupportFragmentManager().getFragments().get(1).getView();
        // The "Tasks: 2" cell shows the boiler.
        assertTrue(shows(paneCell(pane, "Tasks: 2"), "Boiler"));
        // The "Tasks: 1" cell shows the pump.
        assertTrue(shows(paneCell(pane, "Tasks: 1"), "Pump"));
        // with two assets on the job, one tapped on its assets pane opens the job's assets screen: the asset beside their list
        paneCell(pane, "Pump").performClick();
        Screens.idle();
        // Opens the job's assets screen from the started intent.
        Activity assets = Screens.open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(), com.ixsatra.app.ui.JobAssetsActivity.class);
        paneCell(assets.getWindow().getDecorView(), "SN-2");
        // The serial shown is the pump's, "SN-2".
        assertEquals("SN-2", Screens.shown(assets, com.ixsatra.app.R.id.asset_serial));
        // The left container has a non-zero width, so the list is shown beside the asset.
        assertTrue(assets.findViewById(com.ixsatra.app.R.id.fragment_container_left).getWidth() > 0);
    }

    /** On the job screen's assets pane, starts adding an asset, picks the one named and confirms its area; returns the wizard. */
    private static Activity addAsset(Activity job, String name) throws Exception {
        // Opens the assets pane on the job screen.
        find(job.getWindow().getDecorView(), JobOverviewCardAssets.class).getCardView().performClick();
        Screens.idle();
        // The add item must be visible in the overflow menu before it is selected.
        assertTrue(offered(job, com.ixsatra.app.R.id.menu_job_add_asset));
        job.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(com.ixsatra.app.R.id.menu_job_add_asset));
        Screens.idle();
        // Opens the asset wizard from the started intent.
        Activity wizard = Screens.open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(), com.ixsatra.app.ui.AssetWizardAddToJobActivity.class);
        // Taps the cell that shows the asset's name.
        paneCell(wizard.getWindow().getDecorView(), name).performClick();
        Screens.idle();
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        return wizard;
    }

    /** Opens the picker the screen asked for, taps the row that shows the text and hands the picker's answer back, the screen paused meanwhile. */
    private static void pick(org.robolectric.android.controller.ActivityController<? extends Activity> screen, Class<? extends Activity> type, String row) throws Exception {
        // The intent the screen started for a result, reused below to deliver the answer.
        org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(screen.get()).getNextStartedActivityForResult();
        Activity picker = Screens.open(asked.intent, type);
        // Taps the row that shows the text; the picker then finishes with its answer.
        taskRow(picker, row).performClick();
        Screens.idle();
        assertTrue(picker.isFinishing());
        // The screen is paused while the result is delivered and resumed afterwards, which is the
        // order a real return follows.
        screen.pause();
        shadowOf(screen.get()).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        screen.resume();
        Screens.idle();
    }

    /** Whether the screen's menu offers the item (such items sit in its overflow). */
    private static boolean offered(Activity screen, int item) {
        // Looks the item up inside the overflow menu's submenu and returns whether it is visible.
        return shadowOf(screen).getOptionsMenu().findItem(com.ixsatra.app.ui.foundation.FAMenuItem.OVERFLOW_MENU.getMenuId())
                .getSubMenu().findItem(item).isVisible();
    }

    /** A task on the job, as a sync leaves it. */
    private com.ixsatra.app.data.models.Accomplished jobTask(String name) {
        // Same as the two-argument version, with an empty description.
        return jobTask(name, "");
    }

    private com.ixsatra.app.data.models.Accomplished jobTask(String name, String description) {
        FaDataStores stores = FaDataStores.getInstance();
        // The catalogue task is priced at 10 with cost 1.
        com.ixsatra.app.data.models.Task task = stores.taskStore.createTask(name, description, false,
                java.math.BigDecimal.TEN, java.math.BigDecimal.ONE, false, 0, 0, new org.json.JSONArray());
        // Creates the task record on the job with no asset, not done, with an empty note, the same
        // price and cost, and no custom fields or attachments.
        return stores.accomplishedStore.createAccomplished(data.job.getUuid(), task.getUuid(), null, null, false, "",
                java.math.BigDecimal.TEN, java.math.BigDecimal.ONE, new org.json.JSONArray(), new org.json.JSONArray());
    }

    /** Opens the task's own screen by tapping its row on the job's tasks pane. */
    private org.robolectric.android.controller.ActivityController<com.ixsatra.app.ui.JobTasksActivity> taskScreen(String name) throws Exception {
        // Opens the tasks section and taps the task's row.
        taskRow(section(JobOverviewCardTasks.class), name).performClick();
        Screens.idle();
        // Builds the task screen from the started intent as a controller, so callers can pause and
        // resume it.
        org.robolectric.android.controller.ActivityController<com.ixsatra.app.ui.JobTasksActivity> screen = Robolectric.buildActivity(
                com.ixsatra.app.ui.JobTasksActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        Screens.idle();
        return screen;
    }

    /** The cell of a pane that shows the text, once the cells (made on their own thread) are shown. */
    private static View paneCell(View pane, String text) throws Exception {
        // Lays the pane out and searches for the cell again on each try.
        View cell = Screens.found(() -> {
            Screens.layOut(pane);
            return cellShowing(pane, text);
        });
        // Null means no cell showed the text within the wait.
        if (cell != null) return cell;
        throw new AssertionError("no cell shows " + text);
    }

    private static View cellShowing(View view, String text) {
        // Stops at the first Cell.CellView. It returns that cell if the text is anywhere under it,
        // and null otherwise, without searching for cells inside it.
        if (view instanceof com.ixsatra.app.ui.foundation.cell.Cell.CellView) return shows(view, text) ? view : null;
        // Views that are not groups are skipped; the loop does not run for them.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = cellShowing(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The row of the screen's cell list that shows the text, once the cells (made on their own thread) are shown. */
    private static View taskRow(Activity screen, String text) throws Exception {
        View row = Screens.found(() -> {
            Screens.layOut(screen.getWindow().getDecorView());
            // The rows sit in a ListView with the id cellsList; if it is not there yet, the loop
            // is skipped and null is returned.
            android.widget.ListView list = screen.findViewById(com.ixsatra.app.R.id.cellsList);
            for (int i = 0; list != null && i < list.getChildCount(); i++) {
                // Matches by substring, so any row containing the text counts.
                if (shows(list.getChildAt(i), text)) return list.getChildAt(i);
            }
            return null;
        });
        // Null means no row showed the text within the wait.
        if (row != null) return row;
        throw new AssertionError("no row shows " + text);
    }

    static boolean has(Activity activity, Class<?> fragment) {
        // Checks every fragment the activity's fragment manager holds.
        for (androidx.fragment.app.Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (fragment.isInstance(f)) return true;
        }
        return false;
    }

    static boolean shows(Activity activity, String text) {
        // Searches the whole decor view of the activity.
        return shows(activity.getWindow().getDecorView(), text);
    }

    static boolean shows(View view, String text) {
        // True when some TextView under the view contains the text.
        return showing(view, text) != null;
    }

    /** The first text view under the view that shows the text. */
    static View showing(View view, String text) {
        // Matching is by substring, so "12:00" also matches a longer label that contains it. The
        // view itself is checked before its children.
        if (view instanceof android.widget.TextView && ((android.widget.TextView) view).getText().toString().contains(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            // Depth-first in child order; the first match wins.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = showing(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static <T extends View> T find(View view, Class<T> type) {
        // The view itself counts, so a view of the requested type is returned before its children
        // are searched.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Depth-first in child order; the first view of that type wins, so callers rely on
                // the field they want coming first.
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}

