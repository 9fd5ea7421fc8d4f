/*
 * Lists every asset, or those matching the current search term, for a user with the Asset LIST
 * permission, and otherwise shows a single disabled-content cell. The cell generator queries in
 * resetCells, sizes the list from the stored count, and generateCells emits a tip with the count,
 * a column header and one row per asset. Selecting a row stores that asset and refreshes so
 * dual-pane tablets highlight it; a created asset or an asset given in the arguments is handed to
 * the base class as pending data, and getStartPosition maps data to its list position. Menu,
 * wizard-result and barcode-scan intents are wired in registerIntentReceivers.
 */
package com.ixsatra.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ixsatra.app.R;
import com.ixsatra.app.data.interfaces.IResultIterator;
import com.ixsatra.app.data.models.Asset;
import com.ixsatra.app.data.models.Customer;
import com.ixsatra.app.data.models.Location;
import com.ixsatra.app.intents.FAINTENT;
import com.ixsatra.app.intents.FAReceiver;
import com.ixsatra.app.ui.cells.AssetListTwoColumnCell;
import com.ixsatra.app.ui.cells.AssetsListHeaderCell;
import com.ixsatra.app.ui.cells.DisabledContentCell;
import com.ixsatra.app.ui.cells.TipCell;
import com.ixsatra.app.ui.foundation.FAMenuItem;
import com.ixsatra.app.ui.foundation.FASearchListFragment;
import com.ixsatra.app.ui.foundation.cell.Cell;
import com.ixsatra.app.utils.Entities;
import com.ixsatra.app.utils.Popup;
import com.ixsatra.app.utils.StringUtils;

import java.util.List;

import me.dm7.barcodescanner.zxing.sample.ScannerActivity;

import unnamed.CellBuildException;

public class AssetsFragment extends FASearchListFragment {
    /**
     * The current selection, set from the arguments or an AssetSelected intent and compared
     * against each row to decide highlighting.
     */
    private Asset asset;

    public static class AssetsAtLocationView extends FAINTENT {
    }


    // OUR STANDARD OVERRIDES


    @Override
    protected void registerIntentReceivers() {
        super.registerIntentReceivers();

        registerMenuItem(FAMenuItem.NEW_ASSET, new FAReceiver<FAMenuItem.MenuActionAssetNew>() {
            @Override
            public void deliver(FAMenuItem.MenuActionAssetNew assetNew) {
                if (Entities.getInstance().hasPermission("Asset", Entities.Permissions.CREATE, true)) {
                    // Unlike the location view, the wizard is started without a job. Request code
                    // 71 is matched in onActivityResult below.
                    new AssetWizardNewAssetActivity.AssetNew().launchFromFragment(AssetsFragment.this, AssetWizardNewAssetActivity.class, 71);
                }
                else {
                    new Popup(R.array.required_permissions).broadcast();
                }
            }
        });

        registerIntent(AssetListTwoColumnCell.AssetSelected.class, new FAReceiver<AssetListTwoColumnCell.AssetSelected>() {
            @Override
            public void deliver(AssetListTwoColumnCell.AssetSelected assetSelected) {
                asset = assetSelected.getAsset();
                refreshCells();
            }
        });

        registerIntent(AssetWizardNewAssetActivity.AssetCreated.class, new FAReceiver<AssetWizardNewAssetActivity.AssetCreated>() {
            @Override
            public void deliver(AssetWizardNewAssetActivity.AssetCreated assetCreated) {
                // Handing the new asset over as pending data, followed by a refresh, lets the list
                // rebuild around it.
                setPendingDataAndRefresh(assetCreated.getData());
            }
        });

        registerIntent(ScannerActivity.BarcodeScanToSearch.class, new FAReceiver<ScannerActivity.BarcodeScanToSearch>() {
            @Override
            public void deliver(ScannerActivity.BarcodeScanToSearch barcodeScanToSearch) {
                // The scan intent launches ScannerActivity with request code 79, which is not
                // matched in onActivityResult here and so falls through to the base class.
                barcodeScanToSearch.launchFromFragment(AssetsFragment.this, ScannerActivity.class, 79);
            }
        });
    }

