// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor (Google Maps SDK, not served):
// a marker image, kept as a bitmap, a drawable resource or the hue of the default pin.
package com.google.android.gms.maps.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import androidx.core.content.ContextCompat;

public final class BitmapDescriptor {

    final Bitmap bitmap;
    final int resourceId;
    final float hue;

    BitmapDescriptor(Bitmap bitmap, int resourceId, float hue) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
        this.hue = hue;
    }

    /** The image the stand-in map shows: the bitmap, the resource, or a 24 dp dot of the pin's hue. */
    public Drawable toDrawable(Context context) {
        if (bitmap != null) return new BitmapDrawable(context.getResources(), bitmap);
        if (resourceId != 0) return ContextCompat.getDrawable(context, resourceId);
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(Color.HSVToColor(new float[]{hue, 1, 1}));
        int size = Math.round(24 * context.getResources().getDisplayMetrics().density);
        dot.setSize(size, size);
        return dot;
    }
}
