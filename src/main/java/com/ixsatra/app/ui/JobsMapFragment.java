/*
 * Shows the jobs of the selected tab and state filter as clustered markers on a Google map, and
 * keeps one selection in step across the map, the bottom panel and the rest of the app.
 * JobsCellGenerator queries and geocodes jobs, loads them into the cluster manager and reads this
 * fragment's fields to fill the panel. JobsClusterRenderer styles markers, tracks the selected
 * item or cluster and sets markerType, selectedLocatable, locatableIds, moreCount and
 * clusterAddress. Map and marker taps, along with broadcast receivers for tab, filter, job and
 * selection changes, update that shared state and request a cell refresh. pendingRestore asks the
 * next reset to query and geocode again, and the selected cluster's center, marker type and labels
 * are saved into the fragment arguments and read back in initFromArguments.
 */
package com.ixsatra.app.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixsatra.app.FAApplication;
import com.ixsatra.app.R;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.data.models.Location;
import com.ixsatra.app.data.models.TimeSlot;
import com.ixsatra.app.intents.FAINTENT;
import com.ixsatra.app.intents.FAReceiver;
import com.ixsatra.app.ui.cells.DashboardFullCell;
import com.ixsatra.app.ui.foundation.FAActivity;
import com.ixsatra.app.ui.foundation.FAMenuItem;
import com.ixsatra.app.ui.foundation.ProgressiveCellList;
import com.ixsatra.app.ui.foundation.cell.Cell;
import com.ixsatra.app.utils.CrashReporting;
import com.ixsatra.app.utils.Entities;
import com.ixsatra.app.utils.LocationUtils.Locatable;
import com.ixsatra.app.utils.LocationUtils.LocatableClusterItem;
import com.ixsatra.app.utils.ParamUtils;
import com.ixsatra.app.utils.Popup;
import com.ixsatra.app.utils.StringUtils;
import com.ixsatra.app.widgets.MapClusterMarkerGenerator;
import com.ixsatra.app.widgets.MapItemMarkerGenerator;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.ClusterRenderer;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.maps.android.clustering.Cluster;

/**
 * Extension of {@link MapFragment} to display {@link Job}s on a map.
 */
public class JobsMapFragment extends MapFragment<LocatableClusterItem> {

    /**
     * Tab and state filter choose which jobs are queried; -1 means no state filter.
     */
    private JobsActivity.TAB tab = JobsActivity.TAB.TODAY;
    private int stateFilter = -1;
    /**
     * Position of the selected cluster, restored from saved state. onClustersChanged adopts the
     * cluster at exactly this position as selected, and clears the field once no such cluster
     * remains.
     */
    private LatLng clusterCenter;
    /**
     * Chooses which detail panel JobsCellGenerator shows; null shows the single-job container.
     */
    private MarkerType markerType;

    private TextView selectMoreLabel;
    private TextView dispersedCountLabel;
    private TextView addressLabel;
    private TextView fullAddressLabel;
    private TextView dateLabel;
    private TextView timeLabel;
    private TextView unmappedCountLabel;
    private TextView sameLatLngTitle;
    private TextView clusterDispersedTitle;
    private TextView sameLatLngNear;
    private TextView sameLatLngMore;
    private TextView clusterDispersedMore;

    private ImageView statusIcon;

    private View selectMoreButton;
    private View detailsButton;
    private View dispersedSelectButton;
    private View unmappedContainer;
    private View sameLatLngContainer;
    private View clusterDispersedContainer;
    private View singleContainer;
    private View unmappedEmptyView;

    /**
     * Selection and label state shared with JobsCellGenerator: locatableIds holds up to three job
     * ids, moreCount the jobs beyond those counted, and clusterAddress the "Near" text of a
     * cluster.
     */
    private Locatable selectedLocatable;
    private String locatableIds;
    private int moreCount;
    private String clusterAddress;
    /**
     * Jobs the last geocoding pass could not place; null until the cell generator applies a
     * result.
     */
    private ArrayList<Locatable> unmappedLocatables;

    /**
     * Jobs intent used to mark this POJO as jobs select intent.
     */
    public static class JobsSelect extends FAINTENT {
        public JobsSelect() {
        }

        /**
         * Request for the job picker: pickMode set, the candidate job uuids, and the title text
         * for the picker. Every launch in this file uses request code 60, whose OK result opens
         * the picked job's details.
         */
        public JobsSelect(ArrayList<String> jobUuids, String tipcellText) {
            putExtra("pickMode", true);
            putStringArrayListExtra("jobs_uuids", jobUuids);
            putExtra("tipcell_text", tipcellText);
        }
    }

    /**
     * Jobs cluster locatable selected broadcast used to perform selection logic.
     */
    public static class JobsClusterSameLatLngLocatableSelected extends FAINTENT {

        public JobsClusterSameLatLngLocatableSelected() {
        }

        /**
         * Collects job ids and uuids in the cluster's iteration order, so index i of both lists
         * names the same job; each item's locatable is cast to Job. The receiver in
         * registerIntentReceivers turns this into the same-location-with-selected panel.
         */
        public JobsClusterSameLatLngLocatableSelected(Cluster<LocatableClusterItem> cluster, String clusterAddress,
                                                      Locatable locatable) {
            ArrayList<String> jobIds = new ArrayList<>();
            ArrayList<String> jobUuids = new ArrayList<>();
            for (LocatableClusterItem clusterItem : cluster.getItems()) {
                jobIds.add(((Job) clusterItem.locatable).getJobId());
                jobUuids.add(((Job) clusterItem.locatable).getUuid());
            }
            putStringArrayListExtra("jobs_ids", jobIds);
            putStringArrayListExtra("jobs_uuids", jobUuids);
            putExtra("maps_cluster_address_near", clusterAddress);
            putExtra("locatable", locatable);
        }

        public ArrayList<String> getJobIds() {
            return getStringArrayListExtra("jobs_ids");
        }

        public ArrayList<String> getJobUuids() {
            return getStringArrayListExtra("jobs_uuids");
        }

        public String getClusterAddress() {
            return getStringExtra("maps_cluster_address_near");
        }

        public Locatable getLocatable() {
            return getParcelableExtra("locatable");
        }

    }

    /**
     * View jobs locations intent POJO.
     */
    public static class JobsLocationsView extends FAINTENT {

    }

    /**
     * Cluster renderer handling jobs selection for the {@link JobsMapFragment}.
     */
    class JobsClusterRenderer extends DefaultClusterRenderer<LocatableClusterItem> {

