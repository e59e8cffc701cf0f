/*
 * Shows an hourly forecast list for one spot, scrolled so the selected date's row sits near the
 * middle of the screen, plus an upgrade view added to the shared root layout.
 * TabFragment.onCreateView reads the arguments written by newInstance and calls drawForecastList;
 * this class then adds the upgrade view. A receiver registered in onCreate hides that view when a
 * pro-update broadcast arrives. onDestroy unregisters that receiver and releases the adapter's own
 * one. The upgrade evaluation runs at most once, the first time the tab is actually visible to the
 * user.
 */
package com.prirevia.wisuki.tabs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prirevia.wisuki.adapter.ForecastAdapter;
import com.prirevia.wisuki.helpers.Broadcaster;
import com.prirevia.wisuki.objects.Spot;
import com.prirevia.wisuki.singletons.WkUtilities;

import org.joda.time.DateTime;

public class Forecast1h extends TabFragment {
    private View mUpgradeToPROView;
    /**
     * Set to true the first time the tab is visible to the user; after that, setUserVisibleHint
     * leaves the upgrade view alone.
     */
    private boolean mAnimationDone = false;
    private ForecastAdapter mAdapter;
    /**
     * Registered in onCreate and unregistered in onDestroy, so it lives as long as the fragment
     * rather than its view.
     */
    private BroadcastReceiver mProChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mUpgradeToPROView.setVisibility(View.GONE);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Broadcaster.registerForProUpdates(getActivity(), mProChangeReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        // super.onCreateView has already filled rootViewGroup and drawn the list, so the upgrade
        // view is added after the forecast list exists.
        mUpgradeToPROView = WkUtilities.addUpgradeToProView(getActivity(), rootViewGroup, 0);

        return rootView;
    }

    public void setUserVisibleHint(boolean isVisibleToUser) { // Called when fragment is seen by user (or not)
        super.setUserVisibleHint(isVisibleToUser);
        if (!mAnimationDone) {
            // The null check covers hint calls made before onCreateView has created the view.
            if (mUpgradeToPROView != null)
                mUpgradeToPROView.setVisibility(View.INVISIBLE);
            // isVisible() requires the fragment to be added with its view shown, so an early hint
            // does not use up the one-time evaluation.
            if (isVisible() && isVisibleToUser) {
                mAnimationDone = true;
                // Spots reporting session data skip the evaluation, so the upgrade view stays
                // invisible.
                if (!mSpot.isSessionData())
                    WkUtilities.evaluateUpgradeToPro(getActivity(), mUpgradeToPROView, 0);
            }
        }

    }

    /**
     * Only the spot ID is stored; TabFragment looks the Spot up again through SharedMemoryManager.
     */
    public static Forecast1h newInstance(Spot spot, DateTime selectedDate) {
        Forecast1h fragment = new Forecast1h();
        Bundle args = new Bundle();
        args.putInt("spot", spot.getSpotID());
        args.putSerializable("selected_date", selectedDate);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void drawForecastList(Context context, Spot spot, final DateTime selectedDate) {
        // On a redraw, the old adapter's receiver is released before the adapter is replaced.
        if (mAdapter != null) {
            mAdapter.releaseReceiver();
        }
        mAdapter = new ForecastAdapter(context, spot, ForecastAdapter.ForecastAdapterType.ONE_HOUR,
                selectedDate);

        mListView.setAdapter(mAdapter);

        final int position = mAdapter.getIndexOfSelectedDate();

        // Posted so it runs after the list has laid out the new adapter and the first and last
        // visible positions are up to date.
        mListView.post(new Runnable() {
            @Override
            public void run() {
                final int firstPosition = mListView.getFirstVisiblePosition();
                final int lastPosition = mListView.getLastVisiblePosition();
                // Example: with rows 0 to 8 visible, the offset is 4; a selected index of 20 gives
                // setSelection(16), which puts row 20 mid-screen.
                mOffset = (lastPosition - firstPosition) / 2;
                mListView.setSelection(position - mOffset);
            }
        });

        // The spinner was made visible in TabFragment.onCreateView.
        mSpinner.setVisibility(View.GONE);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        WkUtilities.unSubscribeUpgradeToProView(mUpgradeToPROView);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mAdapter != null) {
            mAdapter.releaseReceiver();
            // Cleared so a later null check does not release the same receiver twice.
            mAdapter = null;
        }

        if (mProChangeReceiver != null) {
            Broadcaster.unregisterReceiver(getActivity(), mProChangeReceiver);
        }
    }
}
