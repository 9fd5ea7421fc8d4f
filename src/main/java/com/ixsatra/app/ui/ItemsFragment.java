/*
 * Shows the item catalogue as a searchable two-column list and handles taps in one of two modes.
 * In pick mode, a tapped or newly created item is broadcast as ItemPicked together with the task
 * and accomplishment from the arguments. Otherwise a tap broadcasts ItemSelected, which this
 * fragment also receives to mark the current item and highlight it on dual-pane tablets. Listing,
 * viewing and creating depend on "Product" permissions, but pick mode skips the listing and
 * viewing checks. The new-item menu action opens the item form for a result, and onActivityResult
 * turns that result into the matching event.
 */
package com.ixsatra.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.ixsatra.app.R;
import com.ixsatra.app.data.interfaces.IResultIterator;
import com.ixsatra.app.data.models.Accomplished;
import com.ixsatra.app.data.models.Item;
import com.ixsatra.app.data.models.Task;
import com.ixsatra.app.intents.FAINTENT;
import com.ixsatra.app.intents.FAReceiver;
import com.ixsatra.app.ui.cells.DisabledContentCell;
import com.ixsatra.app.ui.cells.TipCell;
import com.ixsatra.app.ui.cells.TwoColumnCell;
import com.ixsatra.app.ui.cells.TwoColumnHeaderCell;
import com.ixsatra.app.ui.foundation.FAMenuItem;
import com.ixsatra.app.ui.foundation.FASearchListFragment;
import com.ixsatra.app.ui.foundation.cell.Cell;
import com.ixsatra.app.utils.CrashReporting;
import com.ixsatra.app.utils.Entities;
import com.ixsatra.app.utils.Popup;
import com.ixsatra.app.utils.StringUtils;

import java.util.List;

import unnamed.CellBuildException;

public class ItemsFragment extends FASearchListFragment {

    private static final String tag = ItemsFragment.class.getName();
    /**
     * Request code for the item form; onActivityResult handles only this code itself and passes
     * others to the base class.
     */
    private static final int ADD_ITEM = 23;
    /**
     * The current item. It is set from the "item" argument, from ItemSelected and from
     * ItemCreated, and compared with each row to mark the selected one.
     */
    private Item item;

    private boolean pickMode;

    @Override
    protected void saveEditors() {

    }

    @Override
    protected void registerIntentReceivers() {
        super.registerIntentReceivers();
        registerMenuItem(FAMenuItem.NEW_ITEM, new FAReceiver<FAMenuItem.MenuActionItemNew>() {
            @Override
            public void deliver(FAMenuItem.MenuActionItemNew event) {
                // Without create permission an unauthorized popup is broadcast instead of opening
                // the form.
                if (Entities.getInstance().hasPermission("Product", Entities.Permissions.CREATE, true)) {
                    event.launchFromFragment(ItemsFragment.this, ItemFormActivity.class, ADD_ITEM);
                } else {
                    new Popup(R.array.popup_unauthorized).broadcast();
                }
            }
        });

        registerIntent(ItemsFragment.ItemSelected.class, new FAReceiver<ItemsFragment.ItemSelected>() {
            @Override
            public void deliver(ItemSelected event) {
                // Rebuilding the cells moves the highlight to the newly selected row.
                item = event.getItem();
                refreshCells();
            }
        });

        registerIntent(ItemFormFragment.ItemCreated.class, new FAReceiver<ItemFormFragment.ItemCreated>() {
            @Override
            public void deliver(ItemFormFragment.ItemCreated event) {
                // The created item becomes current and is passed as pending data. getStartPosition
                // below matches such a payload against the listed items to find its row.
                item = event.getItem();
                setPendingDataAndRefresh(item);
            }
        });
    }

    private Task task;
    private Accomplished accomplished;

    @Override
    protected void initFromArguments(Bundle args) {

        // task and acc are read only in pick mode; outside it they keep their earlier values.
        pickMode = args.getBoolean("pickMode", false);
        if (pickMode) {
            task = args.getParcelable("task");
            accomplished = args.getParcelable("acc");
        }
        // The "item" argument serves both as the current item and as the pending data to position
        // on.
        setPendingData(item = args.getParcelable("item"));
    }

    @Override
    protected void populateCells(List<Cell> cells) {
        cells.clear();
    }

    private class ItemCellGenerator extends CellGenerator {
        private IResultIterator<Item> cursor;
        private String searchText;
        private int count;
        private boolean searching;

        @Override
        protected void resetCells() {
            // Outside pick mode and without LIST permission no query runs, so cursor stays null
            // and count keeps its earlier value, 0 on the first run.
            if (!(pickMode
                    || Entities.getInstance().hasPermission("Product", Entities.Permissions.LIST, true))) {
                return;
            }

            searchText = getSearchQuery();
            if (!StringUtils.isBlank(searchText)) {
                cursor = dataStores.itemStore.searchItems(searchText);
                searching = true;
            } else {
                cursor = dataStores.itemStore.getAll();
                searching = false;
            }
            count = cursor.getCount();
            hideProgress();
        }

        @Override
        protected void clearCells() {
            // cursor is still null when resetCells returned before querying.
            if (cursor != null) {
                cursor.close();
            }
        }

        @Override
        protected int countCells() {
            // Without permission: header and the disabled content cell
            int result = 2;

            // With permission, zero results give only the header (1). Otherwise the count covers
            // the header, the column header and one row per item, e.g. 5 items give 7.
            if (pickMode || Entities.getInstance().hasPermission("Product", Entities.Permissions.LIST, true)) {
                result = count == 0
                        ? 1
                        : 2 + count;
            }

            return result;
        }

