/*
 * Loads forecast spots around the device location and shows them in the list that TickerFragment
 * provides. When no location is known, getNearbySpots either shows the geolocation empty state, if
 * fine location permission is missing, or starts location tracking. The first fix, or a last-known
 * location, is stored in mLocation, calls getNearbySpots again and stops the updates. The API
 * callback hands the parsed spots to onNewNearbyList, which stores them in SharedMemoryManager and
 * asks for forecast conditions at the seek-bar hour. Permission prompts go through
 * PermissionsActivity, and onPause always unregisters the location listener.
 */
package com.prirevia.wisuki.fragments;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.prirevia.wisuki.R;
import com.prirevia.wisuki.activities.Detailed;
import com.prirevia.wisuki.activities.MainActivity;
import com.prirevia.wisuki.apis.ForecastApi;
import com.prirevia.wisuki.community.activities.PermissionsActivity;
import com.prirevia.wisuki.community.util.PermissionsChecker;
import com.prirevia.wisuki.helpers.AppPreferences;
import com.prirevia.wisuki.helpers.Session;
import com.prirevia.wisuki.helpers.SharedMemoryManager;
import com.prirevia.wisuki.interfaces.OnNewApiRequest;
import com.prirevia.wisuki.objects.User;
import com.prirevia.wisuki.parsers.SpotListParser;
import com.prirevia.wisuki.shared_prefereces.Filter;
import com.prirevia.wisuki.shared_prefereces.Units;
import com.prirevia.wisuki.singletons.WkUtilities;
import com.google.android.gms.analytics.HitBuilders;

import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;

import timber.log.Timber;

/**
 * mSpots, mSpotsWithForecastConditions, seekBar, time and mTracker are used here but not declared
 * in this class, so they come from the superclass.
 */
public class NearbyFragment extends TickerFragment implements SwipeRefreshLayout.OnRefreshListener {

