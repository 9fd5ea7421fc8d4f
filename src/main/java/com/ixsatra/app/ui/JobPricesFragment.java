/*
 * Builds the price or cost breakdown list for one job and lets the user change unit prices, unit
 * costs and labor rates inline. initFromArguments reads the job and the PRICE/COST mode from the
 * arguments and creates the stores. populateCells refreshes the job and calls buildPriceCells,
 * which takes every total from Taxes.calculateJobTaxes. Row taps arrive as expand/contract intents
 * that set a selection field and refresh the list, and the next build inserts an editor under the
 * selected row and stores it in the shared InlineEditCells holder. Save and cancel intents are
 * routed by matching their uuid against the editors in that holder, and quote accept and reject
 * come back through onActivityResult as request codes 58 and 48.
 */
package com.ixsatra.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;

import com.ixsatra.app.R;
import com.ixsatra.app.data.interfaces.IAccomplishedDataStore;
import com.ixsatra.app.data.interfaces.IBindDataStore;
import com.ixsatra.app.data.interfaces.IDataStore;
import com.ixsatra.app.data.models.Accomplished;
import com.ixsatra.app.data.models.Bind;
import com.ixsatra.app.data.models.Item;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.data.models.Task;
import com.ixsatra.app.data.stores.AccomplishedStoreFactory;
import com.ixsatra.app.data.stores.BindStoreFactory;
import com.ixsatra.app.data.stores.JobStoreFactory;
import com.ixsatra.app.intents.FAINTENT;
import com.ixsatra.app.intents.FAReceiver;
import com.ixsatra.app.ui.cells.CrewPriceListCell;
import com.ixsatra.app.ui.cells.CrewPriceListHeaderCell;
import com.ixsatra.app.ui.cells.EmptyCell;
import com.ixsatra.app.ui.cells.FormInlineEditDialogCell;
import com.ixsatra.app.ui.cells.PriceListCell;
import com.ixsatra.app.ui.cells.PriceListHeaderCell;
import com.ixsatra.app.ui.cells.PriceOverviewCell;
import com.ixsatra.app.ui.cells.PricesSubtotalCell;
import com.ixsatra.app.ui.cells.QuotePricesTipCell;
import com.ixsatra.app.ui.cells.SimpleMessageCell;
import com.ixsatra.app.ui.foundation.FAActivity;
import com.ixsatra.app.ui.foundation.FANormalFragment;
import com.ixsatra.app.ui.foundation.cell.Cell;
import com.ixsatra.app.utils.ActivityHelper;
import com.ixsatra.app.utils.AutoSaveContainer;
import com.ixsatra.app.utils.Entities;
import com.ixsatra.app.utils.FAWorkflowPermissions;
import com.ixsatra.app.utils.LaborLine;
import com.ixsatra.app.utils.ParamUtils;
import com.ixsatra.app.utils.Popup;
import com.ixsatra.app.utils.Taxes;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Fragment that renders the price or cost breakdown of a job:
 * - a quote tip while the quote is open (QuotePricesTipCell)
 * - an overview of the totals (PriceOverviewCell)
 * - the accomplished tasks and binds with a subtotal (PriceListCell)
 * - the labor lines of the crew with a subtotal (CrewPriceListCell)
 * Selected rows get an inline editor for their unit price, unit cost or labor rate.
 */

public class JobPricesFragment extends FANormalFragment {
    private static final String TAG = JobPricesFragment.class.getName();
    /**
     * Mode for every switch in the class. PRICE and COST are the only values handled; any other
     * value, such as the NONE default, makes the builders log and fall back to zero or empty
     * lists, and makes getTitle return an empty string.
     */
    private JobOverviewFragment.CellSelection cellSelection;
    /**
     * Selected accomplished row, or null when none is selected. buildPriceCells compares its uuid
     * with each row's accomplishment uuid to decide where to insert the editor.
     */
    private Accomplished selectedAccomplished;
    /**
     * Selected bind row, or null. It is set independently of the other two selection fields, so
     * more than one list can have a selection at the same time.
     */
    private Bind selectedBind;
    /**
     * Selected crew labor line, or null. When it is set, buildPriceCells marks that crew row as
     * expanded and adds a rate editor after it.
     */
    private LaborLine selectedLaborLine;
    /**
     * Replaced by the store's copy on each populateCells while the job is unlocked. It stays null
     * when the arguments carry no job.
     */
    private Job job;
    /**
     * The same instance is handed to setAutoSaveContainer in the constructor.
     */
    private final InlineEditCells autoSaveContainer = new InlineEditCells();
    /**
     * The three stores are created together in initFromArguments from the job's dirty flag, and
     * they stay null when there is no job.
     */
    private IDataStore<Job> jobStore;
    private IBindDataStore<Bind> bindsStore;
    private IAccomplishedDataStore<Accomplished> accomplishedStore;

