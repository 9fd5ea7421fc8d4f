/*
 * Shows and edits one contact's name, title, phone, email and custom fields, and lets the user
 * save, cancel or delete. The contact arrives as a parcelable argument in onCreate. onViewCreated
 * binds the widgets and loads the custom fields, and onResume copies the contact's stored values
 * into the text fields every time the fragment resumes. All button clicks go through onClick:
 * confirm validates the input and then writes only the changed values to the contact store, while
 * delete checks the store and asks for confirmation first. Outcomes reach the host activity
 * through ContactEditListener, which onAttach requires the context to implement.
 */
package com.ixsatra.app.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.DialogFragment;

import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.data.models.Contact;
import com.ixsatra.app.ui.dialogs.AlertDialogFragment;
import com.ixsatra.app.ui.dialogs.ConfirmDialogFragment;
import com.ixsatra.app.utils.Entities;
import com.ixsatra.app.utils.FormHelper;
import com.ixsatra.app.utils.StringUtils;
import com.ixsatra.app.widgets.CustomFieldsTableLayout;
import com.ixsatra.app.R;

public class ContactEditFragment extends Fragment implements View.OnClickListener {

    private CustomFieldsTableLayout customFieldsLayout;
    private EditText nameEditText, titleEditText, phoneEditText, emailEditText;

    private Contact contact;

    private View rootView;
    private ContactEditListener listener;

    /**
     * The host activity implements these callbacks and picks the activity result for each outcome;
     * the fragment itself never finishes.
     */
    interface ContactEditListener {

        void onCancel();

        void onContactSaved();

        void onContactDeleted();
    }

    /**
     * Turning auto-save off keeps custom field edits pending in the layout until saveContact
     * decides to persist them with saveToStore.
     */
    private void loadCustomFields() {
        customFieldsLayout.setAutoSave(false);
        customFieldsLayout.loadData(contact, null, null, true);
    }

