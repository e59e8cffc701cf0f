/*
 * Fragment listing the users the session user has blocked, loaded page by page from CommunityApi.
 * The first page creates a BlockedUsersAdapter and registers an endless-scroll listener that
 * requests later pages, which are merged through the ItemsPaginator into the existing adapter. An
 * empty first page shows a dedicated empty-state view, and each response or error stops the
 * refresh spinner.
 */
package com.prirevia.wisuki.community.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.prirevia.wisuki.R;
import com.prirevia.wisuki.community.adapters.BlockedUsersAdapter;
import com.prirevia.wisuki.community.adapters.UsersAdapter;
import com.prirevia.wisuki.community.api.CommunityApi;
import com.prirevia.wisuki.community.models.SocialUser;
import com.prirevia.wisuki.community.util.EmptyStates;
import com.prirevia.wisuki.community.util.EndlessRecyclerOnScrollListener;
import com.prirevia.wisuki.community.util.ItemsPaginator;
import com.prirevia.wisuki.helpers.Session;
import com.prirevia.wisuki.interfaces.CommunityRequestDone;
import com.prirevia.wisuki.objects.User;
import com.daimajia.swipe.util.Attributes;

import java.util.ArrayList;

public class BlockedUsers extends Fragment {

    @BindView(R.id.usersList)
    RecyclerView mRecyclerView;
    @BindView(R.id.SRL)
    SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Filled from isShowBlockOnSwipe, which subclasses can override.
     */
    protected boolean showBlockOnSwipe;
    private View mLoadingLayout;
    protected ItemsPaginator<SocialUser> mUsers = new ItemsPaginator<>(25);
    private View mNoBlockedUsersEmptyState;

    private EndlessRecyclerOnScrollListener mEndlessScrollListener;
    private User mUser;
    private SocialUser mSocialUser;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Both users are read once here and reused for every page request.
        mUser = Session.getInstance(getActivity()).getUser();
        mSocialUser = Session.getInstance(getActivity()).getSocialUser();

        View view = inflater.inflate(R.layout.user_list_layout, container, false);
        // The empty state is added to the root before binding and stays hidden until a first page
        // comes back empty.
        prepareEmptyStates((ViewGroup) view);
        ButterKnife.bind(this, view);
        // Pull-to-refresh gestures are off; the spinner serves only as a loading indicator,
        // started in a post so it runs once the layout is attached.
        mSwipeRefreshLayout.setEnabled(false);
        mSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(true);
            }
        });

        // Footer view added invisible to the root layout and hidden again each time items arrive.
        mLoadingLayout = inflater.inflate(R.layout.search_footer, container, false);
        RelativeLayout rootLayout = view.findViewById(R.id.searchCommunityRootLayout);
        mLoadingLayout.setVisibility(View.INVISIBLE);
        rootLayout.addView(mLoadingLayout);

        showBlockOnSwipe = isShowBlockOnSwipe();

        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mEndlessScrollListener = new EndlessRecyclerOnScrollListener(linearLayoutManager) {
            @Override
            public void onLoadMore(int currentPage) {
                getUsers(currentPage);
            }
        };

        // Resets the paginator so the first response takes the first-page path in addItems.
        mUsers.reset();
        getUsers(0);

        return view;
    }

    private void prepareEmptyStates(ViewGroup layout) {

        mNoBlockedUsersEmptyState = EmptyStates.getEmptyState(EmptyStates.EmptyStateType.NO_BLOCKED_USERS, layout, null);
        mNoBlockedUsersEmptyState.setVisibility(View.GONE);
        layout.addView(mNoBlockedUsersEmptyState);

    }

    private void showEmptyState(View layout) {
        // Brought to the front so it draws above the list in the shared root.
        layout.bringToFront();
        layout.setVisibility(View.VISIBLE);
    }

    protected void getUsers(final int page) {
        CommunityApi.getBlockedUsersList(mUser, mSocialUser, page, new CommunityRequestDone<ArrayList<SocialUser>>() {
            @Override
            public void onSuccess(ArrayList<SocialUser> response) {
                // Only page 0 with no results counts as empty; an empty later page just adds
                // nothing.
                if (page == 0 && response.size() == 0) {
                    showEmptyState(mNoBlockedUsersEmptyState);
                }
                mSwipeRefreshLayout.setRefreshing(false);
                addItems(response);
            }

            @Override
            public void onError(ErrorCode errorCode) {
                // On error the spinner stops but nothing else changes, and no retry is scheduled.
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    public UsersAdapter getAdapter() {
        return (UsersAdapter) mRecyclerView.getAdapter();
    }

    protected void addItems(ArrayList<SocialUser> users) {
        mRecyclerView.setVisibility(View.VISIBLE);
        mLoadingLayout.setVisibility(View.INVISIBLE);
        // The first-page check runs before this page is added to the paginator. The first adapter
        // gets this response list with swipe mode Single, so only one row is open at a time, and
        // the scroll listener is registered only here so later pages load after the list exists.
        if (mUsers.isFirstPage()) {
            mUsers.addItems(users, true);
            BlockedUsersAdapter blockedUsersAdapter = new BlockedUsersAdapter(users, getActivity(), mUsers.isLastPage());
            blockedUsersAdapter.setMode(Attributes.Mode.Single);
            mRecyclerView.setAdapter(blockedUsersAdapter);
            mRecyclerView.addOnScrollListener(mEndlessScrollListener);
        } else {
            mUsers.addItems(users, true);
            // Later pages pass the paginator's full loaded list to the adapter with the updated
            // last-page flag.
            getAdapter().updateAdapter(mUsers.getItemsLoaded(), mUsers.isLastPage());
        }
    }

    protected boolean isShowBlockOnSwipe() {
        return true;
    }

}
