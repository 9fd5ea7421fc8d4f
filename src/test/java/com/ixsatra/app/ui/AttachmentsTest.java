/*
 * Robolectric tests that drive a task's attachments end to end, from the screen down to the stored
 * accomplished record and the server. Each test makes an AppHost and stops its server in a finally
 * block. It then builds a signed-in job with one task through task() or photoTask(), and opens the
 * task's details screen or the job's task screen. Clicks follow, and the results of the started
 * screens are handed back with receiveResult. Only after host.settle does the test read the
 * accomplished store or the server's file store. laidOutRows and find lay the screen out and then
 * search the attachments card depth first for its RecyclerView.
 */
package com.ixsatra.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.ixsatra.app.AppHost;
import com.ixsatra.app.R;
import com.ixsatra.app.Screens;
import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.data.models.Accomplished;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.data.models.Task;
import com.ixsatra.app.data.Selected;
import com.ixsatra.app.jobs.AccomplishedDetailsActivity;
import com.ixsatra.app.jobs.JobTestData;
import com.ixsatra.app.utils.Attachment;
import com.ixsatra.app.utils.Attachments;
import com.ixsatra.app.utils.Entities;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** Attachments of a job's task: a photo taken is named, kept on the task and uploaded; a PDF form filled in the viewer goes up again. */
@RunWith(RobolectricTestRunner.class)
public class AttachmentsTest {

    @Test
    public void aPhotoTakenIsAddedToTheTaskAndUploaded() throws Exception {
        // The host is made outside the try so the finally block can always reach its server.
        AppHost host = new AppHost();
        try {
            FaDataStores stores = FaDataStores.getInstance();
            // Passing null attachments leaves the task empty, so the captured photo must be the
            // first and only entry checked below.
            Accomplished accomplished = task(host, null);
            // Both camera features and the camera permission are set on the shadows before the
            // details screen is built.
            shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
            shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
            shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA);

            // setup() takes the screen through create, start and resume, so its views exist for
            // the click that follows.
            AccomplishedDetailsActivity details = Robolectric.buildActivity(AccomplishedDetailsActivity.class,
                    new Intent().putExtra("accomplishe_id", accomplished.getUuid())).setup().get();
            details.findViewById(R.id.button_attach_file).performClick();
            // Idling lets the chooser dialog show before getLatestAlertDialog looks it up.
            AppHost.idle();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // capture a photo
            AppHost.idle();
            ShadowActivity.IntentForResult camera = shadowOf(details).getNextStartedActivityForResult();
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
            Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            // The photo file is rebuilt from the last path segment of the EXTRA_OUTPUT uri, placed
            // under the app's external Pictures directory.
            File photo = new File(host.app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment());
            try (OutputStream out = new FileOutputStream(photo)) { // the camera app writes the photo where it is told
                // A 4x3 bitmap compressed as JPEG at quality 90 gives real JPEG bytes, which the
                // "image/jpeg" check on the upload relies on.
                Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            // The result carries an empty Intent because the photo is delivered through the output
            // file, not through the result data.
            shadowOf(details).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
            AppHost.idle();

            // After the camera result, the details screen is expected to start the naming screen
            // for a result.
            ShadowActivity.IntentForResult naming = shadowOf(details).getNextStartedActivityForResult();
            assertEquals(AttachmentsNamingNewActivity.class.getName(), naming.intent.getComponent().getClassName());
            AttachmentsNamingNewActivity namingScreen = Robolectric.buildActivity(AttachmentsNamingNewActivity.class,
                    naming.intent).setup().get();
            // Confirming without typing anything keeps whatever name the naming screen proposes.
            namingScreen.findViewById(R.id.confirm_btn).performClick();
            // The naming screen's own result intent is handed back to the details screen, as the
            // framework would do when it finishes.
            shadowOf(details).receiveResult(naming.intent, Activity.RESULT_OK, shadowOf(namingScreen).getResultIntent());
            host.settle(details);

            JSONArray kept = stores.accomplishedStore.get(accomplished.getUuid()).getAttachments();
            assertEquals(1, kept.length());
            JSONObject attachment = kept.getJSONObject(0);
            // The server store's file(uuid) returns an array whose index 1 is compared with the
            // mime type. The PDF test reads the content bytes from index 2.
            Object[] uploaded = host.server.store.file(attachment.getString("uuid"));
            assertNotNull(uploaded);
            assertEquals("image/jpeg", uploaded[1]);
        } finally {
            host.server.stop();
        }
    }
    /** Signs in and makes a job with one task, holding the given attachments; the job is the one selected. */
    private static Accomplished task(AppHost host, JSONArray attachments) throws Exception {
        host.signedIn();
        FaDataStores stores = FaDataStores.getInstance();
        Job job = JobTestData.job(null, null);
        Selected.selectedJob = job; // as the job screens select the job whose task opens
        Task task = stores.taskStore.createTask("Valve inspection", "", false, BigDecimal.TEN, BigDecimal.ONE,
                false, 0, 0, new JSONArray());
        // The accomplished record ties the selected job's uuid to the new task's uuid. Its
        // attachments array is the one passed in.
        return stores.accomplishedStore.createAccomplished(job.getUuid(), task.getUuid(), null,
                null, false, "", BigDecimal.TEN, BigDecimal.ONE, attachments, new JSONArray());
    }

