/*
 * Scroll offsets pass from the base view's onScrollChanged through this override to the registered
 * ScrollViewListener, along with the view itself, so one listener can tell several views apart.
 */
package com.prirevia.wisuki.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * Horizontal scroll view that reports every scroll change to one listener.
 */
public class ObservableScrollView extends HorizontalScrollView {

    /**
     * Holds at most one listener: each call of setScrollViewListener replaces it, and passing null
     * stops the reports.
     */
    private ScrollViewListener mScrollViewListener;

    public ObservableScrollView(Context context) {
        super(context);
    }

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setScrollViewListener(ScrollViewListener scrollViewListener) {
        mScrollViewListener = scrollViewListener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);
        // Scrolls that happen before any listener is set are not reported.
        if (mScrollViewListener != null) {
            mScrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
        }
    }
}
