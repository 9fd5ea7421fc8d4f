/*
 * Renders one asset in a two-column list row with its name, serial number, job status, a sub-note
 * and a selection icon. In pick mode a tap broadcasts AssetPicked with the asset and its job.
 * Otherwise it broadcasts AssetSelected after a view permission check. The selected flag drives
 * both the back state and the icon.
 */
package com.ixsatra.app.ui.cells;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixsatra.app.R;
import com.ixsatra.app.data.models.Asset;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.intents.FAINTENT;
import com.ixsatra.app.ui.foundation.cell.Cell;
import com.ixsatra.app.utils.Entities;
import com.ixsatra.app.utils.Popup;
import com.ixsatra.app.utils.StringUtils;

public class AssetListTwoColumnCell extends Cell {
    public Asset asset;
    public boolean pickMode = false;
    /**
     * Selected rows report the SELECTED back state and show the selection icon; others are
     * CLICKABLE.
     */
    public boolean selected = false;
    public Job job;
    public String jobStatus;
    public String assetNote;
    public String customerName;
    public String locationName;

    @Override
    protected BackState getBackState() {
        return this.selected ? BackState.SELECTED : BackState.CLICKABLE;
    }

    @Override
    public int getLayoutId() {
        return R.layout.cell_assets_two_columns;
    }

    public static class AssetPicked extends FAINTENT {
        public AssetPicked() { }
        /**
         * The job goes under the job_cell key, but only the asset has a getter here.
         */
        public AssetPicked(Asset asset, Job job) {
            this.putExtra("asset", asset);
            this.putExtra("job_cell", job);
        }
        public Asset getAsset() {
            return this.getParcelableExtra("asset");
        }
    }

    public static class AssetSelected extends FAINTENT {
        public AssetSelected() { }
        public AssetSelected(Asset asset) {
            this.putExtra("asset", asset);
        }
        public Asset getAsset() {
            return this.getParcelableExtra("asset");
        }
    }

    public static class AssetListTwoColumnCellView extends Cell.CellView<AssetListTwoColumnCell> {
        private TextView nameView;
        private TextView noteView;
        private TextView statusView;
        private TextView subNoteView;
        private ImageView selectionIcon;

        public AssetListTwoColumnCellView(Cell cell, Context context, ViewGroup root) {
            super(cell, context, root);
        }

        @Override
        public void onCellBound() {
            this.nameView.setText(this.cell.asset.getName());
            // The note line shows the serial number and is hidden when the serial number is blank.
            if (StringUtils.isBlank(this.cell.asset.getSerialNumber())) {
                this.noteView.setVisibility(View.GONE);
            } else {
                this.noteView.setVisibility(View.VISIBLE);
                this.noteView.setText(this.cell.asset.getSerialNumber());
            }
            // Text and style are set on both branches. A blank status shows the no_job_anchor
            // string in caption style, and any other status shows its own text in title3 style, so
            // a rebound view does not keep the previous style.
            if (StringUtils.isBlank(this.cell.jobStatus)) {
                this.statusView.setText(R.string.no_job_anchor);
                this.statusView.setTextAppearance(this.getContext(), R.style.label_caption)  ;
            } else {
                this.statusView.setText(this.cell.jobStatus);
                this.statusView.setTextAppearance(this.getContext(), R.style.title3);
            }
            // Without a note of its own the row names the asset's customer and location.
            String subNote = this.cell.assetNote;
            // Example: with customer C and location L the note reads "C, L"; with only one of them
            // set, that one alone; with both blank it stays blank and the view is hidden below.
            if (StringUtils.isBlank(subNote)) {
                subNote = StringUtils.isBlank(this.cell.customerName) ? this.cell.locationName
                        : StringUtils.isBlank(this.cell.locationName) ? this.cell.customerName
                        : this.cell.customerName + ", " + this.cell.locationName;
            }
            if (StringUtils.isBlank(subNote)) {
                this.subNoteView.setVisibility(View.GONE);
            } else {
                this.subNoteView.setVisibility(View.VISIBLE);
                this.subNoteView.setText(subNote);
            }
            setViewVisibility(this.selectionIcon, this.cell.selected ? View.VISIBLE : View.GONE);
            this.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Pick mode skips the permission check. Otherwise, a user lacking Asset VIEW
                    // permission gets a popup instead of AssetSelected.
                    if (cell.pickMode) {
                        new AssetPicked(cell.asset, cell.job).broadcast();
                    }
                    else {
                        boolean canViewAssets = Entities.getInstance().hasPermission("Asset", Entities.Permissions.VIEW, true);
                        if (!canViewAssets) {
                            new Popup(R.array.required_permissions).broadcast();
                        }
                        else {
                            new AssetSelected(cell.asset).broadcast();
                        }
                    }
                }
            });
        }

        @Override
        protected void onCreateViews() {
            this.nameView = (TextView) this.findView(R.id.asset_name);
            this.noteView = (TextView) this.findView(R.id.asset_serial_number);
            this.statusView = (TextView) this.findView(R.id.job_status);
            this.subNoteView = (TextView) this.findView(R.id.asset_sub_note);
            this.selectionIcon = (ImageView) this.findView(R.id.job_asset_selected_icon);
        }
    }
}