        @Override
        protected int getStartPosition(Object payload) {
            // Returns the row of the matching item, adding 2 to skip the status and column
            // headers. For example, the third item (index 2) lands on row 4. The cursor is rewound
            // whether or not a match is found, so generateCells still reads from the first item.
            if (count == 0) {
                return -1;
            }

            int result = 0;
            while (cursor.hasNext()) {
                Item item = cursor.next();

                if (item.equals(payload)) {
                    cursor.rewind();
                    return result + 2;
                }

                result++;
            }

            cursor.rewind();
            return -1;
        }

        @Override
        protected void generateCells() throws CellBuildException {
            TipCell header = new TipCell();
            String message = count == 0
                    ? activity.getResources().getString(searching ? R.string.no_item_search : R.string.no_item)
                    : activity.getResources().getQuantityString(searching ? R.plurals.item_search_status : R.plurals.item_status, count, count);

            header.text = message;

            addCell(header);

            // Without permission the list is the header plus a disabled cell, matching the 2 that
            // countCells reports.
            if (!(pickMode || Entities.getInstance().hasPermission("Product", Entities.Permissions.LIST, true))) {
                addCell(new DisabledContentCell());
                return;
            }

            // The column header appears only when there are results, matching the 1 versus 2 +
            // count in countCells.
            if (count != 0) {
                TwoColumnHeaderCell itemHeader = new TwoColumnHeaderCell();
                itemHeader.title = getString(R.string.label_item_name);
                addCell(itemHeader);

                while (cursor.hasNext()) {
                    final Item item = cursor.next();
                    TwoColumnCell tabularCell = new TwoColumnCell();

                    tabularCell.title = item.getName();
                    tabularCell.subtitle = item.getPartNumber();
                    tabularCell.detail = item.getDescription();
                    // The row keeps its item as tag, and the click listener reads the item back
                    // from the tapped view's cell.
                    tabularCell.tag = item;
                    // Rows are highlighted only on dual-pane tablets, and only the one equal to
                    // the current item.
                    tabularCell.selected = isDualPaneTablet()
                            && item.equals(ItemsFragment.this.item);
                    tabularCell.clickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Item item = (Item) ((TwoColumnCell) ((TwoColumnCell.TwoColumnCellView) view).getCell()).tag;

                            Log.d(tag, item.toString());
                            // Pick mode broadcasts without checking VIEW permission and records
                            // whether task and acc were null for crash reports. Outside pick mode
                            // VIEW permission is required, or an unauthorized popup is shown.
                            if (pickMode) {
                                CrashReporting.recordKey("onClick_Item", "Not null");
                                CrashReporting.recordKey("onClick_Task", task == null ? "Is null!" : " Not null");
                                CrashReporting.recordKey("onClick_Acc", accomplished == null ? "Is null!" : "Not null");
                                new ItemsFragment.ItemPicked(item, task, accomplished).broadcast();

                            } else if (Entities.getInstance().hasPermission("Product", Entities.Permissions.VIEW, true)) {
                                new ItemSelected(item).broadcast();
                            } else {
                                new Popup(R.array.popup_unauthorized).broadcast();
                            }
                        }
                    };

                    addCell(tabularCell);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than OK are dropped for every request code, so they never reach the base
        // class.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case ADD_ITEM:
                // The form returns the new item under "item". In pick mode it is queued as
                // ItemPicked with this fragment's task and acc; otherwise it is queued as
                // ItemCreated, which this fragment's own receiver makes the current item.
                Item item = data.getParcelableExtra("item");
                if (pickMode) {
                    CrashReporting.recordKey("onActivityResult_Item", item == null ? "Is null!" : "Not null");
                    CrashReporting.recordKey("onActivityResult_Task", task == null ? "Is null!" : " Not null");
                    CrashReporting.recordKey("onActivityResult_Acc", accomplished == null ? "Is null!" : "Not null");
                    queueIntent(new ItemPicked(item, task, accomplished));
                } else {
                    queueIntent(new ItemFormFragment.ItemCreated(item));
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected CellGenerator createCellGenerator() {
        return new ItemCellGenerator();
    }

    @Override
    protected String getTitle() {
        return pickMode
                ? getString(R.string.title_add_item)
                : getString(R.string.items);
    }

    /**
     * Item is selected. Item is returned via parcelable
     */
    public static class ItemSelected extends FAINTENT {
        public ItemSelected() {
        }

        public Item getItem() {
            return getParcelableExtra("item");
        }

        public ItemSelected(Item selection) {
            putExtra("item", selection);
        }
    }

    /**
     * Item has been picked. Item is returned via parcelable
     */
    public static class ItemPicked extends FAINTENT {
        public ItemPicked() {
        }

        public Accomplished getAccomplished() {
            return getParcelableExtra("acc");
        }

        public Item getItem() {
            return getParcelableExtra("item");
        }

        public Task getTask() {
            return getParcelableExtra("task");
        }

        /**
         * The keys "item", "task" and "acc" are the ones the getters above read back.
         */
        public ItemPicked(Item selection, Task task, Accomplished accomplished) {
            putExtra("item", selection);
            putExtra("task", task);
            putExtra("acc", accomplished);
        }
    }

    /**
     * User wants to pick an item
     */
    public static class ItemPick extends FAINTENT {
        public ItemPick() {
        }

        /**
         * "pickMode", "task" and "acc" are the keys initFromArguments reads, so launching with
         * these extras opens the list in pick mode. This form leaves acc unset, so the picked
         * event carries a null accomplishment.
         */
        public ItemPick(Task task) {
            putExtra("pickMode", true);
            putExtra("task", task);
        }

        public ItemPick(Task task, Accomplished accomplished) {
            putExtra("pickMode", true);
            putExtra("task", task);
            putExtra("acc", accomplished);
        }
    }
}
