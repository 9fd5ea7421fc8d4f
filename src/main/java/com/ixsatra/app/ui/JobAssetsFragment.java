/*
 * Lists the assets attached to a job as searchable cells, each with an optional task count, and
 * highlights the asset shown in details. On each reset a cell generator queries the asset store,
 * using a search when a query is present and otherwise all of the job's assets. It then emits a
 * summary tip, adds one cell per asset and closes its iterator. The fragment also offers an
 * add-asset menu action when the job's permissions and state allow it, and leaves the screen when
 * it has no job.
 */
package com.ixsatra.app.ui;

import android.os.Bundle;
import android.os.Handler;

import com.ixsatra.app.Actions;
import com.ixsatra.app.AnalyticSingleton;
import com.ixsatra.app.FAApplication;
import com.ixsatra.app.R;
import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.data.interfaces.IAssetDataStore;
import com.ixsatra.app.data.interfaces.IResultIterator;
import com.ixsatra.app.data.models.Asset;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.data.stores.AssetStoreFactory;
import com.ixsatra.app.intents.FAReceiver;
import com.ixsatra.app.ui.cells.JobOverviewAssetCell;
import com.ixsatra.app.ui.cells.SimpleMessageCell;
import com.ixsatra.app.ui.cells.TipCell;
import com.ixsatra.app.ui.foundation.FAActivity;
import com.ixsatra.app.ui.foundation.FAFragment;
import com.ixsatra.app.ui.foundation.FAMenuItem;
import com.ixsatra.app.ui.foundation.FASearchListFragment;
import com.ixsatra.app.ui.foundation.cell.Cell;
import com.ixsatra.app.utils.FAWorkflowPermissions;
import com.ixsatra.app.utils.ModelUtils;
import com.ixsatra.app.utils.ParamUtils;
import com.ixsatra.app.utils.Popup;
import com.ixsatra.app.utils.StringUtils;

import java.util.List;

import unnamed.CellBuildException;

public class JobAssetsFragment extends FASearchListFragment {

    private Job job;
    /**
     * Asset to highlight in the list. It is read from the "asset" argument and updated by details
     * messages.
     */
    private Asset selectedAsset;

    @Override
    protected String getTitle(){
        return "Assets";
    }

    @Override
    protected void initFromArguments(Bundle arguments) {
        job = ParamUtils.getJobFromBundle(arguments);

        selectedAsset = arguments.getParcelable("asset");
    }

    @Override
    protected void populateCells(List<Cell> cells) {

        // Without a job there is nothing to list, so the screen backs out. Otherwise the cell list
        // is only cleared here, and asset rows are added by AssetCellGenerator.
        if(job == null){
            navigateBack();
            return;
        }

        cells.clear();
    }

    @Override
    protected void registerIntentReceivers() {
        super.registerIntentReceivers();

        // The add action needs all of these: adding assets permitted, job not locked for the user,
        // job editable, and job assigned to the user. If the job already has accomplished records,
        // removing tasks must also be permitted.
        if (FAWorkflowPermissions.canAddAssets(job)
                && !job.isLockedForCurrentUser() && ModelUtils.canEditJob(job)
                && job.isAssignedToCurrentUser()
                && !(FaDataStores.getInstance().accomplishedStore.listByActivity(job.getUuid()).size() > 0
                        && !FAWorkflowPermissions.canRemoveTasks(job))) {

            boolean hasSecondaryPanel = getFaActivity() != null && getFaActivity().hasSecondaryPanel();
            boolean isDualPaneHandled = isDualPaneHandled();

            // The menu item is registered unless the activity shows a secondary panel that already
            // handles the dual pane.
            if (!hasSecondaryPanel || !isDualPaneHandled) {
                registerMenuItem(FAMenuItem.JOB_ADD_ASSET, new FAReceiver<FAMenuItem.MenuActionJobAddAsset>() {
                    @Override
                    public void deliver(FAMenuItem.MenuActionJobAddAsset message) {

                        AnalyticSingleton.INSTANCE.logEvent(Actions.ADD_ASSET_FROM_JOBASSETS_LIST);

                        FAActivity activity = getFaActivity();

                        if (activity == null) {
                            return;
                        }

                        // Only paused, active or not-started jobs accept new assets. Any other
                        // status shows the cannot-edit popup instead of the wizard.
                        if (!job.isPaused() && !job.isActive() && !job.isNotStarted()) {
                            // Show an error if the job can't be edited
                            new Popup(R.array.job_assets_cannot_edit).broadcast();
                        } else {
                            new AssetWizardAddToJobActivity.AssetAddToJob(
                                    job, job.getLocation(), false)
                            .launch(activity, AssetWizardAddToJobActivity.class);
                        }
                    }
                });
            }
        }

        // The details listener is registered only when an asset was preselected at registration
        // time. Later messages move the highlight and rebuild the cells.
        if (selectedAsset != null) {
            registerIntent(JobActivity.JobAssetDetailsView.class, new FAReceiver<JobActivity.JobAssetDetailsView>() {
                @Override
                public void deliver(JobActivity.JobAssetDetailsView message) {
                    selectedAsset = message.getAsset();
                    refreshCells();
                }
            });
        }
    }