        /**
         * Single-item clusters keyed by item. A key maps to null from the clustering pass in
         * onClustersChanged() until onClusterItemRendered stores the marker. containsItem checks keys only, so an item counts as visible
         * before its marker exists.
         */
        private HashMap<LocatableClusterItem, Marker> itemMarkers = new HashMap<>();
        /**
         * Cluster markers keyed through a comparator on position hash plus item-list hash, so a
         * cluster is found by content rather than by object identity; two clusters whose sums are
         * equal share one entry. Values are null placeholders until onClusterRendered stores the
         * marker.
         */
        private TreeMap<Cluster<LocatableClusterItem>, Marker>
                clusterMarkers = new TreeMap<>(new Comparator<Cluster<LocatableClusterItem>>() {
            @Override
            public int compare(Cluster<LocatableClusterItem> first, Cluster<LocatableClusterItem> second) {
                // Int addition may wrap; only equality and a consistent order matter to the
                // TreeMap.
                int hash1 = first.getPosition().hashCode() + first.getItems().hashCode();
                int hash2 = second.getPosition().hashCode() + second.getItems().hashCode();
                return hash1 == hash2 ? 0 : (hash1 < hash2 ? -1 : 1);
            }
        });
        /**
         * Maps each item's hashCode to its multi-item cluster. handleLocatableSelected builds a
         * fresh item for a job and looks it up here, so a hit needs the fresh item's hashCode to
         * equal the stored one.
         */
        private HashMap<Integer, Cluster<LocatableClusterItem>> itemToCluster = new HashMap<>();
        /**
         * A null value marks a cluster whose items all share one point (same-location style); a
         * non-null value holds the box used for zooming. get() also returns null for a cluster
         * never recorded, so such a cluster takes the same-location path.
         */
        private HashMap<Cluster<LocatableClusterItem>, LatLngBounds> clusterBounds = new HashMap<>();
        /**
         * The click paths clear one selection when they set the other: choosing an item drops the
         * cluster, and choosing a cluster drops the item.
         */
        private LocatableClusterItem selectedItem;
        private Cluster<LocatableClusterItem> selectedCluster;
        /**
         * Last cluster set seen by onClustersChanged; an equal set skips the rebuild.
         */
        private Set<? extends Cluster<LocatableClusterItem>> clusterSet;

        /**
         * Inflated once and returned for every marker, so all info windows share one layout view.
         */
        private View infoWindowView;

