/*
 * Runs the app's sync work end to end: SyncService intents, SignaturesService, SyncJobService and
 * the screens that start or show syncs, against a StubServer that the test starts before each
 * test. signIn logs in over HTTP and writes the returned user, token and sync URL into Settings.
 * Tests load records into server.store, run a service intent synchronously, then check the local
 * stores, SyncMap, the server's store and the SyncMessages gathered through EventBus. The messages
 * list and the duringSync hook are shared by the subscriber and the tests, and are emptied only by
 * hand within a test.
 */
package com.ixsatra.app.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixsatra.app.FAApplication;
import com.ixsatra.app.FAConstants.SYNC_EVENT;
import com.ixsatra.app.R;
import com.ixsatra.app.Screens;
import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.data.models.Asset;
import com.ixsatra.app.data.models.Customer;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.data.models.Location;
import com.ixsatra.app.data.stores.JobStoreFactory;
import com.ixsatra.app.ui.JobsActivity;
import com.ixsatra.app.ui.PTPDFViewerActivity;
import com.ixsatra.app.ui.SyncDetailsActivity;
import com.ixsatra.app.ui.SyncDialog;
import com.ixsatra.app.ui.cells.SyncErrorCell;
import com.ixsatra.app.ui.foundation.FAFragment;
import com.ixsatra.app.ui.foundation.FACustomerBaseActivity;
import com.ixsatra.app.utils.Attachment;
import com.ixsatra.app.utils.Attachments;
import com.ixsatra.app.utils.Settings;
import com.ixsatra.app.utils.SyncJobScheduler;
import com.ixsatra.app.utils.SyncMap;
import com.ixsatra.app.utils.SyncUtils;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * Each sync job as the app starts it (SyncUtils, the SyncService intents, SignaturesService,
 * SyncJobService), against the stand-in server (stubs/server) on a loopback port.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {
    /**
     * Started fresh in signIn and stopped in stop, so each test sees only the records it puts.
     */
    private StubServer server;
    /**
     * Reply to auth/login; tests read user_uuid from it to build action logs and look up device
     * tokens.
     */
    private JSONObject auth;
    private Application app;
    private final FaDataStores stores = FaDataStores.getInstance();
    /**
     * Every SyncMessage posted while this test is registered, in the order they arrived; last and
     * log read it.
     */
    private final List<SyncService.SyncMessage> messages = new ArrayList<>();
    /**
     * A change to make while a sync is under way; it runs at most once, then is cleared.
     */
    private Runnable duringSync;

    @Subscribe
    public void onSyncMessage(SyncService.SyncMessage message) {
        messages.add(message);
        // The first progress message starting with "Sending" marks the point where local changes
        // are going out. The hook is nulled after it runs so later Sending messages in the same
        // sync do not repeat it.
        if (message.event == SYNC_EVENT.SYNC_MESSAGE && String.valueOf(message.payload).startsWith("Sending") && duringSync != null) {
            duringSync.run();
            duringSync = null;
        }
    }

    @Before
    public void signIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // a page holds two records, so every sync here takes several pages
        server = new StubServer(0, null, 2).start();
        // The login is a plain form post; its JSON reply supplies the settings that every sync
        // then uses.
        auth = call("auth/login", "email=crew@example.com&password=secret");
        Settings settings = FAApplication.getSettings();
        settings.setUserUuid(auth.getString("user_uuid"));
        settings.setUserName(auth.getString("user_name"));
        settings.setAuthToken(auth.getString("auth_token"));
        settings.setSyncUrl(auth.getString("sync_url"));
        // Both cached sync services are dropped after the settings change, as the refused-sync
        // test also does after changing the token.
        FAApplication.clearSyncService();
        SyncUtils.clearSyncService();
        // Registered last, so messages from the setup above are not collected.
        EventBus.getDefault().register(this);
    }

    @After
    public void stop() {
        EventBus.getDefault().unregister(this);
        server.stop();
    }

    /**
     * Posts an urlencoded form to the server and parses the whole reply body as one JSON object.
     */
    private JSONObject call(String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    private void run(Intent intent) {
        // handleIntent runs the service's work on the test thread, so the work is finished when
        // run returns.
        Robolectric.buildIntentService(SyncService.class, intent).create().handleIntent();
    }

    private Intent intent(String action) {
        return new Intent(app, SyncService.class).setAction(action);
    }

    /** A sync as the app starts it: SyncUtils.startSync, then the service intent it sent. */
    private void sync() {
        SyncUtils.startSync(app, false);
        // startSync only starts the service; the intent it started is taken from the queue and run
        // here so the sync actually happens.
        run(nextSync("com.ixsatra.app.ACTION_SYNC"));
    }

    /** The next sync service intent for the action that the app started; the app starts other services and syncs too. */
    private Intent nextSync(String action) {
        Intent started;
        // Started services are taken off the queue in order, and any that are not SyncService with
        // this action are skipped. If the queue runs out first, getNextStartedService returns null
        // and started.getComponent() throws a NullPointerException.
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!started.getComponent().getClassName().equals(SyncService.class.getName()) || !action.equals(started.getAction()));
        return started;
    }

    private SyncService.SyncMessage last(SYNC_EVENT event) {
        // Keeps overwriting found, so the newest message of that event wins; null means none was
        // posted.
        SyncService.SyncMessage found = null;
        for (SyncService.SyncMessage m : messages) {
            if (m.event == event) found = m;
        }
        return found;
    }

    private String log() {
        StringBuilder text = new StringBuilder();
        for (SyncService.SyncMessage m : messages) {
            // Only progress text counts; success, error and other events add nothing.
            if (m.event == SYNC_EVENT.SYNC_MESSAGE) text.append(m.payload);
        }
        return text.toString();
    }

    @Test
    public void twoWaySyncSendsLocalRecordsAndStoresTheServersPageByPage() throws Exception {
        // Three server customers against a page of two records means at least two pages, so paging
        // is exercised.
        for (int i = 1; i <= 3; i++) {
            server.store.put("Customers", json("{\"uuid\":\"c-" + i + "\",\"name\":\"Customer " + i + "\"}"));
        }
        Customer local = stores.customerStore.createCustomer("Quay Stores", null, null, null, null, false, false, new JSONArray());

        sync();

        assertNotNull(last(SYNC_EVENT.SYNC_SUCCESS));
        assertEquals("Quay Stores", server.store.record("Customers", local.getUuid()).get("name").getAsString());
        assertEquals("Customer 3", stores.customerStore.get("c-3").getName());
        // No SyncMap status left for the local customer means nothing is waiting to be sent after
        // the sync.
        assertNull(SyncMap.getEntryStatus("Customer", local.getUuid()));
    }

    /** A job whose schedule the office cleared comes with no current slots, and is stored all the same. */
    @Test
    public void aJobWithoutCurrentSlotsIsStored() throws Exception {
        // current is an empty object, so the job has no slot to keep; it must still be stored.
        server.store.put("Activities", json("{\"uuid\":\"j-1\",\"job_id\":\"101\",\"scheduled_slots\":{\"base\":{},\"current\":{}}}"));

        sync();

        assertEquals("101", stores.jobStore.get("j-1").getJobId());
    }

    @Test
    public void aRecordChangedHereAndOnTheServerDuringTheSyncAbortsThePage() throws Exception {
        server.store.put("Customers", json("{\"uuid\":\"c-1\",\"name\":\"Harbour Works\"}"));
        // The first sync brings c-1 down, so the second sync finds it both stored locally and
        // changed on the server.
        sync();
        Customer local = stores.customerStore.createCustomer("Quay Stores", null, null, null, null, false, false, new JSONArray());
        server.store.put("Customers", json("{\"uuid\":\"c-1\",\"name\":\"Harbour Works Ltd\"}"));
        // Saving c-1 while its own changes are being sent makes it changed on both sides during
        // the same sync.
        duringSync = () -> {
            Customer c1 = stores.customerStore.get("c-1");
            c1.setNotes("gate code 1234");
            stores.customerStore.save(c1);
        };
        // Cleared so that last(SYNC_ERROR) can only come from the second sync.
        messages.clear();

        sync();

        assertNotNull(last(SYNC_EVENT.SYNC_ERROR));
        // The abort leaves the page unapplied: the new customer never reaches the server and keeps
        // status created.
        assertNull(server.store.record("Customers", local.getUuid()));
        assertEquals("created", SyncMap.getEntryStatus("Customer", local.getUuid()));
        assertEquals("modified", SyncMap.getEntryStatus("Customer", "c-1"));
        // The server's rename to Harbour Works Ltd is not taken in, so the name from the first
        // sync stays.
        assertEquals("Harbour Works", stores.customerStore.get("c-1").getName());
    }

    /** A job changed here and at the office between two syncs: the sync leaves one version, the device's, on both sides. */
    @Test
    public void aRecordChangedHereAndAtTheOfficeBetweenSyncsEndsTheSameOnBothSides() throws Exception {
        server.store.put("Activities", json("{\"uuid\":\"j-1\",\"job_id\":\"5102\",\"description\":\"Oven fault\"}"));
        sync();
        Job job = stores.jobStore.get("j-1");
        job.setDescription("Device: oven thermostat replaced");
        stores.jobStore.save(job);
        // The office's change reaches the server after the device saved its own, so both sides
        // differ before the next sync.
        server.store.put("Activities", json("{\"uuid\":\"j-1\",\"description\":\"Office: customer asks to reschedule\"}"));

        sync();

        assertNotNull(last(SYNC_EVENT.SYNC_SUCCESS));
        // Both sides end up with the device's description; the office text is lost.
        assertEquals("Device: oven thermostat replaced", stores.jobStore.get("j-1").getDescription());
        assertEquals("Device: oven thermostat replaced", server.store.record("Activities", "j-1").get("description").getAsString());
    }

    @Test
    public void aRefusedSyncReportsTheServersMessageAndKeepsTheLocalChanges() throws Exception {
        Customer local = stores.customerStore.createCustomer("Quay Stores", null, null, null, null, false, false, new JSONArray());
        // The server refuses this token, and the cleared services then use it.
        FAApplication.getSettings().setAuthToken("expired-token");
        FAApplication.clearSyncService();
        SyncUtils.clearSyncService();

        sync();

        assertNotNull(last(SYNC_EVENT.SYNC_ERROR));
        // The server's refusal text reaches the progress messages, which log joins into one
        // string.
        assertTrue(log().contains("Invalid auth token"));
        // The pending create is kept, so a later sync with a good token can still send it.
        assertEquals("created", SyncMap.getEntryStatus("Customer", local.getUuid()));
    }

    @Test
    public void anAttachmentIsUploadedToItsAssetAndDownloadedForTheJob() throws Exception {
        server.store.put("Assets", json("{\"uuid\":\"a-1\",\"name\":\"Boiler\"}"));
        server.store.put("Activities", json("{\"uuid\":\"j-1\",\"job_id\":\"1001\",\"asset_ref\":\"a-1\"}"));
        // The sync stores both the asset and the job locally; the job's asset_ref ties the
        // download below to the asset.
        sync();
        File file = new File(app.getFilesDir(), "meter.pdf");
        // ISO_8859_1 maps each character to one byte and back, so the comparison at the end is
        // byte for byte.
        Files.write(file.toPath(), "%PDF-1.4 meter reading".getBytes(StandardCharsets.ISO_8859_1));
        ArrayList<Attachment> attachments = new ArrayList<>();
        attachments.add(new Attachment(file));
        Attachments.addAttachments(stores.assetStore.get("a-1"), attachments);

        run(intent("com.ixsatra.app.ACTION_UPLOAD_ATTACHMENT").putParcelableArrayListExtra("attachments", attachments)
                .putExtra("name", "a-1").putExtra("model", stores.assetStore.get("a-1")));

        assertNotNull(last(SYNC_EVENT.ATTACHMENT_SUCCESS));
        // The uuid the server gives the upload is the key under which the download records its
        // cached file.
        String uuid = server.store.record("Assets", "a-1").getAsJsonArray("attachments").get(0).getAsJsonObject().get("uuid").getAsString();

        // The download is asked for the job, and the file is reached through the job's asset a-1.
        run(intent("com.ixsatra.app.ACTION_DOWNLOAD_ATTACHMENTS").putExtra("model", stores.jobStore.get("j-1")));

        assertNotNull(last(SYNC_EVENT.ATTACHMENT_MASS_DOWNLOAD_SUCCESS));
        // The offline data maps each attachment uuid to an object whose urlCached holds the local
        // file path.
        File cached = new File(Attachments.getOfflineData().getJSONObject(uuid).getString("urlCached"));
        assertEquals("%PDF-1.4 meter reading", new String(Files.readAllBytes(cached.toPath()), StandardCharsets.ISO_8859_1));
    }

    @Test
    public void theWorkOrderAndTheQuoteComeBackAsPdfsOfTheJobsData() throws Exception {
        server.store.put("Activities", json("{\"uuid\":\"j-1\",\"job_id\":\"1001\",\"description\":\"Replace boiler valve\"}"));
        // quote_state 0 makes j-2 come back as a quote instead of a work order.
        server.store.put("Activities", json("{\"uuid\":\"j-2\",\"job_id\":\"1002\",\"description\":\"New radiators\",\"quote_state\":0}"));

        // No sync runs first; the service works from the job_uuid alone, and the test checks the
        // content against the server's record.
        run(intent("com.ixsatra.app.ACTION_VIEW_WORKORDER").putExtra("job_uuid", "j-1"));
        // The PDF's file uri comes back in the payload Bundle of the view-and-dismiss message,
        // under the key uri.
        Uri workOrder = ((Bundle) last(SYNC_EVENT.SYNC_VIEW_AND_DISMISS).payload).getParcelable("uri");
        String pdf = new String(Files.readAllBytes(new File(workOrder.getPath()).toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(pdf.startsWith("%PDF") && pdf.contains("Work order 1001") && pdf.contains("Replace boiler valve"));

        run(intent("com.ixsatra.app.ACTION_VIEW_WORKORDER").putExtra("job_uuid", "j-2"));
        Uri quote = ((Bundle) last(SYNC_EVENT.SYNC_VIEW_AND_DISMISS).payload).getParcelable("uri");
        assertTrue(new String(Files.readAllBytes(new File(quote.getPath()).toPath()), StandardCharsets.ISO_8859_1).contains("Quote 1002"));
    }

    @Test
    public void theWorkOrderAndTheAttachmentsAreEmailedToTheCustomer() throws Exception {
        server.store.put("Customers", json("{\"uuid\":\"c-1\",\"name\":\"Harbour Works\"}"));
        server.store.put("Activities", json("{\"uuid\":\"j-1\",\"job_id\":\"1001\"}"));

        run(intent("com.ixsatra.app.ACTION_SEND_JOB_WORKORDER").putExtra("job_uuid", "j-1").putExtra("customer_uuid", "c-1")
                .putParcelableArrayListExtra("attachments", new ArrayList<Attachment>()));
        run(intent("com.ixsatra.app.ACTION_SEND_ATTACHMENTS_JOB").putExtra("job_uuid", "j-1").putExtra("customer_uuid", "c-1")
                .putParcelableArrayListExtra("attachments", new ArrayList<Attachment>()));

        // The outbox keeps the order of the requests: the work order mail first, then the
        // attachments mail.
        assertEquals(2, server.store.outbox().size());
        assertEquals("email_activity", server.store.outbox().get(0).getAsJsonObject().get("kind").getAsString());
        assertEquals("email_attachments", server.store.outbox().get(1).getAsJsonObject().get("kind").getAsString());
        assertEquals("c-1", server.store.outbox().get(1).getAsJsonObject().getAsJsonArray("recipients").get(0).getAsJsonObject().get("uuid").getAsString());
    }

    @Test
    public void theJobHistoryOfALocationAndOfAnAssetReachesTheHistoryStore() throws Exception {
        server.store.put("Customers", json("{\"uuid\":\"c-1\",\"name\":\"Harbour Works\"}"));
        server.store.put("Locations", json("{\"uuid\":\"l-1\",\"name\":\"Dock 4\",\"customer_ref\":\"c-1\"}"));
        server.store.put("Assets", json("{\"uuid\":\"a-1\",\"name\":\"Boiler\",\"location_ref\":\"l-1\"}"));
        // The sync stores the customer, location and asset, so a Location and an Asset can be
        // passed to the history intents.
        sync();
        // the crew member completed job 900 there; job 901 is still under way
        String crew = auth.getString("user_uuid");
        // The shared log adds the crew member at 1700000000 and starts at +60 s, but its array is
        // left open. j-old closes it with a complete entry at +120 s; j-now closes it right after
        // start.
        String log = "\"action_log\":{\"" + crew + "\":[{\"ts\":1700000000,\"who\":\"" + crew + "\",\"what\":\"add\"},"
                + "{\"ts\":1700000060,\"who\":\"" + crew + "\",\"what\":\"start\"}";
        server.store.put("Activities", json("{\"uuid\":\"j-old\",\"job_id\":\"900\",\"location_ref\":\"l-1\",\"asset_ref\":\"a-1\",\"assignee_ref\":\"" + crew + "\","
                + log + ",{\"ts\":1700000120,\"who\":\"" + crew + "\",\"what\":\"complete\"}]}}"));
        server.store.put("Activities", json("{\"uuid\":\"j-now\",\"job_id\":\"901\",\"location_ref\":\"l-1\",\"asset_ref\":\"a-1\"," + log + "]}}"));

        Location location = stores.locationStore.get("l-1");
        // The Activities are put after the sync, so only the history request can bring them to the
        // device.
        run(intent("com.ixsatra.app.ACTION_HISTORY").putExtra("location", location));
        assertNotNull(last(SYNC_EVENT.HISTORY_OF_LOCATION_RETRIEVED));
        // createJobStore(true) gives the history store; the completed j-old is there, the
        // unfinished j-now is not.
        Job done = JobStoreFactory.createJobStore(true).get("j-old");
        assertEquals("900", done.getJobId());
        // The assignee name comes from the user the history brings with the job, that is the
        // signed-in crew user.
        assertEquals("crew", done.getAssignee().getUserName());
        assertNull(JobStoreFactory.createJobStore(true).get("j-now"));

        Asset asset = stores.assetStore.get("a-1");
        run(intent("com.ixsatra.app.ACTION_HISTORY").putExtra("asset", asset));
        assertNotNull(last(SYNC_EVENT.HISTORY_OF_ASSET_RETRIEVED));
    }

    @Test
    public void theWeeksTimesheetIsMadeFromTheClockInsSent() throws Exception {
        // Two clock entries, in and out, are stored locally and reach the server only with the
        // sync below.
        stores.timeEntryStore.clockIn("clockin");
        stores.timeEntryStore.clockIn("clockout");
        sync();
        // The date is formatted in UTC through an anonymous subclass that sets the time zone;
        // start and end are the same day.
        String today = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US) {{
            setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        }}.format(new Date());

        run(intent("com.ixsatra.app.ACTION_TIME_SHEETS").putExtra("start_date", today).putExtra("end_date", today));

        JSONObject timesheet = (JSONObject) last(SYNC_EVENT.TIMESHEETS_SUCCESS).payload;
        // Clocking in and out once on one day gives one line on that day's timesheet.
        assertEquals(1, timesheet.getJSONArray("timesheet").getJSONObject(0).getJSONArray("lines").length());
    }

    @Test
    public void theDeviceTokenIsRegistered() throws Exception {
        // once the push channel is open, its id (the apid) is sent as this device's token; the reply
        // comes back on the client's own thread (or the main looper)
        String user = auth.getString("user_uuid");
        // The push channel, the server reply and the settings flag arrive at different times, so
        // the test waits for all three to agree.
        Screens.until(() -> FAApplication.getSettings().isPushTokenSent()
                && server.store.deviceToken(user) != null
                && server.store.deviceToken(user).equals(FAApplication.getSettings().getApid()));
        assertNotNull(FAApplication.getSettings().getApid());
        assertEquals(FAApplication.getSettings().getApid(), server.store.deviceToken(user));
        assertTrue(FAApplication.getSettings().isPushTokenSent());
    }

    @Test
    public void aCompletedAutoInvoiceJobIsInvoicedAfterTheSync() throws Exception {
        String crew = auth.getString("user_uuid");
        // t is an hour ago in seconds; the job's add, start and complete entries follow at t, t+60
        // and t+120.
        long t = new Date().getTime() / 1000 - 3600;
        server.store.put("Activities", json("{\"uuid\":\"j-1\",\"job_id\":\"1001\",\"auto_invoice\":true,\"action_log\":{\"" + crew + "\":["
                + "{\"ts\":" + t + ",\"who\":\"" + crew + "\",\"what\":\"add\",\"time\":" + t + "},"
                + "{\"ts\":" + (t + 60) + ",\"who\":\"" + crew + "\",\"what\":\"start\"},"
                + "{\"ts\":" + (t + 120) + ",\"who\":\"" + crew + "\",\"what\":\"complete\"}]}}"));
        // The first sync stores the completed job; invoicing is expected only after the next sync.
        sync();
        Job job = stores.jobStore.get("j-1");
        job.setDescription("Valve replaced");
        stores.jobStore.save(job);

        // The second sync sends the local change, and the job is then marked invoiced on both
        // sides.
        sync();

        assertTrue(server.store.record("Activities", "j-1").get("invoiced").getAsBoolean());
        assertTrue(stores.jobStore.get("j-1").isInvoiced());
    }

    /** The business's flags come with the sync: the drawer offers the forms, tasks go to the crew, a job takes several assets. */
    @Test
    public void theBusinessFlagsSentWithTheSyncTurnOnTheirFeatures() throws Exception {
        for (String flag : new String[]{"pronto_forms_enabled", "can_enable_crew_assign", "can_enable_multiple_assets_on_job"}) {
            // The flags are placed in the server's features object, which the sync sends along.
            server.store.features().addProperty(flag, true);
        }
        sync();
        Activity list = Screens.open(new Intent(app, com.ixsatra.app.jobs.JobListActivity.class), com.ixsatra.app.jobs.JobListActivity.class);
        // The forms entry in the drawer is visible only when pronto_forms_enabled came with the
        // sync.
        assertTrue(((com.google.android.material.navigation.NavigationView) list.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_forms).isVisible());
        assertTrue(FAApplication.getSettings().canEnableCrewAssign());
        assertTrue(FAApplication.getSettings().canEnableMultipleAssetsOnJob());
    }

    @Test
    public void aLocationUpdateIsReportedToTheServer() {
        android.location.Location fix = new android.location.Location("gps");
        fix.setLatitude(51.5);
        fix.setLongitude(-0.12);
        // setTime takes milliseconds.
        fix.setTime(1700000000000L);

        // The update is sent straight away; true means it went through.
        assertTrue(SyncUtils.sendLocationUpdate(fix));

        // The server receives lat as text with six decimals, so 51.5 arrives as 51.500000.
        assertEquals("51.500000", server.store.locations().get(0).getAsJsonObject().get("lat").getAsString());
    }

    @Test
    public void aSignatureSentAsAnImageUrlIsFetchedIntoTheJob() throws Exception {
        String png = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8/5+hHgAHggJ/PchI7wAAAABJRU5ErkJggg==";
        server.store.put("Activities", json("{\"uuid\":\"j-1\",\"job_id\":\"1001\",\"signature_base64\":\"" + png + "\"}"));
        sync();
        // The sync does not store the signature it receives; the job's field stays null until
        // SignaturesService runs.
        assertNull(stores.jobStore.get("j-1").getSignatureBase64());

        // The service takes the job uuid and a signatureType, here 1, and posts SIGNATURE_SUCCESS
        // when it has stored the signature.
        Intent fetch = new Intent(app, SignaturesService.class).putExtra("jobUuid", "j-1").putExtra("signatureType", 1);
        Robolectric.buildIntentService(SignaturesService.class, fetch).create().handleIntent();

        assertNotNull(last(SYNC_EVENT.SIGNATURE_SUCCESS));
        assertNotNull(stores.jobStore.get("j-1").getSignatureBase64());
    }

    @Test
    public void aStaleSyncWithLocalChangesRaisesTheReminder() throws Exception {
        // Scheduling registers exactly one pending job with the JobScheduler, with the fixed id
        // checked next.
        SyncJobScheduler.schedule(app);
        assertEquals(63589232, ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().get(0).getId());
        stores.customerStore.createCustomer("Quay Stores", null, null, null, null, false, false, new JSONArray());
        // The last successful sync is an hour ago, and the customer above is an unsent local
        // change.
        FAApplication.getSettings().setLastSyncSuccessfulTime(new Date().getTime() / 1000 - 3600);

        // onStartJob is called directly with null parameters; together those two conditions post
        // one notification.
        Robolectric.buildService(SyncJobService.class).create().get().onStartJob(null);

        assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    @Test
    public void aManualSyncRunsInTheSyncDialogAndItsLogIsListed() throws Exception {
        server.store.put("Customers", json("{\"uuid\":\"c-1\",\"name\":\"Harbour Works\"}"));
        Activity screen = Robolectric.setupActivity(Activity.class);
        shadowOf(app).clearStartedServices(); // the sync the app starts on coming to the foreground is not the dialog's

        SyncUtils.startManualSync(screen);
        // startManualSync starts SyncDialog, and that intent is taken from the screen and used to
        // build the dialog.
        SyncDialog dialog = Robolectric.buildActivity(SyncDialog.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200)); // the dialog asks for the sync 200 ms after it shows
        run(nextSync("com.ixsatra.app.ACTION_SYNC"));
        // Idling the main looper delivers the sync messages to the dialog before its log text is
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(((TextView) dialog.findViewById(R.id.syncLog)).getText().toString().contains(app.getString(R.string.sync_completed)));
        assertNotNull(stores.customerStore.get("c-1"));
        // Built after the sync, the details screen lists the log entries the sync left.
        SyncDetailsActivity details = Robolectric.buildActivity(SyncDetailsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((androidx.recyclerview.widget.RecyclerView) details.findViewById(R.id.sync_activity_list)).getAdapter().getItemCount() > 0);
        assertFalse(log().isEmpty());
    }

    /** A manual sync that ends while the app is away leaves its dialog offering Done when the user comes back. */
    @Test
    public void aManualSyncThatEndsWhileTheAppIsAwayOffersDoneOnReturn() throws Exception {
        Activity screen = Robolectric.setupActivity(Activity.class);
        shadowOf(app).clearStartedServices(); // the sync the app starts on coming to the foreground is not the dialog's

        SyncUtils.startManualSync(screen);
        org.robolectric.android.controller.ActivityController<SyncDialog> dialog =
                Robolectric.buildActivity(SyncDialog.class, shadowOf(screen).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200)); // the dialog asks for the sync 200 ms after it shows
        // The dialog is paused and stopped before the sync runs, so the sync ends while the screen
        // is away.
        dialog.pause().stop();
        run(nextSync("com.ixsatra.app.ACTION_SYNC"));
        shadowOf(Looper.getMainLooper()).idle();
        // Coming back walks the dialog through restart, start and resume, as returning to the app
        // does.
        dialog.restart().start().resume();

        TextView done = dialog.get().findViewById(R.id.sync_actionButton);
        assertEquals(View.VISIBLE, done.getVisibility());
        // The action button must show, and its text must be the done string.
        assertEquals(app.getString(R.string.done), done.getText().toString());
    }

    /** After a failed sync the job list shows the sync error; tapping it opens the sync log, which holds the failure. */
    @Test
    public void theSyncErrorOnTheJobListOpensTheSyncLog() throws Exception {
        sync(); // the first sync's failures show on its own progress screen instead
        // An expired token makes the second sync fail with the server's Invalid auth token
        // message.
        FAApplication.getSettings().setAuthToken("expired-token");
        FAApplication.clearSyncService();
        SyncUtils.clearSyncService();
        Settings settings = FAApplication.getSettings();
        long now = new Date().getTime() / 1000;
        // A success an hour ago followed by a later attempt a minute ago records the last sync as
        // failed.
        settings.setLastSyncSuccessfulTime(now - 3600); // the sync an hour ago went through, the last one since did not
        settings.setLastSyncTime(now - 60);
        sync();
        // syncNotificationShown is a static flag of SyncService that is set after the failed sync.
        assertTrue(SyncService.syncNotificationShown);
        JobsActivity jobs = Robolectric.buildActivity(JobsActivity.class, new Intent(app, JobsActivity.class)).setup().get();
        // the cell as the job list adds it (JobsFragment); the phone's dual pane counts the list's cells without making them
        SyncErrorCell error = new SyncErrorCell();
        // The cell is attached to the activity and its first fragment, and its view is made under
        // the content view so it can be clicked.
        error.attach(jobs, (FAFragment) jobs.getSupportFragmentManager().getFragments().get(0));
        error.createView(jobs, (ViewGroup) jobs.findViewById(android.R.id.content)).performClick();

        Intent opened = shadowOf(jobs).getNextStartedActivity();
        assertEquals(SyncDetailsActivity.class.getName(), opened.getComponent().getClassName());
        SyncDetailsActivity details = Robolectric.buildActivity(SyncDetailsActivity.class, opened).setup().get();
        RecyclerView list = details.findViewById(R.id.sync_activity_list);
        int failures = 0;
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Each row is created and bound by hand, since the list's rows are not laid out; the
            // count is of views holding the failure text.
            RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(i));
            list.getAdapter().bindViewHolder(row, i);
            ArrayList<View> texts = new ArrayList<>();
            row.itemView.findViewsWithText(texts, "Invalid auth token", View.FIND_VIEWS_WITH_TEXT);
            failures += texts.size();
        }
        assertTrue(failures > 0);
    }

    @Test
    public void aWorkOrderAskedForThroughTheSyncDialogOpensInThePdfViewer() throws Exception {
        server.store.put("Activities", json("{\"uuid\":\"j-1\",\"job_id\":\"1001\",\"description\":\"Replace boiler valve\"}"));
        Activity screen = Robolectric.setupActivity(Activity.class);

        // launchSyncDialog only starts SyncDialog with the work order intent; the dialog starts
        // the service 200 ms after it shows.
        FACustomerBaseActivity.launchSyncDialog(screen, null, intent("com.ixsatra.app.ACTION_VIEW_WORKORDER").putExtra("job_uuid", "j-1"), false, 0);
        SyncDialog dialog = Robolectric.buildActivity(SyncDialog.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200)); // the dialog asks for the sync 200 ms after it shows
        // The service intent the dialog started has the work order action, not ACTION_SYNC.
        run(nextSync("com.ixsatra.app.ACTION_VIEW_WORKORDER"));
        shadowOf(Looper.getMainLooper()).idle();

        Intent viewer = shadowOf(dialog).getNextStartedActivity();
        assertEquals(PTPDFViewerActivity.class.getName(), viewer.getComponent().getClassName());
        // The viewer is given the file uri of the PDF, and the file must exist on disk.
        assertTrue(new File(((Uri) viewer.getParcelableExtra("uri")).getPath()).exists());
        // Once the viewer is started, the dialog finishes.
        assertTrue(dialog.isFinishing());
    }
}