    @Override
    protected void initFromArguments(Bundle args) {
        asset = args.getParcelable("asset");
        if (asset != null) {
            // Only a non-null asset is handed over, so a missing argument leaves no pending data.
            setPendingData(asset);
        }
    }

    @Override
    protected void populateCells(List<Cell> cells) {
        cells.clear();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case 71:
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
        return new AssetsCellGenerator();
    }

    private class AssetsCellGenerator extends CellGenerator {
        private int assetCount;
        private boolean isSearching;
        private IResultIterator<Asset> assets;
        private String searchQuery;

        @Override
        protected void resetCells() {
            // Without LIST permission no query runs and the iterator stays null, which clearCells
            // tolerates.
            if (!Entities.getInstance().hasPermission("Asset", Entities.Permissions.LIST, true)) {
                return;
            }
            searchQuery = getSearchQuery();
            if (!StringUtils.isBlank(searchQuery)) {
                assets = dataStores.assetStore.searchAll(searchQuery);
                assetCount = assets.getCount();
                // isSearching later selects the search-specific tip strings instead of the plain
                // ones.
                isSearching = true;
            } else {
                assets = dataStores.assetStore.getAll();
                isSearching = false;
                assetCount = assets.getCount();
            }
            hideProgress();
        }

        @Override
        protected int countCells() {
            if (!Entities.getInstance().hasPermission("Asset", Entities.Permissions.LIST, true)) {
                return 1;
            }
            // No assets => 1 (tip); otherwise tip + list header + one cell per asset
            return assetCount != 0 ? 2 + assetCount : 1;
        }

        @Override
        protected void clearCells() {
            if (assets != null) {
                assets.close();
            }
        }

        @Override
        protected void generateCells() throws CellBuildException {
            if (!Entities.getInstance().hasPermission("Asset", Entities.Permissions.LIST, true)) {
                addCell(new DisabledContentCell());
                return;
            }

            if (assetCount == 0) {
                addCell(new TipCell(getResources().getString(isSearching ? R.string.assets_search_tip : R.string.assets_tip)));
            } else {
                // The plural form is chosen by assetCount, and the same count is passed as the
                // format argument.
                addCell(new TipCell(getResources().getQuantityString(isSearching ? R.plurals.assets_search_count : R.plurals.assets_count, assetCount, assetCount)));
            }

            if (assetCount > 0) {
                addCell(new AssetsListHeaderCell());
                while (assets.hasNext()) {
                    Asset asset = assets.next();
                    // The location is only loaded when the asset has a location reference, so
                    // unplaced assets get a null location and customer.
                    Location location = asset.getLocationRef() != null ? asset.getLocation() : null;
                    Customer customer = location != null ? location.getCustomer() : null;

                    AssetListTwoColumnCell cell = new AssetListTwoColumnCell();
                    cell.asset = asset;
                    cell.customerName = customer != null ? customer.getName() : null;
                    cell.locationName = Location.getDisplayName(location);
                    // Highlight the row if we have a current selection and this cell
                    // is that current selection
                    cell.selected = isDualPaneTablet() && asset.equals(AssetsFragment.this.asset);
                    addCell(cell);
                }
                assets.close();
            }
        }

        @Override
        protected int getStartPosition(Object data) {
            // Walks the iterator to find data and returns its cell index, offset by 2 for the tip
            // and the list header. Example: a match at count 3 maps to cell 5; no match returns
            // -1.
            if (assetCount > 0 && assets != null) {
                int count = 0;
                while (assets.hasNext()) {
                    Asset asset = assets.next();
                    if (asset.equals(data)) {
                        // Rewinding before returning puts the iterator back at its start for any
                        // later pass over the results.
                        assets.rewind();
                        return count + 2;
                    }
                    count++;
                }
                assets.rewind();
            }
            return -1;
        }
    }
}
