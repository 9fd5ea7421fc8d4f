package com.ixsatra.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.ixsatra.app.AppHost;
import com.ixsatra.app.R;
import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.data.models.Customer;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.data.models.Location;
import com.ixsatra.app.jobs.JobTestData;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

/** The job screen's send menu opens the send screen on that job; its work order goes by e-mail to the customer ticked there. */
@RunWith(RobolectricTestRunner.class)
public class SendTest {

    @Test
    public void aJobsWorkOrderIsSentToItsCustomerFromTheJobScreen() throws Exception {
        AppHost host = new AppHost();
        try {
            Job job = signedInWithAJob(host);
            JobActivity jobScreen = Robolectric.buildActivity(JobActivity.class,
                    new Intent().putExtra("job_uuid", job.getUuid())).setup().get();

            jobScreen.onOptionsItemSelected(new RoboMenuItem(R.id.menu_send_workorder));
            AppHost.idle();
            Intent send = shadowOf(host.app).getNextStartedActivity();
            assertEquals(SendActivity.class.getName(), send.getComponent().getClassName());
            assertEquals("JOB_WORKORDER", send.getStringExtra("operation"));

            ActivityController<SendActivity> sendScreen = Robolectric.buildActivity(SendActivity.class, send).setup();
            AppHost.idle();
            sendScreen.get().findViewById(R.id.checkbox).performClick(); // the first row: the job's customer
            AppHost.idle();
            SendFragment fragment = (SendFragment) sendScreen.get().getSupportFragmentManager().getFragments().get(0);
            fragment.onBottomActionClicked();
            // The confirmation opens over the send screen; its positive answer comes back as its result
            sendScreen.pause().stop();
            shadowOf(host.app).getNextStartedActivity();
            ShadowActivity.IntentForResult confirm = shadowOf(sendScreen.get()).getNextStartedActivityForResult();
            shadowOf(sendScreen.get()).receiveResult(confirm.intent, Activity.RESULT_OK,
                    new Intent(confirm.intent).putExtra("alert_positive_action", true));
            sendScreen.restart().start().resume();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Activity syncDialog = host.settle(sendScreen.get());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)); // the sync dialog starts its sync 200 ms after it shows
            host.settle(syncDialog);

            assertEquals(1, host.server.store.outbox().size());
            assertTrue(host.server.store.outbox().get(0).toString().contains(job.getLocation().getCustomerRef()));
        } finally {
            host.server.stop();
        }
    }

    @Test
    public void aJobsWorkOrderOpensInTheViewerFromTheJobScreen() throws Exception {
        AppHost host = new AppHost();
        try {
            Job job = signedInWithAJob(host);
            JobActivity jobScreen = Robolectric.buildActivity(JobActivity.class,
                    new Intent().putExtra("job_uuid", job.getUuid())).setup().get();

            jobScreen.onOptionsItemSelected(new RoboMenuItem(R.id.menu_view_workorder));
            AppHost.idle();
            Intent view = shadowOf(host.app).getNextStartedActivity();
            assertEquals("ATTACHMENTS_EMBED", view.getStringExtra("operation"));

            ActivityController<SendActivity> sendScreen = Robolectric.buildActivity(SendActivity.class, view).setup();
            AppHost.idle();
            SendFragment fragment = (SendFragment) sendScreen.get().getSupportFragmentManager().getFragments().get(0);
            fragment.onBottomActionClicked(); // nothing ticked: no confirmation, the work order is made at once
            AppHost.idle();
            Activity syncDialog = host.settle(sendScreen.get());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Activity viewer = host.settle(syncDialog);

            assertEquals(PTPDFViewerActivity.class, viewer.getClass());
        } finally {
            host.server.stop();
        }
    }

    /** Signs in against the stand-in server and stores a job at a customer's location. */
    private static Job signedInWithAJob(AppHost host) throws Exception {
        host.signedIn();
        return JobTestData.job(null, null);
    }
}
