/*
 * Base screen for lists of spots that show forecast conditions at an hour picked on a seek bar,
 * shared by the favorites, nearby, explore and search screens, which supply the title, subtitle,
 * header and restart logic. onCreateView inflates the layout, adds the empty-state overlays,
 * registers three broadcast receivers once, restores the saved thumb position and finally wires
 * the seek bar, step buttons and list listeners. Releasing the thumb saves its position per screen
 * type in AppPreferences and, 500 ms later, shows a spinner pop-up and calls refreshList.
 * refreshList feeds getThumbHour into getNewForecastConditions, whose success callback either
 * builds a new adapter or appends a page. mSpots is the input list, mSpotsWithForecastConditions
 * the parsed result, and sliderChange tells the fetch whether to start a fresh page group.
 */
package com.prirevia.wisuki.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.prirevia.wisuki.R;
import com.prirevia.wisuki.WisukiApplication;
import com.prirevia.wisuki.activities.Detailed;
import com.prirevia.wisuki.activities.MainActivity;
import com.prirevia.wisuki.adapter.TickerAdapter;
import com.prirevia.wisuki.adapter_items.ForecastCondition;
import com.prirevia.wisuki.apis.ForecastApi;
import com.prirevia.wisuki.community.util.EmptyStates;
import com.prirevia.wisuki.helpers.AppPreferences;
import com.prirevia.wisuki.helpers.Broadcaster;
import com.prirevia.wisuki.helpers.SharedMemoryManager;
import com.prirevia.wisuki.interfaces.EmptyStateRetry;
import com.prirevia.wisuki.interfaces.OnNewApiRequest;
import com.prirevia.wisuki.objects.MySeekBar;
import com.prirevia.wisuki.objects.PaginatedItemsGroup;
import com.prirevia.wisuki.objects.Spot;
import com.prirevia.wisuki.parsers.ConditionsParser;
import com.prirevia.wisuki.shared_prefereces.Filter;
import com.prirevia.wisuki.singletons.WkUtilities;
import com.prirevia.wisuki.ui.TickerListView;
import com.prirevia.wisuki.util.Compat;
import com.prirevia.wisuki.util.NetworkManager;
import com.google.android.gms.analytics.Tracker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;

/**
 * Pull-to-refresh goes through onRefresh to restart, and empty-state taps go through retry, which
 * does nothing here so subclasses decide what each code means.
 */
