package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * Stand-in for Google Play services' maps: a change of the camera, worked out against the map's
 * current camera and size.
 */
public abstract class CameraUpdate {
    abstract CameraPosition apply(CameraPosition current, int width, int height);
}