    @Test
    public void aPdfFormFilledInTheViewerIsSavedAndUploadedAgain() throws Exception {
        AppHost host = new AppHost();
        try {
            // The form's url points at the server's files path under the uuid "form-1".
            JSONObject form = new JSONObject().put("uuid", "form-1").put("name", "inspection.pdf")
                    .put("mime_type", "application/pdf").put("url", host.server.url() + "files/form-1");
            Accomplished accomplished = task(host, new JSONArray().put(form));
            // A small file with a PDF header and trailer stands in the external files directory as
            // the local copy of the form.
            File downloaded = new File(host.app.getExternalFilesDir(null), "inspection.pdf");
            try (OutputStream out = new FileOutputStream(downloaded)) {
                out.write("%PDF-1.4\n%%EOF\n".getBytes(StandardCharsets.ISO_8859_1));
            }
            // Storing the attachment with its cached path set means the details screen finds a
            // local copy when it opens.
            Attachment cached = new Attachment(form); // kept as a finished download keeps it
            cached.setUrlCached(downloaded.getPath());
            Attachments.storeAttachment(cached, accomplished);
            // This grants the update permission on Accomplished. The finally block sets the
            // settings back to null so later tests start without it.
            Entities.getInstance().setSettings(new JSONObject("{\"Accomplished\": {\"permissions\": {\"update\": true}}}"));

            AccomplishedDetailsActivity details = Robolectric.buildActivity(AccomplishedDetailsActivity.class,
                    new Intent().putExtra("accomplishe_id", accomplished.getUuid())).setup().get();
            View root = details.getWindow().getDecorView();
            // A RecyclerView creates its row views only on layout, so the decor view is measured
            // and laid out at 1080x1920 before getChildAt(0) is read.
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            // find returns the first RecyclerView inside the attachments card.
            RecyclerView rows = find((ViewGroup) details.findViewById(R.id.attachments_card));
            rows.getChildAt(0).performClick();
            AppHost.idle();

            ShadowActivity.IntentForResult open = shadowOf(details).getNextStartedActivityForResult();
            assertEquals(PTPDFViewerActivity.class.getName(), open.intent.getComponent().getClassName());
            // The controller is kept so the viewer instance and its pdfDoc can be reached after
            // setup.
            ActivityController<PTPDFViewerActivity> viewer = Robolectric.buildActivity(PTPDFViewerActivity.class, open.intent).setup();
            viewer.get().pdfDoc.setFieldValue("inspector", "Ann");
            viewer.get().onBackPressed();
            // This moves the main looper's clock 150 ms ahead, so work the viewer posted with a
            // delay runs before its result intent is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
            // The viewer's result intent goes back to the details screen as its activity result.
            shadowOf(details).receiveResult(open.intent, Activity.RESULT_OK, shadowOf(viewer.get()).getResultIntent());
            host.settle(details);

            JSONArray kept = FaDataStores.getInstance().accomplishedStore.get(accomplished.getUuid()).getAttachments();
            assertEquals(1, kept.length());
            // Index 2 of the server's entry holds the uploaded bytes. They are decoded as UTF-8
            // and searched for the field value set in the viewer.
            byte[] uploaded = (byte[]) host.server.store.file(kept.getJSONObject(0).getString("uuid"))[2];
            assertTrue(new String(uploaded, StandardCharsets.UTF_8).contains("field inspector=Ann"));
        } finally {
            // The settings are cleared before the server stops, even when an assertion failed.
            Entities.getInstance().setSettings(null);
            host.server.stop();
        }
    }

