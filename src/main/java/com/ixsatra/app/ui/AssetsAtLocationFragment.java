/*
 * Shows a searchable list of assets for one Location passed in the arguments, with a job taken
 * from the same arguments, and lets the user start the new-asset wizard for that job. The cell
 * generator runs its queries in resetCells and stores the row counts; countCells and generateCells
 * then use those counts to lay out a heavy tip, a header or empty message, and up to three tipped
 * sections. When a search term is present the queries filter by it, and the second and third
 * sections are queried only when the Asset UPDATE permission check passes. Results from the wizard
 * come back through onActivityResult and are re-posted as an AssetCreated intent.
 */
package com.ixsatra.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ixsatra.app.R;
import com.ixsatra.app.data.interfaces.IResultIterator;
import com.ixsatra.app.data.models.Asset;
import com.ixsatra.app.data.models.Customer;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.data.models.Location;
import com.ixsatra.app.intents.FAINTENT;
import com.ixsatra.app.intents.FAReceiver;
import com.ixsatra.app.ui.cells.AssetListTwoColumnCell;
import com.ixsatra.app.ui.cells.AssetsListHeaderCell;
import com.ixsatra.app.ui.cells.SimpleMessageCell;
import com.ixsatra.app.ui.cells.TipCell;
import com.ixsatra.app.ui.cells.TipHeavyCell;
import com.ixsatra.app.ui.foundation.FAMenuItem;
import com.ixsatra.app.ui.foundation.FASearchListFragment;
import com.ixsatra.app.ui.foundation.cell.Cell;
import com.ixsatra.app.utils.Entities;
import com.ixsatra.app.utils.ParamUtils;
import com.ixsatra.app.utils.Popup;
import com.ixsatra.app.utils.StringUtils;

import java.util.List;

import unnamed.CellBuildException;

/**
 * This view displays the assets that are at the specified location, followed by
 * further asset sections looked up by the location's customer when the user may
 * update assets.
 *
 * Argument is expected to be a Location
 */

public class AssetsAtLocationFragment extends FASearchListFragment {

    /**
     * Read from the "location" argument; when it is null the generator skips all queries and shows
     * a single not-found message.
     */
    private Location location;
    /**
     * Passed to the new-asset wizard and stored on each asset row cell.
     */
    private Job job;

    public static class AssetsAtLocationView extends FAINTENT {
    }


    // OUR STANDARD OVERRIDES


    @Override
    protected void registerIntentReceivers() {
        super.registerIntentReceivers();
        // Creating an asset requires the Asset CREATE permission; without it a popup listing the
        // required permissions is broadcast instead. Request code 71 must match the case in
        // onActivityResult so the created asset is picked up.
        registerMenuItem(FAMenuItem.NEW_ASSET, new FAReceiver<FAMenuItem.MenuActionAssetNew>() {
            @Override
            public void deliver(FAMenuItem.MenuActionAssetNew assetNew) {
                if (Entities.getInstance().hasPermission("Asset", Entities.Permissions.CREATE, true)) {
                    new AssetWizardNewAssetActivity.AssetNewForJob(job).launchFromFragment(AssetsAtLocationFragment.this, AssetWizardNewAssetActivity.class, 71);
                }
                else {
                    new Popup(R.array.required_permissions).broadcast();
                }
            }
        });
    }

    @Override
    protected void initFromArguments(Bundle args) {
        location = args.getParcelable("location");
        job = ParamUtils.getJobFromBundle(args);
    }

