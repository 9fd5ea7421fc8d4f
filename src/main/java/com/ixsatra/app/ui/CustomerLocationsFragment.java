/*
 * Lists and searches the locations of one customer. initFromArguments reads the customer, and
 * createCellGenerator reloads it from the store by UUID before returning a LocationCells
 * generator. The generator's resetCells runs either a search or a full query and records the
 * count; generateCells emits a tip header, then one cell per location, and closes the iterator.
 * Receivers start the location form and map activities, check the create permission for new
 * locations, and pass history requests on. The fragment registers with the EventBus in onResume
 * and unregisters in onDestroy, turning history sync messages into a jobs screen or an error
 * dialog.
 */
package com.ixsatra.app.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;

import com.ixsatra.app.R;
import com.ixsatra.app.FAConstants;
import com.ixsatra.app.data.interfaces.IResultIterator;
import com.ixsatra.app.data.models.Customer;
import com.ixsatra.app.data.models.Location;
import com.ixsatra.app.intents.FAINTENT;
import com.ixsatra.app.intents.FAReceiver;
import com.ixsatra.app.services.SyncService;
import com.ixsatra.app.ui.cells.DisabledContentCell;
import com.ixsatra.app.ui.cells.LocationListCell;
import com.ixsatra.app.ui.cells.SimpleMessageCell;
import com.ixsatra.app.ui.cells.TipCell;
import com.ixsatra.app.ui.foundation.FAFragment;
import com.ixsatra.app.ui.foundation.FAMenuItem;
import com.ixsatra.app.ui.foundation.FASearchListFragment;
import com.ixsatra.app.ui.foundation.cell.Cell;
import com.ixsatra.app.utils.Entities;
import com.ixsatra.app.utils.Popup;
import com.ixsatra.app.utils.StringUtils;
import com.ixsatra.app.utils.SystemUtils;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import unnamed.CellBuildException;

public class CustomerLocationsFragment extends FASearchListFragment {
    /**
     * Null when no arguments were given or the store no longer has the customer; the generator
     * then shows a single not-found message.
     */
    private Customer customer;

    @Override
    protected void initFromArguments(Bundle args) {
        if (args != null) {
            customer = args.getParcelable("customer");
        }
    }

    @Override
    protected void registerIntentReceivers() {
        super.registerIntentReceivers();

        registerMenuItem(
                FAMenuItem.NEW_LOCATION,
                new FAReceiver<FAMenuItem.MenuActionLocationNew>() {
                    @Override
                    public void deliver(FAMenuItem.MenuActionLocationNew intent) {
                        // The create permission is checked at the moment the menu action fires,
                        // not when the menu is built.
                        if (Entities.getInstance().hasPermission("Location", Entities.Permissions.CREATE, true)) {
                            new LocationFormFragment.LocationNew(customer).broadcast();
                        } else {
                            new Popup(R.array.required_permissions).broadcast();
                        }
                    }
                }
        );

        // New locations start the form for a result with request code 13, while the map view and
        // edits start their activities without waiting for a result.
        registerIntent(LocationsMapFragment.SingleLocationView.class, new FAReceiver.ActivitySpawner<LocationsMapFragment.SingleLocationView>(getFaActivity(), SimpleMapActivity.class));
        registerIntent(LocationFormFragment.LocationNew.class, new FAReceiver.ActivityForResultSpawner<LocationFormFragment.LocationNew>(this, LocationFormActivity.class, 13));
        registerIntent(LocationFormFragment.LocationEdit.class, new FAReceiver.ActivitySpawner<LocationFormFragment.LocationEdit>(this, LocationFormActivity.class));
        registerIntent(JobHistoryFragment.LocationHistoryView.class, new FAReceiver<JobHistoryFragment.LocationHistoryView>() {
            @Override
            public void deliver(JobHistoryFragment.LocationHistoryView intent) {
                // The outcome of the history request is handled by onEvent through the
                // history-related sync events.
                requestLocationHistory(intent.getLocation());
            }
        });
    }

    @Override
    protected void populateCells(List<Cell> list) {
        // Only clears the list; every visible cell comes from the LocationCells generator.
        list.clear();
    }

    @Override
    protected String getTitle() {
        return getString(R.string.customer_locations_title);
    }

    @Override
    protected FAFragment.CellGenerator createCellGenerator() {
        // Reloading by UUID picks up changes made since the customer was put into the arguments.
        if (customer != null) {
            customer = dataStores.customerStore.get(customer.getUuid());
        }
        return new LocationCells();
    }

    @Override
    protected void saveEditors() {

    }

    /**
     * Also stores the ordinal of the LOCATIONS overview section, and getSection maps it back
     * through values(); a missing extra falls back to index 0.
     */
    @SuppressLint("ParcelCreator")
    public static class CustomerLocationsView extends FAINTENT {
        public CustomerLocationsView() {
        }

        public CustomerLocationsView(Customer customer) {
            putExtra("customer", customer);
            putExtra("customer_cell", CustomerOverviewFragment.OverviewSection.LOCATIONS.ordinal());
        }

