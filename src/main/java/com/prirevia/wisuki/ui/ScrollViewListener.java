/*
 * Callback receiving an ObservableScrollView's new and previous scroll offsets.
 */
package com.prirevia.wisuki.ui;

public interface ScrollViewListener {
    void onScrollChanged(ObservableScrollView scrollView,
                         int x, int y, int oldx, int oldy);
}
