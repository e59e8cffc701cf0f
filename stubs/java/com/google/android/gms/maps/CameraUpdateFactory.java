// Stand-in for com.google.android.gms.maps.CameraUpdateFactory (Google Maps SDK, not served).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    /**
     * A fixed cap, whereas the Maps SDK's maximum zoom depends on the map type and the place
     * shown.
     */
    static final float MAX_ZOOM = 21;

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(final LatLng latLng) {
        return new CameraUpdate((camera, w, h, density) -> new CameraPosition(latLng, camera.zoom));
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate((camera, w, h, density) -> new CameraPosition(latLng, clamp(zoom)));
    }

    public static CameraUpdate zoomTo(final float zoom) {
        return new CameraUpdate((camera, w, h, density) -> new CameraPosition(camera.target, clamp(zoom)));
    }

    /** Fits the bounds into the map view, less the padding on each side. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        // Uses the view's current size, or the screen's size before layout, whereas the Maps SDK
        // throws IllegalStateException when this update is applied to a map not yet laid out.
        return new CameraUpdate((camera, w, h, density) -> fit(bounds, w, h, padding, density));
    }

    /** Fits the bounds into a box of the given size, less the padding on each side. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width,
            final int height, final int padding) {
        return new CameraUpdate((camera, w, h, density) -> fit(bounds, width, height, padding, density));
    }

    private static CameraPosition fit(LatLngBounds bounds, int width, int height, int padding, float density) {
        double west = Projection.x(bounds.southwest.longitude);
        double east = Projection.x(bounds.northeast.longitude);
        if (east < west) {
            east += 1;
        }
        double north = Projection.y(bounds.northeast.latitude);
        double south = Projection.y(bounds.southwest.latitude);
        double scale = Math.min(Math.max(1, width - 2 * padding) / (east - west),
                Math.max(1, height - 2 * padding) / (south - north));
        float zoom = clamp((float) (Math.log(scale / Projection.worldSize(0, density)) / Math.log(2)));
        return new CameraPosition(Projection.latLng((west + east) / 2, (north + south) / 2), zoom);
    }

    private static float clamp(float zoom) {
        return Math.max(0, Math.min(MAX_ZOOM, zoom));
    }
}
