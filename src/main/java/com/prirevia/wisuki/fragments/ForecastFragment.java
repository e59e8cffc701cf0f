/*
 * Shows a spot's forecast in a three-tab pager inside the Detailed activity, and opens the Chart
 * activity either from a tap or when the device is turned to landscape. newInstance stores only
 * the spot ID, date and session flag, and onCreateView looks the spot up again and wires the
 * views. onResume compares the server's last-update timestamp with the stored one and fetches the
 * forecast when it changed or is missing. drawForecast then builds the tabs, hides the spinner,
 * requests tide data and keeps the subtitle refreshed from the server timer. The launched and
 * mRecentlyLaunched flags, shared by the tap and tilt paths, stop the chart from opening twice or
 * reopening right after it returns.
 */
package com.prirevia.wisuki.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.prirevia.wisuki.R;
import com.prirevia.wisuki.WisukiApplication;
import com.prirevia.wisuki.activities.Chart;
import com.prirevia.wisuki.activities.Detailed;
import com.prirevia.wisuki.adapter_items.ForecastCondition;
import com.prirevia.wisuki.apis.ForecastApi;
import com.prirevia.wisuki.community.util.EmptyStates;
import com.prirevia.wisuki.community.util.Utils;
import com.prirevia.wisuki.helpers.AppPreferences;
import com.prirevia.wisuki.helpers.Broadcaster;
import com.prirevia.wisuki.helpers.SharedMemoryManager;
import com.prirevia.wisuki.interfaces.OnNewApiRequest;
import com.prirevia.wisuki.objects.Spot;
import com.prirevia.wisuki.parsers.ForecastParser;
import com.prirevia.wisuki.parsers.LastUpdateParser;
import com.prirevia.wisuki.parsers.TideParser;
import com.prirevia.wisuki.singletons.WkUtilities;
import com.prirevia.wisuki.tabs.SlidingTabLayout;
import com.prirevia.wisuki.tabs.ViewPagerAdapter;
import com.prirevia.wisuki.util.ServerTimer;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.joda.time.DateTime;

import rx.Subscription;

public class ForecastFragment extends Fragment {


    /**
     * Request code for the chart; onActivityResult ignores the code and resets the launch flags on
     * any result.
     */
    private static final int GRAPH_REQUEST = 1;
    private static final String TAG = "intent";

    private View mRootView;
    /**
     * Passed to ViewPagerAdapter with Numboftabs, which matches the three titles here.
     */
    CharSequence Titles[] = {"1H", "3H", "24H"};
    int Numboftabs = 3;
    private Spot mSpot;
    private DateTime mSelectedDate;
    ViewPager pager;
    SlidingTabLayout tabs;
    ViewPagerAdapter adapter;
    private AdView mAdView;
    private RelativeLayout mChartLayout;
    private TextView mChartTextView;
    private OrientationEventListener mOrientationListener;
    /**
     * True from a chart launch until onActivityResult; both launch paths check it so only one
     * Chart activity starts.
     */
    boolean launched = false;
    private Tracker mTracker;
    /**
     * False when the view is created and set on every pause, so onResume redraws a cached forecast
     * only on the first resume of a view.
     */
    private boolean mFromPause;
    private View mNetworkErrorEmptyState;
    /**
     * Set when the chart returns and cleared only when orientation leaves the landscape ranges, so
     * a device still held sideways does not reopen the chart at once.
     */
    private boolean mRecentlyLaunched = false;
    private Subscription mTimerSubscription;
    private boolean mSessionData;
    SwitchCompat mSwitch;


