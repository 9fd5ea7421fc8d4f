/*
 * Shows one item read-only and keeps it current as selection and creation messages arrive. Each
 * refresh reloads the item from dataStores.itemStore by its uuid, so edits saved elsewhere appear
 * and a deleted item is noticed. When no item is found it shows a not-found message and closes
 * itself with a back press posted to the main thread. Edit requests are passed on by launching
 * ItemFormActivity.
 */
package com.ixsatra.app.ui;

import android.os.Bundle;
import android.os.Handler;

import com.ixsatra.app.R;
import com.ixsatra.app.data.models.Item;
import com.ixsatra.app.intents.FAReceiver;
import com.ixsatra.app.ui.cells.ItemViewCell;
import com.ixsatra.app.ui.cells.SimpleMessageCell;
import com.ixsatra.app.ui.foundation.FANormalFragment;
import com.ixsatra.app.ui.foundation.cell.Cell;

import java.util.List;

public class ItemFragment extends FANormalFragment {

    private Item item;

    private void closeWhenNoItem() {
        // Posting defers the back press until populateCells has returned, instead of navigating
        // while cells are being built; the activity may be gone by then, hence the null check.
        Handler handler = new Handler(getActivity().getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (getFaActivity() != null) {
                    getFaActivity().onBackPressed();
                }
            }
        });
    }

    @Override
    protected void registerIntentReceivers() {
        super.registerIntentReceivers();
        registerIntent(ItemsFragment.ItemSelected.class, new FAReceiver<ItemsFragment.ItemSelected>() {
            @Override
            public void deliver(ItemsFragment.ItemSelected message) {
                // The selected item replaces the shown one and the cells are rebuilt from the
                // store.
                item = message.getItem();
                refreshCells();
            }
        });

        registerIntent(ItemFormFragment.ItemCreated.class, new FAReceiver<ItemFormFragment.ItemCreated>() {
            @Override
            public void deliver(ItemFormFragment.ItemCreated message) {
                item = message.getItem();
                refreshCells();
            }
        });

        registerIntent(ItemFormFragment.ItemEdit.class, new FAReceiver<ItemFormFragment.ItemEdit>() {
            @Override
            public void deliver(ItemFormFragment.ItemEdit message) {
                // Editing happens in ItemFormActivity; this fragment only forwards the request.
                message.launch(getFaActivity(), ItemFormActivity.class);
            }
        });
    }

    @Override protected void initFromArguments(final Bundle bundle) {
        item = bundle.getParcelable("item");
    }

    @Override protected void saveEditors() { }

    @Override
    protected void populateCells(List<Cell> cells) {
        cells.clear();

        if (item != null) {
            // The store copy replaces the held one; if get finds nothing for the uuid, the
            // not-found branch below runs.
            item = dataStores.itemStore.get(item.getUuid());
        }

        if (item == null) {
            cells.add(new SimpleMessageCell(R.string.item_not_found));
            // A detached fragment shows the message but does not try to close.
            if (!isDetached()) {
                closeWhenNoItem();
            }
        } else {
            ItemViewCell si = new ItemViewCell();
            si.item = item;
            cells.add(si);
        }
    }

    @Override protected String getTitle() {
        // With nothing loaded the fixed title Item is used.
        if (item == null) {
            return "Item";
        } else {
            return item.getName();
        }
    }
}
