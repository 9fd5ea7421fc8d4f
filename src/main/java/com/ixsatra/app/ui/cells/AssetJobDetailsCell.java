/*
 * Fills four text views with an asset's make, model, manufacturer and serial number, and shows
 * empty text for any field that is null.
 */
package com.ixsatra.app.ui.cells;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixsatra.app.R;
import com.ixsatra.app.data.models.Asset;
import com.ixsatra.app.ui.foundation.cell.Cell;

public class AssetJobDetailsCell extends Cell {
    public Asset asset;

    @Override
    public int getLayoutId() {
        return R.layout.cell_dialog_asset;
    }

    @Override
    protected BackState getBackState() {
        return BackState.CONTENT;
    }

    public static class AssetJobDetailsCellView extends Cell.CellView<AssetJobDetailsCell> {
        private TextView titleView;
        private TextView subtitleView;
        private TextView detailView;
        private TextView extraView;

        public AssetJobDetailsCellView(Cell cell, Context context, ViewGroup root) {
            super(cell, context, root);
        }

        @Override
        protected void onCellBound() {
            // Each null field becomes an empty string before setText, so every bind writes all
            // four views.
            String make = this.cell.asset.getMake();
            this.titleView.setText(make == null ? "" : make);
            String model = this.cell.asset.getModel();
            this.subtitleView.setText(model == null ? "" : model);
            String manufacturer = this.cell.asset.getManufacturer();
            this.detailView.setText(manufacturer == null ? "" : manufacturer);
            String serial = this.cell.asset.getSerialNumber();
            this.extraView.setText(serial == null ? "" : serial);
        }

        @Override
        protected void onCreateViews() {
            // Views are named by position: title holds make, subtitle model, detail manufacturer
            // and extra the serial number, under the same ids AssetDetailsCell uses for those
            // fields.
            this.titleView = (TextView) this.findView(R.id.asset_type);
            this.subtitleView = (TextView) this.findView(R.id.asset_make);
            this.detailView = (TextView) this.findView(R.id.asset_description);
            this.extraView = (TextView) this.findView(R.id.asset_serial);
        }
    }
}