        public JobsClusterRenderer(Context context) {
            // Uses the fragment's map and cluster manager. Marker taps are routed to the cluster
            // manager so the cluster and item click listeners below receive them.
            super(context, getMap(), getClusterManager());

            getMap().setOnMarkerClickListener(getClusterManager());

            // Tapping empty map clears both selections, restyling the old item and cluster markers
            // before the references are dropped. It then clears the marker type and the current
            // job and requests a refresh.
            getMap().setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    refreshItemMarker(selectedItem);
                    selectedItem = null;

                    refreshClusterMarker(selectedCluster);
                    selectedCluster = null;
                    markerType = null;

                    setCurrentJob(null);
                    refreshCells();
                }
            });

            getMap().setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                @Override
                public View getInfoWindow(Marker marker) {
                    // Returns null while detached, so the map falls back to getInfoContents, which
                    // also returns null, leaving the map's default window.
                    if (infoWindowView == null) {
                        Activity activity = getFaActivity();
                        if (activity == null)
                            return null;
                        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        infoWindowView = inflater.inflate(R.layout.jobs_map_info_window, null);
                    }
                    return infoWindowView;
                }

                @Override
                public View getInfoContents(Marker marker) {
                    return null;
                }
            });

            getClusterManager().setOnClusterClickListener(new ClusterManager.OnClusterClickListener<LocatableClusterItem>() {
                @Override
                public boolean onClusterClick(final Cluster<LocatableClusterItem> cluster) {
                    // Cluster taps: a second tap on the already selected cluster navigates or
                    // zooms, and any other tap selects the cluster.
                    Cluster<LocatableClusterItem> previousCluster = selectedCluster;
                    selectedCluster = cluster;

                    if (isSameMarker(cluster, previousCluster)) {
                        // For a same-location cluster, the second tap navigates to the selected
                        // job if there is one, or else to the first item, labelled with the
                        // cluster description. For a dispersed cluster it navigates to the
                        // selected job or zooms to the bounds with 100 px padding; a zoom failure
                        // is recorded and a message is shown.
                        final LatLngBounds bounds = clusterBounds.get(cluster);
                        if (bounds == null) {
                            if (selectedLocatable != null)
                                startNavigation(new LocatableClusterItem(selectedLocatable,
                                        selectedLocatable.getLocation().getLatLng()));
                            else {
                                final Iterator<LocatableClusterItem> iterator = cluster.getItems().iterator();
                                launchNavigation(iterator.next(), describeCluster(cluster));
                            }
                        } else {
                            if (selectedLocatable != null)
                                startNavigation(new LocatableClusterItem(selectedLocatable, selectedLocatable.getLocation()
                                        .getLatLng()));
                            else {
                                try {
                                    getMap().animateCamera(CameraUpdateFactory.newLatLngBounds(bounds,
                                            100));
                                } catch (Exception e) {
                                    CrashReporting.recordException(e);
                                    showMessage(R.string.jobs_map_select_failed);
                                }
                            }
                        }

                        // True consumes the tap, so the map does no default camera move or info
                        // window for it.
                        return true;
                    }

                    // A new cluster selection clears the current job and un-highlights any
                    // selected single item.
                    setCurrentJob(null);

                    refreshItemMarker(selectedItem);
                    selectedItem = null;

                    Marker previousMarker = null;
                    if (previousCluster != null)
                        previousMarker = clusterMarkers.get(previousCluster);

                    Marker currentMarker = null;
                    if (cluster != null)
                        currentMarker = clusterMarkers.get(cluster);

                    // The previous cluster marker is restyled as unselected only if it is still in
                    // the cluster marker collection, since a reclustering may have removed it.
                    if (previousMarker != null && getClusterManager().getClusterMarkerCollection().getMarkers().contains(previousMarker)) {
                        if (clusterBounds.get(previousCluster) == null)
                            applyClusterMarker(previousCluster, previousMarker, true, false, null);
                        else
                            applyClusterMarker(previousCluster, previousMarker, false, false, null);
                    }

                    final LatLngBounds bounds = clusterBounds.get(cluster);
                    if (bounds == null) {
                        // Labels list up to three ids, with moreCount counting the rest; for
                        // example, five jobs give three ids and moreCount 2.
                        updateClusterLabels(cluster, 3);
                        clusterAddress = describeCluster(cluster);

                        // Tapping the same-location panel opens the picker for every job in this
                        // cluster, titled with their count and the "Near" address.
                        if (sameLatLngContainer != null)
                            sameLatLngContainer.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ArrayList<String> clusterIds = new ArrayList<>();
                                    for (LocatableClusterItem clusterItem : cluster.getItems())
                                        clusterIds.add(((Job) clusterItem.locatable).getUuid());
                                    new JobsSelect(clusterIds,
                                            getString(R.string.jobs_map_cluster_select_title,
                                                    clusterIds.size(), clusterAddress))
                                            .launchFromFragment(JobsMapFragment.this,
                                                    JobSelectWizardActivity.class, 60);
                                }
                            });

                        markerType = MarkerType.CLUSTER_SAME_LATLNG;
                        selectedLocatable = null;

                        if (currentMarker != null)
                            applyClusterMarker(cluster, currentMarker, true,
                                    true, null);

                        refreshCells();
                    } else {
                        updateClusterLabels(cluster, 3);

                        markerType = MarkerType.CLUSTER_DISPERSED;
                        selectedLocatable = null;

                        // Tapping the dispersed panel zooms the map to the cluster's bounds.
                        if (clusterDispersedContainer != null)
                            clusterDispersedContainer.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    getMap().animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
                                }
                            });

                        if (currentMarker != null)
                            applyClusterMarker(cluster, currentMarker, false, true, null);

                        refreshCells();
                    }

                    // False lets the map's default marker handling (camera move and info window)
                    // run after this selection.
                    return false;
                }
            });

            getClusterManager().setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<LocatableClusterItem>() {
                @Override
                public boolean onClusterItemClick(LocatableClusterItem item) {
                    // A second tap on the highlighted item starts navigation. Any other tap only
                    // makes its job current; setCurrentJob broadcasts JobSelected, for which this
                    // fragment registers a receiver that calls toggleLocatableSelection.
                    if (item.equals(selectedItem)) {
                        startNavigation(item);
                        return true;
                    } else {
                        setCurrentJob((Job) item.locatable);
                        return false;
                    }
                }
            });

        }

        /**
         * Membership is tested with equals over the keys one by one, not through the map's hash
         * lookup.
         */
        private boolean containsItem(LocatableClusterItem latLngClusterItem) {
            for (LocatableClusterItem clusterItem : itemMarkers.keySet())
                if (clusterItem.equals(latLngClusterItem))
                    return true;
            return false;
        }

        /**
         * Builds the "Near" text. The first item whose location uses coordinates returns "Near
         * <name>" plus those coordinates at once; otherwise the last non-blank address summary
         * wins. With no usable summary, the last item's position is formatted as coordinates.
         */
        private String describeCluster(Cluster<LocatableClusterItem> cluster) {
            String text = null;
            LocatableClusterItem clusterItem = null;
            Iterator<LocatableClusterItem> iterator = cluster.getItems().iterator();
            while (iterator.hasNext()) {
                clusterItem = iterator.next();
                Location location = (clusterItem.locatable.getLocation());
                if (location.isUseLatLng()) {
                    final String address = getString(R.string.location_lat_lng_format,
                            location.getLat(), location.getLng());
                    return "Near " + location.getName() + "\n" + address;
                }
                String address = clusterItem.locatable.getLocation().getSummary(", ");
                if (!StringUtils.isBlank(address))
                    text = "Near " + address;
            }
            if (StringUtils.isBlank(text))
                return getString(R.string.location_lat_lng_format,
                        clusterItem.position.latitude, clusterItem.position.longitude);
            return text;
        }

        /**
         * A highlighted item always gets the completed-marker background. Otherwise state is
         * checked as completed, active, then paused, first match winning, with scheduled as the
         * fallback.
         */
        private MapItemMarkerGenerator createItemGenerator(LocatableClusterItem latLngClusterItem,
                                                           boolean highlighted) {
            MapItemMarkerGenerator itemMarkerGenerator = new MapItemMarkerGenerator(getFaActivity(), highlighted);
            Job job = (Job) latLngClusterItem.locatable;
            int drawableRes;
            if (highlighted)
                drawableRes = R.drawable.map_marker_completed;
            else if (job.isCompleted())
                drawableRes = R.drawable.map_marker_started;
            else if (job.isActive())
                drawableRes = R.drawable.map_marker_travelling;
            else if (job.isPaused())
                drawableRes = R.drawable.map_marker_paused;
            else drawableRes = R.drawable.map_marker_scheduled;
            itemMarkerGenerator.applyBackground(getFaActivity().getResources().getDrawable(drawableRes));
            return itemMarkerGenerator;
        }

        /**
         * Moves the map selection to a job. Null drops the item selection and keeps the selected
         * cluster marker selected, but without a job id. A job inside a multi-item cluster selects
         * that cluster and draws the job's id on it; a job drawn as its own marker highlights that
         * marker; any other job becomes UNMAPPED.
         */
        private void handleLocatableSelected(Locatable locatable) {
            if (locatable == null) {
                refreshItemMarker(selectedItem);
                selectedItem = null;

                Marker marker = null;
                if (selectedCluster != null)
                    marker = clusterMarkers.get(selectedCluster);

                // In every cluster styling call of this class, the highlighted argument is true
                // exactly when the cluster has no bounds, meaning all of its items share one
                // point.
                if (marker != null && getClusterManager().getClusterMarkerCollection().getMarkers().contains(marker))
                    if (clusterBounds.get(selectedCluster) == null)
                        applyClusterMarker(selectedCluster, marker, true, true, null);
                    else
                        applyClusterMarker(selectedCluster, marker, false, true, null);
            } else {
                LatLng latLng = locatable.getLocation().getLatLng();
                LocatableClusterItem item = new LocatableClusterItem(locatable, latLng);

                // A hit means the job sits in a multi-item cluster from the last clustering pass.
                Cluster<LocatableClusterItem> cluster = itemToCluster.get(item.hashCode());
                if (cluster != null) {
                    final Cluster<LocatableClusterItem> previousCluster = selectedCluster;
                    selectedCluster = cluster;
                    if (isSameMarker(cluster, previousCluster)) {
                        Marker marker = clusterMarkers.get(selectedCluster);
                        final LatLngBounds bounds = clusterBounds.get(selectedCluster);
                        // Same-location cluster: the selection is broadcast, and the fragment's
                        // receiver sets CLUSTER_SAME_LATLNG_WITH_SELECTED and the labels.
                        if (bounds == null) {
                            if (marker != null)
                                applyClusterMarker(selectedCluster, marker, true, true, ((Job) locatable).getJobId());
                            new JobsClusterSameLatLngLocatableSelected(selectedCluster, (describeCluster(selectedCluster)),
                                    locatable).broadcast();
                        } else {
                            if (marker != null)
                                applyClusterMarker(selectedCluster, marker, false, true, ((Job) locatable).getJobId());
                            markerType = MarkerType.CLUSTER_DISPERSED_WITH_SELECTED;
                            selectedLocatable = locatable;

                            // With a limit of one, moreCount is the number of other jobs; for
                            // example, a four-job cluster gives 3.
                            updateClusterLabels(selectedCluster, 1);

                            // The listener is set only when there are other jobs; otherwise the
                            // button keeps any earlier listener, and the panel hides it.
                            if (dispersedSelectButton != null && moreCount > 0)
                                dispersedSelectButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        getMap().animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));

                                    }
                                });
                        }
                    } else {
                        // A different cluster: the single-item highlight is cleared, the old
                        // cluster is restyled if its marker still exists, the same two branches as
                        // above are applied, and the camera moves to the new cluster.
                        refreshItemMarker(selectedItem);
                        selectedItem = null;

                        Marker previousMarker = null;
                        if (previousCluster != null)
                            previousMarker = clusterMarkers.get(previousCluster);

                        Marker currentMarker = null;
                        if (selectedCluster != null)
                            currentMarker = clusterMarkers.get(selectedCluster);

                        if (previousMarker != null && getClusterManager().getClusterMarkerCollection().getMarkers().contains(previousMarker)) {
                            if (clusterBounds.get(previousCluster) == null)
                                applyClusterMarker(previousCluster, previousMarker, true, false, null);
                            else
                                applyClusterMarker(previousCluster, previousMarker, false, false, null);
                        }

                        final LatLngBounds bounds = clusterBounds.get(selectedCluster);
                        if (bounds == null) {
                            if (currentMarker != null)
                                applyClusterMarker(selectedCluster, currentMarker, true, true, ((Job) locatable).getJobId());
                            new JobsClusterSameLatLngLocatableSelected(selectedCluster, (describeCluster(selectedCluster)),
                                    locatable).broadcast();
                        } else {
                            if (currentMarker != null)
                                applyClusterMarker(selectedCluster, currentMarker, false, true, ((Job) locatable).getJobId());
                            markerType = MarkerType.CLUSTER_DISPERSED_WITH_SELECTED;
                            selectedLocatable = locatable;

                            updateClusterLabels(selectedCluster, 1);

                            if (dispersedSelectButton != null && moreCount > 0)
                                dispersedSelectButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        getMap().animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
                                    }
                                });
                        }

                        moveCameraToLatLngs(Arrays.asList(selectedCluster.getPosition()));
                    }
                } else if (containsItem(item)) {
                    LocatableClusterItem previousItem = selectedItem;
                    selectedItem = item;
                    // Reselecting the same item changes nothing. Otherwise the old cluster and
                    // item are restyled, the new marker is highlighted, and the camera moves to
                    // it.
                    if (!item.equals(previousItem)) {
                        refreshClusterMarker(selectedCluster);
                        selectedCluster = null;

                        Marker previousMarker = null;
                        if (previousItem != null)
                            previousMarker = itemMarkers.get(previousItem);

                        Marker currentMarker = null;
                        if (selectedItem != null)
                            currentMarker = itemMarkers.get(selectedItem);

                        if (previousMarker != null && getClusterManager().getMarkerCollection().getMarkers().contains(previousMarker))
                            applyItemMarker(previousItem, previousMarker, false);

                        if (currentMarker != null)
                            applyItemMarker(selectedItem, currentMarker, true);

                        moveCameraToLatLngs(Arrays.asList(selectedItem.position));

                        markerType = MarkerType.SINGLE_LOCATABLE;
                        selectedLocatable = locatable;
                    }
                } else {
                    // Not found among the current markers, so the panel shows the job without a
                    // map position.
                    markerType = MarkerType.UNMAPPED;
                    selectedLocatable = locatable;
                }
            }
        }

        /**
         * Navigates using the location's address summary as the label.
         */
        private void startNavigation(LocatableClusterItem latLngClusterItem) {
            final String address = latLngClusterItem.locatable.getLocation().getSummary(", ");
            launchNavigation(latLngClusterItem, address);
        }

        /**
         * A blank label falls back to the LatLng's toString. The Navigate broadcast is handled by
         * the receiver in registerIntentReceivers, which opens the maps app.
         */
        private void launchNavigation(LocatableClusterItem latLngClusterItem, String address) {
            if (StringUtils.isBlank(address))
                address = latLngClusterItem.locatable.getLocation().getLatLng().toString();
            new Navigate(latLngClusterItem.position, address).broadcast();
        }

        /**
         * Records a crash-report key naming the job uuid (or null) and a timestamp, then makes the
         * job current in the application; for a non-null job its current time slot is also made
         * current. JobSelected carries the job and the slot, which is null for a null job or when
         * the slot lookup throws.
         */
        private void setCurrentJob(Job job) {
            CrashReporting.recordKey("SetCurrentJob", "job_" + (job == null ? "null" : job.getUuid())
                    + "_" + JobsClusterRenderer.class.getSimpleName() + "_timestamp_"
                    + System.currentTimeMillis());
            FAApplication.setCurrentJob(job);
            TimeSlot timeSlot = null;
            if (job != null)
                try {
                    timeSlot = job.getCurrentTimeSlot();
                    FAApplication.setCurrentSlot(timeSlot);
                } catch (Exception e) {
                    CrashReporting.recordException(e);
                }
            new JobsFragment.JobSelected(job, timeSlot).broadcast();
        }

        /**
         * Restores a cluster marker to its unselected look if the marker is still in the cluster
         * manager's collection; null clusters and missing markers are ignored.
         */
        private void refreshClusterMarker(Cluster<LocatableClusterItem> cluster) {
            if (cluster == null)
                return;

            Marker marker = clusterMarkers.get(cluster);
            if (marker != null && getClusterManager().getClusterMarkerCollection().getMarkers().contains(marker))
                if (clusterBounds.get(cluster) == null)
                    applyClusterMarker(cluster, marker, true, false, null);
                else
                    applyClusterMarker(cluster, marker, false, false, null);
        }

        /**
         * Same rule for a single item's marker, checked against the item marker collection.
         */
        private void refreshItemMarker(LocatableClusterItem item) {
            if (item == null)
                return;

            Marker marker = itemMarkers.get(item);
            if (marker != null && getClusterManager().getMarkerCollection().getMarkers().contains(marker))
                applyItemMarker(item, marker, false);
        }

        @Override
        protected void onBeforeClusterRendered(Cluster<LocatableClusterItem> cluster, MarkerOptions markerOptions) {
            super.onBeforeClusterRendered(cluster, markerOptions);

            // A cluster is highlighted when it contains an item for the selected job at its
            // location's position. That cluster then replaces the selected one, whose marker is
            // restyled first.
            boolean highlighted = selectedLocatable == null ? false : cluster.getItems().contains(new LocatableClusterItem(selectedLocatable, (selectedLocatable.getLocation().getLatLng())));

            if (highlighted) {
                refreshClusterMarker(selectedCluster);
                selectedCluster = cluster;
            }

            // Only a highlighted cluster gets the selected job's id drawn on it.
            final LatLngBounds bounds = clusterBounds.get(cluster);
            if (bounds == null)
                applyClusterOptions(cluster, markerOptions, true, isSameMarker(cluster,
                        selectedCluster), highlighted ? ((Job) selectedLocatable).getJobId() : null);
            else
                applyClusterOptions(cluster, markerOptions, false, isSameMarker(cluster,
                        selectedCluster), highlighted ? ((Job) selectedLocatable).getJobId() : null);
        }

        @Override
        protected void onClusterRendered(Cluster<LocatableClusterItem> cluster, Marker marker) {
            super.onClusterRendered(cluster, marker);

            // Replaces the null placeholder from onClustersChanged with the drawn marker, so later
            // restyling calls can find it.
            clusterMarkers.put(cluster, marker);

            if (isSameMarker(cluster, selectedCluster)) marker.showInfoWindow();
        }

        @Override
        protected boolean shouldRenderAsCluster(Cluster cluster) {
            // Any group of two or more items is drawn as a cluster, and single items get their own
            // job-id marker.
            return cluster.getSize() > 1;
        }

        @Override
        public void onClustersChanged(Set<? extends Cluster<LocatableClusterItem>> clusters) {
            super.onClustersChanged(clusters);

            boolean goOn = true;
            // An identical cluster set skips the rebuild and keeps the stored markers and
            // selection.
            if (clusters.equals(clusterSet))
                goOn = false;

            if (goOn) {
                // All lookup maps are rebuilt from scratch. Single items go into itemMarkers;
                // larger clusters go into clusterMarkers, itemToCluster and clusterBounds. Markers
                // stay null until rendering fills them.
                clusterSet = clusters;
                if (itemMarkers != null)
                    itemMarkers.clear();
                if (clusterMarkers != null)
                    clusterMarkers.clear();
                if (itemToCluster != null)
                    itemToCluster.clear();
                if (clusterBounds != null)
                    clusterBounds.clear();

                boolean selectedVisible = false;
                boolean selectedClusterPresent = false;
                for (Cluster<LocatableClusterItem> cluster : clusters) {
                    if (cluster.getSize() == 1) {
                        itemMarkers.put(cluster.getItems().iterator().next(), null);
                        if (cluster.getItems().iterator().next().equals(selectedItem))
                            selectedVisible = true;
                    } else {
                        clusterMarkers.put(cluster, null);
                        // A cluster that does not match the current selection is adopted as
                        // selected when its position equals the restored clusterCenter, and its
                        // labels are recomputed with a limit of one.
                        if (!isSameMarker(cluster, selectedCluster)) {
                            if (cluster.getPosition().equals(clusterCenter)) {
                                selectedCluster = cluster;
                                updateClusterLabels(cluster, 1);
                                selectedClusterPresent = true;
                            }
                        } else
                            selectedClusterPresent = true;
                    }


                    if (cluster.getSize() > 1) {
                        for (LocatableClusterItem item : cluster.getItems())
                            itemToCluster.put(item.hashCode(), cluster);

                        LatLngBounds.Builder builder = LatLngBounds.builder();
                        for (ClusterItem item : cluster.getItems())
                            builder.include(item.getPosition());
                        final LatLngBounds bounds = builder.build();
                        // Equal corners mean every item is at one point, so the null value marks a
                        // same-location cluster.
                        if (bounds.southwest.equals(bounds.northeast))
                            clusterBounds.put(cluster, null);
                        else
                            clusterBounds.put(cluster, bounds);
                    }
                }

                // A selected item that is no longer shown on its own is dropped.
                if (!selectedVisible)
                    selectedItem = null;
                // If the selected cluster vanished, a plain cluster panel is closed and refreshed;
                // the cluster and the restored center are cleared either way.
                if (!selectedClusterPresent) {
                    if (selectedCluster != null)
                        if (markerType == MarkerType.CLUSTER_DISPERSED ||
                                markerType == MarkerType.CLUSTER_SAME_LATLNG) {
                            markerType = null;
                            refreshCells();
                        }
                    selectedCluster = null;
                    clusterCenter = null;
                }

                // The selected job is applied again against the new clusters;
                // toggleLocatableSelection ignores a null job when the marker type is null or a
                // plain cluster type.
                toggleLocatableSelection(selectedLocatable);
            }
        }

        @Override
        protected void onBeforeClusterItemRendered(LocatableClusterItem latLngClusterItem, MarkerOptions markerOptions) {
            // A selection made before its marker existed is adopted here, so the item is
            // highlighted when first drawn.
            if (latLngClusterItem.locatable.equals(selectedLocatable))
                selectedItem = latLngClusterItem;

            applyItemOptions(latLngClusterItem, markerOptions, latLngClusterItem.equals(selectedItem));
        }

        @Override
        protected void onClusterItemRendered(LocatableClusterItem item, Marker marker) {
            super.onClusterItemRendered(item, marker);

            // Replaces the placeholder with the real marker and opens the info window for the
            // selected item.
            itemMarkers.put(item, marker);

            if (item.equals(selectedItem)) marker.showInfoWindow();
        }

        /**
         * Rendering failures are reported, except a NullPointerException after the activity has
         * detached, which is dropped silently. marker.showInfoWindow() runs even when rendering failed.
         */
        protected void applyClusterMarker(Cluster<LocatableClusterItem> cluster,
                                        Marker marker, boolean highlighted, boolean selected,
                                        String locationId) {
            try {
                MapClusterMarkerGenerator clusterMarkerGenerator = MapClusterMarkerGenerator.create(getFaActivity(),
                        highlighted, selected, locationId);
                marker.setIcon(BitmapDescriptorFactory.fromBitmap(clusterMarkerGenerator.renderBitmap(cluster.getSize(), R.string.map_cluster_count_format)));
                marker.setAnchor(clusterMarkerGenerator.getAnchorX(), clusterMarkerGenerator.getAnchorY());
            } catch (Exception e) {
                if (!(e instanceof NullPointerException) || getFaActivity() != null)
                    CrashReporting.recordException(e);
            }
            marker.showInfoWindow();
        }

        /**
         * Same styling as applyClusterMarker, but written into MarkerOptions before the marker
         * exists, with the same error rule and no info window.
         */
        protected void applyClusterOptions(Cluster<LocatableClusterItem> cluster, MarkerOptions markerOptions,
                                           boolean highlighted, boolean selected, String locationId) {
            try {
                MapClusterMarkerGenerator clusterMarkerGenerator = MapClusterMarkerGenerator.create(getFaActivity(),
                        highlighted, selected, locationId);
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(clusterMarkerGenerator.renderBitmap(cluster.getSize(),
                        R.string.map_cluster_count_format))).anchor(clusterMarkerGenerator.getAnchorX(),
                        clusterMarkerGenerator.getAnchorY());
            } catch (Exception e) {
                if (!(e instanceof NullPointerException) || getFaActivity() != null)
                    CrashReporting.recordException(e);
            }
        }

        /**
         * Draws the job id as the item marker's label; errors follow the rule of
         * applyClusterMarker, and the info window is shown regardless.
         */
        protected void applyItemMarker(LocatableClusterItem item, Marker itemMarker, boolean highlighted) {
            try {
                MapItemMarkerGenerator itemMarkerGenerator = createItemGenerator(item, highlighted);
                itemMarker.setIcon(BitmapDescriptorFactory.fromBitmap(itemMarkerGenerator.renderLabel(((Job) item.locatable).getJobId())));
                itemMarker.setAnchor(itemMarkerGenerator.getAnchorX(), itemMarkerGenerator.getAnchorY());
            } catch (Exception e) {
                if (!(e instanceof NullPointerException) || getFaActivity() != null)
                    CrashReporting.recordException(e);
            }
            itemMarker.showInfoWindow();
        }

        protected void applyItemOptions(LocatableClusterItem item, MarkerOptions markerOptions, boolean highlighted) {
            try {
                MapItemMarkerGenerator itemMarkerGenerator = createItemGenerator(item, highlighted);
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(itemMarkerGenerator.renderLabel(((Job) item.locatable).getJobId()))).
                        anchor(itemMarkerGenerator.getAnchorX(), itemMarkerGenerator.getAnchorY());
            } catch (Exception e) {
                if (!(e instanceof NullPointerException) || getFaActivity() != null)
                    CrashReporting.recordException(e);
            }
        }

        /**
         * Read by onSaveInstanceState to save the selected cluster's position.
         */
        protected Cluster<LocatableClusterItem> getSelectedCluster() {
            return selectedCluster;
        }
    }


    /**
     * Set when the job list must be queried and geocoded again (tab, filter or job changes, or
     * restored state); JobsCellGenerator.resetCells clears it before geocoding.
     */
    private boolean pendingRestore;

    /**
     * Default constructor.
     */
    public JobsMapFragment() {
    }

    @Override
    protected void registerIntentReceivers() {
        super.registerIntentReceivers();

        // Without list permission, only the base receivers are registered.
        if (!Entities.getInstance().hasPermission(Activity.class.getSimpleName()
                , Entities.Permissions.LIST, true))
            return;

        if (getFaActivity() != null) {
            final boolean dualPaneTablet = isDualPaneTablet();
            // Dual-pane tablets get a switch back to the overview; other layouts get a new-job
            // action using request code 49, handled in onActivityResult.
            if (dualPaneTablet)
                registerMenuItem(FAMenuItem.SWITCH_TO_OVERVIEW,
                        new FAReceiver<FAMenuItem.MenuActionSwitchToOverview>() {
                            @Override
                            public void deliver(FAMenuItem.MenuActionSwitchToOverview menuActionSwitchToOverview) {
                                new JobsActivity.JobsViewList().broadcast();
                            }
                        });
            else
                registerMenuItem(FAMenuItem.NEW_JOB,
                        new FAReceiver<FAMenuItem.MenuActionJobNew>() {
                            @Override
                            public void deliver(FAMenuItem.MenuActionJobNew menuActionJobNew) {
                                menuActionJobNew.launchFromFragment(JobsMapFragment.this,
                                        NewJobWizardActivity.class, 49);
                            }
                        });
        }

        registerIntent(JobsFragment.JobListTabSelected.class,
                new FAReceiver<JobsFragment.JobListTabSelected>() {
                    @Override
                    public void deliver(JobsFragment.JobListTabSelected jobListTabSelected) {
                        // Only a real tab change triggers a new query.
                        if (tab != jobListTabSelected.getTab()) {
                            tab = jobListTabSelected.getTab();
                            pendingRestore = true;
                            refreshCells();
                        }
                    }
                });

        registerIntent(DashboardFullCell.StateFilterSelected.class,
                new FAReceiver<DashboardFullCell.StateFilterSelected>() {
                    @Override
                    public void deliver(DashboardFullCell.StateFilterSelected
                                                stateFilterSelected) {
                        int newState = stateFilterSelected.getStateFilter();
                        // Selecting the active filter again clears it: filter 2 followed by 2
                        // gives -1, and then 3 gives 3.
                        stateFilter = stateFilter == newState ?
                                -1 : newState;
                        pendingRestore = true;
                        refreshCells();
                    }
                });

        registerIntent(NewJobWizardActivity.JobCreated.class,
                new FAReceiver<NewJobWizardActivity.JobCreated>() {
                    @Override
                    public void deliver(NewJobWizardActivity.JobCreated jobCreated) {
                        // toggleLocatableSelection returns true for any non-null job, so a created
                        // job is selected and the list is marked for a new query.
                        if (toggleLocatableSelection(jobCreated.getJob()))
                            pendingRestore = true;
                    }
                });

        registerIntent(MapFragment.Navigate.class,
                new FAReceiver<MapFragment.Navigate>() {
                    @Override
                    public void deliver(MapFragment.Navigate navigate) {
                        final LatLng latLng = navigate.getLatLng();
                        // Locale.ENGLISH keeps a dot as the decimal separator in the coordinates
                        // whatever the device locale. The explicit class name targets the Google
                        // Maps app, and if it is absent a popup with request code 64 is shown.
                        final String uriString = String.format(java.util.Locale.ENGLISH,
                                "http://maps.google.com/maps?daddr=@%f,%f",
                                latLng.latitude,
                                latLng.longitude);
                        final Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uriString));
                        intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                        try {
                            // startActivity is only called while the fragment is attached.
                            if (isAdded())
                                startActivity(intent);
                        } catch (ActivityNotFoundException ex) {
                            new Popup(R.array.maps_app_not_found).showPopupFromFragment(JobsMapFragment.this,
                                    64);
                        }
                    }
                });

        registerIntent(JobsFragment.JobSelected.class,
                new FAReceiver<JobsFragment.JobSelected>() {
                    @Override
                    public void deliver(JobsFragment.JobSelected jobSelected) {
                        toggleLocatableSelection(jobSelected.getJob());
                    }
                });

        // Both selection broadcasts go through the same toggle, so the map follows a job chosen
        // elsewhere.
        registerIntent(JobsFragment.JobSetCurrent.class,
                new FAReceiver<JobsFragment.JobSetCurrent>() {
                    @Override
                    public void deliver(JobsFragment.JobSetCurrent jobSetCurrent) {
                        toggleLocatableSelection(jobSetCurrent.getJob());
                    }
                });

        registerIntent(FAActivity.JobUpdated.class,
                new FAReceiver<FAActivity.JobUpdated>() {
                    @Override
                    public void deliver(FAActivity.JobUpdated jobUpdated) {
                        // Any job update forces a new query and geocode.
                        pendingRestore = true;
                        refreshCells();
                    }
                });

        registerIntent(JobsClusterSameLatLngLocatableSelected.class,
                new FAReceiver<JobsClusterSameLatLngLocatableSelected>() {
                    @Override
                    public void deliver(JobsClusterSameLatLngLocatableSelected
                                                sameLatLngLocatableSelected) {
                        // Handles a job picked inside a same-location cluster: at most three ids
                        // are joined, and moreCount counts the other jobs, so five ids give 4.
                        markerType = MarkerType.CLUSTER_SAME_LATLNG_WITH_SELECTED;
                        selectedLocatable = sameLatLngLocatableSelected.getLocatable();
                        ArrayList<String> jobIds = sameLatLngLocatableSelected.getJobIds();
                        locatableIds = joinNames(jobIds);
                        moreCount = jobIds.size() > 1 ? jobIds.size() - 1 : 0;
                        clusterAddress = sameLatLngLocatableSelected.getClusterAddress();
                        // The select-more listener opens the picker for every job in that cluster,
                        // using the uuids carried by the broadcast.
                        if (selectMoreButton != null && moreCount > 0)
                            selectMoreButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ArrayList<String> clusterIds = sameLatLngLocatableSelected.getJobUuids();
                                    new JobsSelect(clusterIds,
                                            getString(R.string.jobs_map_cluster_select_title,
                                                    clusterIds.size(), clusterAddress))
                                            .launchFromFragment(JobsMapFragment.this,
                                                    JobSelectWizardActivity.class, 60);
                                }
                            });
                    }
                });
    }

    @Override
    protected void initFromArguments(Bundle savedInstanceState) {
        // Without list permission nothing is restored, and pendingRestore stays unset.
        if (!Entities.getInstance().hasPermission(Activity.class.getSimpleName()
                , Entities.Permissions.LIST, true))
            return;

        // A missing tab falls back to TODAY and a missing filter to -1; moreCount defaults to 0.
        tab = (JobsActivity.TAB) savedInstanceState.getSerializable("IPC_TAB");
        if (tab == null)
            tab = JobsActivity.TAB.TODAY;
        stateFilter = savedInstanceState.getInt("state_filter",
                -1);
        clusterCenter = savedInstanceState.getParcelable("map_cluster_clicked_center");
        // Restored by ordinal; null is used when the key is absent.
        markerType = savedInstanceState.containsKey("map_cluster_marker_type")
                ? MarkerType.values()[savedInstanceState.getInt("map_cluster_marker_type", 0)] : null;
        locatableIds = savedInstanceState.getString("map_cluster_locatables_ids");
        moreCount = savedInstanceState.getInt("map_cluster_locatables_more_count");
        clusterAddress = savedInstanceState.getString("maps_cluster_address_near");
        // Restored state always triggers a fresh query and geocode on the next reset.
        pendingRestore = true;
    }

    @Override
    protected void onLayoutReady() {
        super.onLayoutReady();

        ensureViews();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // Request codes are 49 for the new-job wizard, 60 for the job picker and 64 for the
            // maps-app popup; each is handled here only with RESULT_OK.
            switch (requestCode) {
                case 49:
                    final Job job = ParamUtils.getJobFromBundle(data.getExtras());
                    // The created job is queued as a JobCreated intent, whose receiver selects it.
                    queueIntent(new NewJobWizardActivity.JobCreated(job, null));
                    break;
                case 60:
                    final Job updatedJob = ParamUtils.getJobFromBundle(data.getExtras());
                    // A job picked in the wizard opens its details with the application's current
                    // slot.
                    queueIntent(new JobActivity.JobDetailsView(updatedJob, FAApplication.getCurrentSlot()));
                    break;
                case 64:
                    // A positive popup answer opens the store page for the maps app; failures are
                    // recorded.
                    if (data != null ? data.getBooleanExtra("alert_positive_action",
                            false) : false)
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(getString(R.string.maps_app_store_uri))));
                        } catch (Exception e) {
                            CrashReporting.recordException(e);
                        }
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
            }
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        initMapIfNeeded();
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // State goes into the fragment's argument bundle, not outState, under the keys
        // initFromArguments reads. The selected cluster is saved by position because cluster
        // objects are rebuilt on each clustering pass, and onClustersChanged matches by position.
        Bundle args = getArgs();

        if (getClusterRenderer() == null) {
            args.remove("map_cluster_clicked_center");
        } else {
            Cluster<LocatableClusterItem> selectedMarker = ((JobsClusterRenderer) getClusterRenderer())
                    .getSelectedCluster();
            args.putParcelable("map_cluster_clicked_center",
                    selectedMarker != null ? selectedMarker.getPosition() : null);
        }

        // markerType is stored by ordinal, so reordering the enum constants changes what is
        // restored.
        if (markerType == null)
            args.remove("map_cluster_marker_type");
        else
            args.putInt("map_cluster_marker_type",
                    markerType.ordinal());

        args.putString("map_cluster_locatables_ids", locatableIds);
        args.putInt("map_cluster_locatables_more_count", moreCount);
        args.putString("maps_cluster_address_near", clusterAddress);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected CellGenerator createCellGenerator() {
        return new JobsCellGenerator(this);
    }

    @Override
    protected String getTitle() {
        return getString(R.string.jobs_map_title);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_jobs_map;
    }

    @Override
    protected void saveEditors() {

    }

    @Override
    protected void onCellsReady(ProgressiveCellList result) {

    }

    @Override
    protected void populateCells(List<Cell> cells) {

    }

    @Override
    protected ProgressiveCellList createCellList() {
        return null;
    }

    /**
     * Looks up each panel view once and caches it, returning true only when every one was found.
     * The details button's listener is attached on first lookup and opens details for the selected
     * job with the current slot.
     */
    boolean ensureViews() {
        if (selectMoreButton == null)
            selectMoreButton = getView().findViewById(R.id.jobs_map_select_more_button);
        if (selectMoreLabel == null)
            selectMoreLabel = (TextView) getView().findViewById(R.id.select_more);
        if (dispersedSelectButton == null)
            dispersedSelectButton = getView().findViewById(R.id.select_jobs);
        if (dispersedCountLabel == null)
            dispersedCountLabel = (TextView) getView().findViewById(R.id.jobs_count);
        if (unmappedContainer == null)
            unmappedContainer = getView().findViewById(R.id.unmapped_jobs_container);
        if (unmappedCountLabel == null)
            unmappedCountLabel = (TextView) getView().findViewById(R.id.unmapped_jobs);
        if (clusterDispersedContainer == null)
            clusterDispersedContainer = getView().findViewById(R.id.cluster_dispersed_container);
        if (clusterDispersedTitle == null)
            clusterDispersedTitle = (TextView) getView().findViewById(R.id.cluster_dispersed_title);
        if (clusterDispersedMore == null)
            clusterDispersedMore = (TextView) getView().findViewById(R.id.cluster_dispersed_more);
        if (sameLatLngContainer == null)
            sameLatLngContainer = getView().findViewById(R.id.cluster_same_location_container);
        if (sameLatLngTitle == null)
            sameLatLngTitle = (TextView) getView().findViewById(R.id.cluster_same_title);
        if (sameLatLngMore == null)
            sameLatLngMore = (TextView) getView().findViewById(R.id.cluster_same_more);
        if (sameLatLngNear == null)
            sameLatLngNear = (TextView) getView().findViewById(R.id.cluster_same_near);
        if (singleContainer == null)
            singleContainer = getView().findViewById(R.id.single_container);
        if (unmappedEmptyView == null)
            unmappedEmptyView = getView().findViewById(R.id.empty_container);
        if (detailsButton == null) {
            detailsButton = getView().findViewById(R.id.details);
            detailsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectedLocatable != null) {
                        final TimeSlot timeSlot = FAApplication.getCurrentSlot();
                        new JobActivity.JobDetailsView((Job) selectedLocatable, timeSlot).broadcast();
                    }
                }
            });
        }
        if (addressLabel == null)
            addressLabel = (TextView) getView().findViewById(R.id.address);
        if (fullAddressLabel == null)
            fullAddressLabel = (TextView) getView().findViewById(R.id.full_address);
        if (statusIcon == null)
            statusIcon = (ImageView) getView().findViewById(R.id.status);
        if (dateLabel == null)
            dateLabel = (TextView) getView().findViewById(R.id.date);
        if (timeLabel == null)
            timeLabel = (TextView) getView().findViewById(R.id.time);

        return selectMoreButton != null && selectMoreLabel != null &&  dispersedSelectButton != null && dispersedCountLabel != null &&
                unmappedContainer != null && unmappedCountLabel != null && clusterDispersedContainer != null && clusterDispersedTitle != null &&
                clusterDispersedMore != null && sameLatLngContainer != null && sameLatLngTitle != null && sameLatLngMore != null && sameLatLngNear != null &&
                singleContainer != null && unmappedEmptyView != null && detailsButton != null && addressLabel != null && fullAddressLabel != null
                && statusIcon != null && dateLabel != null && timeLabel != null;
    }

    /**
     * A null renderer or one of another type makes this a no-op.
     */
    void applySelectedLocatable(Locatable locatable) {
        ClusterRenderer<LocatableClusterItem> clusterRenderer = getClusterRenderer();
        if (clusterRenderer instanceof JobsClusterRenderer)
            ((JobsClusterRenderer) clusterRenderer).handleLocatableSelected(locatable);
    }

    /**
     * Joins at most three names with ", ": [A, B, C, D] gives "A, B, C", and an empty list gives
     * an empty string.
     */
    private String joinNames(List<String> locatableNames) {
        int count = 0;
        String jobIdsString = "";
        for (String name : locatableNames) {
            jobIdsString = jobIdsString + (jobIdsString.isEmpty() ? "" : ", ") + name;
            count++;
            if (count > 2)
                break;
        }
        return jobIdsString;
    }

    /**
     * For a null job, a job-scoped marker type falls back a level: single or unmapped to none, and
     * cluster-with-selected to plain cluster. Plain cluster types or no type return false and
     * change nothing. Any non-null job returns true. On true, the renderer applies the selection
     * and a cell refresh is requested.
     */
    private boolean toggleLocatableSelection(Locatable locatable) {
        boolean updated = true;

        if (locatable == null) {
            if (markerType != null)
                switch (markerType) {
                    case UNMAPPED:
                    case SINGLE_LOCATABLE:
                        markerType = null;
                        selectedLocatable = null;
                        break;
                    case CLUSTER_DISPERSED_WITH_SELECTED:
                        markerType = MarkerType.CLUSTER_DISPERSED;
                        selectedLocatable = null;
                        break;
                    case CLUSTER_SAME_LATLNG_WITH_SELECTED:
                        markerType = MarkerType.CLUSTER_SAME_LATLNG;
                        selectedLocatable = null;
                        break;
                    default:
                        updated = false;
                        break;
                }
            else
                updated = false;
        }

        if (updated) {
            applySelectedLocatable(locatable);
            refreshCells();
        }

        return updated;
    }

    /**
     * moreCount counts the jobs beyond max, while locatableIds always shows up to three; with five
     * jobs, max 3 gives 2 more and max 1 gives 4 more.
     */
    private void updateClusterLabels(Cluster<LocatableClusterItem> cluster, int max) {
        Iterator<LocatableClusterItem> iterator = cluster.getItems().iterator();
        ArrayList<String> locatableNames = new ArrayList<>();
        while (iterator.hasNext()) {
            locatableNames.add(((Job) iterator.next().locatable).getJobId());
        }
        locatableIds = joinNames(locatableNames);
        moreCount = locatableNames.size() > max ? locatableNames.size() - max : 0;
    }

    JobsActivity.TAB getTab() {
        return tab;
    }

    int getStateFilter() {
        return stateFilter;
    }

    /**
     * pendingRestore accessors used by JobsCellGenerator.resetCells.
     */
    boolean isPendingRestore() {
        return pendingRestore;
    }

    void setPendingRestore(boolean pendingRestore) {
        this.pendingRestore = pendingRestore;
    }

    MarkerType getMarkerType() {
        return markerType;
    }

    String getLocatableIds() {
        return locatableIds;
    }

    int getMoreCount() {
        return moreCount;
    }

    String getClusterAddress() {
        return clusterAddress;
    }

    Locatable getSelectedLocatable() {
        return selectedLocatable;
    }

    void setSelectedLocatable(Locatable selectedLocatable) {
        this.selectedLocatable = selectedLocatable;
    }

    ArrayList<Locatable> getUnmappedLocatables() {
        return unmappedLocatables;
    }

    void setUnmappedLocatables(ArrayList<Locatable> unmappedLocatables) {
        this.unmappedLocatables = unmappedLocatables;
    }

    /**
     * View getters return the views cached by ensureViews and are null until it has found them.
     */
    TextView getSelectMoreLabel() {
        return selectMoreLabel;
    }

    TextView getDispersedCountLabel() {
        return dispersedCountLabel;
    }

    TextView getAddressLabel() {
        return addressLabel;
    }

    TextView getFullAddressLabel() {
        return fullAddressLabel;
    }

    TextView getDateLabel() {
        return dateLabel;
    }

    TextView getTimeLabel() {
        return timeLabel;
    }

    TextView getUnmappedCountLabel() {
        return unmappedCountLabel;
    }

    TextView getSameLatLngTitle() {
        return sameLatLngTitle;
    }

    TextView getClusterDispersedTitle() {
        return clusterDispersedTitle;
    }

    TextView getSameLatLngNear() {
        return sameLatLngNear;
    }

    TextView getSameLatLngMore() {
        return sameLatLngMore;
    }

    TextView getClusterDispersedMore() {
        return clusterDispersedMore;
    }

    ImageView getStatusIcon() {
        return statusIcon;
    }

    View getSelectMoreButton() {
        return selectMoreButton;
    }

    View getDetailsButton() {
        return detailsButton;
    }

    View getDispersedSelectButton() {
        return dispersedSelectButton;
    }

    View getUnmappedContainer() {
        return unmappedContainer;
    }

    View getSameLatLngContainer() {
        return sameLatLngContainer;
    }

    View getClusterDispersedContainer() {
        return clusterDispersedContainer;
    }

    View getSingleContainer() {
        return singleContainer;
    }

    View getUnmappedEmptyView() {
        return unmappedEmptyView;
    }
}
