/*
 * Hosts ItemFormFragment in a single-pane activity and turns the fragment's outcome messages into
 * the activity result. Each of the four receivers registered in registerEventReceivers sets a
 * result and finishes, so the screen closes on a create, edit, delete or cancel message.
 */
package com.ixsatra.app.ui;

import android.os.Bundle;

import com.ixsatra.app.intents.FAReceiver;
import com.ixsatra.app.ui.foundation.FASinglePaneActivity;

public class ItemFormActivity extends FASinglePaneActivity {


    @Override
    protected boolean usesDetailLayout() {
        return isUseTwoPane();
    }



    private FAReceiver<ItemFormFragment.ItemCreated> createdReceiver = new FAReceiver<ItemFormFragment.ItemCreated>() {
        @Override
        public void deliver(ItemFormFragment.ItemCreated message) {
            // The message itself is the result intent, so the caller gets the saved item under the
            // item extra.
            setResult(RESULT_OK, message);
            finish();
        }
    };

    private FAReceiver<ItemFormFragment.ItemEdited> editedReceiver = new FAReceiver<ItemFormFragment.ItemEdited>() {
        @Override
        public void deliver(ItemFormFragment.ItemEdited message) {
            setResult(RESULT_OK, message);
            finish();
        }
    };

    private FAReceiver<ItemFormFragment.ItemDeleted> deletedReceiver = new FAReceiver<ItemFormFragment.ItemDeleted>() {
        @Override
        public void deliver(ItemFormFragment.ItemDeleted message) {
            // ItemDeleted carries no extras, so RESULT_OK alone tells the caller that the deletion
            // happened.
            setResult(RESULT_OK, message);
            finish();
        }
    };

    private FAReceiver<ItemFormFragment.ItemFormCanceled> canceledReceiver = new FAReceiver<ItemFormFragment.ItemFormCanceled>() {
        @Override
        public void deliver(ItemFormFragment.ItemFormCanceled message) {
            // No data is returned on cancel.
            setResult(RESULT_CANCELED);
            finish();
        }
    };

    @Override
    protected void registerEventReceivers() {
        super.registerEventReceivers();
        registerReceiver(ItemFormFragment.ItemCreated.class, createdReceiver);
        registerReceiver(ItemFormFragment.ItemEdited.class, editedReceiver);
        registerReceiver(ItemFormFragment.ItemFormCanceled.class, canceledReceiver);
        registerReceiver(ItemFormFragment.ItemDeleted.class, deletedReceiver);
    }

    @Override
    protected void createInitialFragment() {
        // The launch intent is handed on to the fragment. ItemFragment launches this activity with
        // an ItemEdit message, which carries the item extra.
        ItemFormFragment rf = new ItemFormFragment();
        showFragment(rf, getIntent());
    }

    @Override
    protected void initActivityState(Bundle savedInstanceState) {

    }


}
