/*
 * Shows one customer as two cells: an overview with counts of its locations, contacts and assets,
 * and an editable notes field whose text is written back when editors are saved. initFromArguments
 * reads the parcelled customer and builds the notes cell once. createCellGenerator then reloads
 * the customer from the store by uuid, and the generator counts and emits the cells. The notes
 * cell lives in a CellHolder registered as the auto-save container, so generation and saveEditors
 * share the same cell. A CustomerDetailsView intent carries the customer and the overview section
 * to open.
 */
package com.ixsatra.app.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;

import com.ixsatra.app.R;
import com.ixsatra.app.data.interfaces.IResultIterator;
import com.ixsatra.app.data.models.Asset;
import com.ixsatra.app.data.models.Contact;
import com.ixsatra.app.data.models.Customer;
import com.ixsatra.app.data.models.Location;
import com.ixsatra.app.intents.FAINTENT;
import com.ixsatra.app.intents.FAReceiver;
import com.ixsatra.app.ui.cells.CustomerOverviewCell;
import com.ixsatra.app.ui.cells.FormTextInputCell;
import com.ixsatra.app.ui.cells.SimpleMessageCell;
import com.ixsatra.app.ui.foundation.FAFragment;
import com.ixsatra.app.ui.foundation.FANormalFragment;
import com.ixsatra.app.ui.foundation.cell.Cell;
import com.ixsatra.app.utils.AutoSaveContainer;

import java.util.List;

import unnamed.CellBuildException;

public class CustomerDetailsFragment extends FANormalFragment{
    /**
     * Null when no customer argument was passed; every method then takes a not-found or no-op
     * path.
     */
    private Customer                 customer;
    private final CellHolder         cellHolder = new CellHolder();

    public CustomerDetailsFragment(){
        // Registering the holder in the constructor makes it the auto-save container before any
        // lifecycle callback runs.
        setAutoSaveContainer(cellHolder);
    }

    @Override
    protected void registerIntentReceivers() {
        super.registerIntentReceivers();
        // Edit requests open CustomerFormActivity for a result with request code 24, while
        // location views open SimpleMapActivity without expecting a result.
        registerIntent(CustomerFormFragment.CustomerEdit.class, new FAReceiver.ActivityForResultSpawner<>(getFaActivity(), CustomerFormActivity.class, 24));
        registerIntent(LocationsMapFragment.LocationsView.class, new FAReceiver.ActivitySpawner<>(getFaActivity(), SimpleMapActivity.class));
    }

    @Override
    protected void initFromArguments(Bundle arguments) {
        if(arguments != null)
            customer = arguments.getParcelable("customer");
        // The cell is built only while the holder is empty, so a repeated call keeps the existing
        // cell and its text instead of resetting it from the customer's notes.
        if(CellHolder.getInputCell(cellHolder) == null){
            FormTextInputCell cell = new FormTextInputCell();
            cell.text = getString(R.string.label_description);
            cell.compact = true;
            cell.maxLength = 1024;
            cell.expanded = true;
            // Without a customer the field starts empty.
            cell.setText(customer != null? customer.getNotes(): "");
            cell.inputType = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
            CellHolder.setInputCell(cellHolder, cell);
        }
    }

    @Override
    protected void populateCells(List<Cell> cells) {
        // Cells come from DetailsCellGenerator, so the list is only cleared here.
        cells.clear();
    }

    @Override
    protected FAFragment.CellGenerator createCellGenerator() {
        // Reloading by uuid makes the counts and notes reflect the stored record rather than the
        // parcelled copy.
        if(customer != null)
            customer = dataStores.customerStore.get(customer.getUuid());
        return new DetailsCellGenerator();
    }

    @Override
    protected void saveEditors() {
        if(customer == null){
            return;
        }
        // Comparing the hash before and after setNotes detects a change; if the text equals the
        // current notes, nothing is saved or broadcast.
        final int cachedHash = customer.hashCode();
        customer.setNotes(CellHolder.getInputCell(cellHolder).getText());
        if(cachedHash != customer.hashCode()) {
            if(dataStores.customerStore.save(customer)){
                // After a successful save a Populate event is broadcast so listeners can refresh.
                new FAFragment.Populate().broadcast();
                Log.i("CustomerDetailsFragment", "Customer in-place update succeeded!");
            } else{
                Log.w("CustomerDetailsFragment", "Customer in-place update failed!");
            }
        }
    }

    @Override
    protected String getTitle() {
        return getString(R.string.customer_details_title);
    }

    private class DetailsCellGenerator extends FAFragment.CellGenerator{
        /**
         * resetCells fills these counts and generateCells reads them, so resetCells must run first
         * for the overview to show current numbers.
         */
        private int locationCount;
        private int contactCount;
        private int assetCount;

        @Override
        protected void resetCells() {
            if(customer == null)
                return;
            // Each iterator is opened only to read its count and is closed right away.
            IResultIterator<Location> siteLocationIterator = dataStores.locationStore.getLocationsForCustomer(customer);
            locationCount = siteLocationIterator.getCount();
            siteLocationIterator.close();
            IResultIterator<Contact> contactIterator = dataStores.contactStore.findByCustomer(customer);
            contactCount = contactIterator.getCount();
            contactIterator.close();
            IResultIterator<Asset> assetIterator = dataStores.assetStore.queryByCustomer(customer);
            assetCount = assetIterator.getCount();
            assetIterator.close();
        }

        @Override
        protected void generateCells() throws CellBuildException {
            if(customer == null) {
                addCell(new SimpleMessageCell(R.string.customer_not_found));
                return;
            }
            CustomerOverviewCell cell              = new CustomerOverviewCell();
            cell.customer =                         customer;
            cell.contactCount =                     contactCount;
            cell.locationCount =                    locationCount;
            // The asset count goes into the cell's detailCount field.
            cell.detailCount =                      assetCount;
            addCell(cell);
            addCell(CellHolder.getInputCell(cellHolder));
        }

        @Override
        protected int countCells() {
            // Must match generateCells: one message cell without a customer, otherwise the
            // overview plus the notes cell.
            if(customer == null)
                return 1;
            return 2;
        }

        @Override
        protected void clearCells() {

        }
    }

    /**
     * Keeps the notes cell across regenerations and makes it reachable from saveEditors through
     * the auto-save container.
     */
    private static class CellHolder extends AutoSaveContainer{
        private FormTextInputCell inputCell;

        static FormTextInputCell getInputCell(CellHolder holder) {
            return holder.inputCell;
        }

        static void setInputCell(CellHolder holder, FormTextInputCell inputCell) {
            holder.inputCell = inputCell;
        }
    }

    /**
     * Intent for showing the details of a customer
     */
    @SuppressLint("ParcelCreator")
    public static class CustomerDetailsView extends FAINTENT {
        public CustomerDetailsView() {}

        public CustomerOverviewFragment.OverviewSection getCustomerSection(){
            // Maps the stored ordinal back to a section, defaulting to ordinal 0 when the extra is
            // absent; an ordinal outside the enum's range throws ArrayIndexOutOfBoundsException.
            return CustomerOverviewFragment.OverviewSection.values()[getIntExtra("customer_cell", 0)];
        }

        public Customer getCustomer(){
            return getParcelableExtra("customer");
        }

        public CustomerDetailsView(Customer customer) {
            putExtra("customer", customer);
            // Stored as an int ordinal, which getCustomerSection turns back into an enum value.
            putExtra("customer_cell", CustomerOverviewFragment.OverviewSection.DETAILS.ordinal());
        }
    }
}
