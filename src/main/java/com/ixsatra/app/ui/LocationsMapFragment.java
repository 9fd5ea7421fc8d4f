/*
 * Shows a set of locations, given by UUID in the arguments, as clustered map markers with a bottom
 * panel describing the selection. initFromArguments stores the UUIDs and raises needsRefresh;
 * LocationCellGenerator geocodes them and installs a LocationClusterRenderer. That renderer tracks
 * clusters, markers and the highlighted item, and writes markerType, selectedLocatable, moreCount
 * and clusterAddress back here through the static accessors. Selection and navigation travel as
 * broadcast intents that the receivers registered here turn into state changes, after which
 * refreshCells has the generator redraw the panel.
 */
package com.ixsatra.app.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ixsatra.app.R;
import com.ixsatra.app.data.models.Location;
import com.ixsatra.app.intents.FAINTENT;
import com.ixsatra.app.intents.FAReceiver;
import com.ixsatra.app.ui.foundation.FAFragment;
import com.ixsatra.app.ui.foundation.ProgressiveCellList;
import com.ixsatra.app.ui.foundation.cell.Cell;
import com.ixsatra.app.utils.CrashReporting;
import com.ixsatra.app.utils.Entities;
import com.ixsatra.app.utils.LocationUtils.Locatable;
import com.ixsatra.app.utils.LocationUtils.LocatableClusterItem;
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
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.ClusterRenderer;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.maps.android.clustering.Cluster;

/**
 * MapFragment is typed by the cluster item, so its cluster manager and renderer deal in
 * LocatableClusterItem.
 */
public class LocationsMapFragment extends MapFragment<LocatableClusterItem>
{
    private static final String LOG_TAG = LocationsMapFragment.class.getSimpleName();

    /**
     * The UUIDs of the locations to map.
     */
    private ArrayList<String> locationUuids;

    /**
     * Returns the UUIDs of the locations to map.
     */
    static ArrayList getLocationUuids(LocationsMapFragment f)
    {
        // This and the other static accessors hand out the live field, not a copy, so callers that
        // change the list change the fragment's state.
        return f.locationUuids;
    }

    /**
     * Opens a list of the passed in locations, with a tip cell text above it.
     */
    public static class LocationsSelect extends FAINTENT
    {
        public LocationsSelect()
        {
        }

        public LocationsSelect(ArrayList<String> locationUuids, String tipCellTip)
        {
            // Put a list of Strings, the UUID of the Locations that you have to choose from.
            putStringArrayListExtra("locations_uuids", locationUuids);
            // The list key "locations_uuids" is the same one the other intents below use for their
            // UUID lists.
            putExtra("tipcell_text", tipCellTip);
        }
    }

    public static class LocationsView extends FAINTENT
    {
        public LocationsView() {}

        /**
         * Initialises it with the UUIDs of the locations to show and a title.
         */
        public LocationsView(ArrayList<String> locationUuids, String title)
        {
            // Stored with putExtra, which initFromArguments reads back through getStringArrayList
            // under the same key.
            putExtra("locations_uuids", locationUuids);
            putExtra("title", title);
        }
    }

    public static class SingleLocationView extends FAINTENT
    {
        public SingleLocationView()
        {
        }

        /**
         * Initialises it with the single location to show and a title.
         */
        public SingleLocationView(Location loc, String tipCellText)
        {
            ArrayList<String> uuids = new ArrayList<>();
            uuids.add(loc.getUuid());
            putExtra("locations_uuids", uuids);
            // This flag lets both initFromArguments and registerIntentReceivers skip the Location
            // LIST permission check, so a single location can be shown without it.
            putExtra("location_single_lookup", true);
            putExtra("title", tipCellText);
        }
    }

    private String title;

    public static class LocationsLocationsView extends FAINTENT
    {
    }

    /**
     * Raised by initFromArguments and lowered by LocationCellGenerator.resetCells, so each set of
     * arguments is geocoded once.
     */
    private boolean needsRefresh;
    /**
     * Set by the generator from the geocoder's unmappedLocatables; its size labels the locations
     * button and its entries are listed by OpenLocationsListListener.
     */
    private ArrayList<Locatable> locatables;

    /**
     * Intent sent when the user selects a particular location.
     */
    public static class LocationSelected extends FAINTENT
    {
        public LocationSelected()
        {
        }

        public Location getLocation()
        {
            return getParcelableExtra("location");
        }

        public LocationSelected(Location location)
        {
            putExtra("location", location);
        }
    }

    // the view that shows when nothing is selected
    private View emptyView;
    // the view that shows when the selected locatable is not on the map
    private View unmappedView;
    // the view that shows the name and address of the selected locatable
    private View withSelectedView;
    // the button that opens the list of locatables
    private View locationsButton;
    // the textview inside locationsButton that tells you how many locations
    private TextView locationsCountText;
    // the view that shows when a cluster of markers sharing the same lat-lng is selected
    private View sameLatLngView;
    // the kind of selection, so that we know which view to render
    private MapFragment.MarkerType markerType;

    /**
     * These are all the views we use to embody the various stateful UIs that pop up when the user selects a marker.
     */

    // the view that shows when a cluster of markers at different positions is selected
    private View dispersedView;
    // the button that lists the other locatables of a same-lat-lng cluster with a selected locatable
    private View sameLatLngWithSelectedView;
    // the button that zooms to a dispersed cluster with a selected locatable
    private View dispersedWithSelectedView;
    // the "+x more" text of sameLatLngWithSelectedView
    private TextView sameLatLngWithSelectedMoreText;
    // the "+x more" text of dispersedWithSelectedView
    private TextView dispersedWithSelectedMoreText;
    // the text-view that shows the "Multiple locations" in the "same LatLng" mode
    private TextView sameLatLngTitleText;
    // the text-view that shows the "Multiple locations" in the "dispersed" (all different addresses mode)
    private TextView dispersedTitleText;
    // the text-view that shows the "+x more" in the "multiple locations nearby" view
    private TextView sameLatLngMoreText;
    // the text-view that shows the "+x more" in the "dispersed markers" view
    private TextView dispersedMoreText;
    // the text-view that shows the address in the "multiple locations nearby" view
    private TextView sameLatLngAddressText;
    // the text-view that shows the selected locatable's name
    private TextView singleTitleText;
    // the text-view that shows the selected locatable's address
    private TextView singleAddressText;
    // the currently selected locatable
    private Locatable selectedLocatable;
    // the count of other locatables in the selected cluster
    private int moreCount;
    // the address (or lat-lng) of the cluster of locatables
    private String clusterAddress;

