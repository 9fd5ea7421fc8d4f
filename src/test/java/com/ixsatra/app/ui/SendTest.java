/*
 * Robolectric tests that drive the send flow end to end against the AppHost server. Each test
 * signs in, stores a job or quote, opens JobActivity, taps a toolbar item and builds SendActivity
 * from the intent the job screen started. Ticked rows and the bottom action lead, through a
 * confirmation activity and a sync dialog, either to mail in the server store's outbox or to
 * PTPDFViewerActivity showing a work order. The helpers are called in this order:
 * signedInWithAJob, then optionally withATaskAttachment, then sendScreen, row ticks and
 * sendConfirmed. Every test stops the server in finally.
 */
package com.ixsatra.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixsatra.app.AppHost;
import com.ixsatra.app.FAApplication;
import com.ixsatra.app.R;
import com.ixsatra.app.Screens;
import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.data.models.Task;
import com.ixsatra.app.jobs.JobTestData;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The job screen's send and view items open the send screen on that job: its work order, quote or attachments go by e-mail to whom is ticked there, or its work order opens with the ticked attachments. */
@RunWith(RobolectricTestRunner.class)
public class SendTest {

    @Test
    public void aJobsWorkOrderIsSentToItsCustomerFromTheJobScreen() throws Exception {
        // Each test makes its own AppHost and stops its server in finally, so a failed assertion
        // does not leave the server running.
        AppHost host = new AppHost();
        try {
            Job job = signedInWithAJob(host, false);
            ActivityController<SendActivity> sendScreen = sendScreen(host, job, "Send work order");
            // The menu item picks the operation extra; "Send work order" maps to JOB_WORKORDER.
            assertEquals("JOB_WORKORDER", sendScreen.getIntent().getStringExtra("operation"));
            sendScreen.get().findViewById(R.id.checkbox).performClick(); // the first row: the job's customer
            AppHost.idle();
            sendConfirmed(host, sendScreen);

            // Exactly one mail is expected, and it must name the customer ref of the job's
            // location, which shows the ticked customer received it.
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
            Job job = signedInWithAJob(host, false);
            ActivityController<SendActivity> sendScreen = sendScreen(host, job, "View work order");
            // "View work order" maps to ATTACHMENTS_EMBED rather than to a work-order operation of
            // its own.
            assertEquals("ATTACHMENTS_EMBED", sendScreen.getIntent().getStringExtra("operation"));
            SendFragment fragment = (SendFragment) sendScreen.get().getSupportFragmentManager().getFragments().get(0);
            fragment.onBottomActionClicked(); // nothing ticked: no confirmation, the work order is made at once
            AppHost.idle();
            // settle follows the screen the send screen leads to, here the sync dialog; the 250 ms
            // idle covers its delayed start before settling again on the viewer.
            Activity syncDialog = host.settle(sendScreen.get());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Activity viewer = host.settle(syncDialog);

            assertEquals(PTPDFViewerActivity.class, viewer.getClass());
        } finally {
            host.server.stop();
        }
    }

    @Test
    public void aJobsAttachmentsAreSentToItsCustomerFromTheJobScreen() throws Exception {
        AppHost host = new AppHost();
        try {
            Job job = signedInWithAJob(host, false);
            // The returned uuid is what the sent mail must name.
            String id = withATaskAttachment(host, job, "valve.jpg", "image/jpeg", new byte[]{1, 2, 3});
            ActivityController<SendActivity> sendScreen = sendScreen(host, job, "Send attachments");
            sendScreen.get().findViewById(R.id.checkbox).performClick(); // the job's customer
            row(sendScreen.get(), "valve.jpg").findViewById(R.id.checkbox).performClick(); // the task's photo
            AppHost.idle();
            // The task's name appears as the heading above its attachment, which shows the
            // attachment is grouped under the task made by withATaskAttachment.
            assertEquals("[Recipients, Customer, Crew, Task attachments, Valve inspection]", headings(sendScreen.get()).toString());
            // With a recipient and an attachment ticked, the banner button is expected to read
            // Send.
            assertEquals("Send", Screens.shown(sendScreen.get(), R.id.banner_dismiss_button));
            sendConfirmed(host, sendScreen);

            assertEquals(1, host.server.store.outbox().size());
            String mail = host.server.store.outbox().get(0).toString();
            // The mail must be of the email_attachments kind and carry this attachment's uuid.
            assertTrue(mail.contains("email_attachments") && mail.contains(id));
        } finally {
            host.server.stop();
        }
    }

