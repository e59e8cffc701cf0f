/*
 * Shows the tide table of one spot inside the Detailed activity, with a footer naming the buoy and
 * its distance. newInstance stores only the spot ID, and onCreateView resolves it to a Spot
 * through SharedMemoryManager, builds the list and empty states, and posts loadTideCalendar.
 * loadTideCalendar is also called from onResume and from the network retry; it uses the spot's
 * cached calendar or fetches one. onNewCalendar then either shows the not-available state or
 * stores the calendar and draws it. mSubtitleHandler carries a delayed subtitle change that
 * onPause and item clicks cancel.
 */
package com.prirevia.wisuki.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.prirevia.wisuki.R;
import com.prirevia.wisuki.WisukiApplication;
import com.prirevia.wisuki.activities.Detailed;
import com.prirevia.wisuki.adapter.TideAdapter;
import com.prirevia.wisuki.apis.ForecastApi;
import com.prirevia.wisuki.community.util.EmptyStates;
import com.prirevia.wisuki.community.util.Utils;
import com.prirevia.wisuki.helpers.AppPreferences;
import com.prirevia.wisuki.helpers.SharedMemoryManager;
import com.prirevia.wisuki.interfaces.OnNewApiRequest;
import com.prirevia.wisuki.objects.Spot;
import com.prirevia.wisuki.objects.TideCalendar;
import com.prirevia.wisuki.parsers.TideCalendarParser;
import com.prirevia.wisuki.shared_prefereces.Units;
import com.prirevia.wisuki.singletons.WkUtilities;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class TideFragment extends Fragment {

    private Tracker mTracker;
    private StickyListHeadersListView mListView;
    /**
     * Looked up by ID in onCreateView; every load, draw and footer step reads it, and
     * onNewCalendar writes the fetched calendar into it.
     */
    private Spot mSpot;
    private View mHeader;
    private TextView mBuoyTextView;
    private TextView mFromTextView;
    private View mTideNotAvailable;
    private View mEmptyStateNetworkError;
    private RelativeLayout mRootLayout;
    private ProgressBar mProgressBar;
    /**
     * Holds only the delayed subtitle swap posted by loadTideCalendar, so clearing all its
     * messages cancels just that swap.
     */
    private Handler mSubtitleHandler;

    public static TideFragment newInstance(Spot spot) {
        TideFragment f = new TideFragment();
        Bundle args = new Bundle();
        args.putInt("spot", spot.getSpotID());
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.tide_layout, null, false);

        mTracker = ((WisukiApplication) getActivity().getApplication()).getDefaultTracker();

        mProgressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);

        mTracker.setScreenName("Tide Table View");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // Sets result code 7 on the host activity as soon as the view is created.
        getActivity().setResult(7);

        ((Detailed) getActivity()).setTitleNotClickable();

        mListView = (StickyListHeadersListView) rootView.findViewById(R.id.tideCalendarListView);
        // Turns off the list's own saved-state handling, so it does not restore state on
        // recreation.
        mListView.setSaveEnabled(false);

        mBuoyTextView = (TextView) rootView.findViewById(R.id.buoyTextView);
        mHeader = inflater.inflate(R.layout.tide_units_header, null, false);
        mListView.addHeaderView(mHeader);
        mRootLayout = rootView.findViewById(R.id.tideRootLayout);
        initializeEmptyStates();
        mSubtitleHandler = new Handler();

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View v, int position, long arg) {
                // position - 1 skips the units header row
                DetailedTideFragment f = DetailedTideFragment.newInstance(mSpot, position - 1, null, false);

                FragmentTransaction fTransaction = getFragmentManager().beginTransaction();

                fTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left,
                        R.anim.slide_out_right);

                // Hides this fragment rather than removing it and records the transaction on the
                // back stack, so going back shows the same table.
                fTransaction.addToBackStack("xyz");
                fTransaction.hide(TideFragment.this);
                // Cancels the pending swap so the default subtitle is not set over the detail
                // screen when the 4-second delay ends.
                mSubtitleHandler.removeCallbacksAndMessages(null);
                fTransaction.add(R.id.main_content, f);
                fTransaction.commit();
            }
        });

        int spotID = getArguments().getInt("spot");

        mSpot = SharedMemoryManager.getInstance(getActivity()).getSpot(spotID);
        mFromTextView = (TextView) rootView.findViewById(R.id.fromSpotTextView);

        // Loading is posted to run after the view is attached; loadTideCalendar does nothing
        // unless the fragment is visible.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                loadTideCalendar();
            }
        });

        return rootView;
    }

    protected void hideEmptyStates() {
        // Posts the visibility changes to the UI thread rather than applying them directly.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mTideNotAvailable.setVisibility(View.GONE);
                mEmptyStateNetworkError.setVisibility(View.GONE);
            }
        });
    }

    private void initializeEmptyStates() {
        // Both empty states are built against the root layout; only the network one has an action,
        // which hides itself and reloads.
        mTideNotAvailable = EmptyStates.getEmptyState(EmptyStates.EmptyStateType.TIDE, mRootLayout, null);
        mEmptyStateNetworkError = EmptyStates.getEmptyState(EmptyStates.EmptyStateType.NETWORK, mRootLayout,
                new EmptyStates.EmptyStateAction() {
                    @Override
                    public void onClick() {
                        mEmptyStateNetworkError.setVisibility(View.GONE);
                        loadTideCalendar();
                    }
                });

        mEmptyStateNetworkError.setVisibility(View.GONE);
        mTideNotAvailable.setVisibility(View.GONE);
        // Skips adding when a view with the tide state's ID is already in the root layout; the two
        // views are added together or not at all.
        if (mRootLayout.findViewById(mTideNotAvailable.getId()) == null) {
            mRootLayout.addView(mTideNotAvailable);
            mRootLayout.addView(mEmptyStateNetworkError);
        }
    }

    private void showNetworkErrorEmptyState() {
        mEmptyStateNetworkError.setVisibility(View.VISIBLE);
        // Brought to the front so it draws above the list.
        mEmptyStateNetworkError.bringToFront();
    }

    private void loadTideCalendar() {
        // Every step is skipped while the fragment is not visible, so a hidden fragment neither
        // fetches nor changes the activity title.
        if (isVisible()) {
            hideEmptyStates();
            getActivity().setTitle(mSpot.getSpotName());
            ((Detailed)getActivity()).setSubtitle(getString(R.string.Tap_on_cells_for_details), false);

            // The hint subtitle stays for 4000 ms before the spot's default subtitle replaces it.
            mSubtitleHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    String temp = WkUtilities.getDefaultSubtitle(mSpot, getActivity());
                    ((Detailed) getActivity()).setSubtitle(temp, true);
                }
            }, 4000);

            // A cached calendar is reused unless the spot is flagged as session data; in that
            // case, or when none is cached, a new one is fetched and passed to onNewCalendar.
            if (mSpot.getTideCalendar() != null && !mSpot.isSessionData()) {
                onNewCalendar(mSpot.getTideCalendar());
            } else {
                final TideCalendarParser parser = new TideCalendarParser(getActivity());
                ForecastApi.getTideCalendar(getContext(), parser, mSpot, new OnNewApiRequest() {
                    @Override
                    public void onSuccess() {
                        onNewCalendar(parser.getResult());
                    }

                    @Override
                    public void onFailure() {
                        showNetworkErrorEmptyState();
                    }
                });
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Utils.watchForLeaks(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        loadTideCalendar();
    }

    @Override
    public void onPause() {
        super.onPause();
        mSubtitleHandler.removeCallbacksAndMessages(null);
    }

    private void setFooter() {
        // Requires the spot's calendar to be set; onNewCalendar sets it before drawCalendar calls
        // this.
        TideCalendar.Buoy buoy = mSpot.getTideCalendar().getBuoy();
        Units units = AppPreferences.getInstance(getActivity()).getUnits();

        String distanceFormat = this.getResources().getString(R.string.DistanceFromSpotFormat);
        String buoyFormat = this.getResources().getString(R.string.TideBuoyFormat);

        String temp = String.format(buoyFormat, buoy.getName());
        mBuoyTextView.setText(temp);
        // The buoy distance is multiplied by 1000 and rounded before unit conversion, so 2.3456
        // becomes 2346. The converted value and the unit string then fill the distance format.
        temp = String.format(distanceFormat,
                String.valueOf(units.getDistanceValue((int) Math.round(buoy.getDistance() * 1000.0))), units
                .getDistanceUnitString());
        mFromTextView.setText(temp);
    }

    private void drawCalendar() {
        // Draws only while visible; a calendar that arrives for a hidden fragment is stored on the
        // spot by onNewCalendar but not shown.
        if (isVisible()) {
            TideAdapter adapter = new TideAdapter(getActivity(), mSpot);
            mListView.setAdapter(adapter);
            setFooter();
            ((Detailed) getActivity()).hideSpinnerLayout();
        }
    }

    private void onNewCalendar(TideCalendar tc) {
        // The progress bar is hidden on both outcomes; a null calendar shows the not-available
        // state and leaves the spot's stored calendar unchanged.
        mProgressBar.setVisibility(View.GONE);

        if (tc == null) {
            mTideNotAvailable.setVisibility(View.VISIBLE);
        } else {
            mTideNotAvailable.setVisibility(View.GONE);
            mSpot.setTideCalendar(tc);
            drawCalendar();
        }
    }
}
