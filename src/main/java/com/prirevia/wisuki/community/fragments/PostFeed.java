/*
 * Base fragment for a paginated community post list with pull-to-refresh. Subclasses supply
 * getFeed to fetch a page and delegateAddNewPost to handle a newly created post. onCreateView
 * builds the list, the footer, the refresh layout, the empty states and the broadcast receivers,
 * then resets the paginator and requests page 0. Results return through addItems, which builds a
 * fresh PostAdapter on the first page and appends to the existing one after that.
 * onActivityCreated installs the single ListView scroll listener, which forwards events to every
 * listener collected by addScrollListener. Session changes, block broadcasts and swipe refresh all
 * reset the paginator and reload page 0.
 */
package com.prirevia.wisuki.community.fragments;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.prirevia.wisuki.R;
import com.prirevia.wisuki.community.activities.GalleryActivity;
import com.prirevia.wisuki.community.adapters.PostAdapter;
import com.prirevia.wisuki.community.models.Post;
import com.prirevia.wisuki.community.util.EmptyStates;
import com.prirevia.wisuki.community.util.ItemsPaginator;
import com.prirevia.wisuki.community.util.MostVisibleItem;
import com.prirevia.wisuki.community.util.VideoPlayerManagerFactory;
import com.prirevia.wisuki.helpers.Broadcaster;
import com.prirevia.wisuki.helpers.Session;
import com.prirevia.wisuki.helpers.SharedMemoryManager;
import com.prirevia.wisuki.interfaces.CommunityRequestDone;
import com.prirevia.wisuki.scroll.EndlessScrollListener;

import java.util.ArrayList;

import timber.log.Timber;

