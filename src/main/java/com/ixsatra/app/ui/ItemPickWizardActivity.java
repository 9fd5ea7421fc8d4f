package com.ixsatra.app.ui;

import android.content.Intent;
import android.os.Bundle;

import com.ixsatra.app.intents.FAReceiver;
import com.ixsatra.app.ui.foundation.FASinglePaneActivity;
import com.ixsatra.app.utils.CrashReporting;

/**
 * Activity for picking an item. After an item has been picked, control is returned
 * to the calling activity with the ItemsFragment.ItemPicked extras in the result intent.
 */
public class ItemPickWizardActivity extends FASinglePaneActivity {


    @Override
    protected boolean usesDetailLayout() {
        return isUseTwoPane();
    }



    private FAReceiver<ItemsFragment.ItemPicked> pickedReceiver = new FAReceiver<ItemsFragment.ItemPicked>() {
        @Override
        public void deliver(ItemsFragment.ItemPicked message) {
            // Records whether each part of the pick is null, for crash reports, before the result
            // is returned.
            CrashReporting.recordKey("ItemPicked_Item", (null == message.getItem() ? "Is null!" : "Not null"));
            CrashReporting.recordKey("ItemPicked_Task", (null == message.getTask() ? "Is null!" : " Not null"));
            CrashReporting.recordKey("ItemPicked_Acc", (null == message.getAccomplished() ? "Is null!" : "Not null"));
            onItemPicked(message);
        }
    };

    @Override
    protected void registerEventReceivers() {
        super.registerEventReceivers();
        registerReceiver(ItemsFragment.ItemPicked.class, pickedReceiver);
    }

    @Override public void onBackPressed() {
        // Back returns RESULT_OK with an empty intent, not RESULT_CANCELED. Callers must handle a
        // result with no extras.
        setResult(RESULT_OK,new Intent());
        super.onBackPressed();
    }

    @Override
    protected void createInitialFragment() {
        ItemsFragment rf = new ItemsFragment();
        showFragment(rf, getIntent());
    }

    /**
     * Completion of an item selection operation.
     * @param message ItemPicked whose extras are returned to the caller.
     */
    protected void onItemPicked(ItemsFragment.ItemPicked message) {
        Intent intent = new Intent();
        // Every extra of the pick event is copied into the result for the caller.
        intent.putExtras(message);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void initActivityState(Bundle savedInstanceState) {

    }


}
