// Stand-in for com.daimajia.swipe.implments.SwipeItemRecyclerMangerImpl (AndroidSwipeLayout, not
// served): remembers which adapter positions are open, so recycled rows are bound open or closed,
// and in Single mode closes the other rows when one opens.
package com.daimajia.swipe.implments;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.interfaces.SwipeAdapterInterface;
import com.daimajia.swipe.util.Attributes;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class SwipeItemRecyclerMangerImpl {

    private final RecyclerView.Adapter<?> mAdapter;
    private Attributes.Mode mMode = Attributes.Mode.Single;
    private final Set<Integer> mOpenPositions = new HashSet<>();
    /** Bound layouts and the position each shows now. */
    private final Map<SwipeLayout, Integer> mShownLayouts = new WeakHashMap<>();

    private final SwipeLayout.SwipeListener mListener = new SwipeLayout.SwipeListener() {
        @Override
        public void onOpen(SwipeLayout layout) {
            if (mMode == Attributes.Mode.Single) {
                closeAllExcept(layout);
            }
            Integer position = mShownLayouts.get(layout);
            if (position != null) {
                mOpenPositions.add(position);
            }
        }

        @Override
        public void onClose(SwipeLayout layout) {
            Integer position = mShownLayouts.get(layout);
            if (position != null) {
                mOpenPositions.remove(position);
            }
        }
    };

    public SwipeItemRecyclerMangerImpl(RecyclerView.Adapter<?> adapter) {
        mAdapter = adapter;
    }

    public void setMode(Attributes.Mode mode) {
        if (mode != mMode) {
            mMode = mode;
            mOpenPositions.clear();
        }
    }

    public void bindView(View target, int position) {
        int id = ((SwipeAdapterInterface) mAdapter).getSwipeLayoutResourceId(position);
        SwipeLayout layout = id == 0 ? null : (SwipeLayout) target.findViewById(id);
        if (layout == null) {
            return;
        }
        if (!mShownLayouts.containsKey(layout)) {
            layout.addSwipeListener(mListener);
        }
        mShownLayouts.put(layout, position);
        if (mOpenPositions.contains(position)) {
            layout.open();
        } else {
            layout.close();
        }
    }

    public void closeAllExcept(SwipeLayout layout) {
        for (SwipeLayout shown : new ArrayList<>(mShownLayouts.keySet())) {
            if (shown != layout) {
                shown.close();
            }
        }
    }

    public void closeAllItems() {
        mOpenPositions.clear();
        List<SwipeLayout> shown = new ArrayList<>(mShownLayouts.keySet());
        for (SwipeLayout layout : shown) {
            layout.close();
        }
    }

    public void removeShownLayouts(SwipeLayout layout) {
        mShownLayouts.remove(layout);
    }
}
