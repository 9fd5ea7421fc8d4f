/*
 * Runs a form that creates a new customer or edits an existing one. The mode depends on whether
 * the arguments carry a "customer" parcelable. initFromArguments builds the details cell, plus a
 * description cell for new customers only, and keeps both in an InputContainer that the
 * constructor registers as the auto-save container. A CustomerDetailsSave intent validates the
 * input, saves through the customer store, adds a first location for new customers, and then
 * broadcasts CustomerCreated or CustomerEdited. A CustomerDetailsDelete intent opens a
 * confirmation popup with request code 35, and onActivityResult matches that code to delete the
 * customer and queue CustomerDeleted.
 */
package com.ixsatra.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;

import com.ixsatra.app.R;
import com.ixsatra.app.data.models.Customer;
import com.ixsatra.app.data.models.Location;
import com.ixsatra.app.intents.FAINTENT;
import com.ixsatra.app.intents.FAReceiver;
import com.ixsatra.app.ui.cells.FormCustomerDetailsInputCell;
import com.ixsatra.app.ui.cells.FormTextInputCell;
import com.ixsatra.app.ui.foundation.FANormalFragment;
import com.ixsatra.app.ui.foundation.cell.Cell;
import com.ixsatra.app.utils.AutoSaveContainer;
import com.ixsatra.app.utils.Popup;

import java.util.List;

import org.json.JSONArray;

public class CustomerFormFragment extends FANormalFragment {
    private static final String TAG = CustomerFormFragment.class.getName();

    /**
     * Set once in initFromArguments: NEW_CUSTOMER when no customer was passed, otherwise
     * EDIT_CUSTOMER.
     */
    private enum Mode {
        NEW_CUSTOMER,
        EDIT_CUSTOMER
    }

    public static class CustomerFormCanceled extends FAINTENT {

    }

    /**
     * Carries the saved customer under the "customer" extra, which getCustomer reads back with the
     * same key.
     */
    public static class CustomerCreated extends FAINTENT {

        public CustomerCreated() {
        }

        public CustomerCreated(Customer customer) {
            putExtra("customer", customer);
        }

        public Customer getCustomer() {
            return getParcelableExtra("customer");
        }
    }

    /**
     * Uses the same "customer" extra key as CustomerCreated.
     */
    public static class CustomerEdited extends FAINTENT {

        public CustomerEdited() {
        }

        public CustomerEdited(Customer customer) {
            putExtra("customer", customer);
        }
    }

    public static class CustomerDeleted extends FAINTENT {

    }

    public static class CustomerEdit extends FAINTENT {
        public CustomerEdit() {
        }

        public CustomerEdit(Customer customer) {
            putExtra("customer", customer);
        }
    }

    /**
     * Null in new mode until a save succeeds, then replaced by the stored instance; deleteCustomer
     * clears it again.
     */
    private Customer customer;
    private Mode mode;

    /**
     * Holds the form cells so the auto-save container registered in the constructor and the save
     * handler work on the same cell instances.
     */
    private final InputContainer inputs = new InputContainer();

    public CustomerFormFragment() {
        setAutoSaveContainer(inputs);
    }

