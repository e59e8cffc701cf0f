/*
 * Map screen where the user places one new custom spot and saves it. It gets the existing spot
 * list at creation. onActivityCreated reuses or adds the child map and requests it; onMapReady
 * sets listeners, adds a fixed marker for each existing spot, handles the location permission and
 * connects a location client. Once connected, the map-loaded callback centres the camera on the
 * last known location. A long press or the drop-pin button places a single draggable marker, and
 * saving asks for a name, closes the screen, posts the spot and stores the returned id in Realm.
 */
package com.prirevia.wisuki.fragments;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.prirevia.wisuki.R;
import com.prirevia.wisuki.adapter_items.CustomSpot;
import com.prirevia.wisuki.apis.ForecastApi;
import com.prirevia.wisuki.community.activities.PermissionsActivity;
import com.prirevia.wisuki.community.util.PermissionsChecker;
import com.prirevia.wisuki.helpers.DialogsHelper;
import com.prirevia.wisuki.interfaces.OnApiRequestDone;
import com.prirevia.wisuki.singletons.RealmUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import io.realm.Realm;

import java.text.DecimalFormat;
import java.util.List;

public class CustomSpotsMap extends Fragment implements OnMapReadyCallback, GoogleMap.OnMapLoadedCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Request code for the permission screen; onActivityResult acts only on this code.
     */
    private static final int REQUEST_CODE = 120;
    private static final String[] MAP_PERMISSIONS = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    private final String TAG = "CustomSpotsMap";
    /**
     * Child map fragment, found in the layout under R.id.map or added there by onActivityCreated.
     */
    private SupportMapFragment mMap;
    private GoogleMap mGoogleMap;
    /**
     * The single pending new spot: a new placement removes the old one, and a non-null value shows
     * the save action.
     */
    private Marker mAddingMarker;
    /**
     * Must be set before the map is ready, since onMapReady iterates it and addCustomMarker and
     * saving use its size.
     */
    private List<CustomSpot> mCustomSpots;
    /**
     * Built in onMapReady when absent, replaced after a permission grant, and disconnected in
     * onStop.
     */
    private GoogleApiClient mGoogleApiClient;
    private PermissionsChecker checker;

    /**
     * Keeps the given list reference on the new instance through the setter.
     */
    public static CustomSpotsMap newInstance(List<CustomSpot> customSpots) {
        CustomSpotsMap customSpotsMap = new CustomSpotsMap();
        customSpotsMap.setCustomSpots(customSpots);
        return customSpotsMap;
    }

    @Override
    public void onMapLoaded() {
        Log.d(TAG, "onMapLoaded: ");
        // Null when no location is known or permission is missing. The camera then stays where it is.
        Location location = checker.lacksPermissions(MAP_PERMISSIONS) ? null : LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        if(location != null){
            mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 6));
        }
    }

    public void setCustomSpots(List<CustomSpot> customSpots){
        mCustomSpots = customSpots;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        MarkerOptions markerOptions;
        String lat;
        String lon;
        LatLng latLng;
        Log.d(TAG, "onMapReady: ");
        mGoogleMap = googleMap;
        // A long press anywhere on the map places the pending marker there.
        mGoogleMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(LatLng latLng) {
                addCustomMarker(latLng);
            }
        });
        mGoogleMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
            @Override
            public void onMarkerDragStart(Marker marker) {

            }

            @Override
            public void onMarkerDrag(Marker marker) {
                // Updates the snippet while dragging so it shows the live position. The "##.##"
                // format keeps at most two decimals, so 43.4567 shows as 43.46 and 43.0 as 43.
                marker.setSnippet(new DecimalFormat("##.##").format(marker.getPosition().latitude) + ", " + new DecimalFormat("##.##").format(marker.getPosition().longitude));
                marker.showInfoWindow();
            }

            @Override
            public void onMarkerDragEnd(Marker marker) {
                marker.setSnippet(new DecimalFormat("##.##").format(marker.getPosition().latitude) + ", " + new DecimalFormat("##.##").format(marker.getPosition().longitude));
                marker.showInfoWindow();
            }
        });
        Log.d(TAG, "onMapReady: init fro custom spots");
        // Existing spots get default-colour markers that cannot be dragged, titled with the spot
        // name.
        for(CustomSpot spot : mCustomSpots){
            lat = new DecimalFormat("##.##").format(spot.getLatitude());
            lon = new DecimalFormat("##.##").format(spot.getLongitude());
            latLng = new LatLng(spot.getLatitude(), spot.getLongitude());
            markerOptions = new MarkerOptions()
                    .position(latLng)
                    .title(spot.getName())
                    .snippet(lat + ", " + lon)
                    .draggable(false);
            mGoogleMap.addMarker(markerOptions);
        }
        Log.d(TAG, "onMapReady: end for custom spots");
        // With permission the location dot is turned on now. Without it the permission screen is
        // opened, and onActivityResult handles a grant.
        if(!checker.lacksPermissions(MAP_PERMISSIONS)){
            mGoogleMap.setMyLocationEnabled(true);
        }else{
            PermissionsActivity.startActivityForResult(getActivity(), REQUEST_CODE, MAP_PERMISSIONS);

        }
        // Only the first map-ready call builds the client; its onConnected then registers the
        // map-loaded callback.
        if(mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
            mGoogleApiClient.connect();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume: ");
        // Turns the location dot on again when coming back with permission; the map is null until
        // onMapReady has run.
        if (mGoogleMap != null) {
            if(!checker.lacksPermissions(MAP_PERMISSIONS)){
                mGoogleMap.setMyLocationEnabled(true);
            }
        }
    }

    //ANIMACIONES
    private void animateMarkerIn(final Marker marker) {
        // Drops the marker from the top edge of the screen down to its position.
        final LatLng markerLatLng = marker.getPosition();
        // The handler belongs to the calling thread, so every animation frame runs there, where
        // the marker was created.
        final Handler handler = new Handler();

        final long start = SystemClock.uptimeMillis();

        Projection proj = mGoogleMap.getProjection();
        Point startPoint = proj.toScreenLocation(markerLatLng);
        // Keeps the marker's screen x but moves y to the top edge, then converts back to get the
        // start coordinates.
        startPoint.y = 0;
        final LatLng startLatLng = proj.fromScreenLocation(startPoint);
        final long duration = 200;

        final Interpolator interpolator = new LinearInterpolator();

        handler.post(new Runnable() {
            @Override
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - start;
                // Linear progress over 200 ms: after 100 ms t is 0.5 and the marker sits halfway.
                // The last frame can pass 1, such as 1.025 at 205 ms, which the snap below
                // corrects.
                float t = interpolator.getInterpolation((float) elapsed / duration);
                double lng = t * markerLatLng.longitude + (1 - t) * startLatLng.longitude;
                double lat = t * markerLatLng.latitude + (1 - t) * startLatLng.latitude;
                marker.setPosition(new LatLng(lat, lng));

                if (t < 1.0) {
                    // Post again 10ms later.
                    handler.postDelayed(this, 10);
                } else {
                    // Snap the marker to its final position and show its info window shortly after.
                    marker.setPosition(markerLatLng);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            marker.showInfoWindow();
                        }
                    }, 300);
                }
            }
        });
    }

    private void addCustomMarker(LatLng latLng) {
        String lon;
        String lat;
        // Removing the old pending marker keeps at most one unsaved spot on the map.
        if(mAddingMarker != null){
            mAddingMarker.remove();
        }
        lat = new DecimalFormat("##.##").format(latLng.latitude);
        lon = new DecimalFormat("##.##").format(latLng.longitude);
        MarkerOptions markerOptions = new MarkerOptions()
                .position(latLng)
                .title("Spot " + (mCustomSpots.size() + 1))
                .snippet(lat + ", " + lon)
                .icon(BitmapDescriptorFactory
                        .defaultMarker(BitmapDescriptorFactory.HUE_AZURE))
                .draggable(true);
        mAddingMarker = mGoogleMap.addMarker(markerOptions);
        animateMarkerIn(mAddingMarker);
        // Rebuilds the menu so onPrepareOptionsMenu can show the save action now that a marker
        // exists.
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "onActivityCreated: ");
        FragmentManager fragmentManager = getChildFragmentManager();
        // Reuses a child map kept from an earlier instance; only when none exists is a new one
        // added. getMapAsync leads to onMapReady.
        mMap = (SupportMapFragment) fragmentManager.findFragmentById(R.id.map);
        if(mMap == null){
            mMap = SupportMapFragment.newInstance();
            fragmentManager.beginTransaction().replace(R.id.map, mMap).commit();
        }
        mMap.getMapAsync(this);
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView: ");
        View view = inflater.inflate(R.layout.fragment_custom_spots_map, null, false);
        ButterKnife.bind(this, view);
        setHasOptionsMenu(true);
        // Created here because onCreateView runs before onActivityCreated, and so before
        // onMapReady and onResume read it.
        checker = new PermissionsChecker(getActivity());
        return view;
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        Log.d(TAG, "onConnected: ");
        // onMapLoaded reads the last location through the client, so it is asked for once that client
        // (the one built last, after a permission result) is connected.
        if (mGoogleApiClient.isConnected()) {
            mGoogleMap.setOnMapLoadedCallback(this);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * Places the marker at the camera's centre; it does nothing before the map is ready.
     */
    @OnClick(R.id.dropPinTV)
    public void dropPin() {
        if(mGoogleMap != null){
            addCustomMarker(mGoogleMap.getCameraPosition().target);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.action_save_custom_spot);
        // The save action shows only while a pending marker exists.
        item.setVisible(mAddingMarker != null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_save_custom_spot: {
                DialogsHelper.showConfirmCustomSpotDialog(getContext(), spotName -> {
                    // The new spot takes the pending marker's position, the entered name and order
                    // size + 1, which puts it after the existing spots.
                    final CustomSpot customSpot = new CustomSpot(mAddingMarker, spotName, mCustomSpots.size() + 1);
                    final Context appContext = getContext().getApplicationContext();
                    // The screen is closed before the server replies, so the callbacks must not
                    // rely on this fragment.
                    getParentFragmentManager().popBackStack();
                    ForecastApi.addCustomSpot(getContext(), customSpot, new OnApiRequestDone<Integer>() {
                        @Override
                        public void onSuccess(Integer result) {
                            // The fragment may already be detached when the reply arrives, so the
                            // application context taken before closing is used.
                            Realm realm = RealmUtils.buildDatabase(appContext);
                            realm.beginTransaction();
                            // The id returned by the server becomes the stored spot's id before it
                            // is written. The list screen's Realm listener, if still registered,
                            // sees the count grow and redraws.
                            customSpot.setId(result);
                            realm.copyToRealmOrUpdate(customSpot);
                            realm.commitTransaction();
                            // Closes the Realm instance opened only for this write.
                            realm.close();
                        }

                        @Override
                        public void onError(Exception e) {
                            // The map is closed already, so a toast tells that the spot was not saved.
                            Toast.makeText(appContext, R.string.Network_error, Toast.LENGTH_SHORT).show();
                        }
                    });
                });
                return true;
            }
        }
        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Drops items added by other screens so only this screen's save item is shown.
        menu.clear();
        inflater.inflate(R.menu.menu_custom_spots_map, menu);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode){
            case REQUEST_CODE:{
                // Only a grant acts. It turns on the location dot and builds a new client, whose
                // onConnected registers the map-loaded callback.
                if (resultCode == PermissionsActivity.PERMISSIONS_GRANTED) {
                    mGoogleMap.setMyLocationEnabled(true);
                    mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                            .addConnectionCallbacks(this)
                            .addOnConnectionFailedListener(this)
                            .addApi(LocationServices.API)
                            .build();
                    mGoogleApiClient.connect();
                }break;
            }
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    @Override
    public void onStop() {
        // The client may still be null if the map never became ready.
        if(mGoogleApiClient != null){
            mGoogleApiClient.disconnect();
        }
        super.onStop();
    }
}