    // Constants
    private static final String TAG = "NearbyFragment";
    /**
     * Only fine location is checked, both before tracking starts and each time the fragment
     * becomes visible.
     */
    private static final String[] GPS_PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION};
    /**
     * The same code is used for the permission screen and for the map screen opened from the
     * header, so onActivityResult receives results from both.
     */
    private static final int PERMISSION_REQUEST_CODE = 1;

    /**
     * Stays null until onCreateView, and setUserVisibleHint does nothing while it is null.
     */
    private PermissionsChecker checker;

    /**
     * While this is null, getNearbySpots takes the location path instead of calling the API.
     */
    private Location mLocation;
    private User mUser;
    private View mRootView;
    /**
     * Manager and listener of the current tracking session; startTrackingLocation replaces both,
     * and stopTrackingPosition unregisters the listener.
     */
    private LocationManager mlocManager;
    private LocationListener mlocListener;
    private Handler mSpotsNotFoundHandler;
    private RelativeLayout mRootLayout;

    private Filter mFilter;

    public NearbyFragment() {

    }

    /**
     * The no-argument constructor leaves the parent unset, so this factory wires it with
     * setSpotsFragment.
     */
    public static NearbyFragment newInstance(SpotsFragment parent) {
        NearbyFragment nearbyFragment = new NearbyFragment();
        nearbyFragment.setSpotsFragment(parent);
        return nearbyFragment;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View setUpHeaderView(View view) {

        TextView map = (TextView) view.findViewById(R.id.map);
        TextView info = (TextView) view.findViewById(R.id.infoTextView);

        map.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The map gets whichever list is longer: the total list if it holds more items
                // than have loaded, otherwise the loaded list.
                if (mSpotsWithForecastConditions.getTotalItems().size() > mSpotsWithForecastConditions.getItemsLoaded().size())
                    SharedMemoryManager.getInstance(getActivity()).setSpotList(mSpotsWithForecastConditions.getTotalItems());
                else
                    SharedMemoryManager.getInstance(getActivity()).setSpotList(mSpotsWithForecastConditions.getItemsLoaded());
                Intent intent = new Intent(getActivity(), Detailed.class);
                intent.putExtra("selected_date", getSelectedDate());
                intent.putExtra("force_map", true);
                // The explore seek-bar and wind-filter preferences are saved from this fragment
                // before the map screen opens.
                AppPreferences.getInstance(getActivity()).setExploreSeekBarkey(NearbyFragment.this);
                AppPreferences.getInstance(getActivity()).setExploreWindFilterKey(NearbyFragment.this);
                MainActivity mainActivity = (MainActivity) NearbyFragment.this.getActivity();
                // The result comes back to onActivityResult under PERMISSION_REQUEST_CODE.
                startActivityForResult(intent, PERMISSION_REQUEST_CODE);
            }
        });

        String omitted_spots_string = getString(R.string.Spots_omitted);
        // The omitted count is read from the first spot only; for example, a count of 3 shows the
        // Spots_omitted text followed by ": 3". An empty list or a zero count clears the text.
        if (mSpots.size() > 0) {
            if (mSpots.get(0).getOmitted() > 0) {
                info.setText(String.format("%s: %d", omitted_spots_string, mSpots.get(0).getOmitted()));
            } else {
                info.setText("");
            }
        } else {
            info.setText("");
        }
        return view;
    }

    @Override
    public String getTitle() {
        return getString(R.string.Nearby);
    }

    @Override
    public void refreshAll() {
        // Unlike restart, this also hides any empty state before fetching again.
        showSpinner();
        hideEmptyStates();
        getNearbySpots();
    }

    @Override
    public void restart() {
        getNearbySpots();
    }

    @Override
    public String getSubtitle() {
        Filter filter = chooseFilterBasedOnFragment(this);
        Units units = AppPreferences.getInstance(getActivity()).getUnits();
        // The filter radius is converted to the user's distance unit and rounded; for example, a
        // converted value of 24.6 shows as 25 followed by the unit string.
        String radius = Math.round(units.getDistanceValue(filter.getRadius())) + units.getDistanceUnitString();
        String subtitle = getBasicSubtitleString() + " | " + radius;
        return subtitle;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void updateHeader() {
        String formatted_time;
        DateTime now = new DateTime();
        // Minutes and seconds are removed so the header counts whole hours from the current hour;
        // milliseconds are kept. For example, 14:37:22 with progress 5 gives 19:00.
        now = now.minusMinutes(now.getMinuteOfHour());
        now = now.minusSeconds(now.getSecondOfMinute());
        DateTime dateTime = now.plusHours(seekBar.getProgress());

        DateTime first = now.withTimeAtStartOfDay();
        DateTime second = dateTime.withTimeAtStartOfDay();
        // Counts calendar days between now and the target hour. For example, 22:00 plus 30 hours
        // lands at 04:00 two days later, which gives 2 and selects the date format.
        int numberOfDays = Days.daysBetween(first,second).getDays();

        String plus = "";
        DateTimeZone tz = DateTimeZone.forTimeZone(TimeZone.getDefault());
        int offset = tz.getOffset(dateTime);
        // The "+" is added only when the default zone's offset at the target hour is zero or
        // positive.
        if (offset >= 0) {
            plus = "+";
        }

        // Targets today or tomorrow show a time string; anything later shows the capitalised date
        // from date_format.
        if (numberOfDays <= 1) {
            formatted_time = String.valueOf(getTimeString(dateTime, getActivity()) + " " + plus + time + "UTC");
        } else {
            formatted_time = WkUtilities.capitalize(dateTime.toString(getString(R.string.date_format))) + " " + plus + time + "UTC";
        }

        ((MainActivity) getActivity()).setSubtitle(formatted_time, false);
    }

    private void getNearbySpots() {
        showSpinner();
        if (mLocation != null) {
            final SpotListParser parser = new SpotListParser(getActivity());

            String lat = String.valueOf(mLocation.getLatitude());
            String lon = String.valueOf(mLocation.getLongitude());
            // The nearby wind filter is read again on every call, so changes to radius or
            // resolution apply to the next fetch.
            Filter filter = AppPreferences.getInstance(getActivity()).getWindFilter(AppPreferences.WindFilterType.NEARBY);

            // Radius and resolution are sent in kilometres; success passes the parser to
            // onNewNearbyList, and failure shows the network-error empty state.
            ForecastApi.getNearbySpots(parser, lat, lon, String.valueOf(filter.getRadiusInKm()), String.valueOf(filter.getResolutionInKm()), new OnNewApiRequest() {
                @Override
                public void onSuccess() {
                    onNewNearbyList(parser);
                }

                @Override
                public void onFailure() {
                    showNetworkErrorEmptyState();
                }
            });

        } else {
            // Without a location, the fetch is put off: tracking starts, and its listener calls
            // this method again once a fix arrives.
            if (checker.lacksPermissions(GPS_PERMISSIONS)) {
                showGeolocationNotAvailable();
            } else {
                startTrackingLocation();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results from the map screen also arrive here, but tracking restarts only when the result
        // equals PERMISSIONS_GRANTED.
        if (requestCode == PERMISSION_REQUEST_CODE) {

            // result code 1: permissions granted
            if (resultCode == PermissionsActivity.PERMISSIONS_GRANTED) {
                startTrackingLocation();
            }
        }
    }

    private void stopTrackingPosition() {
        if (mlocManager != null) {
            // Any exception from removeUpdates is logged and swallowed; a null manager means
            // tracking never started.
            try {
                mlocManager.removeUpdates(mlocListener);
            } catch (Exception ignore) {
                Timber.e(ignore);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A screen-view hit is sent each time the view is created.
        mTracker.setScreenName("Nearby View");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        View v = super.onCreateView(inflater, container, savedInstanceState);
        mRootView = v;

        initializeEmptyStates(v);

        mUser = Session.getInstance(getActivity()).getUser();
        // Setting the checker here is what lets later setUserVisibleHint calls launch the
        // permission screen.
        checker = new PermissionsChecker(getActivity());
        mFilter = AppPreferences.getInstance(getActivity()).getWindFilter(AppPreferences.WindFilterType.NEARBY);

        updateHeader();

        // Spots are fetched only when there is no forecast data or nothing has loaded yet;
        // otherwise the existing data is bound again with setAdapter.
        if (mSpotsWithForecastConditions == null) {
            getNearbySpots();
        } else {
            if (mSpotsWithForecastConditions.getItemsLoaded().size() == 0) {
                getNearbySpots();
            } else {
                setAdapter();
            }
        }
        return v;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // checker is created in onCreateView, so an earlier call makes no request. Once it is set,
        // a missing permission opens the permission screen only when the fragment becomes visible.
        if (checker != null && isVisibleToUser) {
            if (checker.lacksPermissions(GPS_PERMISSIONS)) {
                PermissionsActivity.startActivityForResult(getActivity(), PERMISSION_REQUEST_CODE, GPS_PERMISSIONS);
            }
        }
    }

    private void setLocation(Location location) {
        mLocation = location;
    }

    private void startTrackingLocation() {
        // Tracking starts only while the fragment is attached, and any earlier listener is
        // unregistered before it is replaced.
        if ((getActivity() != null) && (isAdded())) {
            if (mlocListener != null) {
                stopTrackingPosition();
            }
            mlocManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            mlocListener = new LocationListener() {
                // The first update stores the location, fetches spots and unregisters the
                // listener, so tracking yields a single fix.
                public void onLocationChanged(Location location) {
                    setLocation(location);
                    getNearbySpots();
                    stopTrackingPosition();
                }

                public void onProviderDisabled(String provider) {
                    // Only the network provider being disabled shows the geolocation empty state;
                    // disabling GPS is ignored.
                    if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
                        showGeolocationNotAvailable();
                    }
                }

                public void onProviderEnabled(String provider) {
                }

                public void onStatusChanged(String provider, int status, Bundle extras) {
                }
            };

            // Prefer the GPS provider, fall back to the network provider (no min. time or min. distance)
            String chosenProvider = null;
            if (mlocManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER))
                chosenProvider = LocationManager.NETWORK_PROVIDER;
            if (mlocManager.getAllProviders().contains(LocationManager.GPS_PROVIDER))
                chosenProvider = LocationManager.GPS_PROVIDER;
            // If the manager lists neither provider, nothing is requested and no empty state is
            // shown.
            if (chosenProvider != null) {
                mlocManager.requestLocationUpdates(chosenProvider, 0, 0, mlocListener);
                // A last-known GPS location is tried first and a network one second; either is
                // used at once, and the updates just requested are stopped.
                Location loc = mlocManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (loc != null) {
                    setLocation(loc);
                    getNearbySpots();
                    stopTrackingPosition();
                } else {
                    loc = mlocManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    if (loc != null) {
                        setLocation(loc);
                        getNearbySpots();
                        stopTrackingPosition();
                    } else {
                        try {
                            // With no last-known location, network updates are also registered; if
                            // the manager rejects the provider with IllegalArgumentException, the
                            // geolocation empty state is shown.
                            mlocManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, mlocListener);
                        } catch (IllegalArgumentException e) {
                            showGeolocationNotAvailable();
                        }
                    }
                }
            }
        }
    }

    private void onNewNearbyList(SpotListParser parser) {

        // A null result shows the no-spots empty state; a non-null list, even an empty one, is
        // shared and followed by a forecast request at the thumb hour.
        mSpots = parser.getResult();
        if (mSpots != null) {
            SharedMemoryManager.getInstance(getActivity()).setSpotList(mSpots);
            getNewForecastConditions(getThumbHour());
        } else {
            showNoSpotsFoundEmptyState();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops every pending callback and message on the handler, if one was created.
        if (mSpotsNotFoundHandler != null) {
            mSpotsNotFoundHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters location updates so that no listener stays active while the fragment is
        // paused.
        stopTrackingPosition();
    }

    @Override
    public void retry(int button) {
        // Button 1 opens the search view in MainActivity; any other value hides the empty states
        // and fetches again.
        if (button != 1) {
            hideEmptyStates();
            getNearbySpots();
        } else {
            ((MainActivity) getActivity()).expandSearchView();
        }
    }
}
