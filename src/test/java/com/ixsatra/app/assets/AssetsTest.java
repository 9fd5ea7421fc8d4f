/*
 * Robolectric tests of the asset screens, each opening a screen from the intent the app builds,
 * driving its views through the Screens helpers and checking the stores, the result the screen
 * sets or the screen it starts next. Every test begins from the seed data: two customers, each
 * with one location and one asset, so an unfiltered list counts 2 rows and a list for Acme counts
 * 1. Tests that need the server use AppHost, which is stopped after the test either in stopServer
 * or in the test's own finally block. The two private helpers search the view tree for text and
 * the fragment manager for a stepper's step.
 */
package com.ixsatra.app.assets;

import static com.ixsatra.app.Screens.click;
import static com.ixsatra.app.Screens.open;
import static com.ixsatra.app.Screens.rows;
import static com.ixsatra.app.Screens.shown;
import static com.ixsatra.app.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.app.Application;
import android.content.Intent;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.ixsatra.app.R;
import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.data.models.Asset;
import com.ixsatra.app.data.models.Customer;
import com.ixsatra.app.data.models.Location;
import com.ixsatra.app.intents.IntentGeneratorKt;

import me.dm7.barcodescanner.zxing.sample.ScannerActivity;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Assets, each job from the screen that opens it. */
@RunWith(RobolectricTestRunner.class)
public class AssetsTest {
    /**
     * The application Robolectric made for this test; intents are built against it, and
     * shadowOf(app) records activities started without asking for a result.
     */
    private Application app;
    /**
     * Read afresh in seed because TestApplication clears the FaDataStores instance before each
     * test.
     */
    private FaDataStores stores;
    /**
     * Acme owns the depot and, through it, the boiler; Zenith's site and chiller exist only to
     * make the unfiltered counts 2.
     */
    private Customer acme;
    private Asset boiler;
    private Location depot;
    /**
     * Set only by assetIsCreatedForACustomer so stopServer can stop its server even when an
     * assertion fails; null in every other test.
     */
    private com.ixsatra.app.AppHost host;

    /**
     * Runs before each test on a fresh app, so the uuids and the counts below hold in every test.
     */
    @Before
    public void seed() {
        app = RuntimeEnvironment.getApplication();
        stores = FaDataStores.getInstance();
        acme = stores.customerStore.createCustomer("Acme", "", "", "", "", false, false, new JSONArray());
        Customer zenith = stores.customerStore.createCustomer("Zenith", "", "", "", "", false, false, new JSONArray());
        depot = stores.locationStore.createLocation(acme, "Depot", "1 Main St", "", "", "", "", 0, 0.0, 0.0, false, new JSONArray());
        Location site = stores.locationStore.createLocation(zenith, "Site", "", "", "", "", "", 0, 0.0, 0.0, false, new JSONArray());
        // The boiler's make "Bosch", model "GB-162" and serial "SN-1" are what the details, edit
        // and scan tests later read back.
        boiler = stores.assetStore.createAsset(null, depot, "Boiler", "", "", "Bosch", "Bosch GmbH", "", "GB-162", "SN-1", "", new JSONArray(), new JSONArray());
        stores.assetStore.createAsset(null, site, "Chiller", "", "", "Carrier", "", "", "30RB", "SN-2", "", new JSONArray(), new JSONArray());
    }

    /**
     * The history test stops its own local host in finally, so this only acts for the field.
     */
    @org.junit.After
    public void stopServer() {
        if (host != null) host.server.stop();
    }

    /**
     * Both lists come from the same intent builder; only the customer uuid and the flag differ,
     * and rows waits for the loaders before counting.
     */
    @Test
    public void allAssetsAndACustomersAssetsAreListed() {
        assertEquals(2, rows(open(IntentGeneratorKt.assetListIntent(app, null, null, true), AssetListActivity.class)));
        assertEquals(1, rows(open(IntentGeneratorKt.assetListIntent(app, null, acme.getUuid(), false), AssetListActivity.class)));
    }

