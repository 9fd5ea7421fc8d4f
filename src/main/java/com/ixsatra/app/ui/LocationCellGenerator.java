/*
 * Drives the map screen of LocationsMapFragment through the CellGenerator hooks, though it builds
 * no list cells. resetCells looks up the fragment's location UUIDs in the location store and
 * geocodes them into geocodingResults. onCellsYielded turns those results into cluster items,
 * moves the camera, installs a new LocationClusterRenderer, then shows the panel views that match
 * the fragment's markerType. All shared state lives in the fragment and is reached through its
 * package-level static accessors. geocodingResults is the only hand-off between the two hooks, so
 * markers are rebuilt only on a yield that follows a geocoding reset.
 */
package com.ixsatra.app.ui;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.ixsatra.app.R;
import com.ixsatra.app.data.models.Location;
import com.ixsatra.app.ui.foundation.FAActivity;
import com.ixsatra.app.ui.foundation.FAFragment;
import com.ixsatra.app.utils.GeocodeAddressTask;
import com.ixsatra.app.utils.LocationUtils.Locatable;
import com.ixsatra.app.utils.LocationUtils.LocatableClusterItem;
import com.ixsatra.app.utils.StringUtils;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import unnamed.CellBuildException;

class LocationCellGenerator extends FAFragment.CellGenerator
{
    /**
     * The owning fragment, also read by OpenLocationsListListener to reach the fragment's
     * locatables and activity.
     */
    final LocationsMapFragment fragment;

    LocationCellGenerator(LocationsMapFragment fragment)
    {
        // CellGenerator is an inner class of FAFragment, so this top-level subclass must name its
        // enclosing instance explicitly; the fragment is bound as that outer instance here.
        fragment.super();
        this.fragment = fragment;
    }

    @Override
    protected void resetCells()
    {
        // Geocoding runs once per set of arguments, once the map's cluster manager exists (the
        // map's arrival refreshes again). The flag is cleared even when there is no activity, so
        // nothing is geocoded until initFromArguments sets it again.
        if(!LocationsMapFragment.needsRefreshStatic(fragment) || fragment.getClusterManager() == null)
            return;

        LocationsMapFragment.setNeedsRefresh(fragment, false);

        FAActivity act = fragment.getFaActivity();
        if (act != null)
        {
            // If no activity is attached, geocodingResults keeps its previous value, normally null
            // after a consumed yield, and since needsRefresh is already false the arguments are
            // not geocoded again.
            GeocodeAddressTask geocoder = new GeocodeAddressTask(act);
            // The results wait in geocodingResults until an onCellsYielded call finds all panel
            // views and an attached activity, then they are consumed and cleared.
            this.geocodingResults = geocoder.geocodeLocatables(getLocatablesFromUuids());
        }
    }

