/*
 * Shows a paged list of recommended users loaded through CommunityApi. onCreateView sets up the
 * RecyclerView with a vertical linear layout, turns on the refresh indicator, resets the paginator
 * and requests page 0. An endless-scroll listener then asks for later pages as the user scrolls.
 * Every successful response goes through addItems, which on the first page installs a new adapter
 * and on later pages passes all items loaded so far to the existing adapter.
 */
package com.prirevia.wisuki.community.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.prirevia.wisuki.R;
import com.prirevia.wisuki.community.adapters.UserRecommendationsAdapter;
import com.prirevia.wisuki.community.api.CommunityApi;
import com.prirevia.wisuki.community.models.UserRecommendation;
import com.prirevia.wisuki.community.ui.WisukiSwipeRefresh;
import com.prirevia.wisuki.community.util.EndlessRecyclerOnScrollListener;
import com.prirevia.wisuki.community.util.ItemsPaginator;
import com.prirevia.wisuki.interfaces.CommunityRequestDone;

import java.util.ArrayList;

public class UserRecommendationsFragment extends CommunityFragment {

    @BindView(R.id.usersList)
    RecyclerView mUserList;
    @BindView(R.id.SRL)
    WisukiSwipeRefresh mWisukiSwipeRefresh;
    private View mLoadingLayout;
    /**
     * Holds the pages loaded so far; its first-page and last-page flags choose the branch in
     * addItems and are passed on to the adapter.
     */
    protected ItemsPaginator<UserRecommendation> mUsers = new ItemsPaginator<>(25);

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.user_list_layout, container, false);

        ButterKnife.bind(this, view);

        mLoadingLayout = inflater.inflate(R.layout.search_footer, null);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(
                getActivity());

        // Tells the RecyclerView that adapter changes do not alter its own size, so it does not
        // re-measure itself when items are added.
        mUserList.setHasFixedSize(true);
        mUserList.setLayoutManager(linearLayoutManager);
        mUserList.setItemAnimator(new DefaultItemAnimator());

        EndlessRecyclerOnScrollListener mOnScrollListener = new EndlessRecyclerOnScrollListener(
                linearLayoutManager) {
            @Override
            public void onLoadMore(final int current_page) {
                // Requests the page number tracked by the scroll listener; its result arrives
                // through the same callbacks as page 0.
                getPage(current_page);
            }
        };

        // Posted rather than called directly, so the indicator is switched on after the view has
        // been attached and laid out.
        mWisukiSwipeRefresh.post(new Runnable() {

            public void run() {
                mWisukiSwipeRefresh.setRefreshing(true);
            }
        });

        mWisukiSwipeRefresh.setEnabled(false);

        // Reset before the page 0 request, so a recreated view does not carry pages from an
        // earlier one.
        mUsers.reset();
        getPage(0);

        mUserList.addOnScrollListener(mOnScrollListener);

        return view;
    }

    private void getPage(int page) {
        // The response arrives later through the callback: success appends the items, and failure
        // only stops the indicator, leaving the list as it was and not retrying.
        CommunityApi.getFriendRecommendationList(getContext(), page, new CommunityRequestDone<ArrayList<UserRecommendation>>() {
            @Override
            public void onSuccess(ArrayList<UserRecommendation> pusers) {
                addItems(pusers);
            }

            @Override
            public void onError(final CommunityRequestDone.ErrorCode errorCode) {
                mWisukiSwipeRefresh.setRefreshing(false);
            }

        });
    }

    /**
     * Returns null until addItems has set the first adapter; the cast assumes no other adapter
     * type is set on the list.
     */
    public
    UserRecommendationsAdapter getAdapter() {
        return (UserRecommendationsAdapter) mUserList.getAdapter();
    }

    /**
     * Handles one page of results. isFirstPage is checked before the page is recorded, so the
     * branch reflects the paginator's state from before this response.
     */
    protected void addItems(final ArrayList<UserRecommendation> pusers) {

        mWisukiSwipeRefresh.setRefreshing(false);
        mUserList.setVisibility(View.VISIBLE);
        mLoadingLayout.setVisibility(View.INVISIBLE);
        UserRecommendationsAdapter mUserRecommendationsAdapter;

        if (mUsers.isFirstPage()) {

            mUsers.addItems(pusers, true);

            // The first adapter is built from this page's list itself, together with the last-page
            // flag.
            mUserRecommendationsAdapter = new UserRecommendationsAdapter(pusers, getActivity(), mUsers.isLastPage(),
                    0, null);

            mUserList.setAdapter(mUserRecommendationsAdapter);
        } else {
            mUsers.addItems(pusers, true);
            // Later pages hand over all items loaded so far, not just this page, along with the
            // updated last-page flag.
            getAdapter().updateAdapter(mUsers.getItemsLoaded(), mUsers.isLastPage());
        }

    }
}
