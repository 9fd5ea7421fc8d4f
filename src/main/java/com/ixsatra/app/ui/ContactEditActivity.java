/*
 * Hosts the contact edit screen: it resolves a Contact from the launching intent, first from a
 * parcelable "contact" extra and otherwise by looking up a "model_uuid" extra in the contact
 * store, and closes at once if neither yields one. With a contact in hand it sets up the toolbar
 * and, on first creation only, adds a ContactEditFragment that carries the contact. The fragment
 * reports back through the ContactEditListener callbacks, and each callback sets its own activity
 * result and finishes.
 */
package com.ixsatra.app.ui;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.ixsatra.app.FAApplication;
import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.data.models.Contact;
import com.ixsatra.app.ui.foundation.FABaseActivity;
import com.ixsatra.app.utils.StringUtils;

import com.ixsatra.app.R;

public class ContactEditActivity extends FABaseActivity implements ContactEditFragment.ContactEditListener {

    Contact contact;

    /**
     * The return values are discarded; only the side effects of the two singleton accessor calls
     * matter here.
     */
    public ContactEditActivity() {
        FAApplication.getApp();
        FaDataStores.getInstance();
    }


    @Override
    public void onBackPressed(){

        super.onBackPressed();
        // Runs after super so that the custom enter and exit animations apply to the transition
        // that closes this activity.
        overridePendingTransition(2130772065, 2130772066);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_single_fragment);

        contact = getIntent().getParcelableExtra("contact");

        // The parcelable extra takes priority and the uuid lookup is only a fallback; a blank or
        // missing uuid skips the store entirely.
        if(contact == null){
            final String uuid = getIntent().getStringExtra("model_uuid");
            if(StringUtils.isNotBlank(uuid)){
                contact = FaDataStores.getInstance().contactStore.get(uuid);
            }

        }

        // Finishing and returning here keeps the toolbar and fragment code below from using a null
        // contact; no result is set, so the caller gets Android's default RESULT_CANCELED.
        if (contact == null){
            finish();
            return;
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null){

            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(contact.getFullName());
            actionBar.setSubtitle(this.getString(R.string.customer_subtitle));
        }
        if(toolbar != null){
            // Routes the toolbar's up arrow through onBackPressed, so it gets the same transition
            // animation as the back key.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }


        // On recreation the fragment manager restores the fragment that already exists, so adding
        // it again would stack a second copy.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            Fragment fragment = new ContactEditFragment();
            Bundle arguments = new Bundle();
            arguments.putParcelable("contact", contact);
            fragment.setArguments(arguments);
            transaction.add(R.id.fragment_container, fragment);
            transaction.commit();
        }


    }

    @Override
    public void onCancel() {
        // The ContactEditFragment has called this method to notify the activity that the user has
        // canceled editing the contact's details.

        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Result code 95 differs from RESULT_CANCELED and from the 96 used for deletion, so the caller
     * can tell the three outcomes apart.
     */
    @Override
    public void onContactSaved() {
        // The ContactEditFragment has called this method to notify the activity that the user has
        // finished editing the contact's details and has saved them.

        setResult(95);
        finish();
    }

    @Override
    public void onContactDeleted() {
        // The ContactEditFragment has called this method to notify the activity that the user has
        // deleted the contact.

        setResult(96);
        finish();
    }
}