    @Test
    public void aQuoteIsSentToItsCustomerFromTheJobScreen() throws Exception {
        AppHost host = new AppHost();
        try {
            Job quote = signedInWithAJob(host, true);
            ActivityController<SendActivity> sendScreen = sendScreen(host, quote, "Send quote");
            // A quote's send screen is titled "Quote " plus the job id.
            assertEquals("Quote " + quote.getJobId(), sendScreen.get().getTitle().toString());
            sendScreen.get().findViewById(R.id.checkbox).performClick(); // the quote's customer
            AppHost.idle();
            sendConfirmed(host, sendScreen);

            assertEquals(1, host.server.store.outbox().size());
            String mail = host.server.store.outbox().get(0).toString();
            // The mail names the quote by uuid and carries "entity":"Quote" in its JSON.
            assertTrue(mail.contains(quote.getUuid()) && mail.contains("\"entity\":\"Quote\""));
        } finally {
            host.server.stop();
        }
    }

    @Test
    public void aTaskAttachmentNotOnTheDeviceIsDownloadedAndOpenedFromTheSendScreen() throws Exception {
        AppHost host = new AppHost();
        try {
            Job job = signedInWithAJob(host, false);
            withATaskAttachment(host, job, "manual.pdf", "application/pdf", "%PDF-1.4\n%%EOF\n".getBytes(StandardCharsets.ISO_8859_1));
            ActivityController<SendActivity> sendScreen = sendScreen(host, job, "Send attachments");

            // Clicking the row's icon, rather than its checkbox, opens the file instead of ticking
            // it.
            row(sendScreen.get(), "manual.pdf").findViewById(R.id.icon).performClick();
            Activity viewer = host.settle(sendScreen.get()); // DownloadManager fetches the file; its completion opens it

            assertEquals(PTPDFViewerActivity.class, viewer.getClass());
        } finally {
            host.server.stop();
        }
    }

    @Test
    public void aQuotesWorkOrderWithTheAttachmentTickedOpensInTheViewer() throws Exception {
        AppHost host = new AppHost();
        try {
            Job quote = signedInWithAJob(host, true);
            withATaskAttachment(host, quote, "valve.jpg", "image/jpeg", new byte[]{1, 2, 3});
            // The setting is made before the send screen opens, so the screen is built with it.
            FAApplication.getSettings().setPrintShowAllAttachments(true, true); // the account prints quotes with all attachments
            ActivityController<SendActivity> sendScreen = sendScreen(host, quote, "View work order");
            row(sendScreen.get(), "valve.jpg").findViewById(R.id.checkbox).performClick();
            AppHost.idle();

            Activity viewer = sendConfirmed(host, sendScreen); // with an attachment ticked, embedding asks first

            assertEquals(PTPDFViewerActivity.class, viewer.getClass());
            Uri made = viewer.getIntent().getParcelableExtra("uri"); // the work order as the server made it
            // The PDF made by the server is read back one char per byte, so its text can be
            // searched for the quote heading and the attachment line.
            String pdf = new String(Files.readAllBytes(new File(made.getPath()).toPath()), StandardCharsets.ISO_8859_1);
            assertTrue(pdf.contains("Quote") && pdf.contains("Attachment: valve.jpg"));
        } finally {
            host.server.stop();
        }
    }

    /** Stores a file on the server and puts it, as an attachment, on a task of the job; returns its uuid. */
    private static String withATaskAttachment(AppHost host, Job job, String name, String mimeType, byte[] data) throws Exception {
        FaDataStores stores = FaDataStores.getInstance();
        // The server store keeps the bytes and returns the id, and the attachment's url points at
        // the server's files path for that id, where a download fetches it.
        String id = host.server.store.storeFile(name, mimeType, data);
        JSONObject attachment = new JSONObject().put("uuid", id).put("name", name)
                .put("mime_type", mimeType).put("url", host.server.url() + "files/" + id);
        // Only the task's name matters here; it becomes the heading above its attachments in the
        // send list.
        Task task = stores.taskStore.createTask("Valve inspection", "", false, BigDecimal.TEN, BigDecimal.ONE,
                false, 0, 0, new JSONArray());
        // The task is tied to the job through an accomplished record, whose attachments array
        // holds the single attachment JSON.
        stores.accomplishedStore.createAccomplished(job.getUuid(), task.getUuid(), null, null, false, "",
                BigDecimal.TEN, BigDecimal.ONE, new JSONArray().put(attachment), new JSONArray());
        return id;
    }