    /**
     * Checks the name first and then the title, and shows only the first failing message; phone
     * and email may be empty. The test is length 0, so a field holding only spaces passes.
     */
    protected boolean validateInput() {
        if (nameEditText.getText().length() == 0) {
            AlertDialogFragment.newInstance(R.array.contact_name_required)
                    .show(getFragmentManager(), "Alert");
            return false;
        } else if (titleEditText.getText().length() == 0) {
            AlertDialogFragment.newInstance(R.array.contact_title_required)
                    .show(getFragmentManager(), "Alert");
            return false;
        }
        return true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // This makes sure that the container activity implements the callbacks. If not, an
        // exception is thrown.
        try {
            // onAttach runs before any click can arrive, so the listener is set by the time the
            // buttons are usable; a host without the interface fails here rather than later.
            listener = (ContactEditListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement IContactEditListener");
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.confirm:
                // When validation fails, nothing is saved or reported; the alert from
                // validateInput is the only feedback.
                if (validateInput()) {
                    // saveContact() saves the edited contact to the store.
                    saveContact();

                    // If listener isn't null, notify it that the user has finished editing the
                    // contact's details and has pressed the confirm button.
                    if (listener != null)
                        listener.onContactSaved();
                }
                break;
            case R.id.cancel:
                // If listener isn't null, notify it that the user has canceled editing the
                // contact's details.
                if (listener != null)
                    listener.onCancel();
                break;
            // Delete does not report to the listener directly; it goes through the store check and
            // a confirm dialog, and only deleteContact notifies the listener.
            case R.id.delete:
                onDeleteClicked();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The arguments are read once here; without a bundle, contact stays null.
        final Bundle arguments = getArguments();
        if (arguments != null)
            contact = arguments.getParcelable("contact");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_contact_edit, container, false);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs after onViewCreated, so the text fields are already bound when they are filled.
        populateFields();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Binding must come before loadCustomFields, because that method uses the
        // customFieldsLayout assigned in bindViews.
        setupView();
    }

    /**
     * The listener is told only when the store reports success; on failure the fragment stays open
     * and the contact field is left as it was.
     */
    protected void deleteContact() {
        // deleteContact() deletes the current contact from the store.

        if (FaDataStores.getInstance().contactStore.delete(contact)) {
            contact = null;

            if (listener != null) {
                listener.onContactDeleted();
            }
        }
    }

    protected void onDeleteClicked() {

        // canDelete decides between the confirm dialog and an alert. Nothing is removed here;
        // removal happens only after onConfirmed calls deleteContact.
        if (FaDataStores.getInstance().contactStore.canDelete(contact)) {

            ConfirmDialogFragment f = ConfirmDialogFragment
                    .newInstance(R.array.contact_delete_confirm);
            f.setListener(confirmListener);
            f.show(getFragmentManager(), "Confirm");
        }
        else {
            AlertDialogFragment
                    .newInstance(R.array.contact_cannot_delete)
                    .show(getFragmentManager(), "Alert");
        }
    }

    /**
     * This is the confirmDialogListener that is used in onDeleteClicked()
     */
    ConfirmDialogFragment.ConfirmDialogListener confirmListener = new ConfirmDialogFragment.ConfirmDialogListener() {

        @Override
        public void onConfirmed(DialogFragment dialog) {
            deleteContact();
        }

        // Cancelling the confirmation leaves both the contact and the screen unchanged.
        @Override
        public void onCancelled(DialogFragment dialog) {

        }
    };

    /**
     * Compares each text field with the contact's current value using a null-safe equality check,
     * copies over only the fields that differ and records whether anything changed. For example,
     * if only the email was edited, changed becomes true, so both the custom fields and the
     * contact are written. If no text changed and the custom fields are not dirty, nothing is
     * written.
     */
    protected void saveContact() {
        boolean changed = false;

        String nameString = nameEditText.getText().toString();
        if (!StringUtils.equalsNullSafe(contact.getName(), nameString)) {
            changed = true;
            contact.setName(nameString);
        }

        String titleString = titleEditText.getText().toString();
        // The title field is stored in the contact's surname.
        if (!StringUtils.equalsNullSafe(contact.getSurname(), titleString)) {
            changed = true;
            contact.setSurname(titleString);
        }

        String phoneString = phoneEditText.getText().toString();
        if (!StringUtils.equalsNullSafe(contact.getTelno(), phoneString)) {
            changed = true;
            contact.setTelno(phoneString);
        }

        String emailString = emailEditText.getText().toString();
        if (!StringUtils.equalsNullSafe(contact.getEmail(), emailString)) {
            changed = true;
            contact.setEmail(emailString);
        }

        changed = customFieldsLayout.isDirty() | changed;

        if (changed) {
            // The custom fields are written before the contact itself is saved.
            customFieldsLayout.saveToStore();
            FaDataStores.getInstance().contactStore.save(contact);
        }
    }

    protected void setupView() {
        // setupView() binds all the rootView's widgets and sets the onClickListener for the
        // confirm, cancel, and delete buttons.

        bindViews();
        loadCustomFields();
    }

    /**
     * Looks up the four text fields, the custom fields table and the three buttons in rootView,
     * and it must run before populateFields or saveContact touch them.
     */
    protected void bindViews() {
        nameEditText = rootView.findViewById(R.id.contact_name);
        titleEditText = rootView.findViewById(R.id.contact_title);
        phoneEditText = rootView.findViewById(R.id.contact_phone);
        emailEditText = rootView.findViewById(R.id.contact_email);

        customFieldsLayout = rootView
                .findViewById(R.id.edit_contact_custom_fields_table);

        rootView.findViewById(R.id.confirm).setOnClickListener(this);
        rootView.findViewById(R.id.cancel).setOnClickListener(this);
        rootView.findViewById(R.id.delete).setOnClickListener(this);

        // Delete is shown when the user has the Contact delete permission or FormHelper allows
        // editing this contact; otherwise it is set to GONE, so it cannot be tapped.
        if (Entities.getInstance().hasPermission("Contact",
                Entities.Permissions.DELETE, true) || FormHelper.canEditModel(contact)) {
            rootView.findViewById(R.id.delete).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.delete).setOnClickListener(this);
        }
        else {
            rootView.findViewById(R.id.delete).setVisibility(View.GONE);
        }
    }

    /**
     * Replaces whatever the text fields hold with the contact's current values.
     */
    protected void populateFields() {
        // populateFields() populates the rootView's text fields with the details of the
        // current contact.

        nameEditText.setText(contact.getName());
        titleEditText.setText(contact.getSurname());
        phoneEditText.setText(contact.getTelno());
        emailEditText.setText(contact.getEmail());
    }

}