    private boolean ensureViews()
    {
        // Each view is looked up only while its field is still null, so repeated calls cost
        // little, and the result is true only when all eighteen are found. getView() is
        // dereferenced directly, so callers need the fragment's view to exist.
        if (sameLatLngWithSelectedView == null) sameLatLngWithSelectedView = getView().findViewById(R.id.mapApp_default_another_location_text);
        if (sameLatLngWithSelectedMoreText == null) sameLatLngWithSelectedMoreText = (TextView) getView().findViewById(R.id.mapApp_default_another_location_multiple_text);
        if (dispersedWithSelectedView == null) dispersedWithSelectedView = getView().findViewById(R.id.mapApp_default_another_locations_text);
        if (dispersedWithSelectedMoreText == null) dispersedWithSelectedMoreText = (TextView) getView().findViewById(R.id.mapApp_default_another_locations_multiple_text);
        if (locationsButton == null) locationsButton = getView().findViewById(R.id.mapApp_default_locations_button);
        if (locationsCountText == null) locationsCountText = (TextView) getView().findViewById(R.id.mapApp_default_locations_button_text);

        if (dispersedView == null) dispersedView = getView().findViewById(R.id.mapApp_dispersed_wrap);
        if (dispersedTitleText == null) dispersedTitleText = (TextView) getView().findViewById(R.id.mapApp_default_multiple_locations_text);
        if (dispersedMoreText == null) dispersedMoreText = (TextView) getView().findViewById(R.id.mapApp_default_multiple_locations_multiple_text);
        if (sameLatLngView == null) sameLatLngView = getView().findViewById(R.id.mapApp_default_multiple_locations_wrap);
        if (sameLatLngTitleText == null) sameLatLngTitleText = (TextView) getView().findViewById(R.id.mapApp_default_multiple_title_text);
        if (sameLatLngMoreText == null) sameLatLngMoreText = (TextView) getView().findViewById(R.id.mapApp_default_multiple_locations_multiple_text);
        if (sameLatLngAddressText == null) sameLatLngAddressText = (TextView) getView().findViewById(R.id.mapApp_default_multiple_locations_address_text);
        if (emptyView == null) emptyView = getView().findViewById(R.id.mapApp_default_empty_wrap);
        if (unmappedView == null) unmappedView = getView().findViewById(R.id.mapApp_default_location_not_mapped_text);

        if (withSelectedView == null) withSelectedView = getView().findViewById(R.id.mapApp_default_another_location_wrap);
        if (singleTitleText == null) singleTitleText = (TextView) getView().findViewById(R.id.mapApp_default_another_location_title_text);
        if (singleAddressText == null) singleAddressText = (TextView) getView().findViewById(R.id.mapApp_default_another_location_address_text);
        return (
                sameLatLngWithSelectedView != null
             && sameLatLngWithSelectedMoreText != null
             && dispersedWithSelectedView != null
             && dispersedWithSelectedMoreText != null
             && locationsButton != null
             && locationsCountText != null

             && dispersedView != null
             && dispersedTitleText != null
             && dispersedMoreText != null
             && sameLatLngView != null
             && sameLatLngTitleText != null
             && sameLatLngMoreText != null
             && sameLatLngAddressText != null
             && unmappedView != null
                && emptyView != null
                && withSelectedView != null
                && singleTitleText != null
                && singleAddressText != null
        );
    }

    private void selectLocatable(Locatable locatable)
    {
        // Does nothing unless the installed renderer is a LocationClusterRenderer, as it is only
        // after LocationCellGenerator has swapped one in.
        ClusterRenderer<LocatableClusterItem> renderer = getClusterRenderer();
        if (renderer instanceof LocationClusterRenderer)
            ((LocationClusterRenderer)renderer).updateSelectedLocatable(locatable);
    }

    /**
     * Called when a location gets selected or deselected.
     */
    private boolean applySelection(Locatable locatable)
    {
        // A non-null locatable is always applied. For null, a selected cluster state falls back to
        // its plain cluster state, a single or unmapped selection clears markerType so the empty
        // view shows, and a plain cluster or no selection returns false without touching the
        // renderer. Example: CLUSTER_SAME_LATLNG_WITH_SELECTED plus null becomes
        // CLUSTER_SAME_LATLNG.
        boolean applied = true;

        // this has just been deselected
        if(locatable == null)
        {
            if(markerType != null)
            {
                switch (markerType)
                {
                    case CLUSTER_DISPERSED_WITH_SELECTED:
                    {
                        selectedLocatable = null;
                        markerType = MapFragment.MarkerType.CLUSTER_DISPERSED;
                        break;
                    }
                    case CLUSTER_SAME_LATLNG_WITH_SELECTED:
                    {
                        selectedLocatable = null;
                        markerType = MapFragment.MarkerType.CLUSTER_SAME_LATLNG;
                        break;
                    }
                    case SINGLE_LOCATABLE:
                    case UNMAPPED:
                    {
                        markerType = null;
                        selectedLocatable = null;
                        break;
                    }
                    default:
                    {
                        applied = false;
                        break;
                    }
                }
            }
            else
            {
                applied = false;
            }
        }
        if(applied)
        {
            // The renderer runs first so markerType, selectedLocatable and moreCount are updated
            // before refreshCells asks the generator to redraw the panel.
            selectLocatable(locatable);
            refreshCells();
        }

        return applied;
    }

