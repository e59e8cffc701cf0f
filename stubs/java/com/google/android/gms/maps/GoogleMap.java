// Stand-in for com.google.android.gms.maps.GoogleMap (Google Maps SDK, not served), a plain stand-in
// for the map renderer. It draws nothing but keeps the camera, map type, markers and listeners,
// and answers touches on its view: a tap on a marker clicks it, a long press drags a draggable
// marker or long-clicks the map, a drag pans the camera. Camera changes and camera callbacks are
// reported on the main looper. The markers show as views over the map (an icon named by its title,
// and an open info window named by its snippet, which a tap clicks); touches on an icon go to the map.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<Marker> mMarkers = new ArrayList<>();
    private final UiSettings mUiSettings = new UiSettings();
    private final GestureDetector mGestures;
    private final float mDensity;
    private View mView;
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 0);
    private int mMapType = MAP_TYPE_NORMAL;
    private boolean mMyLocationEnabled;
    private OnMarkerClickListener mMarkerClickListener;
    private OnCameraChangeListener mCameraChangeListener;
    private OnMapLongClickListener mMapLongClickListener;
    private OnMarkerDragListener mMarkerDragListener;
    private OnInfoWindowClickListener mInfoWindowClickListener;
    private boolean mShowPosted;
    private Marker mDraggedMarker;
    private CameraPosition mCameraBeforeScroll;

    GoogleMap(Context context) {
        mDensity = context.getResources().getDisplayMetrics().density;
        // Handles taps, long presses and one-finger drags only, whereas the Maps SDK also zooms on
        // pinch and double tap and rotates and tilts on other gestures.
        mGestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                tap(e);
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                longPress(e);
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (!mUiSettings.scrollGesturesEnabled) {
                    return false;
                }
                if (mCameraBeforeScroll == null) {
                    mCameraBeforeScroll = mCamera;
                }
                Point center = new Point(Math.round(width() / 2f + dx), Math.round(height() / 2f + dy));
                mCamera = new CameraPosition(getProjection().fromScreenLocation(center), mCamera.zoom);
                changed();
                return true;
            }
        });
    }

    /** The view the map fills; its size frames the projection. */
    void setView(View view) {
        mView = view;
        view.setOnTouchListener((v, event) -> onTouch(event));
        view.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            if (r - l != or - ol || b - t != ob - ot) changed();
        });
        changed();
    }

    /** Shows the markers again once the current work is done. */
    private void changed() {
        if (mShowPosted || !(mView instanceof ViewGroup)) return;
        mShowPosted = true;
        mHandler.post(this::showMarkers);
    }

    private void showMarkers() {
        mShowPosted = false;
        ViewGroup layer = (ViewGroup) mView;
        layer.removeAllViews();
        Projection projection = getProjection();
        TextView window = null;
        for (final Marker marker : new ArrayList<>(mMarkers)) {
            Point p = projection.toScreenLocation(marker.getPosition());
            ImageView icon = new ImageView(layer.getContext()) {
                @Override
                public boolean onTouchEvent(MotionEvent event) {
                    return false;
                }
            };
            icon.setImageDrawable((marker.getIcon() != null ? marker.getIcon()
                    : BitmapDescriptorFactory.defaultMarker(0)).toDrawable(layer.getContext()));
            icon.setContentDescription(marker.getTitle());
            icon.setOnClickListener(v -> tap(marker));
            int w = icon.getDrawable().getIntrinsicWidth(), h = icon.getDrawable().getIntrinsicHeight();
            layer.addView(icon, at(p.x - w / 2, p.y - h, w, h));
            if (marker.isInfoWindowShown()) {
                window = new TextView(layer.getContext());
                window.setText(marker.getSnippet() == null ? marker.getTitle() : marker.getTitle() + "\n" + marker.getSnippet());
                window.setContentDescription(marker.getSnippet());
                window.setBackgroundColor(0xFFFFFFFF);
                window.setTextColor(0xFF202020);
                int pad = Math.round(6 * mDensity);
                window.setPadding(pad, pad, pad, pad);
                window.setOnClickListener(v -> {
                    if (mInfoWindowClickListener != null) mInfoWindowClickListener.onInfoWindowClick(marker);
                });
                window.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                window.setLayoutParams(at(p.x - window.getMeasuredWidth() / 2, p.y - h - window.getMeasuredHeight(),
                        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            }
        }
        // The open info window stays above every marker.
        if (window != null) layer.addView(window);
    }

    private static FrameLayout.LayoutParams at(int x, int y, int w, int h) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, h);
        params.leftMargin = x;
        params.topMargin = y;
        return params;
    }

    public void setMapType(int type) {
        mMapType = type;
    }

    public int getMapType() {
        return mMapType;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // Only stores the flag: no location dot or button appears and no permission is checked,
        // whereas the Maps SDK draws the device location and throws SecurityException without a
        // location permission.
        mMyLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return mMyLocationEnabled;
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    public Projection getProjection() {
        return new Projection(mCamera, width(), height(), mDensity);
    }

    public void moveCamera(CameraUpdate update) {
        move(update, null);
    }

    public void animateCamera(CameraUpdate update) {
        move(update, null);
    }

    /**
     * Applies the update at once with no animation and ignores any duration; the callback always
     * gets onFinish on the next main-looper turn, whereas the Maps SDK animates over time and
     * calls onCancel when a gesture or another camera move interrupts it.
     */
    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        move(update, callback);
    }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        move(update, callback);
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker(options, mMarkers, this::changed);
    }

    public void clear() {
        for (Marker marker : new ArrayList<>(mMarkers)) {
            marker.remove();
        }
    }

    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        if (callback != null) {
            // Reports loaded on the next main-looper turn whatever the map's state, whereas the
            // Maps SDK waits until the map has finished rendering.
            mHandler.post(callback::onMapLoaded);
        }
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        mInfoWindowClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mCameraChangeListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mMapLongClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        mMarkerDragListener = listener;
    }

    private void move(CameraUpdate update, final CancelableCallback callback) {
        CameraPosition previous = mCamera;
        mCamera = update.move.apply(mCamera, width(), height(), mDensity);
        final boolean changed = !mCamera.equals(previous);
        final CameraPosition position = mCamera;
        changed();
        mHandler.post(() -> {
            if (changed && mCameraChangeListener != null) {
                mCameraChangeListener.onCameraChange(position);
            }
            if (callback != null) {
                callback.onFinish();
            }
        });
    }

    /** The view's size, or the screen's before the view is laid out. */
    private int width() {
        return mView.getWidth() > 0 ? mView.getWidth() : mView.getResources().getDisplayMetrics().widthPixels;
    }

    private int height() {
        return mView.getHeight() > 0 ? mView.getHeight() : mView.getResources().getDisplayMetrics().heightPixels;
    }

    private boolean onTouch(MotionEvent event) {
        int action = event.getActionMasked();
        if (mDraggedMarker != null) {
            Marker marker = mDraggedMarker;
            marker.setPosition(getProjection().fromScreenLocation(new Point((int) event.getX(), (int) event.getY())));
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                mDraggedMarker = null;
                if (mMarkerDragListener != null) {
                    mMarkerDragListener.onMarkerDragEnd(marker);
                }
            } else if (mMarkerDragListener != null) {
                mMarkerDragListener.onMarkerDrag(marker);
            }
            return true;
        }
        mGestures.onTouchEvent(event);
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && mCameraBeforeScroll != null) {
            final CameraPosition position = mCamera;
            final boolean changed = !position.equals(mCameraBeforeScroll);
            mCameraBeforeScroll = null;
            if (changed && mCameraChangeListener != null) {
                mHandler.post(() -> mCameraChangeListener.onCameraChange(position));
            }
        }
        return true;
    }

    /** The topmost marker whose pin (48 dp tall, 48 dp wide, standing on its point) holds the touch. */
    private Marker markerAt(MotionEvent e) {
        Projection projection = getProjection();
        // Hit-tests a fixed 48 dp box standing on the marker's point, whereas the Maps SDK
        // hit-tests the marker's own icon, placed by its anchor.
        float half = 24 * mDensity;
        for (int i = mMarkers.size() - 1; i >= 0; i--) {
            Point p = projection.toScreenLocation(mMarkers.get(i).getPosition());
            if (Math.abs(e.getX() - p.x) <= half && e.getY() <= p.y + 1 && e.getY() >= p.y - 2 * half) {
                return mMarkers.get(i);
            }
        }
        return null;
    }

    private void tap(MotionEvent e) {
        tap(markerAt(e));
    }

    private void tap(Marker marker) {
        if (marker == null) {
            for (Marker m : mMarkers) {
                m.hideInfoWindow();
            }
        } else if (mMarkerClickListener == null || !mMarkerClickListener.onMarkerClick(marker)) {
            // The default for an unconsumed click: open the info window and centre the marker.
            marker.showInfoWindow();
            animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
        }
    }

    private void longPress(MotionEvent e) {
        Marker marker = markerAt(e);
        if (marker != null && marker.isDraggable()) {
            mDraggedMarker = marker;
            if (mMarkerDragListener != null) {
                mMarkerDragListener.onMarkerDragStart(marker);
            }
        } else if (mMapLongClickListener != null) {
            mMapLongClickListener.onMapLongClick(
                    getProjection().fromScreenLocation(new Point((int) e.getX(), (int) e.getY())));
        }
    }
}
