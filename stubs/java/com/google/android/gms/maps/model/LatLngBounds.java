// Stand-in for com.google.android.gms.maps.model.LatLngBounds (Google Maps SDK, not served): the
// smallest latitude/longitude box around the points it includes.
package com.google.android.gms.maps.model;

public final class LatLngBounds {

    public final LatLng southwest;
    public final LatLng northeast;

    /**
     * Unchecked here; the SDK throws if southwest lies north of northeast.
     */
    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    /**
     * Never wraps past 180° longitude, unlike the SDK.
     */
    public LatLngBounds including(LatLng point) {
        return new LatLngBounds(
                new LatLng(Math.min(southwest.latitude, point.latitude), Math.min(southwest.longitude, point.longitude)),
                new LatLng(Math.max(northeast.latitude, point.latitude), Math.max(northeast.longitude, point.longitude)));
    }

    public static final class Builder {

        private LatLngBounds mBounds;

        public Builder include(LatLng point) {
            mBounds = mBounds == null ? new LatLngBounds(point, point) : mBounds.including(point);
            return this;
        }

        public LatLngBounds build() {
            if (mBounds == null) {
                throw new IllegalStateException("no included points");
            }
            return mBounds;
        }
    }
}