    @Override
    protected void registerIntentReceivers() {
        super.registerIntentReceivers();

        registerIntent(FormCustomerDetailsInputCell.CustomerDetailsSave.class,
                new FAReceiver<FormCustomerDetailsInputCell.CustomerDetailsSave>() {
                    @Override
                    public void deliver(FormCustomerDetailsInputCell.CustomerDetailsSave intent) {
                        // Invalid input stops here, so nothing is written to the store.
                        if (!inputs.getDetailsCell().validate(getFaActivity())) {
                            return;
                        }

                        // The name is read once and used for both the uniqueness check and the
                        // save.
                        String name = inputs.getDetailsCell().getName();

                        // Check that customers are unique by name
                        if (mode == Mode.NEW_CUSTOMER && dataStores.customerStore.existsByColumn("name", name)) {
                            // This check runs only when creating; edits never query the store for
                            // duplicate names.
                            new Popup(R.array.customer_name_not_unique).broadcast();
                            return;
                        }

                        // Notes come from the description cell, which exists only in new mode, and
                        // editNotes is true only then, so an edit leaves existing notes untouched;
                        // taxable and onHold are passed as false and custom fields as null.
                        Customer theSavedCustomer =
                                CustomerFormFragment.this.saveCustomer(
                                        name,
                                        inputs.getDetailsCell().getAddress(),
                                        inputs.getDetailsCell().getZipCode(),
                                        inputs.getDetailsCell().getState(),
                                        inputs.getTextCell() == null ? null : inputs.getTextCell().getText(),
                                        inputs.getTextCell() != null,
                                        false,
                                        false,
                                        null);


                        // Null means the store's create or save failed; no location is created and
                        // nothing is broadcast.
                        if (theSavedCustomer == null) {
                            new Popup(R.array.customer_save_failed).broadcast();
                            return;
                        }

                        // Once we created a new customer, we create and save
                        // its first location.
                        if(mode == Mode.NEW_CUSTOMER) {
                            // Runs only after the customer has been stored, because the location
                            // is linked to the returned instance.
                            Location master_location = CustomerFormFragment.this.createLocation(
                                    theSavedCustomer,
                                    // city
                                    inputs.getDetailsCell().getCity(),
                                    inputs.getDetailsCell().getPhone(),
                                    // location name
                                    inputs.getDetailsCell().getLastName(),
                                    // email
                                    inputs.getDetailsCell().getEmail(),
                                    inputs.getDetailsCell().getFirstName(),
                                    // notes
                                    inputs.getDetailsCell().getNotes(),
                                    null, // lat
                                    null, // lng
                                    false,
                                    null);

                            if(master_location == null) {
                                // A missing first location is only logged; the customer still
                                // counts as created and CustomerCreated is still broadcast.
                                Log.w(TAG, getString(R.string.customer_no_master_location));
                            }
                        }

                        // Set before broadcasting so that getTitle and a later delete use the
                        // stored instance.
                        CustomerFormFragment.this.customer = theSavedCustomer;
                        if (mode == Mode.NEW_CUSTOMER) {
                            new CustomerCreated(customer).broadcast();
                        } else {
                            new CustomerEdited(customer).broadcast();
                        }
                    }
                });
        registerIntent(FormCustomerDetailsInputCell.CustomerDetailsDelete.class, new FAReceiver<FormCustomerDetailsInputCell.CustomerDetailsDelete>() {
            @Override
            public void deliver(FormCustomerDetailsInputCell.CustomerDetailsDelete intent) {
                // Customers the store reports as not deletable get an error popup; otherwise the
                // confirmation uses request code 35, which onActivityResult checks for.
                if (!dataStores.customerStore.isDeletable(customer)) {
                    new Popup(R.array.customer_cannot_delete).broadcast();
                } else {
                    new Popup(R.array.customer_delete_confirm).showPopupFromFragment(CustomerFormFragment.this, 35);
                }
            }
        });
    }


    @Override
    protected void initFromArguments(Bundle arguments) {
        // The arguments bundle must be non-null here; if the "customer" key is absent, the form is
        // in new mode.
        customer = arguments.getParcelable("customer");
        if (customer == null) {
            mode = Mode.NEW_CUSTOMER;
        } else {
            mode = Mode.EDIT_CUSTOMER;
        }

        // Cells that are already present are kept rather than rebuilt, so their entered state
        // survives another call.
        if (inputs.getDetailsCell() == null) {
            inputs.setDetailsCell(new FormCustomerDetailsInputCell(customer));
        }
        // The description cell allows empty text (minLength 0), caps input at 1024 characters and
        // turns off keyboard suggestions.
        if (mode == Mode.NEW_CUSTOMER && inputs.getTextCell() == null) {
            FormTextInputCell newTextCell = new FormTextInputCell();
            newTextCell.title = getString(R.string.label_description);
            newTextCell.expanded = true;
            newTextCell.maxLength = 1024;
            newTextCell.minLength = 0;
            newTextCell.inputType = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
            inputs.setTextCell(newTextCell);
        }
    }

