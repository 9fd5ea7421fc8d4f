/*
 * Declares a Binder-style IInterface for driving a map remotely. It covers camera moves and
 * animations, padding, map type, traffic and building layers, markers, projection and UI settings,
 * and registration of click, drag and camera listeners. Every call declares RemoteException, so
 * callers must handle failures across the process boundary. Listener and callback parameters are
 * marked nullable.
 */
package unnamed;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.MarkerOptions;

import javax.annotation.Nullable;

public interface IGoogleMapDelegate extends IInterface {
    void animateCameraWithCallback(e31 delegate, @Nullable be4 callback) throws RemoteException;

    void setPadding(int left, int top, int right, int bottom) throws RemoteException;

    void setMapType(int mapType) throws RemoteException;

    void setTrafficEnabled(boolean trafficEnabled) throws RemoteException;

    void setOnMarkerClickListener(@Nullable f94 listener) throws RemoteException;

    void setOnCameraIdleListener(@Nullable z84 listener) throws RemoteException;

    void setOnCameraChangeListener(@Nullable za4 listener) throws RemoteException;

    r74 addMarker(MarkerOptions options) throws RemoteException;

    o31 getProjection() throws RemoteException;

    void setOnMarkerDragListener(@Nullable y94 listener) throws RemoteException;

    void setOnMapClickListener(@Nullable dh4 listener) throws RemoteException;

    void setOnInfoWindowClickListener(@Nullable tl4 listener) throws RemoteException;

    f31 getUiSettings() throws RemoteException;

    void setBuildingsEnabled(boolean buildingEnabled) throws RemoteException;

    void moveCamera(e31 delegate) throws RemoteException;

    void setOnPolylineClickListener(@Nullable on4 listener) throws RemoteException;

    void animateCamera(e31 delegate) throws RemoteException;

    /**
     * Takes an animation duration in milliseconds together with the camera update and the optional
     * callback.
     */
    void animateCameraWithPadding(e31 delegate, int durationMs, @Nullable be4 callback) throws RemoteException;

    CameraPosition getCameraPosition() throws RemoteException;

    void clear() throws RemoteException;
}
