/*
 * Drives the jobs map's marker data and bottom panel for JobsMapFragment, and builds no list
 * cells. resetCells picks a default selection. When the fragment flags a pending restore, it also
 * queries jobs for the current tab and state filter and geocodes them into geocodingResults.
 * onCellsYielded consumes those results once, loading mapped jobs into the fragment's cluster
 * manager and storing unmapped ones; with no new results it pushes the current selection to the
 * renderer again. It then shows the unmapped-jobs strip and the detail panel chosen by the
 * fragment's marker type, with bindSelectedJob filling the job labels.
 */
package com.ixsatra.app.ui;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.ixsatra.app.R;
import com.ixsatra.app.FAApplication;
import com.ixsatra.app.data.db.stores.JobDbStore;
import com.ixsatra.app.data.interfaces.IResultIterator;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.data.models.Location;
import com.ixsatra.app.ui.cells.JobListHeaderCell;
import com.ixsatra.app.ui.foundation.FAActivity;
import com.ixsatra.app.ui.foundation.FAFragment;
import com.ixsatra.app.utils.CrashReporting;
import com.ixsatra.app.utils.DateUtils;
import com.ixsatra.app.utils.GeocodeAddressTask;
import com.ixsatra.app.utils.LocationUtils.Locatable;
import com.ixsatra.app.utils.LocationUtils.LocatableClusterItem;
import com.ixsatra.app.utils.StringUtils;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import unnamed.CellBuildException;
import hirondelle.date4j.DateTime;

/**
 * Subclass of the fragment's CellGenerator that keeps a typed reference to the same fragment so it
 * can reach the map-specific accessors and views.
 */
class JobsCellGenerator extends FAFragment.CellGenerator {

    JobsCellGenerator(JobsMapFragment jobsMapFragment) {
        // CellGenerator is an inner class of FAFragment, so the qualified super call supplies the
        // map fragment as the enclosing instance; mapFragment holds the same object with its
        // JobsMapFragment type.
        jobsMapFragment.super();
        mapFragment = jobsMapFragment;
    }

    final JobsMapFragment mapFragment;
    /**
     * Written by resetCells and read by onCellsYielded, which nulls it once the cluster manager is
     * loaded; null means there is nothing new to draw.
     */
    GeocodeAddressTask.GeocodingResults geocodingResults;

    @Override
    protected void clearCells() {

    }

    @Override
    protected int countCells() {
        return 0;
    }

    @Override
    protected void generateCells() throws CellBuildException {

    }

    /**
     * Reads the jobs to geocode. The tab picks the timespan, the fragment's state filter (-1 when
     * none is chosen) is passed through unchanged, and rows come ordered by time ascending. Every
     * row is cast to Locatable, so the store's results must implement it.
     */
    private ArrayList<Locatable> queryJobs() {
        // ALL stays for any tab not matched below.
        JobDbStore.TimespanFilter timespanFilter = JobDbStore.TimespanFilter.ALL;
        switch (mapFragment.getTab()) {
            case TODAY:
                timespanFilter = JobDbStore.TimespanFilter.TODAY;
                break;
            case LAST_WEEK:
                timespanFilter = JobDbStore.TimespanFilter.PREVIOUS_WEEK;
                break;
            case NEXT_WEEK:
                timespanFilter = JobDbStore.TimespanFilter.NEXT_WEEK;
                break;
            case THIS_WEEK:
                timespanFilter = JobDbStore.TimespanFilter.THIS_WEEK;
                break;
        }

        ArrayList<Locatable> locatables = new ArrayList<>();
        IResultIterator resultIterator = mapFragment.dataStores.jobStore.getJobs(mapFragment.getStateFilter(),
                timespanFilter, JobListHeaderCell.ORDER_BY.TIME.setDescending(false));
        while (resultIterator.hasNext())
            locatables.add((Locatable) resultIterator.next());
        resultIterator.close();
        return locatables;
    }