    /**
     * Nothing to flush here; values are read from the cells only when the save intent arrives.
     */
    @Override
    protected void saveEditors() {
    }

    @Override
    protected void populateCells(List<Cell> result) {
        // The list is cleared first so repeated calls don't duplicate cells; edit mode shows only
        // the details cell.
        result.clear();
        result.add(inputs.getDetailsCell());

        if (mode == Mode.NEW_CUSTOMER) {
            result.add(inputs.getTextCell());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Canceled or failed results are passed to the base class unchanged.
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        switch (requestCode) {
            case 35:
                // Deletion needs the popup's positive-action flag; with RESULT_OK the data intent
                // is expected to be non-null.
                if (data.getBooleanExtra("alert_positive_action", false)) {
                    if (deleteCustomer()) {
                        queueIntent(new CustomerDeleted());
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    private boolean deleteCustomer() {
        // Only edit mode deletes. In new mode this returns false, so CustomerDeleted is never
        // queued for an unsaved customer.
        if (mode == Mode.EDIT_CUSTOMER && dataStores.customerStore.delete(customer)) {
            this.customer = null;
            return true;
        }
        return false;
    }

    /**
     * In new mode the store builds and returns a new customer. In edit mode the held customer is
     * changed in place and saved, and the same instance is returned on success or null on failure.
     */
    private Customer saveCustomer(String name, String email, String telno, String website, String notes, boolean editNotes, boolean taxable, boolean onHold, JSONArray customFields) {
        if (mode == Mode.NEW_CUSTOMER) {
            return dataStores.customerStore.createCustomer(
                    name,
                    email,
                    telno,
                    website,
                    notes,
                    taxable,
                    onHold,
                    customFields
            );
        } else {
            customer.setName(name);
            customer.setEmail(email);
            customer.setTelno(telno);
            customer.setWebsite(website);
            if (editNotes) {
                customer.setNotes(notes);
            }
            customer.setTaxable(taxable);
            return dataStores.customerStore.save(customer) ? customer : null;
        }
    }

    /**
     * Returns the store's result directly, so a null from the store reaches the caller's warning
     * log.
     */
    private Location createLocation(Customer customer, String city, String phone,
                                    String name, String email, String address,
                                    String description,
                                    Double latitude, Double longitude,
                                    boolean is_headquarter,
                                    JSONArray attachments) {
        // The store takes name, street, locality, region, country and postcode; a location holds no
        // phone, e-mail or description.
        return dataStores.locationStore.createLocation(customer, name, address, city, "", "", "", 0, latitude, longitude, is_headquarter, attachments);
    }

    /**
     * New mode shows the fixed new-customer title. Edit mode shows the customer's name, or
     * "Customer" once deletion has cleared the field.
     */
    @Override
    protected String getTitle() {
        if (mode == Mode.NEW_CUSTOMER) {
            return getString(R.string.customer_new_title);
        }
        if (customer == null) {
            return "Customer";
        }
        return customer.getName();
    }

    /**
     * Plain holder of the two form cells. Both are null until initFromArguments runs, and the text
     * cell stays null in edit mode, which the save handler checks before reading it.
     */
    private static class InputContainer extends AutoSaveContainer {
        private FormCustomerDetailsInputCell detailsCell;
        private FormTextInputCell textCell;

        public FormCustomerDetailsInputCell getDetailsCell() {
            return detailsCell;
        }

        public FormTextInputCell getTextCell() {
            return textCell;
        }

        public void setDetailsCell(FormCustomerDetailsInputCell detailsCell) {
            this.detailsCell = detailsCell;
        }

        public void setTextCell(FormTextInputCell textCell) {
            this.textCell = textCell;
        }
    }
}
