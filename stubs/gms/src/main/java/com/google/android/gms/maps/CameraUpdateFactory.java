package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Stand-in for Google Play services' maps: makes camera changes (Web Mercator, 256 px tiles).
 */
public final class CameraUpdateFactory {
    /**
     * Unlike the library's factory, these updates can be made without the maps system being
     * initialized first.
     */
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int width, int height) {
                return position;
            }
        };
    }

    public static CameraUpdate newLatLng(final LatLng target) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int width, int height) {
                return new CameraPosition.Builder(current).target(target).build();
            }
        };
    }

    public static CameraUpdate newLatLngZoom(final LatLng target, final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int width, int height) {
                return new CameraPosition.Builder(current).target(target).zoom(zoom).build();
            }
        };
    }

    public static CameraUpdate zoomIn() {
        return zoomBy(1);
    }

    public static CameraUpdate zoomOut() {
        return zoomBy(-1);
    }

    public static CameraUpdate zoomBy(final float amount) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int width, int height) {
                return new CameraPosition.Builder(current).zoom(Math.max(GoogleMap.MIN_ZOOM, Math.min(GoogleMap.MAX_ZOOM, current.zoom + amount))).build();
            }
        };
    }

    /** The largest zoom at which the bounds fit in the map less the padding on each side. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int width, int height) {
                double w = Math.max(1, width - 2 * padding), h = Math.max(1, height - 2 * padding);
                double dx = (bounds.northeast.longitude - bounds.southwest.longitude) / 360.0 * 256;
                double dy = Math.abs(mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude)) * 256;
                // Bounds that cross the 180° meridian give a negative width here, which counts as
                // no width, whereas the library measures the span across the meridian.
                double zoom = Math.min(dx > 0 ? log2(w / dx) : GoogleMap.MAX_ZOOM, dy > 0 ? log2(h / dy) : GoogleMap.MAX_ZOOM);
                return new CameraPosition.Builder(current).target(bounds.getCenter())
                        .zoom((float) Math.max(GoogleMap.MIN_ZOOM, Math.min(GoogleMap.MAX_ZOOM, zoom))).build();
            }
        };
    }

    static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
