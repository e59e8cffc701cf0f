// Stand-in for com.google.android.gms.maps.CameraUpdate (Google Maps SDK, not served): a move of
// the camera, worked out against the camera and view size it is applied to.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    interface Move {
        CameraPosition apply(CameraPosition camera, int width, int height, float density);
    }

    final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }
}
