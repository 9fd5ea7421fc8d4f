/*
 * Single-screen activity that hosts AssetsFragment and forwards any asset selection or creation to
 * AssetsActivity. It remembers the last search string from Search and SearchClear events so the
 * launched activity receives it as the "search_string" extra, which is null when no search is
 * active.
 */
package com.ixsatra.app.ui;

import android.os.Bundle;

import com.ixsatra.app.intents.FAINTENT;
import com.ixsatra.app.intents.FAReceiver;
import com.ixsatra.app.ui.cells.AssetListTwoColumnCell;
import com.ixsatra.app.ui.foundation.FAActivity;
import com.ixsatra.app.ui.foundation.FASinglePaneActivity;

public class AssetsListOnlyActivity extends FASinglePaneActivity {
    private String searchString;

    @Override
    protected boolean isSingleScreen() {
        return true;
    }

    @Override
    protected void createInitialFragment() {
        showFragment(new AssetsFragment(), null);
    }

    @Override
    protected void initActivityState(Bundle savedInstanceState) {

    }


    /****************
     * EVENT HANDLERS
     ****************/

    private void startAssetsActivity(FAINTENT intent) {
        // The received intent itself is relaunched, so its own extras travel along with the search
        // string.
        intent.putExtra("search_string", searchString);
        intent.launch(this, AssetsActivity.class);
    }

    private FAReceiver<AssetListTwoColumnCell.AssetSelected> assetSelectedReceiver = new FAReceiver<AssetListTwoColumnCell.AssetSelected>() {
        @Override
        public void deliver(AssetListTwoColumnCell.AssetSelected assetSelected) {
            startAssetsActivity(assetSelected);
        }
    };

    private FAReceiver<AssetWizardNewAssetActivity.AssetCreated> assetCreatedReceiver = new FAReceiver<AssetWizardNewAssetActivity.AssetCreated>() {
        @Override
        public void deliver(AssetWizardNewAssetActivity.AssetCreated assetCreated) {
            startAssetsActivity(assetCreated);
        }
    };

    @Override
    protected void registerEventReceivers() {
        super.registerEventReceivers();
        registerReceiver(FAActivity.Search.class, new FAReceiver<FAActivity.Search>() {
            @Override
            public void deliver(FAActivity.Search search) {
                searchString = search.getSearchString();
            }
        });

        registerReceiver(FAActivity.SearchClear.class, new FAReceiver<FAActivity.SearchClear>() {
            @Override
            public void deliver(FAActivity.SearchClear searchClear) {
                // After a clear, the next forwarded launch carries a null search string.
                searchString = null;
            }
        });

        // Selection and creation share the same forwarding path through startAssetsActivity.
        registerReceiver(AssetListTwoColumnCell.AssetSelected.class, assetSelectedReceiver);
        registerReceiver(AssetWizardNewAssetActivity.AssetCreated.class, assetCreatedReceiver);
    }

}
