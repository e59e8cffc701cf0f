package com.prirevia.wisuki.community.util;

import java.util.ArrayList;

/**
 * Items loaded so far from a paged list. Pages are 0-based: getCurrentPage is the next page to
 * fetch, and a fetched page shorter than itemsPerPage is the last one.
 */
public class ItemsPaginator<T> {

    private final int mItemsPerPage;
    private ArrayList<T> mItemsLoaded = new ArrayList<>();
    private int mCurrentPage;
    private boolean mLastPage;

    public ItemsPaginator(int itemsPerPage) {
        mItemsPerPage = itemsPerPage;
    }

    /**
     * A fetched page advances the page counter and decides the last page. Items seeded from
     * elsewhere (the database, the post) only join the list.
     */
    public void addItems(ArrayList<T> items, boolean fetchedPage) {
        mItemsLoaded.addAll(items);
        if (fetchedPage) {
            mCurrentPage++;
            mLastPage = items.size() < mItemsPerPage;
        }
    }

    public boolean isFirstPage() {
        return mCurrentPage == 0;
    }

    public boolean isLastPage() {
        return mLastPage;
    }

    public ArrayList<T> getItemsLoaded() {
        return mItemsLoaded;
    }

    public int getItemsPerPage() {
        return mItemsPerPage;
    }

    public int getCurrentPage() {
        return mCurrentPage;
    }

    /**
     * Starts a new list, so an adapter still showing the old one keeps its rows until it is given
     * the next first page.
     */
    public void reset() {
        mItemsLoaded = new ArrayList<>();
        mCurrentPage = 0;
        mLastPage = false;
    }
}
