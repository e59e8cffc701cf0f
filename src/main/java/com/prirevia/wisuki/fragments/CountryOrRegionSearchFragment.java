/*
 * Lists spots for a region, a country or around a geocoded point, pages through their forecast
 * conditions and fills the header and subtitle. onCreateView reads the SearchItem argument, sets
 * the title, shows a spinner, turns on pagination with a hidden footer and starts one of three
 * spot fetches chosen by item type. Each fetch stores its parsed spots in mSpots and then calls
 * getConditionsWithOutInterpolation, which replaces mSpots with the spots plus conditions,
 * registers them as the total and loads the first page. The endless scroll listener loads later
 * pages until the last one. Any failed request shows the network error empty state, and
 * refreshAll, restart and retry rerun the whole chain.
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
import com.prirevia.wisuki.adapter_items.CountrySearchItem;
import com.prirevia.wisuki.adapter_items.GeocodeSearchItem;
import com.prirevia.wisuki.adapter_items.RegionSearchItem;
import com.prirevia.wisuki.adapter_items.SearchItem;
import com.prirevia.wisuki.apis.ForecastApi;
import com.prirevia.wisuki.helpers.AppPreferences;
import com.prirevia.wisuki.helpers.SharedMemoryManager;
import com.prirevia.wisuki.interfaces.EmptyStateRetry;
import com.prirevia.wisuki.interfaces.OnNewApiRequest;
import com.prirevia.wisuki.parsers.ConditionsWithOutInterpolationParser;
import com.prirevia.wisuki.parsers.SpotListParser;
import com.prirevia.wisuki.scroll.EndlessScrollListener;
import com.prirevia.wisuki.shared_prefereces.Filter;
import com.prirevia.wisuki.singletons.WkUtilities;
import com.google.android.gms.analytics.HitBuilders;

import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;

/**
 * Fragment for displaying spots in a country, region or spots nearby a latitude and longitude.
 * Uses {@link ForecastApi} to download the data.
 */
