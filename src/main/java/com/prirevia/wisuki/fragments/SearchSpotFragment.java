/*
 * Shows spot search results for text typed into the shared SearchView. Each non-empty change is
 * debounced and sent to ForecastApi.search, and the parsed results go to onNewResults. That method
 * shows them in the ListView, or, when there are none, shows a geocoding placeholder and after
 * another delay asks the platform Geocoder for the query. The geocoding step replaces the
 * placeholder with a location row or a no-match row. Tapping a row opens a spot or a
 * country/region fragment through MainActivity.collapseSearchView.
 */
package com.prirevia.wisuki.fragments;

import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.prirevia.wisuki.R;
import com.prirevia.wisuki.WisukiApplication;
import com.prirevia.wisuki.activities.MainActivity;
import com.prirevia.wisuki.adapter.SearchAdapter;
import com.prirevia.wisuki.adapter_items.GeocodeSearchItem;
import com.prirevia.wisuki.adapter_items.NoResultSearchItem;
import com.prirevia.wisuki.adapter_items.SearchItem;
import com.prirevia.wisuki.adapter_items.SectionSearchItem;
import com.prirevia.wisuki.adapter_items.SpotSearchItem;
import com.prirevia.wisuki.apis.ForecastApi;
import com.prirevia.wisuki.interfaces.OnNewApiRequest;
import com.prirevia.wisuki.parsers.SearchParser;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SearchSpotFragment extends Fragment implements SearchView.OnQueryTextListener {

    private final String TAG = "SearchFragment";

    /**
     * Debounces typing: each change cancels the pending search.
     */
    private Handler mQueryHandler;
    private ListView mResults;
    /**
     * The list behind the current results; the click handler indexes it by row position.
     */
    private ArrayList<SearchItem> mSearchResults;
    /**
     * Delays geocoding separately from the search debounce.
     */
    private Handler mGeocoderHandler;
    private SearchView mSearchView;
    /**
     * Latest text, updated even when empty; the geocoding runnable reads it when it runs, not when
     * it was posted.
     */
    private String mQuery;
    private Tracker mTracker;

    // Use this factory method to create a new instance of this fragment bound to the given search view.
    // @return A new instance of fragment SearchSpotFragment.
    //
    public static SearchSpotFragment newInstance(SearchView searchView) {
        SearchSpotFragment fragment = new SearchSpotFragment();
        fragment.setSearchView(searchView);
        return fragment;
    }

    private void setSearchView(SearchView searchView) {
        mSearchView = searchView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        if (isVisibleToUser) {
            try {
                // Any exception here is ignored, including when no SearchView was set.
                mSearchView.setQueryHint(getString(R.string.SpotSearchBarPlaceholder));
            } catch (Exception e) {
                // exception thrown when not attached to an activity
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_spot_search, null);

        // Obtain the shared Tracker instance.
        WisukiApplication application = (WisukiApplication) getActivity().getApplication();
        mTracker = application.getDefaultTracker();
        mTracker.setScreenName("Search General View");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        mGeocoderHandler = new Handler();

        mResults = (ListView) v.findViewById(R.id.results);
        mQueryHandler = new Handler();

        // Spot rows open the spot fragment, no-result and section rows do nothing, and every other
        // item is treated as a country or region.
        mResults.setOnItemClickListener((parent, view, position, id) -> {
            SearchItem searchItem = mSearchResults.get(position);

            if (searchItem instanceof SpotSearchItem) {
                SpotSearchFragment fragment = SpotSearchFragment.newInstance((SpotSearchItem) searchItem);
                ((MainActivity) getActivity()).collapseSearchView(fragment);
            } else if (searchItem instanceof NoResultSearchItem || searchItem instanceof SectionSearchItem){
                // results layouts are not clickable
            } else {
                // a country or region is selected
                CountryOrRegionSearchFragment fragment = CountryOrRegionSearchFragment.newInstance(searchItem);
                ((MainActivity) getActivity()).collapseSearchView(fragment);
            }
        });

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        mQuery = newText;
        // only non-empty queries are searched, debounced by 500 ms
        if (newText.length() > 0) {
            // For example, typing three letters within 500 ms leaves one request, for the full
            // text.
            mQueryHandler.removeCallbacksAndMessages(null);
            mQueryHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    final SearchParser parser = new SearchParser(getActivity());
                    // The request uses the text captured for this change; on failure the list
                    // keeps its previous content.
                    ForecastApi.search(newText, getContext(), parser, new OnNewApiRequest() {
                        @Override
                        public void onSuccess() {
                            onNewResults(parser.getResult());
                        }

                        @Override
                        public void onFailure() { }
                    });
                }
            }, 500); // 1000 = 1 second
        }
        // Returns false so the SearchView keeps its default handling.
        return false;
    }

    private void onNewResults(ArrayList<SearchItem> results) {
        mSearchResults = results;

        // Results are stored even when hidden, but the list is redrawn only while the fragment is
        // visible.
        if (!isVisible()) return;
        if (results.size() > 0) {
            SearchAdapter adapter = new SearchAdapter(results, getActivity());
            mResults.setAdapter(adapter);
        } else if (mQuery != null) {
            // A placeholder geocode row is added to the empty result list and shown at once.
            results.add(new GeocodeSearchItem(true));
            SearchAdapter adapter = new SearchAdapter(results, getActivity());
            mResults.setAdapter(adapter);
            mGeocoderHandler.removeCallbacksAndMessages(null);
            // After 500 ms, any earlier pending geocode is dropped, and the same list is cleared
            // and refilled with one row.
            mGeocoderHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if ((getContext() != null) && (isAdded())) {
                        results.clear();
                        Geocoder gc = new Geocoder(getActivity());
                        List<Address> list = null;
                        try {
                            // At most one address is requested, and only its coordinates are used.
                            list = gc.getFromLocationName(mQuery, 1);
                            if (list.size() > 0) {
                                GeocodeSearchItem geocoded = new GeocodeSearchItem(mQuery, list.get(0).getLatitude(), list.get(0).getLongitude());
                                results.add(geocoded);
                            } else {
                                NoResultSearchItem noResults = new NoResultSearchItem((getActivity().getResources().getString(R.string.No_matches_found)));
                                results.add(noResults);
                            }
                            SearchAdapter adapter = new SearchAdapter(results, getActivity());
                            // An IOException leaves the placeholder row showing.
                            mResults.setAdapter(adapter);
                        } catch (IOException ignored) {
                        }
                    }
                }
            }, 500); // 1000 = 1 second
        }
    }
}
