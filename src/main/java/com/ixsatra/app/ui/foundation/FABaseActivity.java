package com.ixsatra.app.ui.foundation;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import com.ixsatra.app.Actions;
import com.ixsatra.app.AnalyticSingleton;
import com.ixsatra.app.FAApplication;
import com.ixsatra.app.R;
import com.ixsatra.app.clockedTimes.ClockedTimeListActivity;
import com.ixsatra.app.data.Selected;
import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.data.models.Accomplished;
import com.ixsatra.app.data.models.Asset;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.data.models.Model;
import com.ixsatra.app.intents.IntentGeneratorKt;
import com.ixsatra.app.jobs.JobListActivity;
import com.ixsatra.app.jobs.JobOverviewActivity;
import com.ixsatra.app.services.SyncService;
import com.ixsatra.app.timesheets.TimeSheetsActivity;
import com.ixsatra.app.ui.AuthWebActivity;
import com.ixsatra.app.ui.PTPDFViewerActivity;
import com.ixsatra.app.ui.SettingsActivity;
import com.ixsatra.app.utils.Attachment;
import com.ixsatra.app.utils.Attachments;
import com.ixsatra.app.utils.CrashReporting;
import com.ixsatra.app.utils.FileUtils;
import com.ixsatra.app.utils.Popup;
import com.ixsatra.app.utils.Settings;
import com.ixsatra.app.utils.SystemUtils;
import com.google.android.material.navigation.NavigationView;

import java.io.File;

/**
 * Base activity for screens with the navigation drawer. It covers network prompts, opening and
 * downloading attachments, starting syncs and drawer routing. Only one download is tracked at a
 * time, through progressDialog, downloadReceiver and downloadId, and each new download overwrites
 * all three.
 */
