/*
 * Hosts a Google map in a child SupportMapFragment tagged "MAP TAG" and handles camera moves and
 * marker clustering for subclasses. onLayoutReady adds that fragment, and later calls look it up
 * by the tag. initMapIfNeeded, showLocations and the single-point branch of animateToLatLngs fetch
 * the GoogleMap with getMapAsync when none is held yet. Each then sets up the map and a
 * ClusterManager before going on to refreshCells, geocoding or a camera animation. Camera moves
 * share cameraUpdatePending and pendingCameraUpdate with CameraCallback, so a move requested
 * during an animation is queued and applied when that animation finishes.
 */
package com.ixsatra.app.ui;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentTransaction;

import com.ixsatra.app.FAApplication;
import com.ixsatra.app.R;
import com.ixsatra.app.intents.FAINTENT;
import com.ixsatra.app.intents.FAReceiver;
import com.ixsatra.app.ui.foundation.FAFragment;
import com.ixsatra.app.ui.foundation.FAMenuItem;
import com.ixsatra.app.utils.GeocodeAddressTask;
import com.ixsatra.app.utils.LocationUtils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.ClusterRenderer;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.maps.android.clustering.Cluster;

public abstract class MapFragment<CI extends ClusterItem> extends FAFragment {

    /**
     * Camera target used by getLastKnownLatLng when FAApplication has no current location.
     */
    private static LatLng DEFAULT_LATLNG = new LatLng(37.46, 122.25);
    /**
     * Stays null until a getMapAsync callback assigns it; clearMap and moveCameraToLatLngs
     * dereference it directly, so they must only run after that.
     */
    private GoogleMap map;
    /**
     * Replaced with a new manager each time a getMapAsync callback runs; setClusterRenderer needs
     * it to be non-null.
     */
    private ClusterManager<CI> clusterManager;
    private ClusterRenderer<CI> clusterRenderer;
    /**
     * Guards clusterRenderer so that getClusterRenderer and setClusterRenderer see the renderer
     * and the manager's renderer change together.
     */
    private Object clusterLock = new Object();
    /**
     * Read by CameraCallback.onFinish: when true the queued update is animated, otherwise the
     * camera jumps straight to it.
     */
    private boolean animateCamera;
    /**
     * True from the moment a CameraCallback is constructed until its animation finishes or is
     * cancelled; while it is set, moveCameraToLatLngs queues its update instead of applying it.
     */
    private boolean cameraUpdatePending;
    /**
     * Only one update is kept: a newer request overwrites an older one, so only the last request
     * made during an animation is applied.
     */
    private CameraUpdate pendingCameraUpdate;
    /**
     * Used only for the initial map options in onLayoutReady, so subclasses must set it before
     * then; menu type changes do not write it back.
     */
    protected int mapType = GoogleMap.MAP_TYPE_NORMAL;

    private LatLng getLastKnownLatLng() {
        Location location = FAApplication.getCurrentLocation();
        if (location != null) {
            return new LatLng(location.getLatitude(), location.getLongitude());
        } else {
            return DEFAULT_LATLNG;
        }
    }

    /**
     * Clears existing markers first, so clearMap needs the map to be set; a null list leaves the
     * map empty and starts no GeocodeAddressTask.
     */
    private void geocodeLocations(ArrayList<LocationUtils.Locatable> locatables) {
        clearMap();
        if( locatables != null) {
            new GeocodeAddressTask(getFaActivity()).execute(locatables);
        }
    }

    /**
     * Each of the three map-type receivers does nothing if the map has not been obtained yet, so a
     * menu tap made before the map is ready is dropped.
     */
    @Override
    protected void registerIntentReceivers() {
        super.registerIntentReceivers();
        // used to set map data mode type
        registerMenuItem(FAMenuItem.MAP_SET_TYPE_NORMAL, new FAReceiver<FAMenuItem.MenuActionMapSetTypeNormal>() {
            @Override
            public void deliver(FAMenuItem.MenuActionMapSetTypeNormal output) {
                GoogleMap map = getMap();
                if( map != null) {
                    map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                }
            }
        });
        registerMenuItem(FAMenuItem.MAP_SET_TYPE_SATELLITE, new FAReceiver<FAMenuItem.MenuActionMapSetTypeSatellite>() {
            @Override
            public void deliver(FAMenuItem.MenuActionMapSetTypeSatellite output) {
                GoogleMap map = getMap();
                if( map != null) {
                    map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                }
            }
        });
        registerMenuItem(FAMenuItem.MAP_SET_TYPE_HYBRID, new FAReceiver<FAMenuItem.MenuActionMapSetTypeHybrid>() {
            @Override
            public void deliver(FAMenuItem.MenuActionMapSetTypeHybrid output) {
                GoogleMap map = getMap();
                if( map != null) {
                    map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                }
            }
        });
    }

