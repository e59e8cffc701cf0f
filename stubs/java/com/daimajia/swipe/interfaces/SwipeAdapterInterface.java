// Stand-in for com.daimajia.swipe.interfaces.SwipeAdapterInterface (AndroidSwipeLayout, not
// served): tells the item manager which view of a row is its SwipeLayout.
package com.daimajia.swipe.interfaces;

public interface SwipeAdapterInterface {
    /** The id of the row's SwipeLayout, or 0 when the row has none. */
    int getSwipeLayoutResourceId(int position);
}
