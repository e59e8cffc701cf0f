/*
 * Shows the shared spot list as an explore feed, built on the list, spinner and forecast loading
 * inherited from TickerFragment. onCreateView reads the spot list from SharedMemoryManager and
 * then either requests forecast conditions or reuses the ones already loaded. It also registers a
 * broadcast receiver whose updates call restart. restart re-reads the shared list each time, so
 * whatever was written there before the broadcast decides what is shown. The header's map link
 * writes the list back to the same shared store before opening Detailed.
 */
package com.prirevia.wisuki.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.prirevia.wisuki.R;
import com.prirevia.wisuki.activities.Detailed;
import com.prirevia.wisuki.activities.MainActivity;
import com.prirevia.wisuki.community.util.Utils;
import com.prirevia.wisuki.helpers.Broadcaster;
import com.prirevia.wisuki.helpers.SharedMemoryManager;
import com.prirevia.wisuki.objects.User;

public class ExploreFragment extends TickerFragment implements SwipeRefreshLayout.OnRefreshListener {

    private View mRootView;
    private RelativeLayout mRootLayout;
    private User mUser;

    /**
     * Created and registered once in onCreateView; each explore-update broadcast it receives
     * reloads the list through restart.
     */
    private BroadcastReceiver mExploreUpdatesReceiver;
    /**
     * Stops a second receiver from being registered when the view is recreated on the same
     * fragment instance.
     */
    private boolean mRegisteredForExploreUpdates;

    /**
     * Set at the end of onCreateView; restart ignores calls that arrive before the view has been
     * created.
     */
    private boolean mInitialized = false;


    public ExploreFragment() {
        // Required empty public constructor
    }

    @Override
    public void onResume() {
        super.onResume();

        // The title is only set while the fragment is shown, so a hidden instance that resumes
        // leaves the current title alone.
        if (isVisible()) {
            getActivity().setTitle(getString(R.string.Explore));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the one registration in onCreateView.
        Broadcaster.unregisterReceiver(getActivity(), mExploreUpdatesReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        mSpots = SharedMemoryManager.getInstance(getActivity()).getSpotList();

        mRootView = rootView;
        initializeEmptyStates(rootView);

        showSpinner();
        // Forecast results are kept in inherited state across view recreation, so only an empty
        // result triggers a new request; otherwise the existing results are bound again.
        if (mSpotsWithForecastConditions.getItemsLoaded().size() == 0) {
            showSpinner();
            getNewForecastConditions(getThumbHour());
        } else {
            setAdapter();
        }

        setActionBarTitle(getString(R.string.Explore));

        mInitialized = true;

        if (!mRegisteredForExploreUpdates) {
            mExploreUpdatesReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    actionsOnExplore();
                }
            };
            Broadcaster.registerForExploreUpdates(getActivity(), mExploreUpdatesReceiver);
            mRegisteredForExploreUpdates = true;
        }

        // The back arrow is tinted white before it becomes the up indicator.
        Drawable icon = ContextCompat.getDrawable(getContext(), R.drawable.ic_arrow_back_24dp);
        Utils.setTint(icon, ContextCompat.getColor(getContext(), R.color.google_white));

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(icon);

        return rootView;
    }

    private void actionsOnExplore() {
        restart();
    }

    @Override
    public View setUpHeaderView(View rootView) {

        final TextView mapView = (TextView) rootView.findViewById(R.id.map);
        TextView infoView = (TextView) rootView.findViewById(R.id.infoTextView);

        // Before the map opens, the longer of the total and loaded item lists is stored as the
        // shared spot list; for example, 40 total against 20 loaded stores the 40. Request code 1
        // is used for the result.
        mapView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Open map
                if (mSpotsWithForecastConditions.getTotalItems().size() > mSpotsWithForecastConditions.getItemsLoaded().size()) {
                    SharedMemoryManager.getInstance(getActivity()).setSpotList(mSpotsWithForecastConditions.getTotalItems());
                } else {
                    SharedMemoryManager.getInstance(getActivity()).setSpotList(mSpotsWithForecastConditions.getItemsLoaded());
                }
                Intent i = new Intent(getActivity(), Detailed.class);
                i.putExtra("selected_date", getSelectedDate());
                i.putExtra("force_map", true);
                MainActivity activity = (MainActivity) getActivity();
                startActivityForResult(i, 1);
            }
        });

        String omittedText = getString(R.string.Spots_omitted);

        // Only the first spot's omitted count is shown; a count of 3 yields the Spots_omitted text
        // followed by ": 3", while zero or an empty list clears the text.
        if (mSpots.size() > 0) {
            if (mSpots.get(0).getOmitted() > 0) {
                String omittedTextToShow = String.format("%s: %d", omittedText, mSpots.get(0).getOmitted());
                infoView.setText(omittedTextToShow);
            } else {
                infoView.setText("");
            }
        } else {
            infoView.setText("");
        }

        return rootView;

    }

    @Override
    public String getTitle() {
        return getString(R.string.Explore);
    }

    @Override
    public void updateHeader() {
        ((MainActivity) getActivity()).setSubtitle(getBasicSubtitleString(), false);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public void retry(int type) {
    }

    @Override
    public void refreshAll() {
        restart();
    }

    @Override
    public void restart() {
        if (mInitialized) {
            showSpinner();
            // Detaching the adapter clears the old rows before the reload.
            mListView.setAdapter(null);
            this.mSpots = SharedMemoryManager.getInstance(getActivity()).getSpotList();
            // An empty shared list shows the no-spots state instead of requesting forecasts.
            if (mSpots.size() == 0) {
                showNoSpotsFoundEmptyState();
            } else {
                getNewForecastConditions(getThumbHour());
                hideSpinner();
            }
        }
    }

    @Override
    public String getSubtitle() {
        return getBasicSubtitleString();
    }

}