    /**
     * The initial camera only sets a target, so the zoom stays at the builder's default.
     * FragmentTransaction.commit is scheduled rather than run at once, so the "MAP TAG" fragment
     * may not be findable immediately; initMapIfNeeded retries its lookup because of this.
     */
    @Override
    protected void onLayoutReady() {
        GoogleMapOptions options = new GoogleMapOptions();
        options.mapType(mapType);
        options.camera(new CameraPosition.Builder().target(getLastKnownLatLng()).build());
        options.zoomControlsEnabled(true);
        final FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.add(R.id.map, SupportMapFragment.newInstance(options), "MAP TAG");
        transaction.commit();
    }

    /**
     * Returns false if either cluster is null. Otherwise both the position and the item
     * collections must be equal.
     */
    protected boolean isSameMarker(Cluster<CI> marker1, Cluster<CI> marker2) {
        return marker1 != null && marker2 != null &&
                marker1.getPosition().equals(marker2.getPosition()) &&
                marker1.getItems().equals(marker2.getItems());
    }

    //Centers the map in view to the specified location.
    protected void animateToLatLngs(List<LatLng> latLngs) {

        // An empty list does nothing. One point animates to zoom 14 through a CameraCallback, so
        // moveCameraToLatLngs calls made meanwhile are queued. Two or more points jump, without
        // animation, to a box that fits them all with 100 px padding.
        switch (latLngs.size()) {
            case 0:
                break;
            // The camera takes a an object describing where you want the camera to point at
            // (target) and the zoom level (zoom).
            case 1:
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(latLngs.get(0)) // Sets the center of the map to location user
                        .zoom(14f) // Sets the zoom
                        .tilt(0)
                        .build(); // Creates a CameraPosition from the builder
                if (map != null) {
                    map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), new CameraCallback());
                }
                else {
                    // No map yet: return quietly if the child fragment has not been added.
                    // Otherwise finish the map setup and then animate to the point inside the
                    // callback.
                    SupportMapFragment mapFrag = (SupportMapFragment) getChildFragmentManager()
                            .findFragmentByTag("MAP TAG");
                    if (mapFrag == null) {
                        return;
                    }
                    mapFrag.getMapAsync(new OnMapReadyCallback() {
                        @Override
                        public void onMapReady(GoogleMap googleMap) {
                            map = googleMap;

                            if (map != null) {
                                if (LocationUtils.hasLocationPermission(getContext())) {
                                    map.setMyLocationEnabled(true);
                                }
                                map.setBuildingsEnabled(true);
                                map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
                                    @Override
                                    public void onMyLocationChange(Location location) {
                                        FAApplication.setCurrentLocation(location);
                                    }
                                });
                                // A fresh ClusterManager is created for the new map and registered
                                // as the camera-idle listener, so clusters are recomputed whenever
                                // the camera stops.
                                clusterManager = new ClusterManager<CI>(getFaActivity(), map);
                                map.setOnCameraIdleListener(clusterManager);
                                map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), new CameraCallback());
                            }
                        }
                    });
                }
                break;
            default: {
                // For example, three points give the smallest bounds box containing all three.
                LatLngBounds.Builder bounds = new LatLngBounds.Builder();
                for (LatLng latLng : latLngs) {
                    bounds.include(latLng);
                }
                map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 100));
                break;
            }
        }
    }

    protected void clearMap() {
        map.clear();
    }

    /**
     * Does nothing without an activity or once a map is held, so repeated calls are cheap.
     */
    public void initMapIfNeeded() {

        if (getFaActivity() == null) {
            return;
        }

        if (map == null) {
            SupportMapFragment mapFrag = null;
            // Tries up to 10 lookups 50 ms apart, about half a second at most, to wait for the
            // transaction committed in onLayoutReady. Sleeping blocks the calling thread, and an
            // interrupt stops the retries at once.
            int nAttempts = 10;
            while (nAttempts > 0 && mapFrag == null) {
                mapFrag = (SupportMapFragment) getChildFragmentManager()
                        .findFragmentByTag("MAP TAG");
                nAttempts--;
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }
            }
            if (mapFrag == null) {
                return;
            }
            mapFrag.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    map = googleMap;

                    if (map != null) {
                        if (LocationUtils.hasLocationPermission(getContext())) {
                            map.setMyLocationEnabled(true);
                        }
                        map.setBuildingsEnabled(true);
                        map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
                            @Override
                            public void onMyLocationChange(Location location) {
                                FAApplication.setCurrentLocation(location);
                            }
                        });
                        clusterManager = new ClusterManager<CI>(getFaActivity(), map);
                        map.setOnCameraIdleListener(clusterManager);
                        // Hands off to refreshCells only after the map and clusterManager exist.
                        refreshCells();
                    }
                }
            });
        }
    }

    /**
     * The locatables are geocoded only once a map exists: either after getMapAsync delivers it, or
     * straight away through a post to the main looper, so clearMap and the task start run on the
     * main thread.
     */
    protected void showLocations( ArrayList<LocationUtils.Locatable> locatables) {

        if (getFaActivity() == null) {
            return;
        }

        if (map == null) {
            final SupportMapFragment mapFragment =
                    (SupportMapFragment) getChildFragmentManager().findFragmentByTag("MAP TAG");
            if (mapFragment == null) {
                return;
            }
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    map = googleMap;
                    if (map != null) {
                        if (LocationUtils.hasLocationPermission(getContext())) {
                            map.setMyLocationEnabled(true);
                        }
                        // Unlike the other two setup paths, this one registers no my-location
                        // listener, so FAApplication's location is not updated from this map.
                        map.setBuildingsEnabled(true);
                        clusterManager = new ClusterManager<CI>(getFaActivity(), map);
                        map.setOnCameraIdleListener(clusterManager);
                        geocodeLocations(locatables);
                    }
                }
            });
        }
        else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    geocodeLocations(locatables);
                }
            });
        }
    }

    protected ClusterManager<CI> getClusterManager() {
        return clusterManager;
    }

    protected GoogleMap getMap() {
        return map;
    }

    /**
     * Read under clusterLock to pair with setClusterRenderer.
     */
    protected ClusterRenderer<CI> getClusterRenderer() {

        synchronized (clusterLock) {
            return clusterRenderer;
        }
    }

    // While a camera animation is running, the update is kept and applied when it finishes.
    protected void moveCameraToLatLngs(List<LatLng> latLngs) {

        // Sizes 0 and 1 leave the labelled block; every other size reaches the bounds code after
        // the switch. For example, two points build a bounds box with 50 px padding and move the
        // camera with moveCamera, or queue the update while an animation is pending.
        switch_label:
        {
            switch (latLngs.size()) {
                case 0:
                    break switch_label;
                case 1: {
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(latLngs.get(0));
                    if (!cameraUpdatePending) {
                        // This animation has no CameraCallback, so it does not set
                        // cameraUpdatePending and never delays later requests.
                        map.animateCamera(cameraUpdate);
                    } else {
                        pendingCameraUpdate = cameraUpdate;
                    }
                    break switch_label;
                }
            }
            LatLngBounds.Builder latLngBounds = new LatLngBounds.Builder();
            for (LatLng latLng : latLngs) {
                latLngBounds.include(latLng);
            }
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(latLngBounds.build(), 50);
            if (!cameraUpdatePending) {
                map.moveCamera(cameraUpdate);
            } else {
                pendingCameraUpdate = cameraUpdate;
            }
        }
    }

    /**
     * Needs clusterManager, so a getMapAsync callback must have run first; the manager's renderer
     * and the stored field change under the same lock.
     */
    protected void setClusterRenderer(ClusterRenderer<CI> newClusterRenderer) {

        synchronized (clusterLock) {
            clusterManager.setRenderer(newClusterRenderer);
            clusterRenderer = newClusterRenderer;
        }
    }

    protected enum MarkerType {
        UNMAPPED,
        SINGLE_LOCATABLE,
        CLUSTER_DISPERSED,
        CLUSTER_DISPERSED_WITH_SELECTED,
        CLUSTER_SAME_LATLNG,
        CLUSTER_SAME_LATLNG_WITH_SELECTED
    }

    /**
     * onFinish applies at most one queued update and then clears both the update and the flag.
     * onCancel clears only the flag, so a queued update stays stored until a later CameraCallback
     * finishes.
     */
    private class CameraCallback implements GoogleMap.CancelableCallback {

        public CameraCallback() {
            cameraUpdatePending = true;
        }

        @Override
        public void onFinish() {
            if (pendingCameraUpdate == null) {
                cameraUpdatePending = false;
                return;
            }
            if (animateCamera) {
                map.animateCamera(pendingCameraUpdate);
            } else {
                map.moveCamera(pendingCameraUpdate);
            }
            pendingCameraUpdate = null;
            cameraUpdatePending = false;
        }

        @Override
        public void onCancel() {
            cameraUpdatePending = false;
        }
    }

    /**
     * Carries the target LatLng under "latlng" and a destination string under "destination"; only
     * the LatLng has a getter here.
     */
    public static class Navigate extends FAINTENT {

        public Navigate() {}

        public Navigate(LatLng latLng, String destination) {
            putExtra("latlng", latLng);
            putExtra("destination", destination);
        }

        public LatLng getLatLng() {
            return this.<LatLng> getParcelableExtra("latlng");
        }
    }

    public class LocationsInfo { }
}
