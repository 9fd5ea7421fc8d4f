/*
 * Shows a single contact for a customer as one list cell, or a not-found message when there is
 * none. The customer and contact come from the arguments. When the cell generator is created, the
 * contact is read again from the store by uuid, so the cell reflects stored data rather than the
 * parceled copy. A ContactEdit event launches ContactFormActivity.
 */
package com.ixsatra.app.ui;

import android.os.Bundle;

import com.ixsatra.app.R;
import com.ixsatra.app.data.models.Contact;
import com.ixsatra.app.data.models.Customer;
import com.ixsatra.app.intents.FAINTENT;
import com.ixsatra.app.intents.FAReceiver;
import com.ixsatra.app.ui.cells.ContactListCell;
import com.ixsatra.app.ui.cells.SimpleMessageCell;
import com.ixsatra.app.ui.foundation.FAFragment;
import com.ixsatra.app.ui.foundation.FANormalFragment;
import com.ixsatra.app.ui.foundation.cell.Cell;

import java.util.List;

import unnamed.CellBuildException;

public class ContactFragment extends FANormalFragment {

    /**
     * Packs the customer and contact under the same keys that initFromArguments reads.
     */
    public static class ContactView extends FAINTENT {
        public ContactView() {

        }

        public ContactView(Customer customer, Contact contact) {

            putExtra("customer", customer);
            putExtra("contact", contact);
        }
    }


    private Customer customer;
    private Contact contact;


    private class ContactCellGenerator extends FAFragment.CellGenerator {

        @Override
        protected int countCells() {

            // Either the contact cell or the not-found message
            return 1;
        }

        @Override
        protected void clearCells() {
        }

        @Override
        protected void resetCells() {
        }

        @Override
        protected void generateCells() throws CellBuildException {

            // A null contact covers both a missing argument and a store reload that returned null.
            if (contact == null) {
                addCell(new SimpleMessageCell(R.string.contact_not_found));
                return;
            }

            ContactListCell cell = new ContactListCell();

            cell.customer = customer;
            cell.contact = contact;

            addCell(cell);
        }
    }


    @Override
    protected void registerIntentReceivers() {

        super.registerIntentReceivers();

        registerIntent(ContactFormFragment.ContactEdit.class,
                new FAReceiver.ActivitySpawner<>(
                        this, ContactFormActivity.class));
    }

    @Override
    protected void initFromArguments(Bundle args) {

        // Without arguments both fields stay null, and the generator then shows the not-found
        // message.
        if (args == null) {
            return;
        }

        customer = args.getParcelable("customer");
        contact = args.getParcelable("contact");
    }

    @Override
    protected void populateCells(List<Cell> cells) {

        // The cells come from ContactCellGenerator instead, so this list is left empty.
        cells.clear();
    }

    @Override
    protected FAFragment.CellGenerator createCellGenerator() {

        // A contact that was never passed in is not looked up, and it stays null.
        if (contact != null) {
            // Reload the contact from the store.
            this.contact = dataStores.contactStore.get(contact.getUuid());
        }

        return new ContactCellGenerator();
    }

    @Override
    protected void saveEditors() {
    }

    @Override
    protected String getTitle() {
        // The title is fixed and does not depend on the contact's name.
        return "Contact";
    }
}