    /** The send screen as the job screen's menu item, tapped where its toolbar shows it, opens it. */
    private static ActivityController<SendActivity> sendScreen(AppHost host, Job job, String menuItem) {
        // The job screen is built with the job_uuid extra so that it shows the stored job.
        JobActivity jobScreen = Robolectric.buildActivity(JobActivity.class,
                new Intent().putExtra("job_uuid", job.getUuid())).setup().get();
        AppHost.idle();
        Screens.tapMenu(jobScreen, menuItem);
        // Robolectric records started activities without launching them, so the test takes the
        // intent the job screen started and builds SendActivity from it.
        Intent send = shadowOf(host.app).getNextStartedActivity();
        assertEquals(SendActivity.class.getName(), send.getComponent().getClassName());
        ActivityController<SendActivity> sendScreen = Robolectric.buildActivity(SendActivity.class, send).setup();
        AppHost.idle();
        return sendScreen;
    }

    /** Sends what is ticked: the bottom action, the confirmation's positive answer, then the sync dialog's send. */
    private static Activity sendConfirmed(AppHost host, ActivityController<SendActivity> sendScreen) throws Exception {
        // The send fragment is taken as the first fragment in the support manager.
        SendFragment fragment = (SendFragment) sendScreen.get().getSupportFragmentManager().getFragments().get(0);
        fragment.onBottomActionClicked();
        // The confirmation opens over the send screen; its positive answer comes back as its result
        sendScreen.pause().stop();
        // The application's record of the confirmation's start is consumed, so it is not mistaken
        // later for the next screen started.
        shadowOf(host.app).getNextStartedActivity();
        // The confirmation was started for a result, and its intent is fetched so the answer comes
        // back under the same request.
        ShadowActivity.IntentForResult confirm = shadowOf(sendScreen.get()).getNextStartedActivityForResult();
        // The positive answer is the confirmation's own intent with alert_positive_action set to
        // true, returned as RESULT_OK.
        shadowOf(sendScreen.get()).receiveResult(confirm.intent, Activity.RESULT_OK,
                new Intent(confirm.intent).putExtra("alert_positive_action", true));
        // Restart, start and resume bring the send screen back to the front, the order Android
        // uses when returning from a covering activity.
        sendScreen.restart().start().resume();
        // The 250 ms idle lets delayed work started by the result run before the sync dialog is
        // looked for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        Activity syncDialog = host.settle(sendScreen.get());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)); // the sync dialog starts its sync 200 ms after it shows
        // Returns the screen that follows the sync dialog; the send tests ignore it and check the
        // outbox instead.
        return host.settle(syncDialog);
    }

    /** The send list's row with the given title. */
    private static View row(Activity sendScreen, String title) {
        Screens.layOut(sendScreen.getWindow().getDecorView()); // a phone-sized screen shows the whole list
        ListView rows = sendScreen.findViewById(R.id.cellsList);
        // Only rows laid out as list children are searched, so a title outside the laid-out area
        // ends in the AssertionError.
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView shown = rows.getChildAt(i).findViewById(R.id.title);
            // Rows without a title view, such as headings, are skipped.
            if (shown != null && title.contentEquals(shown.getText())) {
                return rows.getChildAt(i);
            }
        }
        throw new AssertionError("No row " + title);
    }

    /** The send list's headings, top to bottom. */
    private static List<String> headings(Activity sendScreen) {
        Screens.layOut(sendScreen.getWindow().getDecorView());
        ListView rows = sendScreen.findViewById(R.id.cellsList);
        List<String> headings = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            // A row may hold a section tip or a crew header title, and either counts as a heading,
            // kept in row order.
            for (int id : new int[]{R.id.txtTip, R.id.crew_header_title_view}) {
                TextView heading = rows.getChildAt(i).findViewById(id);
                if (heading != null) headings.add(heading.getText().toString());
            }
        }
        return headings;
    }

    /** Signs in against the stand-in server and stores a job at a customer's location. */
    private static Job signedInWithAJob(AppHost host, boolean quote) throws Exception {
        host.signedIn();
        // The job is made at the dock4 test location, and the flag makes it a quote instead of a
        // job.
        return FaDataStores.getInstance().jobStore.createForLocation(JobTestData.dock4(null, null), null, quote);
    }
}
