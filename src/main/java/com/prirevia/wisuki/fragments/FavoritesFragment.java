/*
 * Shows the user's favorite spots with forecast conditions, using the list and loading machinery
 * inherited from TickerFragment. getFavoriteSpots fetches the favorites for the current session
 * user and passes the parsed spots to onNewFavoriteList, which stores them in mSpots and requests
 * forecast conditions; a failure shows the network error state instead. onCreateView reuses
 * conditions that are already loaded, unless none are loaded or mFavoritesUpdated is set, in which
 * case it fetches again. A friend-recommendation header can be filled from the community API. It
 * is removed from the list once its suggestions are consumed, and the number consumed is recorded
 * in the Session.
 */
package com.prirevia.wisuki.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.prirevia.wisuki.R;
import com.prirevia.wisuki.activities.Detailed;
import com.prirevia.wisuki.activities.MainActivity;
import com.prirevia.wisuki.apis.ForecastApi;
import com.prirevia.wisuki.community.adapters.UserRecommendationsAdapter;
import com.prirevia.wisuki.community.api.CommunityApi;
import com.prirevia.wisuki.community.models.UserRecommendation;
import com.prirevia.wisuki.helpers.AppPreferences;
import com.prirevia.wisuki.helpers.Session;
import com.prirevia.wisuki.helpers.SharedMemoryManager;
import com.prirevia.wisuki.interfaces.CommunityRequestDone;
import com.prirevia.wisuki.interfaces.OnNewApiRequest;
import com.prirevia.wisuki.objects.User;
import com.prirevia.wisuki.parsers.SpotListParser;
import com.prirevia.wisuki.ui.AirplaneModeView;
import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;

