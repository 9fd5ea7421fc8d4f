/*
 * Shows a customer's overview as a list of cells: a details cell plus cells for the customer's
 * locations, contacts and assets with their counts, or a single notice cell when there is no
 * customer. The arguments give the customer and an optional section index; index 0 means viewer
 * mode, and any other section means actor mode with that cell marked as selected. The mode decides
 * which events are listened to: a viewer swaps in a newly selected or created customer, while an
 * actor moves the selection when a section's view event arrives. The inner generator reloads the
 * customer and its counts before each build.
 */
package com.ixsatra.app.ui;

import android.os.Bundle;

import com.ixsatra.app.R;
import com.ixsatra.app.data.interfaces.IResultIterator;
import com.ixsatra.app.data.models.Asset;
import com.ixsatra.app.data.models.Contact;
import com.ixsatra.app.data.models.Customer;
import com.ixsatra.app.data.models.Location;
import com.ixsatra.app.intents.FAReceiver;
import com.ixsatra.app.ui.cells.CustomerOverviewAssetsCell;
import com.ixsatra.app.ui.cells.CustomerOverviewContactsCell;
import com.ixsatra.app.ui.cells.CustomerOverviewDetailsCell;
import com.ixsatra.app.ui.cells.CustomerOverviewLocationsCell;
import com.ixsatra.app.ui.cells.SimpleMessageCell;
import com.ixsatra.app.ui.foundation.FAFragment;
import com.ixsatra.app.ui.foundation.FANormalFragment;
import com.ixsatra.app.ui.foundation.cell.Cell;

import java.util.List;

import unnamed.CellBuildException;

public class CustomerOverviewFragment extends FANormalFragment {

    enum ViewMode {
        VIEWER,
        ACTOR
    }

    /**
     * Order matters: the ordinal is stored in the arguments and getStartPosition subtracts 1 from
     * it, so DETAILS through ASSETS map to cell positions 0 to 3.
     */
    enum OverviewSection {
        NONE,
        DETAILS,
        LOCATIONS,
        CONTACTS,
        ASSETS,
    }

    /**
     * Section whose cell is drawn as selected; NONE selects no cell.
     */
    private OverviewSection cellSection;
    private ViewMode viewMode;
    private Customer customer;

    @Override
    protected void initFromArguments(Bundle args) {
        customer = args.getParcelable("customer");
        // A missing key gives 0, that is NONE and viewer mode; a saved value of 2 gives LOCATIONS
        // and actor mode.
        cellSection = OverviewSection.values()[args.getInt(
                "customer_cell", 0)];
        if (cellSection == null) {
            cellSection = OverviewSection.NONE;
        }
        viewMode = cellSection == OverviewSection.NONE ? ViewMode.VIEWER : ViewMode.ACTOR;

        // The section is passed on as pending data; getStartPosition expects its saved data to be
        // an OverviewSection.
        setPendingData(cellSection);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Save customer cell
        getArgs().putInt("customer_cell", cellSection.ordinal());

        super.onSaveInstanceState(outState);
    }

    @Override
    protected String getTitle() {
        // Fallback title when no customer was passed or the generator's reload found none.
        if (customer == null) {
            return "Customer";
        }
        return customer.getName();
    }

    @Override
    protected void populateCells(List<Cell> cells) {
        // Cells generation is made by the CellGenerator object, so the fragment doesn't need to
        // do anything here.
        cells.clear();
    }

    @Override
    protected void registerIntentReceivers() {
        super.registerIntentReceivers();

        // Actor
        if (viewMode == ViewMode.ACTOR) {
            registerIntent(CustomerDetailsFragment.CustomerDetailsView.class,
                    new FAReceiver<CustomerDetailsFragment.CustomerDetailsView>() {
                        @Override
                        public void deliver(CustomerDetailsFragment.CustomerDetailsView data) {
                            // Section events only move the selection; the customer stays the same
                            // and the rebuild redraws which cell is selected.
                            cellSection = data.getCustomerSection();
                            refreshCells();
                        }
                    });

            registerIntent(CustomerLocationsFragment.CustomerLocationsView.class,
                    new FAReceiver<CustomerLocationsFragment.CustomerLocationsView>() {
                        @Override
                        public void deliver(CustomerLocationsFragment.CustomerLocationsView data) {
                            cellSection = data.getSection();
                            refreshCells();
                        }
                    });

            registerIntent(CustomerContactsFragment.CustomerContactsView.class,
                    new FAReceiver<CustomerContactsFragment.CustomerContactsView>() {
                        @Override
                        public void deliver(CustomerContactsFragment.CustomerContactsView data) {
                            cellSection = data.getCustomerCell();
                            refreshCells();
                        }
                    });

            registerIntent(CustomerAssetsFragment.CustomerAssetsView.class,
                    new FAReceiver<CustomerAssetsFragment.CustomerAssetsView>() {
                        @Override
                        public void deliver(CustomerAssetsFragment.CustomerAssetsView data) {
                            cellSection = data.getCustomerCell();
                            refreshCells();
                        }
                    });
        }
        // Simple viewer
        else {
            registerIntent(CustomersFragment.CustomerSelected.class,
                    new FAReceiver<CustomersFragment.CustomerSelected>() {
                        @Override
                        public void deliver(CustomersFragment.CustomerSelected data) {
                            // Replaces the shown customer and rebuilds, which reloads it and its
                            // counts in resetCells.
                            customer = data.getCustomer();
                            refreshCells();
                        }
                    });

            registerIntent(CustomerFormFragment.CustomerCreated.class,
                    new FAReceiver<CustomerFormFragment.CustomerCreated>() {
                        @Override
                        public void deliver(CustomerFormFragment.CustomerCreated data) {
                            customer = data.getCustomer();
                            refreshCells();
                        }
                    });
        }
    }