public class FABaseActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    protected ProgressDialog progressDialog;
    protected BroadcastReceiver downloadReceiver;
    protected Settings settings = FAApplication.getSettings();
    /**
     * Id returned by the most recent enqueue. Cancelling the progress dialog removes this id from
     * the download manager.
     */
    protected long downloadId;

    public final FaDataStores dataStores = FaDataStores.getInstance();


    /**
     * Same as checkAndPrompt, with a listener that only dismisses the alert.
     */
    public boolean checkWithDefaultDialog() {
        return checkAndPrompt(new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Check the network and present an alert dialog if there is no network connection
     *
     * @param dialogOnClicklistener Click listener for the dialog
     * @return true if network connection is working, false otherwise
     */
    public boolean checkAndPrompt(DialogInterface.OnClickListener dialogOnClicklistener) {

        boolean isConnected = true;

        if (!SystemUtils.isNetworkConnected()) {

            isConnected = false;

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            // Entry 0 is used as the title and entry 1 as the message, so connection_errors needs
            // at least two entries.
            String[] texts = getResources().getStringArray(R.array.connection_errors);

            builder.setTitle(texts[0])
                    .setMessage(texts[1])
                    .setPositiveButton(R.string.ok, dialogOnClicklistener);
            builder.show();
        }


        return isConnected;
    }


    protected void closeDrawer() {

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer != null) {
            drawer.closeDrawer(Gravity.LEFT, true);
        }
    }


    /**
     * The orientation lock is released only up to API 23, and only when the system auto-rotate
     * setting reads 1. A missing setting reads as 0, which keeps the lock.
     */
    protected void dismissProgressAndRestoreRotation() {

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Check if the accelerometer rotation is ON
        if (Build.VERSION.SDK_INT <= 23 && android.provider.Settings.System.getInt(getContentResolver(), android.provider.Settings.System.ACCELEROMETER_ROTATION, 0) == 1) {
            SystemUtils.unlockOrientation(FABaseActivity.this);
        }
    }


    /**
     * PDFs open in the in-app viewer under request code 69. Other types go to any app handling
     * ACTION_VIEW for the MIME type. If no app handles the type, a toast is shown instead.
     */
    protected void openAttachment(Attachment attachment, boolean editable, Model model) {

        try {

            // Get the URI of the file to open
            Uri uri = attachment.toUri();
            String path = "";
            if (uri != null) {
                path = uri.getPath();
            }
            File mFile = new File(path);

            // If the file doesn't exists display a popup
            if (!mFile.exists()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.message_attachment_cannot_be_open).setTitle(R.string.attachment_error)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.show();

                return;
            }

            // The MIME type must be non-null here, because equals on null throws outside the
            // ActivityNotFoundException catch. The match is exact, so any other spelling goes to
            // the external viewer.
            if (attachment.getMimeType().equals("application/pdf")) {

                Intent intent = new Intent(this, PTPDFViewerActivity.class);
                Uri data = attachment.toUri();
                intent.setData(data);
                intent.putExtra("docName", attachment.getFileSafeName())
                        .putExtra("editable", editable)
                        .putExtra("attachment", attachment)
                        .putExtra("model", model);

                // onActivityResult in this class acts only on 95 and does nothing with a 69
                // result.
                startActivityForResult(intent, 69);
            }
            else {

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(attachment.getContentUri(this), attachment.getMimeType());
                // The external app reads the file through the content URI, so it needs this read
                // grant.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                startActivity(intent);
            }

        }
        catch (ActivityNotFoundException exception) {
            Toast.makeText(this, getString(R.string.attachment_cannot_be_displayed, attachment.getMimeType()),
                    Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Opens the local copy stored for accomplished under uuid if there is one. Otherwise it
     * downloads the file into the job's directory and opens it when the download finishes. Any
     * exception is logged, reported and shown in a popup.
     */
    public void viewJobAttachment(Attachment attachment, String uuid, final Job job, final Accomplished accomplished, final boolean editable) {


        try {

            // Check if the attachment is locally stored
            final Attachment localAttachment = Attachments.findAttachment(uuid, accomplished);

            // If the attachment is available locally
            if (localAttachment != null) {
                openAttachment(localAttachment, editable, accomplished);
            }


            // Check for network connection (present a popup if no connection is available)
            else if (!checkWithDefaultDialog()) {
                return;
            }
            // If the attachment is stored online
            else if (SystemUtils.isNetworkConnected()) {

                // Locks orientation until dismissProgressAndRestoreRotation runs in the receiver
                // or the dialog is cancelled.
                showDownloadProgress(getString(R.string.message_downloading), getString(R.string.message_download_cancelled));

                // Get the directory to save the attachments
                File dir = Attachments.getModelDir(job);

                // Create the download directory if it doesn't exist
                if (!dir.exists()) {
                    dir.mkdirs();
                }

                String saveFilename = Attachments.buildFileName(attachment, accomplished.getUuid());
                final File destinationFile = FileUtils.getOrCreateFile(dir, saveFilename, false);

                final IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);

                // Replaces the stored receiver. The dialog's cancel handler unregisters whatever
                // is stored here at that time.
                downloadReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {

                        if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0) != FABaseActivity.this.downloadId) {
                            return;
                        }

                        // Dismiss the progress
                        dismissProgressAndRestoreRotation();

                        // If the download completed
                        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                        // The id is read from the broadcast, and a missing extra reads as 0. The
                        // cached uuid built below is the attachment uuid with the accomplished
                        // uuid appended and no separator, e.g. "a1" and "j9" give "a1j9".
                        if (Attachments.isDownloadComplete(downloadId)) {

                            // Storing the cached url's
                            attachment.setUrlCached(destinationFile.toString());

                            // Store the object with a cached uuid to make it different
                            // from other models with attachments with the same uuid
                            attachment.setCachedUuid(String.format("%s%s", attachment.getUuid(), accomplished.getUuid()));

                            // Store the attachment in the received download model
                            Attachments.storeAttachment(attachment, accomplished);

                            openAttachment(attachment, editable, accomplished);
                        }

                        // The receiver unregisters itself after the broadcast for its download,
                        // whether or not the download completed.
                        context.unregisterReceiver(this);
                    }
                };

                DownloadManager.Request request = Attachments.buildDownloadRequest(attachment, saveFilename, destinationFile, dir);

                //  Enqueue the download request
                downloadId = Attachments.getDownloadManager().enqueue(request);

                // Subscribe to the receiver
                registerReceiver(downloadReceiver, filter);
            }
        }
        catch (Exception exception) {
            dismissProgressAndRestoreRotation();

            Log.w("AttachmentListCell", String.valueOf(exception.getMessage()));

            CrashReporting.recordException(exception);

            // Present a popup
            String[] errors = {"Cannot view attachment", "Error while retrieving attachment: " + exception.toString()};
            new Popup(errors).broadcast();
        }
    }

    /**
     * Asset counterpart of viewJobAttachment. Files go into the asset's directory, and the cached
     * uuid appends the asset uuid.
     */
    public void viewAssetAttachment(Attachment attachment, String uuid, final Asset asset, final boolean editable) {

        try {

            // Check if the attachment is locally stored
            final Attachment localAttachment = Attachments.findAttachment(uuid, asset);

            // If the attachment is available locally
            if (localAttachment != null) {
                openAttachment(localAttachment, editable, asset);
            }
            // Check for network connection (present a popup if no connection is available)
            else if (!checkWithDefaultDialog()) {
                return;
            }
            else if (SystemUtils.isNetworkConnected()) {

                showDownloadProgress(getString(R.string.message_downloading), getString(R.string.message_download_cancelled));

                // Get the download directory container for the downloaded files
                File dir = Attachments.getModelDir(asset);

                // Create the download directory if it doesn't exist
                if (!dir.exists()) {
                    dir.mkdirs();
                }

                String saveFileName = Attachments.buildFileName(attachment, asset.getUuid());
                final File destinationFile = FileUtils.getOrCreateFile(dir, saveFileName, false);

                final IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);

                downloadReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {

                        if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0) != FABaseActivity.this.downloadId) {
                            return;
                        }

                        // Dismiss the progress
                        dismissProgressAndRestoreRotation();

                        // If the download was completed
                        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                        if (Attachments.isDownloadComplete(downloadId)) {

                            // Storing the cached url's
                            attachment.setUrlCached(destinationFile.toString());

                            // Store the object with a cached uuid to make it different
                            // from other models with attachments with the same uuid
                            attachment.setCachedUuid(String.format("%s%s", attachment.getUuid(), asset.getUuid()));

                            // Store the attachment in the received download model
                            Attachments.storeAttachment(attachment, asset);

                            openAttachment(attachment, editable, asset);
                        }

                        context.unregisterReceiver(this);
                    }
                };

                DownloadManager.Request request = Attachments.buildDownloadRequest(attachment, saveFileName, destinationFile, dir);

                //  Enqueue the download request
                downloadId = Attachments.getDownloadManager().enqueue(request);

                // Subscribe to the receiver
                registerReceiver(downloadReceiver, filter);
            }
        }
        catch (Exception exception) {
            dismissProgressAndRestoreRotation();

            Log.w("AttachmentListCell", String.valueOf(exception.getMessage()));

            CrashReporting.recordException(exception);

            // Present a popup
            String[] errors = {"Cannot view attachment", "Error while retrieving attachment: " + exception.toString()};
            new Popup(errors).broadcast();
        }
    }

    /**
     * The dialog can be cancelled with back but not by touching outside it. Cancelling unlocks
     * orientation, removes downloadId, shows toastMessage and unregisters downloadReceiver.
     * unregisterReceiver needs downloadReceiver to be registered at that moment.
     */
    protected void showDownloadProgress(String messageText, final String toastMessage) {

        // Lock the device rotation
        SystemUtils.lockOrientationToRotation(this);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(messageText);
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);

        // Show the progress dialog
        progressDialog.show();

        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {

                // Make sure the orientation is unlocked
                SystemUtils.unlockOrientation(FABaseActivity.this);

                Attachments.getDownloadManager().remove(downloadId);
                Toast.makeText(getBaseContext(), toastMessage, Toast.LENGTH_SHORT).show();

                // Unsubscribe from the receiver
                unregisterReceiver(downloadReceiver);
            }
        });
    }


    /**
     * Runs FAFragment.Populate, then starts SyncService with the given notification mode. The
     * service is started from the application context rather than from a.
     */
    public void startSync(Activity a, int notificationMode) {

        new FAFragment.Populate().broadcast();

        // Starting the service to perform a background sync
        Intent intent = new Intent(a.getApplicationContext(), SyncService.class);
        // Same action string as the default intent built in
        // FACustomerBaseActivity.launchSyncDialog.
        intent.setAction("com.ixsatra.app.ACTION_SYNC");
        intent.putExtra("extra_notification_mode", notificationMode);

        a.getApplicationContext().startService(intent);
    }


    public void startSyncService(Activity activity, Intent intent) {
        activity.getApplicationContext().startService(intent);
    }


    /**
     * An item that yields an intent starts it and then finishes this activity. The exception is
     * JobListActivity, which stays and only closes its drawer. Items that start nothing just close
     * the drawer.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        Intent intent = null;
        int requestCode = -1;
        switch (item.getItemId()) {
            case R.id.nav_jobs:

                // Should only navigate to another section when the current section isn't the target section
                if (!(this instanceof JobListActivity)) {

                    // No intent is set here. Outside JobListActivity this activity finishes;
                    // inside it, only the drawer closes.
                    AnalyticSingleton.INSTANCE.logEvent(Actions.SECTION_JOBS);

                    finish();
                }

                break;

            // With no selected job, or with job_top_panel already in this layout, only the drawer
            // closes.
            case R.id.nav_current_job:

                // If a job has been selected and the job overview isn't embedded in this activity
                if (Selected.selectedJob != null &&
                        (findViewById(R.id.job_top_panel) == null)) {

                    // If this activity is an instance of the ClockedTimeListActivity (that is already started when clocking-in a job)
                    if (this instanceof ClockedTimeListActivity) {
                        // Return to the calling activity (JobOverviewActivity)
                        finish();
                    }
                    // If any other activity
                    else {

                        // Start a new intent for the job overview
                        intent = new Intent(getApplicationContext(), JobOverviewActivity.class);
                    }
                }

                break;

            case R.id.nav_time_list:

                // Start a new intent for the clocked-on times list
                intent = new Intent(getApplicationContext(), ClockedTimeListActivity.class);

                break;

            case R.id.nav_timesheet:
                // When timesheets are off in settings, the tap only closes the drawer.
                if (settings.isTimesheetsOnMobile()) {
                    intent = new Intent(getApplicationContext(), TimeSheetsActivity.class);
                }
                break;

            case R.id.nav_assets:

                AnalyticSingleton.INSTANCE.logEvent(Actions.SECTION_ASSETS);

                intent = IntentGeneratorKt.assetListIntent(this, null, null, true);
                break;

            case R.id.nav_tasks:

                AnalyticSingleton.INSTANCE.logEvent(Actions.SECTION_TASKS);

                intent = IntentGeneratorKt.taskListIntent(this, null, true);
                break;

            case R.id.nav_customers:

                AnalyticSingleton.INSTANCE.logEvent(Actions.SECTION_CUSTOMERS);

                intent = IntentGeneratorKt.customerListIntent(this, null, true);
                break;

            case R.id.nav_items:

                AnalyticSingleton.INSTANCE.logEvent(Actions.SECTION_ITEMS);

                intent = IntentGeneratorKt.itemListIntent(this, true);
                break;

            case R.id.nav_forms:

                // Both branches start their activity directly and leave intent null, so afterwards
                // only the drawer closes. An exception from the fallback intent is not caught
                // here.
                try {

                    Intent startSchemaScheme = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("faprontoforms://x-callback-url/open?"));
                    startActivity(startSchemaScheme);
                }
                catch (Exception ex) {

                    Intent startHttp = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.ixsatra.forms"));
                    startActivity(startHttp);
                }

                break;

            case R.id.nav_settings:

                intent = new Intent(getApplicationContext(), SettingsActivity.class);

                // Request a result so the activity can be closed when the settings require it
                requestCode = FAActivity.REQUEST_WEB_FINISH;

                break;
        }

        if (intent != null) {
            if (requestCode != -1) {
                startActivityForResult(intent, requestCode);
            }
            else {
                startActivity(intent);
            }

            // If activity is an instance of the JobListActivity
            if (this instanceof JobListActivity) {
                closeDrawer();
            }
            else {
                finish();
            }
        }
        else {
            closeDrawer();
        }

        // Returning false leaves the tapped item not shown as selected.
        return false;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 95 is the settings request code set in onNavigationItemSelected. A result without data
        // is ignored.
        if (requestCode == FAActivity.REQUEST_WEB_FINISH) {

            if (data == null) {
                return;
            }

            boolean settingsMustCloseActivity = data.getBooleanExtra(SettingsActivity.MUST_CLOSE_ACTIVITY_EXTRA, false);
            if (settingsMustCloseActivity) {

                // Navigate to the configuration webview
                Intent intent = new Intent(this, AuthWebActivity.class);

                // If AuthWebActivity already runs in this task, the activities above it are
                // cleared. finish then removes this one too.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                startActivity(intent);

                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        getWindow().getDecorView();

        super.onCreate(savedInstanceState);

        // From API 24 the orientation is locked at creation. dismissProgressAndRestoreRotation
        // only unlocks up to API 23, so on these versions the lock stays.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            SystemUtils.lockOrientationToRotation(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Stores the class name of the activity now in front, relative to the application package.
        FAApplication.currentActivityName = getLocalClassName();
    }

}