    @Test
    public void aTimeSlotsAssetsAreListed() throws Exception {
        // The job at the depot points at the boiler, and slot-1 points at the job through
        // activity_ref, so the slot's list holds that one asset.
        com.ixsatra.app.data.models.Job job = stores.jobStore.createForLocation(depot, null, false);
        job.setAssetRef(boiler.getUuid());
        stores.jobStore.save(job);
        com.ixsatra.app.data.models.TimeSlot slot = new com.ixsatra.app.data.models.TimeSlot(new org.json.JSONObject()
                .put("uuid", "slot-1").put("user_ref", "u-1").put("activity_ref", job.getUuid()).put("start_datetime", 1_700_000_000L).put("duration", 3600));
        stores.timeSlotStore.insertModel(slot);
        // Opened from the slot, the list's menu carries the job items tapped below.
        Activity list = open(IntentGeneratorKt.assetListIntentForSlot(app, "slot-1"), AssetListActivity.class);
        assertEquals(1, rows(list));
        // The job is selected before the menu is tapped so that the job items act on it.
        com.ixsatra.app.data.Selected.selectJob(job.getUuid());
        com.ixsatra.app.Screens.tapMenu(list, "Add asset to job");
        assertEquals(com.ixsatra.app.ui.AssetWizardAddToJobActivity.class.getName(), shadowOf(list).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // "View work order" opens the job's work order as the job screen's item does
        com.ixsatra.app.Screens.tapMenu(list, "View work order");
        // Read from the application's shadow rather than the list's, since the work order is
        // started without asking for a result.
        Intent workOrder = shadowOf(app).getNextStartedActivity();
        assertEquals(com.ixsatra.app.ui.SendActivity.class.getName(), workOrder.getComponent().getClassName());
        assertEquals(job.getUuid(), workOrder.getStringExtra("job_uuid"));
        assertEquals("ATTACHMENTS_EMBED", workOrder.getStringExtra("operation"));
    }

    /**
     * shown lays out the window and fails if a field takes no room, so this checks that each value
     * is visible, not just set.
     */
    @Test
    public void detailsShowEachValueInItsField() {
        Activity details = open(IntentGeneratorKt.assetDetailsIntent(app, boiler.getUuid(), null), AssetDetailsActivity.class);
        assertEquals("SN-1", shown(details, R.id.asset_details_serial_number));
        assertEquals("Bosch", shown(details, R.id.asset_details_make));
        assertEquals("GB-162", shown(details, R.id.asset_details_model));
    }

    @Test
    public void assetIsEdited() {
        // The edit screen reads the uuid under "assetUuid"; the move screen below reads it under
        // "asset_uuid".
        Activity edit = open(new Intent(app, AssetEditActivity.class).putExtra("assetUuid", boiler.getUuid()), AssetEditActivity.class);
        assertEquals("SN-1", shown(edit, R.id.serial_number));
        type(edit, R.id.name, "Main boiler");
        click(edit, R.id.save);
        // The test expects result code 95 after a save, then reads the new name back from the
        // store.
        assertEquals(95, shadowOf(edit).getResultCode());
        assertEquals("Main boiler", stores.assetStore.get(boiler.getUuid()).getName());
    }

    /**
     * The scanner is only created, not resumed, and handleResult is called directly with a
     * CODE_128 result, so no camera is needed.
     */
    @Test
    public void scannedBarcodeGoesBackToTheCaller() {
        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class).create().get();
        scanner.handleResult(new Result("SN-1", null, null, BarcodeFormat.CODE_128));
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        assertEquals("SN-1", shadowOf(scanner).getResultIntent().getStringExtra("barcode"));
        // Of the seeded serials SN-1 and SN-2, only the boiler matches "SN-1".
        assertEquals(1, stores.assetStore.searchAll("SN-1").getCount());
    }

