/*
 * Scroll callbacks drive a single scan, activateMostVisibleItem, which runs when the list comes to
 * rest or reports a scroll while already at rest, compares the visible rows and hands the winner
 * to the post adapter.
 */
package com.prirevia.wisuki.community.util;

import android.view.View;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;

import com.prirevia.wisuki.community.adapters.PostAdapter;

/**
 * Once the feed stops scrolling, activates the post row that shows the largest share of its
 * media, so that its video plays and every other one stops.
 */
public class MostVisibleItem implements AbsListView.OnScrollListener {

    /**
     * Starts idle, so onScroll calls made before any scroll-state change already trigger a scan.
     */
    private int mScrollState = SCROLL_STATE_IDLE;

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        mScrollState = scrollState;
        if (scrollState == SCROLL_STATE_IDLE) {
            activateMostVisibleItem(view);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // During a drag or fling the scan is skipped; onScrollStateChanged runs it once the list
        // settles.
        if (mScrollState == SCROLL_STATE_IDLE) {
            activateMostVisibleItem(view);
        }
    }

    private void activateMostVisibleItem(AbsListView view) {
        ListAdapter adapter = view.getAdapter();
        // With header or footer views the list wraps the adapter, so the PostAdapter is taken from
        // inside the wrapper; any other adapter makes the scan a no-op.
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        if (!(adapter instanceof PostAdapter)) {
            return;
        }

        PostAdapter.PostViewHolder mostVisible = null;
        // The comparison below is strict and starts from 0, so a row at 0 percent never wins and
        // on a tie the first child keeps the win; for example, children at 40, 70 and 70 pick the
        // second.
        int maxPercentage = 0;
        for (int i = 0; i < view.getChildCount(); i++) {
            View child = view.getChildAt(i);
            if (child.getTag() instanceof PostAdapter.PostViewHolder) {
                PostAdapter.PostViewHolder holder = (PostAdapter.PostViewHolder) child.getTag();
                // The percentage comes from the holder's post, so rows without one are left out.
                if (holder.videoViewHolder.post == null) continue;
                int percentage = holder.videoViewHolder.post.getVisibilityPercentage(child);
                if (percentage > maxPercentage) {
                    maxPercentage = percentage;
                    mostVisible = holder;
                }
            }
        }

        // When no row scores above 0, activateItem is not called at all.
        if (mostVisible != null) {
            ((PostAdapter) adapter).activateItem(mostVisible.videoViewHolder);
        }
    }
}