    @Override
    protected void onCellsYielded() {
        super.onCellsYielded();

        // ensureViews returns false when any panel view is missing from the layout; nothing is
        // changed then, and pending geocodingResults are kept for a later yield.
        if (!mapFragment.ensureViews())
            return;

        GeocodeAddressTask.GeocodingResults results = geocodingResults;
        // With no fresh results the existing markers stay, and the current selection is pushed to
        // the renderer again so highlighting and marker type follow it.
        if (results != null) {
            // locatables and latLngs are parallel lists: latLngs[i] is the position found for
            // locatables[i], or null when it could not be placed. For example, locatables [A, B,
            // C] with latLngs [p, null, q] yield cluster items A at p and C at q, and the camera
            // is framed on p and q.
            List<Locatable> locatables = results.locatables;
            List<LatLng> closeLatLngs = results.latLngs;
            mapFragment.setUnmappedLocatables(results.unmappedLocatables);

            List<LatLng> allLatLngs = new ArrayList<>();
            List<LocatableClusterItem> clusterItems = new ArrayList<>();

            for (int i = 0; i < locatables.size(); i++) {
                LatLng latLng = closeLatLngs.get(i);
                if (latLng != null) {
                    clusterItems.add(new LocatableClusterItem(locatables.get(i), latLng));
                    allLatLngs.add(latLng);
                }
            }

            // The camera is framed on every mapped position even if the activity checks below end
            // the method early.
            mapFragment.animateToLatLngs(allLatLngs);

            final Activity activity = mapFragment.getFaActivity();
            // Without an activity or application context the method stops here, before the cluster
            // manager is touched. geocodingResults is not cleared, so the same results are applied
            // on a later yield, and the panel update below is skipped this time.
            if (activity == null)
                return;
            final Context context = activity.getApplicationContext();
            if (context == null)
                return;

            // Order matters: old items are cleared, then a fresh JobsClusterRenderer is installed
            // (its constructor rebinds the map and cluster listeners), then the new items are
            // added and cluster() recomputes the clusters.
            mapFragment.getClusterManager().clearItems();
            mapFragment.setClusterRenderer(mapFragment.new JobsClusterRenderer(context));
            mapFragment.getClusterManager().addItems(clusterItems);

            mapFragment.getClusterManager().cluster();
            // Results are consumed once; later yields without a new geocoding pass take the else
            // branch.
            geocodingResults = null;
        } else  mapFragment.applySelectedLocatable(mapFragment.getSelectedLocatable());

        // The unmapped strip appears only when there is at least one unmapped job, and its click
        // opens the picker through JobsSelectClickListener. The list is null until a geocoding
        // result has been applied.
        if (mapFragment.getUnmappedLocatables() != null &&  mapFragment.getUnmappedLocatables().size() > 0) {
            mapFragment.getUnmappedCountLabel().setText(mapFragment.getString(R.string.jobs_map_unmapped_count,
                    mapFragment.getUnmappedLocatables().size()));
            mapFragment.getUnmappedContainer().setVisibility(View.VISIBLE);
            mapFragment.getUnmappedContainer().setOnClickListener(new JobsSelectClickListener(this));
        } else {
            // The click listener is removed as well as the view hidden, so a stale unmapped list
            // is not opened.
            mapFragment.getUnmappedContainer().setVisibility(View.GONE);
            mapFragment.getUnmappedContainer().setOnClickListener(null);
        }

        // Every optional panel is hidden first, so the switch below only turns on the ones for the
        // current marker type; a null marker type shows the single-job container.
        mapFragment.getSingleContainer().setVisibility(View.GONE);
        mapFragment.getUnmappedEmptyView().setVisibility(View.GONE);
        mapFragment.getDetailsButton().setVisibility(View.GONE);
        mapFragment.getClusterDispersedContainer().setVisibility(View.GONE);
        mapFragment.getSameLatLngContainer().setVisibility(View.GONE);
        mapFragment.getSelectMoreButton().setVisibility(View.GONE);
        mapFragment.getDispersedSelectButton().setVisibility(View.GONE);

        if (mapFragment.getMarkerType() == null)
            mapFragment.getSingleContainer().setVisibility(View.VISIBLE);
        else
            switch (mapFragment.getMarkerType()) {
                // A selected job that has no map marker: the empty view stands in for map details,
                // and bindSelectedJob fills the labels.
                case UNMAPPED:
                    mapFragment.getUnmappedEmptyView().setVisibility(View.VISIBLE);
                    mapFragment.getDetailsButton().setVisibility(View.VISIBLE);
                    bindSelectedJob();
                    break;
                case CLUSTER_SAME_LATLNG:
                    // The title lists at most three job ids (see joinNames), and moreCount gives
                    // the remainder; for example, five jobs at one point with a limit of three
                    // show "+2 more".
                    mapFragment.getSameLatLngTitle().setText(mapFragment.getLocatableIds());
                    if (mapFragment.getMoreCount() > 0) {
                        mapFragment.getSameLatLngMore().setText("+" + mapFragment.getMoreCount() + " more");
                        mapFragment.getSameLatLngMore().setVisibility(View.VISIBLE);
                    } else
                        mapFragment.getSameLatLngMore().setVisibility(View.INVISIBLE);

                    // INVISIBLE rather than GONE keeps the label's space, so the panel height is
                    // the same for clusters with and without an address.
                    if (!StringUtils.isBlank(mapFragment.getClusterAddress())) {
                        mapFragment.getSameLatLngNear().setText(mapFragment.getClusterAddress());
                        mapFragment.getSameLatLngNear().setVisibility(View.VISIBLE);
                    } else
                        mapFragment.getSameLatLngNear().setVisibility(View.INVISIBLE);

                    mapFragment.getSameLatLngContainer().setVisibility(View.VISIBLE);
                    break;
                case CLUSTER_DISPERSED:
                    mapFragment.getClusterDispersedTitle().setText(mapFragment.getLocatableIds());
                    if (mapFragment.getMoreCount() > 0) {
                        mapFragment.getClusterDispersedMore().setText("+" + mapFragment.getMoreCount() + " more");
                        mapFragment.getClusterDispersedMore().setVisibility(View.VISIBLE);
                    } else
                        mapFragment.getClusterDispersedMore().setVisibility(View.INVISIBLE);

                    mapFragment.getClusterDispersedContainer().setVisibility(View.VISIBLE);
                    break;
                case SINGLE_LOCATABLE:
                    mapFragment.getDetailsButton().setVisibility(View.VISIBLE);
                    bindSelectedJob();
                    break;
                // A job chosen inside a dispersed cluster. The select button, labelled with the
                // count of other jobs, appears only when the cluster has others.
                case CLUSTER_DISPERSED_WITH_SELECTED:
                    mapFragment.getDetailsButton().setVisibility(View.VISIBLE);
                    if (mapFragment.getMoreCount() > 0) {
                        mapFragment.getDispersedCountLabel().setText(mapFragment.getString(R.string.jobs_map_dispersed_count,
                                mapFragment.getMoreCount()));
                        mapFragment.getDispersedSelectButton().setVisibility(View.VISIBLE);
                    } else
                        mapFragment.getDispersedSelectButton().setVisibility(View.GONE);

                    bindSelectedJob();
                    break;
                // Same-location variant: the same count string goes on the select-more label, and
                // that button's click listener is set by the fragment's receiver for the
                // same-location selection broadcast.
                case CLUSTER_SAME_LATLNG_WITH_SELECTED:
                    mapFragment.getDetailsButton().setVisibility(View.VISIBLE);
                    if (mapFragment.getMoreCount() > 0) {
                        mapFragment.getSelectMoreLabel().setText(mapFragment.getString(R.string.jobs_map_dispersed_count,
                                mapFragment.getMoreCount()));
                        mapFragment.getSelectMoreButton().setVisibility(View.VISIBLE);
                    } else
                        mapFragment.getSelectMoreButton().setVisibility(View.GONE);

                    bindSelectedJob();
                    break;
            }
    }

