/*
 * Screen for editing an existing asset, which arrives in the launching intent under the key asset.
 * It shows AssetFormFragment in edit mode and reacts to the fragment's broadcasts. Entered details
 * are copied onto the asset and saved, a cancel closes with RESULT_CANCELED, and a delete request
 * goes through a permission check and a confirmation popup. The asset's hashCode is captured when
 * the activity state is initialised and compared at save time, so unchanged data is not saved.
 */
package com.ixsatra.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.ixsatra.app.R;
import com.ixsatra.app.data.models.Asset;
import com.ixsatra.app.intents.FAReceiver;
import com.ixsatra.app.ui.foundation.FASinglePaneActivity;
import com.ixsatra.app.utils.Entities;
import com.ixsatra.app.utils.FormHelper;
import com.ixsatra.app.utils.Popup;

public class AssetEditActivity extends FASinglePaneActivity {
    private AssetFormFragment.AssetDetailsInputted detailsInputted;

    private void confirmDelete(Asset asset) {
        // The sync-pending popup appears only when the user lacks delete permission and the asset
        // also cannot be edited; either one alone lets the flow continue.
        if (!Entities.getInstance().hasPermission("Asset", Entities.Permissions.DELETE, true) && !FormHelper.canEditModel(asset)) {
            new Popup(R.array.sync_pending).startPopup(this);
            return;
        }
        // Deletion is offered only for assets unused by any activity. The confirmation popup
        // carries the asset and answers through onActivityResult with request code 35.
        if (dataStores.assetStore.isUnusedByActivity(asset)) {
            new Popup(R.array.asset_delete_confirm).putExtra("asset", asset).showPopup(this, 35);
        } else {
            new Popup(R.array.asset_cannot_delete).startPopup(this);
        }
    }

    private void saveAsset() {
        // Local alias of the field, so the setters below and the save all act on the same object
        // whose hash was recorded at start.
        Asset asset = this.asset;
        asset.setName(this.detailsInputted.getName());
        this.asset.setMake(this.detailsInputted.getMake());
        this.asset.setModel(this.detailsInputted.getModel());
        this.asset.setSerialNumber(this.detailsInputted.getSerialNumber());
        this.asset.setManufacturer(this.detailsInputted.getManufacturer());
        // Only name, make, model, serial number, manufacturer and custom fields are copied. Other
        // extras of the event, such as description, are not used here.
        this.asset.setCustomFields(this.detailsInputted.getCustomFields());
        // An unchanged hash counts as no change: the screen closes with a toast and nothing is
        // written. The check is only as fine-grained as Asset.hashCode.
        if (asset.hashCode() == this.originalHash) {
            Toast.makeText(this, getString(R.string.asset_no_changes), Toast.LENGTH_LONG).show();
            finish();
        } else if (!dataStores.assetStore.save(asset)) {
            Toast.makeText(this, R.string.asset_save_failed, Toast.LENGTH_LONG).show();
        } else {
            finish();
        }
    }

    @Override
    protected void registerEventReceivers() {
        super.registerEventReceivers();
        registerReceiver(AssetFormFragment.AssetDetailsInputted.class, this.detailsInputtedReceiver);
        registerReceiver(AssetFormFragment.AssetEditingCanceled.class, this.editingCanceledReceiver);
        registerReceiver(AssetFormFragment.AssetDelete.class, this.deleteReceiver);
    }

    private int originalHash;
    private Asset asset;

    @Override
    protected void initActivityState(Bundle savedInstanceState) {
        Asset asset = getIntent().getParcelableExtra("asset");
        this.asset = asset;
        // The hash is taken before any edit, so saveAsset can compare against it.
        this.originalHash = asset.hashCode();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
        } else if (requestCode != 35) {
            super.onActivityResult(requestCode, resultCode, data);
        } else if (data.getBooleanExtra("alert_positive_action", false)) {
            dataStores.assetStore.delete(data.getParcelableExtra("asset"));
            finish();
        }
    }

    @Override
    protected void createInitialFragment() {
        // Passes the same intent extra to the fragment, whose non-null asset puts it into edit
        // mode.
        showFragment(new AssetFormFragment(), new AssetFormFragment.AssetEdit(getIntent().getParcelableExtra("asset")));
    }

    @Override
    protected boolean usesDetailLayout() {
        return isUseTwoPane();
    }

    /**
     * Receives the details broadcast by the fragment's save or next handling and saves them at
     * once.
     */
    private FAReceiver<AssetFormFragment.AssetDetailsInputted> detailsInputtedReceiver = new FAReceiver<AssetFormFragment.AssetDetailsInputted>() {
        @Override
        public void deliver(AssetFormFragment.AssetDetailsInputted assetDetailsInputted) {
            AssetEditActivity.this.detailsInputted = assetDetailsInputted;
            AssetEditActivity.this.saveAsset();
        }
    };

    private FAReceiver<AssetFormFragment.AssetEditingCanceled> editingCanceledReceiver = new FAReceiver<AssetFormFragment.AssetEditingCanceled>() {
        @Override
        public void deliver(AssetFormFragment.AssetEditingCanceled assetEditingCanceled) {
            AssetEditActivity.this.setResult(RESULT_CANCELED);
            AssetEditActivity.this.finish();
        }
    };

    private FAReceiver<AssetFormFragment.AssetDelete> deleteReceiver = new FAReceiver<AssetFormFragment.AssetDelete>() {
        @Override
        public void deliver(AssetFormFragment.AssetDelete assetDelete) {
            AssetEditActivity.this.confirmDelete(assetDelete.getAsset());
        }
    };
}