public abstract class PostFeed extends TabCommunityFragment implements SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = "PostFeed";
    /**
     * Posts
     */
    protected ItemsPaginator<Post> mPosts;


    protected SwipeRefreshLayout mRefreshLayout;
    protected ListView mListView;
    /**
     * Pagination spinner row; it is shown while the next page loads and removed from the list once
     * the paginator reports the last page.
     */
    protected View mFooterView;
    /**
     * Refresh spinner start offset in pixels, computed in prepareRefreshLayout and passed to
     * setProgressViewOffset together with mEndTarget.
     */
    private int mStartTarget;
    protected int mEndTarget;
    private boolean sliderChange;
    /**
     * Listeners that the ListView's one real scroll listener forwards to, in insertion order;
     * addScrollListener keeps at most one per concrete class.
     */
    private ArrayList<AbsListView.OnScrollListener> mScrollListeners;
    private BroadcastReceiver mPostUpdatesReceiver;
    private BroadcastReceiver mNewPostCreatedReceiver;
    private BroadcastReceiver mBlockedUsedReceived;
    private View mRootView;
    /**
     * Empty States
     */
    private ArrayList<View> mEmptyStates;
    /**
     * Both empty-state views are also tracked in mEmptyStates, so hideAllEmptyStates can hide them
     * together.
     */
    private View mNoPostsEmptyState;
    protected View mNetworkErrorEmptyState;
    private View mCommunityFloatingActionButton;

    public PostFeed() {
        mScrollListeners = new ArrayList<>();
        // The paginator is created with 10 and is reset before every page-0 reload.
        mPosts = new ItemsPaginator<>(10);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private static final String LOGTAG = "SliderFragment";

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Show CommunityFilter menu item
        MenuItem menuItem = menu.findItem(R.id.action_community_filter);
        if (menuItem != null) {
            menuItem.setVisible(true);
        }

    }

    /**
     * Captures the first visible adapter position and its pixel offset relative to the list's top
     * padding. For example, a first child at top -30 with padding 10 gives offset -40. With no
     * child laid out, the offset stays 0.
     */
    protected ListScroll getScrollPosition() {
        // The view that corresponds to the ListView's first visible item
        int position = mListView.getFirstVisiblePosition();
        View v = mListView.getChildAt(0);
        int offset = 0;
        int firsOffset = 0;
        if (v != null) {
            // The distance from the top of the ListView's containing view
            // to the top of the ListView's first visible item's view
            // (usually this is a negative value).
            firsOffset = v.getTop();
            offset = firsOffset - mListView.getPaddingTop();
        }

        ListScroll data = new ListScroll();
        data.position = position;
        data.offset = offset;
        return data;
    }

    /**
     * Hook that runs right after the ListView is found, before the footer is added and before any
     * adapter is set, so subclasses can add header views here.
     */
    public void onListReadyToAddHeaders() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mEmptyStates = new ArrayList<>();

        mRootView = inflater.inflate(R.layout.post_feed, null, false);
        mListView = (ListView) mRootView.findViewById(R.id.postRecyclerView);
        // Headers must be added before addFooterToList and setAdapter, which is why this call
        // comes first.
        onListReadyToAddHeaders();
        mRefreshLayout = (SwipeRefreshLayout) mRootView.findViewById(R.id.postsSRL);
        mCommunityFloatingActionButton = mRootView.findViewById(R.id.communityFAB);
        mCommunityFloatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent galleryIntent = new Intent(getActivity(), GalleryActivity.class);
                // Started from the hosting activity, so the result for request code 11 goes to the
                // activity, unlike the empty-state action, which starts the gallery from the
                // fragment.
                getActivity().startActivityForResult(galleryIntent, 11);
            }
        });
        addFooterToList();

        mRefreshLayout.setColorSchemeResources(R.color.color_wsk_alert0, R.color.color_wsk_alert1,
                R.color.color_wsk_alert2, R.color.color_wsk_alert3);

        // On each load-more request, shows the footer and fetches the paginator's current page;
        // after the last page it removes the footer instead.
        EndlessScrollListener endlessScrollListener = new EndlessScrollListener() {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {

                if (!mPosts.isLastPage()) {
                    mFooterView.setVisibility(View.VISIBLE);
                    getFeed(mPosts.getCurrentPage());

                } else {
                    mListView.removeFooterView(mFooterView);
                }
            }
        };

        addScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                Timber.d("Scroll state: " + scrollState);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        // Anonymous listeners each have their own runtime class, so this one and the logging
        // listener above are both kept despite the class-based dedup.
        addScrollListener((mFABScrollListener));


        // Redraws the rows when a post update is broadcast, but only while the fragment is visible
        // and an adapter exists.
        mPostUpdatesReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                PostAdapter adapter = getAdapter();
                if (isVisible() && adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        };

        // The broadcast carries no post; the new post is read from the shared selected post and
        // handed to the subclass.
        mNewPostCreatedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Post newPost = SharedMemoryManager.getInstance(context).getSelectedPost();
                delegateAddNewPost(newPost);
            }
        };

        // A blocked-user broadcast reloads the whole feed, the same way a session change does.
        mBlockedUsedReceived = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onSessionChanged();
            }
        };

        // A nav bar height of 0 places the spinner using only the dimension resources.
        prepareRefreshLayout(0);
        onPrepareEmptyStates((ViewGroup) mRootView);
        // These three receivers are registered here and unregistered in onDestroyView.
        Broadcaster.registerForPostUpdates(getActivity(), mPostUpdatesReceiver);
        Broadcaster.registerForNewPostCreated(getContext(), mNewPostCreatedReceiver);
        Broadcaster.registerForBlockedUser(getContext(), mBlockedUsedReceived);
        // Added last, so in the forwarded order it runs after the logging and button listeners.
        addScrollListener(endlessScrollListener);
        setHasOptionsMenu(true);
        // The reset comes before the page-0 request, so addItems treats the first response as a
        // fresh list.
        mPosts.reset();
        getFeed(0);
        return mRootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Mirrors the registration in onCreateView, so each new view registers a fresh set of
        // receivers.
        Broadcaster.unregisterReceiver(getContext(), mNewPostCreatedReceiver);
        Broadcaster.unregisterReceiver(getContext(), mPostUpdatesReceiver);
        Broadcaster.unregisterReceiver(getContext(), mBlockedUsedReceived);
    }

    public abstract void delegateAddNewPost(Post post);

    /**
     * Subclasses fetch the requested page and report back through addItems, finishLoading and the
     * empty-state helpers.
     */
    protected abstract void getFeed(int page);

    @Override
    public void onPrepareEmptyStates(ViewGroup container) {
        super.onPrepareEmptyStates(container);

        // The no-posts action opens the gallery with request code 11, started from the fragment
        // itself.
        mNoPostsEmptyState = EmptyStates.getEmptyState(EmptyStates.EmptyStateType.FEED_SPOT, container,

                new EmptyStates.EmptyStateAction() {
                    @Override
                    public void onClick() {
                        Intent galleryIntent = new Intent(getActivity(), GalleryActivity.class);
                        startActivityForResult(galleryIntent, 11);
                    }
                }
        );
        mNoPostsEmptyState.setVisibility(View.GONE);

        // Retry requests page 0 again without resetting the paginator first.
        mNetworkErrorEmptyState = EmptyStates.getEmptyState(EmptyStates.EmptyStateType.NETWORK, container, new EmptyStates.EmptyStateAction() {
            @Override
            public void onClick() {
                getFeed(0);
            }
        });
        mNetworkErrorEmptyState.setVisibility(View.GONE);

        // Each view is attached to the container and also recorded, so hideAllEmptyStates can
        // reach it.
        addEmptyState(mNetworkErrorEmptyState, container);
        addEmptyState(mNoPostsEmptyState, container);
    }

    protected void addEmptyState(View emptyState, ViewGroup container) {
        mEmptyStates.add(emptyState);
        container.addView(emptyState);
    }


    protected void hideAllEmptyStates() {
        for (View emptyState : mEmptyStates) {
            emptyState.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // A list with header or footer views wraps its adapter in a HeaderViewListAdapter, so the
        // adapter is unwrapped before video playback is stopped.
        ListAdapter adapter = mListView.getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }


        if (adapter instanceof PostAdapter) {
            ((PostAdapter) adapter).stopAllPlayBacks();
        }
    }

    protected void showNoSpotsEmptyState() {
        showEmptyState(mNoPostsEmptyState);
    }


    /**
     * Shows the spinner, drops all loaded posts and reloads from page 0.
     */
    @Override
    public void onSessionChanged() {
        startLoading();
        mPosts.reset();
        getFeed(0);
    }

    @Override
    public void onPendingSessionChangedAction() {
        onSessionChanged();
    }


    /**
     * Does nothing when the fragment is detached. Example: with a resting offset of 100px, a
     * radius of 40px and a nav bar of 0, the end target is 60 and the start target is -40. Each
     * float is truncated to int before subtracting.
     */
    protected void prepareRefreshLayout(int navBarHeight) {
        if (getActivity() != null) {
            mRefreshLayout.setOnRefreshListener(this);
            final float endPosition = getResources().getDimension(R.dimen.feed_refresh_resting_offset);
            final float radius = getResources().getDimension(R.dimen.refreshing_circle_size);
            mEndTarget = (int) endPosition - (int) radius + navBarHeight;
            mStartTarget = -(int) radius + navBarHeight;
            mRefreshLayout.setProgressViewOffset(true, mStartTarget, mEndTarget);
        }
    }

    /**
     * Hides any empty state and inserts the post at index 0 of the loaded items. Without an
     * adapter, the post is only stored in the paginator's list.
     */
    protected void addNewPost(Post newPost) {
        hideAllEmptyStates();
        mPosts.getItemsLoaded().add(0, newPost);
        PostAdapter adapter = getAdapter();
        if (adapter == null) {
            return;
        }
        adapter.updateList(mPosts.getItemsLoaded());
        adapter.notifyDataSetChanged();
        mListView.invalidate();
    }

    /**
     * Swipe gesture handler; it re-reads the user from Session before reloading, so the request
     * uses the current account.
     */
    @Override
    public void onRefresh() {
        mPosts.reset();
        mUser = Session.getInstance(getActivity()).getUser();
        getFeed(0);
    }

    /**
     * Skips a listener when one of the exact same runtime class is already registered. This is why
     * repeated addItems calls add MostVisibleItem only once.
     */
    protected void addScrollListener(AbsListView.OnScrollListener scrollListener) {
        for (AbsListView.OnScrollListener listener : mScrollListeners) {
            if (listener.getClass().equals(scrollListener.getClass()))
                return;
        }

        mScrollListeners.add(scrollListener);

    }

    /**
     * Results that arrive after the fragment has detached are dropped.
     */
    protected void addItems(ArrayList<Post> posts) {
        // Verify activity is valid
        if (getActivity() == null) return;

        if (mPosts.isFirstPage()) {  // this is a reset
            // On the first page, the previous adapter is replaced by a new one built from this
            // response and the list's current width.
            PostAdapter adapter = new PostAdapter(VideoPlayerManagerFactory.getSingleVideoPlayerManager(), this,
                    posts, mListView.getWidth());
            mListView.setAdapter(adapter);
            mPosts.addItems(posts, true);
        } else {
            // On later pages, the posts are appended to the paginator and the adapter receives the
            // full loaded list.
            mPosts.addItems(posts, true);
            PostAdapter adapter = getAdapter();
            if (adapter != null) {
                adapter.updateList(mPosts.getItemsLoaded());
            }
        }

        addScrollListener(new MostVisibleItem());
    }

    /**
     * The error code is not inspected; every error shows the network-error state.
     */
    protected void showEmptyStateBasedOnError(CommunityRequestDone.ErrorCode errorCode) {
        showEmptyState(mNetworkErrorEmptyState);
    }

    /**
     * Shows loading icon
     */
    protected void startLoading() {
        // Posting defers the call to the view's message queue, so it runs once the layout is
        // attached. The check avoids restarting a spinner that is already running.
        mRefreshLayout.post(() -> {
            if (!mRefreshLayout.isRefreshing()) {
                mRefreshLayout.setRefreshing(true);
            }
        });
    }

    /**
     * Hides loading icon
     */
    protected void finishLoading() {
        mRefreshLayout.setRefreshing(false);
    }

    /**
     * A direct cast fails when headers or a footer wrap the adapter, so it falls back to the
     * wrapped adapter. It returns null when neither cast fits, or when no adapter is set, since
     * casting null succeeds.
     */
    public PostAdapter getAdapter() {
        try {
            return (PostAdapter) mListView.getAdapter();
        } catch (ClassCastException e) {
            try {
                return (PostAdapter) ((HeaderViewListAdapter) mListView.getAdapter()).getWrappedAdapter();
            } catch (ClassCastException e1) {
                return null;
            }
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The ListView holds only one scroll listener, so this one forwards every event to all
        // collected listeners. It is installed here, after onCreateView has built the list.
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                for (AbsListView.OnScrollListener listener : mScrollListeners) {
                    listener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                for (AbsListView.OnScrollListener listener : mScrollListeners) {
                    listener.onScrollStateChanged(view, scrollState);
                }
            }
        });
    }

    /**
     * Inflated with the activity's inflater and kept hidden until load-more shows it.
     */
    private void addFooterToList() {
        mFooterView = getActivity().getLayoutInflater().inflate(R.layout.pagination_loading_footer_layout, null);
        mFooterView.setVisibility(View.GONE);
        mListView.addFooterView(mFooterView);
    }

    /**
     * Shrinks the gallery button when the first visible position increases and grows it back when
     * the position decreases. The two flags keep each animation from restarting on every scroll
     * callback. For example, going from 3 to 4 scales the button to 0 over 200ms and sets it GONE;
     * then going from 4 to 2 makes it VISIBLE and scales it back to 1.
     */
    private AbsListView.OnScrollListener mFABScrollListener = new AbsListView.OnScrollListener() {

        private boolean isLastScrollingUp = false;
        private boolean isLastScrollingDown = false;

        private int mLastFirstVisibleItem;

        @Override
        public void onScrollStateChanged(AbsListView absListView, int i) {

        }

        @Override
        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (mLastFirstVisibleItem < firstVisibleItem && !isLastScrollingDown && !sliderChange) {
                isLastScrollingDown = true;
                isLastScrollingUp = false;

                ObjectAnimator scaleDownX = ObjectAnimator.ofFloat(mCommunityFloatingActionButton, "scaleX", 0f);
                ObjectAnimator scaleDownY = ObjectAnimator.ofFloat(mCommunityFloatingActionButton, "scaleY", 0f);
                scaleDownX.setDuration(200);
                scaleDownY.setDuration(200);

                scaleDownX.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // Hidden at the end of the shrink so the button no longer takes touches.
                        mCommunityFloatingActionButton.setVisibility(View.GONE);

                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });

                AnimatorSet scaleDown = new AnimatorSet();
                scaleDown.play(scaleDownX).with(scaleDownY);

                scaleDown.start();
            }
            if (mLastFirstVisibleItem > firstVisibleItem && !isLastScrollingUp) {
                ObjectAnimator scaleDownX = ObjectAnimator.ofFloat(mCommunityFloatingActionButton, "scaleX", 1f);
                ObjectAnimator scaleDownY = ObjectAnimator.ofFloat(mCommunityFloatingActionButton, "scaleY", 1f);

                scaleDownX.setDuration(200);
                scaleDownX.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        // Made visible when the grow starts, because the shrink left it GONE.
                        mCommunityFloatingActionButton.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {

                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });

                scaleDownY.setDuration(200);

                AnimatorSet scaleDown = new AnimatorSet();
                scaleDown.play(scaleDownX).with(scaleDownY);

                scaleDown.start();

                isLastScrollingUp = true;
                isLastScrollingDown = false;

            }
            // Saved for the next comparison; an unchanged position triggers neither animation.
            mLastFirstVisibleItem = firstVisibleItem;
        }
    };

    /**
     * Value returned by getScrollPosition: the adapter position and the pixel offset of the first
     * visible row.
     */
    public static class ListScroll {
        public int position;
        public int offset;
    }
}
