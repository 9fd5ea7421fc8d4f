package com.ixsatra.app.ui;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.data.models.Contact;
import com.ixsatra.app.data.models.Customer;

import com.ixsatra.app.R;

/**
 * New contact of the customer passed under "customer": a blank contact of that customer is made
 * and edited as ContactEditActivity edits one. Cancel or back removes it again; save returns RESULT_OK.
 */
public class ContactNewActivity extends ContactEditActivity {

    @Override
    public void onBackPressed() {
        FaDataStores.getInstance().contactStore.deleteModel(contact, false);
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        final Customer customer = getIntent().getParcelableExtra("customer");
        Contact draft = null;
        if (savedInstanceState != null) {
            draft = savedInstanceState.getParcelable("contact");
        } else if (customer != null) {
            draft = FaDataStores.getInstance().contactStore.createContact(customer, "", "", "", "", null);
        }
        // ContactEditActivity edits the contact under "contact"; without one (no customer) it finishes.
        getIntent().putExtra("contact", draft);
        super.onCreate(savedInstanceState);
        if (contact == null) {
            return;
        }
        setFinishOnTouchOutside(false);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.menu_new_contact);
            actionBar.setSubtitle(customer.getName());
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
        super.onCancel();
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
