// Stand-in for com.google.android.gms.maps.Projection (Google Maps SDK, not served): converts
// between screen pixels and LatLng for one camera position, with the Web Mercator projection of
// 256 dp tiles (the world is 256 dp * 2^zoom wide).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    private static final double MAX_LATITUDE = 85.05112878;

    private final double mWorldSize;
    private final double mCenterX;
    private final double mCenterY;
    private final int mWidth;
    private final int mHeight;

    Projection(CameraPosition camera, int width, int height, float density) {
        mWorldSize = worldSize(camera.zoom, density);
        mCenterX = x(camera.target.longitude) * mWorldSize;
        mCenterY = y(camera.target.latitude) * mWorldSize;
        mWidth = width;
        mHeight = height;
    }

    static double worldSize(float zoom, float density) {
        return 256 * density * Math.pow(2, zoom);
    }

    /** Longitude as a fraction of the world width, 0 at -180. */
    static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    /** Latitude as a fraction of the world height, 0 at the top. */
    static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static LatLng latLng(double x, double y) {
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
    }

    public Point toScreenLocation(LatLng location) {
        return new Point((int) Math.round(x(location.longitude) * mWorldSize - mCenterX + mWidth / 2.0),
                (int) Math.round(y(location.latitude) * mWorldSize - mCenterY + mHeight / 2.0));
    }

    public LatLng fromScreenLocation(Point point) {
        return latLng((point.x - mWidth / 2.0 + mCenterX) / mWorldSize,
                Math.max(0, Math.min(1, (point.y - mHeight / 2.0 + mCenterY) / mWorldSize)));
    }

    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(new LatLngBounds(fromScreenLocation(new Point(0, mHeight)),
                fromScreenLocation(new Point(mWidth, 0))));
    }
}
