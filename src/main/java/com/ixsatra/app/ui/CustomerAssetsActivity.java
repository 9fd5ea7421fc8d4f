/*
 * Shows a customer's assets in a two-pane layout. The left pane lists the assets and the right
 * pane shows the asset named by the launching intent. A CustomerAssetView message replaces the
 * right fragment with a new AssetFragment.
 */
package com.ixsatra.app.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.ixsatra.app.data.models.Customer;
import com.ixsatra.app.intents.FAReceiver;
import com.ixsatra.app.ui.foundation.FADualPaneActivity;

import java.util.ArrayList;
import java.util.List;

public class CustomerAssetsActivity extends FADualPaneActivity {
    private Customer customer;

    @Override
    protected void registerEventReceivers() {
        super.registerEventReceivers();
        {
            registerReceiver(AssetFragment.CustomerAssetView.class,
                    new FAReceiver<AssetFragment.CustomerAssetView>() {
                        @Override
                        public void deliver(AssetFragment.CustomerAssetView msg) {
                            AssetFragment frag = new AssetFragment();
                            setRightFragment(frag, msg);
                        }
                    });
        }
    }

    @Override
    protected void initActivityState(Bundle savedState) {
        // The customer must be restored here because createFragments builds the asset list from
        // this field.
        customer = savedState.getParcelable("customer");
    }

    @Override
    protected List<Fragment> createFragments() {
        List<Fragment> fraglist = new ArrayList<>();

        // Add list of assets
        {
            // The asset list's arguments come from the restored customer rather than from the
            // incoming intent.
            Intent assetsIntent = new CustomerAssetsFragment.CustomerAssetsView(customer);
            Fragment assetsFrag = new CustomerAssetsFragment();
            assetsFrag.setArguments(assetsIntent.getExtras());
            fraglist.add(assetsFrag);
        }

        // Add Asset fragment based on incoming intent
        {
            Fragment frag = new AssetFragment();
            // The incoming intent's extras configure the asset shown on the right.
            frag.setArguments(getIntent().getExtras());
            fraglist.add(frag);
        }

        return fraglist;
    }
}
