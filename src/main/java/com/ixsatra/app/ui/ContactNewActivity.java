package com.ixsatra.app.ui;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.data.models.Contact;
import com.ixsatra.app.data.models.Customer;
import com.ixsatra.app.ui.foundation.FABaseActivity;

import com.ixsatra.app.R;

/**
 * New contact of the customer passed under "customer": a blank contact of that customer is made
 * and edited in ContactEditFragment. Cancel or back removes it again; save returns RESULT_OK.
 */
public class ContactNewActivity extends FABaseActivity implements ContactEditFragment.ContactEditListener {

    Contact contact;

    @Override
    public void onBackPressed() {
        FaDataStores.getInstance().contactStore.deleteModel(contact, false);
        super.onBackPressed();
        overridePendingTransition(2130772065, 2130772066);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131624001);
        setFinishOnTouchOutside(false);

        final Customer customer = getIntent().getParcelableExtra("customer");
        if (savedInstanceState != null) {
            contact = savedInstanceState.getParcelable("contact");
        } else if (customer != null) {
            contact = FaDataStores.getInstance().contactStore.createContact(customer, "", "", "", "", null);
        }
        // A contact belongs to a customer: without one there is nothing to create.
        if (contact == null) {
            finish();
            return;
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.menu_new_contact);
            actionBar.setSubtitle(customer.getName());
        }
        if (toolbar != null) {
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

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
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("contact", contact);
    }

    @Override
    public void onCancel() {
        FaDataStores.getInstance().contactStore.deleteModel(contact, false);
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onContactSaved() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onContactDeleted() {
        setResult(RESULT_CANCELED);
        finish();
    }
}
