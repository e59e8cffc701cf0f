/*
 * Shows the news notifications feed, fetched page by page from the server and stored in the Realm
 * database, with the stored copy as fallback when a request fails. In both paths, page 0 resets
 * the paginator before the page's items are added and the adapter is refreshed. News notifications
 * are reset whenever the page becomes visible.
 */
package com.prirevia.wisuki.community.fragments;

import com.prirevia.wisuki.R;
import com.prirevia.wisuki.community.api.CommunityApi;
import com.prirevia.wisuki.community.models.realm_objects.UserNotifications;
import com.prirevia.wisuki.community.util.WisukiNotificationManager;
import com.prirevia.wisuki.interfaces.CommunityRequestDone;
import com.prirevia.wisuki.singletons.RealmUtils;

import io.realm.RealmResults;

import java.util.ArrayList;

public class NewsFeedFragment extends UserActivityFeedFragment {

    public static NewsFeedFragment newInstance(Community mCommunity) {

        NewsFeedFragment fragment = new NewsFeedFragment();
        fragment.setCommunity(mCommunity);
        return fragment;
    }

    @Override
    protected RealmResults<UserNotifications> getRealmResults() {
        // scope 1 holds the news notifications
        return mRealm.where(UserNotifications.class).equalTo("scope", Integer.valueOf(UserNotifications.SCOPE_NEWS)).findAll();
    }

    private ArrayList<UserNotifications> getPageFromDataBase(final int page) {
        // The offset is page times page size; e.g. with 20 per page, page 2 reads stored items 40
        // to 59.
        return RealmUtils.slice(mActivityResultsRealm, page * (mActivityPaginator.getItemsPerPage()), mActivityPaginator.getItemsPerPage());
    }

    @Override
    public String getTitle() {
        return getString(R.string.COM_Activity_Featured);
    }

    @Override
    public void onNewNotificationReceived() {
        // Adds nothing to the base behaviour.
        super.onNewNotificationReceived();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            // Runs each time the page becomes visible, not just the first time.
            WisukiNotificationManager.getInstance().resetNewsNotifications();
        }
    }

    @Override
    protected void loadFeedPage(final int page) {
        CommunityApi.getNewsFeed(getContext(), page, new CommunityRequestDone<ArrayList<UserNotifications>>() {

            @Override
            public void onSuccess(ArrayList<UserNotifications> result) {

                if (page == 0) {
                    mActivityPaginator.reset();
                }

                // Stored before display so a later failed request can serve this page from the
                // database.
                updateDataBase(result);

                mActivityPaginator.addItems(result, true);
                getAdapter().updateAdapter(mActivityPaginator.getItemsLoaded(), mActivityPaginator.isLastPage());

            }

            @Override
            public void onError(ErrorCode code) {
                mSwipeRefreshLayout.setRefreshing(false);

                // The same page is sliced from stored results, so paging goes on with data from
                // earlier successful loads.
                ArrayList<UserNotifications> result = getPageFromDataBase(page);

                if (page == 0) {
                    mActivityPaginator.reset();
                }

                mActivityPaginator.addItems(result, true);
                getAdapter().updateAdapter(mActivityPaginator.getItemsLoaded(), mActivityPaginator.isLastPage());
            }
        });
    }
}
