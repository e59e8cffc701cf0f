// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor (Google Maps SDK, not served):
// a marker image, kept as a bitmap, a drawable resource or the hue of the default pin.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    final Bitmap bitmap;
    final int resourceId;
    final float hue;

    BitmapDescriptor(Bitmap bitmap, int resourceId, float hue) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
        this.hue = hue;
    }
}