    @Test
    public void anAttachmentNotOnTheDeviceIsDownloadedAndOpenedFromItsRow() throws Exception {
        AppHost host = new AppHost();
        try {
            // The file is stored on the server first, and the id it returns serves as both the
            // attachment uuid and the last segment of its url.
            String id = host.server.store.storeFile("manual.pdf", "application/pdf",
                    "%PDF-1.4\n%%EOF\n".getBytes(StandardCharsets.ISO_8859_1));
            JSONObject manual = new JSONObject().put("uuid", id).put("name", "manual.pdf")
                    .put("mime_type", "application/pdf").put("url", host.server.url() + "files/" + id);
            // No local copy is written here, so opening the row depends on the file being fetched
            // from the server.
            Accomplished accomplished = task(host, new JSONArray().put(manual));
            AccomplishedDetailsActivity details = Robolectric.buildActivity(AccomplishedDetailsActivity.class,
                    new Intent().putExtra("accomplishe_id", accomplished.getUuid())).setup().get();
            laidOutRows(details).getChildAt(0).performClick();

            Activity viewer = host.settle(details); // DownloadManager fetches the file; its completion opens it

            assertEquals(PTPDFViewerActivity.class, viewer.getClass());
            // The attachment looked up by id must now hold a cached path whose file has at least
            // one byte.
            Attachment cached = Attachments.findAttachment(id, accomplished);
            assertTrue(new File(cached.getUrlCached()).length() > 0);
        } finally {
            host.server.stop();
        }
    }

    @Test
    public void anAttachmentsCaptionEditedFromItsRowIsKeptOnTheTask() throws Exception {
        AppHost host = new AppHost();
        try {
            // photoTask gives the task a single valve.jpg entry with uuid "photo-1".
            Accomplished accomplished = photoTask(host);
            AccomplishedDetailsActivity details = Robolectric.buildActivity(AccomplishedDetailsActivity.class,
                    new Intent().putExtra("accomplishe_id", accomplished.getUuid())).setup().get();
            RecyclerView rows = laidOutRows(details);
            rows.getChildAt(0).findViewById(R.id.delete_btn).performClick(); // the row's edit action
            AppHost.idle();

            // The edit screen is started with startActivity, not for a result, so
            // getNextStartedActivity is the queue read here.
            Intent edit = shadowOf(details).getNextStartedActivity();
            assertEquals(AttachmentEditActivity.class.getName(), edit.getComponent().getClassName());
            AttachmentEditActivity editScreen = Robolectric.buildActivity(AttachmentEditActivity.class, edit).setup().get();
            ((android.widget.TextView) editScreen.findViewById(R.id.description_field)).setText("Seized valve");
            editScreen.findViewById(R.id.save).performClick();
            AppHost.idle();

            // The edit screen finishing after save shows the save ran through to its end. The
            // caption is then read back from the store.
            assertTrue(editScreen.isFinishing());
            JSONArray kept = FaDataStores.getInstance().accomplishedStore.get(accomplished.getUuid()).getAttachments();
            assertEquals("Seized valve", kept.getJSONObject(0).getString("caption"));
        } finally {
            host.server.stop();
        }
    }