    @Override
    protected FAFragment.CellGenerator createCellGenerator() {
        return new CustomerOverviewCellGenerator();
    }

    @Override
    protected void saveEditors() {

    }

    /**
     * Rebuild steps driven by the base generator; resetCells caches the three counts that
     * generateCells then writes into the cells, so they reflect the store at that rebuild.
     */
    private class CustomerOverviewCellGenerator extends FAFragment.CellGenerator {

        private int locationCount;
        private int contactCount;
        private int assetCount;

        @Override
        protected void resetCells() {
            // Ensure customer data are up to date
            if (customer != null) {
                // Re-reads the customer by uuid; if the store no longer has it, customer becomes
                // null and the notice cell is shown.
                customer = dataStores.customerStore.get(customer.getUuid());
            }
            if (customer == null) {
                return;
            }

            // Count locations
            IResultIterator<Location> locationsIt = dataStores.locationStore.getLocationsForCustomer(customer);
            locationCount = locationsIt.getCount();
            // Each iterator is closed right after its count is read; only the count is kept.
            locationsIt.close();

            // Count contacts
            IResultIterator<Contact> contactsIt = dataStores.contactStore.findByCustomer(customer);
            contactCount = contactsIt.getCount();
            contactsIt.close();

            // Count assets
            IResultIterator<Asset> assetsIt = dataStores.assetStore.queryByCustomer(customer);
            assetCount = assetsIt.getCount();
            assetsIt.close();
        }

        @Override
        protected void clearCells() {
        }

        @Override
        protected int countCells() {
            // Without a customer the fragment displays only a notice cell
            if (customer == null) {
                // Must agree with generateCells: one notice cell, or the four section cells.
                return 1;
            }
            // Display other cells (details + associated models)
            return 4;
        }

        @Override
        protected int getStartPosition(Object savedData) {
            // The fragment display only one notice cell
            if (customer == null) {
                // No section cell exists without a customer, so no position is given.
                return -1;
            }
            // Display other cells (details + associated models)
            // Return 0 to replace detail cell, 1 to associated models...
            return ((OverviewSection) savedData).ordinal() - 1;
        }

        @Override
        protected void generateCells() throws CellBuildException {
            // No customer selected: display a notice cell
            if (customer == null) {
                addCell(new SimpleMessageCell(R.string.customer_not_found));
                return;
            }

            // Details cell
            CustomerOverviewDetailsCell detailsCell = new CustomerOverviewDetailsCell();
            detailsCell.customer = customer;
            // A cell is selected only when its section equals cellSection, so at most one is
            // selected, and none in viewer mode with NONE.
            detailsCell.selected = cellSection == OverviewSection.DETAILS;
            addCell(detailsCell);

            // Locations cell
            CustomerOverviewLocationsCell locationsCell = new CustomerOverviewLocationsCell();
            locationsCell.customer = customer;
            locationsCell.locationCount = locationCount;
            locationsCell.selected = cellSection == OverviewSection.LOCATIONS;
            addCell(locationsCell);

            // Contacts cell
            CustomerOverviewContactsCell contactsCell = new CustomerOverviewContactsCell();
            contactsCell.customer = customer;
            contactsCell.contactCount = contactCount;
            contactsCell.selected = cellSection == OverviewSection.CONTACTS;
            addCell(contactsCell);

            // Assets cell
            CustomerOverviewAssetsCell assetsCell = new CustomerOverviewAssetsCell();
            assetsCell.customer = customer;
            assetsCell.assetCount = assetCount;
            assetsCell.selected = cellSection == OverviewSection.ASSETS;
            addCell(assetsCell);
        }
    }
}
