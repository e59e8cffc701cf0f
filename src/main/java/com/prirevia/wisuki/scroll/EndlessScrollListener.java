package com.prirevia.wisuki.scroll;

import android.widget.AbsListView;

/**
 * Asks for the next page when the list is scrolled to within VISIBLE_THRESHOLD rows of its end.
 * A new page is requested only after the previous one has grown the list; a shrinking list
 * (e.g. a reset, or a footer removed) starts the count again.
 */
public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {

    private static final int VISIBLE_THRESHOLD = 5;

    private int mCurrentPage = 0;
    private int mPreviousTotalItemCount = 0;
    private boolean mLoading = true;

    public EndlessScrollListener() {
    }

    /**
     * page counts the pages loaded through this listener, starting at 1 for the first request.
     */
    public abstract void onLoadMore(int page, int totalItemsCount);

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (totalItemCount < mPreviousTotalItemCount) {
            mCurrentPage = 0;
            mPreviousTotalItemCount = totalItemCount;
            mLoading = totalItemCount == 0;
        }
        if (mLoading && totalItemCount > mPreviousTotalItemCount) {
            mLoading = false;
            mPreviousTotalItemCount = totalItemCount;
        }
        if (!mLoading && firstVisibleItem + visibleItemCount + VISIBLE_THRESHOLD >= totalItemCount) {
            final int page = ++mCurrentPage;
            mLoading = true;
            // The list also reports a scroll while laying out its rows, when a footer removed or an
            // adapter changed would not be laid out again before drawing; the page is asked for after.
            view.post(() -> onLoadMore(page, totalItemCount));
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
