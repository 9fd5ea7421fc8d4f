package com.ixsatra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.ixsatra.app.services.FAMobileIronConfigService;
import com.ixsatra.app.ui.AuthWebActivity;
import com.ixsatra.app.ui.SettingsActivity;
import com.ixsatra.app.utils.CrashReporting;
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
        host.server.stop();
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
        for (int i = 0; i < 100 && !FAApplication.getSettings().isPushTokenSent(); i++) {
            Thread.sleep(50);
            AppHost.idle();
        }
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
