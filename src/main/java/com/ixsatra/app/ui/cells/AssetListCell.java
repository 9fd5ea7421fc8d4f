/*
 * Renders one asset in a list with its name, address, area and coordinates, and turns taps into
 * broadcast intents. A row tap either reports the asset as picked in pick mode or opens the asset
 * view after a permission check. The navigate button opens a map at the asset's location.
 * CustomerAssetPicked carries the picked asset under the asset key.
 */
package com.ixsatra.app.ui.cells;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixsatra.app.R;
import com.ixsatra.app.data.models.Asset;
import com.ixsatra.app.data.models.Customer;
import com.ixsatra.app.data.models.Location;
import com.ixsatra.app.intents.FAINTENT;
import com.ixsatra.app.ui.AssetFragment;
import com.ixsatra.app.ui.LocationsMapFragment;
import com.ixsatra.app.ui.foundation.cell.Cell;
import com.ixsatra.app.utils.Entities;
import com.ixsatra.app.utils.Popup;
import com.ixsatra.app.utils.StringUtils;
import com.google.android.gms.maps.model.LatLng;

public class AssetListCell extends Cell {
    public Asset asset;
    /**
     * When true, a tap reports the asset through CustomerAssetPicked instead of opening it.
     */
    public boolean pickMode = false;
    /**
     * Passed along with the asset when the row opens the asset view.
     */
    public Customer customer;

    @Override
    public int getLayoutId() {
        return R.layout.cell_assets_asset;
    }

    public static class CustomerAssetPicked extends FAINTENT {
        /**
         * The no-argument form carries no asset, so getAsset returns null for it.
         */
        public CustomerAssetPicked() { }
        public CustomerAssetPicked(Asset asset) {
            this.putExtra("asset", asset);
        }
        public Asset getAsset() {
            return this.getParcelableExtra("asset");
        }
    }

    public static class AssetListCellView extends CellView<AssetListCell> {
        private TextView nameView;
        private TextView addressView;
        private TextView phoneView;
        private View locationContainer;
        private TextView latitudeView;
        private TextView longitudeView;
        private View navigateButton;

        public AssetListCellView(Cell cell, Context context, ViewGroup root) {
            super(cell, context, root);
        }

        @Override
        protected void onCellBound() {
            this.nameView.setText(this.cell.asset.getName());
            // Location parts are joined with newlines, and a null result is shown as empty text.
            String address = this.cell.asset.getLocationValue("\n");
            if (address != null) {
                this.addressView.setText(address);
            } else {
                this.addressView.setText("");
            }

            // The phone view shows the asset's area and is hidden when the area is blank.
            if (StringUtils.isBlank(this.cell.asset.getArea())) {
                this.phoneView.setVisibility(View.GONE);
            } else {
                this.phoneView.setText(this.cell.asset.getArea());
                this.phoneView.setVisibility(View.VISIBLE);
            }

            // getLocation is used without a null check, so every bound asset needs a location.
            Location assetLocation = this.cell.asset.getLocation();

            // The coordinate block is shown only for locations that use latitude and longitude,
            // though the text below is filled in either case.
            this.locationContainer.setVisibility(
                    assetLocation.isUseLatLng() ? View.VISIBLE : View.GONE);

            LatLng latLng = assetLocation.getLatLng();
            if (latLng != null) {
                String latLngPattern = getContext().getString(R.string.coordinate_pattern);

                // Each coordinate is formatted on its own with the same coordinate_pattern string.
                this.latitudeView.setText(String.format(latLngPattern, latLng.latitude));
                this.longitudeView.setText(String.format(latLngPattern, latLng.longitude));
            } else {
                String noLatLngPattern = getContext().getString(R.string.no_coordinate);

                this.latitudeView.setText(noLatLngPattern);
                this.longitudeView.setText(noLatLngPattern);
            }

            // The map opens for the asset's location whether or not coordinates are shown.
            this.navigateButton.setOnClickListener(new NavigateButtonHandler());

            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Pick mode skips the view permission. Outside it, a user without Asset VIEW
                    // permission gets a popup instead of the asset view.
                    if (cell.pickMode) {
                        new CustomerAssetPicked(cell.asset).broadcast();
                    }
                    else {
                        boolean canViewAssets = Entities.getInstance().hasPermission("Asset", Entities.Permissions.VIEW, true);
                        if (!canViewAssets) {
                            new Popup(R.array.required_permissions).broadcast();
                        }
                        else {
                            new AssetFragment.CustomerAssetView(cell.customer, cell.asset).broadcast();
                        }
                    }
                }
            });
        }

        @Override
        protected void onCreateViews() {
            this.nameView = (TextView) this.findView(R.id.asset_name);
            this.addressView = (TextView) this.findView(R.id.asset_address);
            this.phoneView = (TextView) this.findView(R.id.asset_phone);
            this.locationContainer = this.findView(R.id.asset_location_container);
            this.latitudeView = (TextView) this.findView(R.id.asset_latitude);
            this.longitudeView = (TextView) this.findView(R.id.asset_longitude);
            this.navigateButton = this.findView(R.id.navigate_button);
        }

        private class NavigateButtonHandler implements OnClickListener {
            @Override
            public void onClick(View v) {
                new LocationsMapFragment.SingleLocationView(cell.asset.getLocation(), cell.asset.getName()).broadcast();
            }
        }
    }
}