    public JobPricesFragment() {
        setAutoSaveContainer(autoSaveContainer);
    }

    @Override
    protected void registerIntentReceivers() {
        // Runs the base registration first so the receivers added below come on top of the base
        // fragment's own receivers.
        super.registerIntentReceivers();

        // Inline edit save
        registerIntent(FormInlineEditDialogCell.InlineEditSave.class, new FAReceiver<FormInlineEditDialogCell.InlineEditSave>() {
            // Parses the unit editor's text as the new rate, for example "42.5" becomes 42.5. Text
            // that is not a number shows a popup and returns before anything changes, so the
            // selection and editor stay as they were.
            private void saveLaborLineInput() {
                BigDecimal newRate = BigDecimal.ZERO;

                InlineEditCells inlineEditCells = autoSaveContainer;
                String s = inlineEditCells.getUnitCell().getValue();
                try {
                    newRate = new BigDecimal(s);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    new Popup(R.array.rate_invalid_number).broadcast();
                    return;
                }

                // The rate is written onto the selected line object first. saveLaborLineToJob then
                // puts that line into the job and saves the job, or shows a popup when the job is
                // locked or completed.
                selectedLaborLine.getLaborRate().setRate(newRate);
                saveLaborLineToJob(selectedLaborLine);

                ActivityHelper.hideKeyboard(getFaActivity(), getView());

                // The selection is cleared after the save call whatever that call did, which
                // removes the editor on the next refresh.
                clearLaborLineSelection();
            }

            // Handles a save from the bind editor: parses the price cell's text and writes it as
            // unit cost or unit price depending on the mode.
            private void saveBind() {
                InlineEditCells inlineEditCells = autoSaveContainer;
                BigDecimal newPrice = BigDecimal.ZERO;
                try {
                    String s = inlineEditCells.getPriceCell().getValue();
                    newPrice = new BigDecimal(s);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    // The popup wording follows the mode. In any other mode no popup is shown, but
                    // the method still returns.
                    switch (cellSelection) {
                        case COST:
                            new Popup(R.array.cost_invalid_number).broadcast();
                            break;
                        case PRICE:
                            new Popup(R.array.price_invalid_number).broadcast();
                            break;
                    }
                    return;
                }
                // The parsed value is applied only while a bind is still selected. The keyboard is
                // hidden in both cases.
                if (selectedBind != null) {
                    switch (cellSelection) {
                        case COST:
                            selectedBind.setUnitCost(newPrice);
                            break;
                        case PRICE:
                            selectedBind.setUnitPrice(newPrice);
                            break;
                    }

                    bindsStore.save(selectedBind);

                    // Clears the selection through the immediate path, which broadcasts Populate
                    // instead of calling refreshCells.
                    applyBindSelection(null, true);
                }

                ActivityHelper.hideKeyboard(getFaActivity(), getView());
            }

            // Handles a save from the accomplished editor, which is always stored in the cost
            // slot. A parse failure is logged with the raw text, shows a mode-specific popup, and
            // returns without changes.
            private void saveAccomplished() {
                BigDecimal newPrice = BigDecimal.ZERO;
                InlineEditCells inlineEditCells = autoSaveContainer;
                String s = inlineEditCells.getCostCell().getValue();
                try {
                    newPrice = new BigDecimal(s);
                } catch (NumberFormatException e) {
                    switch (cellSelection) {
                        case COST:
                            Log.d(TAG, "Invalid unit cost: " + s);
                            new Popup(R.array.cost_invalid_number).broadcast();
                            break;
                        case PRICE:
                            Log.d(TAG, "Invalid unit price: " + s);
                            new Popup(R.array.price_invalid_number).broadcast();
                            break;
                    }
                    return;
                }

                /**
                 * Refetch and update the accomplished to apply the selected price.
                 * Save the accomplished and move on.
                 */
                selectedAccomplished = accomplishedStore.get(selectedAccomplished.getUuid());
                // With no PRICE or COST mode, neither setter runs, and the refetched record is
                // saved unchanged.
                switch (cellSelection) {
                    case COST:
                        selectedAccomplished.setUnitCost(newPrice);
                        break;
                    case PRICE:
                        selectedAccomplished.setUnitPrice(newPrice);
                        break;
                }
                accomplishedStore.save(selectedAccomplished);

                // Uses the immediate path, like saveBind, so Populate is broadcast after the store
                // save.
                applyAccomplishedSelection(null, true);

                ActivityHelper.hideKeyboard(getFaActivity(), getView());
            }

            @Override
            public void deliver(FormInlineEditDialogCell.InlineEditSave save) {
                // Routes the save by uuid in a fixed order: unit cell, then price cell, then cost
                // cell. A uuid that matches none of them is ignored. Each slot is null until its
                // editor has been built once, hence the null checks.
                String uuid = save.getUuid();
                InlineEditCells inlineEditCells = autoSaveContainer;
                // Example: a bind editor carries its item's uuid, because addBindPriceCell sets it
                // that way. That uuid fails this first test and then matches the price cell, so
                // saveBind runs.
                if (inlineEditCells.getUnitCell() != null && uuid.equals(inlineEditCells.getUnitCell().getUuid())) {
                    saveLaborLineInput();
                } else {
                    if (inlineEditCells.getPriceCell() != null && uuid.equals(inlineEditCells.getPriceCell().getUuid())) {
                        saveBind();
                    } else if (inlineEditCells.getCostCell() != null && uuid.equals(inlineEditCells.getCostCell().getUuid())) {
                        saveAccomplished();
                    }
                }
            }
        });
        // Inline edit cancel
        registerIntent(FormInlineEditDialogCell.InlineEditCancel.class, new FAReceiver<FormInlineEditDialogCell.InlineEditCancel>() {
            @Override
            public void deliver(FormInlineEditDialogCell.InlineEditCancel cancel) {
                // Uses the same uuid matching as the save receiver. Cancelling hides the keyboard
                // and clears only the matching list's selection through refreshCells; no store is
                // touched.
                String uuid = cancel.getUuid();
                InlineEditCells inlineEditCells = autoSaveContainer;
                if (inlineEditCells.getUnitCell() != null && uuid.equals(inlineEditCells.getUnitCell().getUuid())) {
                    ActivityHelper.hideKeyboard(getFaActivity(), getView());
                    selectLaborLine(null);
                } else if (inlineEditCells.getPriceCell() != null && uuid.equals(inlineEditCells.getPriceCell().getUuid())) {
                    ActivityHelper.hideKeyboard(getFaActivity(), getView());
                    selectBind(null);
                } else if (inlineEditCells.getCostCell() != null && uuid.equals(inlineEditCells.getCostCell().getUuid())) {
                    ActivityHelper.hideKeyboard(getFaActivity(), getView());
                    selectAccomplished(null);
                }
            }
        });

        // job is dereferenced here, so this registration relies on job already being set. The
        // accept receiver exists only if the job was a quote when the receivers were registered.
        if (job.isQuote()) {
            registerIntent(QuoteAccept.class, new FAReceiver<QuoteAccept>() {
                @Override
                public void deliver(QuoteAccept quoteAccept) {
                    // The checks run in order: workflow permission, then the lock for the current
                    // user, then completion. Only a permitted, unlocked, completed job reaches the
                    // confirm popup, whose answer returns to onActivityResult as request code 58.
                    if (!FAWorkflowPermissions.isQuoteAcceptEnabled()) {
                        new Popup(R.array.required_permissions).broadcast();
                    } else if (job.isLockedForCurrentUser()) {
                        new Popup(R.array.sync_pending).broadcast();
                    } else if (!job.isCompleted()) {
                        new Popup(R.array.prices_job_not_completed).broadcast();
                    } else {
                        new Popup(R.array.quote_accept_confirm)
                                .showPopupFromFragment(JobPricesFragment.this, 58);
                    }
                }
            });

        }

        // LABORLINE expand or contract
        registerIntent(LaborLineExpandOrContract.class, new FAReceiver<LaborLineExpandOrContract>() {
            @Override
            public void deliver(LaborLineExpandOrContract intent) {
                // Toggles the crew editor. Tapping the selected line again clears the selection,
                // and tapping another line moves the selection there. With nothing selected, id
                // stays null and equals is false, so the tapped line becomes selected.
                String id = null;
                if (hasLaborLineSelection()) {
                    id = selectedLaborLine.getUuid();
                }

                if (intent.getLaborLine().getUuid().equals(id)) {
                    selectLaborLine(null);
                } else {
                    selectLaborLine(intent.getLaborLine());
                }
            }
        });

        // ACCOMPLISHED
        registerIntent(AccomplishedExpandOrContract.class, new FAReceiver<AccomplishedExpandOrContract>() {
            @Override
            public void deliver(AccomplishedExpandOrContract intent) {
                // Accomplished rows can be opened only on an unlocked, paused job. Both checks
                // come before the toggle, so a blocked tap leaves the current selection unchanged.
                if (job.isLockedForCurrentUser()) {
                    new Popup(R.array.prices_job_locked).broadcast();
                    return;
                }
                if (!job.isPaused()) {
                    new Popup(R.array.prices_job_not_paused).broadcast();
                    return;
                }

                Accomplished theOne = intent.getAccomplished();

                String oldId = null;
                if (hasAccomplishedSelection()) {
                    oldId = selectedAccomplished.getUuid();
                }
                // Same toggle rule as the crew rows: the same uuid clears the selection, and a
                // different one replaces it.
                if (theOne.getUuid().equals(oldId)) {
                    selectAccomplished(null);
                } else {
                    selectAccomplished(theOne);
                }
            }
        });

        // BINDS
        registerIntent(BindExpandOrContract.class, new FAReceiver<BindExpandOrContract>() {
            @Override
            public void deliver(BindExpandOrContract intent) {
                // Bind rows use the same lock and paused gates as accomplished rows, each with its
                // own popup.
                if (job.isLockedForCurrentUser()) {
                    new Popup(R.array.prices_job_locked).broadcast();
                    return;
                }
                if (!job.isPaused()) {
                    new Popup(R.array.prices_job_not_paused).broadcast();
                    return;
                }

                Bind theOne = intent.getBind();

                String oldId = null;
                if (hasBindSelection()) {
                    oldId = selectedBind.getUuid();
                }
                if (theOne.getUuid().equals(oldId)) {
                    selectBind(null);
                } else {
                    selectBind(theOne);
                }
            }
        });

        // QUOTE REJECT
        registerIntent(QuoteRejectMessageInput.class, new FAReceiver<QuoteRejectMessageInput>() {
            @Override
            public void deliver(QuoteRejectMessageInput intent) {
                // Opens the text input popup with request code 48. onActivityResult reads the
                // typed reason from "input_text" when that code comes back.
                intent.showInputPopupFromFragment(JobPricesFragment.this, 48);
            }
        });
    }

