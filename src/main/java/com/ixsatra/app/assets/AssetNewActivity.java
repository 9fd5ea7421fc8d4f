/*
 * A stepper wizard that creates a new asset. onCreate builds an ordered list of step fragments and
 * a matching list of titles. The order is details, then customer only when no "customer_uuid"
 * extra was passed, then location, area and contact. The adapter and getStep both index this one
 * list, so pager positions and step lookups agree. Steps share stepData. onSaveRequested gathers
 * every step's values, copies them onto a temporary Asset, and has the store create the persisted
 * asset. The new UUID is returned to the caller.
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
import com.ixsatra.app.utils.StringUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.StepperPagerAdapter;

public class AssetNewActivity extends StepperBaseActivity {

    AssetStepperRecordFragment recordFragment = null;
    AssetStepperCustomerFragment customerFragment = null;
    AssetStepperLocationFragment locationFragment = null;
    AssetStepperAreaFragment areaFragment = null;
    AssetStepperContactFragment contactFragment = null;

    /**
     * The single source of step order; stepTitles gets an entry at each add, so the same index
     * names the same step.
     */
    ArrayList<Fragment> fragments = new ArrayList<>();

    Asset asset;
    ArrayList<String> stepTitles = new ArrayList<String>();
    JSONObject stepData;
    /**
     * When the intent supplies a customer, it is fixed, and no customer step is built.
     */
    String customerUuid;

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
        return new NewAssetFragmentAdapter(getSupportFragmentManager());
    }

    /**
     * Besides the base colouring, the current step becomes editable exactly when it is valid.
     */
    @Override
    protected void setStepTitleColor(boolean valid) {
        super.setStepTitleColor(valid);
        getStep(currentStep).setEditable(valid);
    }

    @Override
    protected IStepperFragment getStep(int stepPosition) {
        return (IStepperFragment) fragments.get(stepPosition);
    }

    @Override
    protected String getStepTitle(int stepPosition) {
        return stepTitles.get(stepPosition);
    }

    protected void showCancelDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.asset_wizard_discard_title);
        builder.setMessage(R.string.asset_wizard_discard_message);
        builder.setPositiveButton(R.string.asset_wizard_discard_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AssetNewActivity.this.setResult(Activity.RESULT_CANCELED);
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

    /**
     * The blank asset only holds the gathered values until createAsset builds the stored one; a
     * subclass can start from something else.
     */
    protected void initAsset() {
        asset = new Asset();
    }

    @Override
    public void onBackPressed() {
        // Back steps one page back through the stepper's back button; on the first step it asks
        // before discarding.
        if (currentStep > 0)
            ((Button) findViewById(R.id.stepper_back_button)).performClick();
        else
            showCancelDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        customerUuid = getIntent().getStringExtra("customer_uuid");
        stepData = new JSONObject();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_close);
            actionBar.setTitle(R.string.asset_new_title);
        }

        if (toolbar != null)
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showCancelDialog();
                }
            });
        // Example: with "customer_uuid" given, the list is record, location, area and contact,
        // four steps with four titles. Without it, the customer step is inserted second, giving
        // five.
        initAsset();
        recordFragment = new AssetStepperRecordFragment();
        fragments.add(recordFragment);
        stepTitles.add(getString(R.string.asset_step_details));

        if (customerUuid == null) {
            customerFragment = new AssetStepperCustomerFragment();
            fragments.add(customerFragment);
            stepTitles.add(getString(R.string.asset_step_customer));
        } else {
            try {
                // The preset customer is placed in stepData so the later steps see it from the
                // start.
                stepData.put("customer_ref", customerUuid);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        locationFragment = new AssetStepperLocationFragment();
        fragments.add(locationFragment);
        stepTitles.add(getString(R.string.asset_step_location));

        areaFragment = new AssetStepperAreaFragment();
        fragments.add(areaFragment);
        stepTitles.add(getString(R.string.asset_step_area));

        contactFragment = new AssetStepperContactFragment();
        fragments.add(contactFragment);
        stepTitles.add(getString(R.string.asset_step_contact));

        // The list was filled after the inherited adapter existed, so the pager must be told to
        // recount its pages.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onSaveRequested() {
        // The record step writes the name, description, make, model and other keys read below.
        recordFragment.populateJson(stepData);
        if (customerUuid == null) {
            customerFragment.putCustomerRef(stepData);
        } else {
            try {
                stepData.put("customer_ref", customerUuid);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        locationFragment.putLocationRef(stepData);
        areaFragment.putArea(stepData);
        contactFragment.putContactRef(stepData);

        // optString with a null default means a key no step wrote becomes null on the asset, not
        // an empty string.
        asset.setContactRef(stepData.optString("contact_ref", null));
        asset.setLocationRef(stepData.optString("location_ref", null));
        asset.setName(stepData.optString("name", null));
        asset.setDescription(stepData.optString("description", null));
        asset.setMaintenanceNotes(stepData.optString("maintenance_notes", null));
        asset.setMake(stepData.optString("make", null));
        asset.setManufacturer(stepData.optString("manufacturer", null));
        asset.setManufacturerNotes(stepData.optString("manufacturer_notes", null));
        asset.setModel(stepData.optString("model", null));
        asset.setSerialNumber(stepData.optString("serial_number", null));
        asset.setArea(stepData.optString("area", null));

        // The store builds the persisted asset from these values. The returned instance replaces
        // the temporary one, so the UUID sent back belongs to the stored asset.
        asset = FaDataStores.getInstance().assetStore.createAsset(
                asset.getContact(), asset.getLocation(), asset.getName(),
                asset.getDescription(), asset.getMaintenanceNotes(), asset.getMake(),
                asset.getManufacturer(), asset.getManufacturerNotes(), asset.getModel(),
                asset.getSerialNumber(), asset.getArea(), asset.getCustomFields(),
                asset.getAttachments());

        // The same UUID is sent under two keys, "item_id" and "model_uuid".
        Intent intent = new Intent();
        intent.putExtra("item_id", asset.getUuid());
        intent.putExtra("model_uuid", asset.getUuid());

        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public JSONObject getStepData() {
        return stepData;
    }

    @Override
    public void putValue(final String fragmentId, String stepId) {
        String previousCustomerRef;
        switch (fragmentId) {
            case "customer":
                if (customerFragment == null)
                    break;
                // The previous ref is kept so that, if the user picks the same customer again, the
                // location and contact choices are kept. When the ref differs (null-safe compare),
                // both selections are cleared and re-queried so choices from the old customer do
                // not carry over.
                previousCustomerRef = stepData.optString("customer_ref");
                customerFragment.putCustomerRef(stepData);
                if (!StringUtils.equalsNullSafe(previousCustomerRef, stepData.optString("customer_ref"))) {
                    locationFragment.selectLocation(null);
                    locationFragment.onQueryChanged();
                    if (contactFragment != null) {
                        contactFragment.selectContact(null);
                        contactFragment.onQueryChanged();
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Pages come straight from the fragments list, so the page count and order always match
     * getStep.
     */
    protected class NewAssetFragmentAdapter extends StepperPagerAdapter {
        public NewAssetFragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }

        @Override
        public Fragment getItem(int i) {
            return fragments.get(i);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }
}
