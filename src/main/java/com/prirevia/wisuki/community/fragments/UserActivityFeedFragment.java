/*
 * Shows the user's private notification feed, backed by a local Realm cache. onCreateView opens
 * Realm, queries private-scope notifications newest first, and shows the first cached page before
 * asking the server for page 0. Each page from the server is written to Realm and appended to the
 * paginator; when a request fails, the same page is sliced from the cache instead. On either path
 * page 0 resets the paginator, and scrolling near the end requests further pages until the
 * paginator reports the last page.
 */
package com.prirevia.wisuki.community.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.prirevia.wisuki.R;
import com.prirevia.wisuki.community.adapters.UserSocialActivityAdapter;
import com.prirevia.wisuki.community.api.CommunityApi;
import com.prirevia.wisuki.community.models.realm_objects.UserNotifications;
import com.prirevia.wisuki.community.util.EndlessRecyclerOnScrollListener;
import com.prirevia.wisuki.community.util.ItemsPaginator;
import com.prirevia.wisuki.community.util.WisukiNotificationManager;
import com.prirevia.wisuki.interfaces.CommunityRequestDone;
import com.prirevia.wisuki.singletons.RealmUtils;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;

public class UserActivityFeedFragment extends TabCommunityFragment {

    @BindView(R.id.activityFeedRV)
    RecyclerView mUserActivityRecyclerView;

    @BindView(R.id.SRL)
    SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Opened in onCreateView; an instance that is still open is closed first, so recreating the
     * view does not leave two open.
     */
    protected Realm mRealm;

    protected RealmResults<UserNotifications> mActivityResultsRealm;

    /**
     * 25 items per page, which is also the cache slice size: page 2 reads items 50 to 74.
     */
    protected ItemsPaginator<UserNotifications> mActivityPaginator = new ItemsPaginator<>(25);

    public static UserActivityFeedFragment newInstance(Community community) {
        UserActivityFeedFragment communityTabOne = new UserActivityFeedFragment();
        communityTabOne.setCommunity(community);
        return communityTabOne;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_user_activiy_feed, container, false);
        ButterKnife.bind(this, rootView);
        if (mRealm != null && !mRealm.isClosed()) {
            mRealm.close();
        }
        mRealm = RealmUtils.buildDatabase(getContext());
        // Must follow opening mRealm, which the query uses, and must come before
        // loadFirstPageFromDB, which slices these results.
        mActivityResultsRealm = getRealmResults();

        // The adapter is set here with cached items; loadFeedPage's callbacks reach it through
        // getAdapter, so this has to come before any request finishes.
        loadFirstPageFromDB();

        mUserActivityRecyclerView.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mUserActivityRecyclerView.setLayoutManager(mLayoutManager);

        // Pull to refresh is disabled; the callbacks below only switch the refresh indicator off.
        mSwipeRefreshLayout.setEnabled(false);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.color_wsk_alert0,
                R.color.color_wsk_alert1,
                R.color.color_wsk_alert2,
                R.color.color_wsk_alert3);
        /*
      Load more posts when reach bottom
     */
        EndlessRecyclerOnScrollListener endlessScrollListener = new EndlessRecyclerOnScrollListener(mLayoutManager) {
            @Override
            public void onLoadMore(final int page) {
                // Once the paginator reports the last page, further scrolling requests nothing.
                if (!mActivityPaginator.isLastPage()) {
                    loadFeedPage(page);
                }
            }
        };
        mUserActivityRecyclerView.addOnScrollListener(endlessScrollListener);
        loadFeedPage(0);

        setHasOptionsMenu(true);
        return rootView;
    }

    private void loadFirstPageFromDB() {
        loadFirstPageFromDBIntoPaginator();
        UserSocialActivityAdapter adapter = new UserSocialActivityAdapter(this,
                mActivityPaginator.getItemsLoaded(),
                mActivityPaginator.isLastPage());
        mUserActivityRecyclerView.setAdapter(adapter);
    }

    @Override
    public String getTitle() {
        return getString(R.string.Activity);
    }

    protected RealmResults<UserNotifications> getRealmResults() {
        return mRealm.where(UserNotifications.class)
                .equalTo("scope", Integer.valueOf(UserNotifications.SCOPE_PRIVATE))
                .sort("id", Sort.DESCENDING)
                .findAll();
    }

    private void loadFirstPageFromDBIntoPaginator() {
        ArrayList<UserNotifications> notifications = getPageFromDataBase(0);
        // Resetting before adding makes this replace the shown items, which onSessionChanged
        // relies on.
        mActivityPaginator.reset();
        mActivityPaginator.addItems(notifications, false);
    }

    private ArrayList<UserNotifications> getPageFromDataBase(int page) {
        // Offset is page times items per page, so page 1 covers items 25 to 49 of the newest-first
        // results.
        return RealmUtils.slice(mActivityResultsRealm, page * mActivityPaginator.getItemsPerPage(),
                mActivityPaginator.getItemsPerPage());
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if(isVisibleToUser) {
            WisukiNotificationManager.getInstance().resetPrivateNotifications();
        }
    }

    @Override
    public void onResumeFromBackStack() {
        super.onResumeFromBackStack();
        onResume();
    }

    @Override
    public void onNewNotificationReceived() {
        super.onNewNotificationReceived();
        // Reloading page 0 resets the paginator, so the list restarts from the newest
        // notifications.
        WisukiNotificationManager.getInstance().reset();
        loadFeedPage(0);
    }

    public UserSocialActivityAdapter getAdapter() {
        return ((UserSocialActivityAdapter)mUserActivityRecyclerView.getAdapter());
    }

    protected void updateDataBase(ArrayList<UserNotifications> activity) {
        // copyToRealmOrUpdate needs an open transaction; objects that already exist under the same
        // primary key are updated rather than added again.
        mRealm.beginTransaction();
        mRealm.copyToRealmOrUpdate(activity);
        mRealm.commitTransaction();
    }

    @Override
    public void onSessionChanged() {
        super.onSessionChanged();
        // Rebuilds the list from the cache only; no request is sent here.
        loadFirstPageFromDB();
    }

    protected void loadFeedPage(final int page) {
        CommunityApi.getUserSocialActivityFeed(getContext(),
                mUser, page,  new CommunityRequestDone<ArrayList<UserNotifications>>() {
                    @Override
                    public void onSuccess(final ArrayList<UserNotifications> activity) {
                        // Page 0 replaces the list instead of appending to it.
                        if (page == 0) {
                            mActivityPaginator.reset();
                        }
                        // Written before appending, so a later failed request for this page can
                        // still read these items from the cache.
                        updateDataBase(activity);
                        mSwipeRefreshLayout.setRefreshing(false);
                        mActivityPaginator.addItems(activity, true);
                        getAdapter().updateAdapter(mActivityPaginator.getItemsLoaded(),
                                mActivityPaginator.isLastPage());
                    }
                    @Override
                    public void onError(ErrorCode errorCode) {
                        // Fall back to the cached page when the request fails
                        mSwipeRefreshLayout.setRefreshing(false);
                        // Reads the cached page at the same offset; if the cache holds fewer
                        // items, the paginator gets a short or empty list.
                        ArrayList<UserNotifications> activity = getPageFromDataBase(page);
                        if (page == 0) {
                            mActivityPaginator.reset();
                        }
                        mActivityPaginator.addItems(activity, true);
                        getAdapter().updateAdapter(mActivityPaginator.getItemsLoaded(),
                                mActivityPaginator.isLastPage());
                    }
                });
    }
}