    /** Deleted from its edit screen, the asset is gone and its details close. */
    @Test
    public void assetIsDeleted() {
        // The details start the edit screen for a result; that intent is kept as `asked` so the
        // edit's answer can be handed back to exactly that request.
        Activity details = open(IntentGeneratorKt.assetDetailsIntent(app, boiler.getUuid(), null), AssetDetailsActivity.class);
        click(details, R.id.edit_asset_details_button);
        Intent asked = shadowOf(details).getNextStartedActivityForResult().intent;
        Activity edit = open(asked, AssetEditActivity.class);
        click(edit, R.id.delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the dialog's positive button posted on the main looper before the result
        // and the store are read.
        com.ixsatra.app.Screens.idle();
        assertEquals(96, shadowOf(edit).getResultCode());
        assertNull(stores.assetStore.get(boiler.getUuid()));
        // The edit screen's own result code and intent are passed back to the details as its
        // answer, and the details then finish.
        shadowOf(details).receiveResult(asked, 96, shadowOf(edit).getResultIntent());
        assertTrue(details.isFinishing());
    }

    @Test
    public void assetContactIsChanged() {
        com.ixsatra.app.data.models.Contact sam = stores.contactStore.createContact(acme, "Sam", "Lead", "", "", new JSONArray());
        AssetContactActivity change = open(new Intent(app, AssetContactActivity.class).putExtra("assetUuid", boiler.getUuid()), AssetContactActivity.class);
        // step finds the contact step among the screen's fragments; choosing Sam there and
        // pressing Next ends the screen with RESULT_OK.
        step(change, AssetStepperContactFragment.class).selectContact(sam.getUuid());
        click(change, R.id.stepper_next_button);
        assertEquals(Activity.RESULT_OK, shadowOf(change).getResultCode());
        assertEquals(sam.getUuid(), stores.assetStore.get(boiler.getUuid()).getContactRef());
    }

    @Test
    public void assetIsMovedToAnotherLocation() {
        // The yard belongs to Acme like the depot, so it is a place the boiler can move to.
        Location yard = stores.locationStore.createLocation(acme, "Yard", "", "", "", "", "", 0, 1.0, 1.0, true, new JSONArray());
        AssetMoveActivity move = open(new Intent(app, AssetMoveActivity.class).setAction("action_change_location").putExtra("asset_uuid", boiler.getUuid()), AssetMoveActivity.class);
        step(move, AssetStepperLocationFragment.class).selectLocation(yard.getUuid());
        // Next is pressed at most 3 times and stops once the screen finishes, so the steps after
        // the location need not be counted; if it never finishes, the result check fails.
        for (int i = 0; i < 3 && !move.isFinishing(); i++) {
            click(move, R.id.stepper_next_button);
        }
        assertEquals(Activity.RESULT_OK, shadowOf(move).getResultCode());
        assertEquals(yard.getUuid(), stores.assetStore.get(boiler.getUuid()).getLocationRef());
    }

    /** The customer's asset list's "new" item opens the new asset's steps; the asset reaches the server with the next sync. */
    @Test
    public void assetIsCreatedForACustomer() throws Exception {
        // Kept in the field rather than a local so that stopServer stops it.
        host = new com.ixsatra.app.AppHost();
        host.signedIn();
        Activity list = open(IntentGeneratorKt.assetListIntent(app, null, acme.getUuid(), false), AssetListActivity.class);
        AssetNewActivity create = com.ixsatra.app.Screens.openNew(list, "New asset", AssetNewActivity.class);
        type(create, R.id.asset_record_name_edittext, "Pump");
        type(create, R.id.asset_record_serial_number_edittext, "SN-3");
        // The first step's title is read before Next; shown also fails if the title is not on
        // screen.
        java.util.List<String> titles = new java.util.ArrayList<>(java.util.List.of(com.ixsatra.app.Screens.shown(create, R.id.stepper_step_title)));
        click(create, R.id.stepper_next_button);
        step(create, AssetStepperLocationFragment.class).selectLocation(depot.getUuid());
        // With the location chosen, the loop records a title and presses Next: i=0 Location, i=1
        // Area, i=2 Contact, after which the screen finishes and the loop stops, giving the four
        // titles checked below.
        for (int i = 0; i < 4 && !create.isFinishing(); i++) {
            titles.add(com.ixsatra.app.Screens.shown(create, R.id.stepper_step_title));
            click(create, R.id.stepper_next_button);
        }
        assertEquals(java.util.List.of("Details", "Location", "Area", "Contact"), titles);
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        // The new asset's uuid comes back as the result intent's "model_uuid".
        Asset pump = stores.assetStore.get(shadowOf(create).getResultIntent().getStringExtra("model_uuid"));
        assertEquals("Pump", pump.getName());
        assertEquals("SN-3", pump.getSerialNumber());
        assertEquals(depot.getUuid(), pump.getLocationRef());
        // synced reads the list's sync for the asset's uuid under "Assets"; the serial typed on
        // the first step must arrive there.
        assertEquals("SN-3", host.synced(list, "Assets", pump.getUuid()).get("serial_number").getAsString());
    }

    @Test
    public void scannedSerialFindsTheAsset() {
        // The camera permission is granted so the list can start the scanner.
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
        AssetListActivity list = open(IntentGeneratorKt.assetListIntent(app, null, null, true), AssetListActivity.class);
        // Picking the item with id clear_data through the first fragment's options menu starts the
        // scanner for a result, as the next assertion checks.
        com.ixsatra.app.Screens.menu(list, R.id.clear_data);
        Intent scan = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(ScannerActivity.class.getName(), scan.getComponent().getClassName());
        // The scanner's answer SN-1 narrows the list to the boiler's one row.
        shadowOf(list).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("barcode", "SN-1"));
        assertEquals(1, rows(list));
    }