public abstract class TickerFragment extends Fragment implements
        SwipeRefreshLayout.OnRefreshListener, EmptyStateRetry {
    private static final String LOGTAG = "SliderFragment";
    private static final String LOG_TAG = "TickerFragment";

    // Pop-up dimensions (dp) and bounds codes
    protected final int HORIZONTAL_PADDING = 12;
    /**
     * Added above and below POP_UP_HEIGHT in the pop-up height, and used again to lift the
     * subtitle baseline off the bottom edge.
     */
    protected final int VERTICAL_PADDING = 6;
    /**
     * Height of the pop-up body in dp, before padding; the arrow is drawn below it in extra bitmap
     * height.
     */
    protected final int POP_UP_HEIGHT = 36;
    /**
     * Extra height below the body for the triangle that points at the thumb; also used when
     * placing the pop-up above the seek bar.
     */
    protected final int ARROW_HEIGHT = 20;
    /**
     * Results of getBounds; drawPopUp maps each one to a horizontal shift of the pop-up and its
     * arrow.
     */
    protected final int IN_BOUNDS = 0;
    protected final int OUT_BOUNDS_LEFT = 1;
    protected final int OUT_BOUNDS_RIGHT = 2;
    protected TranslateAnimation scrollUpAnim;
    protected TranslateAnimation scrollDownAnim;
    protected SwipeRefreshLayout swipeLayout;
    protected Tracker mTracker;
    private View mRootView;
    /**
     * Display height in pixels, read from the default display in onCreateView.
     */
    protected int height;
    protected MySeekBar seekBar;
    protected ProgressBar pb;
    protected Button prevStep;
    protected Button nextStep;
    protected LinearLayout shape;
    /**
     * Set true when the thumb is released, so the footer is not hidden by scrolling and the next
     * fetch starts a fresh page group; getNewForecastConditions sets it back to false.
     */
    protected boolean sliderChange = false;
    protected TickerListView mListView;
    protected RelativeLayout mQuickReturnView;
    // Spot's data and conditions in this fragment
    protected ArrayList<Spot> mSpots;
    /**
     * Replaced with the parser's result after each successful fetch; list positions, minus header
     * rows, index into its loaded items.
     */
    protected PaginatedItemsGroup<Spot> mSpotsWithForecastConditions = new PaginatedItemsGroup<>();
    private View mHeaderView;
    // Current day and hour, and the selected time of the seek bar
    protected int currentDay;
    /**
     * Hour of day captured once in onCreateView; every time label is computed relative to it until
     * the view is recreated.
     */
    protected int hour;
    /**
     * Written as progress + 1 while dragging and as the raw progress on release; the delayed
     * pop-up passes it to getTimeString.
     */
    protected int time;
    // Empty state views
    protected View mEmptyStateNetworkError;
    protected View mGeolocationNotAvailable;
    protected View mEmptyStateNoSpotsFoundError;
    protected SeekBar.OnSeekBarChangeListener seekBarListener;
    // Receivers
    private BroadcastReceiver mFavoritesUpdatedReceiver;
    private BroadcastReceiver mUnitsUpdatedReceiver;
    private BroadcastReceiver mSessionChangesReceiver;
    // Other miscellaneous variables
    protected SpotsFragment spotsFragment;
    private RelativeLayout mRootLayout;
    /**
     * Set when a launched activity returns and reset in onCreate.
     */
    private boolean mFromActivityResult;
    /**
     * Built on the first long press and then reused, with its arguments replaced each time.
     */
    private MenuFragment mMenu;
    /**
     * Targets of the single scroll listener on the list, called in the order they were added.
     */
    private ArrayList<AbsListView.OnScrollListener> mScrollListeners = new ArrayList<>();
    /**
     * Keeps the receivers from being created and registered again when the view is recreated for
     * the same fragment; onDestroy unregisters them.
     */
    private boolean mRegisteredForFavoriteUpdates = false;
    /**
     * Set by the session receiver while the fragment is not visible; onResume consumes it with a
     * restart.
     */
    private boolean mSessionChanged;
    private RelativeLayout footer;
    private Handler mSubtitleHandler;
    protected boolean mFirstSubtitle = true;
    /**
     * Set after every favorites broadcast is handled.
     */
    protected boolean mFavoritesUpdated;
    /**
     * Slides the footer out of view by its own height when the first visible row index grows and
     * back when it shrinks; the two flags make each animation start once per change of direction.
     */
    private AbsListView.OnScrollListener mFABScrollListener = new AbsListView.OnScrollListener() {
        private int mLastFirstVisibleItem;
        private boolean isLastScrollingUp = false;
        private boolean isLastScrollingDown = false;


        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            // Scrolling down, e.g. first visible row 3 becomes 4; hiding is skipped while
            // sliderChange is true.
            if (mLastFirstVisibleItem < firstVisibleItem) {
                if (!isLastScrollingDown && !sliderChange) {
                    isLastScrollingDown = true;
                    isLastScrollingUp = false;
                    footer.animate().translationY(footer.getHeight()).setDuration(200).start();
                }
            }
            // Scrolling up always brings the footer back, whatever sliderChange is.
            if (mLastFirstVisibleItem > firstVisibleItem) {
                if (!isLastScrollingUp) {
                    isLastScrollingUp = true;
                    isLastScrollingDown = false;
                    footer.animate().translationY(0).setDuration(200).start();
                }
            }
            // Saved for comparison with the next callback.
            mLastFirstVisibleItem = firstVisibleItem;
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mFromActivityResult = true;
    }

    /**
     * Wires the seek bar, step buttons and list listeners; onCreateView calls it last, after every
     * view it touches has been found.
     */
    private void setUpSeekbarAndListView() {
        // Set OnSeekbarChangeListener
        seekBarListener = new SeekBar.OnSeekBarChangeListener() {
            // Time label split on spaces, e.g. "Today 15:00" gives ["Today", "15:00"]; drawPopUp
            // draws part 0 as the title and part 1 as the subtitle.
            private String[] parts;
            // One handler for every release, so removeCallbacksAndMessages can cancel runnables
            // still pending from an earlier release.
            private Handler handler = new Handler();

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Skips everything while the fragment is detached, since getTimeString and
                // drawPopUp both need a context.
                if (getContext() != null) {
                    // At progress 0 there is no earlier hour, so the previous-step button is
                    // disabled.
                    if (progress == 0)
                        prevStep.setEnabled(false);
                    else
                        prevStep.setEnabled(true);
                    final TickerFragment slider = TickerFragment.this;
                    // The pop-up container is raised above the list and made visible before its
                    // background bitmap is replaced.
                    shape.bringToFront();
                    shape.requestLayout();
                    shape.invalidate();
                    shape.setVisibility(View.VISIBLE);
                    parts = slider.getTimeString(slider.currentDay,
                            slider.hour, progress, getActivity()).split(
                            " ");
                    parts[0] = parts[0].replaceAll(" ", "");

                    // Stored as the hour offset from now, so progress 0 means one hour ahead.
                    slider.time = progress + 1;

                    // La imagen que hace de slider
                    Rect sliderRect = slider.seekBar.getSeekBarThumb().getBounds();

                    int[] seekBarPosition = new int[2];
                    slider.seekBar.getLocationInWindow(seekBarPosition);
                    // Thumb bounds are relative to the seek bar's content area, so adding its left
                    // padding and left edge gives the same parent coordinates that getBounds
                    // compares with; drawPopUp uses only point.x, the y value does not place the
                    // pop-up.
                    Point point = new Point(seekBar.getPaddingLeft() + seekBar.getLeft() + sliderRect.left, sliderRect.centerY());
                    Compat.setBackground(shape, drawPopUp(parts, point, false));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Hides the pop-up spinner left from an earlier release so the time label is drawn
                // while dragging.
                pb.setVisibility(View.GONE);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The raw progress is saved; getThumbHour adds 1 when reading it back, so the
                // stored value and the fetch hour agree.
                time = seekBar.getProgress();
                AppPreferences preferences = AppPreferences.getInstance(getActivity());
                // Same subclass chain as getThumbHour and setStartingThumbPosition, so each screen
                // reads back the value it saved; the search screens fall into OTHERS.
                if (TickerFragment.this instanceof FavoritesFragment) {
                    preferences.saveTickerSeekBarStatus(time, AppPreferences.TickerSeekBarType.FAVORITES);
                } else if (TickerFragment.this instanceof NearbyFragment) {
                    preferences.saveTickerSeekBarStatus(time, AppPreferences.TickerSeekBarType.NEARBY);
                } else if (TickerFragment.this instanceof ExploreFragment) {
                    preferences.saveTickerSeekBarStatus(time, AppPreferences.TickerSeekBarType.EXPLORE);
                } else {
                    preferences.saveTickerSeekBarStatus(time, AppPreferences.TickerSeekBarType.OTHERS);
                }
                // Makes the next fetch build a fresh page group instead of appending, and keeps
                // scrolling from hiding the footer.
                sliderChange = true;

                // Redraws the pop-up in updating mode, so the spinner replaces the text while data
                // loads; any exception is swallowed, for example when views are gone.
                Runnable showPopUpRunnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            final TickerFragment slider = TickerFragment.this;
                            final Rect sliderRect = slider.seekBar
                                    .getSeekBarThumb().getBounds();
                            parts = slider
                                    .getTimeString(slider.currentDay, slider.hour,
                                            slider.time, getActivity()).split(" ");
                            Point point = new Point(slider.seekBar.getPaddingLeft() + slider.seekBar.getLeft() + sliderRect.left, sliderRect.centerY() - slider.seekBar.getHeight());
                            Compat.setBackground(shape, drawPopUp(parts, point, true));
                        } catch (Exception e) {
                        }
                    }
                };

                // Refreshes without the swipe spinner, since the pop-up spinner already shows
                // progress.
                Runnable refreshRunnable = new Runnable() {
                    @Override
                    public void run() {
                        TickerFragment.this.refreshList(false);
                    }
                };

                // Drops runnables from earlier releases: three step taps 100 ms apart give one
                // pop-up redraw and one fetch, 500 ms after the last tap.
                handler.removeCallbacksAndMessages(null);
                // Both are posted with the same delay on the same handler, so the pop-up is
                // redrawn before the refresh starts.
                handler.postDelayed(showPopUpRunnable, 500);
                handler.postDelayed(refreshRunnable, 500);
            }
        };

        seekBar.setOnSeekBarChangeListener(seekBarListener);

        // Moves one hour ahead; SeekBar clamps progress at its max of 132, and calling
        // onStopTrackingTouch directly saves and refreshes as a drag would.
        nextStep.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int status = seekBar.getProgress();
                status += 1;
                seekBar.setProgress(status);
                seekBarListener.onStopTrackingTouch(seekBar);
            }
        });

        // Moves one hour back, only above 0, then saves and refreshes like a drag release.
        prevStep.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int status = seekBar.getProgress();
                if (status > 0) {
                    status -= 1;
                    seekBar.setProgress(status);
                    seekBarListener.onStopTrackingTouch(seekBar);
                }
            }

        });

        // Long press opens the options menu for the pressed spot at the selected hour.
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int rawPosition, long id) {
                // Header rows come first in the list, so with one header a raw position of 3 is
                // loaded item 2; a long press on the header gives a negative index and is ignored,
                // but is still consumed.
                int position = rawPosition - mListView.getHeaderViewsCount();
                if (position >= 0) {

                    getActivity().getSupportFragmentManager();
                    Spot spot = mSpotsWithForecastConditions.getItemsLoaded().get(position);

                    ((WisukiApplication) (getActivity().getApplicationContext())).setSpotList(getAdapter().getItems());

                    // Selected date: next full hour (UTC) plus the seek bar offset
                    DateTime date = new DateTime(DateTimeZone.UTC);
                    // Truncates to the hour and adds one, in UTC: 14:37:12 becomes 15:00:12 minus
                    // the seconds, i.e. 15:00 with only milliseconds left; with progress 3 the
                    // result is 18:00 UTC.
                    date = date.minusMinutes(date.getMinuteOfHour()).minusSeconds(date.getSecondOfMinute()).plusHours(1);
                    date = date.plusHours(seekBar.getProgress());

                    // Shares the screen's input list, not only the loaded items, with
                    // SharedMemoryManager.
                    SharedMemoryManager.getInstance(getActivity()).setSpotList(mSpots);
                    Bundle args = new Bundle();
                    args.putInt("spot", spot.getSpotID());
                    args.putSerializable("selected_date", date);
                    // And launch the menu fragment passing values by bundle
                    if (mMenu == null) {
                        mMenu = MenuFragment.newInstance(args);
                    } else {
                        mMenu.getArguments().clear();
                        mMenu.getArguments().putAll(args);
                    }
                    mMenu.show((AppCompatActivity)getActivity());
                }
                // Returning true consumes the long press so the item click does not also fire.
                return true;
            }
        });

        // The list keeps only one scroll listener, so this one forwards each event to every entry
        // in mScrollListeners.
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {


            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                for (AbsListView.OnScrollListener l: mScrollListeners) {
                    l.onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                for (AbsListView.OnScrollListener l: mScrollListeners) {
                    l.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
            }
        });
    }

    /**
     * Each known subclass reads its own stored position; any other subclass leaves the progress
     * unchanged. It runs in onCreateView and at the start of every fetch, so the thumb is reset to
     * the stored value each time.
     */
    protected void setStartingThumbPosition() {
        final TickerFragment slider = TickerFragment.this;
        if (slider instanceof FavoritesFragment) {
            int favoritesThumb = AppPreferences.getInstance(getActivity())
                    .getTickerSeekBarStatus(AppPreferences.TickerSeekBarType.FAVORITES);
            seekBar.setProgress(favoritesThumb);
        }
        if (slider instanceof NearbyFragment) {
            int nearbyThumb = AppPreferences.getInstance(getActivity())
                    .getTickerSeekBarStatus(AppPreferences.TickerSeekBarType.NEARBY);
            seekBar.setProgress(nearbyThumb);
        }
        if (slider instanceof ExploreFragment) {
            int exploreThumb = AppPreferences.getInstance(getActivity())
                    .getTickerSeekBarStatus(AppPreferences.TickerSeekBarType.EXPLORE);
            seekBar.setProgress(exploreThumb);
        }
        // Both search screens share the OTHERS slot, so moving the thumb on one moves it on the
        // other.
        if (slider instanceof SpotSearchFragment) {
            int exploreThumb = AppPreferences.getInstance(getActivity())
                    .getTickerSeekBarStatus(AppPreferences.TickerSeekBarType.OTHERS);
            seekBar.setProgress(exploreThumb);
        }

        if (slider instanceof CountryOrRegionSearchFragment) {
            int exploreThumb = AppPreferences.getInstance(getActivity())
                    .getTickerSeekBarStatus(AppPreferences.TickerSeekBarType.OTHERS);
            seekBar.setProgress(exploreThumb);
        }
    }

    /**
     * Example: width 200, location 50 and seek bar left 40 give 50 - 100 = -50 < 40, so
     * OUT_BOUNDS_LEFT; the right edge is tested first, so a pop-up wider than the seek bar reports
     * OUT_BOUNDS_RIGHT.
     */
    public int getBounds(int lengthPops, int location) {
        // Checks whether a pop-up of the given length, centred at location, fits inside the seek bar
        int halfLength = lengthPops / 2;
        if (location + halfLength > seekBar.getRight()) {
            return OUT_BOUNDS_RIGHT;
        } else if (location - halfLength < seekBar.getLeft()) {
            return OUT_BOUNDS_LEFT;
        } else {
            return IN_BOUNDS;
        }
    }

    /**
     * Negative when the pop-up overflows on the left: (50 - 100) - 40 = -90 in the example, which
     * drawPopUp subtracts to shift the pop-up 90 px right and adds to the arrow to keep it over
     * the thumb.
     */
    public int getLeftOffset(int lengthPops, int location) {
        return (location - lengthPops / 2) - seekBar.getLeft();
    }

    /**
     * Positive when the pop-up overflows on the right, shifting the pop-up left by that many
     * pixels.
     */
    public int getRightOffset(int lengthPops, int location) {
        return (location + lengthPops / 2) - seekBar.getRight();
    }

    /**
     * Next full hour in the default time zone plus one hour per progress step; milliseconds are
     * not cleared.
     */
    public DateTime getSelectedDate() {
        DateTime date = new DateTime();
        date = date.minusMinutes(date.getMinuteOfHour()).minusSeconds(date.getSecondOfMinute()).plusHours(1);
        date = date.plusHours(seekBar.getProgress());
        return date;
    }

    /**
     * Builds the subtitle from the selected hour and the device's UTC offset, returning "" while
     * detached.
     */
    public String getBasicSubtitleString() {
        if (getActivity() != null) {
            DateTime baseTime = new DateTime();
            baseTime = baseTime.minusMinutes(baseTime.getMinuteOfHour()).minusSeconds(baseTime.getSecondOfMinute()).plusHours(1);
            DateTime currentTime = baseTime.plusHours(seekBar != null ? seekBar.getProgress() : 0);
            // Counts calendar days between the next full hour and the selected hour: at 22:xx with
            // progress 30 the base is 23:00, the selection 05:00 two days later, so days is 2 and
            // the dated format is used.
            int days = Days.daysBetween(baseTime.withTimeAtStartOfDay(), currentTime.withTimeAtStartOfDay()).getDays();

            // Offset at the selected instant, so a daylight saving change inside the range is
            // reflected; dividing the milliseconds by 3600000 keeps whole hours, so +5:30 shows as
            // +5.
            int utcDifference = DateTimeZone.forTimeZone(TimeZone.getDefault()).getOffset(currentTime);
            // Negative offsets already carry their own minus sign, so only "+" is added.
            String plusOrMinus = utcDifference >= 0 ? "+" : "";
            utcDifference = utcDifference / 3600000;
            if (days <= 1) {
                return getTimeString(currentTime, getActivity()) + " UTC " + plusOrMinus + utcDifference;
            } else {
                return WkUtilities.capitalize(currentTime.toString(getString(R.string.date_format))) + " UTC " + plusOrMinus + utcDifference;
            }
        } else {
            return "";
        }
    }

    public abstract String getSubtitle();

    public SpotsFragment getSpotsFragment() {
        return spotsFragment;
    }

    public void setSpotsFragment(SpotsFragment spotsFragment) {
        this.spotsFragment = spotsFragment;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the one registration in onCreateView.
        Broadcaster.unregisterReceiver(getActivity(), mFavoritesUpdatedReceiver);
        Broadcaster.unregisterReceiver(getActivity(), mUnitsUpdatedReceiver);
        Broadcaster.unregisterReceiver(getActivity(), mSessionChangesReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs only for the page the user sees: it first shows the current tip as the subtitle,
        // then sets the screen subtitle, with the flag true unless no tip is active.
        if (getUserVisibleHint()) {
            switch (AppPreferences.getInstance(getActivity()).getCurrentTip()) {
                case LONG_TAP: {
                    ((MainActivity) getActivity()).setSubtitle(getString(R.string.Long_tap_for_options), false);
                    break;
                }
                case FILTERS: {
                    ((MainActivity) getActivity()).setSubtitle(getString(R.string.Tap_to_display_filters), false);
                    break;
                }
                default:
                    break;
            }
            switch (AppPreferences.getInstance(getActivity()).getCurrentTip()) {
                case NONE: {
                    ((MainActivity) getActivity()).setSubtitle(getSubtitle(), false);
                    break;
                }
                default: {
                    ((MainActivity) getActivity()).setSubtitle(getSubtitle(), true);
                    break;
                }
            }
            // A session change that arrived while hidden is applied now.
            if (mSessionChanged) {
                mSessionChanged = false;
                restart();
            }
        }
    }

    public abstract String getTitle();

    /**
     * Posting to the view queues the change on its UI thread, so it can be called from any thread.
     */
    protected void showSpinner() {
        swipeLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeLayout.setRefreshing(true);
            }
        });
    }

    /**
     * Skipped when the fragment is not visible, which leaves the spinner as it was.
     */
    protected void hideSpinner() {
        if (isVisible()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    swipeLayout.setRefreshing(false);
                }
            });
        }
    }

    /**
     * Each of the three empty-state methods shows one overlay and hides the other two, stopping
     * the spinner first.
     */
    protected void showGeolocationNotAvailable() {
        hideSpinner();
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mGeolocationNotAvailable.setVisibility(View.VISIBLE);
                    mEmptyStateNetworkError.setVisibility(View.GONE);
                    mEmptyStateNoSpotsFoundError.setVisibility(View.GONE);
                }
            });
        }
    }

    protected void showNetworkErrorEmptyState() {
        hideSpinner();
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mGeolocationNotAvailable.setVisibility(View.GONE);
                    mEmptyStateNetworkError.setVisibility(View.VISIBLE);
                    mEmptyStateNoSpotsFoundError.setVisibility(View.GONE);
                }
            });
        }
    }

    protected void showNoSpotsFoundEmptyState() {
        hideSpinner();
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mGeolocationNotAvailable.setVisibility(View.GONE);
                    mEmptyStateNetworkError.setVisibility(View.GONE);
                    // Raised above the list and the other overlays before being shown.
                    mEmptyStateNoSpotsFoundError.bringToFront();
                    mEmptyStateNoSpotsFoundError.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Unlike the show methods, this checks isVisible rather than only getActivity.
     */
    protected void hideEmptyStates() {
        hideSpinner();
        if (isVisible()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mGeolocationNotAvailable.setVisibility(View.GONE);
                    mEmptyStateNetworkError.setVisibility(View.GONE);
                    mEmptyStateNoSpotsFoundError.setVisibility(View.GONE);
                }
            });
        }
    }

    protected void setActionBarTitle(String title) {
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(title);
    }

    public abstract void restart();

    public abstract void refreshAll();

    /**
     * Renders the pop-up into a bitmap: a translucent rounded body, a triangle under it pointing
     * at the thumb, and either the two text lines or the spinner; it also moves the shape view
     * into place and returns the bitmap as a drawable for its background.
     */
    public Drawable drawPopUp(String[] title, Point point, boolean updating) {
        // Create paint
        Paint bgPaint = new Paint();
        bgPaint.setColor(Color.BLACK);
        bgPaint.setStrokeWidth(5);
        // 0.85 * 255 = 216.75, rounded to 217.
        bgPaint.setAlpha((int) Math.round(0.85 * 255));
        bgPaint.setStyle(Paint.Style.FILL);
        bgPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        Paint titlePaint = new Paint();
        titlePaint.setColor(Color.WHITE);
        titlePaint.setTextSize(getPixelsFromDp(getActivity(), 15));
        titlePaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        titlePaint.setTextAlign(Paint.Align.CENTER);
        titlePaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        Paint subTitlePaint = new Paint();
        subTitlePaint.setColor(Color.WHITE);
        subTitlePaint.setTextSize(getPixelsFromDp(getActivity(), 13));
        subTitlePaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
        subTitlePaint.setTextAlign(Paint.Align.CENTER);
        subTitlePaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        // A rect that encompasses the title string.
        Rect titleRect = new Rect();
        // Only the title is measured, so the pop-up width follows the title text.
        titlePaint.getTextBounds(title[0], 0, title[0].length(), titleRect);
        int textHeight = titleRect.bottom - titleRect.top;

        // Measure the background.
        int popUpWidth = titleRect.right - titleRect.left + (getPixelsFromDp(getActivity(), HORIZONTAL_PADDING) * 2);
        // At density 2, 36 dp plus 2 × 6 dp gives 72 + 24 = 96 px; the bitmap adds 40 px for the
        // arrow, 136 px in all.
        int popUpHeight = getPixelsFromDp(getActivity(), POP_UP_HEIGHT) + getPixelsFromDp(getActivity(), VERTICAL_PADDING) * 2;

        // Create an empty bitmap
        Bitmap sampleElements = Bitmap.createBitmap(popUpWidth, popUpHeight + getPixelsFromDp(getActivity(), ARROW_HEIGHT),
                Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(sampleElements);

        // Rounded background of the pop-up
        RectF bgRect = new RectF(0, 0, popUpWidth, popUpHeight);
        c.drawRoundRect(bgRect, getPixelsFromDp(getActivity(), 4), getPixelsFromDp(getActivity(), 4), bgPaint);

        int popUpLength;
        // Zero when the pop-up fits, otherwise the overflow from getLeftOffset or getRightOffset.
        int bounds = getBounds(popUpWidth, point.x);
        if (bounds == IN_BOUNDS)
            popUpLength = 0;
        else if (bounds == OUT_BOUNDS_LEFT)
            popUpLength = getLeftOffset(popUpWidth, point.x);
        else if (bounds == OUT_BOUNDS_RIGHT)
            popUpLength = getRightOffset(popUpWidth, point.x);
        else
            popUpLength = 0;

        // Create an isosceles triangle
        int arrowHeight = getPixelsFromDp(getActivity(), ARROW_HEIGHT);
        Path fillerPath = new Path();
        // Base spans popUpHeight / 4 each side of the centre, e.g. 24 px each side for a 96 px
        // body, with the tip arrowHeight below; shifting by popUpLength keeps the tip over the
        // thumb when the body is moved.
        fillerPath.moveTo(bgRect.centerX() - popUpHeight / 4 + popUpLength, bgRect.bottom);
        fillerPath.lineTo(bgRect.centerX() + popUpLength, bgRect.bottom + arrowHeight);
        fillerPath.lineTo(bgRect.centerX() + popUpHeight / 4 + popUpLength, bgRect.bottom);
        fillerPath.close();
        c.drawPath(fillerPath, bgPaint);

        // Show the spinner while updating, otherwise the title and subtitle
        if (updating) {
            // The spinner is centred using the pop-up size and the text is not drawn.
            pb.setVisibility(View.VISIBLE);
            pb.setX((popUpWidth / 2) - (pb.getWidth() / 2));
            pb.setY((popUpHeight / 2) - (pb.getHeight() / 2));
        } else {
            pb.setVisibility(View.GONE);
            // Draw text
            c.drawText(title[0], popUpWidth / 2, popUpHeight / 2 - textHeight / 2, titlePaint);
            c.drawText(title[1], popUpWidth / 2, popUpHeight - textHeight / 2 - getPixelsFromDp(getActivity(), VERTICAL_PADDING), subTitlePaint);
        }

        // Centres the pop-up on the thumb and subtracts the overflow to keep it inside the seek
        // bar; vertically, its bottom ends one seek-bar height above the bottom of the root view.
        shape.setX(point.x - popUpWidth / 2 - popUpLength);
        shape.setY(mRootView.getHeight() - (seekBar.getHeight() + popUpHeight + arrowHeight));
        return new BitmapDrawable(getResources(), sampleElements);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WisukiApplication application = (WisukiApplication) getActivity().getApplication();
        // Analytics tracker taken from the application object.
        mTracker = application.getDefaultTracker();
        mFromActivityResult = false;
    }

    /**
     * Does nothing until mSpots is set; the start hour comes from the stored thumb position
     * through getThumbHour.
     */
    protected void refreshList(boolean withSpinner) {
        if (mSpots != null) {
            if (withSpinner)
                showSpinner();
            getNewForecastConditions(getThumbHour());
        }
    }

    /**
     * Listeners are called in the order added; mFABScrollListener is added first in onCreateView.
     */
    protected void addScrollListener(AbsListView.OnScrollListener scrollListener) {
        mScrollListeners.add(scrollListener);
    }

    protected void initializeEmptyStates(View view) {
        // The empty states are added to the root relative layout in order to make them "go over" the list.
        mRootLayout = (RelativeLayout) view.findViewById(R.id.rootLayout);
        mEmptyStateNoSpotsFoundError = EmptyStates.getEmptyState(EmptyStates.EmptyStateType.NO_SPOTS_FOUND, mRootLayout, new EmptyStates.EmptyStateAction() {
            @Override
            public void onClick() {
                // No-spots retry sends code 1; the geolocation and network overlays send 0.
                retry(1);
            }
        });
        mGeolocationNotAvailable = EmptyStates.getEmptyState(EmptyStates.EmptyStateType.GEOLOCATION, mRootLayout, new EmptyStates.EmptyStateAction() {
            @Override
            public void onClick() {
                retry(0);
            }
        });
        mEmptyStateNetworkError = EmptyStates.getEmptyState(EmptyStates.EmptyStateType.NETWORK, mRootLayout, new EmptyStates.EmptyStateAction() {
            @Override
            public void onClick() {
                retry(0);
            }
        });
        mEmptyStateNetworkError.setVisibility(View.GONE);
        mGeolocationNotAvailable.setVisibility(View.GONE);
        mEmptyStateNoSpotsFoundError.setVisibility(View.GONE);
        mRootLayout.addView(mEmptyStateNetworkError);
        mRootLayout.addView(mEmptyStateNoSpotsFoundError);
        mRootLayout.addView(mGeolocationNotAvailable);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Ask for onCreateOptionsMenu()
        setHasOptionsMenu(true);
        getActivity().invalidateOptionsMenu();
        // Fetched once and kept so drawPopUp can place the pop-up relative to the root's height.
        mRootView = inflater.inflate(R.layout.ticker_fragment, null);
        initializeEmptyStates(mRootView);
        final WindowManager wm = (WindowManager) getActivity().getSystemService(
                Context.WINDOW_SERVICE);
        Point size = new Point();
        Display display = wm.getDefaultDisplay();
        display.getSize(size);
        height = size.y;
        // Same view as footer, found again under another field.
        mQuickReturnView = (RelativeLayout) mRootView.findViewById(R.id.footer);
        mQuickReturnView.setVisibility(View.VISIBLE);

        shape = (LinearLayout) mRootView.findViewById(R.id.shape);
        mSubtitleHandler = new Handler();
        // Getting pb
        pb = (ProgressBar) mRootView.findViewById(R.id.thumbSpinner);

        // Day and hour are read once here; time labels are computed from them until the view is
        // recreated.
        Calendar c = Calendar.getInstance();
        // Current day
        currentDay = c.get(Calendar.DAY_OF_WEEK);
        swipeLayout = (SwipeRefreshLayout) mRootView
                .findViewById(R.id.swipe_refresh_layout);
        // Get correct currentHour
        hour = c.get(Calendar.HOUR_OF_DAY);
        footer = (RelativeLayout) mRootView.findViewById(R.id.footer);

        // Seek bar for the forecast hours
        seekBar = (MySeekBar) mRootView.findViewById(R.id.seekBar);
        // Progress 0 to 132 gives 133 hourly steps, from one hour ahead to 133 hours ahead.
        seekBar.setMax(132);

        // Previous and next step buttons
        prevStep = (Button) mRootView.findViewById(R.id.prevStep);
        nextStep = (Button) mRootView.findViewById(R.id.nextStep);

        addScrollListener(mFABScrollListener);

        mListView = (TickerListView) mRootView.findViewById(R.id.spotList);
        mListView.setNestedScrollingEnabled(true);
        // Opens the detailed view of the tapped spot
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int rawPosition, long id) {
                // Same header adjustment as the long press: rows above the first loaded spot give
                // a negative index and are ignored.
                int position = rawPosition - mListView.getHeaderViewsCount();
                if (position >= 0) {
                    ((WisukiApplication) (getActivity().getApplicationContext())).setSpotList(getAdapter().getItems());
                    Spot spot = mSpotsWithForecastConditions.getItemsLoaded().get(position);
                    // Selected date: next full hour plus the seek bar offset
                    DateTime date = new DateTime();
                    date = date.minusMinutes(date.getMinuteOfHour()).minusSeconds(date.getSecondOfMinute()).plusHours(1);
                    date = date.plusHours(seekBar.getProgress());
                    Intent detailedIntent = new Intent(getActivity(),
                            Detailed.class);
                    detailedIntent.putExtra("spot", spot.getSpotID());
                    detailedIntent.putExtra("selected_date", date);
                    detailedIntent.putExtra("app_mode", AppPreferences.getInstance(getActivity()).getAppMode());
                    AppPreferences.getInstance(getActivity()).setExploreSeekBarkey(TickerFragment.this);
                    AppPreferences.getInstance(getActivity()).setExploreWindFilterKey(TickerFragment.this);
                    MainActivity activity = (MainActivity) getActivity();
                    startActivityForResult(detailedIntent, 1);
                }
            }
        });

        // Pull-to-refresh calls onRefresh, which restarts the screen.
        swipeLayout.setOnRefreshListener(this);
        // Inflate header
        mHeaderView = getActivity().getLayoutInflater().inflate(R.layout.ticker_header, null);

        swipeLayout.setColorSchemeResources(R.color.color_wsk_alert0, R.color.color_wsk_alert1, R.color.color_wsk_alert2, R.color.color_wsk_alert3);

        // Runs before setUpSeekbarAndListView attaches the seek bar listener, so restoring the
        // progress draws no pop-up and starts no fetch.
        setStartingThumbPosition();

        if (!mRegisteredForFavoriteUpdates) {
            // Register fragment for updates
            // Subscribe notification of the new spot event (add/remove)
            mFavoritesUpdatedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The updated spot travels as a parcelable extra under the broadcaster's key.
                    Spot spot = intent.getParcelableExtra(Broadcaster.getBroadcastKey(Broadcaster.BroadcastTypes.FAVORITES_UPDATED));
                    actionsOnFavoriteUpdated(spot);
                }
            };

            mUnitsUpdatedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Clears the cached user units and redraws the rows, only when an adapter
                    // exists.
                    if (getAdapter() != null) {
                        ForecastCondition.invalidateUserUnits();
                        getAdapter().notifyDataSetChanged();
                    }
                }
            };

            mSessionChangesReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Restarts at once when visible; otherwise onResume restarts later.
                    if (isVisible()) {
                        restart();
                    } else {
                        mSessionChanged = true;
                    }
                }
            };

            Broadcaster.registerForFavoriteUpdates(getActivity(), mFavoritesUpdatedReceiver);
            Broadcaster.registerForUnitsUpdates(getActivity(), mUnitsUpdatedReceiver);
            Broadcaster.registerForSessionChanges(getActivity(), mSessionChangesReceiver);
            mRegisteredForFavoriteUpdates = true;
        }
        // Sets the activity's app mode from the current network status without forcing a restart.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setAppMode(NetworkManager.getInstance(getContext()).getCurrentNetworkStatus(), false);

        }
        setUpSeekbarAndListView();
        return mRootView;
    }

    /**
     * With header views the list wraps the adapter in HeaderViewListAdapter, so the first cast
     * fails and the wrapped one is returned; returns null when there is no adapter or it is of
     * another type.
     */
    public TickerAdapter getAdapter() {
        try {
            return ((TickerAdapter) mListView.getAdapter());
        } catch (ClassCastException e) {
            try {
                return ((TickerAdapter) ((HeaderViewListAdapter) (mListView.getAdapter())).getWrappedAdapter());
            } catch (ClassCastException exception) {
                return null;
            }
        }
    }

    /**
     * Finds the spot with indexOf, so a match depends on Spot equality. On the favorites screen a
     * listed spot is removed and an unlisted one triggers a restart when visible; elsewhere its
     * fan count moves up by one if its ID is now a favorite and down by one otherwise, e.g. 10
     * becomes 11.
     */
    public void actionsOnFavoriteUpdated(Spot spot) {
        int index = mSpotsWithForecastConditions.getItemsLoaded().indexOf(spot);
        if (this instanceof FavoritesFragment) {
            // Check that the updated spot is in the current list or not.
            if (index >= 0) {
                try {
                    Spot item = mSpotsWithForecastConditions.getItemsLoaded().get(index);
                    // Spots needs refresh
                    mSpotsWithForecastConditions.getItemsLoaded().remove(item);
                    mSpots.remove(item);
                    getAdapter().notifyDataSetChanged();
                    // Update header number of spots.
                    setUpHeaderView(mHeaderView);
                } catch (Exception e) {
                    // If removal or the redraw throws, only the flag is set.
                    mFavoritesUpdated = true;
                }
            } else if (isVisible()) {
                restart();
            }
        } else {
            if (index >= 0) {
                Spot spotFan = mSpotsWithForecastConditions.getItemsLoaded().get(index);
                if (AppPreferences.getInstance(getActivity()).getFavorites().contains(String.valueOf(spotFan.getSpotID()))) {
                    spotFan.setFans(spotFan.getFans() + 1);
                } else {
                    spotFan.setFans(spotFan.getFans() - 1);
                }

                TickerAdapter adapter = getAdapter();
                if (adapter != null ) {
                    adapter.setItems(mSpotsWithForecastConditions.getItemsLoaded());
                    if (isVisible()) {
                        setUpHeaderView(mHeaderView);
                    }
                }
            }
        }
        // Set whether or not the spot was in the list.
        mFavoritesUpdated = true;
    }

    protected ArrayList<Spot> getSpotListFromMainActivity() {
        return ((MainActivity) getActivity()).getSpotList();
    }

    /**
     * Rounds half up: 15 dp at density 2.625 is 39.375 + 0.5 = 39.875, giving 39 px.
     */
    public static int getPixelsFromDp(Context context, float dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    /**
     * Wind filter for the screen's type; any screen not listed uses OTHERS.
     */
    public Filter chooseFilterBasedOnFragment(Fragment fragment) {
        AppPreferences preferences = AppPreferences.getInstance(getActivity());
        if (fragment instanceof NearbyFragment) {
            return preferences.getWindFilter(AppPreferences.WindFilterType.NEARBY);
        } else if (fragment instanceof FavoritesFragment) {
            return preferences.getWindFilter(AppPreferences.WindFilterType.FAVORITES);
        } else if (fragment instanceof ExploreFragment) {
            return preferences.getWindFilter(AppPreferences.WindFilterType.EXPLORE);
        } else {
            return preferences.getWindFilter(AppPreferences.WindFilterType.OTHERS);
        }
    }

    /**
     * Nearby and spot search keep the API's order; every other screen sorts by conditions.
     */
    private ForecastApi.ConditionsSort getSortBasedOnFragment(Fragment fragment) {
        if (fragment instanceof NearbyFragment || fragment instanceof SpotSearchFragment) {
            return ForecastApi.ConditionsSort.NONE;
        } else {
            return ForecastApi.ConditionsSort.CONDITIONS;
        }
    }

    // Updates the items of the existing adapter after loading the next page.
    protected void loadMoreResultsInAdapter() {
        // Same unwrapping as getAdapter, except that a list adapter of another type shows the
        // network error; the finally block hands the items over only when an adapter was found.
        TickerAdapter adapter = null;
        try {
            adapter = ((TickerAdapter) mListView.getAdapter());
        } catch (ClassCastException e) {
            try {
                adapter = ((TickerAdapter) ((HeaderViewListAdapter) (mListView.getAdapter())).getWrappedAdapter());
            } catch (ClassCastException exception) {
                showNetworkErrorEmptyState();
            }
        } finally {
            if (adapter != null) {
                adapter.setItems(mSpotsWithForecastConditions.getItemsLoaded());
            }
        }
    }

    /**
     * Fills the header before building the adapter, and onListReadyToAddHeaders runs before
     * setAdapter so headers added there are in place when the adapter is attached.
     */
    protected void setAdapter() {
        mHeaderView = setUpHeaderView(mHeaderView);
        mListView.setHeader(mHeaderView);
        TickerAdapter conditionsAdapter = new TickerAdapter(getActivity(),
                mSpotsWithForecastConditions.getItemsLoaded(), Typeface.createFromAsset(getActivity()
                .getAssets(), "fonts/fontello.ttf"), this);
        Log.d(LOG_TAG, "Cambiado el adaptador.");
        onListReadyToAddHeaders();
        mListView.setAdapter(conditionsAdapter);
    }

    /**
     * Resets the thumb from preferences, decides between appending a page and starting over, then
     * asks ForecastApi for conditions; the callback applies the parsed result.
     */
    protected void getNewForecastConditions(int startHour) {
        this.setStartingThumbPosition();
        ConditionsParser p = new ConditionsParser(getActivity());
        if (mSpots != null) {
            PaginatedItemsGroup<Spot> paginatedItemsGroup = new PaginatedItemsGroup<>();

            //the swipe layout is used to determine if pull to refresh occurred or if we are paginating
            if (mSpotsWithForecastConditions.paginateResults() && !swipeLayout.isRefreshing() && sliderChange == false) {
                paginatedItemsGroup = mSpotsWithForecastConditions;
            } else {
                paginatedItemsGroup.setTotalItems(mSpotsWithForecastConditions.getTotalItems());
                paginatedItemsGroup.setPaginateResults(mSpotsWithForecastConditions.paginateResults());
                sliderChange = false;
            }
            Filter f = chooseFilterBasedOnFragment(this);
            ForecastApi.ConditionsSort sort = getSortBasedOnFragment(this);
            ForecastApi.getSpotConditions(getActivity(), mSpots, paginatedItemsGroup, startHour, sort, p, f, new OnNewApiRequest() {
                @Override
                public void onSuccess() {
                    hideEmptyStates();
                    // The activity subtitle is set only when there is no parent spots fragment or
                    // it is visible.
                    if ((spotsFragment == null || spotsFragment.isVisible()) && getActivity() != null) {
                        ((MainActivity) getActivity()).setSubtitle(getSubtitle(), false);
                    }
                    if (isVisible()) {
                        shape.setVisibility(View.INVISIBLE);
                        // Zero parsed spots leaves the previous result in place and shows the
                        // no-spots overlay.
                        if (p.getCount() > 0) {
                            mSpotsWithForecastConditions = p.getResult();

                            setUpHeaderView(mHeaderView);
                            // Pages after the first are appended to the current adapter; the first
                            // page or an unpaginated result gets a new adapter.
                            if (mSpotsWithForecastConditions.paginateResults() && !mSpotsWithForecastConditions.isFirstPage()) {
                                loadMoreResultsInAdapter();
                            } else {
                                setAdapter();
                            }

                        } else {
                            showNoSpotsFoundEmptyState();
                        }
                        // Shares the full list when not every spot is loaded yet, otherwise the
                        // loaded items.
                        if (mSpotsWithForecastConditions.getTotalItems().size() > mSpotsWithForecastConditions.getItemsLoaded().size()) {
                            SharedMemoryManager.getInstance(getActivity()).setSpotList(mSpotsWithForecastConditions.getTotalItems());
                        } else {
                            SharedMemoryManager.getInstance(getActivity()).setSpotList(mSpotsWithForecastConditions.getItemsLoaded());
                        }
                    }
                }

                @Override
                public void onFailure() {
                    showNetworkErrorEmptyState();
                }
            });
        } else {
            showNoSpotsFoundEmptyState();
        }
    }

    /**
     * Turns an hour offset into "Day H:00"; the day argument is not read, and "" comes back while
     * detached. At hour 22, offset 0 becomes 1, below 24 - 22 = 2, giving "Today 23:00"; offset 1
     * gives "Tomorrow 0:00"; offset 30 becomes 31, within 26 to 49, giving the weekday two days
     * ahead at 22 + 31 - 48 = 5.
     */
    public String getTimeString(int day, int currentHour, int offset,
                                Context context) {
        String timeString = "";
        if (getContext() != null) {
            String dayString = context.getString(R.string.Today);
            // Offsets below this stay in the current day, e.g. 2 at 22:00.
            int maxHoursForToday = 24 - currentHour;
            // Offset 0 is the hour after currentHour, so the branches below compare offset + 1.
            offset += 1;
            int selectedHour = currentHour;

            Calendar cal = Calendar.getInstance();
            // Weekday names in the default locale for days two or more ahead.
            SimpleDateFormat fullDate = new SimpleDateFormat("EEEE", Locale.getDefault());

            if (offset < maxHoursForToday) {
                // If the selected time is the same day, that's easy.
                dayString = context.getString(R.string.Today);
                selectedHour += offset;
            } else if (maxHoursForToday <= offset
                    && offset < (2 * 24) - currentHour) {

                dayString = context.getString(R.string.Tomorrow);

                selectedHour = selectedHour + offset - 24;
            } else if ((2 * 24) - currentHour <= offset
                    && offset < (3 * 24) - currentHour) {
                // The selected time is after 2 days.


                cal.add(Calendar.DAY_OF_YEAR, 2);
                dayString = fullDate.format(cal.getTime());
                selectedHour = selectedHour + offset - 24 * 2;
            } else if ((3 * 24) - currentHour <= offset
                    && offset < (4 * 24) - currentHour) {
                // The selected time is after 3 days.

                cal.add(Calendar.DAY_OF_YEAR, 3);
                dayString = fullDate.format(cal.getTime());
                selectedHour = selectedHour + offset - 24 * 3;
            } else if ((4 * 24) - currentHour <= offset
                    && offset < (5 * 24) - currentHour) {
                // The selected time is after 4 days.

                cal.add(Calendar.DAY_OF_YEAR, 4);
                dayString = fullDate.format(cal.getTime());
                selectedHour = selectedHour + offset - 24 * 4;
            } else if ((5 * 24) - currentHour <= offset
                    && offset < (6 * 24) - currentHour) {
                // The selected time is after 5 days.

                cal.add(Calendar.DAY_OF_YEAR, 5);
                dayString = fullDate.format(cal.getTime());
                selectedHour = selectedHour + offset - 24 * 5;
            } else if ((6 * 24) - currentHour <= offset
                    && offset < (7 * 24) - currentHour) {
                // The selected time is after 6 days.

                cal.add(Calendar.DAY_OF_YEAR, 6);
                dayString = fullDate.format(cal.getTime());
                selectedHour = selectedHour + offset - 24 * 6;
            } else if ((7 * 24) - currentHour <= offset
                    && offset < (8 * 24) - currentHour) {
                // The selected time is after 7 days.

                cal.add(Calendar.DAY_OF_YEAR, 7);
                dayString = fullDate.format(cal.getTime());
                selectedHour = selectedHour + offset - 24 * 7;
            }
            // Hours are not zero-padded, so labels read "5:00"; the first letter is uppercased.
            // The largest progress, 132, gives offset 133, below the last limit of 192 - 23 = 169,
            // so a branch always matches.
            timeString = dayString.substring(0, 1).toUpperCase()
                    + dayString.substring(1) + " " + selectedHour + ":00";
        }

        return timeString;
    }

    /**
     * Chooses Today or Tomorrow by comparing only day-of-month fields, otherwise the weekday name,
     * followed by a two-digit "HH:mm" time.
     */
    public String getTimeString(DateTime date, Context context) {
        DateTime now = new DateTime();
        if (context != null) {
            String answerText;
            if (date.getDayOfMonth() == now.getDayOfMonth()) {
                answerText = context.getString(R.string.Today);
            } else if (date.getDayOfMonth() == now.plusDays(1).getDayOfMonth()) {
                answerText = context.getString(R.string.Tomorrow);
            } else {
                answerText = date.toString("EEEE");
            }
            answerText += " " + date.toString("HH:mm");
            return WkUtilities.capitalize(answerText);
        } else {
            return "";
        }
    }

    /**
     * Stored progress plus one, so stored 0 asks for the next hour.
     */
    public int getThumbHour() {
        AppPreferences preferences = AppPreferences.getInstance(getActivity());
        int hour;
        if (this instanceof FavoritesFragment) {
            hour = preferences.getTickerSeekBarStatus(
                    AppPreferences.TickerSeekBarType.FAVORITES) + 1;
        } else if (this instanceof NearbyFragment) {
            hour = preferences.getTickerSeekBarStatus(
                    AppPreferences.TickerSeekBarType.NEARBY) + 1;
        } else if (this instanceof ExploreFragment) {
            hour = preferences.getTickerSeekBarStatus(
                    AppPreferences.TickerSeekBarType.EXPLORE) + 1;
        } else {
            hour = preferences.getTickerSeekBarStatus(AppPreferences.TickerSeekBarType.OTHERS) + 1;
        }
        return hour;
    }

    @Override
    public void onRefresh() {
        restart();
    }

    /**
     * Called by setAdapter just before the adapter is attached.
     */
    public void onListReadyToAddHeaders() {
        // To override
    }

    /**
     * Receives 1 from the no-spots overlay and 0 from the geolocation and network overlays.
     */
    @Override
    public void retry(int emptyStateCode) {
        // Override it
    }

    /**
     * setAdapter keeps the returned view as the header; other callers ignore it.
     */
    public abstract View setUpHeaderView(View view);

    protected abstract void updateHeader();
}
