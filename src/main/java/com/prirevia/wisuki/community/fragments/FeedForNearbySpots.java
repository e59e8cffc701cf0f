/*
 * Loads a post feed for spots near the device, using one location fix and a radius taken from the
 * nearby wind filter preference. When a location is stored, each getFeed call queries the nearby
 * feed with it. Without one, getFeed starts location tracking, and the first fix, cached or live,
 * is stored and triggers getFeed(0), after which updates are removed. Location permission is
 * requested through PermissionsActivity on create and whenever the page resumes while visible, and
 * a granted result starts tracking. A refresh clears the stored fix so the next load asks for a
 * new one, and pausing removes pending location updates.
 */
package com.prirevia.wisuki.community.fragments;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.prirevia.wisuki.R;
import com.prirevia.wisuki.activities.MainActivity;
import com.prirevia.wisuki.community.activities.PermissionsActivity;
import com.prirevia.wisuki.community.api.CommunityApi;
import com.prirevia.wisuki.community.models.Post;
import com.prirevia.wisuki.community.util.PermissionsChecker;
import com.prirevia.wisuki.helpers.AppPreferences;
import com.prirevia.wisuki.interfaces.CommunityRequestDone;

import java.util.ArrayList;

public class FeedForNearbySpots extends PostFeed {

    /**
     * Set only when tracking starts and null until then, which stopTrackingPosition checks before
     * removing updates.
     */
    private LocationManager mlocManager;
    private static final String[] GPS_PERMISSIONS = new String[] {
            Manifest.permission.ACCESS_FINE_LOCATION
    };
    private PermissionsChecker checker;
    /**
     * Identifies this permission request so onActivityResult can tell its result apart from
     * others.
     */
    private static final int REQUEST_CODE = 1546;
    private LocationListener mlocListener;
    /**
     * Radius in kilometres as text, read once in onCreate, so a later change to the preference
     * only applies after the fragment is created again.
     */
    private String mRadius;
    /**
     * The fix used for queries; null makes the next getFeed start tracking instead of calling the
     * API.
     */
    private Location mLocation;

    @Override
    public void onResumeFromBackStack() {
        super.onResumeFromBackStack();
        onResume();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the visible page sets the subtitle and asks for permission, so hidden pages don't
        // launch the permission screen.
        if(getUserVisibleHint()) {
            ((MainActivity) getActivity()).setSubtitle(this.getString(R.string.Nearby), false);
            if(checker.lacksPermissions(GPS_PERMISSIONS))
                PermissionsActivity.startActivityForResult(getActivity(), REQUEST_CODE, GPS_PERMISSIONS);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRadius = String.valueOf(AppPreferences.getInstance(getActivity()).getWindFilter(AppPreferences.WindFilterType.NEARBY).getRadiusInKm());
        checker = new PermissionsChecker(getActivity());
        if(checker.lacksPermissions(GPS_PERMISSIONS))
            PermissionsActivity.startActivityForResult(getActivity(), REQUEST_CODE, GPS_PERMISSIONS);
    }

    @Override
    public String getSubtitle() {
        return getString(R.string.Nearby);
    }

    @Override
    protected void getFeed(final int page) {
        // With no location, tracking starts instead, and the first fix, cached or live, calls
        // getFeed(0) again.
        if (mLocation != null) {
            if (page == 0) {
                startLoading();
                hideAllEmptyStates();
            }

            CommunityApi.getNearbyFeed(getCommunity(), mLocation, mRadius, mUser, page, new CommunityRequestDone<ArrayList<Post>>() {
                @Override
                public void onSuccess(ArrayList<Post> result) {
                    // Empty pages add nothing, and only an empty first page shows the no-spots
                    // state, so an empty later page just ends paging.
                    if (result.size() > 0)
                        addItems(result);
                    if(page == 0 && result.size() == 0)
                        showNoSpotsEmptyState();
                    finishLoading();
                }

                @Override
                public void onError(ErrorCode code) {
                    finishLoading();
                    showEmptyStateBasedOnError(code);
                    // A refresh clears the fix and tracks the location again; restarting tracking
                    // here would ask again at once with the cached fix, failing in a loop.
                    if(checker.lacksPermissions(GPS_PERMISSIONS)){
                        // If permission is gone by the time the request fails, the no-spots state
                        // is shown after the error state.
                        showNoSpotsEmptyState();
                    }
                }
            });
        } else {
            // Without permission nothing is tracked; a grant through PermissionsActivity reaches
            // onActivityResult, which starts tracking.
            if (!checker.lacksPermissions(GPS_PERMISSIONS))
                startTrackingLocation();
            else
                showNoSpotsEmptyState();
        }
    }

    @Override
    public void onRefresh() {
        // Clearing the fix before the base refresh sends its reload through the tracking branch of
        // getFeed.
        mLocation = null;
        super.onRefresh();
    }

    @Override
    public void delegateAddNewPost(Post newPost) {}

    @Override
    public void onPause() {
        super.onPause();
        stopTrackingPosition();
    }

    /**
     * Does nothing when permission is not granted or tracking has never started.
     */
    private void stopTrackingPosition() {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (mlocManager != null)
                mlocManager.removeUpdates(mlocListener);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // result code 1 means the permissions were granted
        if (requestCode == REQUEST_CODE && resultCode == PermissionsActivity.PERMISSIONS_GRANTED)
            startTrackingLocation();
    }

    private void startTrackingLocation() {
        // Skipped while detached, since the location service is taken from the activity.
        if(getActivity() != null && isAdded()) {
            // The previous listener is unregistered first, so each restart leaves one listener
            // registered instead of stacking them.
            if (mlocListener != null) {
                stopTrackingPosition();
            }
            mlocManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

            mlocListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location loc) {
                    mLocation = loc;
                    getFeed(0);
                    stopTrackingPosition();
                }

                @Override
                public void onProviderDisabled(String provider) {

                }

                @Override
                public void onProviderEnabled(String provider) {

                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {

                }
            };
            // Live GPS updates are registered before the cached fixes are read, so a fix arriving
            // later still loads the feed.
            mlocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mlocListener);
            Location cached = mlocManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            // Fallback order: cached GPS fix, then cached network fix, then live network updates
            // alongside the live GPS updates.
            if (cached == null) {
                cached = mlocManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (cached == null) {
                    try {
                        mlocManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, mlocListener);
                    } catch (IllegalArgumentException ignored) {
                    }
                } else {
                    mLocation = cached;
                    getFeed(0);
                    // Once a fix is used, updates are removed. Later fixes no longer change
                    // mLocation until tracking restarts.
                    stopTrackingPosition();
                }
            } else {
                mLocation = cached;
                getFeed(0);
                stopTrackingPosition();
            }
        }
    }
}
