/*
 * Hosts an AssetDetailsFragment for the asset named by the "asset_uuid" extra, optionally tied to
 * a time slot given by "slot_uuid". onPreInit loads the asset and finishes when it is missing.
 * onPostInit adds the fragment to the job times container and passes on the asset uuid and any
 * non-blank slot uuid. The activity counts as a job activity only when a slot uuid was supplied.
 * When the model is reloaded, it finishes with result code 96 so the caller can refresh.
 */
package com.ixsatra.app.assets;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.ixsatra.app.R;
import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.data.models.Asset;
import com.ixsatra.app.data.models.TimeSlot;
import com.ixsatra.app.jobs.JobBaseActivity;
import com.ixsatra.app.listeners.OnModelChangeListener;
import com.ixsatra.app.utils.ModelUtils;
import com.ixsatra.app.utils.StringUtils;

public final class AssetDetailsActivity extends JobBaseActivity implements OnModelChangeListener {

    /* Models */
    private Asset asset;

    @Override
    public boolean isJobActivity() {
        Intent intent = getIntent();
        String slotUuid = intent != null ? intent.getStringExtra("slot_uuid") : null;
        // A missing intent or a blank slot uuid means the asset is shown on its own, not as part
        // of a job.
        return StringUtils.isNotBlank(slotUuid);
    }

    /**
     * Title text for the asset.
     *
     * @return The asset name, or an empty string if there is none.
     */
    @Override
    public String getTitleText() {
        /* Get the asset. */
        this.asset = (Asset) ModelUtils.reloadModel(this.asset);

        /* If asset is null, return nothing. */
        String name = (this.asset != null) ? this.asset.getName() : null;

        /* Return */
        return (name == null) ? "" : name;
    }

    @Override
    public void onPreInit() {
        super.onPreInit();
        String assetUuid = getIntent().getStringExtra("asset_uuid");
        this.asset = FaDataStores.getInstance().assetStore.get(assetUuid);
        // With no stored asset there is nothing to show, so the screen closes.
        if(asset == null) {
            finish();
            return;
        }

        // optional slot
        String slotUuid = getIntent().getStringExtra("slot_uuid");
        TimeSlot slot = StringUtils.isNotBlank(slotUuid) ? FaDataStores.getInstance().timeSlotStore.get(slotUuid) : null;
    }

    @Override
    public void onPostInit() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment fragment = new AssetDetailsFragment();
        Bundle bundle = new Bundle();
        // Guards the case where onPreInit already finished for lack of an asset; the fragment then
        // gets no asset uuid.
        if (this.asset != null) {
            bundle.putString("asset_uuid", this.asset.getUuid());
        }
        String slotUuid = getIntent().getStringExtra("slot_uuid");
        // The slot uuid is passed on only when it is non-blank, so the fragment sees it under the
        // same rule as isJobActivity.
        if(StringUtils.isNotBlank(slotUuid)) {
            bundle.putString("slot_uuid", slotUuid);
        }
        fragment.setArguments(bundle);
        ft.add(R.id.job_times_container, fragment);
        ft.commit();
    }

    @Override
    public void onModelChanged(String modelUuid) {

    }

    @Override
    public void onModelCleared() {

    }

    @Override
    public void onModelReloaded() {
        // A reload closes this screen instead of refreshing it in place; the caller receives 96
        // through finishWithRefresh.
        finishWithRefresh();
    }

    /**
     * Finishes the activity with result code 96.
     */
    public void finishWithRefresh() {
        setResult(96);
        finish();
    }

    @Override
    public boolean hasNavigationDrawer() {
        return false;
    }

    @Override
    public boolean useAlternateLayout() {
        return true;
    }

    public static final class Companion {
        private Companion() { }
    }
    static {
        new Companion();
    }
}