    @Override
    protected void initFromArguments(Bundle args) {
        // A missing "job_cell" argument falls back to NONE's ordinal. Any int outside the enum's
        // range throws ArrayIndexOutOfBoundsException from values().
        int index = JobOverviewFragment.CellSelection.NONE.ordinal();
        cellSelection = JobOverviewFragment.CellSelection.values()[args.getInt("job_cell", index)];
        job = ParamUtils.getJobFromBundle(args);
        // The stores are only created when a job was found in the arguments.
        if (job != null) {
            accomplishedStore = AccomplishedStoreFactory.createAccomplishedStore(job.isDirty());
            bindsStore = BindStoreFactory.createBindStore(job.isDirty());

            jobStore = JobStoreFactory.createJobStore(job.isDirty());
        }
    }

    /**
     * Nothing is written here. Item values and rates reach the stores only through the
     * InlineEditSave receiver.
     */
    @Override
    protected void saveEditors() {
    }

    @Override
    protected void populateCells(List<Cell> cells) {
        // The list is rebuilt from scratch on every populate.
        cells.clear();

        // A locked job is not refetched and is shown from the in-memory copy. If findMatching
        // throws, the assignment never happens, so job keeps its previous value and the build
        // continues with it.
        if (job != null && !job.isLockedForCurrentUser()) {
            /**
             * Refresh the job from the store before building the cells.
             */
            try {
                job = jobStore.findMatching(job);
                // A job missing from the store shows a single message cell and skips the
                // breakdown.
                if (job == null) {
                    cells.add(new SimpleMessageCell(R.string.error_job_not_found));
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        buildPriceCells(cells);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that are not RESULT_OK are ignored. With no data intent, positiveAction stays
        // false, so both quote cases do nothing.
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + ");");
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        boolean positiveAction = false;
        if (data != null) {
            positiveAction = data.getBooleanExtra("alert_positive_action", false);
        }
        switch (requestCode) {
            // Reject: sets quote state 2, stores the typed reason, saves the job, and queues
            // JobUpdated followed by QuoteRejected.
            case 48:
                if (positiveAction) {
                    String s = data.getStringExtra("input_text");
                    job.setQuoteState(2);
                    job.setQuoteRejectReason(s);
                    jobStore.save(job);
                    queueIntent(new FAActivity.JobUpdated(job));
                    queueIntent(new QuoteRejected(job));
                }
                break;
            // Accept: sets quote state 1, saves the job, and queues JobUpdated followed by
            // QuoteAccepted. Any other request code goes to the base class.
            case 58:
                if (positiveAction) {
                    job.setQuoteState(1);
                    jobStore.save(job);
                    queueIntent(new FAActivity.JobUpdated(job));
                    queueIntent(new QuoteAccepted(job));
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    protected String getTitle() {
        // Modes other than PRICE and COST fall through to an empty title.
        switch (cellSelection) {
            case PRICE:
                return getString(R.string.price_breakdown);
            case COST:
                return getString(R.string.cost_breakdown);
        }
        return "";
    }

    /**
     * This method adds an inline editor below the accomplished allowing
     * the user to set its unit price or unit cost.
     */
    private void addAccomplishedPriceCell(List<Cell> cells, Task task, Accomplished accomplished) {
        // The editor's uuid is the accomplished's uuid. For example, a unit price of 1E+2 is shown
        // as "100" through toPlainString. The input type allows signed decimals, so negative
        // values can be typed.
        FormInlineEditDialogCell.FormInlineEditCellBuilder editCellBuilder = new FormInlineEditDialogCell.FormInlineEditCellBuilder();
        editCellBuilder
                .setUuid(accomplished.getUuid());

        BigDecimal value;
        switch (cellSelection) {
            case COST:
                editCellBuilder.setLabel(getString(R.string.cost));
                value = accomplished.getUnitCost();
                break;
            case PRICE:
                editCellBuilder.setLabel(getString(R.string.price));
                value = accomplished.getUnitPrice();
                break;
            default:
                value = BigDecimal.ZERO;
                break;
        }
        editCellBuilder
                .setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED)
                .setValue(value.toPlainString());

        FormInlineEditDialogCell priceCell = editCellBuilder.build();
        // The accomplished editor goes into the cost slot in both modes. That is why a uuid
        // matching costCell is routed to saveAccomplished.
        autoSaveContainer.setCostCell(priceCell);

        cells.add(autoSaveContainer.getCostCell());
    }

    /**
     * This method adds an inline editor below the bind allowing
     * the user to set its unit price or unit cost.
     */
    private void addBindPriceCell(List<Cell> cells, Item item, Bind bind) {
        // This editor takes its uuid from the item, not the bind, so save and cancel intents from
        // it carry the item's uuid.
        FormInlineEditDialogCell.FormInlineEditCellBuilder editCellBuilder = new FormInlineEditDialogCell.FormInlineEditCellBuilder();
        editCellBuilder
                .setUuid(item.getUuid());
        // Outside PRICE and COST, the editor has no label and shows "0".
        BigDecimal itemPrice = BigDecimal.ZERO;
        switch (cellSelection) {
            case COST:
                itemPrice = bind.getUnitCost();
                editCellBuilder.setLabel(getString(R.string.cost));
                break;
            case PRICE:
                itemPrice = bind.getUnitPrice();
                editCellBuilder.setLabel(getString(R.string.price));
                break;
        }
        FormInlineEditDialogCell priceCell = editCellBuilder
                .setValue(itemPrice.toPlainString())
                .setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED)
                .build();

        // The bind editor always goes into the price slot, in both modes, which is why a uuid
        // matching priceCell is routed to saveBind.
        autoSaveContainer.setPriceCell(priceCell);

        cells.add(autoSaveContainer.getPriceCell());
    }

    private boolean hasAccomplishedSelection() {
        return selectedAccomplished != null;
    }

    private boolean hasBindSelection() {
        return selectedBind != null;
    }

    private boolean hasLaborLineSelection() {
        return selectedLaborLine != null;
    }

    private void selectAccomplished(Accomplished acc) {
        // User taps go through refreshCells. Only the save paths call applyAccomplishedSelection
        // with immediately set to true.
        applyAccomplishedSelection(acc, false);
    }

    /**
     * The selection field is set before either refresh path runs, so the rebuild sees the new
     * value.
     */
    private void applyAccomplishedSelection(Accomplished acc, boolean immediately) {
        selectedAccomplished = acc;
        if (immediately) {
            new Populate().broadcast();
        } else {
            refreshCells();
        }
    }

    private void selectBind(Bind bind) {
        applyBindSelection(bind, false);
    }

    private void applyBindSelection(Bind bind, boolean immediately) {
        selectedBind = bind;
        if (immediately) {
            new Populate().broadcast();
        } else {
            refreshCells();
        }
    }

    /**
     * Has the same effect as selectLaborLine(null).
     */
    private void clearLaborLineSelection() {
        this.selectedLaborLine = null;
        refreshCells();
    }

    private void selectLaborLine(LaborLine laborLine) {
        this.selectedLaborLine = laborLine;
        refreshCells();
    }

    /**
     * Holds the editors last built for each list: unitCell for labor lines, priceCell for binds,
     * and costCell for accomplished. The slot names do not follow the PRICE/COST mode. Each setter
     * replaces the previous editor, and nothing in this class sets a slot back to null.
     */
    private static class InlineEditCells extends AutoSaveContainer {
        // For the selected labor line
        private FormInlineEditDialogCell unitCell;

        // For the selected bind
        private FormInlineEditDialogCell priceCell;
        // For the selected accomplished
        private FormInlineEditDialogCell costCell;

        public FormInlineEditDialogCell getUnitCell() {
            return unitCell;
        }

        public FormInlineEditDialogCell getPriceCell() {
            return priceCell;
        }

        public FormInlineEditDialogCell getCostCell() {
            return costCell;
        }

        public void setUnitCell(FormInlineEditDialogCell unitCell) {
            this.unitCell = unitCell;
        }

        public void setPriceCell(FormInlineEditDialogCell priceCell) {
            this.priceCell = priceCell;
        }

        public void setCostCell(FormInlineEditDialogCell costCell) {
            this.costCell = costCell;
        }
    }

    /**
     * Collects item rows and crew rows in side lists first, so the quote tip and overview can be
     * added to cells above them. The final order is: tip (open quotes only), overview, item header
     * with rows, subtotal and spacer, then the crew block.
     */
    private void buildPriceCells(List<Cell> cells) {
        List<Cell> priceDataCells = new ArrayList<>();
        List<Cell> crewPriceDataCells = new ArrayList<>();
        /**
         * CAPTION CELLS
         * Header for the crew section, added below when crew prices are shown
         */
        CrewPriceListHeaderCell crewPriceListHeaderCell = new CrewPriceListHeaderCell();

        /*
         * TAXES
         */
        Taxes.TaxResult taxResult = Taxes.calculateJobTaxes(job);

        /*
         * Flag that controls editability
         */
        boolean editablePrices = false;

        /*
         * Compute permissions
         */
        switch (cellSelection) {
            // Editability depends on the job type's UPDATE permission on "unit_price" in PRICE
            // mode or "unit_cost" in COST mode.
            case PRICE:
                editablePrices = Entities.getInstance().hasAttributePermission(job.getTypeName(),
                        "unit_price", Entities.Permissions.UPDATE, true);
                break;
            case COST:
                editablePrices = Entities.getInstance().hasAttributePermission(job.getTypeName(),
                        "unit_cost", Entities.Permissions.UPDATE, true);
                break;
            default:
                Log.d(TAG, "[canEdit] unknown role "
                        + cellSelection.toString());
                editablePrices = false;
                break;
        }
        // Rows are read-only when editing is not permitted, or the job is locked, or the job is
        // completed. For example, a permitted user on a completed job still gets locked rows.
        boolean readOnlyPrices = !editablePrices || job.isLockedForCurrentUser() || job.isCompleted();

        /*
         * ITEM EXPENSES / CORES EARNINGS
         */
        List<Taxes.PriceData> taxRefs = new ArrayList<>();
        switch (cellSelection) {
            case COST:
                taxRefs = taxResult.getCostItems();
                break;
            case PRICE:
                taxRefs = taxResult.getPriceItems();
                break;
            default:
                Log.d(TAG, "[expenses] unknown role " + cellSelection.toString());
                break;
        }
        // A row with a task is an accomplished row, and any other row is treated as a bind row.
        // The editor is added to the same list right after its row, so it appears directly below
        // it.
        for (Taxes.PriceData r : taxRefs) {
            PriceListCell priceDataCell = new PriceListCell(r);
            priceDataCell.isLocked = readOnlyPrices;
            // showsCost is true in every mode except PRICE.
            priceDataCell.showsCost = cellSelection != JobOverviewFragment.CellSelection.PRICE;
            priceDataCells.add(priceDataCell);
            if (r.task != null) {
                if (hasAccomplishedSelection() &&
                        selectedAccomplished.getUuid().equals(r.accomplishment.getUuid())) {
                    addAccomplishedPriceCell(priceDataCells, r.task, r.accomplishment);
                    priceDataCell.isSelected = true;
                } else {
                    priceDataCell.isSelected = false;
                }
            } else if (hasBindSelection() && selectedBind.getUuid().
                    equals(r.bind.getUuid())) {
                addBindPriceCell(priceDataCells, r.item, r.bind);
                priceDataCell.isSelected = true;
            } else {
                priceDataCell.isSelected = false;
            }
        }
        /*
         * CREW EXPENSES / EARNINGS
         */
        List<LaborLine> laborLines = new ArrayList<>();
        switch (cellSelection) {
            case PRICE:
                laborLines = taxResult.getLaborLines();
                break;
            case COST:
                laborLines = taxResult.getCostLaborLines();
                break;
            default:
                Log.d(TAG, "[crewExpenses] unknown role " + cellSelection.toString());
                break;
        }
        // Crew rows follow the same pattern: the selected line is expanded and followed by its
        // rate editor. This editor has no signed flag, unlike the item editors. Its label is the
        // labor rate's name and its value is the current rate, as plain text.
        for (LaborLine ll : laborLines) {
            CrewPriceListCell crewPriceDataCell = new CrewPriceListCell(ll);
            crewPriceDataCell.readOnly = readOnlyPrices;
            crewPriceDataCells.add(crewPriceDataCell);

            if (hasLaborLineSelection() && selectedLaborLine.getUuid().equals(ll.getUuid())) {
                crewPriceDataCell.expanded = true;

                FormInlineEditDialogCell.FormInlineEditCellBuilder cb =
                        new FormInlineEditDialogCell.FormInlineEditCellBuilder();
                cb.setUuid(ll.getUuid())
                        .setLabel(ll.getLaborRate().getName())
                        .setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL)
                        .setValue(ll.getLaborRate().getRate().toPlainString());

                autoSaveContainer.setUnitCell(cb.build());
                crewPriceDataCells.add(autoSaveContainer.getUnitCell());
            }
        }
        /*
         * QUOTE ACCEPT AND REJECT
         * Added for quotes whose quote state is 0.
         */
        if (job.isQuote() && job.getQuoteState() == 0) {
            BigDecimal maxPrice = BigDecimal.ZERO;
            BigDecimal minPrice = BigDecimal.ZERO;
            // In COST mode maxPrice stays zero and only minPrice is filled; any other mode leaves
            // both at zero.
            switch (cellSelection) {
                case PRICE:
                    maxPrice = taxResult.getTaxItemsPrice();
                    minPrice = taxResult.getTotalCrewPrice();
                    break;
                case COST:
                    minPrice = taxResult.getTotalItemsCost();
                    break;
                default:
                    Log.d(TAG, "[quote] unknown role " + cellSelection.toString());
                    break;
            }
            QuotePricesTipCell quotePricesTipCell = new QuotePricesTipCell();
            quotePricesTipCell.job = job;
            quotePricesTipCell.maxPrice = maxPrice;
            quotePricesTipCell.minPrice = minPrice;
            quotePricesTipCell.accepted = job.isLockedForCurrentUser();
            quotePricesTipCell.rejected = job.isLockedForCurrentUser();
            cells.add(quotePricesTipCell);
        }

        /*
         * OVERVIEW
         */
        BigDecimal priceTotalUntaxed = BigDecimal.ZERO;
        BigDecimal priceTotalTaxes = BigDecimal.ZERO;
        BigDecimal priceTotal = BigDecimal.ZERO;
        String totalLabel = "";
        BigDecimal overViewCellNet = BigDecimal.ZERO;

        // Only PRICE fills the tax total, so priceTotalTaxes stays zero in COST mode.
        switch (cellSelection) {
            case PRICE:
                overViewCellNet = taxResult.getNetPrice();
                priceTotal = taxResult.getTotalPriceWithTax();
                priceTotalTaxes = taxResult.getTaxTotal();
                totalLabel = getString(R.string.suggested_price);
                break;
            case COST:
                overViewCellNet = taxResult.getNetCost();
                priceTotal = taxResult.getTotalCost();
                totalLabel = getString(R.string.total_cost);
                break;
            default:
                Log.d(TAG, "[PriceOverViewCell] unknown role " + cellSelection.toString());
                break;
        }
        /**
         * Populate the overview cell
         */
        PriceOverviewCell overviewCell = new PriceOverviewCell();
        overviewCell.label = totalLabel;
        overviewCell.amount = priceTotal;
        overviewCell.note = getString(R.string.suggested_price_note);
        overviewCell.tax = overViewCellNet;
        overviewCell.total = priceTotalTaxes;
        cells.add(overviewCell);

        /**
         * Populate the price breakdown list
         */
        boolean pricesHaveData = !priceDataCells.isEmpty();
        boolean crewPricesHaveData = !crewPriceDataCells.isEmpty();
        if (pricesHaveData) {
            PriceListHeaderCell header = new PriceListHeaderCell();
            // The header switches to cost labels only in COST mode.
            header.isCost = cellSelection == JobOverviewFragment.CellSelection.COST;
            cells.add(header);

            // If we have data we must add the data to it.
            cells.addAll(priceDataCells);
            // Also add a subtotal
            String subtotalLabel = "";
            BigDecimal subtotal = BigDecimal.ZERO;
            // PRICE shows the net items price labelled as a subtotal, and COST shows the net items
            // cost labelled as total expenses.
            switch (cellSelection) {
                case PRICE:
                    subtotal = taxResult.getNetItemsPrice();
                    subtotalLabel = getString(R.string.subtotal);
                    break;
                case COST:
                    subtotal = taxResult.getNetItemsCost();
                    subtotalLabel = getString(R.string.total_expenses);
                    break;
                default:
                    Log.d(TAG, "[PricesSubtotalCell] unknown role " + cellSelection.toString());
                    break;
            }
            PricesSubtotalCell subtotalCell = new PricesSubtotalCell();
            subtotalCell.label = subtotalLabel;
            subtotalCell.amount = subtotal;
            cells.add(subtotalCell);
            cells.add(new EmptyCell());
        }
        // CREW
        if (crewPricesHaveData && FAWorkflowPermissions.canUseLaborRates(job)) {
            // CREW PRICES HEADER
            if (settings.isFullBreakdown()) {
                cells.add(crewPriceListHeaderCell);
                // CREW PRICES DATA
                cells.addAll(crewPriceDataCells);
            }
            // CREW PRICES SUBTOTAL
            String subtotalLabel = "";
            BigDecimal subtotal = BigDecimal.ZERO;
            // The crew subtotal is added even when settings.isFullBreakdown() hides the crew header
            // and rows. PRICE uses the rounded net crew price, while COST uses the unrounded one.
            switch (cellSelection) {
                case PRICE:
                    subtotalLabel = getString(R.string.suggested_labor_rate);
                    subtotal = taxResult.getNetCrewPriceRounded();
                    break;
                case COST:
                    subtotalLabel = getString(R.string.expected_labor_cost);
                    subtotal = taxResult.getNetCrewPrice();
                    break;
                default:
                    Log.d(TAG, "[PricesSubtotalCell] unknown role " + cellSelection.toString());
                    break;
            }
            PricesSubtotalCell crewSubtotalCell = new PricesSubtotalCell();
            crewSubtotalCell.label = subtotalLabel;
            crewSubtotalCell.amount = subtotal;
            cells.add(crewSubtotalCell);
            cells.add(new EmptyCell());
        }
    }

    // Navigation & Event Methods

    private void saveLaborLineToJob(LaborLine laborLine) {
        // Refuses the change on a locked or completed job. In that case the rate already set on
        // the line object is not saved to the job.
        if (job.isLockedForCurrentUser() || job.isCompleted()) {
            new Popup(R.array.rate_job_locked_or_completed).broadcast();
            return;
        }
        // The line is updated on the job, the whole job is saved, and Populate is broadcast so the
        // list is rebuilt.
        job.updateLaborLine(laborLine);
        jobStore.save(job);
        new Populate().broadcast();
    }

    /**
     * Carries the tapped bind as a parcelable extra under "bind". The receiver compares its uuid
     * with the current selection to open or close the editor.
     */
    public static class BindExpandOrContract extends FAINTENT {
        private static final String EXTRA_BIND = "bind";

        public BindExpandOrContract() {
            // no op
        }

        public BindExpandOrContract(Bind bind) {
            putExtra(EXTRA_BIND, bind);
        }

        public Bind getBind() {
            return getParcelableExtra(EXTRA_BIND);
        }
    }

    /**
     * Carries the tapped accomplished under "acc" for the accomplished toggle receiver.
     */
    public static class AccomplishedExpandOrContract extends FAINTENT {
        private static final String EXTRA_ACC = "acc";

        public AccomplishedExpandOrContract() {
            // no op
        }

        public AccomplishedExpandOrContract(Accomplished acc) {
            putExtra(EXTRA_ACC, acc);
        }

        public Accomplished getAccomplished() {
            return getParcelableExtra(EXTRA_ACC);
        }
    }

    /**
     * Carries the tapped labor line under "laborLine". The toggle compares its uuid with
     * selectedLaborLine.
     */
    public static class LaborLineExpandOrContract extends FAINTENT {
        private static final String EXTRA_LABORLINE = "laborLine";

        public LaborLineExpandOrContract() {
            // no op
        }

        public LaborLineExpandOrContract(LaborLine laborLine) {
            putExtra(EXTRA_LABORLINE, laborLine);
        }

        public LaborLine getLaborLine() {
            return getParcelableExtra(EXTRA_LABORLINE);
        }
    }

    /**
     * Sent after the quote of a job has been rejected.
     */
    public static class QuoteRejected extends FAINTENT {
        private static final String JOB_UUID = "job_uuid";

        public QuoteRejected() {
        }

        /**
         * Stores only the job's uuid from Job.uuidOf, not the job itself. It is queued after the
         * reject has been saved.
         */
        public QuoteRejected(Job job) {
            putExtra(JOB_UUID, Job.uuidOf(job));
        }

    }

    public static class QuoteAccepted extends FAINTENT {
        private static final String JOB_UUID = "job_uuid";

        public QuoteAccepted() {
        }

        /**
         * Queued after a confirmed accept has been saved. Like QuoteRejected, it carries only the
         * job uuid.
         */
        public QuoteAccepted(Job job) {
            putExtra(JOB_UUID, Job.uuidOf(job));
        }
    }

    /**
     * Request to accept the quote. It is handled only when the job was a quote at registration,
     * and the accept checks run before the confirm popup.
     */
    public static class QuoteAccept extends FAINTENT {
        private static final String JOB_UUID = "job_uuid";

        public QuoteAccept() {
        }

        public QuoteAccept(Job job) {
            putExtra(JOB_UUID, Job.uuidOf(job));
        }
    }

    /**
     * A Popup subtype that doubles as the intent type for the reject receiver, which shows it as a
     * text input popup under request code 48.
     */
    public static class QuoteRejectMessageInput extends Popup {
        public QuoteRejectMessageInput() {
        }

        public QuoteRejectMessageInput(int aMessageResId) {
            super(aMessageResId);
        }
    }
}