    /** The old wizard, as a job's asset list starts it: details, then the area; customer, location and contact come with it. */
    @Test
    public void assetIsCreatedThroughTheOldWizard() {
        // the old screens hand over to the sign-in screen unless someone is signed in
        com.ixsatra.app.FAApplication.getSettings().setAuthToken("token-1");
        // The customer, location and contact come as extras, so the wizard itself only asks for
        // the details and the area.
        com.ixsatra.app.FAApplication.getSettings().setUserName("ann");
        com.ixsatra.app.data.models.Contact sam = stores.contactStore.createContact(acme, "Sam", "Lead", "", "", new JSONArray());
        // The controller is kept so the wizard can be paused and resumed around the result, as
        // happens on a device when it is returned to.
        org.robolectric.android.controller.ActivityController<com.ixsatra.app.ui.AssetWizardNewAssetActivity> started = Robolectric.buildActivity(com.ixsatra.app.ui.AssetWizardNewAssetActivity.class,
                new Intent(app, com.ixsatra.app.ui.AssetWizardNewAssetActivity.class).putExtra("customer", acme).putExtra("location", depot).putExtra("contact", sam)).setup();
        Activity wizard = started.get();
        type(wizard, R.id.assetName, "Fan");
        type(wizard, R.id.assetSerialNumber, "SN-9");
        click(wizard, R.id.assetNext);
        Intent area = shadowOf(wizard).getNextStartedActivityForResult().intent;
        started.pause();
        // The area screen's answer: a positive action with "Roof" as its text, which becomes the
        // asset's area.
        shadowOf(wizard).receiveResult(area, Activity.RESULT_OK, new Intent().putExtra("alert_positive_action", true).putExtra("input_text", "Roof"));
        started.resume();
        com.ixsatra.app.Screens.idle();
        assertEquals(Activity.RESULT_OK, shadowOf(wizard).getResultCode());
        // The result intent is an AssetCreated, which carries the created asset itself.
        Asset fan = ((com.ixsatra.app.ui.AssetWizardNewAssetActivity.AssetCreated) shadowOf(wizard).getResultIntent()).getAsset();
        assertEquals("SN-9", stores.assetStore.get(fan.getUuid()).getSerialNumber());
        assertEquals("Roof", stores.assetStore.get(fan.getUuid()).getArea());
        assertEquals(sam.getUuid(), stores.assetStore.get(fan.getUuid()).getContactRef());
    }