public class FavoritesFragment extends TickerFragment implements SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = "FavoritesFragment";
    /**
     * The adapter displays at most this many suggestions, while the request asks for two more, so
     * FRIEND_SUGGESTIONS is 3.
     */
    private static final int MAX_FRIEND_DISPLAYED_SUGGESTIONS = 1;
    private static final int FRIEND_SUGGESTIONS = MAX_FRIEND_DISPLAYED_SUGGESTIONS + 2;

    private View mRootView;
    private RelativeLayout mRootLayout;
    private User mUser;
    private UserRecommendationsAdapter userRecommendationsAdapter;

    private View mRecommendationsView;

    /**
     * Use this instead of the empty constructor when the parent SpotsFragment must be known,
     * because onResume checks that fragment's visibility.
     */
    public static FavoritesFragment newInstance(SpotsFragment spotsFragment) {
        FavoritesFragment fragment = new FavoritesFragment();
        fragment.setSpotsFragment(spotsFragment);
        return fragment;
    }

    public FavoritesFragment() {
        // Required empty public constructor
    }

    @Override
    public void onResume() {
        super.onResume();

        // The airplane-mode action is only installed while the parent spots fragment is visible
        // and the host is a MainActivity; running it clears the empty states and fetches favorites
        // again.
        if (spotsFragment != null && spotsFragment.isVisible()) {
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).setAirplaneModeViewAction(new AirplaneModeView.Action() {
                    @Override
                    public void onAction() {
                        hideEmptyStates();
                        getFavoriteSpots();
                    }
                });
            }
        }
    }

    @Override
    public void onListReadyToAddHeaders() {
        super.onListReadyToAddHeaders();
    }

    private void getFriendRecommendations() {
        // Errors are ignored, so the recommendations header stays as it was.
        CommunityApi.getFriendRecommendations(getContext(), FRIEND_SUGGESTIONS, new CommunityRequestDone<ArrayList<UserRecommendation>>() {
            @Override
            public void onSuccess(ArrayList<UserRecommendation> recommendations) {
                onNewRecommendations(recommendations);
            }

            @Override
            public void onError(ErrorCode errorCode) {

            }
        });
    }

    private void onNewRecommendations(ArrayList<UserRecommendation> recommendations) {
        // Nothing happens unless the header view exists. When it does, the adapter is rebuilt with
        // a display limit of MAX_FRIEND_DISPLAYED_SUGGESTIONS and the header is made visible.
        if (mRecommendationsView != null) {
            RecyclerView recyclerView = (RecyclerView) mRecommendationsView.findViewById(R.id.recommendationsRV);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            userRecommendationsAdapter = new UserRecommendationsAdapter(recommendations, getContext(), true, MAX_FRIEND_DISPLAYED_SUGGESTIONS,
                    new UserRecommendationsAdapter.RecommendationsTracker() {
                        @Override
                        public void onRecommendationsConsumed() {
                            FavoritesFragment.this.onRecommendationsConsumed();
                        }
                    });
            recyclerView.setAdapter(userRecommendationsAdapter);

            mRecommendationsView.setVisibility(View.VISIBLE);
        }
    }

    private void onRecommendationsConsumed() {
        Session session = Session.getInstance(getContext());
        // The rejection count grows by however many items the adapter still holds when consumption
        // is reported; after that, the header is taken out of the list.
        session.incrementRejectionsCount(userRecommendationsAdapter.getItemCount());
        session.onSuggestionsConsumed();
        mListView.removeHeaderView(mRecommendationsView);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public View setUpHeaderView(View rootView) {

        final TextView mapView = (TextView) rootView.findViewById(R.id.map);
        TextView infoView = (TextView) rootView.findViewById(R.id.infoTextView);

        // Uses the same map hand-off as the explore screen: the longer of the total and loaded
        // lists becomes the shared spot list, so 15 total against 10 loaded stores the 15. The
        // extras ask Detailed to show the map without reloading it, and this fragment's seek-bar
        // and wind-filter keys are written to AppPreferences before the activity starts.
        mapView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Open map
                if (mSpotsWithForecastConditions.getTotalItems().size() > mSpotsWithForecastConditions.getItemsLoaded().size()) {
                    SharedMemoryManager.getInstance(getActivity()).setSpotList(mSpotsWithForecastConditions.getTotalItems());
                } else {
                    SharedMemoryManager.getInstance(getActivity()).setSpotList(mSpotsWithForecastConditions.getItemsLoaded());
                }
                Intent i = new Intent(getActivity(), Detailed.class);
                i.putExtra("selected_date", getSelectedDate());
                i.putExtra("reload_map", false);
                i.putExtra("force_map", true);
                AppPreferences.getInstance(getActivity()).setExploreSeekBarkey(FavoritesFragment.this);
                AppPreferences.getInstance(getActivity()).setExploreWindFilterKey(FavoritesFragment.this);
                MainActivity activity = (MainActivity) getActivity();
                startActivityForResult(i, 1);
            }
        });

        int spotCount = mSpotsWithForecastConditions.getItemsLoaded().size();

        // Exactly one spot picks the singular format; every other count, including 0, uses the
        // plural one, so 4 loaded spots are passed into the plural format as its number.
        String infoHeaderExtraField = spotCount != 1 ? getString(R.string.FavoritesPluralCountFormat) : getString(R.string.FavoritesSingleCountFormat);
        infoView.setText(String.format(infoHeaderExtraField, spotCount));

        return rootView;

    }

    @Override
    public String getTitle() {
        return getString(R.string.Favorites);
    }


    @Override
    public void refreshAll() {
        refreshList(true);
    }

    @Override
    public void restart() {
        getFavoriteSpots();
    }

    @Override
    public String getSubtitle() {
        return getBasicSubtitleString();
    }

    @Override
    protected void refreshList(boolean showProgress) {
        // Without a spot list there is nothing to load forecasts for, so the call is skipped;
        // refreshAll passes true here to show the spinner.
        if (mSpots != null) {
            if (showProgress) {
                showSpinner();
            }
            getNewForecastConditions(getThumbHour());
        }
    }

    @Override
    public void updateHeader() {
        ((MainActivity) getActivity()).setSubtitle(getBasicSubtitleString(), false);
    }

    public void getFavoriteSpots() {

        // The user is read from the Session again on each fetch, so a change of user is reflected.
        mUser = Session.getInstance(getActivity()).getUser();

        final SpotListParser spotListParser = new SpotListParser(getActivity(), true);

        showSpinner();
        ForecastApi.getFavoriteSpots(getActivity(), mUser, spotListParser, new OnNewApiRequest() {
            @Override
            public void onSuccess() {
                onNewFavoriteList(spotListParser);
                // Clearing the flag after a successful load lets onCreateView reuse these results
                // next time instead of fetching again.
                mFavoritesUpdated = false;
            }

            @Override
            public void onFailure() {
                showNetworkErrorEmptyState();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        mRootView = rootView;

        // Each view creation reports a screen view to analytics.
        mTracker.setScreenName("Favorites view");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        initializeEmptyStates(rootView);

        // Loaded conditions are reused only when they exist, are not empty and favorites have not
        // been updated since; every other case fetches from the server.
        if (mSpotsWithForecastConditions != null && !mFavoritesUpdated) {
            if (mSpotsWithForecastConditions.getItemsLoaded().size() == 0) {
                getFavoriteSpots();
            } else {
                setAdapter();
            }
        } else {
            getFavoriteSpots();
        }

        return rootView;
    }

    private void onNewFavoriteList(SpotListParser spotListParser) {
        this.mSpots = spotListParser.getResult();
        getNewForecastConditions(getThumbHour());
    }

    @Override
    public void retry(int type) {
        // type 1 opens the search view instead of reloading
        if (type != 1) {
            // Empty states are hidden first so they do not cover the list while it reloads.
            hideEmptyStates();
            getFavoriteSpots();
        } else {
            ((MainActivity) getActivity()).expandSearchView();
        }
    }

}
