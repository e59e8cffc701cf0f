/*
 * Shows forecast conditions for the spots around one chosen search result. newInstance packs the
 * SpotSearchItem into the arguments. onCreateView unpacks it, sets the title and starts
 * getSpotsNearby, which asks ForecastApi for spots within the filter's radius of that item's
 * coordinates. A successful reply becomes mSpots, is shared through SharedMemoryManager and is
 * followed by a forecast request for the thumb hour; a failure shows the network error state.
 * Refresh, restart and retry all re-enter the same request path, and the header's map link hands
 * the current spot list to Detailed.
 */
package com.prirevia.wisuki.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.prirevia.wisuki.R;
import com.prirevia.wisuki.activities.Detailed;
import com.prirevia.wisuki.activities.MainActivity;
import com.prirevia.wisuki.adapter_items.SpotSearchItem;
import com.prirevia.wisuki.apis.ForecastApi;
import com.prirevia.wisuki.helpers.AppPreferences;
import com.prirevia.wisuki.helpers.SharedMemoryManager;
import com.prirevia.wisuki.interfaces.EmptyStateRetry;
import com.prirevia.wisuki.interfaces.OnNewApiRequest;
import com.prirevia.wisuki.parsers.SpotListParser;
import com.prirevia.wisuki.shared_prefereces.Filter;
import com.prirevia.wisuki.shared_prefereces.Units;
import com.google.android.gms.analytics.HitBuilders;

public class SpotSearchFragment extends TickerFragment implements SwipeRefreshLayout.OnRefreshListener,
        EmptyStateRetry {

    /**
     * Bundle key under which newInstance stores the selected item and onCreateView reads it back.
     */
    private static final String SPOT_SEARCH_KEY = "spot_search_key";
    private final static String TAG = "SpotSearch";
    private RelativeLayout mRootLayout;
    /**
     * Set in onCreateView from the arguments; getTitle and getSpotsNearby dereference it, so
     * neither may run before onCreateView.
     */
    private SpotSearchItem mSelectedSpot;
    private View mRootView;

    public static SpotSearchFragment newInstance(SpotSearchItem item) {
        SpotSearchFragment f = new SpotSearchFragment();
        Bundle args = new Bundle();

        args.putParcelable(SPOT_SEARCH_KEY, item);
        f.setArguments(args);

        return f;
    }

    @Override
    public View setUpHeaderView(View v) {
        TextView mapsTextView = (TextView) v.findViewById(R.id.map);
        TextView infoTextView = v.findViewById(R.id.infoTextView);

        mapsTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shares the larger of the two lists: when more items exist than have been loaded
                // (say 40 total, 15 loaded), the map gets all 40; otherwise it gets the loaded
                // ones.
                if (mSpotsWithForecastConditions.getTotalItems().size() > mSpotsWithForecastConditions
                        .getItemsLoaded().size()) {
                    SharedMemoryManager.getInstance(getActivity()).setSpotList(mSpotsWithForecastConditions
                            .getTotalItems());
                } else {
                    SharedMemoryManager.getInstance(getActivity()).setSpotList(mSpotsWithForecastConditions
                            .getItemsLoaded());
                }

                Intent intent = new Intent(getActivity(), Detailed.class);
                intent.putExtra("selected_date", getSelectedDate());
                intent.putExtra("force_map", true);

                // Saves this fragment's seek bar and wind filter settings under the explore keys
                // before the map opens with request code 1.
                AppPreferences.getInstance(getActivity()).setExploreSeekBarkey(SpotSearchFragment.this);
                AppPreferences.getInstance(getActivity()).setExploreWindFilterKey(SpotSearchFragment.this);

                startActivityForResult(intent, 1);
            }
        });

        String omittedSpotsText = getString(R.string.Spots_omitted);
        // The omitted count is read only from the first spot. An empty list or a count of zero
        // clears the text, while 3 omitted shows the Spots_omitted string followed by ": 3".
        if (mSpots.size() > 0) {
            if (mSpots.get(0).getOmitted() > 0) {
                String format = String.format("%s: %d", omittedSpotsText, mSpots.get(0).getOmitted());
                infoTextView.setText(format);
            } else {
                infoTextView.setText("");
            }
        } else {
            infoTextView.setText("");
        }

        return v;
    }

    @Override
    public void updateHeader() {

    }

    @Override
    public String getTitle() {
        return mSelectedSpot.getName();
    }

    @Override
    public void refreshAll() {
        // Shows the spinner and reruns the nearby request; restart delegates here, so both behave
        // the same.
        showSpinner();
        getSpotsNearby();
    }

    @Override
    public void restart() {
        refreshAll();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        mSelectedSpot = getArguments().getParcelable(SPOT_SEARCH_KEY);
        mTracker.setScreenName("Spot Search View");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        mRootView = rootView;
        initializeEmptyStates(rootView);
        setActionBarTitle(mSelectedSpot.getName());
        showSpinner();
        getSpotsNearby();

        return rootView;
    }

    @Override
    public String getSubtitle() {
        String unit;
        String subtitle = "";
        // Returns null instead of a subtitle once the fragment has no context, before any
        // preference lookup.
        if (getContext() == null) {
            return null;
        }
        Filter filter = chooseFilterBasedOnFragment(SpotSearchFragment.this);
        Units units = AppPreferences.getInstance(getActivity()).getUnits();

        // The filter radius is converted to the user's distance unit and rounded, so a converted
        // 24.6 gives "25" plus the unit string, appended after the base subtitle and a bar.
        int rad = (int) Math.round(units.getDistanceValue(filter.getRadius()));
        unit = units.getDistanceUnitString();
        String radString = rad + unit;

        subtitle = getBasicSubtitleString() + " | " + radString;

        return subtitle;
    }

    public void getSpotsNearby() {
        final SpotListParser parser = new SpotListParser(getActivity());

        String lat = String.valueOf(mSelectedSpot.getLat());
        String lon = String.valueOf(mSelectedSpot.getLon());

        Filter filter = chooseFilterBasedOnFragment(SpotSearchFragment.this);
        // Radius and resolution are sent in kilometres as strings, together with the selected
        // item's latitude and longitude.
        String rad = String.valueOf(filter.getRadiusInKm());
        String res = String.valueOf(filter.getResolutionInKm());

        ForecastApi.getNearbySpots(parser, lat, lon, rad, res, new OnNewApiRequest() {
            @Override
            public void onSuccess() {
                // The parsed list replaces mSpots and is published to SharedMemoryManager before
                // forecast conditions are requested for the thumb hour.
                mSpots = parser.getResult();
                SharedMemoryManager.getInstance(getActivity()).setSpotList(mSpots);
                getNewForecastConditions(getThumbHour());
            }

            @Override
            public void onFailure() {
                showNetworkErrorEmptyState();
            }
        });
    }

    @Override
    public void onRefresh() {
        refreshList(true);
    }

    @Override
    public void retry(int newState) {
        // State 1 opens the activity's search view instead of retrying, which casts the host to
        // MainActivity; any other state hides the empty states and repeats the nearby request.
        if (newState != 1) {
            hideEmptyStates();
            getSpotsNearby();

        } else {
            ((MainActivity) getActivity()).expandSearchView();
        }
    }

}
