/*
 * Drives a cell-based form that either creates a new contact for a customer or edits an existing
 * one, chosen in initFromArguments by whether a "contact" argument is present. The form is one
 * FormContactDetailsInputCell kept in an auto-save container, and the receivers registered here
 * handle its save and delete broadcasts. Save validates the cell, writes through the contact store
 * and broadcasts ContactCreated or ContactEdited. Delete checks permission and store rules and
 * shows a confirmation popup with request code 35; onActivityResult then performs the delete and
 * queues ContactDeleted.
 */
package com.ixsatra.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ixsatra.app.R;
import com.ixsatra.app.data.models.Contact;
import com.ixsatra.app.data.models.Customer;
import com.ixsatra.app.intents.FAINTENT;
import com.ixsatra.app.intents.FAReceiver;
import com.ixsatra.app.ui.cells.FormContactDetailsInputCell;
import com.ixsatra.app.ui.foundation.FANormalFragment;
import com.ixsatra.app.ui.foundation.cell.Cell;
import com.ixsatra.app.utils.AutoSaveContainer;
import com.ixsatra.app.utils.Entities;
import com.ixsatra.app.utils.FormHelper;
import com.ixsatra.app.utils.Popup;

import java.util.List;

import org.json.JSONArray;

public class ContactFormFragment extends FANormalFragment {

    /**
     * Set once in initFromArguments; save, delete and getTitle all branch on it.
     */
    private enum ContactFormMode { NEW_CONTACT, EDIT_CONTACT }

    /**
     * These typed events are intents; the ones carrying a contact put it under the "contact"
     * extra, which is the key the receiving fragments read.
     */
    public static class ContactNew extends FAINTENT {
    }

    public static class ContactEdit extends FAINTENT {
        public ContactEdit() {
        }

        public ContactEdit(Contact contact) {
            putExtra("contact", contact);
        }
    }

    public static class ContactCreated extends FAINTENT {
        public ContactCreated() {
        }

        public ContactCreated(Contact contact) {
            putExtra("contact", contact);
        }
    }

    public static class ContactEdited extends FAINTENT {
        public ContactEdited() {
        }

        public ContactEdited(Contact contact) {
            putExtra("contact", contact);
        }
    }

    public static class ContactFormCanceled extends FAINTENT {
    }

    public static class ContactDeleted extends FAINTENT {
    }

    /**
     * Holds the single input cell; the cell is created once in initFromArguments and reused on
     * later calls.
     */
    private static class ContactDetailsContainer extends AutoSaveContainer {
        private FormContactDetailsInputCell cell;
    }


    private Contact contact;
    private Customer customer;
    private final ContactDetailsContainer detailsContainer;

    private ContactFormMode mode;


    /**
     * The container is registered with the base class at construction, before any lifecycle
     * callback can run.
     */
    public ContactFormFragment() {

        super();

        detailsContainer = new ContactDetailsContainer();
        setAutoSaveContainer(detailsContainer);
    }

    /**
     * Refuses in NEW_CONTACT mode, where there is no stored contact to remove; after a successful
     * store delete the contact field is cleared, so it is null afterwards.
     */
    private boolean deleteContact() {

        if (mode != ContactFormMode.EDIT_CONTACT) {
            return false;
        }

        if (dataStores.contactStore.delete(contact)) {
            contact = null;
            return true;
        }

        return false;
    }

    /**
     * In NEW_CONTACT mode the store builds the contact, and success means a non-null result. In
     * EDIT_CONTACT mode all four fields are overwritten without comparison, and success is
     * whatever save returns. customFieldsData is used only on the create path.
     */
    private boolean saveContact(String name, String surname, String email,
                                String telephone, JSONArray customFieldsData) {

        if (mode == ContactFormMode.NEW_CONTACT) {
            contact = dataStores.contactStore.createContact(customer, name,
                    surname, email, telephone, customFieldsData);
            return contact != null;
        }

        contact.setName(name);
        contact.setSurname(surname);
        contact.setEmail(email);
        contact.setTelno(telephone);

        return dataStores.contactStore.save(contact);
    }


