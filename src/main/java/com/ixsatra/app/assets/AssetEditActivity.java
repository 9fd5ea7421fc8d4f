/*
 * Screen for editing one asset, loaded from the "assetUuid" extra, that hosts an AssetEditFragment
 * and turns the fragment's callbacks into results for the caller. The fragment is added only on
 * first creation, since after a restore the fragment manager brings back the existing one. onSave
 * returns 95 with the asset uuid under "item_id", but only when something changed. onCancel
 * returns RESULT_CANCELED and onDelete returns 96.
 */
package com.ixsatra.app.assets;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.data.models.Asset;
import com.ixsatra.app.ui.foundation.FABaseActivity;

import com.ixsatra.app.R;

public class AssetEditActivity extends FABaseActivity implements AssetEditFragment.AssetEditListener {
    Asset asset;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_asset_edit);


        String assetUuid = getIntent().getStringExtra("assetUuid");
        if(assetUuid == null) {
            finish();
            return;
        }
        // The asset must exist: its name and uuid are read below with no null check.
        asset = FaDataStores.getInstance().assetStore.get(assetUuid);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(asset.getName()); // We display the asset name here
            actionBar.setSubtitle(getString(R.string.subtitle_edit));
        }
        if(toolbar != null) {
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The toolbar arrow acts exactly like back, including the exit transition.
                    onBackPressed();
                }
            });
        }

        // On a restore the fragment manager recreates the fragment itself; adding another would
        // stack a duplicate.
        if(savedInstanceState == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            Fragment fragment = new AssetEditFragment();
            Bundle bundle = new Bundle();
            bundle.putString("assetUuid", asset.getUuid());
            fragment.setArguments(bundle);
            ft.add(R.id.fragment_container, fragment);
            ft.commit();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(2130772065, 2130772066);
    }

    @Override
    public void onCancel() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    public void onSave(boolean changed) {
        // A save with no changes sets no result, so the caller sees Android's default
        // RESULT_CANCELED.
        if(changed) {
            // Pass updated asset UUID back
            Intent result = new Intent();
            result.putExtra("item_id", asset.getUuid());
            setResult(95, result);
        }
        finish();
    }


    /**
     * This finishes the activity with the result code 96.
     */
    @Override
    public void onDelete() {
        // 96 tells the caller the asset was deleted, so it should refresh instead of looking up
        // the uuid.
        setResult(96);
        finish();
    }
}
