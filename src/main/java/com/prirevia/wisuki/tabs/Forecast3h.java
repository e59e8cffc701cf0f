/*
 * Three-hour forecast tab. drawForecastList is called from TabFragment.onCreateView. It builds a
 * THREE_HOURS ForecastAdapter, then scrolls so the row for the selected date sits in the middle of
 * the visible rows. It finally hides the spinner. The adapter's receiver is released when the list
 * is redrawn and in onDestroy.
 */
package com.prirevia.wisuki.tabs;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.prirevia.wisuki.adapter.ForecastAdapter;
import com.prirevia.wisuki.objects.Spot;

import org.joda.time.DateTime;

public class Forecast3h extends TabFragment {
    private ForecastAdapter mAdapter;

    /**
     * Only the spot ID goes into the arguments; TabFragment looks the Spot up through
     * SharedMemoryManager.
     */
    public static Forecast3h newInstance(Spot spot, DateTime selectedDate) {
        Forecast3h fragment = new Forecast3h();
        Bundle args = new Bundle();
        args.putInt("spot", spot.getSpotID());
        args.putSerializable("selected_date", selectedDate);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void drawForecastList(Context context, Spot spot, final DateTime selectedDate) {
        if (mAdapter != null) {
            mAdapter.releaseReceiver();
        }
        mAdapter = new ForecastAdapter(context, spot, ForecastAdapter.ForecastAdapterType.THREE_HOURS,
                selectedDate);

        mListView.setAdapter(mAdapter);

        // The index is read right after setAdapter, but it is used later inside the posted
        // runnable.
        final int position = mAdapter.getIndexOfSelectedDate();

        mListView.post(new Runnable() {
            @Override
            public void run() {
                final int firstPosition = mListView.getFirstVisiblePosition();
                final int lastPosition = mListView.getLastVisiblePosition();
                // Half the visible row count. For example, with 10 rows visible (first 5, last
                // 14), the offset is (14 - 5) / 2 = 4, so index 30 selects row 26.
                mOffset = (lastPosition - firstPosition) / 2;
                // Posted because visible positions are valid only after layout.
                mListView.setSelection(position - mOffset);
            }
        });

        mSpinner.setVisibility(View.GONE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mAdapter != null) {
            mAdapter.releaseReceiver();
        }
    }
}