    /**
     * Fills the single-job labels from the fragment's selected locatable, which is cast to Job;
     * with no selection the labels keep whatever they showed before.
     */
    private void bindSelectedJob() {
        if (mapFragment.getSelectedLocatable() == null)
            return;
        Location location = mapFragment.getSelectedLocatable().getLocation();
        mapFragment.getAddressLabel().setText(location.getCustomer().getName());
        // Coordinates replace the street address only when the location is flagged to use them and
        // actually has a LatLng; otherwise the formatted address is joined with ", ".
        String jobAddress = location.isUseLatLng() && location.getLatLng() != null ? mapFragment.
                getString(R.string.location_lat_lng_format, location.getLat(), location.getLng())
                : location.getFormattedAddress(", ");
        mapFragment.getFullAddressLabel().setText(location.getName() + ", " + jobAddress);
        // The date label shows the job id, formatted with the quote pattern or the job pattern
        // depending on isQuote().
        mapFragment.getDateLabel().setText(mapFragment.getString(((Job) mapFragment.getSelectedLocatable()).isQuote()
                ? R.string.job_quote_id_format : R.string.job_id_format, ((Job) mapFragment.getSelectedLocatable()).getJobId()));
        Job job = ((Job) mapFragment.getSelectedLocatable());
        long timeInMillis = 0;
        Calendar calendar = Calendar.getInstance();
        // A job that is not dirty takes its time from the application's current slot, whose start
        // is in seconds (3600 becomes 3,600,000 ms); if that lookup throws, the error is recorded
        // and timeInMillis stays 0. A dirty job uses its scheduled date read in the device's time
        // zone.
        if (!job.isDirty()) {
            try {
                timeInMillis = FAApplication.getCurrentSlot().getStartDatetime() * 1000L;
            } catch (Exception e) {
                CrashReporting.recordException(e);
            }
        } else
            timeInMillis = job.getScheduledDate().getMilliseconds(calendar.getTimeZone());
        calendar.setTimeInMillis(timeInMillis);
        // The instant is wrapped as a date4j DateTime in the calendar's zone, then formatted for
        // the default zone in date-then-time order; a null result leaves the previous time text.
        DateTime dateTime = DateTime.forInstant(calendar.getTimeInMillis(), calendar.getTimeZone());
        final String formattedDateTime = DateUtils.
                formatDateTimeInZone(mapFragment.getContext(), dateTime, TimeZone.getDefault(), DateUtils.DateTimeOrder.DATE_TIME);
        if (formattedDateTime != null)
            mapFragment.getTimeLabel().setText(formattedDateTime);
        // Checks run in order and the first true one wins, so a substate flag overrides every
        // state; if none match, the scheduled icon set here stays.
        int res = R.drawable.ic_job_cell_scheduled;
        if (job.isSubstateFlagged())
            res = R.drawable.ic_job_cell_completed;
        else if (job.isNotStarted())
            res = R.drawable.ic_job_cell_scheduled;
        else if (job.isCompleted())
            res = R.drawable.ic_job_cell_started;
        else if (job.isActive())
            res = R.drawable.ic_job_cell_travelling;
        else if (job.isPaused())
            res = R.drawable.ic_job_cell_paused;
        mapFragment.getStatusIcon().setImageResource(res);
    }

    @Override
    protected void resetCells() {
        // With nothing selected, the application's current job becomes the selection before any
        // geocoding, so the panel can show it.
        final Locatable locatable = mapFragment.getSelectedLocatable();
        if (locatable == null)
            mapFragment.setSelectedLocatable(FAApplication.getCurrentJob());

        // Geocoding runs only while pendingRestore is set and the map's cluster manager exists
        // (the map's arrival refreshes again). The flag is cleared first, and without an activity
        // no new results are produced.
        if (!mapFragment.isPendingRestore() || mapFragment.getClusterManager() == null)
            return;
        mapFragment.setPendingRestore(false);

        // The results wait in geocodingResults until onCellsYielded draws them.
        FAActivity activity = mapFragment.getFaActivity();
        if (activity != null)
            geocodingResults = new GeocodeAddressTask(activity).geocodeLocatables(queryJobs());
    }
}
