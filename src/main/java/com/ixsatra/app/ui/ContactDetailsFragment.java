/*
 * Shows a contact's name, phone, email and custom fields, with call and edit actions. onCreate
 * reads the contact from the fragment arguments under "contact", and onCreateView inflates the
 * layout and wires the buttons. Each onResume reloads the contact from the contact store by uuid,
 * so edits show up on screen. Edit opens ContactEditActivity with request code 1. Its result codes
 * 96 and 95 are passed to the host as onModelReloaded and onModelCleared when the host implements
 * OnModelChangeListener.
 */
package com.ixsatra.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixsatra.app.R;
import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.data.models.Contact;
import com.ixsatra.app.listeners.OnModelChangeListener;
import com.ixsatra.app.utils.ActivityHelper;
import com.ixsatra.app.utils.Entities;
import com.ixsatra.app.utils.FormHelper;
import com.ixsatra.app.utils.StringUtils;
import com.ixsatra.app.widgets.CustomFieldsTableLayoutLegacy;

public class ContactDetailsFragment extends Fragment {
    private View callButton;
    private Contact contact;
    private View editButton;
    private TextView emailText;
    private TextView nameText;
    private View rootView;
    private CustomFieldsTableLayoutLegacy customFieldsTable;
    private TextView phoneText;

    /**
     * Reads the field at click time, so it dials the phone of the most recently reloaded contact.
     */
    private View.OnClickListener onCallClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String phone = contact.getTelno();
            ActivityHelper.dialNumber(getActivity(), phone);
        }
    };

    private View.OnClickListener onEditClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Hands the current contact to the editor; the result comes back through
            // onActivityResult with request code 1.
            Intent intent = new Intent(getActivity(), ContactEditActivity.class);
            intent.putExtra("contact", contact);
            startActivityForResult(intent, 1);
        }
    };

    private void setupCallButton() {
        // Set once, from the contact given at creation; refreshContact does not update it.
        callButton.setEnabled(!StringUtils.isBlank(contact.getTelno()));
        callButton.setOnClickListener(onCallClickListener);
    }

    private void populateCustomFields() {
        customFieldsTable.load(contact, null, null, false);
    }

    private void setupEditButton() {
        // The button is hidden only when both checks fail. A writable model without update
        // permission, or update permission on a read-only model, still shows it.
        if (!Entities.getInstance().hasPermission("Contact", Entities.Permissions.UPDATE, true) && !FormHelper.isModelWritable(this.contact)) {
            this.editButton.setVisibility(View.GONE);
        } else {
            this.editButton.setVisibility(View.VISIBLE);
        }
        this.editButton.setOnClickListener(this.onEditClickListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Any other result for request 1, such as a cancel, is ignored and is not passed on to
        // super.
        if (requestCode == 1) {
            if (resultCode == 96) {
                if (getActivity() instanceof OnModelChangeListener) {
                    ((OnModelChangeListener) getActivity()).onModelReloaded();
                }
            } else if (resultCode == 95 && getActivity() instanceof OnModelChangeListener) {
                ((OnModelChangeListener) getActivity()).onModelCleared();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Bundle bundleExtras = getArguments();
        if (bundleExtras != null) {
            this.contact = bundleExtras.getParcelable("contact");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        this.rootView = inflater.inflate(R.layout.fragment_contact_details, viewGroup, false);
        setupViews();
        return this.rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshContact();
    }

    protected void setupViews() {
        findViews();
        setupCallButton();
        setupEditButton();
    }

    protected void findViews() {
        nameText = rootView.findViewById(R.id.contactNameDetailsText);
        phoneText = rootView.findViewById(R.id.contactPhoneDetailsTxt);
        emailText = rootView.findViewById(R.id.contactEmailDetailsText);
        callButton = rootView.findViewById(R.id.contactCallDetailsBtn);
        editButton = rootView.findViewById(R.id.editBtn);
        customFieldsTable = rootView.findViewById(R.id.customFieldsTable);
    }

    protected void refreshContact() {
        // The reloaded copy replaces the field only when the store still has the contact.
        Contact reloaded = FaDataStores.getInstance().contactStore.get(this.contact.getUuid());

        // If the store has no contact for that uuid, the views keep whatever they showed before,
        // which on the first resume is the layout's defaults.
        if (reloaded == null) return;
        contact = reloaded;

        nameText.setText(contact.getFullName());
        phoneText.setText(contact.getTelno());
        emailText.setText(contact.getEmail());

        populateCustomFields();
    }
}
