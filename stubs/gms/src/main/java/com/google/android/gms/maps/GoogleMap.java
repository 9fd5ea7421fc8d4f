package com.google.android.gms.maps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Google Play services' map (map rendering is a device service Robolectric lacks).
 * It draws nothing: it holds its markers, camera, type and listeners; camera changes apply at
 * once (then the callback and the idle listener are told); its own position comes from Android's
 * LocationManager. clickMap / clickMarker are what a touch on the map would do.
 */
public final class GoogleMap implements Marker.Owner {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;
    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final Context context;
    private final View view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private int nextMarkerId;
    private int mapType;
    private CameraPosition camera;
    private boolean myLocationEnabled;
    private boolean buildingsEnabled = true;
    private Location myLocation;
    private LocationListener locationListener;
    private OnMapClickListener onMapClickListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnCameraIdleListener onCameraIdleListener;
    private OnCameraMoveStartedListener onCameraMoveStartedListener;
    private OnMyLocationChangeListener onMyLocationChangeListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private InfoWindowAdapter infoWindowAdapter;

    /** A map drawn into the given view (its size is the viewport). */
    public GoogleMap(Context context, View view, GoogleMapOptions options) {
        this.context = context;
        this.view = view;
        mapType = options != null ? options.getMapType() : MAP_TYPE_NORMAL;
        // With no options, zoom controls start off here, whereas the library's map shows them by
        // default.
        uiSettings.setZoomControlsEnabled(options != null && options.getZoomControlsEnabled());
        camera = options != null && options.getCamera() != null ? options.getCamera() : new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, "m" + nextMarkerId++, options);
        markers.add(marker);
        return marker;
    }

    @Override
    public void onRemove(Marker marker) {
        markers.remove(marker);
    }

    /** The markers the map holds, in the order added. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(markers));
    }

    public void clear() {
        markers.clear();
    }

    public void moveCamera(CameraUpdate update) {
        animateCamera(update, 0, null);
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, 0, null);
    }

    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        animateCamera(update, 0, callback);
    }

    /**
     * Applies the change at once and tells the callback and the idle listener before returning,
     * ignoring durationMs, whereas the library animates over time and finishes later.
     */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        if (onCameraMoveStartedListener != null) {
            onCameraMoveStartedListener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
        }
        // A view not yet laid out counts as 1×1 pixels here, whereas the library throws for a
        // bounds update made before layout.
        camera = update.apply(camera, Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1));
        if (callback != null) {
            callback.onFinish();
        }
        if (onCameraIdleListener != null) {
            onCameraIdleListener.onCameraIdle();
        }
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public int getMapType() {
        return mapType;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setBuildingsEnabled(boolean enabled) {
        buildingsEnabled = enabled;
    }

    public boolean isBuildingsEnabled() {
        return buildingsEnabled;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        // Pads the view itself, which camera updates here never read, whereas the library's map
        // padding shifts the camera's centre and the controls.
        view.setPadding(left, top, right, bottom);
    }

    /** Shows the device's position, as Android's LocationManager gives it (needs the location permission). */
    @SuppressLint("MissingPermission")
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationListener != null) {
            manager.removeUpdates(locationListener);
            locationListener = null;
        }
        if (!enabled) {
            return;
        }
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                myLocation = location;
                if (onMyLocationChangeListener != null) {
                    onMyLocationChangeListener.onMyLocationChange(location);
                }
            }
        };
        for (String provider : manager.getProviders(true)) {
            Location last = manager.getLastKnownLocation(provider);
            if (last != null && (myLocation == null || last.getTime() > myLocation.getTime())) {
                myLocation = last;
            }
            // The passive provider repeats the others' positions.
            if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                // Takes positions straight from LocationManager every second, whereas the
                // library's map uses its own fused location source unless another is set.
                manager.requestLocationUpdates(provider, 1000L, 0f, locationListener, Looper.getMainLooper());
            }
        }
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public Location getMyLocation() {
        return myLocation;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        onCameraMoveStartedListener = listener;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        onMyLocationChangeListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    /** The map is loaded as soon as it is shown: the callback runs on the next main-loop turn. */
    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        if (callback != null) {
            handler.post(callback::onMapLoaded);
        }
    }

    /** What a tap on the map at the given position does. */
    public void clickMap(LatLng point) {
        if (onMapClickListener != null) {
            onMapClickListener.onMapClick(point);
        }
    }

    /**
     * What a tap on a marker does: the listener first; unless it consumed the tap, the camera
     * centres on the marker and its info window opens.
     */
    public void clickMarker(Marker marker) {
        if (onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker)) {
            return;
        }
        moveCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
        marker.showInfoWindow();
        if (infoWindowAdapter != null && infoWindowAdapter.getInfoWindow(marker) == null) {
            infoWindowAdapter.getInfoContents(marker);
        }
    }

    /** What a tap on a marker's info window does. */
    public void clickInfoWindow(Marker marker) {
        if (onInfoWindowClickListener != null) {
            onInfoWindowClickListener.onInfoWindowClick(marker);
        }
    }
}