    /**
     * Hides the ad on any pro-status broadcast; registered in onCreateView after mAdView is found,
     * and unregistered in onDestroy.
     */
    private BroadcastReceiver mProChangesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mAdView.setVisibility(View.GONE);
        }
    };


    /**
     * Only the spot ID goes into the arguments, so the spot must be present in SharedMemoryManager
     * when onCreateView looks it up.
     */
    public static ForecastFragment newInstance(Spot spot, DateTime selectedDate, boolean sessionData) {
        ForecastFragment fragment = new ForecastFragment();

        Bundle args = new Bundle();
        args.putInt("spot", spot.getSpotID());
        args.putSerializable("selected_date", selectedDate);
        args.putSerializable("session_data", sessionData);
        fragment.setArguments(args);

        return fragment;
    }

    private void addOrientationListener() {

        mOrientationListener = new OrientationEventListener(getActivity(), SensorManager.SENSOR_DELAY_UI) {
            @Override
            public void onOrientationChanged(int orientation) {
                // Open the chart when the device is turned to landscape
                if (orientation >= 230 && orientation <= 290 || orientation >= 70 && orientation <= 90) {
                    if (adapter != null) {
                        // The chart is launched only once loadTabs has built the adapter and a
                        // forecast has been loaded.
                        if (!launched && !mRecentlyLaunched && adapter.getSpot().getForecast() != null) {
                            launched = true;

                            Intent mIntent = new Intent(getActivity(), Chart.class);
                            mIntent.putExtra("spot", adapter.getSpot().getSpotID());
                            mIntent.putExtra("selected_date", mSelectedDate);
                            startActivityForResult(mIntent, GRAPH_REQUEST);
                        }
                    }
                } else {
                    mRecentlyLaunched = false;
                }
            }
        };
        if (mOrientationListener.canDetectOrientation()) {
            mOrientationListener.enable();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The listener is created in onCreateView, which runs before onResume, so it is never null
        // here.
        mOrientationListener.enable();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(mSpot.getSpotName());

        final LastUpdateParser parser = new LastUpdateParser();
        // Redraws without fetching on the first resume of a view with a cached non-session
        // forecast, and always in session mode; posting defers the draw until the root view is
        // attached.
        if ((!mFromPause && mSpot.getForecast() != null && !mSpot.isSessionData()) || mSessionData) {
            mRootView.post(new Runnable() {
                @Override
                public void run() {
                    drawForecast();
                }
            });

        }

        ForecastApi.getLastForecastUpdate(parser, new OnNewApiRequest() {

            @Override
            public void onSuccess() {
                AppPreferences appPreferences = AppPreferences.getInstance(getActivity());

                // A changed timestamp outside session mode is stored and triggers a refetch;
                // otherwise a fetch happens only if the forecast is missing or holds session data.
                // In session mode a successful check never fetches.
                if (appPreferences.getLastForecastUpdate() != parser
                        .getTimeStamp()
                        && !mSessionData) {
                    appPreferences.setLastForecastUpdate(parser
                            .getTimeStamp());

                    getForecast();
                } else if ((mSpot.getForecast() == null || mSpot.isSessionData())
                        && !mSessionData) {

                    getForecast();
                }
            }

            @Override
            public void onFailure() {
                // On failure the forecast is fetched only when none is cached, in session mode as
                // well.
                if (mSpot.getForecast() == null) {
                    getForecast();
                }
            }
        });

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mTimerSubscription != null) {
            mTimerSubscription.unsubscribe();
            mTimerSubscription = null;
        }
    }

    public void showNetworkErrorEmptyState() {
        mNetworkErrorEmptyState.bringToFront();
        mNetworkErrorEmptyState.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the activity spinner, then either stores the parsed forecast on the spot and draws it,
     * or shows the network-error view whose retry action calls back into this method.
     */
    private void getForecast() {

        try {
            final ForecastParser parser = new ForecastParser(mSpot);
            ((Detailed) getActivity()).showSpinnerLayout();
            ForecastApi.getForecast(getContext(), mSpot, parser, new OnNewApiRequest() {

                @Override
                public void onSuccess() {
                    mSpot.setForecast(parser.getResult());
                    drawForecast();
                }

                @Override
                public void onFailure() {
                    showNetworkErrorEmptyState();
                }
            });
        } catch (NullPointerException ex) {
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        mFromPause = true;
        // Re-enabled in onResume, so tilting does nothing while the fragment is paused, including
        // while the chart is in front.
        mOrientationListener.disable();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.forecast_fragment, container, false);

        // Retry hides the error view and refetches; the view is added last to the root and raised
        // again in showNetworkErrorEmptyState so it covers the pager.
        mNetworkErrorEmptyState = EmptyStates.getEmptyState(EmptyStates.EmptyStateType.NETWORK,
                (ViewGroup) mRootView, new EmptyStates.EmptyStateAction() {
                    @Override
                    public void onClick() {
                        mNetworkErrorEmptyState.setVisibility(View.GONE);
                        getForecast();
                    }
                });
        mNetworkErrorEmptyState.setVisibility(View.GONE);
        ((ViewGroup) mRootView).addView(mNetworkErrorEmptyState);

        mTracker = ((WisukiApplication) getActivity().getApplication()).getDefaultTracker();
        mTracker.setScreenName("Forecast View");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        // Read before the rest of setup because onResume, getSubtitle and the interstitial check
        // below all branch on it.
        mSessionData = getArguments().getBoolean("session_data");

        getActivity().setResult(7);
        ((Detailed) getActivity()).setTitleNotClickable();

        pager = (ViewPager) mRootView.findViewById(R.id.pager);

        mFromPause = false;

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                AppPreferences preferences =
                        AppPreferences.getInstance(getActivity());
                // The saved page is restored by loadTabs on the next draw.
                preferences.saveForecastPage(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        tabs = (SlidingTabLayout) mRootView.findViewById(R.id.tabs);
        mSwitch = (SwitchCompat) mRootView.findViewById(R.id.switchView);
        mChartTextView = (TextView) mRootView.findViewById(R.id.chartTextView);
        mChartLayout = (RelativeLayout) mRootView.findViewById(R.id.chartLayout);
        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/fontello.ttf");
        mChartTextView.setTypeface(font);
        mSwitch.setSwitchTypeface(font);

        mChartLayout.setOnClickListener(v -> {
            if (!launched && adapter != null && adapter.getSpot().getForecast() != null) {
                launched = true;
                // The listener stays off until the next onResume, so the tilt path cannot start a
                // second chart while this one opens.
                mOrientationListener.disable();
                Intent mIntent = new Intent(getActivity(), Chart.class);
                mIntent.putExtra("spot", adapter.getSpot().getSpotID());
                mIntent.putExtra("selected_date", mSelectedDate);
                startActivityForResult(mIntent, GRAPH_REQUEST);
            }
        });


        mAdView = (AdView) mRootView.findViewById(R.id.adView);
        Broadcaster.registerForProUpdates(getActivity(), mProChangesReceiver);

        int id = getArguments().getInt("spot");
        // The spot instance is shared through SharedMemoryManager, so setForecast and setTide
        // below change the same object other screens read.
        mSpot = SharedMemoryManager.getInstance(getActivity()).getSpot(id);


        addOrientationListener();

        // Both states show the same icon, so only the switch position tells the two states apart.
        mSwitch.setTextOn(getString(R.string.moon_icon));
        mSwitch.setTextOff(getString(R.string.moon_icon));

        mSwitch.setChecked(AppPreferences.getInstance(getActivity()).isMoonSwitchEnabled());
        mSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            AppPreferences.getInstance(getActivity()).setMoonSwitchEnabled(isChecked);
            // The choice is persisted before broadcasting so receivers read the new value.
            Broadcaster.sendMoonSwitchUpdatedBroadcast(getActivity());
        });

        // The interstitial is skipped in session mode.
        if (!mSessionData) {
            WkUtilities.showInterstitial(getActivity());
        }

        return mRootView;
    }

    private void drawForecast() {
        // Guards against API callbacks that arrive after the fragment is no longer shown.
        if (!isVisible()) return;


        loadTabs();

        ((Detailed) getActivity()).hideSpinnerLayout();
        getTide(mSpot);
        // Subscribes once per view; onDestroyView unsubscribes and clears the field, so a
        // recreated view subscribes again. Each timer tick recomputes the subtitle.
        if (mTimerSubscription == null) {
            mTimerSubscription = ServerTimer.getInstance().subscribeForTimerUpdates(time -> ((Detailed) getActivity()).setSubtitle(getSubtitle(), false));
        }
        ((Detailed) getActivity()).setSubtitle(getSubtitle(), false);

    }

    private String getSubtitle() {
        return mSessionData ? WkUtilities.getSessionDefaultSubtitle(mSelectedDate, mSpot, getActivity())
                : WkUtilities.getDefaultSubtitle(mSpot, getActivity());
    }


    private void getTide(Spot spot) {
        final TideParser tidePaser = new TideParser();
        // Tide is requested only when the first condition has none; a successful response marks
        // every condition, so later draws skip the request.
        if (mSpot.getForecast() != null &&
                !mSpot.getForecast().getPlainConditions().get(0).hasTide()) {
            ForecastApi.getTide(spot, tidePaser, new OnNewApiRequest() {
                @Override
                public void onSuccess() {
                    double[] res = tidePaser.getResult();
                    int i = 0;

                    // Tide values are paired with conditions by index; for example 5 values and 8
                    // conditions give the last 3 a tide of 0, and extra values are ignored.
                    for (ForecastCondition iter : mSpot.getForecast().getPlainConditions()) {
                        if (i < res.length) {
                            iter.setTide(res[i]);
                        } else {
                            iter.setTide(0);
                        }
                        iter.setHasTide(true);
                        i++;
                    }
                }

                @Override
                public void onFailure() {
                    return;
                }
            });
        }
    }

    private void loadTabs() {
        try {
            // mSelectedDate is first set here, so it stays null until the first draw; the chart
            // launches only after that because they also need the adapter built here.
            mSelectedDate = (DateTime) getArguments().getSerializable("selected_date");
            adapter = new ViewPagerAdapter(getActivity(), getChildFragmentManager(), Titles, Numboftabs, mSpot, mSelectedDate);

            pager.setAdapter(adapter);

            // A limit of 2 keeps all three tabs alive, so switching tabs does not rebuild them.
            pager.setOffscreenPageLimit(2);

            tabs.setDistributeEvenly(true);
            tabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
                @Override
                public int getIndicatorColor(int position) {
                    return ContextCompat.getColor(getActivity(),R.color.google_white);
                }
            });

            // The saved page is selected before the tab strip is bound to the pager.
            pager.setCurrentItem(AppPreferences.getInstance(getContext()).getForecastPage());
            tabs.setViewPager(pager);

        } catch (NullPointerException e) {
            Log.d("LoadTabs", "Null pointer");
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Re-allows chart launches while keeping the tilt path blocked until the device leaves
        // landscape.
        launched = false;
        mRecentlyLaunched = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Broadcaster.unregisterReceiver(getActivity(), mProChangesReceiver);

        // Registers the fragment with the app's leak watcher after it is destroyed.
        Utils.watchForLeaks(this);
    }

}
