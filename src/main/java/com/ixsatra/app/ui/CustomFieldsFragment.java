/*
 * Offers the custom-field declarations a job does not yet use as checkbox cells, and broadcasts
 * the uuids of the checked ones. initFromArguments reads the operation and the job. populateCells
 * builds the cells once into CustomFieldCellsHolder and reuses them on later refreshes. Broadcast
 * messages for select all, deselect all and single checkbox changes update the cells and the
 * bottom banner. The bottom action calls submitSelection, which sends
 * CustomFieldDeclarationsPicked. ADD is the only operation, so every switch has a single case.
 */
package com.ixsatra.app.ui;

import android.os.Bundle;

import com.ixsatra.app.R;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.intents.FAINTENT;
import com.ixsatra.app.intents.FAReceiver;
import com.ixsatra.app.ui.cells.CustomFieldDeclarationCheckboxCell;
import com.ixsatra.app.ui.cells.CustomFieldsHeaderCell;
import com.ixsatra.app.ui.cells.SimpleMessageCell;
import com.ixsatra.app.ui.foundation.FAListFragment;
import com.ixsatra.app.ui.foundation.cell.Cell;
import com.ixsatra.app.utils.AutoSaveContainer;
import com.ixsatra.app.utils.CrashReporting;
import com.ixsatra.app.utils.CustomFieldDeclaration;
import com.ixsatra.app.utils.CustomFieldInstance;
import com.ixsatra.app.utils.CustomFieldUtils;
import com.ixsatra.app.utils.Entities;
import com.ixsatra.app.utils.ParamUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class CustomFieldsFragment extends FAListFragment {

    /**
     * Holds the checkbox cells so their checked state survives repeated populateCells calls; the
     * constructor hands it to setAutoSaveContainer.
     */
    private final CustomFieldCellsHolder cellsHolder;
    private CustomFieldsOperation operation;
    private Job job;

    public CustomFieldsFragment() {
        this.cellsHolder = new CustomFieldCellsHolder();
        setAutoSaveContainer(cellsHolder);
    }

    /**
     * Select-all and deselect-all messages flip every cell and then redraw.
     */
    private FAReceiver<CustomFieldsSelectAll> selectAllReceiver = new FAReceiver<CustomFieldsSelectAll>() {
        @Override
        public void deliver(CustomFieldsSelectAll msg) {
            setAllSelected(true);
            refreshCells();
        }
    };

    private FAReceiver<CustomFieldsDeselectAll> deselectAllReceiver = new FAReceiver<CustomFieldsDeselectAll>() {
        @Override
        public void deliver(CustomFieldsDeselectAll msg) {
            setAllSelected(false);
            refreshCells();
        }
    };

    /**
     * A single checkbox change only needs the banner recomputed.
     */
    private FAReceiver<CustomFieldDeclarationCheckboxCell.CustomFieldDeclarationCheckboxChanged> checkboxChangedReceiver = new FAReceiver<CustomFieldDeclarationCheckboxCell.CustomFieldDeclarationCheckboxChanged>() {
        @Override
        public void deliver(CustomFieldDeclarationCheckboxCell.CustomFieldDeclarationCheckboxChanged msg) {
            updateActionButton();
        }
    };

    @Override
    protected void registerIntentReceivers() {
        super.registerIntentReceivers();
        registerIntent(CustomFieldDeclarationCheckboxCell.CustomFieldDeclarationCheckboxChanged.class, checkboxChangedReceiver);
        registerIntent(CustomFieldsSelectAll.class, selectAllReceiver);
        registerIntent(CustomFieldsDeselectAll.class, deselectAllReceiver);
    }

    @Override
    protected void initFromArguments(Bundle b) {
        // valueOf throws if the extra is missing or names no constant, so the arguments must carry
        // an operation name such as CustomFieldsAdd puts there.
        operation = CustomFieldsOperation.valueOf(b.getString("operation"));
        job = ParamUtils.getJobFromBundle(b);
    }

    public void setAllSelected(boolean selected) {
        // Null before the first populateCells, in which case only the redraw happens.
        if (cellsHolder.cells != null) {
            for (CustomFieldDeclarationCheckboxCell cell : cellsHolder.cells) {
                cell.setChecked(selected);
            }
        }
        refreshCells();
    }

    @Override
    protected void onBottomActionClicked() {
        submitSelection();
    }

    @Override
    protected void saveEditors() {

    }

    @Override
    protected void populateCells(List<Cell> cells) {
        cells.clear();
        // The header cell is always row 0. Below it come either the declaration cells or a single
        // message cell.
        cells.add(new CustomFieldsHeaderCell());
        switch (operation) {
            case ADD:
                // Cells are built only on the first call. Later calls reuse the existing cells,
                // which keeps their checked state.
                if (cellsHolder.cells == null) {
                    cellsHolder.cells = new ArrayList<>();
                    LinkedHashMap<String, CustomFieldDeclaration> customFieldDeclarationLinkedHashMap = Entities.getInstance().getCustomFieldDeclarations(job.getTypeName());
                    if (customFieldDeclarationLinkedHashMap.size() > 0) {
                        List<CustomFieldInstance> instancesForType = CustomFieldUtils.parseInstancesForType(job.getTypeName(), job.getCustomFields());
                        List<String> uuids = new ArrayList<>();
                        for (CustomFieldInstance customFieldInstance : instancesForType) {
                            uuids.add(customFieldInstance.getDeclarationRef());
                        }
                        for (CustomFieldDeclaration customFieldDeclaration : customFieldDeclarationLinkedHashMap.values()) {
                            // Skips declarations that are read-only on the device and those the
                            // job already has an instance of.
                            if (!customFieldDeclaration.isReadonlyOnDevice() && !uuids.contains(customFieldDeclaration.getUuid())) {
                                cellsHolder.cells.add(new CustomFieldDeclarationCheckboxCell(customFieldDeclaration, false));
                            }
                        }
                    }
                }
                if (cellsHolder.cells.size() > 0) {
                    for (Cell cell : cellsHolder.cells) {
                        cells.add(cell);
                    }
                } else {
                    cells.add(new SimpleMessageCell(R.string.No_Available_CustomFields));
                }
                break;
        }
        // The banner update is posted to the UI thread, and any exception is reported rather than
        // propagated.
        getFaActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    updateActionButton();
                } catch (Exception e) {
                    CrashReporting.recordException(e);
                }
            }
        });
    }

    @Override
    protected String getTitle() {
        switch (operation) {
            case ADD:
                return getString(R.string.CustomField_add_title);
            default:
                return getString(R.string.CustomField_add_title);
        }
    }

    /**
     * Shows the banner with the save label when at least one cell is checked, and hides it
     * otherwise. The title stays 0 only for an operation without a case, which then falls back to
     * CustomField_done.
     */
    private void updateActionButton() {
        int title = 0;
        switch (operation) {
            case ADD:
                title = R.string.save;
                break;
        }
        boolean enabled = false;
        switch (operation) {
            case ADD:
                List<CustomFieldDeclaration> selectedDeclarations = getSelectedDeclarations();
                enabled = selectedDeclarations != null && selectedDeclarations.size() > 0;
                break;
        }
        if (enabled)
            getFaActivity().showBannerMessage(getString(title > 0 ? title : R.string.CustomField_done));
        else
            getFaActivity().hideBannerAsync();
    }

    private List<CustomFieldDeclaration> getSelectedDeclarations() {
        // Null means the cells were never built, which updateActionButton treats as nothing
        // selected.
        if (cellsHolder.cells == null) return null;
        List<CustomFieldDeclaration> declarations = new ArrayList<>();
        for (CustomFieldDeclarationCheckboxCell cell : cellsHolder.cells) {
            if (cell.isChecked())
                declarations.add(cell.getDeclaration());
        }
        return declarations;
    }

    private void submitSelection() {
        switch (operation) {
            case ADD:
                new CustomFieldDeclarationsPicked(getSelectedDeclarations()).broadcast();
                break;
        }
    }

    /**
     * Carries only the declaration uuids, under the same "custom_field_declaration_uuids" key the
     * activity result uses.
     */
    public static class CustomFieldDeclarationsPicked extends FAINTENT {

        public CustomFieldDeclarationsPicked(List<CustomFieldDeclaration> declarations) {
            ArrayList<String> uuids = new ArrayList<>();
            for (CustomFieldDeclaration declaration : declarations) {
                uuids.add(declaration.getUuid());
            }
            putStringArrayListExtra("custom_field_declaration_uuids", uuids);
        }

        public CustomFieldDeclarationsPicked() {
            super();
        }
    }

    public static class CustomFieldsSelectAll extends FAINTENT {
    }

    public static class CustomFieldsDeselectAll extends FAINTENT {
    }

    enum CustomFieldsOperation {
        ADD
    }

    public static class CustomFieldsAdd extends FAINTENT {
        /**
         * Builds the arguments initFromArguments expects: the operation name and the job uuid.
         */
        public CustomFieldsAdd(Job job) {
            putExtra("operation", CustomFieldsOperation.ADD.toString());
            putExtra("job_uuid", Job.uuidOf(job));
        }

        public CustomFieldsAdd() {
            super();
        }
    }

    private static class CustomFieldCellsHolder extends AutoSaveContainer {
        private List<CustomFieldDeclarationCheckboxCell> cells;
    }
}
