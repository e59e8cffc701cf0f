/*
 * Daily forecast tab. When TabFragment.onCreateView calls drawForecastList, it builds a ONE_DAY
 * ForecastAdapter for the spot and selected date, then hides the loading spinner. It does not
 * scroll to the selected date, unlike the hourly tabs.
 */
package com.prirevia.wisuki.tabs;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.prirevia.wisuki.adapter.ForecastAdapter;
import com.prirevia.wisuki.objects.Spot;

import org.joda.time.DateTime;

public class Forecast24h extends TabFragment {
    private ForecastAdapter mAdapter;

    /**
     * The "spot" and "selected_date" keys must match the ones TabFragment.onCreateView reads.
     */
    public static Forecast24h newInstance(Spot spot, DateTime selectedDate) {
        Forecast24h fragment = new Forecast24h();
        Bundle args = new Bundle();
        args.putInt("spot", spot.getSpotID());
        args.putSerializable("selected_date", selectedDate);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void drawForecastList(Context context, Spot spot, DateTime selectedDate) {
        // Releases the previous adapter's receiver before a redraw replaces it.
        if (mAdapter != null) {
            mAdapter.releaseReceiver();
        }
        mAdapter = new ForecastAdapter(context, spot, ForecastAdapter.ForecastAdapterType.ONE_DAY,
                selectedDate);

        mListView.setAdapter(mAdapter);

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
