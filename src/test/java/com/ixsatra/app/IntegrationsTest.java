package com.ixsatra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonParser;
import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.data.models.Customer;
import com.ixsatra.app.data.models.Location;
import com.ixsatra.app.data.models.User;
import com.ixsatra.app.intents.FAINTENT;
import com.ixsatra.app.jobs.JobTestData;
import com.ixsatra.app.services.FAMobileIronConfigService;
import com.ixsatra.app.services.SyncService;
import com.ixsatra.app.ui.AuthWebActivity;
import com.ixsatra.app.ui.ContactsFragment;
import com.ixsatra.app.ui.CrewMembersFragment;
import com.ixsatra.app.ui.CustomersFragment;
import com.ixsatra.app.ui.JobTypeSelectionFragment;
import com.ixsatra.app.ui.LocationsFragment;
import com.ixsatra.app.ui.NewJobWizardActivity;
import com.ixsatra.app.ui.SettingsActivity;
import com.ixsatra.app.utils.CrashReporting;
import com.ixsatra.app.utils.SentryUtils;
import com.ixsatra.app.utils.SyncUtils;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushMessage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import io.intercom.android.sdk.Intercom;
import io.sentry.Sentry;
import io.sentry.SentryEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The integrations as FAApplication starts them and the signed-in app uses them, each through its
 * stand-in (stubs/sdk) or the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class IntegrationsTest {
    private AppHost host;
    private JSONObject auth;

    @Before
    public void signIn() throws Exception {
        host = new AppHost();
        auth = new JSONObject(host.signIn(host.launch(), "crew@example.com", "secret"));
    }

    @After
    public void stopServer() {
        Sentry.close();
        host.server.stop();
    }

    /**
     * Sentry as the app starts it (SentryUtils.initialize) with a DSN in the manifest's meta-data,
     * pointing at this machine; the events it would send are kept here instead.
     */
    private List<SentryEvent> startSentry() {
        ApplicationInfo info = shadowOf(host.app.getPackageManager()).getInternalMutablePackageInfo(host.app.getPackageName()).applicationInfo;
        if (info.metaData == null) {
            info.metaData = new Bundle();
        }
        Uri server = Uri.parse(host.server.url());
        info.metaData.putString("io.sentry.dsn", "http://key@" + server.getAuthority() + "/1");
        SentryUtils.companion.initialize();
        List<SentryEvent> sent = new ArrayList<>();
        Sentry.getCurrentHub().getOptions().setBeforeSend((event, hint) -> {
            sent.add(event);
            return null;
        });
        return sent;
    }

    /** A sync as the app starts it, then the sync service's intent run. */
    private void sync() {
        SyncUtils.startSync(host.app, false);
        Intent sync;
        do {
            sync = shadowOf(host.app).getNextStartedService();
        } while (!SyncService.class.getName().equals(sync.getComponent().getClassName()));
        Robolectric.buildIntentService(SyncService.class, sync).create().handleIntent();
    }

    private static Map<String, String> scopeTags() {
        Map<String, String> tags = new HashMap<>();
        Sentry.configureScope(scope -> tags.putAll(scope.getTags()));
        return tags;
    }

    /** A handled error reaches crash reporting, with the signed-in user. */
    @Test
    public void aHandledErrorIsRecordedForTheUser() throws Exception {
        IllegalStateException error = new IllegalStateException("handled");
        CrashReporting.logException(error);

        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        assertSame(error, crashlytics.exceptions.get(crashlytics.exceptions.size() - 1));
        assertEquals(auth.getString("user_uuid"), crashlytics.userId);
    }

    /**
     * A sync the server refuses is reported to Sentry with its session and the server's error,
     * for the signed-in user; the sync's keys go with that report only.
     */
    @Test
    public void aRefusedSyncIsReportedWithItsSessionAndTheServersError() throws Exception {
        List<SentryEvent> sent = startSentry();
        FAApplication.getSettings().setAuthToken("expired-token");
        FAApplication.clearSyncService();
        SyncUtils.clearSyncService();

        sync();

        SentryEvent event = sent.get(0);
        assertTrue(event.getThrowable() instanceof Exceptions.SyncBackendOriginatedException);
        assertEquals(auth.getString("user_uuid"), event.getTag("user_id"));
        assertEquals("sync_exception", event.getTag("type"));
        assertEquals("unsuccessful_request", event.getTag("subtype"));
        assertNotNull(event.getTag("sync_session_id"));
        assertEquals("401", event.getTag("error_code"));
        assertEquals("Invalid auth token", event.getTag("server_error_message"));
        Map<String, String> after = scopeTags();
        assertFalse(after.containsKey("sync_session_id") || after.containsKey("type") || after.containsKey("server_error_message"));
        assertEquals(auth.getString("user_uuid"), after.get("user_id"));
    }

    /** A job action that fails (here on a damaged action log from the server) is reported with the action and its log entry. */
    @Test
    public void aFailedJobActionIsReportedWithItsActionLog() throws Exception {
        String crew = auth.getString("user_uuid");
        host.server.store.put("Activities", JsonParser.parseString(
                "{\"uuid\":\"j-1\",\"job_id\":\"1001\",\"action_log\":{\"" + crew + "\":\"damaged\"}}").getAsJsonObject());
        sync();
        List<SentryEvent> sent = startSentry();

        try {
            FaDataStores.getInstance().jobStore.get("j-1").addCrewMember(FaDataStores.getInstance().userStore.get(crew));
        } catch (Exceptions.CrewMemberCantBeAddedException refused) {
            // the job screens show the refusal
        }

        SentryEvent event = sent.get(0);
        assertEquals("log_action_exception", event.getTag("type"));
        assertEquals("add", event.getExtra("action"));
        assertEquals("j-1", event.getExtra("activity_uuid"));
        assertTrue(((String) event.getExtra("action_log")).contains("\"who\":\"" + crew + "\""));
        Map<String, Object> extras = new HashMap<>();
        Sentry.configureScope(scope -> extras.putAll(scope.getExtras()));
        assertTrue(extras.isEmpty());
        assertFalse(scopeTags().containsKey("type"));
    }

    /** A new job that can't take the crew picked (the lead picked again) is reported with its type and the job's data. */
    @Test
    public void aNewJobThatCannotTakeItsCrewIsReportedWithItsTypeAndData() throws Exception {
        sync();
        FaDataStores stores = FaDataStores.getInstance();
        Location dock = JobTestData.dock4(null, null);
        Customer customer = stores.customerStore.get(dock.getCustomerRef());
        User lead = stores.userStore.get(auth.getString("user_uuid"));
        List<SentryEvent> sent = startSentry();
        Robolectric.buildActivity(NewJobWizardActivity.class).setup();

        FAINTENT[] steps = {new JobTypeSelectionFragment.JobTypeSelected(false, false, true), new CustomersFragment.CustomerPicked(customer),
                new LocationsFragment.LocationPicked(dock), new ContactsFragment.ContactPicked(null),
                new CrewMembersFragment.CrewPicked(new ArrayList<>(List.of(lead)))};
        for (FAINTENT step : steps) {
            step.broadcast();
            AppHost.idle();
        }

        SentryEvent event = sent.get(0);
        assertEquals("job_exception", event.getTag("type"));
        assertTrue(((String) event.getExtra("extra_data")).contains("Adding user/s to a new job"));
        Map<String, Object> extras = new HashMap<>();
        Sentry.configureScope(scope -> extras.putAll(scope.getExtras()));
        assertFalse(extras.containsKey("extra_data") || scopeTags().containsKey("type"));
    }

    /** The launcher tracks the job-list section for the signed-in user. */
    @Test
    public void theJobListSectionIsTracked() throws Exception {
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(host.app);
        assertEquals(auth.getString("user_uuid"), analytics.userId);
        host.launch();
        assertEquals(Actions.JOB_LIST_BY_CUSTOMER.toString(), analytics.events.get(analytics.events.size() - 1).name);
    }

    /** The push channel's id is the device token, sent to the server once signed in. */
    @Test
    public void thePushChannelTokenReachesTheServer() throws Exception {
        String channel = UAirship.G().l().getId();
        assertNotNull(channel);
        Screens.until(() -> FAApplication.getSettings().isPushTokenSent());
        assertEquals(channel, host.server.store.deviceToken(auth.getString("user_uuid")));
    }

    /** Opening a push starts the app at the section it names. */
    @Test
    public void anOpenedPushOpensItsSection() throws Exception {
        Bundle extras = new Bundle();
        extras.putString("launchParam", "sectionSettings");
        while (shadowOf(host.app).getNextStartedActivity() != null) {
        }
        UAirship.G().w().open(new PushMessage(extras));

        Activity top = host.settle(null);
        assertTrue(top instanceof SettingsActivity);
    }

    /** Messaging is signed in as the user. */
    @Test
    public void messagingIsSignedInAsTheUser() throws Exception {
        assertEquals(auth.getString("user_uuid"), Intercom.client().userId);
    }

    /** A companion app reads the messaging token and the user from the provider. */
    @Test
    public void aCompanionAppReadsTheTokenAndUser() throws Exception {
        Cursor cursor = host.app.getContentResolver().query(Uri.parse("content://com.ixsatra.app/Communicator/1"), null, null, null, null);
        Bundle rows = new Bundle();
        while (cursor.moveToNext()) {
            rows.putString(cursor.getString(0), cursor.getString(1));
        }
        assertEquals(auth.getString("user_auth_key"), rows.getString("FACommsToken"));
        assertEquals(auth.getString("user_name"), rows.getString("FAUser"));
    }

    /** Device management's configuration sets the e-mail the sign-in page is opened with. */
    @Test
    public void aDeviceManagementConfigSetsTheEmail() throws Exception {
        System.setProperty("com.mobileiron.wrapped", "true");
        try {
            Bundle config = new Bundle();
            config.putString("email", "crew@example.com");
            Intent intent = new Intent("com.mobileiron.HANDLE_CONFIG").putExtra("config", config);
            Robolectric.buildIntentService(FAMobileIronConfigService.class, intent).create().handleIntent();

            assertEquals("crew@example.com", FAApplication.getUserEmail());
            assertEquals("crew@example.com", ((AuthWebActivity) host.launch()).getAuthConfig().getUserEmail());
        } finally {
            System.clearProperty("com.mobileiron.wrapped");
        }
    }
}
