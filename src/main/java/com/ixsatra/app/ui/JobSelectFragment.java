/*
 * Lets the user pick one job from a list of job uuids given in the arguments. The list is a tip
 * cell followed by one cell per job, or a single no-jobs message when the list is empty.
 * JobCellGenerator builds the cells, loading the jobs and setting the count that later sizing and
 * positioning read; populateCells only clears the list.
 */
package com.ixsatra.app.ui;

import android.os.Bundle;

import com.ixsatra.app.FAApplication;
import com.ixsatra.app.R;
import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.data.models.Asset;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.data.models.Location;
import com.ixsatra.app.ui.cells.JobSelectCell;
import com.ixsatra.app.ui.cells.SimpleMessageCell;
import com.ixsatra.app.ui.cells.TipCell;
import com.ixsatra.app.ui.foundation.FAFragment;
import com.ixsatra.app.ui.foundation.FAListFragment;
import com.ixsatra.app.ui.foundation.cell.Cell;
import com.ixsatra.app.utils.CrewMember;
import com.ixsatra.app.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import unnamed.CellBuildException;

public class JobSelectFragment extends FAListFragment {
    private ArrayList<String> jobUuids;
    private String tipText;

    @Override
    protected void initFromArguments(Bundle args) {
        this.jobUuids = args.getStringArrayList("jobs_uuids");
        this.tipText = args.getString("tipcell_text");

        // Blank tip text becomes empty so the tip cell never receives null.
        if (StringUtils.isBlank(this.tipText)) {
            this.tipText = "";
        }
    }

    @Override
    protected void populateCells(List<Cell> toView) {
        toView.clear();
    }

    @Override
    protected FAFragment.CellGenerator createCellGenerator() {
        return new JobCellGenerator();
    }

    @Override
    protected void saveEditors() {

    }

    @Override
    protected String getTitle() {
        return "Select to View Job";
    }

    private class JobCellGenerator extends FAFragment.CellGenerator {
        private List<Job> jobs = new ArrayList<>();
        private int jobCount;

        /**
         * Loads each job from the store in argument order and fixes the count that countCells and
         * getStartPosition use.
         */
        @Override
        protected void resetCells() {
            jobs.clear();

            for (final String uuid : jobUuids) {
                jobs.add(FaDataStores.getInstance().jobStore.get(uuid));
            }

            this.jobCount = jobs.size();
        }

        @Override
        protected void clearCells() {

        }

        @Override
        protected void generateCells() throws CellBuildException {
            if(this.jobCount == 0)
                addCell(new SimpleMessageCell(R.string.msg_no_jobs));
            else{
                addCell(new TipCell(tipText));

                final String userId = FAApplication.getSettings().getUserUuid();

                for (final Job item : jobs) {
                    JobSelectCell cell = new JobSelectCell();
                    cell.job = item;
                    CrewMember crewMember = cell.job.getCrewMap().get(userId);
                    // The arrow shows only when the current user is on the job's crew and in
                    // transit.
                    cell.showArrow = crewMember != null && crewMember.isInTransit();
                    Location location = cell.job.getLocation();

                    if(null != location){
                        cell.customer = location.getCustomer();
                    }

                    cell.location = location;

                    Asset asset = cell.job.getAsset();
                    // The job name shows only when the job has an asset and the asset-name setting
                    // is on; the asset's area becomes the prefix.
                    cell.showJobName = asset != null && settings.isAssetNameInJobsList();

                    cell.prefix = asset != null ? asset.getArea() : null;

                    addCell(cell);
                }
            }
        }

        @Override
        protected int countCells() {
            // Three jobs give four cells including the tip, and zero jobs give the single message
            // cell.
            return jobCount > 0 ? 1 + jobCount : 1;
        }

        @Override
        protected int getStartPosition(Object arg) {
            if (this.jobCount == 0)
                return -1;

            // Cell position of the given uuid, after the tip cell; -1 when it is absent or there are no jobs.
            int index = jobUuids.indexOf(arg);
            return index >= 0 ? index + 1 : -1;
        }
    }
}
