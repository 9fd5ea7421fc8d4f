/*
 * Single-step stepper screen that sets the contact of one asset. onCreate loads the asset named by
 * the "assetUuid" extra, finishing at once if the extra is missing, and seeds contactJson with the
 * location's customer_ref. It also wires the close button to a discard prompt. getStep and the
 * pager adapter both create and share one AssetStepperContactFragment on first use, so the step
 * and the page are the same instance. On save, the fragment writes into contactJson, the asset
 * takes its contact_ref and is stored, and the activity returns RESULT_OK with the asset uuid.
 */
package com.ixsatra.app.assets;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ixsatra.app.R;
import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.data.models.Asset;
import com.ixsatra.app.ui.foundation.IStepperFragment;
import com.ixsatra.app.ui.foundation.StepperBaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.StepperPagerAdapter;

public class AssetContactActivity extends StepperBaseActivity {

    /**
     * Step data shared with the fragment: it starts with customer_ref, and putContactRef fills in
     * contact_ref when the user saves.
     */
    JSONObject contactJson;

    Asset asset;
    /**
     * Held here so onSaveRequested can reach the step; whichever of getStep or the adapter asks
     * first creates it.
     */
    AssetStepperContactFragment contactFragment;

    /**
     * This returns the asset that the activity is changing the contact for.
     *
     * @return The asset.
     */
    @Override
    public Asset getAsset() {
        return this.asset;
    }

    /** The steps load their lists themselves; the host shows no loading state of its own. */
    @Override
    public void setLoading(boolean loading) {
    }

    @Override
    protected StepperPagerAdapter createAdapter() {
        return new ChangeContactFragmentAdapter(getSupportFragmentManager());
    }

    @Override
    protected IStepperFragment getStep(int position) {
        // The position is ignored because there is only one step; every call returns the same
        // fragment.
        if(this.contactFragment == null) {
            this.contactFragment = AssetStepperContactFragment.newInstance();
        }
        return this.contactFragment;
    }

    @Override
    protected String getStepTitle(int position) {
        return getString(R.string.asset_contact_step_title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Callers must use the key "assetUuid" here, not "asset_uuid" as AssetDetailsActivity
        // does.
        String assetUuid = getIntent().getStringExtra("assetUuid");
        if(assetUuid == null) {
            finish();
            return;
        }
        asset = FaDataStores.getInstance().assetStore.get(assetUuid);
        // Starts out holding only customer_ref, taken from the asset's location, so the asset and
        // its location must exist. getStepData returns this same object.
        contactJson = new JSONObject();
        try {
            contactJson.put("customer_ref", asset.getLocation().getCustomerRef());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_close);
            actionBar.setTitle(R.string.asset_contact_step_title);
        }

        if(toolbar != null) {
            // The close button asks before leaving instead of finishing directly, so unsaved
            // contact choices aren't lost by accident.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                        showDiscardDialog();
                }
            });
        }
    }

    protected void showDiscardDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.asset_wizard_discard_title);
        builder.setMessage(R.string.asset_wizard_discard_message);
        builder.setPositiveButton(R.string.asset_wizard_discard_yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Discarding stores nothing and reports a cancel to the caller.
                        setResult(Activity.RESULT_CANCELED);
                        overridePendingTransition(2130772065, 2130772066);
                        finish();
                    }
                });
        builder.setNegativeButton(R.string.asset_wizard_discard_no,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();

    }

    @Override
    public void onBackPressed() {
        // Back leaves without the discard prompt; since no result is set, the caller gets
        // Android's default RESULT_CANCELED.
        super.onBackPressed();
        overridePendingTransition(2130772065, 2130772066);
    }

    /**
     * Depends on contactFragment already having been created by getStep or the adapter. If the
     * fragment puts no contact_ref, optString returns null and the asset's contact ref is cleared.
     */
    @Override
    protected void onSaveRequested() {
        /* Get all of the data for the contact. */
        contactFragment.putContactRef(contactJson);

        /* Update the asset. */
        asset.setContactRef(contactJson.optString("contact_ref", null));
        FaDataStores.getInstance().assetStore.saveWithFlag(asset, true);

        /* Finish the activity with the asset. */
        Intent result = new Intent();
        // The caller finds the changed asset through the "item_id" extra.
        result.putExtra("item_id", asset.getUuid());
        setResult(Activity.RESULT_OK, result);

        finish();
    }

    protected class ChangeContactFragmentAdapter extends StepperPagerAdapter {

        public ChangeContactFragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            if(AssetContactActivity.this.contactFragment == null) {
                AssetContactActivity.this.contactFragment = AssetStepperContactFragment.newInstance();
            }
            return AssetContactActivity.this.contactFragment;
        }

        @Override
        public int getCount() {
            // Exactly one page, matching the single fragment returned by getItem.
            return 1;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);

        }

    }

    @Override
    public JSONObject getStepData() {
        return contactJson;
    }

    /**
     * Field-by-field values are ignored; the contact arrives in one piece through putContactRef at
     * save time.
     */
    @Override
    public void putValue(String fieldName, String value) { }
}
