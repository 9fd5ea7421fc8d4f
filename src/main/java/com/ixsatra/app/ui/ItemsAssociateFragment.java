/*
 * Lists items that can be associated with a task as checkboxes and collects the uuids the user
 * checks. Checkbox events add or remove uuids in a selection kept in the fragment's auto-save
 * container, which also holds the checkbox cells built so far. The cell generator queries the item
 * store, by search text or for all items available to the task, and emits a status header followed
 * by one checkbox per result. The bottom action broadcasts the collected uuids as ItemsPicked, and
 * a banner prompts the user while at least one uuid is selected.
 */
package com.ixsatra.app.ui;

import android.os.Bundle;

import com.ixsatra.app.R;
import com.ixsatra.app.data.interfaces.IResultIterator;
import com.ixsatra.app.data.models.Item;
import com.ixsatra.app.data.models.Task;
import com.ixsatra.app.intents.FAINTENT;
import com.ixsatra.app.intents.FAReceiver;
import com.ixsatra.app.ui.cells.CheckboxCell;
import com.ixsatra.app.ui.cells.TipCell;
import com.ixsatra.app.ui.foundation.FASearchListFragment;
import com.ixsatra.app.ui.foundation.cell.Cell;
import com.ixsatra.app.utils.AutoSaveContainer;
import com.ixsatra.app.utils.CrashReporting;
import com.ixsatra.app.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import unnamed.CellBuildException;

public class ItemsAssociateFragment extends FASearchListFragment {
    /**
     * Read from the "task" argument; its uuid scopes both store queries, so arguments must be
     * applied before cells are generated.
     */
    private Task task;


    @Override
    protected void saveEditors() {

    }

    /**
     * cells holds the checkbox cells in list order so they can be emitted again, and selectedUuids
     * holds the checked item uuids in the order they were checked.
     */
    private static class SelectionState extends AutoSaveContainer {
        private List<CheckboxCell> cells;
        private ArrayList<String> selectedUuids;

    }

    private final SelectionState selection = new SelectionState();

    public ItemsAssociateFragment() {
        setAutoSaveContainer(selection);
    }

    @Override
    protected void registerIntentReceivers() {
        super.registerIntentReceivers();

        registerIntent(CheckboxCell.CheckboxChanged.class, new FAReceiver<CheckboxCell.CheckboxChanged>() {
            @Override
            public void deliver(CheckboxCell.CheckboxChanged event) {
                // A check appends the payload uuid, and an uncheck removes its first occurrence
                // through ArrayList.remove(Object). The banner is then refreshed to match the new
                // count.
                if (event.isChecked()) {
                    selection.selectedUuids.add(event.getPayload());
                } else {
                    selection.selectedUuids.remove(event.getPayload());
                }
                updateEmptyState();
            }
        });
    }

    @Override
    protected void initFromArguments(Bundle args) {
        task = args.getParcelable("task");

        // Each argument load starts with an empty selection, so checks from earlier arguments
        // never carry over.
        if (selection.selectedUuids != null) {
            selection.selectedUuids.clear();
        }

        selection.selectedUuids = new ArrayList<>();
    }

    @Override
    protected void onBottomActionClicked() {
        // The uuids are sent in the order they were checked.
        new ItemsPicked(selection.selectedUuids).broadcast();
    }

    @Override
    protected void populateCells(List<Cell> cells) {
        cells.clear();
    }

    /**
     * resetCells fills cursor, count and searching, and generateCells and countCells read them, so
     * reset must run before generation.
     */
    private class AssociateCellGenerator extends CellGenerator {
        private IResultIterator<Item> cursor;

        private int count;
        private String searchText;
        private boolean searching;

