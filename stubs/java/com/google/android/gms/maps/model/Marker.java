// Stand-in for com.google.android.gms.maps.model.Marker (Google Maps SDK, not served): a marker
// that the stand-in GoogleMap keeps until it is removed.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final List<Marker> mMarkers;
    private LatLng mPosition;
    private BitmapDescriptor mIcon;
    private final String mTitle;
    private String mSnippet;
    private final boolean mDraggable;
    private boolean mInfoWindowShown;
    private final Runnable mOnChange;

    /** Built by GoogleMap.addMarker, which passes the list of markers on the map. */
    public Marker(MarkerOptions options, List<Marker> markers) {
        this(options, markers, null);
    }

    /** As above; onChange runs whenever the marker changes, so the map can show it again. */
    public Marker(MarkerOptions options, List<Marker> markers, Runnable onChange) {
        mMarkers = markers;
        mOnChange = onChange;
        mPosition = options.position;
        mIcon = options.icon;
        mTitle = options.title;
        mSnippet = options.snippet;
        mDraggable = options.draggable;
        markers.add(this);
        changed();
    }

    private void changed() {
        if (mOnChange != null) mOnChange.run();
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
        changed();
    }

    public void setIcon(BitmapDescriptor icon) {
        mIcon = icon;
        changed();
    }

    public BitmapDescriptor getIcon() {
        return mIcon;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSnippet() {
        return mSnippet;
    }

    public void setSnippet(String snippet) {
        mSnippet = snippet;
        changed();
    }

    public boolean isDraggable() {
        return mDraggable;
    }

    public void showInfoWindow() {
        // Only one info window is open on a map at a time.
        for (Marker marker : mMarkers) {
            marker.mInfoWindowShown = false;
        }
        mInfoWindowShown = true;
        changed();
    }

    public void hideInfoWindow() {
        mInfoWindowShown = false;
        changed();
    }

    public boolean isInfoWindowShown() {
        return mInfoWindowShown;
    }

    public void remove() {
        mMarkers.remove(this);
        mInfoWindowShown = false;
        changed();
    }
}
