/*
 * Shows one asset's name, make, model, serial number and manufacturer, plus an edit button and a
 * history button. Whether those buttons appear and what they do depends on permissions, read-only
 * mode and whether settings are complete. onCreateViews looks up the views once, and onCellBound
 * fills them from the bound cell and resets every button state on each bind.
 */
package com.ixsatra.app.ui.cells;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ixsatra.app.FAApplication;
import com.ixsatra.app.R;
import com.ixsatra.app.data.models.Asset;
import com.ixsatra.app.ui.AssetFormFragment;
import com.ixsatra.app.ui.JobHistoryFragment;
import com.ixsatra.app.ui.foundation.cell.Cell;
import com.ixsatra.app.utils.Entities;
import com.ixsatra.app.utils.FAWorkflowPermissions;
import com.ixsatra.app.utils.FormHelper;
import com.ixsatra.app.utils.Popup;

public class AssetDetailsCell extends Cell {
    public Asset asset;
    /**
     * When true, the edit button is removed from the layout whatever the permissions say.
     */
    public boolean readOnly;

    @Override
    public int getLayoutId() {
        return R.layout.cell_assets_details;
    }

    @Override
    protected BackState getBackState() {
        return BackState.CONTENT;
    }
    public static class AssetDetailsCellView extends CellView<AssetDetailsCell> {
        private TextView nameView;
        private TextView manufacturerView;
        private TextView modelView;
        private TextView makeView;
        private TextView serialView;
        private Button editButton;
        private Button historyButton;

        public AssetDetailsCellView(Cell cell, Context context, ViewGroup root) {
            super(cell, context, root);
        }

        @Override
        protected void onCellBound() {
            // The ids in onCreateViews differ from what they show: make goes to asset_type, model
            // to asset_make, serial number to asset_serial, and manufacturer to asset_description.
            this.nameView.setText(this.cell.asset.getName());
            this.makeView.setText(this.cell.asset.getMake());
            this.modelView.setText(this.cell.asset.getModel());
            this.serialView.setText(this.cell.asset.getSerialNumber());
            this.manufacturerView.setText(this.cell.asset.getManufacturer());

            // Editing is allowed by either the asset-wide update permission or FormHelper
            // reporting this particular asset as writable.
            boolean canEditAsset = Entities.getInstance().hasPermission("Asset", Entities.Permissions.UPDATE, true) ||
                    FormHelper.isModelWritable(this.cell.asset);

            // Visibility is set on both branches because a rebound view may still carry state from
            // an earlier asset; the read-only block below can override it.
            if (!canEditAsset) {
                this.editButton.setVisibility(View.INVISIBLE);
            }
            else {
                this.editButton.setVisibility(View.VISIBLE);
            }

            // Until settings are complete the history button is hidden but keeps its space in the
            // layout.
            if (!FAApplication.isSettingsComplete()) {
                this.historyButton.setVisibility(View.INVISIBLE);
            }
            else {
                this.historyButton.setVisibility(View.VISIBLE);
                this.historyButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The history permission is read at tap time, so a change after binding
                        // still counts; without it a permission popup is broadcast.
                        boolean canShowHistory = FAWorkflowPermissions.isCustomerHistoryEnabled();

                        if (!canShowHistory) {
                            new Popup(R.array.required_permissions).broadcast();
                        }
                        else {
                            new JobHistoryFragment.AssetHistoryView(cell.asset).broadcast();
                        }
                    }
                });
            }

            // This runs last: the edit button is GONE when read-only, otherwise the permission
            // check above decides whether it is shown.
            if (!this.cell.readOnly) {
                // Without edit rights the button stays INVISIBLE from above and gets no intent.
                // With them, tapping it broadcasts an AssetEdit for this asset.
                if (canEditAsset) {
                    this.editButton.setVisibility(View.VISIBLE);
                    this.attachIntentTo(this.editButton, new AssetFormFragment.AssetEdit(this.cell.asset));
                }
            }
            else {
                this.editButton.setVisibility(View.GONE);
            }
        }

        @Override
        protected void onCreateViews() {
            this.nameView = (TextView) this.findView(R.id.asset_details_name_view);
            this.makeView = (TextView) this.findView(R.id.asset_type);
            this.modelView = (TextView) this.findView(R.id.asset_make);
            this.serialView = (TextView) this.findView(R.id.asset_serial);
            this.manufacturerView = (TextView) this.findView(R.id.asset_description);
            this.editButton = (Button) this.findView(R.id.save_button);
            this.historyButton = (Button) this.findView(R.id.history_button);
        }
    }
}