        public Customer getCustomer() {
            return getParcelableExtra("customer");
        }

        public CustomerOverviewFragment.OverviewSection getSection() {
            return CustomerOverviewFragment.OverviewSection.values()[getIntExtra("customer_cell", 0)];
        }
    }

    /**
     * resetCells must run before generateCells, because it sets the iterator, the search flag and
     * the count that both generateCells and countCells read.
     */
    private class LocationCells extends FAFragment.CellGenerator {

        private IResultIterator<Location> locations;
        private boolean searching;
        private String query;
        private int count;

        @Override
        protected void generateCells() throws CellBuildException {
            if (customer == null) {
                // Invalid customer.
                addCell(new SimpleMessageCell(R.string.customer_not_found));
                return;
            }

            // When a search finds nothing, a general tip is shown; otherwise the header shows the
            // count in a plural string, for example "3" with count 3.
            if (searching) {
                if (count == 0) {
                    addCell(new TipCell(getString(R.string.customer_locations_tip)));
                } else {
                    addCell(new TipCell(getResources().getQuantityString(R.plurals.customer_locations_count, count, count)));
                }
            } else {
                addCell(new TipCell(getResources().getQuantityString(R.plurals.customer_locations_search_count, count, count)));
            }

            Entities entities = Entities.getInstance();
            // Without LIST permission, resetCells returned before opening an iterator, so this
            // returns before touching locations.
            if (!entities.hasPermission("Location", Entities.Permissions.LIST, true)) {
                addCell(new DisabledContentCell());
                return;
            }

            while (locations.hasNext()) {
                LocationListCell lcc = new LocationListCell();
                lcc.customer = customer;
                lcc.location = locations.next();
                addCell(lcc);
            }
            // The iterator is closed after it has been fully read; clearCells may close it again
            // later.
            locations.close();
        }

        @Override
        protected void resetCells() {
            Entities entities = Entities.getInstance();
            if (!entities.hasPermission("Location", Entities.Permissions.LIST, true)) {
                return;
            }

            // A blank query lists every location of the customer; anything else runs a search and
            // sets searching.
            query = getSearchQuery();
            if (!StringUtils.isBlank(query)) {
                locations = dataStores.locationStore.searchLocationsForCustomer(customer, query);
                searching = true;
            } else {
                locations = dataStores.locationStore.getLocationsForCustomer(customer);
                searching = false;
            }

            // The count is taken once here so that the tip text and countCells agree with the rows
            // generated.
            count = locations.getCount();

            // The progress indicator is hidden as soon as the query result is available.
            CustomerLocationsFragment.this.hideProgress();
        }

        @Override
        protected void clearCells() {
            // Close all open IResultIterators, etc
            if (locations != null) {
                locations.close();
            }
        }

        /**
         * Must match the cells generateCells adds. Not found gives 1; no permission gives 2 (tip
         * plus disabled cell); otherwise locations plus the tip, so 3 locations give 4.
         */
        @Override
        protected int countCells() {
            if (customer == null) {
                return 1;
            }
            Entities entities = Entities.getInstance();
            if (!entities.hasPermission("Location", Entities.Permissions.LIST, true)) {
                return 2;
            }
            return count + 1;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onResume, so no events reach this fragment after it is
        // destroyed.
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SyncService.SyncMessage m) {
        // Every handled event hides the progress first. SYNC_DISMISS carries a Location payload,
        // which opens JobsActivity in history mode; the other two events show an error dialog.
        if (m.event == FAConstants.SYNC_EVENT.SYNC_DISMISS) {
            hideProgress();

            Intent historyIntent = new Intent(getFaActivity(), JobsActivity.class);

            historyIntent.putExtra("is_history", true);
            historyIntent.putExtra("location", (Location) m.payload);

            getFaActivity().startActivity(historyIntent);
        } else if (m.event == FAConstants.SYNC_EVENT.HISTORY_OF_LOCATION) {
            hideProgress();

            showErrorDialog(m.text);
        } else if (m.event == FAConstants.SYNC_EVENT.HISTORY_ERROR) {
            hideProgress();

            if (!SystemUtils.isNetworkConnected()) {
                // With no network connection, a fixed connectivity message replaces the sync
                // message's text.
                showErrorDialog("Connectivity error during the history request for this location.");
            } else {
                showErrorDialog(m.text);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // onResume runs on every return to the screen, and EventBus rejects a second registration
        // of the same subscriber, so it registers only when needed.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // in case something messed up and we still have a loading screen even tho
        // the sync is till not running, we fix it here.
        if (isProgressShowing() && !SyncService.isRunning) {
            hideProgress();
        }
    }

    /**
     * Reuses the no-history alert dialog, passing the message under "error_message".
     */
    private void showErrorDialog(String error_message) {
        AssetFragment.AlertNoHistoryDialogFragment alert_no_history = new AssetFragment.AlertNoHistoryDialogFragment();
        Bundle args = new Bundle();
        args.putString("error_message", error_message);
        alert_no_history.setArguments(args);
        alert_no_history.show(getFragmentManager(), "dialog");
    }
}
