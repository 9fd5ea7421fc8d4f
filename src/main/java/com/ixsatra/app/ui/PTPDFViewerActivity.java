/*
 * Shows a PDF in a PDFViewCtrl, lets the user fill its form fields when the launching intent marks
 * it editable, and on back saves the changes and returns them as the activity result. The document
 * comes from a uri in the intent data or the uri extra, opened at once by openDocument. When
 * neither is given, a job is read from the extras and SyncService is started to fetch its work
 * order. The service's SyncMessage events, received only while the activity is registered between
 * onResume and onPause, then hide the loading view and either open the returned uri or show an
 * error. pdfDoc, filePath, editingState and documentLoaded are shared by loading, the edit switch,
 * saving and back handling.
 */
package com.ixsatra.app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.ixsatra.app.R;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.data.models.Model;
import com.ixsatra.app.services.SyncService;
import com.ixsatra.app.utils.Attachment;
import com.ixsatra.app.utils.CrashReporting;
import com.ixsatra.app.utils.FileUtils;
import com.ixsatra.app.utils.ParamUtils;
import com.pdftron.common.PDFNetException;
import com.pdftron.pdf.PDFDoc;
import com.pdftron.pdf.PDFNet;
import com.pdftron.pdf.PDFViewCtrl;
import com.pdftron.pdf.Print;
import com.pdftron.pdf.tools.ToolManager;
import com.pdftron.pdf.utils.b;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import androidx.core.view.MenuItemCompat;

public class PTPDFViewerActivity extends AppCompatActivity {

    /**
     * The open document: set by openDocument, replaced by the view's document in saveDocument and
     * released in onDestroy; it stays null when loading failed.
     */
    public PDFDoc pdfDoc;
    public PDFViewCtrl pdfViewCtrl;
    public SwitchCompat editSwitch;
    /**
     * Path part of the opened uri; saveDocument writes back to it and the save result returns it
     * as cache_dir.
     */
    private String filePath = null;
    private Job job;
    /**
     * Whether form-fill mode is on; written by the edit switch and carried across recreation
     * through the saved instance state.
     */
    private boolean editingState = false;
    /**
     * Restored in onCreate and read in onBackPressed, where a true value counts as a change but
     * also keeps the delayed save from being scheduled.
     */
    private boolean docModified = false;
    /**
     * Set once openDocument has run, whether or not loading succeeded; until then the up button
     * does nothing.
     */
    private boolean documentLoaded = false;
    /**
     * Outcome of the last saveDocument call, read by the delayed save in onBackPressed to choose
     * between RESULT_OK and RESULT_CANCELED.
     */
    private boolean documentSaved = false;

    /**
     * Used as the log tag for this activity.
     */
    private final static String className = PTPDFViewerActivity.class.getName();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize PDFNet on first creation only
        if (savedInstanceState == null) {
            // Engine setup runs only on a fresh start and is skipped on recreation; its failures
            // are only printed, so the view setup below still runs. The viewer cache size works
            // out to 100 * 1024 * 1024 = 104857600.
            try {
                PDFNet.c(this, 2131886113, b.a(getApplicationContext()));
                PDFNet.setDefaultDiskCachingEnabled(true);
                PDFNet.setViewerCache(100 * 1024 * 1024, false);
            } catch (PDFNetException e) {
                e.printStackTrace();
            }
        }

        setContentView(R.layout.pdfview);
        pdfViewCtrl = (PDFViewCtrl) findViewById(R.id.pdfviewctrl);
        pdfViewCtrl.setPagePresentationMode(PDFViewCtrl.PagePresentationMode.SINGLE);

        // Restores the flags written by onSaveInstanceState before the menu reads editingState.
        if (savedInstanceState != null) {
            editingState = savedInstanceState.getBoolean("editingState");
            docModified = savedInstanceState.getBoolean("docModified");
        }

        // extras is used without a null check here and below, so the launching intent must carry
        // extras.
        Bundle extras = getIntent().getExtras();
        String docTitle = extras.getString("docName");