public class CountryOrRegionSearchFragment extends TickerFragment
        implements SwipeRefreshLayout.OnRefreshListener, EmptyStateRetry {

    /**
     * Tag for debugging
     */
    private static final String TAG = "CountryOrRegionSearch";

    /**
     * Argument key under which the {@link SearchItem} is stored.
     */
    private static final String SEARCH_KEY = "country_or_region_search_key";

    /**
     * Country, region, geocodeLatLonString or an Unknown search
     */
    private SearchItem mItem;

    /**
     * Help us with the Title
     */
    private String mTitle;

    /**
     * Pagination footer
     */
    private View mFooterView;

    private View mRootView;
    private RelativeLayout mRootLayout;

    /**
     * Factory method to create an instance of {@link CountryOrRegionSearchFragment} class.
     *
     * @param item {@link SearchItem}
     * @return Instance of {@link CountryOrRegionSearchFragment}.
     */
    public static CountryOrRegionSearchFragment newInstance(SearchItem item) {
        // The item is kept in the arguments bundle, which Android restores when it recreates the
        // fragment.
        CountryOrRegionSearchFragment fragment = new CountryOrRegionSearchFragment();
        Bundle args = new Bundle();
        args.putParcelable(SEARCH_KEY, item);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        // Requires creation through newInstance. Without arguments, getArguments returns null and
        // this line throws.
        mItem = getArguments().getParcelable(SEARCH_KEY);

        // Empty State Controller
        mRootView = rootView;
        initializeEmptyStates(rootView);

        // Upper-cases only the first letter, for example "spain" becomes "Spain". A null name
        // falls back to "Wisuki", while an empty name would make substring(0,1) throw.
        if(mItem.getName() != null)
            mTitle = mItem.getName().substring(0,1).toUpperCase() +
                mItem.getName().substring(1);
        else
            mTitle = "Wisuki";

        setActionBarTitle(mTitle);

        showSpinner();
        // Pagination is switched on before any fetch so the results arrive page by page.
        mSpotsWithForecastConditions.setPaginateResults(true);
        // The footer is added before the list fills and stays hidden until onLoadMore asks for
        // another page.
        addFooterToList();

        // Region is checked first and country second. Any other item falls through to the nearby
        // search, which casts it to GeocodeSearchItem.
        if(mItem instanceof RegionSearchItem) {
            mTracker.setScreenName("Spots In Region Search View");
            getSpotsInRegion();
        }
        else if(mItem instanceof CountrySearchItem) {
            mTracker.setScreenName("Spots In Country Search View");
            getSpotsInCountry();
        }
        else {
            mTracker.setScreenName("GeoCode Search Results");
            getSpotsNearby();
        }

        // Sends the hit after one of the branches above has set the screen name.
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        addScrollListener(new EndlessScrollListener() {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // Each scroll near the end shows the footer and requests the next page for the
                // current thumb hour. Once the last page has loaded, the footer is removed
                // instead.
                if (!mSpotsWithForecastConditions.isLastPage()) {
                    mFooterView.setVisibility(View.VISIBLE);
                    getNewForecastConditions(getThumbHour());
                }
                else
                    mListView.removeFooterView(mFooterView);
            }
        });

        return rootView;
    }

    public void getSpotsNearby() {
        final SpotListParser parser = new SpotListParser(getActivity());

        // The coordinates, and the filter's radius and resolution below, are sent to the API as
        // strings.
        String geocodeLatitude = String.valueOf(
                ((GeocodeSearchItem) mItem).getLatitude());
        String geocodeLongitude = String.valueOf(
                ((GeocodeSearchItem) mItem).getLongitude());

        Filter filter = chooseFilterBasedOnFragment(this);

        ForecastApi.getNearbySpots(
                parser,
                geocodeLatitude,
                geocodeLongitude,
                String.valueOf(filter.getRadiusInKm()),
                String.valueOf(filter.getResolutionInKm()),
                new OnNewApiRequest() {
                    @Override
                    public void onSuccess() {
                        mSpots = parser.getResult();
                        // The nearby search also stores its spot list in SharedMemoryManager as
                        // soon as it arrives.
                        SharedMemoryManager.getInstance(getActivity()).setSpotList(mSpots);
                        // The thumb hour is read when the spot list arrives, not when the search
                        // began.
                        getConditionsWithOutInterpolation(getThumbHour());
                    }

                    @Override
                    public void onFailure() {
                        showNetworkErrorEmptyState();
                    }
                });
    }

    /**
     * Add footer view to the list.
     */
    private void addFooterToList() {
        // The footer is inflated with no parent, and GONE keeps it from taking space until a page
        // load is under way.
        mFooterView = getActivity().getLayoutInflater().inflate(R.layout.pagination_loading_footer_layout, null);
        mFooterView.setVisibility(View.GONE);
        mListView.addFooterView(mFooterView);
    }

    /**
     * Method used to get spots in a region.
     */
    private void getSpotsInRegion() {
        final SpotListParser parser = new SpotListParser(getActivity());
        ForecastApi.getSpotsInRegion(
                parser,
                (RegionSearchItem) mItem,
                new OnNewApiRequest() {
                    @Override
                    public void onSuccess() {
                        mSpots = parser.getResult();
                        getConditionsWithOutInterpolation(getThumbHour());
                    }

                    @Override
                    public void onFailure() {
                        showNetworkErrorEmptyState();
                    }
                });
    }

    /**
     * Method used to get spots in a country.
     */
    public void getSpotsInCountry() {
        final SpotListParser parser = new SpotListParser(getActivity());
        ForecastApi.getSpotsInCountry(
                parser,
                (CountrySearchItem) mItem,
                new OnNewApiRequest() {
                    @Override
                    public void onSuccess() {
                        mSpots = parser.getResult();
                        getConditionsWithOutInterpolation(getThumbHour());
                    }

                    @Override
                    public void onFailure() {
                        showNetworkErrorEmptyState();
                    }
                });
    }

    /**
     * Requests the conditions of the spots for the given hour from {@link ForecastApi}.
     *
     * @param hour Thumb's hour when API request has been made.
     */
    private void getConditionsWithOutInterpolation(final int hour) {
        final ConditionsWithOutInterpolationParser parser =
                new ConditionsWithOutInterpolationParser();
        ForecastApi.getSpotConditionsWithOutInterpolation(
                mSpots,
                hour,
                ForecastApi.ConditionsSort.CONDITIONS,
                parser,
                new OnNewApiRequest() {
                    @Override
                    public void onSuccess() {
                        // The parsed result replaces the plain spot list with spots that carry
                        // conditions.
                        mSpots = parser.getResult();
                        mSpotsWithForecastConditions.setTotalItems(mSpots);
                        // Loads the first page of the total just set. It reads getThumbHour again
                        // rather than using the hour parameter.
                        getNewForecastConditions(getThumbHour());
                    }

                    @Override
                    public void onFailure() {
                        showNetworkErrorEmptyState();
                    }
                });
    }

    @Override
    public void refreshAll() {
        // Clears any empty state and shows the spinner before the fetch chain runs again and
        // overwrites mSpots and the totals.
        hideEmptyStates();
        showSpinner();

        if(mItem instanceof RegionSearchItem)
            getSpotsInRegion();
        else if(mItem instanceof CountrySearchItem)
            getSpotsInCountry();
        else if(mItem instanceof GeocodeSearchItem)
            getSpotsNearby();
    }

    @Override
    public void restart() {
        // restart and retry both rerun refreshAll, and retry ignores its state argument.
        refreshAll();
    }

    @Override
    public String getSubtitle() {
        return getBasicSubtitleString();
    }

    @Override
    public View setUpHeaderView(View view) {

        TextView mapBtn = (TextView) view.findViewById(R.id.map);
        TextView vw = (TextView) view.findViewById(R.id.infoTextView);

        mapBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Gives the map whichever list is larger. For example, with 120 spots in total and
                // 40 loaded, all 120 are passed; once every page has loaded, the loaded items are
                // passed instead.
                if(mSpotsWithForecastConditions.getTotalItems().size() >
                        mSpotsWithForecastConditions.getItemsLoaded().size()){
                    SharedMemoryManager.getInstance(getActivity()).setSpotList(
                            mSpotsWithForecastConditions.getTotalItems());
                }
                else {
                    SharedMemoryManager.getInstance(getActivity()).setSpotList(
                            mSpotsWithForecastConditions
                                    .getItemsLoaded()
                    );
                }

                Intent detailedIntent = new Intent(getActivity(), Detailed.class);
                detailedIntent.putExtra("selected_date", getSelectedDate());
                detailedIntent.putExtra("force_map", true);

                // This fragment's seek bar and wind filter settings are written to AppPreferences
                // before the map screen starts.
                AppPreferences.getInstance(getActivity()).setExploreSeekBarkey(
                        CountryOrRegionSearchFragment.this);
                AppPreferences.getInstance(getActivity()).setExploreWindFilterKey(
                        CountryOrRegionSearchFragment.this);

                MainActivity activity = (MainActivity) getActivity();
                // Request code 1 marks the result that comes back from the Detailed activity.
                startActivityForResult(detailedIntent, 1);
            }
        });

        String spotsOmitedString = getString(R.string.Spots_omitted);
        // The omitted count is read from the first spot only. A count of 5 shows the Spots_omitted
        // text followed by ": 5", and a count of 0 or an empty list clears the text.
        if(mSpots.size() > 0) {
            if(mSpots.get(0).getOmitted() > 0)
                vw.setText(String.format("%s: %d", spotsOmitedString,
                        mSpots.get(0).getOmitted()));
            else
                // Clear any previous text
                vw.setText("");
        }
        else
            vw.setText("");

        return view;
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    @Override
    protected void updateHeader() {
        String dateStr = "";

        DateTime now = new DateTime();
        // Drops the minutes and seconds from the current time, so 14:37:12 becomes 14:00:00. The
        // milliseconds are kept.
        DateTime nowMinusOneHour = now.minusMinutes(now.getMinuteOfHour())
                .minusSeconds(now.getSecondOfMinute());
        // Adds the seek bar progress as hours. For example, progress 30 at 14:00 gives 20:00 on
        // the next day.
        DateTime dateOfThumb = nowMinusOneHour.plusHours(seekBar.getProgress());

        DateTime todayStartOfDay = nowMinusOneHour.withTimeAtStartOfDay();
        DateTime dateOfThumbStartOfDay = dateOfThumb.withTimeAtStartOfDay();
        // Comparing the starts of the two days gives 0 for today and 1 for tomorrow, whatever the
        // hour.
        Days d = Days.daysBetween(todayStartOfDay, dateOfThumbStartOfDay);
        int days = d.getDays();

        DateTimeZone dtz = DateTimeZone.forTimeZone(TimeZone.getDefault());
        // Offset in milliseconds of the device's default time zone at the thumb's instant, so
        // daylight saving at that moment is taken into account.
        int offset = dtz.getOffset(dateOfThumb);


        String symbol = "";

        // Only a zero or positive offset gets an explicit "+" in front of this.time.
        if(offset >= 0)
            symbol ="+";

        // For today, tomorrow or any earlier day, only the time is shown. From two days ahead, the
        // capitalized date in R.string.date_format is shown instead.
        if(days <= 1) {
            dateStr = getTimeString(dateOfThumb, getActivity()) + " " + symbol + this.time + "UTC";
        }
        else {
            dateStr = WkUtilities.capitalize(dateOfThumb.toString(getString(R.string.date_format))) + " " + symbol + this.time + "UTC";
        }
        ((MainActivity) getActivity()).setSubtitle(dateStr, false);
    }

    @Override
    public void retry(int state) {
        refreshAll();
    }
}
