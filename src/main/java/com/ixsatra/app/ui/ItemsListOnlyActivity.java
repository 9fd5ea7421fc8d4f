/*
 * Shows only the item list in a single pane. When an item there is selected or created, it opens
 * the full items screen using that event as the launch intent. It tracks the current search text
 * from Search and SearchClear events and attaches it to the forwarded event.
 */
package com.ixsatra.app.ui;

import android.os.Bundle;

import com.ixsatra.app.intents.FAINTENT;
import com.ixsatra.app.intents.FAReceiver;
import com.ixsatra.app.ui.foundation.FAActivity;
import com.ixsatra.app.ui.foundation.FASinglePaneActivity;

public class ItemsListOnlyActivity extends FASinglePaneActivity {

    /**
     * Null before any search and after a clear, and forwarded as-is in both cases.
     */
    private String searchString;

    @Override
    protected boolean isSingleScreen() {
        return true;
    }

    @Override
    protected void initActivityState(Bundle initialState) {
    }

    @Override
    protected void registerEventReceivers() {
        super.registerEventReceivers();

        registerReceiver(FAActivity.Search.class, new FAReceiver<FAActivity.Search>() {
            @Override
            public void deliver(FAActivity.Search event) {
                searchString = event.getSearchString();
            }
        });

        registerReceiver(FAActivity.SearchClear.class, new FAReceiver<FAActivity.SearchClear>() {
            @Override
            public void deliver(FAActivity.SearchClear event) {
                searchString = null;
            }
        });

        registerReceiver(ItemsFragment.ItemSelected.class, itemSelectedReceiver);
        registerReceiver(ItemFormFragment.ItemCreated.class, itemCreatedReceiver);
    }

    @Override
    protected void createInitialFragment() {
        showFragment(new ItemsFragment(), null);
    }

    private FAReceiver<ItemsFragment.ItemSelected> itemSelectedReceiver = new FAReceiver<ItemsFragment.ItemSelected>() {
        @Override
        public void deliver(ItemsFragment.ItemSelected event) {
            forwardToItems(event);
        }
    };

    private FAReceiver<ItemFormFragment.ItemCreated> itemCreatedReceiver = new FAReceiver<ItemFormFragment.ItemCreated>() {
        @Override
        public void deliver(ItemFormFragment.ItemCreated event) {
            forwardToItems(event);
        }
    };

    private void forwardToItems(FAINTENT intent) {
        // The event is reused as the launch intent, so its "item" extra reaches ItemsActivity
        // along with "search_string". ItemsActivity hands those extras to its list fragment, which
        // takes "item" as the current item.
        intent.putExtra("search_string", searchString);
        intent.launch(this, ItemsActivity.class);
    }
}