        @Override
        protected void resetCells() {
            // Saved cells from an earlier run are dropped, so this run's list starts empty.
            if (selection.cells != null) {
                selection.cells.clear();
            }

            selection.cells = new ArrayList<>();

            searchText = getSearchQuery();
            // Non-blank search text searches within the task's items; otherwise every item
            // available to the task is listed. searching only chooses the header wording.
            if (!StringUtils.isBlank(searchText)) {
                cursor = dataStores.itemStore.searchItemsForTask(searchText, task.getUuid());
                searching = true;
            } else {
                cursor = dataStores.itemStore.getAvailableForTask(task.getUuid());
                searching = false;
            }

            // count is taken once here and used both for countCells and for the header text.
            count = cursor.getCount();
            hideProgress();
        }

        @Override
        protected void clearCells() {
            // Closes the cursor from the previous run. generateCells also closes it once it has
            // read every result.
            if (cursor != null) {
                cursor.close();
            }
        }

        @Override
        protected int countCells() {
            // There's always a header
            return 1 + count;
        }

        @Override
        protected void generateCells() throws CellBuildException {
            TipCell header = new TipCell();
            // With no results the header uses a no-match or nothing-to-associate string. Otherwise
            // a plural status is used with count as both quantity and argument, e.g. 3 results
            // pick the plural form for 3 and insert 3.
            String message = count == 0
                    ? activity.getResources().getString(searching ? R.string.no_item_search : R.string.no_item_association)
                    : activity.getResources().getQuantityString(searching ? R.plurals.item_search_status : R.plurals.item_association_status, count, count);

            header.text = message;

            addCell(header);

            // The banner belongs to the activity, so the update is posted to the UI thread. Any
            // exception is recorded instead of thrown.
            getFaActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        updateEmptyState();
                    } catch (Exception ex) {
                        CrashReporting.recordException(ex);
                    }
                }
            });

            int index;
            CheckboxCell cell = null;
            if (selection.cells.size() > 0) {
                cell = selection.cells.get(0);
            }

            // Reuse saved cells while they last, then build new ones from the cursor
            boolean needsNewCell = cell == null;
            while (cursor.hasNext()) {
                if (needsNewCell) {
                    Item item = cursor.next();

                    // The item uuid is the first argument. The box starts checked when that uuid
                    // is already selected, so checks made before a new search reappear.
                    cell = new CheckboxCell(
                            item.getUuid(),
                            item.getName(),
                            null,
                            null,
                            selection.selectedUuids.contains(item.getUuid()),
                            false,
                            false);
                }
                addCell(cell);
                index = getCurrentPosition();

                // While getCurrentPosition is below the number of saved cells, the saved cell at
                // that index is emitted next and the cursor is not advanced. Past that point each
                // new cell is saved and the next pass reads a fresh item. After a reset the saved
                // list is empty, so every cell built is saved.
                if (index < selection.cells.size()) {
                    cell = selection.cells.get(index);
                    needsNewCell = false;
                } else {
                    selection.cells.add(cell);
                    needsNewCell = true;
                }

            }

            cursor.close();
        }
    }

    @Override
    protected CellGenerator createCellGenerator() {
        return new AssociateCellGenerator();
    }

    @Override
    protected String getTitle() {
        return getString(R.string.title_associate_items);
    }

    private void updateEmptyState() {
        // Before arguments set the selection it is null, and the banner is hidden.
        if (selection.selectedUuids != null && selection.selectedUuids.size() > 0) {
            getFaActivity().showBannerMessage(getString(R.string.tap_add_to_task));
        } else {
            getFaActivity().hideBannerAsync();
        }
    }

    /**
     * Items have been picked. Items are returned via uuids
     */
    public static class ItemsPicked extends FAINTENT {
        public ItemsPicked() {
        }

        public ItemsPicked(ArrayList<String> selection) {
            // The uuids travel under "item_uuids", which the host activity passes back as its
            // result.
            putStringArrayListExtra("item_uuids", selection);
        }
    }

    /**
     * User wants to pick an item
     */
    public static class ItemsPick extends FAINTENT {

    }
}
