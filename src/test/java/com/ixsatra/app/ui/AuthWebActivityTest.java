/*
 * Robolectric tests of sign-in through AuthWebActivity, and of the links that launch it. A fresh
 * AppHost is made before each test and its server stopped after. Tests launch through host.launch,
 * sign in through host.signIn and then check the saved settings, the next started activity, the
 * dialogs shown and the job scheduler's pending jobs.
 */
package com.ixsatra.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.ixsatra.app.AppHost;
import com.ixsatra.app.FAApplication;
import com.ixsatra.app.jobs.JobListActivity;
import com.ixsatra.app.services.SyncJobService;
import com.ixsatra.app.utils.Settings;
import com.ixsatra.app.utils.SyncUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AuthWebActivityTest {
    private AppHost host;

    @Before
    public void startServer() throws Exception {
        host = new AppHost();
    }

    @After
    public void stopServer() {
        host.server.stop();
    }

    /** Launch, sign in on the stand-in's page, land on the job list with the auth result saved. */
    @Test
    public void signingInSavesTheResultAndOpensTheJobList() throws Exception {
        // Launching while signed out has to land on AuthWebActivity with the settings still
        // incomplete.
        Activity signIn = host.launch();
        assertTrue(signIn instanceof AuthWebActivity);
        assertFalse(FAApplication.isSettingsComplete());

        // signIn returns the server's reply as a JSON string. Its user_uuid must match the uuid
        // saved in the settings.
        JSONObject reply = new JSONObject(host.signIn(signIn, "crew@example.com", "secret"));

        Settings settings = FAApplication.getSettings();
        assertTrue(FAApplication.isSettingsComplete());
        assertEquals(reply.getString("user_uuid"), settings.getUserUuid());
        assertEquals(host.server.url(), settings.getSyncUrl());
        assertTrue(signIn.isFinishing());
        // peekNextStartedActivity leaves the intent in the queue, unlike getNextStartedActivity.
        Intent next = shadowOf(host.app).peekNextStartedActivity();
        assertEquals(JobListActivity.class.getName(), next.getComponent().getClassName());
    }

    /** The first sign-in from the link naming the server lands on the job list with no switch-server dialog; a link arriving while signed in still offers the switch. */
    @Test
    public void theFirstSignInFromTheLinkOffersNoSwitchOfServer() throws Exception {
        Activity jobs = host.signedIn();
        assertTrue(jobs instanceof JobListActivity);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Launching again while signed in finishes at once. The job list started next is the
        // screen expected to offer the switch.
        assertTrue(host.launch().isFinishing());
        host.start(new Intent(host.app, JobListActivity.class));
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(host.app.getString(com.ixsatra.app.R.string.switch_button), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    /** Signed in with the first sync still running, a link goes on to the job list once, not twice. */
    @Test
    public void aLinkDuringTheFirstSyncOpensTheJobListOnce() throws Exception {
        // The loop drains the queue of started activities, so the assertions after the second
        // launch see only what that launch starts.
        host.signIn(host.launch(), "crew@example.com", "secret");
        assertTrue(SyncUtils.initialSync.isInProgress());
        while (shadowOf(host.app).getNextStartedActivity() != null) {
        }

        host.launch();

        assertEquals(JobListActivity.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
        // A null here shows the job list was started exactly once.
        assertNull(shadowOf(host.app).getNextStartedActivity());
    }

    /** Signed out, a link naming another server asks first: cancelled, the sign-in page stays on the server set. */
    @Test
    public void aLinkNamingAnotherServerAsksBeforeSwitching() throws Exception {
        // The auth url is captured before the link arrives so a cancel can be checked against it.
        String server = FAApplication.getSettings().getAuthUrl();
        // The link names another server in its url query parameter.
        Intent link = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("ixsatra://auth?url=https%3A%2F%2Fother.example%2Fauth"));
        host.start(link.setClass(host.app, AuthWebActivity.class));
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The negative button cancels the switch, and the auth url must be unchanged.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(server, FAApplication.getSettings().getAuthUrl());
    }

    /** Signing in schedules the stale-sync reminder (SyncJobService, every 15 minutes). */
    @Test
    public void signingInSchedulesTheStaleSyncReminder() throws Exception {
        JobScheduler scheduler = (JobScheduler) host.app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertTrue(scheduler.getAllPendingJobs().isEmpty());

        host.signIn(host.launch(), "crew@example.com", "secret");

        JobInfo reminder = scheduler.getAllPendingJobs().get(0);
        assertEquals(SyncJobService.class.getName(), reminder.getService().getClassName());
        // 15 * 60 * 1000 is 900000 ms, the 15-minute period.
        assertEquals(15 * 60 * 1000, reminder.getIntervalMillis());
    }

    /** A refused sign-in keeps the user signed out on the sign-in page and shows why in a popup. */
    @Test
    public void aWrongPasswordKeepsTheSignInPage() throws Exception {
        host.signIn(host.launch(), "crew@example.com", "secret");
        // Resetting the settings after a good sign-in signs the user out. The queue is drained so
        // the second attempt starts clean.
        FAApplication.getSettings().resetToDefaults();
        while (shadowOf(host.app).getNextStartedActivity() != null) {
        }

        Activity signIn = host.launch();
        host.signIn(signIn, "crew@example.com", "wrong");

        assertFalse(FAApplication.isSettingsComplete());
        assertFalse(signIn.isFinishing());
        // The error popup is the next started activity, and it is started so its dialog can be
        // read.
        Activity popup = host.start(shadowOf(host.app).getNextStartedActivity());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Wrong e-mail or password", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Confirming the dialog and idling must finish the popup.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertTrue(popup.isFinishing());
    }
}