    @Override
    protected void saveEditors() {
    }

    @Override
    protected void registerIntentReceivers() {

        super.registerIntentReceivers();

        registerIntent(FormContactDetailsInputCell.ContactDetailsSave.class,
                new FAReceiver<FormContactDetailsInputCell.ContactDetailsSave>() {
                    @Override
                    public void deliver(FormContactDetailsInputCell.ContactDetailsSave contactDetailsSave) {

                        // An invalid cell stops the save before anything is written.
                        if (!detailsContainer.cell.validate(getFaActivity())) {
                            return;
                        }

                        boolean success = saveContact(detailsContainer.cell.getName(),
                                detailsContainer.cell.getPhone(), detailsContainer.cell.getNotes(),
                                detailsContainer.cell.getEmail(), null);

                        // On failure only the popup appears and no outcome event is sent, so the
                        // host activity stays open.
                        if (!success) {
                            new Popup(R.array.contact_save_failed).broadcast();
                            return;
                        }

                        // mode still holds the value set at init, so a contact created just now
                        // reports ContactCreated.
                        if (mode == ContactFormMode.NEW_CONTACT) {
                            new ContactCreated(contact).broadcast();
                        } else {
                            new ContactEdited(contact).broadcast();
                        }
                    }
                });

        registerIntent(FormContactDetailsInputCell.ContactDetailsDelete.class,
                new FAReceiver<FormContactDetailsInputCell.ContactDetailsDelete>() {
                    @Override
                    public void deliver(FormContactDetailsInputCell.ContactDetailsDelete contactDetailsDelete) {

                        // Checked in order: without delete permission and without edit rights the
                        // sync_pending popup appears; if the store refuses deletion, cannot_delete
                        // appears; otherwise the confirm popup opens with request code 35, which
                        // onActivityResult matches.
                        if (!Entities.getInstance().hasPermission("Contact",
                                Entities.Permissions.DELETE, true) && !FormHelper.canEditModel(contact)) {
                            new Popup(R.array.sync_pending).broadcast();
                        } else if (!dataStores.contactStore.canDelete(contact)) {
                            new Popup(R.array.contact_cannot_delete).broadcast();
                        } else {
                            new Popup(R.array.contact_delete_confirm)
                                    .showPopupFromFragment(ContactFormFragment.this, 35);
                        }
                    }
                });
    }

    @Override
    protected void initFromArguments(Bundle args) {

        customer = args.getParcelable("customer");
        contact = args.getParcelable("contact");

        // A present contact means edit mode; the customer is used only on the create path.
        if (contact != null) {
            mode = ContactFormMode.EDIT_CONTACT;
        } else {
            mode = ContactFormMode.NEW_CONTACT;
        }

        // The cell is built only once, so a repeat call keeps the existing cell and whatever it
        // holds.
        if (detailsContainer.cell == null) {
            detailsContainer.cell = new FormContactDetailsInputCell(contact);
        }
    }

    @Override
    protected void populateCells(List<Cell> cells) {

        // The list is cleared first so the form always holds exactly the one details cell.
        cells.clear();

        cells.add(detailsContainer.cell);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Any non-OK result goes to the base class without being handled here.
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        switch (requestCode) {

            // Answer to the delete confirmation popup
            case 35:
                // Only an explicit positive answer deletes; a missing extra counts as a negative
                // answer.
                if (!data.getBooleanExtra("alert_positive_action", false)) {
                    return;
                }
                if (deleteContact()) {
                    // ContactDeleted carries no contact, because deleteContact has already cleared
                    // the field.
                    queueIntent(new ContactDeleted());
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    protected String getTitle() {

        // In edit mode contact can be null after a delete, so "Contact" serves as the fallback
        // title.
        if (mode == ContactFormMode.EDIT_CONTACT) {
            return (contact == null) ? "Contact" : contact.getName();
        } else {
            return getString(R.string.contact_new_title);
        }
    }
}
