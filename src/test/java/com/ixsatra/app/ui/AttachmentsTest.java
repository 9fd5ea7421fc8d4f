package com.ixsatra.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.ixsatra.app.AppHost;
import com.ixsatra.app.R;
import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.data.models.Accomplished;
import com.ixsatra.app.data.models.Customer;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.data.models.Location;
import com.ixsatra.app.data.models.Task;
import com.ixsatra.app.jobs.AccomplishedDetailsActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigDecimal;

/** Attachments of a job's task: a photo taken is named, kept on the task and uploaded to the server. */
@RunWith(RobolectricTestRunner.class)
public class AttachmentsTest {

    @Test
    public void aPhotoTakenIsAddedToTheTaskAndUploaded() throws Exception {
        AppHost host = new AppHost();
        try {
            Activity screen = host.launch();
            host.signIn(screen, "crew@example.com", "secret");
            host.settle(screen);
            FaDataStores stores = FaDataStores.getInstance();
            Customer customer = stores.customerStore.createCustomer("Harbour Works", "office@harbour.example",
                    "555 0100", null, null, true, false, new JSONArray());
            Location location = stores.locationStore.createLocation(customer, "Dock 4", "Quay Road", "Portside",
                    null, null, "PS1", 0, null, null, false, new JSONArray());
            Job job = stores.jobStore.createForLocation(location, null, false);
            Task task = stores.taskStore.createTask("Valve inspection", "", false, BigDecimal.TEN, BigDecimal.ONE,
                    false, 0, 0, new JSONArray());
            Accomplished accomplished = stores.accomplishedStore.createAccomplished(job.getUuid(), task.getUuid(), null,
                    null, false, "", BigDecimal.TEN, BigDecimal.ONE, new JSONArray(), new JSONArray());
            shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
            shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
            shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA);

            AccomplishedDetailsActivity details = Robolectric.buildActivity(AccomplishedDetailsActivity.class,
                    new Intent().putExtra("accomplishe_id", accomplished.getUuid())).setup().get();
            details.findViewById(R.id.button_attach_file).performClick();
            AppHost.idle();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // capture a photo
            AppHost.idle();
            ShadowActivity.IntentForResult camera = shadowOf(details).getNextStartedActivityForResult();
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
            Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            File photo = new File(host.app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment());
            try (OutputStream out = new FileOutputStream(photo)) { // the camera app writes the photo where it is told
                Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            shadowOf(details).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
            AppHost.idle();

            ShadowActivity.IntentForResult naming = shadowOf(details).getNextStartedActivityForResult();
            assertEquals(AttachmentsNamingNewActivity.class.getName(), naming.intent.getComponent().getClassName());
            AttachmentsNamingNewActivity namingScreen = Robolectric.buildActivity(AttachmentsNamingNewActivity.class,
                    naming.intent).setup().get();
            namingScreen.findViewById(R.id.confirm_btn).performClick();
            shadowOf(details).receiveResult(naming.intent, Activity.RESULT_OK, shadowOf(namingScreen).getResultIntent());
            host.settle(details);

            JSONArray kept = stores.accomplishedStore.get(accomplished.getUuid()).getAttachments();
            assertEquals(1, kept.length());
            JSONObject attachment = kept.getJSONObject(0);
            Object[] uploaded = host.server.store.file(attachment.getString("uuid"));
            assertNotNull(uploaded);
            assertEquals("image/jpeg", uploaded[1]);
        } finally {
            host.server.stop();
        }
    }
}