    @Override
    protected void registerIntentReceivers()
    {
        super.registerIntentReceivers();

        // The same gate as initFromArguments: without a single-location lookup and without LIST
        // permission on Location, no receivers are registered, so navigation and selection
        // broadcasts are ignored.
        if (!getArgs().getBoolean("location_single_lookup") && !Entities.getInstance().hasPermission("Location", Entities.Permissions.LIST, true))
            return;

        registerIntent(Navigate.class, new FAReceiver<Navigate>()
        {
            @Override
            public void deliver(Navigate intent)
            {
                // Ignored once detached, since starting an activity needs an attached fragment.
                if (getActivity() == null || !isAdded())
                    return;

                LatLng to = intent.getLatLng();

                // Locale.ENGLISH keeps a dot as the decimal separator, and %f prints six decimals,
                // so a latitude of 48.5 is written as 48.500000 in the destination parameter.
                String uri = String.format(Locale.ENGLISH, "http://maps.google.com/maps?daddr=%f,%f", to.latitude, to.longitude);
                Intent navigation = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                // The intent targets one maps app by explicit class name, so a device without it
                // throws ActivityNotFoundException and gets the popup instead.
                navigation.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");

                try
                {
                    startActivity(navigation);
                }
                catch (ActivityNotFoundException ex)
                {
                    Popup popup = new Popup(R.array.maps_app_not_found);
                    // Request code 64 ties this popup's answer to the branch in onActivityResult
                    // that opens the store page.
                    popup.showPopupFromFragment(LocationsMapFragment.this, 64);
                }
            }
        });

        registerIntent(LocationSelected.class, new FAReceiver<LocationSelected>()
        {
            @Override
            public void deliver(LocationSelected intent)
            {
                // Broadcasts from the renderer's selectItem are one source of this intent; marker
                // restyling then happens in updateSelectedLocatable through applySelection, and a
                // null location deselects.
                applySelection(intent.getLocation());
            }
        });

        registerIntent(LocationsClusterSameLatLngLocatableSelected.class, new FAReceiver<LocationsClusterSameLatLngLocatableSelected>()
        {
            @Override
            public void deliver(LocationsClusterSameLatLngLocatableSelected intent)
            {
                // shows the "same lat-lng" view with the given locatable selected
                markerType = MapFragment.MarkerType.CLUSTER_SAME_LATLNG_WITH_SELECTED;
                selectedLocatable = intent.getLocatable();

                final ArrayList<String> uuids = intent.getLocationUuids();
                // The UUID list includes the selected locatable, so four UUIDs give a moreCount of
                // three and a single UUID gives zero.
                moreCount = uuids.size() > 1 ? uuids.size() - 1 : 0;
                // No refresh is requested here; the panel picks these values up on the next
                // refreshCells, such as the one applySelection runs after the renderer broadcast
                // this intent.
                clusterAddress = intent.getClusterAddress();

                // The listener is attached only when other locations exist; with zero the
                // generator hides this view anyway.
                if (sameLatLngWithSelectedView != null && moreCount > 0)
                {
                    sameLatLngWithSelectedView.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // clusterAddress is read from the field at tap time, so the list's tip
                            // shows the address of whichever cluster was described last, together
                            // with the full UUID count.
                            new LocationsSelect(uuids, getString(R.string.locations_cluster_view_rest_of_text, uuids.size(), clusterAddress)).launch(getFaActivity(), LocationsActivity.class);
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void onLayoutReady()
    {
        super.onLayoutReady();
        // The result is not checked here; LocationCellGenerator calls ensureViews again and stops
        // drawing until every view is found.
        ensureViews();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        Log.d(LOG_TAG, "onActivityResult(" + requestCode + "," + resultCode + ");");
        boolean positive = false;

        // Only OK results are handled here; every other result goes to the superclass.
        if (resultCode == Activity.RESULT_OK)
        {
            // A null intent counts as a negative answer.
            positive = intent != null && intent.getBooleanExtra("alert_positive_action", false);
        }
        else
        {
            super.onActivityResult(requestCode, resultCode, intent);
            return;
        }

        // 64 is the request code the Navigate receiver gives the maps-not-found popup. OK results
        // with any other request code are not passed on to the superclass.
        if(requestCode == 64)
        {
            if(positive)
            {
                try
                {
                    // Opens maps_app_store_uri; a failure to start it is reported to crash
                    // reporting and otherwise ignored.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.maps_app_store_uri))));
                }
                catch (Exception e)
                {
                    CrashReporting.recordException(e);
                }
            }
        }
    }

    @Override
    public void onResume()
    {
        initMapIfNeeded();
        super.onResume();
    }

    @Override
    protected FAFragment.CellGenerator createCellGenerator()
    {
        // The generator keeps this fragment and reads and writes its state only through the static
        // accessors below.
        return new LocationCellGenerator(this);
    }

    static View getEmptyView(LocationsMapFragment f)
    {
        return f.emptyView;
    }

    static MarkerType getMarkerType(LocationsMapFragment f)
    {
        return f.markerType;
    }

    static View getUnmappedView(LocationsMapFragment f)
    {
        return f.unmappedView;
    }

    /**
     * This screen has no cell list, so the cell-list callbacks do nothing and createCellList
     * returns null.
     */
    @Override
    protected void onCellsReady(ProgressiveCellList cellList)
    {

    }

    @Override
    protected int getLayoutResId()
    {
        return R.layout.fr_locations_map_root;
    }

    @Override
    protected String getTitle()
    {
        return title;
    }

    @Override
    protected void populateCells(List<Cell> cells)
    {

    }

    @Override
    protected void initFromArguments(Bundle args)
    {
        // On this early return, locationUuids and title stay null and needsRefresh stays false,
        // so resetCells never geocodes.
        if (!args.getBoolean("location_single_lookup") && !Entities.getInstance().hasPermission("Location", Entities.Permissions.LIST, true))
            return;

        locationUuids = args.getStringArrayList("locations_uuids");

        // A missing UUID list becomes empty so later loops can iterate it; title and needsRefresh
        // are set in either case.
        if (locationUuids == null)
        {
            locationUuids = new ArrayList<>();
        }
            this.title = args.getString("title");
            this.needsRefresh = true;
    }

    @Override
    protected ProgressiveCellList createCellList()
    {
        return null;
    }

    @Override
    protected void saveEditors()
    {

    }

    /**
     * These setters and getters let LocationCellGenerator, OpenLocationsListListener and the
     * renderer reach private fields; each acts directly on the field, with no refresh or
     * validation.
     */
    static void setClusterAddress(LocationsMapFragment f, String s)
    {
        f.clusterAddress = s;
    }

    static void setSelectedLocatable(LocationsMapFragment f, Locatable l)
    {
        f.selectedLocatable = l;
    }

    static void setMoreCount(LocationsMapFragment f, int i)
    {
        f.moreCount = i;
    }

    static void setNeedsRefresh(LocationsMapFragment f, boolean b)
    {
        f.needsRefresh = b;
    }

    /**
     * Takes a raw ArrayList, so the element type is not checked when the geocoder's list is
     * stored.
     */
    static void setLocatables(LocationsMapFragment f, ArrayList l)
    {
        f.locatables = l;
    }

    static void setMarkerType(LocationsMapFragment f, MarkerType type)
    {
        f.markerType = type;
    }

    static boolean ensureViewsStatic(LocationsMapFragment f)
    {
        return f.ensureViews();
    }

    static void selectLocatableStatic(LocationsMapFragment f, Locatable l)
    {
        f.selectLocatable(l);
    }

    /**
     * The renderer's onClustersChanged goes through here to reapply the fragment's selection after
     * the clusters change.
     */
    static boolean applySelectionStatic(LocationsMapFragment f, Locatable l)
    {
        return f.applySelection(l);
    }

    static String getClusterAddress(LocationsMapFragment f)
    {
        return f.clusterAddress;
    }

    static View getDispersedView(LocationsMapFragment f)
    {
        return f.dispersedView;
    }

    static TextView getDispersedMoreText(LocationsMapFragment f)
    {
        return f.dispersedMoreText;
    }

    static View getSameLatLngView(LocationsMapFragment f)
    {
        return f.sameLatLngView;
    }

    static TextView getSameLatLngMoreText(LocationsMapFragment f)
    {
        return f.sameLatLngMoreText;
    }

    static TextView getSameLatLngAddressText(LocationsMapFragment f)
    {
        return f.sameLatLngAddressText;
    }

    static TextView getSameLatLngTitleText(LocationsMapFragment f)
    {
        return f.sameLatLngTitleText;
    }

    static TextView getDispersedTitleText(LocationsMapFragment f)
    {
        return f.dispersedTitleText;
    }

    static Locatable getSelectedLocatable(LocationsMapFragment f)
    {
        return f.selectedLocatable;
    }

    static View getWithSelectedView(LocationsMapFragment f)
    {
        return f.withSelectedView;
    }

    static TextView getSingleAddressText(LocationsMapFragment f)
    {
        return f.singleAddressText;
    }

    static TextView getSingleTitleText(LocationsMapFragment f)
    {
        return f.singleTitleText;
    }

    static int getMoreCount(LocationsMapFragment f)
    {
        return f.moreCount;
    }

    static View getSameLatLngWithSelectedView(LocationsMapFragment f)
    {
        return f.sameLatLngWithSelectedView;
    }

    static TextView getSameLatLngWithSelectedMoreText(LocationsMapFragment f)
    {
        return f.sameLatLngWithSelectedMoreText;
    }

    static View getDispersedWithSelectedView(LocationsMapFragment f)
    {
        return f.dispersedWithSelectedView;
    }

    static TextView getDispersedWithSelectedMoreText(LocationsMapFragment f)
    {
        return f.dispersedWithSelectedMoreText;
    }

    static boolean needsRefreshStatic(LocationsMapFragment f)
    {
        return f.needsRefresh;
    }

    static ArrayList getLocatables(LocationsMapFragment f)
    {
        return f.locatables;
    }

    static View getLocationsButton(LocationsMapFragment f)
    {
        return f.locationsButton;
    }

    static TextView getLocationsCountText(LocationsMapFragment f)
    {
        return f.locationsCountText;
    }

    /**
     * Broadcast when a locatable inside a cluster of markers sharing the same lat-lng gets selected.
     */
    public static class LocationsClusterSameLatLngLocatableSelected extends FAINTENT
    {
        public LocationsClusterSameLatLngLocatableSelected()
        {
        }

        public String getClusterAddress()
        {
            return getStringExtra("maps_cluster_address_near");
        }

        public ArrayList<String> getLocationUuids()
        {
            return getStringArrayListExtra("locations_uuids");
        }

        public Locatable getLocatable()
        {
            // The locatable travels as a Parcelable extra, so the receiver gets a copy made by
            // unparcelling, which matches the original by equals rather than identity.
            return getParcelableExtra("locatable");
        }

        /**
         * UUIDs follow cluster.getItems() iteration order and include the selected locatable. The
         * receiver derives moreCount as size minus one.
         */
        public LocationsClusterSameLatLngLocatableSelected(Cluster<LocatableClusterItem> cluster, String clusterAddress, Locatable locatable)
        {
            ArrayList<String> uuids = new ArrayList<>();
            for (LocatableClusterItem item : cluster.getItems())
                uuids.add(item.locatable.getLocation().getUuid());
            putStringArrayListExtra("locations_uuids", uuids);
            // clusterAddress is the describeCluster text of the cluster, stored under
            // "maps_cluster_address_near".
            putExtra("maps_cluster_address_near", clusterAddress);
            putExtra("locatable", locatable);
        }
    }

    /**
     * Draws clusters of two or more items with cluster icons and lone items with labelled icons,
     * and holds the marker-level selection (selectedItem, selectedCluster) while the fragment
     * holds selectedLocatable and markerType. onClustersChanged rebuilds the lookups, render
     * callbacks fill in markers, and taps and updateSelectedLocatable restyle markers in place. A
     * cluster whose items all share one position has null bounds and counts as same lat-lng; any
     * other cluster counts as dispersed.
     */
    class LocationClusterRenderer extends DefaultClusterRenderer<LocatableClusterItem>
    {
        /**
         * Inflated once on first use and returned for every marker, so all info windows share this
         * one view.
         */
        private View infoView;

        /**
         * The last cluster set seen, kept so an equal set can skip the rebuild.
         */
        private Set<? extends Cluster<LocatableClusterItem>> clusterSet;
        /**
         * The lone-item marker currently highlighted, or null.
         */
        private LocatableClusterItem selectedItem;
        /**
         * The multi-item cluster currently highlighted, or null.
         */
        private Cluster<LocatableClusterItem> selectedCluster;

        /**
         * Keys are filled in by onClustersChanged() with null values, and onClusterRendered() stores
         * the marker once one is created.
         */
        private HashMap<Cluster<LocatableClusterItem>, Marker> clusterMarkers;
        /**
         * Same scheme as clusterMarkers, for lone items only: keys come from onClustersChanged,
         * markers from onClusterItemRendered.
         */
        private HashMap<LocatableClusterItem, Marker> itemMarkers;
        /**
         * Keyed by item hashCode, filled only for items inside clusters of two or more; items with
         * equal hashes share a key and the last cluster written wins.
         */
        private HashMap<Integer, Cluster<LocatableClusterItem>> clusterByItemHash;
        /**
         * Holds null for a cluster whose items share one position; a cluster absent from the map
         * also reads null, so null is treated as same lat-lng.
         */
        private HashMap<Cluster<LocatableClusterItem>, LatLngBounds> clusterBounds;
        public LocationClusterRenderer(Context context)
        {
            super(context, LocationsMapFragment.this.getMap(), LocationsMapFragment.this.getClusterManager());

            itemMarkers = new HashMap<>();
            clusterMarkers = new HashMap<>();
            clusterByItemHash = new HashMap<>();
            clusterBounds = new HashMap<>();

            // Marker taps go to the cluster manager, which dispatches them to the cluster and item
            // click listeners set below.
            getMap().setOnMarkerClickListener(getClusterManager());

            getMap().setOnMapClickListener(new GoogleMap.OnMapClickListener()
            {
                @Override
                public void onMapClick(LatLng latLng)
                {
                    // The map was tapped: clear the current selection
                    deselectItem(selectedItem);
                    selectedItem = null;

                    deselectCluster(selectedCluster);
                    selectedCluster = null;

                    // markerType is cleared before selectItem(null) broadcasts, so applySelection
                    // then returns false for the null type and this refreshCells is what redraws
                    // the empty panel.
                    LocationsMapFragment.setMarkerType(LocationsMapFragment.this, null);
                    selectItem(null);
                    refreshCells();
                }
            });

            getMap().setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter()
            {
                @Override
                public View getInfoWindow(Marker markerHandle)
                {
                    // Without an activity this returns null, letting the map fall back to
                    // getInfoContents, which also returns null, and then to its default window.
                    if(infoView == null )
                    {
                        Activity activity = getFaActivity();
                        if (activity == null)
                            return null;

                        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        // Inflated without a parent, since the map measures and draws the info
                        // window itself.
                        infoView = inflater.inflate(R.layout.locations_marker_window, null);
                    }
                    return infoView;
                }

                @Override
                public View getInfoContents(Marker markerHandle)
                {
                    return null;
                }
            });

            getClusterManager().setOnClusterClickListener(new ClusterManager.OnClusterClickListener<LocatableClusterItem>()
            {
                @Override
                public boolean onClusterClick(final Cluster<LocatableClusterItem> cluster)
                {
                    // The previous cluster is kept so a repeat tap on the same cluster can be told
                    // apart from a tap on a new one.
                    final Cluster<LocatableClusterItem> previouslySelectedCluster = selectedCluster;

                    selectedCluster = cluster;

                    if (isSameMarker(cluster, previouslySelectedCluster))
                    {
                        // A repeat tap on a same-lat-lng cluster navigates, to the selected
                        // locatable if there is one, else to the first item's position labelled by
                        // describeCluster.
                        final LatLngBounds bounds = clusterBounds.get(cluster);
                        if (bounds == null)
                        {
                            if (selectedLocatable != null)
                            {
                                // navigate to where the selected item is
                                navigateToItem(new LocatableClusterItem(selectedLocatable, selectedLocatable.getLocation().getLatLng()));
                            }
                            else
                            {
                                LocatableClusterItem item = cluster.getItems().iterator().next();
                                launchNavigation(item, describeCluster(cluster));
                            }
                        }
                        else if (selectedLocatable != null)
                        {
                            // navigate to the item that is highlighted inside this cluster
                            navigateToItem(new LocatableClusterItem(selectedLocatable, selectedLocatable.getLocation().getLatLng()));
                        }
                        else
                        {
                            try
                            {
                                // A repeat tap on a dispersed cluster with nothing selected zooms
                                // to its bounds with 100 pixels of padding; if the camera update
                                // throws, the error is reported and a message shown.
                                getMap().animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
                            }
                            catch (Exception e)
                            {
                                CrashReporting.recordException(e);
                                showMessage(R.string.locations_navigation_can_not_navigate_to_custom_location);
                            }
                        }
                        // Returning true consumes the tap, so the map's default marker handling
                        // does not run on a repeat tap.
                        return true;
                    }
                    else
                    {
                        // A new cluster tap first clears the fragment's selection and broadcasts a
                        // null LocationSelected, then drops any highlighted lone item.
                        selectItem(null);
                        deselectItem(selectedItem);
                        selectedItem = null;

                        Marker sameLatLngMarkerToDeselect = previouslySelectedCluster != null ? clusterMarkers.get(previouslySelectedCluster) : null;
                        Marker markerToSelect = cluster != null ? (Marker) clusterMarkers.get(cluster) : null;

                        if (sameLatLngMarkerToDeselect != null)
                        {
                            // The previous marker is restyled only while it is still in
                            // getClusterManager().getClusterMarkerCollection().getMarkers(). A marker from an earlier render is left
                            // as it is.
                            if (getClusterManager().getClusterMarkerCollection().getMarkers().contains(sameLatLngMarkerToDeselect))
                            {
                                LatLngBounds previousBounds = clusterBounds.get(previouslySelectedCluster);
                                // The previous cluster is redrawn unselected, in the style that
                                // matches whether its items share one position.
                                if(previousBounds == null)
                                    updateClusterMarker(previouslySelectedCluster, sameLatLngMarkerToDeselect, true, false, null);
                                else
                                    updateClusterMarker(previouslySelectedCluster, sameLatLngMarkerToDeselect, false, false, null);
                            }
                        }

                        final LatLngBounds bounds = clusterBounds.get(cluster);
                        if(bounds == null)
                        {
                            // ==========================================================================
                            // this one is SAME LatLng; we will show "Multiple locations nearby" here
                            // ==========================================================================

                            ArrayList<String> uuidList = new ArrayList<>();
                            for(LocatableClusterItem item : cluster.getItems())
                                uuidList.add(item.locatable.getLocation().getUuid());

                            // Counts the items beyond the first three, so a five-item cluster
                            // gives 2 and three or fewer give 0.
                            LocationsMapFragment.setMoreCount(LocationsMapFragment.this, uuidList.size() > 3 ? uuidList.size() - 3 : 0);
                            LocationsMapFragment.setClusterAddress(LocationsMapFragment.this, describeCluster(cluster));

                            if (sameLatLngView != null)
                            {
                                final ArrayList<String> uuids = uuidList;
                                sameLatLngView.setOnClickListener(new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View v)
                                    {
                                        // clusterAddress is read when the view is tapped, so it is
                                        // the address set just above unless a later tap replaced
                                        // it.
                                        new LocationsSelect(uuids, getString(R.string.locations_cluster_view_rest_of_text, uuids.size(), clusterAddress)).launch(getFaActivity(), LocationsActivity.class);
                                    }
                                });
                            }
                            LocationsMapFragment.setMarkerType(LocationsMapFragment.this, MarkerType.CLUSTER_SAME_LATLNG);
                            // Clearing the selected locatable stops onBeforeClusterRendered() from marking any member of
                            // this cluster as selected.
                            LocationsMapFragment.setSelectedLocatable(LocationsMapFragment.this, null);

                            if(markerToSelect != null)
                                updateClusterMarker(cluster, markerToSelect, true, true, null);

                            refreshCells();
                        }
                        else
                        {
                            // ==============================================================================================================
                            // this one is spread over several LatLngs; tapping the view zooms to the cluster's bounds
                            // ==============================================================================================================

                            final ArrayList<String> uuids = new ArrayList<>();
                            for(LocatableClusterItem item : cluster.getItems())
                                uuids.add(((Location) item.locatable).getUuid());

                            LocationsMapFragment.setMoreCount(LocationsMapFragment.this, uuids.size() > 3 ? uuids.size() - 3 : 0);
                            LocationsMapFragment.setMarkerType(LocationsMapFragment.this, MarkerType.CLUSTER_DISPERSED);
                            LocationsMapFragment.setSelectedLocatable(LocationsMapFragment.this, null);

                            // this allows the "multiple locations" view to be clickable and to launch an automatic zoom-to-cluster-bounds function
                            if(dispersedView != null)
                            {
                                dispersedView.setOnClickListener(new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View v)
                                    {
                                        // bounds is captured when the listener is set. A later
                                        // rebuild in onClustersChanged() does not update this listener.
                                        getMap().animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
                                    }
                                });
                            }

                            if(markerToSelect != null)
                                updateClusterMarker(cluster, markerToSelect, false, true, null);

                            refreshCells();
                        }
                    }

                    // Returning false lets the map's default marker handling run after a first tap
                    // on a cluster.
                    return false;
                }
            });
            getClusterManager().setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<LocatableClusterItem>()
            {
                @Override
                public boolean onClusterItemClick(LocatableClusterItem item)
                {
                    // A second tap on the highlighted item starts navigation to it; a first tap
                    // only broadcasts the selection, and updateSelectedLocatable restyles the
                    // markers when the fragment applies it.
                    if (item.equals(selectedItem))
                    {
                        navigateToItem(item);
                        return true;
                    }
                    selectItem((Location) item.locatable);
                    return false;
                }
            });
        }