        if(docTitle != null) {
            setTitle(docTitle);
        }

        // The up arrow is shown only when a title was passed.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && docTitle != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Load the document
        Uri pdfUri = null;

        // Source order: intent data first, then the uri extra; the job is read only when both are
        // missing.
        if (getIntent().getData() != null) {
            pdfUri = getIntent().getData();
        } else {
            pdfUri = extras.getParcelable("uri");
            if (pdfUri == null) {
                job = ParamUtils.getJobFromBundle(extras);
            }
        }
        if (pdfUri != null) {
            openDocument(pdfUri);
        } else {
            // Without a uri the document arrives later: viewWorkOrder starts the fetch and
            // onEventMainThread opens the uri it returns.
            ArrayList<Attachment> attachments = extras
                    .getParcelableArrayList("attachments");
            viewWorkOrder(job, attachments);
        }
    }

    /**
     * The fill-form switch lives in the action view of a menu item; it is enabled only when the
     * intent's editable extra is true, otherwise both the switch and its menu item are disabled.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.pdf_viewer, menu);
        MenuItem switchItem = menu.findItem(R.id.form_switcher_menu_item);
        editSwitch = (SwitchCompat) MenuItemCompat.getActionView(switchItem).findViewById(R.id.switch_compat);

        String editSwitchText = getString(R.string.pt_fillform_label) + " ";

        editSwitch.setText(editSwitchText);

        // Based on the edit mode settings (from the launching intent) we'll enable/disable
        // the corresponding switch controls.
        if (getIntent().getExtras() != null && getIntent().getExtras().getBoolean("editable")) {
            editSwitch.setEnabled(true);
            // The checked state is set before the listener is attached, so restoring it does not
            // fire the listener; the tool manager for a restored edit mode is installed directly
            // below instead.
            editSwitch.setChecked(editingState);

            if (editingState) {
                // Form filling uses a ToolManager with saved signatures and signatures from images
                // both turned off.
                ToolManager toolManager = new ToolManager(pdfViewCtrl);
                toolManager.setShowSavedSignatures(false);
                toolManager.setShowSignatureFromImage(false);
                pdfViewCtrl.setToolManager(toolManager);
            }

            editSwitch
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                            try {
                                // Field highlighting follows the switch in both directions.
                                pdfViewCtrl.setHighlightFields(isChecked);
                            } catch (PDFNetException e) {
                                e.printStackTrace();
                            }

                            // Both branches set pdfDoc on the view again after changing the tool
                            // manager: turning on installs a fresh ToolManager, turning off calls
                            // C1 and removes the tool manager.
                            if (isChecked) {
                                ToolManager toolManager = new ToolManager(pdfViewCtrl);
                                toolManager.setShowSavedSignatures(false);
                                toolManager.setShowSignatureFromImage(false);
                                pdfViewCtrl.setToolManager(toolManager);

                                try {
                                    pdfViewCtrl.setDoc(pdfDoc);
                                } catch (PDFNetException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                pdfViewCtrl.C1();
                                pdfViewCtrl.setToolManager(null);
                                // Reload the document in the view
                                try {
                                    pdfViewCtrl.setDoc(pdfDoc);
                                } catch (PDFNetException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Recorded so onSaveInstanceState can keep the mode across recreation.
                            editingState = isChecked;
                        }
                    });

            // Highlighting starts in line with the restored mode; a PDFNetException or
            // NullPointerException here is only printed.
            if (pdfViewCtrl != null) {
                try {
                    pdfViewCtrl.setHighlightFields(editingState);
                } catch (PDFNetException | NullPointerException exp) {
                    exp.printStackTrace();
                }
            }

        } else {
            editSwitch.setEnabled(false);
            switchItem.setEnabled(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Home goes back only once documentLoaded is true. action_print passes the view's current
     * document to Print.j and shows a PDFNetException as a toast. Every item, known or not, is
     * reported as handled by returning true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if (documentLoaded)
                    onBackPressed();
                return true;
            case R.id.action_print:
                try {
                    Print.j(this, "PDFViewCtrlPrintJob", pdfViewCtrl.getDoc(), 1, false);
                } catch (PDFNetException e) {
                    Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
                return true;
        }
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only editingState is written to the bundle.
        super.onSaveInstanceState(outState);
        // Save the edit switch state.
        outState.putBoolean("editingState", editingState);
    }

    /**
     * The view and document are released and set to null so later calls see null; an exception
     * from pdfDoc.d is ignored but the field is still cleared in finally. The temp directory is
     * emptied last.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (pdfViewCtrl != null) {
            pdfViewCtrl.Q1();
            pdfViewCtrl = null;
        }

        if (pdfDoc != null) {
            try {
                pdfDoc.d();
            } catch (Exception ignored) {
            } finally {
                pdfDoc = null;
            }
        }

        // Clear the temp directory
        FileUtils.clearTempDirectory();
    }

    @Override
    protected void onPause() {
        // Unregistering before pausing stops sync messages from reaching the activity while it is
        // not in front.
        EventBus.getDefault().unregister(this);
        super.onPause();

        CrashReporting.log(Log.INFO, className,
                "onPause for activity: " + getClass().getSimpleName());

        if (pdfViewCtrl != null) {
            pdfViewCtrl.a4();
            pdfViewCtrl.e4();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registration is checked first because EventBus throws when the same subscriber registers
        // twice.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

        CrashReporting.log(Log.INFO, className,
                "onResume for activity: " + getClass().getSimpleName());

        if (pdfViewCtrl != null) {
            pdfViewCtrl.t4();
        }
    }

    @Override
    public void onLowMemory() {
        // Same call as in onPause, made when the system is low on memory.
        if (pdfViewCtrl != null) {
            pdfViewCtrl.e4();
        }
    }

    /**
     * Saves the view's current document back to filePath. It writes only when T() returned true
     * and the path is non-empty; a path with no file yet is saved to, and an existing file only if
     * it is writable. Errors are logged and shown to the user.
     */
    public void saveDocument() {
        // Takes the view's current document, so the save writes whatever the view shows.
        pdfDoc = pdfViewCtrl.getDoc();
        // Reset first so every path that does not reach a successful Q call leaves documentSaved
        // false.
        documentSaved = false;
        Log.d("PDFTron", "Before checking doc is existing yet");
        // Save only if doc exists
        if (pdfDoc != null) {
            Log.d("PDFTron", "After checking doc is existing yet");
            // Lock the document before a write operation.
            boolean shouldUnlock = false;
            try {

                // The save work runs only when T() returns true, and the same flag decides whether
                // U() runs in finally, so U() is called only after T() returned true.
                shouldUnlock = pdfDoc.T();
                if (shouldUnlock) {
                    // An empty path shows doc_no_path_save; a null filePath throws here and lands
                    // in the catch below, showing doc_cannot_save.
                    if(filePath.length() == 0) {
                        Toast.makeText(this,
                                getResources().getString(R.string.doc_no_path_save),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        File fo = new File(filePath);
                        if(fo.exists()) {
                            if(fo.canWrite()) {
                                pdfDoc.Q(filePath, 32, null);
                                // documentSaved becomes true only after Q returns without
                                // throwing.
                                documentSaved = true;
                                Log.d("PDFTron", "After saving doc");
                            } else {
                                Toast.makeText(this,
                                        String.format(getResources().
                                                        getString(R.string.doc_cannot_save),
                                                filePath),
                                        Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            pdfDoc.Q(filePath, 32, null);
                            documentSaved = true;
                            Log.d("PDFTron", "After saving doc");
                        }
                    }
                }

            } catch (Exception ex) {
                // Any failure while saving is logged and shown with doc_cannot_save formatted with
                // filePath.
                Log.d("PDFTron", "Exception saving");
                Log.v("PDFNet", ex.toString());
                Toast.makeText(this,
                        String.format(getResources().
                                        getString(R.string.doc_cannot_save),
                                filePath),
                        Toast.LENGTH_SHORT).show();
            } finally {
                // Runs even when saving threw; a failure of U() is only logged.
                if (shouldUnlock) {
                    try {
                        pdfDoc.U();
                    } catch (Exception ex) {
                        Log.d("PDFTron", "Exception unlocking");
                        Log.v("PDFNet", ex.toString());
                    }
                }
            }
        } else {
            Log.d("PDFTron", "Can not be saved, because doc no longer exists");
        }
    }

    /**
     * Disables interaction, then, if the document exists, the intent is editable and there are
     * changes (B() true or docModified), shows a saving toast and, when docModified is false,
     * schedules a save that returns the result. Without changes it leaves through the normal back
     * handling.
     */
    @Override
    public void onBackPressed() {
        Log.d("PDFTron", "Before checking mPDFViewCtrl exists");
        if (pdfViewCtrl != null) {
            Log.d("PDFTron", "After checking mPDFViewCtrl exists");
            // Interaction is turned off before the decision and is not turned back on by any path
            // here.
            pdfViewCtrl.setInteractionEnabled(false);
            try {
                Log.d("PDFTron", "Before checking changes");
                // getExtras() is used unguarded, relying on the same extras onCreate required.
                if (pdfDoc != null && (pdfDoc.B() || docModified) && getIntent().getExtras().getBoolean("editable")) {
                    Log.d("PDFTron", "PDF has changed");
                    Toast.makeText(PTPDFViewerActivity.this, getString(R.string.pt_fillform_saving_msg), Toast.LENGTH_SHORT).show();

                    if(!docModified) {
                        Log.d("PDFTron", "It's going to be saved");
                        // The no-argument Handler posts to the current thread's looper, here the
                        // main thread, so the save runs 100 ms later on the main thread.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                saveDocument();
                                // A failed save ends the activity with RESULT_CANCELED and no
                                // data.
                                if (!documentSaved) {
                                    setResult(RESULT_CANCELED);
                                    finish();
                                    return;
                                }
                                // The attachment and model extras from the launching intent are
                                // copied into the result when present.
                                Bundle extrasBundle = getIntent().getExtras();
                                Intent answerIntent = new Intent();

                                if (extrasBundle != null) {
                                    Attachment attachment = extrasBundle.getParcelable("attachment");
                                    if (attachment != null) {
                                        answerIntent.putExtra("attachment", attachment);
                                    }
                                }

                                Bundle extras = getIntent().getExtras();
                                if (extras != null) {
                                    Model model = extras.getParcelable("model");
                                    if (model != null) {
                                        answerIntent.putExtra("model", model);
                                    }
                                }

                                // alert_positive_action has the same value as
                                // PopupActivity.ALERT_POSITIVE_ACTION; edited is always true,
                                // docName is copied from the launching intent and cache_dir is the
                                // path just written.
                                answerIntent.
                                        putExtra("alert_positive_action",
                                                true).
                                        putExtra("edited", true).
                                        putExtra("docName", getIntent().getStringExtra("docName")).
                                        putExtra("cache_dir", filePath);

                                setResult(RESULT_OK, answerIntent);
                                Log.d("PDFTron", "Before finishing");
                                finish();
                            }
                        }, 100L);
                    }
                } else {
                    Log.d("PDFTron", "Before exiting");
                    super.onBackPressed();
                }
            } catch (PDFNetException e) {
                // If B() throws, the activity leaves through the normal back handling without
                // saving.
                e.printStackTrace();
                Log.d("PDFTron", "Before exiting on exception");
                super.onBackPressed();
            }
        } else {
            Log.d("PDFTron", "Exit without saving");
            super.onBackPressed();
        }
    }

    /**
     * Starts SyncService with ACTION_VIEW_WORKORDER, the job's uuid and the attachments, and shows
     * the loading view; the reply comes back as a SyncMessage to onEventMainThread.
     */
    protected void viewWorkOrder(Job job, ArrayList<Attachment> attachments) {
        Context context = getApplicationContext();
        Intent sendIntent = new Intent(context, SyncService.class);
        sendIntent.putExtra("job_uuid", Job.uuidOf(job));
        sendIntent.putParcelableArrayListExtra("attachments", attachments);
        sendIntent
                .setAction("com.ixsatra.app.ACTION_VIEW_WORKORDER");

        // Show the loading view.
        View loadingContainer = findViewById(R.id.loading_view_container);
        if (loadingContainer != null) {
            loadingContainer.setVisibility(View.VISIBLE);
        }

        startService(sendIntent);
    }

    // Show the modal with an error, then kick the user out of the activity.
    protected void showErrorDialog() {
        // Shown for SYNC_ERROR; pressing OK dismisses the dialog and finishes the activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_error_opening_title);
        builder.setMessage(R.string.dialog_error_opening_message);
        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
        builder.show();
    }

    /**
     * Reads the file at the uri's path through a stream into a new PDFDoc and shows it. A
     * PDFNetException or UnsatisfiedLinkError triggers one retry with the same steps; a missing
     * file shows a dialog that finishes the activity; other IO errors and a failed retry leave
     * pdfDoc null. A null uri returns without touching documentLoaded.
     */
    protected void openDocument(Uri path) {
        if (path == null) {
            return;
        }

        try {
            // We found the path to a file, so use PDFViewCtrl to open it.
            filePath = path.getPath();
            InputStream fis = new FileInputStream(filePath);
            // The stream is closed in finally whether or not the PDFDoc constructor succeeds.
            try {
                pdfDoc = new PDFDoc(fis);
            } finally {
                fis.close();
            }
            pdfViewCtrl.setDoc(pdfDoc);
            pdfViewCtrl.setVisibility(View.VISIBLE);
        } catch (PDFNetException | UnsatisfiedLinkError ex) {
            Log.d(className, "Exception PDFNetException");
            ex.printStackTrace();
            try {
                // Retry of the same open after a PDFNetException or UnsatisfiedLinkError.
                InputStream fis = new FileInputStream(filePath);
                try {
                    pdfDoc = new PDFDoc(fis);
                } finally {
                    fis.close();
                }
                pdfViewCtrl.setDoc(pdfDoc);
                pdfViewCtrl.setVisibility(View.VISIBLE);
            } catch (PDFNetException | IOException | UnsatisfiedLinkError ex1) {
                Log.d(className, "Exception IOException");
                ex1.printStackTrace();
                pdfDoc = null;
            }
        } catch (FileNotFoundException ex) {
            // A missing file clears pdfDoc and offers only an OK button that closes the activity.
            Log.d(className, "FileNotFoundException");
            pdfDoc = null;

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.file_not_found).
                    setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    finish();
                                }
                            });
            AlertDialog dialog = builder.create();
            dialog.show();
        } catch (IOException ex) {
            Log.d(className, "Exception IOException");
            ex.printStackTrace();
            pdfDoc = null;
        } finally {
            // Set on every path that got past the null check, including failures, which unblocks
            // the up button.
            documentLoaded = true;
        }
    }

    /**
     * Delivered on the main thread only while registered between onResume and onPause. SYNC_ERROR
     * hides the loader and shows the error dialog; SYNC_VIEW_AND_DISMISS hides it and opens the
     * uri from the payload, which is cast to Bundle; a null bundle leaves no document shown. Other
     * events are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SyncService.SyncMessage message) {
        switch (message.event) {
            case SYNC_ERROR:
                findViewById(R.id.loading_view_container).setVisibility(View.GONE);
                showErrorDialog();
                break;
            case SYNC_VIEW_AND_DISMISS: {
                // Hide the loading window so it doesn't take over the whole thing
                findViewById(R.id.loading_view_container).setVisibility(View.GONE);

                // Open the document from the returned uri
                Bundle bundle = (Bundle) message.payload;
                if (bundle != null) {
                    Uri uri = bundle.getParcelable("uri");
                    openDocument(uri);
                }
            }
            break;
            default:
                break;
        }
    }
}
