/*
 * Tracks paging state for a list of items. It keeps a list of loaded items, a list of all items, a
 * page counter, loading and last-page flags, and a page size that defaults to 20. Callers add
 * items with addItemLoaded and call didFinishLoading after each load, which advances the page.
 * getReferenceItem gives the first total item once when pagination is on, and the stored reference
 * item after that.
 */
package com.prirevia.wisuki.objects;

import java.util.ArrayList;
import java.util.Iterator;

public class PaginatedItemsGroup<T> implements Iterable<T>{

    private boolean mPaginateResults;
    private ArrayList<T> mTotalItems;
    private ArrayList<T> mItemsLoaded;
    /**
     * Returned by getReferenceItem on every call except the first one made with pagination on. It
     * is null until setReferenceItem is called.
     */
    private T mReferenceItem;
    /**
     * Set to true only in the constructor and cleared only by getReferenceItem, so the first-item
     * case happens at most once per instance.
     */
    private boolean mFirstPage;
    private int itemsPerPage;
    private boolean mLastPage;
    private boolean loading;
    private int page;

    public PaginatedItemsGroup() {
        mItemsLoaded = new ArrayList<>();
        mTotalItems = new ArrayList<>();
        page = 0;
        mFirstPage = true;
        itemsPerPage = 20;
    }

    public ArrayList<T> getItemsLoaded() {
        return mItemsLoaded;
    }

    public void setLastPage(boolean mLastPage) {
        this.mLastPage = mLastPage;
    }

    public boolean isLastPage() {
        return mLastPage;
    }

    /**
     * Replaces the list reference rather than copying it, and returns this so the call can be
     * chained.
     */
    public PaginatedItemsGroup<T> setTotalItems(ArrayList<T> totalItems) {
        mTotalItems = totalItems;
        return this;
    }

    public ArrayList<T> getTotalItems() {
        return mTotalItems;
    }

    public void setPaginateResults(boolean mPaginateResults) {
        this.mPaginateResults = mPaginateResults;
    }

    public boolean paginateResults() {
        return mPaginateResults;
    }

    public void setReferenceItem(T referenceItem) {
        mReferenceItem = referenceItem;
    }

    public T getReferenceItem() {
        // For example, with pagination on and total items [a, b], the first call returns a and
        // later calls return mReferenceItem. If the total list is empty on that first call, get(0)
        // throws IndexOutOfBoundsException.
        if(mPaginateResults && mFirstPage){
            mFirstPage = false;
            return mTotalItems.get(0);
        }
        return mReferenceItem;
    }

    public void setItemsLoaded(ArrayList<T> itemsLoaded) {
        mItemsLoaded = itemsLoaded;
    }

    public boolean isFirstPage(){
        // page starts at 0 and each didFinishLoading adds one, so this is true only when page is
        // 1, that is, after exactly one finished load.
        return page-1 == 0;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getItemsPerPage() {
        return itemsPerPage;
    }

    public void setItemsPerPage(int itemsPerPage) {
        this.itemsPerPage = itemsPerPage;
    }

    @Override
    public Iterator<T> iterator() {
        return null;
    }

    public void removeAll() {
        // Empties the current loaded list in place, and leaves page and the flags unchanged.
        mItemsLoaded.clear();
    }

    public void addItemLoaded(T item){
        mItemsLoaded.add(item);
    }

    public void didFinishLoading() {
        page++;
    }
}
