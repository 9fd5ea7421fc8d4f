/*
 * A stepper wizard that moves an existing asset to another customer, location, area and contact.
 * The intent action chooses the steps: "action_change_customer" gives four, starting with
 * customer, and "action_change_location" gives three, starting with location. Each step fragment
 * writes its choice into the shared stepData JSON, which onCreate seeds with the asset's current
 * customer ref. onSaveRequested gathers every created step's value, copies the contact, location
 * and area refs onto the asset, and saves it. The asset's UUID is returned as "item_id".
 */
package com.ixsatra.app.assets;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ixsatra.app.R;
import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.data.models.Asset;
import com.ixsatra.app.ui.foundation.IStepperFragment;
import com.ixsatra.app.ui.foundation.StepperBaseActivity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.StepperPagerAdapter;

public class AssetMoveActivity extends StepperBaseActivity {
    Asset asset;
    /**
     * Shared with the steps through getStepData; the keys read here are "customer_ref",
     * "location_ref", "area" and "contact_ref".
     */
    JSONObject stepData;

    /**
     * The adapter's getItem creates these only when the pager first asks for that position, so
     * they can still be null in getStep, putValue and onSaveRequested.
     */
    AssetStepperCustomerFragment customerFragment = null;
    AssetStepperLocationFragment locationFragment = null;
    AssetStepperAreaFragment areaFragment = null;
    AssetStepperContactFragment contactFragment = null;

    /**
     * Stays empty until the first getStepTitle call fills it through loadStepTitles.
     */
    ArrayList<String> stepTitles = new ArrayList<String>();

    @Override
    public Asset getAsset() {
        return asset;
    }

    /** The steps load their lists themselves; the host shows no loading state of its own. */
    @Override
    public void setLoading(boolean loading) {
    }

    @Override
    protected StepperPagerAdapter createAdapter() {
        return new MoveAssetFragmentAdapter(getSupportFragmentManager());
    }

    @Override
    protected IStepperFragment getStep(int stepPosition) {
        // Position order must match the adapter's getItem. Any other action, a position out of
        // range, or a fragment not yet created yields null.
        String action = getIntent().getAction();
        if (action.equals("action_change_customer")) {
            if (stepPosition == 0)
                return customerFragment;
            else if (stepPosition == 1)
                return locationFragment;
            else if (stepPosition == 2)
                return areaFragment;
            else if (stepPosition == 3)
                return contactFragment;
        } else if (action.equals("action_change_location")) {
            if (stepPosition == 0)
                return locationFragment;
            else if (stepPosition == 1)
                return areaFragment;
            else if (stepPosition == 2)
                return contactFragment;
        }
        return null;
    }

    @Override
    protected String getStepTitle(int stepPosition) {
        // An empty list means the titles were never loaded, so the load happens once and later
        // calls reuse it.
        if (stepTitles.size() == 0)
            loadStepTitles();
        return stepTitles.get(stepPosition);
    }

