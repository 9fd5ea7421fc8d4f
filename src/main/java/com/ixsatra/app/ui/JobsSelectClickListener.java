/*
 * Opens the job picker for the jobs the last geocoding pass could not place on the map. On click
 * it collects the uuids of the fragment's unmapped jobs, titles the picker with their count, and
 * launches JobSelectWizardActivity with request code 60, which the fragment's onActivityResult
 * handles.
 */
package com.ixsatra.app.ui;

import android.view.View;

import com.ixsatra.app.R;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.utils.LocationUtils.Locatable;

import java.util.ArrayList;

class JobsSelectClickListener implements View.OnClickListener {

    JobsSelectClickListener(JobsCellGenerator jobsCellGenerator) {
        this.generator = jobsCellGenerator;
    }

    final JobsCellGenerator generator;

    @Override
    public void onClick(View v) {
        ArrayList<String> unmappedLocatableIds = new ArrayList<>();
        for (Locatable locatable : generator.mapFragment.getUnmappedLocatables())
            unmappedLocatableIds.add(((Job) locatable).getUuid());

        new JobsMapFragment.JobsSelect(unmappedLocatableIds,
                generator.mapFragment.getString(R.string.jobs_map_unmapped_select_title,
                        unmappedLocatableIds.size()))
                .launchFromFragment(generator.mapFragment,
                        JobSelectWizardActivity.class, 60);
    }
}