    @Test
    public void aTaskIsAddedToTheAssetOfASlotsJob() throws Exception {
        com.ixsatra.app.data.models.Job job = stores.jobStore.createForLocation(depot, null, false);
        // slot-2 ties the slot to the job; the job gets no asset, so the asset comes from the
        // details screen.
        stores.timeSlotStore.insertModel(new com.ixsatra.app.data.models.TimeSlot(new org.json.JSONObject()
                .put("uuid", "slot-2").put("user_ref", "u-1").put("activity_ref", job.getUuid()).put("start_datetime", 1_700_000_000L).put("duration", 3600)));
        com.ixsatra.app.data.Selected.selectJob(job.getUuid());
        com.ixsatra.app.data.models.Task service = stores.taskStore.createTask("Service", "", false, java.math.BigDecimal.TEN, java.math.BigDecimal.ONE, false, 0, 0, new JSONArray());
        // Opened with the slot, so the add-task button acts on the slot's selected job.
        Activity details = open(IntentGeneratorKt.assetDetailsIntent(app, boiler.getUuid(), "slot-2"), AssetDetailsActivity.class);
        click(details, R.id.asset_details_add_task_button);
        Intent picker = shadowOf(details).getNextStartedActivityForResult().intent;
        assertEquals(com.ixsatra.app.tasks.TaskListActivity.class.getName(), picker.getComponent().getClassName());
        // The picker's answer names a task by "model_type" and "model_uuid".
        shadowOf(details).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("model_type", "task").putExtra("model_uuid", service.getUuid()));
        // get(0) expects the job to have exactly the entry the picker added; it throws if the list
        // is empty.
        com.ixsatra.app.data.models.Accomplished added = stores.accomplishedStore.listByActivity(job.getUuid()).get(0);
        assertEquals(service.getUuid(), added.getTaskRef());
        assertEquals(boiler.getUuid(), added.getAssetRef());
    }

    /** On a tablet, a task of the asset opens beside the asset's job details, its row there marked and its assignee, since taken off the crew, flagged. */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "sw600dp") // a phone shows the details' side compact, without its cells
    public void theAssetsTaskOpensMarkedWithItsRemovedAssigneeFlagged() throws Exception {
        // Ben is inserted as a user so the task's assignee can be named.
        stores.userStore.insertFromJson(new org.json.JSONObject().put("uuid", "u-2").put("user_name", "Ben"));
        com.ixsatra.app.data.models.Job job = stores.jobStore.createForLocation(depot, null, false);
        // Ben is added to the crew and then taken off it, so the job still knows of him as a
        // removed member.
        job.addCrewMemberAt("u-2", com.ixsatra.app.utils.DateUtils.today());
        job.removeCrewMember("u-2");
        stores.jobStore.save(job);
        stores.timeSlotStore.insertModel(new com.ixsatra.app.data.models.TimeSlot(new org.json.JSONObject()
                .put("uuid", "slot-4").put("user_ref", "u-1").put("activity_ref", job.getUuid()).put("start_datetime", 1_700_000_000L).put("duration", 3600)));
        com.ixsatra.app.data.Selected.selectJob(job.getUuid());
        com.ixsatra.app.data.models.Task service = stores.taskStore.createTask("Service", "", false, java.math.BigDecimal.TEN, java.math.BigDecimal.ONE, false, 0, 0, new JSONArray());
        // The task is done on the boiler for this job and assigned to u-2, the removed member.
        stores.accomplishedStore.createAccomplished(job.getUuid(), service.getUuid(), boiler.getUuid(), "u-2", false, "",
                java.math.BigDecimal.TEN, java.math.BigDecimal.ONE, new JSONArray(), new JSONArray());
        Activity details = open(IntentGeneratorKt.assetDetailsIntent(app, boiler.getUuid(), "slot-4"), AssetDetailsActivity.class);
        // The task rows sit in the list inside the related-jobs view; layOut makes the list create
        // them, since nothing draws frames here.
        androidx.recyclerview.widget.RecyclerView tasks = details.findViewById(R.id.asset_details_related_jobs).findViewById(R.id.list);
        com.ixsatra.app.Screens.layOut(tasks);
        tasks.getChildAt(0).performClick();
        // The row click starts the task screen without asking for a result, so it is read from the
        // details' plain started-activity queue.
        Activity task = open(shadowOf(details).getNextStartedActivity(), com.ixsatra.app.ui.JobAssetTasksActivity.class);
        android.view.View pane = ((androidx.fragment.app.FragmentActivity) task).getSupportFragmentManager().getFragments().get(0).getView();
        // found lays the pane out again before each try, up to about 5 s, since the flag appears
        // only once the pane's data has loaded.
        android.view.View flag = com.ixsatra.app.Screens.found(() -> {
            com.ixsatra.app.Screens.layOut(pane);
            return pane.findViewById(R.id.flagIcon);
        });
        assertTrue(flag.isShown());
        assertTrue(pane.findViewById(R.id.task_status).isShown());
        // the task beside it names Ben greyed out
        assertFalse(task.findViewById(R.id.assignee_name).isEnabled());
    }

    /** The first of the asset's options on a slot's job takes it off that job, with its task there once asked. */
    @Test
    public void assetIsRemovedFromTheSlotsJob() throws Exception {
        // The job is made for the boiler, so its asset ref starts as the boiler's uuid; the later
        // assertions expect both that ref and the job's task entries gone.
        com.ixsatra.app.data.models.Job job = stores.jobStore.createForAsset(boiler, false);
        com.ixsatra.app.data.models.Task service = stores.taskStore.createTask("Service", "", false, java.math.BigDecimal.TEN, java.math.BigDecimal.ONE, false, 0, 0, new JSONArray());
        stores.accomplishedStore.getForJobTaskAsset(job, service, boiler);
        stores.timeSlotStore.insertModel(new com.ixsatra.app.data.models.TimeSlot(new org.json.JSONObject()
                .put("uuid", "slot-3").put("user_ref", "u-1").put("activity_ref", job.getUuid()).put("start_datetime", 1_700_000_000L).put("duration", 3600)));
        com.ixsatra.app.data.Selected.selectJob(job.getUuid());
        // the server grants asset updates
        com.ixsatra.app.FAApplication.getSettings().setEntities(new org.json.JSONObject().put("Asset", new org.json.JSONObject()
                .put("permissions", new org.json.JSONObject().put("update", true))));
        // The "Remove from job" item opens a list dialog whose first entry, clicked next, leads to
        // a confirmation.
        Activity details = open(IntentGeneratorKt.assetDetailsIntent(app, boiler.getUuid(), "slot-3"), AssetDetailsActivity.class);
        com.ixsatra.app.Screens.tapMenu(details, "Remove from job");
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // Lets the first dialog's click run so that the confirmation dialog is the latest one.
        com.ixsatra.app.Screens.idle();
        androidx.appcompat.app.AlertDialog ask = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Remove", ask.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        com.ixsatra.app.Screens.idle();
        // The test expects result code 96 from the details after the removal.
        assertEquals(96, shadowOf(details).getResultCode());
        assertNull(stores.jobStore.get(job.getUuid()).getAssetRef());
        assertTrue(stores.accomplishedStore.listByActivity(job.getUuid()).isEmpty());
    }

    /** A new job from an asset's details: the wizard makes the job for the asset, and its overview opens. */
    @Test
    public void aNewJobIsStartedFromTheAsset() throws Exception {
        // Signed in for the same reason as in the old wizard test.
        com.ixsatra.app.FAApplication.getSettings().setAuthToken("token-1");
        com.ixsatra.app.FAApplication.getSettings().setUserName("ann");
        Activity details = open(IntentGeneratorKt.assetDetailsIntent(app, boiler.getUuid(), null), AssetDetailsActivity.class);
        com.ixsatra.app.Screens.tapMenu(details, "New job");
        Intent wizard = shadowOf(details).getNextStartedActivityForResult().intent;
        assertEquals(com.ixsatra.app.ui.NewJobWizardActivity.class.getName(), wizard.getComponent().getClassName());
        Activity steps = open(wizard, com.ixsatra.app.ui.NewJobWizardActivity.class);
        // Continuing on the wizard's first step creates the job; the seed makes no jobs, so
        // getAll().next() is that job.
        click(steps, R.id.common_continue);
        com.ixsatra.app.data.models.Job job = stores.jobStore.getAll().next();
        assertEquals(boiler.getUuid(), job.getAssetRef());

        // The wizard's answer carries the job and its first slot; the details then start the job's
        // overview and select the job.
        shadowOf(details).receiveResult(wizard, Activity.RESULT_OK, new com.ixsatra.app.ui.NewJobWizardActivity.JobCreated(job, job.getTimeSlots().get(0)));
        assertEquals(com.ixsatra.app.jobs.JobOverviewActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(job.getUuid(), com.ixsatra.app.data.Selected.selectedJob.getUuid());
    }

    /** The history button asks the server for the asset's completed jobs, and the history list shows them with their assignee; a job picked there shows in its overview. */
    @Test
    public void assetHistoryListsItsPastJobs() throws Exception {
        // A local host, stopped in finally, rather than the field.
        com.ixsatra.app.AppHost host = new com.ixsatra.app.AppHost();
        try {
            host.signedIn();
            // a job done on the asset earlier: added, started and completed by the crew member; another still under way
            host.serverJob("j-now", "901", false, "asset_ref", boiler.getUuid());
            host.serverJob("j-old", "900", true, "location_ref", depot.getUuid(), "asset_ref", boiler.getUuid());
            Activity details = open(IntentGeneratorKt.assetDetailsIntent(app, boiler.getUuid(), null), AssetDetailsActivity.class);
            click(details, R.id.btn_history);
            // settle follows whatever the history button started; the history list is expected.
            Activity history = host.settle(details);
            assertEquals(com.ixsatra.app.ui.JobsListOnlyActivity.class, history.getClass());
            // the list fills once the server's answer is read
            com.ixsatra.app.Screens.found(() -> { com.ixsatra.app.Screens.layOut(history.getWindow().getDecorView()); return history.findViewById(R.id.job_item_job_id); });
            assertEquals("900", com.ixsatra.app.Screens.shown(history, R.id.job_item_job_id));
            assertEquals("crew", com.ixsatra.app.Screens.shown(history, R.id.job_history_list_user));
            // shows searches every text in the window, so 901 appearing in any row or header
            // fails.
            assertFalse(shows(history.getWindow().getDecorView(), "901"));
            // the past job picked from the list shows its number, customer and address in its overview
            Activity overview = host.openHistoryRow(history);
            assertEquals(com.ixsatra.app.ui.JobsActivity.class, overview.getClass());
            assertTrue(shown(overview, R.id.label_job_state).contains("900"));
            assertEquals("Acme", shown(overview, R.id.customer_name));
            assertEquals("1 Main St", shown(overview, R.id.location_address));
        } finally {
            host.server.stop();
        }
    }

    /**
     * Depth-first over the view tree: true at the first TextView whose text contains the string,
     * checking a view before its children; false if none does.
     */
    private static boolean shows(android.view.View view, String text) {
        if (view instanceof android.widget.TextView && ((android.widget.TextView) view).getText().toString().contains(text)) return true;
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            if (shows(((android.view.ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    /**
     * Only the activity's top-level fragments are searched; the first of the given type is
     * returned, otherwise an AssertionError naming the type is thrown.
     */
    private static <T> T step(Activity stepper, Class<T> type) {
        for (androidx.fragment.app.Fragment f : ((androidx.fragment.app.FragmentActivity) stepper).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError("no " + type.getSimpleName() + " step");
    }
}