    /** The task screen's attachment row opens the attachment form, which shows the name and saves the caption typed into it. */
    @Test
    public void anAttachmentsCaptionIsSavedThroughItsFormFromTheTaskScreen() throws Exception {
        AppHost host = new AppHost();
        try {
            // This test reaches the caption through the job's task screen, not through the details
            // screen used above.
            Accomplished accomplished = photoTask(host);
            // The JobTaskView built from the selected job, the accomplished record and its task
            // becomes the launch intent once its class is set to JobTasksActivity.
            Activity task = Robolectric.buildActivity(JobTasksActivity.class, new JobTaskFragment.JobTaskView(Selected.selectedJob,
                    accomplished, accomplished.getTask()).setClass(host.app, JobTasksActivity.class)).setup().get();
            // The lookup lays out the decor view before searching, as the task screen's rows
            // appear only on layout.
            View edit = Screens.found(() -> {
                Screens.layOut(task.getWindow().getDecorView());
                return task.findViewById(R.id.edit);
            });
            edit.performClick();
            AppHost.idle();

            Intent opened = shadowOf(task).getNextStartedActivity();
            assertEquals(AttachmentFormActivity.class.getName(), opened.getComponent().getClassName());
            AttachmentFormActivity form = Screens.open(opened, AttachmentFormActivity.class);
            // The form is expected to show "valve" for the file name "valve.jpg", that is, without
            // its extension.
            assertEquals("valve", Screens.shown(form, R.id.attachmentName));
            Screens.type(form, R.id.attachmentCaption, "Seized valve");
            Screens.click(form, R.id.attachmentSave);

            assertTrue(form.isFinishing());
            JSONArray kept = FaDataStores.getInstance().accomplishedStore.get(accomplished.getUuid()).getAttachments();
            assertEquals("Seized valve", kept.getJSONObject(0).getString("caption"));
        } finally {
            host.server.stop();
        }
    }

    /** A photo the task holds twice, captioned differently, is downloaded once when all the job's attachments are. */
    @Test
    public void aPhotoHeldTwiceIsDownloadedOnceWithAllTheJobsAttachments() throws Exception {
        AppHost host = new AppHost();
        try {
            // The server holds the photo as three bytes under a fresh id.
            String id = host.server.store.storeFile("valve.jpg", "image/jpeg", new byte[] {1, 2, 3});
            // The photo is kept as a JSON string so that each of the two entries is parsed into
            // its own JSONObject. Putting both captions on one shared object would leave only the
            // last.
            String photo = new JSONObject().put("uuid", id).put("name", "valve.jpg").put("mime_type", "image/jpeg")
                    .put("url", host.server.url() + "files/" + id).toString();
            Accomplished accomplished = task(host, new JSONArray().put(new JSONObject(photo).put("caption", "Before"))
                    .put(new JSONObject(photo).put("caption", "After")));
            Activity task = Robolectric.buildActivity(JobTasksActivity.class, new JobTaskFragment.JobTaskView(Selected.selectedJob,
                    accomplished, accomplished.getTask()).setClass(host.app, JobTasksActivity.class)).setup().get();
            // The menu item is found by its title string.
            Screens.tapMenu(task, task.getString(R.string.menu_job_cache_attachments));
            host.settle(task);

            // Each sync message starting with "Downloading" counts as one download. Two entries
            // with the same uuid must produce exactly one.
            int downloads = 0;
            try (android.database.Cursor log = FaDataStores.getInstance().messageStore.getMessagesCursor()) {
                while (log.moveToNext()) {
                    if (log.getString(log.getColumnIndexOrThrow("sync_message_text")).startsWith("Downloading")) downloads++; // as the sync details list them
                }
            }
            assertEquals(1, downloads);
        } finally {
            host.server.stop();
        }
    }

    /** A task of the job holding the photo valve.jpg, which the server keeps as files/photo-1. */
    private static Accomplished photoTask(AppHost host) throws Exception {
        // The uuid "photo-1" matches the last segment of the url, the files path the server would
        // serve.
        return task(host, new JSONArray().put(new JSONObject().put("uuid", "photo-1").put("name", "valve.jpg")
                .put("mime_type", "image/jpeg").put("url", host.server.url() + "files/photo-1")));
    }

    /**
     * The screen is laid out first so the RecyclerView's children exist when callers read them.
     */
    private static RecyclerView laidOutRows(Activity screen) {
        Screens.layOut(screen.getWindow().getDecorView());
        return find((ViewGroup) screen.findViewById(R.id.attachments_card));
    }

    /**
     * The search is depth first in child order and returns the first match. For example, a card
     * holding a FrameLayout that wraps the RecyclerView yields it from the recursive call. The
     * result is null when no descendant is a RecyclerView.
     */
    private static RecyclerView find(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            RecyclerView found = child instanceof RecyclerView ? (RecyclerView) child
                    : child instanceof ViewGroup ? find((ViewGroup) child) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
