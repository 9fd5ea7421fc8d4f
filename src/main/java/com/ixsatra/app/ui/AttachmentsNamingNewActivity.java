/*
 * Hosts the attachment naming fragment under a toolbar and returns the named attachments to the
 * caller. The confirm button reads the list from the fragment and returns it under the attachments
 * extra with RESULT_OK. It also clears the fragment's deleteFilesOnDestroy flag before finishing.
 * Leaving through back or the toolbar arrow sets no result and plays a slide transition.
 */
package com.ixsatra.app.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.ixsatra.app.R;
import com.ixsatra.app.utils.Attachment;
import com.ixsatra.app.utils.SystemUtils;

import java.util.ArrayList;

public class AttachmentsNamingNewActivity extends AppCompatActivity
        implements AttachmentsNamingNewFragment.OnListFragmentInteractionListener {
    private Button button;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Applies the slide transition to back navigation after the base handling runs.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Orientation is locked only on Android N and later.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            SystemUtils.lockOrientationToRotation(this);
        }
        setContentView(R.layout.activity_attachments_naming_new);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        if(ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(getString(R.string.compact_capture));
        }
        if (toolbar != null) {
            // The toolbar's up arrow behaves like the back key, animation included.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });
        }
        button = findViewById(R.id.confirm_btn);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AttachmentsNamingNewFragment fragment = (AttachmentsNamingNewFragment) getSupportFragmentManager()
                        .findFragmentById(R.id.fragment_attachments_naming_new);
                // Without the fragment in the layout, the tap does nothing.
                if (fragment != null) {
                    ArrayList<Attachment> attachments = fragment.getAttachments();
                    Intent intent = new Intent();
                    intent.putParcelableArrayListExtra("attachments", attachments);
                    setResult(RESULT_OK, intent);
                    // Cleared only on confirm, so leaving the screen any other way leaves the flag
                    // at its own value.
                    fragment.deleteFilesOnDestroy = false;
                    finish();
                }
            }
        });
    }
}
