/*
 * Hosts the item-association fragment in a single pane and closes once items are picked. The
 * fragment broadcasts ItemsPicked, and the registered receiver returns that event as the OK result
 * before finishing.
 */
package com.ixsatra.app.ui;

import android.os.Bundle;

import com.ixsatra.app.intents.FAReceiver;
import com.ixsatra.app.ui.foundation.FASinglePaneActivity;

public class ItemsAssociateActivity extends FASinglePaneActivity {

    @Override
    protected void registerEventReceivers() {
        super.registerEventReceivers();
        registerReceiver(ItemsAssociateFragment.ItemsPicked.class, pickReceiver);
    }

    @Override
    protected void initActivityState(Bundle initialState) {
    }

    @Override
    protected void createInitialFragment() {
        showFragment(new ItemsAssociateFragment(), getIntent());
    }

    @Override
    protected boolean usesDetailLayout() {
        return isUseTwoPane();
    }

    private FAReceiver<ItemsAssociateFragment.ItemsPicked> pickReceiver = new FAReceiver<ItemsAssociateFragment.ItemsPicked>() {
        @Override
        public void deliver(ItemsAssociateFragment.ItemsPicked picked) {
            // The picked event itself is the result data, so the caller reads the chosen uuids
            // from its "item_uuids" extra.
            setResult(RESULT_OK, picked);
            finish();
        }
    };
}
