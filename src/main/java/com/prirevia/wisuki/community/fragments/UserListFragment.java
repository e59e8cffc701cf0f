/*
 * Base for fragments that list community users in a paged RecyclerView. Subclasses fetch a page in
 * getUsers(page) and hand the result to addItems. The first page builds the adapter and attaches
 * an endless-scroll listener that asks for later pages. Later pages go into a 25-per-page
 * paginator and refresh the same adapter, and a session change resets paging and reloads page 0.
 */
package com.prirevia.wisuki.community.fragments;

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
import com.prirevia.wisuki.community.adapters.UsersAdapter;
import com.prirevia.wisuki.community.models.SocialUser;
import com.prirevia.wisuki.community.util.EndlessRecyclerOnScrollListener;
import com.prirevia.wisuki.community.util.ItemsPaginator;
import com.daimajia.swipe.util.Attributes;

import java.util.ArrayList;

public abstract class UserListFragment extends CommunityFragment {

    @BindView(R.id.SRL)
    SwipeRefreshLayout mSwipeRefreshLayout;

    protected ItemsPaginator<SocialUser> mUsers = new ItemsPaginator<>(25);
    private EndlessRecyclerOnScrollListener mEndlessScrollListener;

    protected boolean showBlockOnSwipe;
    private RecyclerView mRecyclerView;
    private View mLoadingLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        super.onCreateView(inflater, container, savedState);

        View mainView = inflater.inflate(R.layout.user_list_layout, container, false);
        ButterKnife.bind(this, mainView);

        // Swipe-to-refresh is used only as a loading spinner, and setRefreshing is posted so it
        // runs after the view is attached.
        mSwipeRefreshLayout.setEnabled(false);

        mSwipeRefreshLayout.post(() -> mSwipeRefreshLayout.setRefreshing(true));

        // Footer loading view
        mLoadingLayout = inflater.inflate(R.layout.search_footer, container, false);
        RelativeLayout rootLayout = (RelativeLayout) mainView.findViewById(R.id.searchCommunityRootLayout);
        mLoadingLayout.setVisibility(View.INVISIBLE);
        rootLayout.addView(mLoadingLayout);

        mRecyclerView = (RecyclerView) mainView.findViewById(R.id.usersList);
        // Read once when the view is built; subclasses that return true let a swipe on a row offer
        // blocking.
        showBlockOnSwipe = isShowBlockOnSwipe();

        LinearLayoutManager manager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(manager);

        mEndlessScrollListener = new EndlessRecyclerOnScrollListener(manager) {
            @Override
            public void onLoadMore(int page) {
                getUsers(page);
            }
        };

        // Paging is reset before the first request so addItems treats the answer as the first
        // page.
        mUsers.reset();
        getUsers(0);

        return mainView;
    }

    @Override
    public void onSessionChanged() {
        super.onSessionChanged();
        mUsers.reset();
        getUsers(0);
    }

    @Override
    public void onPendingSessionChangedAction() {
        onSessionChanged();
    }

    public UsersAdapter getAdapter() {
        return (UsersAdapter) mRecyclerView.getAdapter();
    }


    protected void addItems(ArrayList<SocialUser> users) {
        mRecyclerView.setVisibility(View.VISIBLE);
        mLoadingLayout.setVisibility(View.INVISIBLE);

        // The first page creates the adapter and only then attaches the scroll listener, so
        // load-more can't fire before any users are shown. Later pages append to the paginator and
        // pass the full loaded list to the adapter.
        if (mUsers.isFirstPage()) {

            mUsers.addItems(users, true);
            UsersAdapter adapter = new UsersAdapter(users, getCommunity(), mUsers.isLastPage(), showBlockOnSwipe);
            // Single mode keeps at most one row swiped open at a time.
            adapter.setMode(Attributes.Mode.Single);
            mRecyclerView.setAdapter(adapter);
            // Listeners
            mRecyclerView.addOnScrollListener(mEndlessScrollListener);

        } else {
            mUsers.addItems(users, true);
            getAdapter().updateAdapter(mUsers.getItemsLoaded(), mUsers.isLastPage());
        }
    }

    protected abstract void getUsers(int page);

    /**
     * By default rows offer no block action on swipe.
     */
    protected boolean isShowBlockOnSwipe() {
        return false;
    }
}
