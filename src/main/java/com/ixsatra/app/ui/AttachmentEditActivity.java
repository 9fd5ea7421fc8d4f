/*
 * Hosts AttachmentEditFragment for one attachment owned by a job, accomplished record or asset,
 * identified by intent extras. loadAttachment resolves the owning model from the matching store
 * and finds the attachment, finishing the activity when an extra is missing or the model kind is
 * unknown; onCreate then sets up the toolbar and adds the fragment only on a fresh start. The
 * fragment reports back through the listener callbacks, which set the result code and finish.
 */
package com.ixsatra.app.ui;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.data.models.Model;
import com.ixsatra.app.ui.foundation.FABaseActivity;
import com.ixsatra.app.utils.Attachment;

import com.ixsatra.app.R;

public class AttachmentEditActivity extends FABaseActivity
implements AttachmentEditFragment.AttachmentEditListener {
    Model model;
    Attachment attachment;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The two integers are passed as the enter and exit animation resources for the closing
        // transition.
        overridePendingTransition(2130772065, 2130772066);
    }

    protected void loadAttachment() {
        String attachmentUuid = getIntent().getStringExtra("attachment_uuid");
        String modelUuid = getIntent().getStringExtra("model_uuid");
        String modelInstance = getIntent().getStringExtra("model_instance");

        // All three extras are required; any null one ends the activity before a lookup.
        if (attachmentUuid == null || modelUuid == null || modelInstance == null ) {
            this.finish();
            return;
        }

        // The model kind string picks the store: "job", "accomplished" or "asset"; any other value
        // finishes the activity.
        switch (modelInstance) {
            case "job":
                model = FaDataStores.getInstance().jobStore.get(modelUuid);
                break;
            case "accomplished":
                model = FaDataStores.getInstance().accomplishedStore.get(modelUuid);
                break;
            case "asset":
                model = FaDataStores.getInstance().assetStore.get(modelUuid);
                break;
            default:
                this.finish();
                return;
        }
        attachment = model.findAttachment(attachmentUuid);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_fragment);

        loadAttachment();
        // finish() does not stop onCreate, so this return keeps the toolbar code from reading a
        // null attachment.
        if (isFinishing()) {
            return;
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(attachment.getName());
            actionBar.setSubtitle(getString(R.string.subtitle_edit));
        }

        if (toolbar != null) {
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
        // On a restore the activity finishes instead of rebuilding, so the editor only appears on
        // a fresh launch.
        if (savedInstanceState == null) {
            // During initial setup, plug in the edit fragment.
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            AttachmentEditFragment fragment = new AttachmentEditFragment();
            Bundle arguments = new Bundle();
            arguments.putString("attachment_uuid", attachment.getUuid());
            arguments.putString("model_uuid", model.getUuid());
            arguments.putString("model_instance", getIntent().getStringExtra("model_instance"));
            // job_uuid is passed through unchanged and is null when the caller did not supply it.
            arguments.putString("job_uuid", getIntent().getStringExtra("job_uuid"));
            fragment.setArguments(arguments);
            transaction.add(R.id.fragment_container, fragment);
            transaction.commit();
        } else {
            finish();
        }
    }

    @Override
    public void onCancel() {
        setResult(RESULT_CANCELED);
        finish();
    }
    @Override
    public void onDeleteDone() {
        // A custom result code that tells the caller the deletion finished.
        setResult(96);
        finish();
    }
    @Override
    public void onSaveResult(boolean successful) {
        // Success returns 95 with an empty Intent; a failed save finishes without setting a
        // result, so the caller sees the default RESULT_CANCELED.
        if (successful) setResult(95, new Intent());
        finish();
    }
}