    @Override
    protected void onCellsYielded()
    {
        super.onCellsYielded();

        // Returns early while any of the eighteen panel views is still missing, for example before
        // the layout exists; pending geocodingResults then survive to the next call.
        if(!LocationsMapFragment.ensureViewsStatic(fragment))
            return;

        List<Locatable> allLocatables = null;
        // Fresh geocoding results rebuild the markers and a new renderer once, and are then
        // dropped.
        if(geocodingResults != null)
        {
            // latLngs is read by the same index as locatables, so entry i of one belongs to entry
            // i of the other; a null position means that locatable gets no marker.
            allLocatables = geocodingResults.locatables;
            List<LatLng> latLngs = geocodingResults.latLngs;
            // The fragment's locatables list, which sets the count on the locations button below
            // and is opened by OpenLocationsListListener, is taken from unmappedLocatables.
            LocationsMapFragment.setLocatables(fragment, geocodingResults.unmappedLocatables);
            List<LatLng> markerPositions = new ArrayList<>();

            List<LocatableClusterItem> clusterMarkerPositions = new ArrayList<>();

            LatLng latLng;
            // For three locatables with positions [A, null, C], two cluster items and two camera
            // positions are built, and the middle locatable gets no marker.
            for (int i = 0; i < allLocatables.size(); i++)
            {
                latLng = latLngs.get(i);
                if (latLng != null)
                {
                    clusterMarkerPositions.add(new LocatableClusterItem(allLocatables.get(i), latLng));
                    markerPositions.add(latLng);
                }
            }

            // The camera moves before the activity checks below, so it still animates even when
            // the rebuild then stops early.
            fragment.animateToLatLngs(markerPositions);

            Activity activity = fragment.getFaActivity();
            // Returning here or below leaves geocodingResults set, so the next yield retries the
            // marker rebuild with the same results.
            if (activity == null)
                return;

            Context context = activity.getApplicationContext();
            if (context == null)
                return;

            fragment.getClusterManager().clearItems();
            // Each rebuild creates a new renderer with empty lookups. The selection survives only
            // through the fragment's selectedLocatable, which the renderer's onClustersChanged() reapplies.
            fragment.getClusterManager().setRenderer(fragment.new LocationClusterRenderer(context));
            // Items go in after the new renderer is set, so the clustering started by cluster()
            // reports its clusters to this renderer's onClustersChanged, which builds its lookups
            // from them.
            fragment.getClusterManager().addItems(clusterMarkerPositions);
            fragment.getClusterManager().cluster();
            geocodingResults = null;

            // With exactly one locatable it is preselected, but only the fragment field is set;
            // the renderer applies it when onClustersChanged calls applySelection.
            if(allLocatables.size() == 1)
                LocationsMapFragment.setSelectedLocatable(fragment, allLocatables.get(0));
        }
        else
        {
            // Without fresh results the stored selection is pushed to the current renderer again,
            // which restyles markers and may update markerType before the panel is drawn below.
            LocationsMapFragment.selectLocatableStatic(fragment, LocationsMapFragment.getSelectedLocatable(fragment));
        }

        // The button is shown with a count only for a non-empty list; otherwise it is hidden and
        // its listener dropped, so a stale list can't be opened.
        if(LocationsMapFragment.getLocatables(fragment) != null && LocationsMapFragment.getLocatables(fragment).size() > 0)
        {
            LocationsMapFragment.getLocationsCountText(fragment).setText(fragment.getString(R.string.locations_view_button_text, LocationsMapFragment.getLocatables(fragment).size()));
            LocationsMapFragment.getLocationsButton(fragment).setVisibility(View.VISIBLE);
            LocationsMapFragment.getLocationsButton(fragment).setOnClickListener(new OpenLocationsListListener(this));
        }
        else
        {
            LocationsMapFragment.getLocationsButton(fragment).setVisibility(View.GONE);
            LocationsMapFragment.getLocationsButton(fragment).setOnClickListener(null);
        }

        // Every panel view is hidden first so each branch below only shows its own; a null
        // markerType leaves just emptyView visible.
        LocationsMapFragment.getEmptyView(fragment).setVisibility(View.GONE);
        LocationsMapFragment.getUnmappedView(fragment).setVisibility(View.GONE);
        LocationsMapFragment.getWithSelectedView(fragment).setVisibility(View.GONE);

        LocationsMapFragment.getDispersedView(fragment).setVisibility(View.GONE);

        LocationsMapFragment.getSameLatLngView(fragment).setVisibility(View.GONE);

        LocationsMapFragment.getSameLatLngWithSelectedView(fragment).setVisibility(View.GONE);
        LocationsMapFragment.getDispersedWithSelectedView(fragment).setVisibility(View.GONE);

        if(LocationsMapFragment.getMarkerType(fragment) == null)
        {
            LocationsMapFragment.getEmptyView(fragment).setVisibility(View.VISIBLE);
        }
        else
        {
            switch(LocationsMapFragment.getMarkerType(fragment))
            {
                case CLUSTER_SAME_LATLNG:
                {
                    LocationsMapFragment.getSameLatLngTitleText(fragment).setText("Multiple locations");

                    // Here moreCount comes from the cluster tap handler as size minus three, so a
                    // five-item cluster shows "+2 more"; INVISIBLE keeps the text's space in the
                    // layout.
                    if(LocationsMapFragment.getMoreCount(fragment) > 0)
                    {
                        LocationsMapFragment.getSameLatLngMoreText(fragment).setText("+" + LocationsMapFragment.getMoreCount(fragment) + " more");
                        LocationsMapFragment.getSameLatLngMoreText(fragment).setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        LocationsMapFragment.getSameLatLngMoreText(fragment).setVisibility(View.INVISIBLE);
                    }

                    // clusterAddress was set by describeCluster at the tap, for example "Near"
                    // plus a summary, and is hidden if blank.
                    if(!StringUtils.isBlank(LocationsMapFragment.getClusterAddress(fragment)))
                    {
                        LocationsMapFragment.getSameLatLngAddressText(fragment).setText(LocationsMapFragment.getClusterAddress(fragment));
                        LocationsMapFragment.getSameLatLngAddressText(fragment).setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        LocationsMapFragment.getSameLatLngAddressText(fragment).setVisibility(View.INVISIBLE);
                    }

                    LocationsMapFragment.getSameLatLngView(fragment).setVisibility(View.VISIBLE);
                    break;
                }
                case CLUSTER_DISPERSED:
                {
                    LocationsMapFragment.getDispersedTitleText(fragment).setText("Multiple locations");
                    if(LocationsMapFragment.getMoreCount(fragment) > 0)
                    {
                        LocationsMapFragment.getDispersedMoreText(fragment).setText("+" + LocationsMapFragment.getMoreCount(fragment) + " more");
                        LocationsMapFragment.getDispersedMoreText(fragment).setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        LocationsMapFragment.getDispersedMoreText(fragment).setVisibility(View.INVISIBLE);
                    }
                    LocationsMapFragment.getDispersedView(fragment).setVisibility(View.VISIBLE);
                    break;
                }
                // For this type moreCount is the cluster's UUID count minus one, set by the
                // fragment's receiver, so a cluster of four shows three more; with none the button
                // is GONE.
                case CLUSTER_SAME_LATLNG_WITH_SELECTED:
                {
                    LocationsMapFragment.getWithSelectedView(fragment).setVisibility(View.VISIBLE);

                    if (LocationsMapFragment.getMoreCount(fragment) > 0)
                    {
                        LocationsMapFragment.getSameLatLngWithSelectedMoreText(fragment).setText(fragment.getString(R.string.list_showing_more_text, LocationsMapFragment.getMoreCount(fragment)));
                        LocationsMapFragment.getSameLatLngWithSelectedView(fragment).setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        LocationsMapFragment.getSameLatLngWithSelectedView(fragment).setVisibility(View.GONE);
                    }

                    // Each selected marker type is set together with a selected locatable, which
                    // bindSelectedLocatable reads.
                    bindSelectedLocatable();
                    break;
                }
                case CLUSTER_DISPERSED_WITH_SELECTED:
                {
                    LocationsMapFragment.getWithSelectedView(fragment).setVisibility(View.VISIBLE);

                    if (LocationsMapFragment.getMoreCount(fragment) > 0)
                    {
                        LocationsMapFragment.getDispersedWithSelectedMoreText(fragment).setText(fragment.getString(R.string.list_showing_more_text, LocationsMapFragment.getMoreCount(fragment)));
                        LocationsMapFragment.getDispersedWithSelectedView(fragment).setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        LocationsMapFragment.getDispersedWithSelectedView(fragment).setVisibility(View.GONE);
                    }

                    bindSelectedLocatable();
                    break;
                }
                // An unmapped selection shows the not-on-map notice together with the selected
                // locatable's name and address.
                case UNMAPPED:
                {
                    LocationsMapFragment.getUnmappedView(fragment).setVisibility(View.VISIBLE);
                    LocationsMapFragment.getWithSelectedView(fragment).setVisibility(View.VISIBLE);
                    bindSelectedLocatable();
                    break;
                }
                case SINGLE_LOCATABLE:
                {
                    LocationsMapFragment.getWithSelectedView(fragment).setVisibility(View.VISIBLE);
                    bindSelectedLocatable();
                    break;
                }
            }
        }
    }

