/*
 * Shows one contact on a single-pane screen. The contact comes from the "contact" parcelable
 * extra, names the toolbar, and is handed to a new ContactDetailsFragment as its argument. As the
 * fragment's OnModelChangeListener, onModelCleared reloads the contact from the contact store by
 * uuid and updates the title, and onModelReloaded ends the screen with result code 96. A recreated
 * instance finishes instead of rebuilding the fragment.
 */
package com.ixsatra.app.ui;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.ixsatra.app.FAApplication;
import com.ixsatra.app.R;
import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.data.models.Contact;
import com.ixsatra.app.listeners.OnModelChangeListener;
import com.ixsatra.app.ui.foundation.FABaseActivity;
import com.ixsatra.app.utils.SyncUtils;

public class ContactDetailsActivity extends FABaseActivity implements OnModelChangeListener {
    Contact contact;

    public ContactDetailsActivity() {
        FAApplication.getSettings();
        FaDataStores.getInstance();
    }

    @Override
    public void onModelCleared() {
        // Looks the contact up again by uuid. The title changes only when the store still has the
        // contact; otherwise the field is left null.
        contact = FaDataStores.getInstance().contactStore.get(contact.getUuid());

        if (contact != null) {
            ActionBar actionBar = getSupportActionBar();
            actionBar.setTitle(contact.getFullName());
        }
    }

    @Override
    public void onModelChanged(String modelClassName) {
    }

    @Override
    public void onModelReloaded() {
        // Passes the same 96 code the fragment reacted to on to whoever started this screen, then
        // closes.
        setResult(96);
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Applied after super so that the custom animation replaces the default close transition.
        overridePendingTransition(R.anim.grow_from_middle, R.anim.shrink_to_middle);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_pane);
        contact = getIntent().getParcelableExtra("contact");
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(contact.getFullName());
            actionBar.setSubtitle(getString(R.string.contact_details));
        }

        if (toolbar != null) {
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        // Only a first creation adds the fragment; when there is saved state, the activity
        // finishes instead of restoring it.
        if (savedInstanceState == null) {
            FragmentTransaction fmTrans = getSupportFragmentManager().beginTransaction();
            Fragment fragment = new ContactDetailsFragment();
            Bundle fmBundle = new Bundle();
            fmBundle.putParcelable("contact", contact);
            fragment.setArguments(fmBundle);
            fmTrans.add(R.id.fragment_container, fragment);
            fmTrans.commit();
        } else {
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Reuses the job details menu; only its sync item is handled here, and every other item
        // goes to the base class.
        getMenuInflater().inflate(R.menu.menu_job_details, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.onsite_menu_sync) {
            SyncUtils.checkAndStartSync(this);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