    protected void showCancelDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.asset_wizard_discard_title);
        builder.setMessage(R.string.asset_wizard_discard_message);
        builder.setPositiveButton(R.string.asset_wizard_discard_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Discarding reports RESULT_CANCELED, so the caller sees no move.
                AssetMoveActivity.this.setResult(Activity.RESULT_CANCELED);
                overridePendingTransition(2130772065, 2130772066);
                finish();
            }
        });
        builder.setNegativeButton(R.string.asset_wizard_discard_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    protected void loadStepTitles() {
        String action = getIntent().getAction();
        // Example: "action_change_customer" adds customer, then falls into the next case for
        // location, area and contact, giving four titles to match getCount's 4. An unknown action
        // leaves the list empty.
        switch (action) {
            case "action_change_customer":
                stepTitles.add(getString(R.string.asset_step_customer));
                // falls through: changing the customer also needs the location steps
            case "action_change_location":
                stepTitles.add(getString(R.string.asset_step_location));
                stepTitles.add(getString(R.string.asset_step_area));
                stepTitles.add(getString(R.string.asset_step_contact));
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back steps one page back through the stepper's own back button. Only on the first step
        // does it ask to discard.
        if (currentStep > 0)
            ((Button) findViewById(R.id.stepper_back_button)).performClick();
        else
            showCancelDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        stepData = new JSONObject();

        // Seeding customer_ref from the asset's current location means steps reading stepData see
        // the current customer, even under "action_change_location", which has no customer step.
        String assetUuid = getIntent().getStringExtra("asset_uuid");
        asset = FaDataStores.getInstance().assetStore.get(assetUuid);
        try {
            stepData.put("customer_ref", asset.getLocation().getCustomerRef());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_close);
            actionBar.setTitle(R.string.asset_move_title);
        }

        // The close icon in the toolbar also asks before discarding.
        if (toolbar != null)
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showCancelDialog();
                }
            });
    }

    @Override
    protected void onSaveRequested() {
        if (customerFragment != null)
            customerFragment.putCustomerRef(stepData);
        if (locationFragment != null)
            locationFragment.putLocationRef(stepData);
        if (areaFragment != null)
            areaFragment.putArea(stepData);
        if (contactFragment != null)
            contactFragment.putContactRef(stepData);
        asset.setContactRef(stepData.optString("contact_ref", null));
        asset.setLocationRef(stepData.optString("location_ref", null));
        asset.setArea(stepData.optString("area", null));

        FaDataStores.getInstance().assetStore.saveWithFlag(asset, true);

        // The caller finds the moved asset by its UUID under "item_id".
        Intent intent = new Intent();
        intent.putExtra("item_id", asset.getUuid());

        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public JSONObject getStepData() {
        return stepData;
    }

    @Override
    public void putValue(String fragmentId, String stepId) {
        switch (fragmentId) {
            case "customer":
                customerFragment.putCustomerRef(stepData);
                locationFragment.onQueryChanged();
                if (contactFragment != null)
                    contactFragment.onQueryChanged();
                break;
        }
    }

    /**
     * Pager adapter whose pages depend on the intent action.
     */
    protected class MoveAssetFragmentAdapter extends StepperPagerAdapter {
        public MoveAssetFragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }

        /**
         * Each step fragment is created on first request and cached in the activity's field. This
         * lets getStep, putValue and onSaveRequested reach the same instance the pager shows.
         * Later requests return the cached fragment.
         */
        @Override
        public Fragment getItem(int i) {
            String action = getIntent().getAction();
            if (action.equals("action_change_customer")) {
                if (i == 0) {
                    if (customerFragment == null)
                        customerFragment = AssetStepperCustomerFragment.newInstance();
                    return customerFragment;
                } else if (i == 1) {
                    if (locationFragment == null)
                        locationFragment = AssetStepperLocationFragment.newInstance();
                    return locationFragment;
                } else if (i == 2) {
                    if (areaFragment == null)
                        areaFragment = AssetStepperAreaFragment.newInstance();
                    return areaFragment;
                } else if (i == 3) {
                    if (contactFragment == null)
                        contactFragment = AssetStepperContactFragment.newInstance();
                    return contactFragment;
                }
            } else if (action.equals("action_change_location")) {
                if (i == 0) {
                    if (locationFragment == null)
                        locationFragment = AssetStepperLocationFragment.newInstance();
                    return locationFragment;
                } else if (i == 1) {
                    if (areaFragment == null)
                        areaFragment = AssetStepperAreaFragment.newInstance();
                    return areaFragment;
                } else if (i == 2) {
                    if (contactFragment == null)
                        contactFragment = AssetStepperContactFragment.newInstance();
                    return contactFragment;
                }
            }
            return null;
        }

        /**
         * Page count per action; it must match the number of titles loadStepTitles adds for the
         * same action.
         */
        @Override
        public int getCount() {
            String action = getIntent().getAction();
            switch (action) {
                case "action_change_customer":
                    return 4;
                case "action_change_location":
                    return 3;
                default:
                    return 0;
            }
        }
    }
}