    private void bindSelectedLocatable()
    {
        // Reads selectedLocatable without a null check; every case that calls this sets its marker
        // type alongside a selected locatable.
        Location location = LocationsMapFragment.getSelectedLocatable(fragment).getLocation();
        LocationsMapFragment.getSingleTitleText(fragment).setText(location.getName());

        // A location flagged to use coordinates, and that has them, shows them through
        // locations_latlng_format; otherwise its formatted address joined with ", " is shown.
        String addressString = (location.isUseLatLng() && location.getLatLng() != null) ? fragment.getString(R.string.locations_latlng_format, location.getLat(), location.getLng()) : location.getFormattedAddress(", ");
        LocationsMapFragment.getSingleAddressText(fragment).setText(addressString);
    }

    private ArrayList<Locatable> getLocatablesFromUuids()
    {
        // The order follows locationUuids, and each store lookup result is added as returned, with
        // no filtering.
        ArrayList<Locatable> result = new ArrayList<>();

        // getLocationUuids returns a raw ArrayList, so it is cast back to strings for the loop.
        for(String uuid : (ArrayList<String>) LocationsMapFragment.getLocationUuids(fragment))
        {
            Locatable l = fragment.dataStores.locationStore.get(uuid);
            result.add(l);
        }

        return result;
    }

    /**
     * The map screen has no list cells, so generation and clearing do nothing and the count is
     * always zero.
     */
    @Override
    protected void generateCells() throws CellBuildException
    {

    }

    @Override
    protected int countCells()
    {
        return 0;
    }

    @Override
    protected void clearCells()
    {

    }

    /**
     * Set by resetCells and cleared by onCellsYielded once the renderer is rebuilt; null means
     * there is nothing new to draw.
     */
    GeocodeAddressTask.GeocodingResults geocodingResults;
}