    @Override
    protected void populateCells(List<Cell> cells) {
        // Cells come entirely from the cell generator, so the static list is left empty.
        cells.clear();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Canceled or failed results are dropped for every request code, including those the base
        // class would otherwise handle.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case 71:
                // A new asset was successfully created...  Re-route the results
                // through the regular intent processors...
                Asset asset = data.getParcelableExtra("asset");
                queueIntent(new AssetWizardNewAssetActivity.AssetCreated(asset));
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    protected void saveEditors() {
    }

    @Override
    protected String getTitle() {
        return "Assets";
    }

    @Override
    protected CellGenerator createCellGenerator() {
        return new AssetsAtLocationCellGenerator();
    }

    private class AssetsAtLocationCellGenerator extends CellGenerator {
        /**
         * Row counts captured in resetCells, which countCells and generateCells rely on instead of
         * re-querying; nearbyCount and otherCount are only assigned when the UPDATE permission
         * check passes.
         */
        private int nearbyCount;
        private int otherCount;
        private int matchingCount;
        private int totalCount;
        /**
         * Open query results; each is walked once by generateCells and closed there or in
         * clearCells.
         */
        private IResultIterator<Asset> nearbyAssets;
        private IResultIterator<Asset> otherAssets;
        private IResultIterator<Asset> matchingAssets;
        private String searchQuery;

        @Override
        protected void resetCells() {
            // The search term is captured once per reset so that all three queries use the same
            // value.
            searchQuery = getSearchQuery();
            if (location == null) {
                hideProgress();
                return;
            }
            if (!StringUtils.isBlank(searchQuery)) {
                // With a term, the matching section is filtered to this location, the nearby
                // section to the location's customer excluding this location, and the other
                // section to assets outside that customer.
                matchingAssets = dataStores.assetStore.queryByTermAndLocation(location.getUuid(), searchQuery);
                matchingCount = matchingAssets.getCount();
                if (Entities.getInstance().hasPermission("Asset", Entities.Permissions.UPDATE, true)) {
                    nearbyAssets = dataStores.assetStore.searchByCustomerExcept(location.getCustomerRef(), location, searchQuery);
                    nearbyCount = nearbyAssets.getCount();
                    otherAssets = dataStores.assetStore.searchOutsideCustomer(location.getCustomerRef(), searchQuery);
                    otherCount = otherAssets.getCount();
                }
            } else {
                matchingAssets = dataStores.assetStore.queryByLocation(location);
                matchingCount = matchingAssets.getCount();
                if (Entities.getInstance().hasPermission("Asset", Entities.Permissions.UPDATE, true)) {
                    nearbyAssets = dataStores.assetStore.queryByCustomerExcept(location.getCustomerRef(), location);
                    nearbyCount = nearbyAssets.getCount();
                    otherAssets = dataStores.assetStore.queryOutsideCustomer(location.getCustomerRef());
                    otherCount = otherAssets.getCount();
                }
            }
            // Example: 3 matching, 2 nearby and 0 other give a total of 5, which makes
            // generateCells show the list header instead of the empty message.
            totalCount = nearbyCount+otherCount+matchingCount;
            hideProgress();
        }

        @Override
        protected int countCells() {
            // A missing location yields only the not-found message cell, in step with
            // generateCells.
            if (location == null) {
                return 1;
            }
            // The number of top level cells we have depends upon what we have avaialable and if we found
            // anything to display...
            //
            //   No assets => 2 (tip header, "no assets found" message)
            //   Assets => 2 (tip header, list header) + sections
            //   Matching Tip + Matching Assets
            //   Nearby Tip + Nearby Assets
            //   Other Tip + Other Assets
            int count =  2;

            // Each non-empty section adds one tip plus one row per asset. Example: matching 3,
            // nearby 2, other 0 gives 2 + (1 + 3) + (1 + 2) = 9 cells.
            if (totalCount != 0) {
                if (matchingCount > 0) {
                    count += 1 + matchingCount;
                }
                if (nearbyCount > 0) {
                    count += 1 + nearbyCount;
                }
                if (otherCount > 0) {
                    count += 1 + otherCount;
                }
            }
            return count;
        }

        @Override
        protected void clearCells() {
            // The null checks cover resets that returned early for a missing location or that
            // skipped the permission-gated queries.
            if (matchingAssets != null) {
                matchingAssets.close();
            }
            if (nearbyAssets != null) {
                nearbyAssets.close();
            }
            if (otherAssets != null) {
                otherAssets.close();
            }
        }

        @Override
        protected void generateCells() throws CellBuildException {
            if (location == null) {
                addCell(new SimpleMessageCell(R.string.location_not_found));
                return;
            }
            // Once a location exists the heavy tip is the first cell and the next is either the
            // empty message or the column header, so these two cells match the base of 2 in
            // countCells.
            addCell(new TipHeavyCell(getString(R.string.assets_at_location_heavy_tip)));

            if (totalCount == 0) {
                addCell(new SimpleMessageCell(R.string.assets_at_location_none));
            } else {
                addCell(new AssetsListHeaderCell());
            }

            // Each section emits its tip, walks its iterator to the end and closes it, so the rows
            // added must equal the stored count for countCells to stay in step.
            if (matchingCount > 0) {
                addCell(new TipCell(getString(R.string.assets_at_location_tip_none)));
                while (matchingAssets.hasNext()) {
                    Asset asset = matchingAssets.next();
                    // This local shadows the fragment's location field and holds the asset's own
                    // location, which may be null; the customer name is then null too.
                    Location location = asset.getLocation();
                    Customer customer = location != null ? location.getCustomer() : null;

                    AssetListTwoColumnCell cell = new AssetListTwoColumnCell();
                    cell.asset = asset;
                    cell.customerName = customer != null ? customer.getName() : null;
                    cell.locationName = Location.getDisplayName(location);
                    cell.job = job;
                    cell.pickMode = true;
                    addCell(cell);
                }
                matchingAssets.close();
            }
            if (nearbyCount > 0) {
                // Nearby assets belong to the same customer at other locations; this section only
                // appears when UPDATE permission was granted during reset.
                addCell(new TipCell(getString(R.string.assets_at_location_tip_pick)));
                while (nearbyAssets.hasNext()) {
                    Asset asset = nearbyAssets.next();
                    Location location = asset.getLocation();
                    Customer customer = location != null ? location.getCustomer() : null;

                    AssetListTwoColumnCell cell = new AssetListTwoColumnCell();
                    cell.asset = asset;
                    cell.customerName = customer != null ? customer.getName() : null;
                    cell.locationName = Location.getDisplayName(location);
                    cell.job = job;
                    cell.pickMode = true;
                    addCell(cell);
                }
                nearbyAssets.close();
            }
            if (otherCount > 0) {
                // Assets outside the location's customer form the last section, built the same way
                // as the other two.
                addCell(new TipCell(getString(R.string.assets_at_location_tip_search)));
                while (otherAssets.hasNext()) {
                    Asset asset = otherAssets.next();
                    Location location = asset.getLocation();
                    Customer customer = location != null ? location.getCustomer() : null;

                    AssetListTwoColumnCell cell = new AssetListTwoColumnCell();
                    cell.asset = asset;
                    cell.customerName = customer != null ? customer.getName() : null;
                    cell.locationName = Location.getDisplayName(location);
                    cell.job = job;
                    addCell(cell);
                    cell.pickMode = true;
                }
                otherAssets.close();
            }
        }
    }
}