        /**
         * Membership means the item was a one-member cluster in the last set passed to onClustersChanged(),
         * whether or not its marker has been stored yet. Matching uses equals.
         */
        private boolean containsItem(LocatableClusterItem item)
        {
            // A linear scan over the lone-item keys, comparing with equals.
            for (LocatableClusterItem key : itemMarkers.keySet())
            {
                if (key.equals(item))
                    return true;
            }
            return false;
        }
        private MapItemMarkerGenerator createItemMarkerGenerator(LocatableClusterItem item, boolean selected)
        {
            return new MapItemMarkerGenerator(getFaActivity(), selected);
        }

        /**
         * All the various things that happen when the user chooses a particular locatable. The locatable is
         * selected and the renderer handles the rendering of it.
         */
        private void updateSelectedLocatable(Locatable locatable)
        {
            if (locatable == null)
            {
                // Deselecting drops the item highlight but keeps the selected cluster highlighted,
                // only without a name label, in the style matching its bounds.
                deselectItem(selectedItem);
                selectedItem = null;

                Marker sameLatlngMarker = selectedCluster != null ? clusterMarkers.get(selectedCluster) : null;
                if (sameLatlngMarker != null)
                {
                    if (getClusterManager().getClusterMarkerCollection().getMarkers().contains(sameLatlngMarker))
                    {
                        LatLngBounds bounds = clusterBounds.get(selectedCluster);
                        if(bounds == null)
                            updateClusterMarker(selectedCluster, sameLatlngMarker, true, true, null);
                        else
                            updateClusterMarker(selectedCluster, sameLatlngMarker, false, true, null);
                    }
                }
                return;
            }

            LatLng latLng = locatable.getLocation().getLatLng();

            final LocatableClusterItem clusterItem = new LocatableClusterItem(locatable, latLng);
            // Items inside multi-item clusters are found here by hashCode; a lone item falls to
            // containsItem, and anything in neither lookup ends as UNMAPPED.
            Cluster<LocatableClusterItem> clusterToSelect = clusterByItemHash.get(clusterItem.hashCode());
            if (clusterToSelect != null)
            {
                // A cluster EXISTS that contains the selected item
                Cluster<LocatableClusterItem> previousCluster = selectedCluster;

                selectedCluster = clusterToSelect;

                // When isSameMarker reports the target as the cluster already selected, only the
                // label and panel state change; otherwise the previous cluster is restyled
                // unselected and the camera moves to the new one.
                if (isSameMarker(clusterToSelect, previousCluster))
                {
                    Marker markerToSelect = clusterMarkers.get(selectedCluster);
                    final LatLngBounds bounds = clusterBounds.get(selectedCluster);
                    if (bounds == null)
                    {
                        if (markerToSelect != null)
                            updateClusterMarker(selectedCluster, markerToSelect, true, true, locatable.getLocation().getName());

                        // A same-lat-lng selection is handed to the fragment's receiver by
                        // broadcast, which sets markerType, moreCount and clusterAddress there;
                        // the dispersed branch below sets them directly.
                        new LocationsClusterSameLatLngLocatableSelected(selectedCluster, describeCluster(selectedCluster), locatable).broadcast();
                    }
                    else
                    {
                        if (markerToSelect != null)
                            updateClusterMarker(selectedCluster, markerToSelect, false, true, locatable.getLocation().getName());

                        LocationsMapFragment.setMarkerType(LocationsMapFragment.this, MarkerType.CLUSTER_DISPERSED_WITH_SELECTED);
                        LocationsMapFragment.setSelectedLocatable(LocationsMapFragment.this, locatable);

                        ArrayList<String> uuidList = new ArrayList<>();
                        for(LocatableClusterItem item : selectedCluster.getItems())
                            uuidList.add(item.locatable.getLocation().getUuid());

                        // Here moreCount is the size minus one, so four items give 3, unlike the
                        // size minus three used for a plain cluster tap.
                        moreCount = uuidList.size() > 1 ? uuidList.size() - 1 : 0;

                        if (dispersedWithSelectedView != null && moreCount > 0)
                        {
                            dispersedWithSelectedView.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    // bounds is captured now, so this listener zooms to the bounds
                                    // the cluster had when it was selected.
                                    getMap().animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
                                }
                            });
                        }
                    }
                }
                else
                {
                    deselectItem(selectedItem);
                    selectedItem = null;

                    Marker previousMarker = null;
                    if(previousCluster != null)
                        previousMarker = clusterMarkers.get(previousCluster);
                    Marker markerToSelect = null;
                    if(selectedCluster != null)
                        markerToSelect = clusterMarkers.get(selectedCluster);

                    if (previousMarker != null)
                    {
                        if (getClusterManager().getClusterMarkerCollection().getMarkers().contains(previousMarker))
                        {
                            LatLngBounds previousBounds = clusterBounds.get(previousCluster);
                            if(previousBounds == null)
                                updateClusterMarker(previousCluster, previousMarker, true, false, null);
                            else
                                updateClusterMarker(previousCluster, previousMarker, false, false, null);
                        }
                    }

                    final LatLngBounds bounds = clusterBounds.get(selectedCluster);
                    if (bounds == null)
                    {
                        if (markerToSelect != null)
                            updateClusterMarker(selectedCluster, markerToSelect, true, true, locatable.getLocation().getName());

                        new LocationsClusterSameLatLngLocatableSelected(selectedCluster, describeCluster(selectedCluster), locatable).broadcast();
                    }
                    else
                    {
                        if (markerToSelect != null)
                            updateClusterMarker(selectedCluster, markerToSelect, false, true, locatable.getLocation().getName());

                        LocationsMapFragment.setMarkerType(LocationsMapFragment.this, MarkerType.CLUSTER_DISPERSED_WITH_SELECTED);
                        LocationsMapFragment.setSelectedLocatable(LocationsMapFragment.this, locatable);

                        ArrayList<String> uuidList = new ArrayList<>();
                        for(LocatableClusterItem item : selectedCluster.getItems())
                            uuidList.add(item.locatable.getLocation().getUuid());

                        moreCount = uuidList.size() > 1 ? uuidList.size() - 1 : 0;

                        if (dispersedWithSelectedView != null && moreCount > 0)
                        {
                            dispersedWithSelectedView.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    getMap().animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
                                }
                            });
                        }
                    }

                    // The camera moves only when the selection lands in a different cluster,
                    // centring on that cluster's position.
                    moveCameraToLatLngs(Arrays.asList(new LatLng[] { selectedCluster.getPosition() }));
                }
            }
            else if(containsItem(clusterItem))
            {
                LocatableClusterItem previousItem = selectedItem;

                selectedItem = clusterItem;

                // Reselecting the highlighted item changes nothing, so markerType and the panel
                // stay as they were.
                if(!clusterItem.equals(previousItem))
                {
                    // let the previous-cluster and previous-selected node handle the de-selection
                    deselectCluster(selectedCluster);
                    selectedCluster = null;

                    Marker previousMarker = null;
                    if(previousItem != null)
                        previousMarker = itemMarkers.get(previousItem);
                    Marker markerToSelect = null;
                    if(selectedItem != null)
                        markerToSelect = itemMarkers.get(selectedItem);

                    if (previousMarker != null)
                    {
                        // Item markers are checked against getClusterManager().getMarkerCollection().getMarkers(), while
                        // cluster markers use getClusterManager().getClusterMarkerCollection().getMarkers().
                        if (getClusterManager().getMarkerCollection().getMarkers().contains(previousMarker))
                        {
                            updateItemMarker(previousItem, previousMarker, false);
                        }
                    }

                    if(markerToSelect != null)
                        updateItemMarker(selectedItem, markerToSelect, true);

                    // The camera centres on the newly highlighted lone item's position.
                    moveCameraToLatLngs(Arrays.asList(new LatLng[] { selectedItem.position }));

                    LocationsMapFragment.setMarkerType(LocationsMapFragment.this, MarkerType.SINGLE_LOCATABLE);
                    LocationsMapFragment.setSelectedLocatable(LocationsMapFragment.this, locatable);
                }
            }
            else
            {
                // Reached when neither lookup holds the item, for example a locatable the geocoder
                // could not place, or lookups not yet built by onClustersChanged.
                LocationsMapFragment.setMarkerType(LocationsMapFragment.this, MarkerType.UNMAPPED);
                LocationsMapFragment.setSelectedLocatable(LocationsMapFragment.this, locatable);
            }
        }

        private void navigateToItem(LocatableClusterItem item)
        {
            // The destination is labelled with the location's summary joined with ", ".
            launchNavigation(item, item.locatable.getLocation().getSummary(", "));
        }

        private void launchNavigation(LocatableClusterItem item, String address)
        {
            // A blank label falls back to the LatLng's toString text.
            if(StringUtils.isBlank(address))
                address = item.position.toString();

            // The Navigate receiver in registerIntentReceivers turns this broadcast into a
            // directions intent for the maps app.
            new Navigate(item.position, address).broadcast();
        }

        private String describeCluster(Cluster<LocatableClusterItem> cluster)
        {
            // Items are scanned in order: the first location flagged to use coordinates returns at
            // once as "Near" plus its name and, on a second line, its coordinates. Otherwise the
            // last non-blank summary wins, so summaries "A" then "B" give "Near B", and "A" then
            // blank give "Near A". With no summary at all, the last item's position is formatted.
            String clusterAddress = null;
            Location clusterLocation = null;
            LocatableClusterItem commonItem = null;
            for(LocatableClusterItem item : cluster.getItems())
            {
                commonItem = item;
                clusterLocation = commonItem.locatable.getLocation();
                if(clusterLocation.isUseLatLng())
                {
                    String latLngText = getString(R.string.locations_latlng_format, clusterLocation.getLat(), clusterLocation.getLng());
                    clusterAddress = "Near " + clusterLocation.getName() + "\n" + latLngText;
                    return clusterAddress;
                }
                else
                {
                    String address = commonItem.locatable.getLocation().getSummary(", ");
                    if(!StringUtils.isBlank(address))
                        clusterAddress = "Near " + address;
                }
            }
            if(StringUtils.isBlank(clusterAddress))
                clusterAddress = getString(R.string.locations_latlng_format, commonItem.position.latitude, commonItem.position.longitude);
            return clusterAddress;
        }

        private void selectItem(Locatable l)
        {
            // The outer selectedLocatable is set before broadcasting, so render callbacks already
            // see the new selection while the broadcast is being applied.
            selectedLocatable = l;
            LocationSelected locationSelected = new LocationSelected((Location) l);
            locationSelected.broadcast();
        }

        /**
         * There was a cluster that got selected. Deselect it.
         */
        private void deselectCluster(Cluster<LocatableClusterItem> cluster)
        {
            // A cluster marker is restyled as unselected only while it is still among the cluster
            // manager's current cluster markers.
            if(cluster == null)
                return;

            Marker markerToDeselect = clusterMarkers.get(cluster);
            if (markerToDeselect != null)
            {
                if (getClusterManager().getClusterMarkerCollection().getMarkers().contains(markerToDeselect))
                {
                    LatLngBounds boundsToDeselect = this.clusterBounds.get(cluster);
                    if(boundsToDeselect == null)
                        updateClusterMarker(cluster, markerToDeselect, true, false, null);
                    else
                        updateClusterMarker(cluster, markerToDeselect, false, false, null);
                }
            }
        }

        /**
         * There was an item that got selected. Deselect it.
         */
        private void deselectItem(LocatableClusterItem item)
        {
            // An item marker is restyled as unselected only while it is still among the cluster
            // manager's current item markers.
            if(item == null)
                return;

            Marker itemMarkerToDeSelect = itemMarkers.get(item);

            if (itemMarkerToDeSelect != null)
            {
                if (getClusterManager().getMarkerCollection().getMarkers().contains(itemMarkerToDeSelect))
                    updateItemMarker(item, itemMarkerToDeSelect, false);
            }
        }

        // sets up a cluster's marker options, marking the cluster that holds the selected locatable
        @Override
        protected void onBeforeClusterRendered(Cluster<LocatableClusterItem> cluster, MarkerOptions markerOptions)
        {
            // The library's defaults are set first, then the icon and anchor below replace them.
            super.onBeforeClusterRendered(cluster, markerOptions);

            // A new item built from the selected locatable and its position is matched with
            // contains; the cluster that holds it becomes selectedCluster and the old one is
            // unselected.
            boolean isSelectedLocatable = (selectedLocatable == null ? false : cluster.getItems().contains(new LocatableClusterItem(selectedLocatable, selectedLocatable.getLocation().getLatLng())));
            if(isSelectedLocatable)
            {
                deselectCluster(this.selectedCluster);
                this.selectedCluster = cluster;
            }

            // Bounds come from the lookup built in onClustersChanged, so null picks the
            // same-lat-lng icon style.
            final LatLngBounds bounds = clusterBounds.get(cluster);
            if(bounds == null)
                configureClusterMarkerOptions(cluster, markerOptions, true, isSameMarker(cluster, this.selectedCluster), isSelectedLocatable ? selectedLocatable.getLocation().getName() : null);
            else
                configureClusterMarkerOptions(cluster, markerOptions, false, isSameMarker(cluster, this.selectedCluster), isSelectedLocatable ? selectedLocatable.getLocation().getName() : null);
        }

        // remembers the marker of a rendered cluster
        @Override
        protected void onClusterRendered(Cluster<LocatableClusterItem> cluster, Marker markerHandle)
        {
            super.onClusterRendered(cluster, markerHandle);
            // Fills the value onClustersChanged left null, and reopens the info window when the
            // re-rendered cluster is the selected one.
            clusterMarkers.put(cluster, markerHandle);

            if (isSameMarker(cluster, selectedCluster))
                markerHandle.showInfoWindow();
        }

        // only clusters of more than one item are drawn as clusters
        @Override
        protected boolean shouldRenderAsCluster(Cluster cluster)
        {
            // A pair already renders as a cluster, which matches the size-one split that
            // onClustersChanged uses for its lookups.
            return cluster.getSize() > 1;
        }

        // rebuilds the marker and bounds lookups when the set of clusters changes
        @Override
        public void onClustersChanged(Set<? extends Cluster<LocatableClusterItem>> clusters)
        {
            // super.onClustersChanged runs first, then the rebuild is skipped when the new set equals the old by
            // Set.equals, even if it is a different instance.
            super.onClustersChanged(clusters);

            if(clusters.equals(clusterSet))
                return;

            clusterSet = clusters;

            if(itemMarkers != null)
                itemMarkers.clear();
            if(clusterMarkers != null)
                clusterMarkers.clear();
            if(clusterByItemHash != null)
                clusterByItemHash.clear();
            if(clusterBounds != null)
                clusterBounds.clear();

            boolean foundSelectedItem = false;
            boolean foundSelectedCluster = false;
            for(Cluster<LocatableClusterItem> cluster : clusters)
            {
                // A cluster with cluster.getSize() equal to 1 is tracked as a single item, and all
                // others as clusters.
                if(cluster.getSize() == 1)
                {
                    itemMarkers.put(cluster.getItems().iterator().next(), null);
                    if(cluster.getItems().iterator().next().equals(selectedItem))
                        foundSelectedItem = true;
                }
                else
                {
                    clusterMarkers.put(cluster, null);
                    if(isSameMarker(cluster, selectedCluster))
                        foundSelectedCluster = true;
                }

                // Only multi-item clusters get hash and bounds entries, so updateSelectedLocatable
                // falls through to containsItem for a lone item.
                if(cluster.getSize() > 1)
                {
                    for(LocatableClusterItem item : cluster.getItems())
                    {
                        clusterByItemHash.put(item.hashCode(), cluster);
                    }

                    LatLngBounds.Builder builder = LatLngBounds.builder();
                    for (ClusterItem item : cluster.getItems())
                    {
                        builder.include(item.getPosition());
                    }

                    LatLngBounds bounds = builder.build();
                    // Two items both at one position give southwest equal to northeast and store
                    // null; one item at a different position gives real bounds and a dispersed
                    // cluster.
                    if(bounds.southwest.equals(bounds.northeast))
                        clusterBounds.put(cluster, null);
                    else
                        clusterBounds.put(cluster, bounds);
                }
            }

            // A highlighted item or cluster that is absent from the new set is forgotten.
            if(!foundSelectedItem)
                selectedItem = null;

            if(!foundSelectedCluster)
            {
                // If the panel showed a plain cluster that no longer exists, markerType is cleared
                // and the panel redrawn; states with a selected locatable are left for
                // applySelection below.
                if(selectedCluster != null && (getMarkerType(LocationsMapFragment.this) == MarkerType.CLUSTER_DISPERSED || getMarkerType(LocationsMapFragment.this) == MarkerType.CLUSTER_SAME_LATLNG))
                {
                    LocationsMapFragment.setMarkerType(LocationsMapFragment.this, null);
                    refreshCells();
                }

                selectedCluster = null;
            }

            // Reapplies the fragment's selection against the new lookups; a non-null locatable is
            // always applied and redrawn, and null falls back as applySelection describes.
            applySelectionStatic(LocationsMapFragment.this, selectedLocatable);
        }

        // sets up a single item's marker options, highlighting the selected one
        @Override
        protected void onBeforeClusterItemRendered(LocatableClusterItem item, MarkerOptions markerOptions)
        {
            // Matching uses the locatable's equals, so the item for the fragment's selection
            // becomes selectedItem again after each rebuild.
            if(item.locatable.equals(selectedLocatable))
                selectedItem = item;

            boolean isSelectedItem = item.equals(selectedItem);
            configureItemMarkerOptions(item, markerOptions, isSelectedItem);
        }

        // remembers the marker of a rendered item
        @Override
        protected void onClusterItemRendered(LocatableClusterItem item, Marker marker)
        {
            super.onClusterItemRendered(item, marker);
            // Fills the value onClustersChanged left null, so later restyling can find this
            // marker.
            itemMarkers.put(item, marker);

            if (item.equals(selectedItem))
            {
                marker.showInfoWindow();
            }
        }

        /**
         * noLatLngRange is true for same-lat-lng clusters. marker.showInfoWindow() runs even when building the
         * icon failed.
         */
        protected void updateClusterMarker(Cluster<LocatableClusterItem> cluster, Marker marker, boolean noLatLngRange, boolean isSelected, String selectedLocatableName)
        {
            try
            {
                MapClusterMarkerGenerator iconGenerator = MapClusterMarkerGenerator.create(getFaActivity(), noLatLngRange, isSelected, selectedLocatableName);
                marker.setIcon(BitmapDescriptorFactory.fromBitmap(iconGenerator.renderBitmap(cluster.getSize(), R.string.locations_cluster_marker_format_string)));
                marker.setAnchor(iconGenerator.getAnchorX(), iconGenerator.getAnchorY());
            }
            catch (Exception e)
            {
                // A NullPointerException while no activity is attached is not reported; any other
                // failure is, and the marker keeps its old icon.
                if (!(e instanceof NullPointerException) || getFaActivity() != null)
                    CrashReporting.recordException(e);
            }
            marker.showInfoWindow();
        }

        protected void configureClusterMarkerOptions(Cluster<LocatableClusterItem> cluster, MarkerOptions markerOptions, boolean noLatLngRange, boolean isSelected, String selectedLocatableName)
        {
            try
            {
                // Same icon as updateClusterMarker, but set on the options before the marker
                // exists, with no info window shown.
                MapClusterMarkerGenerator iconGenerator = MapClusterMarkerGenerator.create(getFaActivity(), noLatLngRange, isSelected, selectedLocatableName);
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(iconGenerator.renderBitmap(cluster.getSize(), R.string.locations_cluster_marker_format_string))).anchor(iconGenerator.getAnchorX(), iconGenerator.getAnchorY());
            }
            catch (Exception e)
            {
                if (!(e instanceof NullPointerException) || getFaActivity() != null)
                    CrashReporting.recordException(e);
            }
        }

        protected void updateItemMarker(LocatableClusterItem item, Marker marker, boolean isSelected)
        {
            try
            {
                MapItemMarkerGenerator iconGenerator = createItemMarkerGenerator(item, isSelected);

                // The item's label is its location's name, drawn in selected or plain style.
                marker.setIcon(BitmapDescriptorFactory.fromBitmap(iconGenerator.renderLabel(item.locatable.getLocation().getName())));
                marker.setAnchor(iconGenerator.getAnchorX(), iconGenerator.getAnchorY());
            }
            catch (Exception e)
            {
                if (!(e instanceof NullPointerException) || getFaActivity() != null)
                    CrashReporting.recordException(e);
            }
            marker.showInfoWindow();
        }

        protected void configureItemMarkerOptions(LocatableClusterItem item, MarkerOptions markerOptions, boolean isSelected)
        {
            try
            {
                MapItemMarkerGenerator iconGenerator = createItemMarkerGenerator(item, isSelected);

                // Sets the labelled icon on the options before the marker is created, with the
                // same failure handling as updateItemMarker.
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(iconGenerator.renderLabel(item.locatable.getLocation().getName()))).anchor(iconGenerator.getAnchorX(), iconGenerator.getAnchorY());
            }
            catch (Exception e)
            {
                if (!(e instanceof NullPointerException) || getFaActivity() != null)
                    CrashReporting.recordException(e);
            }
        }
    }
}