    @Override
    protected void saveEditors() {
    }

    private void navigateBack() {
        // The back press is posted to the main looper so it runs after the current call returns.
        // getActivity() must be non-null here, and the runnable checks again because the fragment
        // may detach before it runs.
        Handler mainHandler = new Handler(getActivity().getMainLooper());

        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                if (getFaActivity() != null) {
                    getFaActivity().onBackPressed();
                }
            }
        };
        mainHandler.post(myRunnable);
    }

    @Override
    protected FAFragment.CellGenerator createCellGenerator() {
        return new AssetCellGenerator();
    }

    /**
     * Builds the list in reset, generate, count and clear steps, which share the open iterator,
     * its count and the filtered flag.
     */
    private class AssetCellGenerator extends FAFragment.CellGenerator {
        private IResultIterator<Asset> assets;
        private String filter;
        private boolean filtered;
        private int count;

        @Override
        protected void resetCells() {
            // The search query is read once per reset, so a new query changes the results only
            // after another reset.
            filter = getSearchQuery();

            IAssetDataStore.TasksCountMode countMode;

            // The store computes per-asset task counts only when multiple assets per job are
            // enabled. Otherwise the counting is skipped.
            if (FAApplication.getSettings().canEnableMultipleAssetsOnJob()) {
                countMode = IAssetDataStore.TasksCountMode.COMPUTE;
            } else {
                countMode = IAssetDataStore.TasksCountMode.IGNORE;
            }

            if (!StringUtils.isBlank(filter)) {
                assets = AssetStoreFactory.createAssetStore(job.isDirty())
                        .searchAssetsForJob(job, filter, countMode);
                filtered = true;
            } else {
                assets = AssetStoreFactory.createAssetStore(job.isDirty())
                        .getAssetsForJob(job, countMode);
                filtered = false;
            }

            // count is cached because both the header and countCells use it. For example, a search
            // matching 3 assets gives the plural search header for 3 and a cell count of 4.
            count = assets.getCount();
            hideProgress();
        }

        @Override
        protected void generateCells() throws CellBuildException {
            if (job == null) {
                addCell(new SimpleMessageCell(R.string.empty_list_job_missing_message));
                return;
            }

            if (filtered) {
                if (count == 0) {
                    addCell(new TipCell(getString(R.string.search_empty_list_message)));
                } else {
                    // count is passed twice: once to pick the plural form and once as the number
                    // formatted into it.
                    addCell(new TipCell(getResources().getQuantityString(R.plurals.search_title_format_job_assets, count, count)));
                }
            } else {
                addCell(new TipCell(getResources().getQuantityString(R.plurals.title_format_job_assets, count, count)));
            }

            // Each asset row gets the job, the task count and the flag for showing it, and is
            // marked selected when its uuid matches the selected asset.
            while (assets.hasNext()) {
                Asset asset = assets.next();

                JobOverviewAssetCell assetCell = new JobOverviewAssetCell();

                assetCell.job = job;
                assetCell.asset = asset;
                assetCell.showCount = FAApplication.getSettings().canEnableMultipleAssetsOnJob();
                assetCell.count = asset.getTasksCount();
                asset.getLocation();

                assetCell.selected = selectedAsset != null
                        && selectedAsset.getUuid().equals(asset.getUuid());

                assetCell.compact = true;

                assetCell.selected = selectedAsset != null
                        && selectedAsset.getUuid().equals(asset.getUuid());

                addCell(assetCell);
            }
            // The iterator is closed once all rows are built; clearCells also closes it if a reset
            // left one open.
            assets.close();
        }

        @Override
        protected int countCells() {
            if (job == null) {
                return 2;
            }

            // One header tip plus one row per asset.
            return 1 + count;
        }

        @Override
        protected void clearCells() {
            if (assets != null) {
                assets.close();
            }
        }
    }
}
