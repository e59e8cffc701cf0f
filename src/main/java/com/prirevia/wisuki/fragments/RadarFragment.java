/*
 * Shows one spot's forecast over a map: a seek bar steps through the forecast's condition list,
 * and each step fills in the wind, wave and weather values, turns the direction arrows and fades a
 * night overlay. onCreateView reads the spot id, start date and session flag from the arguments
 * and binds the views. It then either requests the forecast (and afterwards the tide) or uses the
 * forecast already held by the spot, and setUpViewsOnForecastLoaded wires the seek bar and step
 * buttons. Seek bar progress is used directly as an index into the spot forecast's plain condition
 * list, and that list is shared by the listener, animateNight and getTide. Separately,
 * onActivityCreated attaches a map fragment whose onMapReady keeps the camera centred on the spot.
 */
package com.prirevia.wisuki.fragments;

import android.animation.ObjectAnimator;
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
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.prirevia.wisuki.R;
import com.prirevia.wisuki.WisukiApplication;
import com.prirevia.wisuki.activities.Detailed;
import com.prirevia.wisuki.adapter_items.ForecastCondition;
import com.prirevia.wisuki.apis.ForecastApi;
import com.prirevia.wisuki.community.util.Utils;
import com.prirevia.wisuki.helpers.AppPreferences;
import com.prirevia.wisuki.helpers.Broadcaster;
import com.prirevia.wisuki.helpers.SharedMemoryManager;
import com.prirevia.wisuki.interfaces.OnNewApiRequest;
import com.prirevia.wisuki.objects.Forecast;
import com.prirevia.wisuki.objects.MySeekBar;
import com.prirevia.wisuki.objects.Spot;
import com.prirevia.wisuki.parsers.ForecastParser;
import com.prirevia.wisuki.parsers.TideParser;
import com.prirevia.wisuki.shared_prefereces.Units;
import com.prirevia.wisuki.singletons.WkUtilities;
import com.prirevia.wisuki.ui.RadarArrowView;
import com.prirevia.wisuki.ui.TickerButton;
import com.prirevia.wisuki.util.Compat;
import com.prirevia.wisuki.util.ServerTimer;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.lang.reflect.Method;

import org.joda.time.DateTime;

import rx.Subscription;

public class RadarFragment extends Fragment implements OnMapReadyCallback {

    private static final String TAG = "RadarFragment";
    /**
     * Sizes in dp, turned into pixels by getPixelsFromDp inside drawPopUp: padding on each side of
     * the first text line, padding above and below the fixed body height, and the height of the
     * pointer under the body.
     */
    protected final int HORIZONTAL_PADDING = 12;
    protected final int VERTICAL_PADDING = 6;
    protected final int POP_UP_HEIGHT = 36;
    protected final int ARROW_HEIGHT = 20;
    /**
     * Results of getBounds, telling whether a bubble centred on the thumb would cross the seek
     * bar's right or left edge; drawPopUp picks its offset from them.
     */
    protected final int IN_BOUNDS = 0;
    protected final int OUT_BOUNDS_LEFT = 1;
    protected final int OUT_BOUNDS_RIGHT = 2;
    /**
     * Spinner that drawPopUp shows inside the bubble while the forecast loads, and hides again
     * whenever it draws text instead.
     */
    protected ProgressBar pb;
    /**
     * View whose background is the bubble bitmap from drawPopUp; drawPopUp also sets its position
     * above the seek bar thumb.
     */
    protected LinearLayout shape;
    /**
     * Date whose step is selected first; it is the argument value, or now when that is absent, and
     * in session mode it also feeds the subtitle.
     */
    private DateTime mSelectedDate;
    private Spot mSpot;
    private MySeekBar mSeekBar;
    private RelativeLayout mWaveLayout;
    private TextView mWindAvgTextView;
    private TextView mWindGustTextView;
    private TextView mWindUnitTextView;
    private TextView mWaveUnitTextView;
    private TextView mWaveHeightTextView;
    private TextView mWavePeriodTextView;
    private TextView mTemperatureTextView;
    private TextView mTemperatureUnitsTextView;
    private TextView mCloudsTextView;
    private Units mUnits;
    private ImageView mWeatherImage;
    private ImageView mWaveImage;
    private ImageView mWindImage;
    private RadarArrowView mWindArrowView;
    private RadarArrowView mWaveArrowView;
    private Handler mConditionsHandler;
    private TickerButton mNextStep;
    private TickerButton mPrevStep;
    private SeekBar.OnSeekBarChangeListener mSeekBarListener;
    protected AdView mAdView;
    private ObjectAnimator mSunriseAnimation;
    private ObjectAnimator mSunsetAnimation;
    private View mRadarNightView;
    private FrameLayout mRadarContainer;
    /**
     * When true, the fragment shows no loading spinner, requests no forecast, skips the upgrade
     * check and builds the subtitle in session form.
     */
    private boolean mSessionData;
    private Tracker mTracker;
    /**
     * Child map fragment, reused when the child fragment manager already holds one, otherwise
     * created in onActivityCreated.
     */
    private SupportMapFragment mMap;
    private View mUpgradeToPROView;
    /**
     * Hides the upgrade view when a pro-status broadcast arrives; registered in onCreateView and
     * unregistered in onDestroy.
     */
    private BroadcastReceiver mProChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mUpgradeToPROView.setVisibility(View.GONE);
        }
    };
    /**
     * Set only in onMapReady; until then onOptionsItemSelected consumes map type choices without
     * changing or saving anything.
     */
    private GoogleMap mGoogleMap;
    /**
     * Created at most once per view by setSubtitle and cleared in onDestroyView, so a recreated
     * view subscribes again.
     */
    private Subscription mTimerSubscription;

    public RadarFragment() {
    }

    /**
     * Packs the spot id, start date and session flag into the arguments; onCreateView reads them
     * back, the flag through getBoolean on the boxed Boolean stored here.
     */
    public static RadarFragment newInstance(int spot, DateTime selectedDate, boolean sessionData) {
        RadarFragment radarFragment = new RadarFragment();
        Bundle args = new Bundle();
        args.putInt("spot", spot);
        args.putSerializable("selected_date", selectedDate);
        args.putSerializable("session_data", sessionData);
        radarFragment.setArguments(args);
        return radarFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu is called and the map type menu appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.radar, menu);
        MenuItem item;
        // Checks the menu item for the saved map type; any other saved value checks the standard
        // item, so one item is always marked.
        switch (AppPreferences.getInstance(getActivity()).getLayerRadarType()) {
            case GoogleMap.MAP_TYPE_NORMAL:
                item = menu.findItem(R.id.action_standard);
                break;
            case GoogleMap.MAP_TYPE_SATELLITE:
                item = menu.findItem(R.id.action_satellite);
                break;
            case GoogleMap.MAP_TYPE_TERRAIN:
                item = menu.findItem(R.id.action_terrain);
                break;
            default:
                item = menu.findItem(R.id.action_standard);
                break;
        }
        item.setChecked(true);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // While the map is not ready the method still returns true, so the choice is consumed with
        // no effect.
        if (mGoogleMap != null) {
            int mapType = GoogleMap.MAP_TYPE_NORMAL;
            switch (item.getItemId()) {
                case R.id.action_standard:
                    mapType = GoogleMap.MAP_TYPE_NORMAL;
                    mGoogleMap.setMapType(mapType);
                    break;
                case R.id.action_satellite:
                    mapType = GoogleMap.MAP_TYPE_SATELLITE;
                    mGoogleMap.setMapType(mapType);
                    break;
                case R.id.action_terrain:
                    mapType = GoogleMap.MAP_TYPE_TERRAIN;
                    mGoogleMap.setMapType(mapType);
                    break;
                // Items other than the three map types go to the superclass and are neither
                // applied nor saved.
                default:
                    return super.onOptionsItemSelected(item);
            }
            // Saving the type makes the next onCreateOptionsMenu and onMapReady use it.
            AppPreferences.getInstance(getActivity()).saveLayerRadarType(mapType);
            item.setChecked(true);
        }
        return true;
    }

    /**
     * Builds a label for a date: the Today or Tomorrow string when the day of month equals today's
     * or tomorrow's, otherwise weekday plus dd/MM, followed by HH:mm, then capitalised. For
     * example, if today is the 5th, a date on the 6th at 09:00 gives the Tomorrow string plus "
     * 09:00", and a date on the 9th gives something like "Saturday 09/06 14:00".
     */
    public static String getTimeString(DateTime date, Context context) {
        DateTime now = new DateTime();
        String timeString = "";
        if (date.getDayOfMonth() == now.getDayOfMonth())
            timeString += context.getString(R.string.Today);
        else if (date.getDayOfMonth() == now.plusDays(1).getDayOfMonth())
            timeString += context.getString(R.string.Tomorrow);
        else {
            timeString += date.toString("EEEE dd/MM");
        }
        timeString += " " + date.toString("HH:mm");
        return WkUtilities.capitalize(timeString);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.radar_layout, null, false);
        // A screen view is sent to the analytics tracker each time the view is created.
        mTracker = ((WisukiApplication) getActivity().getApplication()).getDefaultTracker();
        mTracker.setScreenName("Radar View");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        ((Detailed) getActivity()).setTitleNotClickable();
        mUnits = AppPreferences.getInstance(getActivity()).getUnits();
        mSelectedDate = (DateTime) getArguments().getSerializable("selected_date");
        if (mSelectedDate == null)
            mSelectedDate = new DateTime();
        mSeekBar = (MySeekBar) view.findViewById(R.id.seekBar);
        mNextStep = (TickerButton) view.findViewById(R.id.nextStep);
        mPrevStep = (TickerButton) view.findViewById(R.id.prevStep);
        mWindImage = (ImageView) view.findViewById(R.id.radarWindImage);
        mWindAvgTextView = (TextView) view.findViewById(R.id.radarWindAverageTextView);
        mWindGustTextView = (TextView) view.findViewById(R.id.radarWindGustTextView);
        mWindUnitTextView = (TextView) view.findViewById(R.id.radarWindUnits);
        mConditionsHandler = new Handler();
        mWaveImage = (ImageView) view.findViewById(R.id.radarWaveImage);
        mWaveHeightTextView = (TextView) view.findViewById(R.id.radarWaveHeightTextView);
        mWavePeriodTextView = (TextView) view.findViewById(R.id.radarWavePeriodTextView);
        mWaveUnitTextView = (TextView) view.findViewById(R.id.radarWaveHeightUnits);
        mWaveLayout = (RelativeLayout) view.findViewById(R.id.radarWaveLayout);
        mWeatherImage = (ImageView) view.findViewById(R.id.radarWeatherImage);
        mTemperatureTextView = (TextView) view.findViewById(R.id.radarTempTextView);
        mTemperatureUnitsTextView = (TextView) view.findViewById(R.id.radarTempUnits);
        mCloudsTextView = (TextView) view.findViewById(R.id.radarCloudTextView);
        mWeatherImage = (ImageView) view.findViewById(R.id.radarWeatherImage);
        mSessionData = getArguments().getBoolean("session_data");
        mRadarContainer = (FrameLayout) view.findViewById(R.id.radarContainer);
        // The spot comes from shared memory by id, and the code below uses it without a null
        // check.
        mSpot = SharedMemoryManager.getInstance(getActivity()).getSpot(getArguments().getInt("spot"));
        // Besides setting the subtitle, this first call starts the server timer subscription.
        setSubtitle();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(mSpot.getSpotName());
        mWindArrowView = (RadarArrowView) view.findViewById(R.id.radarWindArrowView);
        mWindArrowView.setText(getResources().getString(R.string.Wind));
        mWaveArrowView = (RadarArrowView) view.findViewById(R.id.radarWaveArrowView);
        mWaveArrowView.setText(getResources().getString(R.string.Waves));
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.radar_toolbar);
        if (toolbar != null) {
            ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        }
        mRadarNightView = view.findViewById(R.id.radarNightView);
        shape = (LinearLayout) view.findViewById(R.id.shape);
        // Posted so the seek bar is laid out and its thumb bounds are valid when showSpinner
        // measures them.
        if (!mSessionData) {
            mSeekBar.post(new Runnable() {
                @Override
                public void run() {
                    showSpinner();
                }
            });
        }
        // Two 200 ms fades of the night overlay, sunset from 0 to 1 and sunrise from 1 to 0;
        // animateNight decides which one runs.
        mSunsetAnimation = ObjectAnimator.ofFloat(mRadarNightView, View.ALPHA, 0.f, 1.f);
        mSunriseAnimation = ObjectAnimator.ofFloat(mRadarNightView, View.ALPHA, 1.f, 0.f);
        mSunriseAnimation.setDuration(200);
        mSunsetAnimation.setDuration(200);
        RelativeLayout rootLayout = (RelativeLayout) view.findViewById(R.id.radarRootLayout);
        mUpgradeToPROView = WkUtilities.addUpgradeToProView(getActivity(), rootLayout, 3);
        Broadcaster.registerForProUpdates(getActivity(), mProChangeReceiver);
        if (!mSessionData)
            WkUtilities.evaluateUpgradeToPro(getActivity(), mUpgradeToPROView, 3);
        // pb must be assigned before any drawPopUp call, and those calls run only from posted
        // runnables or later callbacks.
        pb = (ProgressBar) view.findViewById(R.id.thumbSpinner);
        // A forecast is requested when the spot has none or holds session data, and only outside
        // session mode; otherwise the spot's forecast is used at once.
        if ((mSpot.getForecast() == null || mSpot.isSessionData()) && !mSessionData)
            getForecast(mSpot);
        else
            setUpViewsOnForecastLoaded();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the subscription lets setSubtitle subscribe afresh for the next view instead of
        // keeping a callback bound to this one.
        WkUtilities.unSubscribeUpgradeToProView(mUpgradeToPROView);
        mTimerSubscription.unsubscribe();
        mTimerSubscription = null;
    }

    private void setUpViewsOnForecastLoaded() {
        // The interpolated condition at the selected date is looked up in the plain list with
        // indexOf, which gives -1 when no element equals it; ProgressBar clamps that to 0 when it
        // is applied.
        ForecastCondition condition = mSpot.getForecast().getInterpolatedConditionAtDate(mSelectedDate);
        int progress = mSpot.getForecast().getPlainConditions().indexOf(condition);
        // With max = size - 1, progress is always a valid list index; for example 40 conditions
        // give progress 0 to 39.
        mSeekBar.setMax(mSpot.getForecast().getPlainConditions().size() - 1);
        mSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
            // State kept per listener: handler debounces the night animation, previous holds the
            // last progress, parts holds the bubble text lines, and popUpHandler delays hiding the
            // bubble.
            private Handler handler = new Handler();
            private int previous;
            private boolean first;
            private String[] parts;
            private Handler popUpHandler = new Handler();

            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, boolean fromUser) {
                final ForecastCondition condition = mSpot.getForecast().getPlainConditions().get(progress);
                // The info update runs 40 ms later, and the first pending runnable to run removes
                // the rest, so a burst of changes gives one update; onStopTrackingTouch then shows
                // the final step directly.
                mConditionsHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mConditionsHandler.removeCallbacksAndMessages(null);
                        updateInfoLayout(condition);
                    }
                }, 40);
                if (first) {
                    previous = progress;
                    first = false;
                }
                // Only the last change within a 20 ms window animates; previous is read when the
                // runnable runs, and animateNight's alpha branches move the overlay to the right
                // state either way.
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        animateNight(progress, previous);
                    }
                }, 20);
                previous = progress;
                shape.setVisibility(View.VISIBLE);
                if (WkUtilities.isTrialPeriod(getActivity())) {
                    shape.bringToFront();
                }
                String dateString = getTimeString(condition.getDate(), getActivity());
                // For example "Monday 05/06 14:00" splits into three tokens and becomes the lines
                // "Monday 05/06" and "14:00", while "Today 14:00" keeps its two tokens.
                String[] tokens = dateString.split(" ");
                // Day and date share the first line when the day is shown as "weekday dd/MM"
                if (tokens.length > 2) {
                    parts = new String[2];
                    parts[0] = tokens[0] + " " + tokens[1];
                    parts[1] = tokens[2];
                } else {
                    parts = tokens;
                }
                // x is the thumb's left edge in the seek bar parent's coordinates; for example
                // padding 16, seek bar left 48 and thumb left 100 give 164.
                Rect bounds = mSeekBar.getSeekBarThumb().getBounds();
                int x = seekBar.getPaddingLeft() + seekBar.getLeft() + bounds.left;
                int y = bounds.centerY();
                Point point = new Point(x, y);
                Drawable d = drawPopUp(parts, point, false);
                Compat.setBackground(shape, d);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The step buttons also call this. It shows the current step at once, then hides
                // the bubble 300 ms later and cancels any earlier pending hide.
                shape.setVisibility(View.VISIBLE);
                updateInfoLayout(mSpot.getForecast().getPlainConditions().get(seekBar.getProgress()));
                popUpHandler.removeCallbacksAndMessages(null);
                popUpHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        shape.setVisibility(View.INVISIBLE);
                    }
                }, 300);
            }
        };
        // Steps back one condition; at 0, ProgressBar clamps the value so the step stays put, and
        // the stop-tracking logic then refreshes the info and schedules the bubble hide.
        mPrevStep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int progress = mSeekBar.getProgress();
                mSeekBar.setProgress(progress - 1);
                mSeekBarListener.onStopTrackingTouch(mSeekBar);
            }
        });
        // Posted so the thumb has bounds first. The listener is registered below before this
        // runnable runs, so a change of progress reaches onProgressChanged.
        mRadarContainer.post(new Runnable() {
            @Override
            public void run() {
                mSeekBar.setProgress(progress);
            }
        });
        // The bubble shown for the starting step is hidden 1.5 s after setup.
        mRadarContainer.postDelayed(new Runnable() {
            @Override
            public void run() {
                shape.setVisibility(View.INVISIBLE);
            }
        }, 1500);
        mSeekBar.setOnSeekBarChangeListener(mSeekBarListener);
        mNextStep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int progress = mSeekBar.getProgress();
                mSeekBar.setProgress(progress + 1);
                mSeekBarListener.onStopTrackingTouch(mSeekBar);
            }
        });
    }

    /**
     * There are four cases. Night to day starts the sunrise fade and day to night starts the
     * sunset fade. Staying at night completes the fade to alpha 1, and staying in daytime
     * completes the fade to alpha 0. The opposite animator is cancelled each time, and one already
     * running is not restarted.
     */
    private void animateNight(int progress, int previous) {
        ForecastCondition condition = mSpot.getForecast().getPlainConditions().get(progress);
        ForecastCondition oldCondition = mSpot.getForecast().getPlainConditions().get(previous);
        if (oldCondition.isNightCondition() && !condition.isNightCondition()) {
            mSunsetAnimation.cancel();
            if (!mSunriseAnimation.isRunning()) {
                mSunriseAnimation.start();
            }
        } else if (!oldCondition.isNightCondition() && condition.isNightCondition()) {
            mSunriseAnimation.cancel();
            if (!mSunsetAnimation.isRunning()) {
                mSunsetAnimation.start();
            }
        } else if (condition.isNightCondition()) {
            if (mRadarNightView.getAlpha() != 1.f) {
                mSunriseAnimation.cancel();
                if (!mSunsetAnimation.isRunning()) {
                    mSunsetAnimation.start();
                }
            }
        } else if (mRadarNightView.getAlpha() != 0.f) {
            mSunsetAnimation.cancel();
            if (!mSunriseAnimation.isRunning()) {
                mSunriseAnimation.start();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // On destroy it calls two input-method methods reflectively, unregisters the pro receiver
        // and hands the fragment to the leak watcher.
        fixInputMethodManager();
        Broadcaster.unregisterReceiver(getActivity(), mProChangeReceiver);
        Utils.watchForLeaks(this);
    }

    private void fixInputMethodManager() {
        // The system service object is passed as is; invokeMethodExceptionSafe returns on null and
        // ignores any failure.
        Object obj = getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        invokeMethodExceptionSafe(obj, "windowDismissed", new TypedObject(getActivity().getWindow().getDecorView().getWindowToken(), IBinder.class));
        invokeMethodExceptionSafe(obj, "startGettingWindowFocus", new TypedObject(null, View.class));
    }

    /**
     * Resolves a method by name and the declared types of the TypedObjects on obj's runtime class
     * itself, since getDeclaredMethod does not search superclasses. It makes the method accessible
     * and invokes it with the values, and swallows every Throwable, so a missing method or failed
     * call does nothing.
     */
    public static void invokeMethodExceptionSafe(Object obj, String methodName, TypedObject... params) {
        if (obj == null) {
            return;
        }
        try {
            Class<?>[] types = params == null ? new Class<?>[0] : new Class<?>[params.length];
            Object[] values = params == null ? new Object[0] : new Object[params.length];
            if (params != null) {
                for (int i = 0, l = types.length; i < l; i++) {
                    types[i] = params[i].getType();
                    values[i] = params[i].getObject();
                }
            }
            Method declaredMethod = obj.getClass().getDeclaredMethod(methodName, types);
            declaredMethod.setAccessible(true);
            declaredMethod.invoke(obj, values);
        } catch (Throwable t) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mSpot != null && mSpot.getForecast() != null) {
            setSubtitle();
        }
    }

    /**
     * Returns when the fragment is not visible, because it also runs from delayed runnables.
     * Arrows are turned to direction plus 90 degrees, for example 180 becomes 270.
     */
    private void updateInfoLayout(ForecastCondition condition) {
        if (!isVisible())
            return;
        mWindArrowView.setVisibility(View.VISIBLE);
        if (WkUtilities.isTrialPeriod(getActivity())) {
            mWindArrowView.bringToFront();
        }
        mWindAvgTextView.setText(String.valueOf(Math.round(condition.getWindAverageUserUnits(getActivity()))));
        mWindGustTextView.setText(String.valueOf(Math.round(condition.getWindGustUserUnits(getActivity()))));
        mWindUnitTextView.setText(mUnits.getWindUnitString());
        mWindGustTextView.setText(String.valueOf(Math.round(condition.getWindGustUserUnits(getActivity()))));
        mWindUnitTextView.setText(mUnits.getWindUnitString());
        // The image background must be a GradientDrawable from the layout; it is recoloured in
        // place to the wind colour.
        GradientDrawable background = (GradientDrawable) mWindImage.getBackground();
        background.setColor(condition.getWindColor());
        Compat.setBackground(mWindImage, background);
        if (condition.hasWaves()) {
            mWaveLayout.setVisibility(View.VISIBLE);
            mWaveArrowView.setVisibility(View.VISIBLE);
            if (WkUtilities.isTrialPeriod(getActivity())) {
                mWaveArrowView.bringToFront();
            }
            mWaveArrowView.setWaveValue(condition.getWaveAlert());
            mWaveArrowView.setViewColor(condition.getWaveColor());
            mWaveArrowView.invalidate();
            mWaveArrowView.animate().rotation(Math.round(condition.getWaveDir() + 90));
            mWaveHeightTextView.setText(String.valueOf(condition.getWaveUserUnits(getActivity())));
            mWavePeriodTextView.setText(String.valueOf(Math.round(condition.getWavePeriod())));
            GradientDrawable bgWaves = (GradientDrawable) mWaveImage.getBackground();
            bgWaves.setColor(condition.getWaveColor());
            Compat.setBackground(mWaveImage, bgWaves);
        } else {
            // INVISIBLE rather than GONE keeps the wave block's space in the layout.
            mWaveLayout.setVisibility(View.INVISIBLE);
        }
        mWeatherImage.setImageResource(condition.getWeatherIcon());
        mTemperatureTextView.setText(String.valueOf(condition.getTemperatureUserUnits(getActivity())));
        mTemperatureUnitsTextView.setText(mUnits.getTemperatureUnitString());
        mCloudsTextView.setText(String.valueOf(Math.round(condition.getClouds())));
        mWindArrowView.setWindValue(condition.getWindAlert());
        mWindArrowView.setViewColor(condition.getWindColor());
        mWindArrowView.invalidate();
        mWindArrowView.animate().rotation(Math.round(condition.getWindDir() + 90));
    }

    /**
     * Returns early when detached, because it is also called from network callbacks. The server
     * timer subscription is created once per view, and each new server date refreshes the subtitle.
     */
    private void setSubtitle() {
        if (getActivity() == null) {
            return;
        }
        if (mTimerSubscription == null) {
            mTimerSubscription = ServerTimer.getInstance().subscribeForTimerUpdates(new ServerTimer.OnNewDate() {
                @Override
                public void onNewDate(DateTime date) {
                    ((Detailed) getActivity()).setSubtitle(getSubtitle(), false);
                }
            });
        }
        ((Detailed) getActivity()).setSubtitle(getSubtitle(), false);
    }

    /**
     * Session mode builds the subtitle from the selected date; otherwise it comes from the spot
     * alone.
     */
    private String getSubtitle() {
        return mSessionData ? WkUtilities.getSessionDefaultSubtitle(mSelectedDate, mSpot, getActivity()) : WkUtilities.getDefaultSubtitle(mSpot, getActivity());
    }

    /**
     * Assigns tide values to the plain conditions by index. Conditions past the result array get
     * 0, and all of them are marked as having tide; for example 3 results and 5 conditions leave
     * the last two at 0. Failure changes nothing.
     */
    private void getTide(final Spot spot) {
        final TideParser parser = new TideParser();
        ForecastApi.getTide(spot, parser, new OnNewApiRequest() {
            @Override
            public void onSuccess() {
                double[] results = parser.getResult();
                int i = 0;
                for (ForecastCondition c : mSpot.getForecast().getPlainConditions()) {
                    if (i < results.length) {
                        c.setTide(results[i]);
                    } else {
                        c.setTide(0);
                    }
                    c.setHasTide(true);
                    i++;
                }
            }

            @Override
            public void onFailure() {

            }
        });
    }

    /**
     * The placeholder text is not drawn in spinner mode, but its first line sets the bubble width.
     */
    private void showSpinner() {
        Rect bounds = mSeekBar.getSeekBarThumb().getBounds();
        int x = mSeekBar.getPaddingLeft() + mSeekBar.getLeft() + bounds.left;
        int y = bounds.centerY();
        Point point = new Point(x, y);
        String[] parts = new String[2];
        parts[0] = "wait";
        parts[1] = "...";
        Drawable d = drawPopUp(parts, point, true);
        Compat.setBackground(shape, d);
    }

    /**
     * On success it stores the forecast on the spot, refreshes the subtitle, requests the tide and
     * builds the seek bar only if the fragment is visible. On failure nothing happens, so the
     * spinner stays.
     */
    private void getForecast(final Spot spot) {
        final ForecastParser parser = new ForecastParser(mSpot);
        ForecastApi.getForecast(getContext(), spot, parser, new OnNewApiRequest() {
            @Override
            public void onSuccess() {
                Forecast forecast = parser.getResult();
                mSpot.setForecast(forecast);
                setSubtitle();
                getTide(mSpot);
                if (isVisible()) {
                    setUpViewsOnForecastLoaded();
                }
            }

            @Override
            public void onFailure() {

            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Child fragment manager: after recreation the existing map fragment is found and reused,
        // so no second one is added; getMapAsync then leads to onMapReady.
        FragmentManager fm = getChildFragmentManager();
        mMap = (SupportMapFragment) fm.findFragmentById(R.id.radar_map);
        if (mMap == null) {
            mMap = SupportMapFragment.newInstance();
            fm.beginTransaction().replace(R.id.radar_map, mMap).commit();
        }
        mMap.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Applies the saved map type, turns off rotation and scrolling, keeps pinch zoom and puts
        // the camera on the spot at zoom 13.
        LatLng spotPosition = new LatLng(mSpot.getLat(), mSpot.getLon());
        mGoogleMap = googleMap;
        googleMap.setMapType(AppPreferences.getInstance(getActivity()).getLayerRadarType());
        googleMap.getUiSettings().setRotateGesturesEnabled(false);
        googleMap.getUiSettings().setZoomGesturesEnabled(true);
        googleMap.getUiSettings().setZoomControlsEnabled(false);
        googleMap.getUiSettings().setCompassEnabled(true);
        googleMap.getUiSettings().setScrollGesturesEnabled(false);
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(spotPosition, 13));
        // Each camera change restarts a 200 ms timer, and when the timer fires the camera animates
        // back to the spot in 100 ms, so zooming keeps the spot centred.
        googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            Handler mHandler = new Handler();

            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                mHandler.removeCallbacksAndMessages(null);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        googleMap.animateCamera(CameraUpdateFactory.newLatLng(spotPosition), 100, new GoogleMap.CancelableCallback() {
                            @Override
                            public void onFinish() {

                            }

                            @Override
                            public void onCancel() {

                            }
                        });
                    }
                }, 200);
            }
        });
    }

    /**
     * Rounds to the nearest pixel; for example 15 dp at density 2.75 gives 41.25 + 0.5 = 41.75,
     * truncated to 41.
     */
    public static int getPixelsFromDp(Context context, float sizeInDp) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (sizeInDp * scale + 0.5f);
    }

    /**
     * Returns null when the fragment is not visible. Width is the first line's text width plus the
     * padding on both sides, and height is fixed. For example, at density 2 a 120 px line gives
     * width 120 + 48 = 168, body height 72 + 24 = 96 and pointer 40, so the bitmap is 168 by 136.
     */
    public Drawable drawPopUp(String[] text, Point p, boolean spinner) {
        if (!isVisible())
            return null;
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(5);
        // 255 × 0.85 = 216.75, rounded to 217, so the dark bubble is slightly see-through.
        int a = (int) Math.round(Color.alpha(Color.WHITE) * 0.85);
        paint.setAlpha(a);
        paint.setStyle(Paint.Style.FILL);
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        Paint firstTextPaint = new Paint();
        firstTextPaint.setColor(Color.WHITE);
        firstTextPaint.setTextSize(getPixelsFromDp(getActivity(), 15));
        firstTextPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        firstTextPaint.setTextAlign(Paint.Align.CENTER);
        firstTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        Paint secondTextPaint = new Paint();
        secondTextPaint.setColor(Color.WHITE);
        secondTextPaint.setTextSize(getPixelsFromDp(getActivity(), 13));
        secondTextPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
        secondTextPaint.setTextAlign(Paint.Align.CENTER);
        secondTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        Rect addressRect = new Rect();
        firstTextPaint.getTextBounds(text[0], 0, text[0].length(), addressRect);
        int lineWidth = addressRect.right - addressRect.left;
        int lineHeight = addressRect.bottom - addressRect.top;
        int layoutWidth = lineWidth + getPixelsFromDp(getActivity(), HORIZONTAL_PADDING) * 2;
        int layoutHeight = getPixelsFromDp(getActivity(), POP_UP_HEIGHT) + getPixelsFromDp(getActivity(), VERTICAL_PADDING) * 2;
        int arrowHeight = getPixelsFromDp(getActivity(), ARROW_HEIGHT);
        int bitmapHeight = layoutHeight + arrowHeight;
        Bitmap b = Bitmap.createBitmap(layoutWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        RectF rect = new RectF(0, 0, layoutWidth, layoutHeight);
        c.drawRoundRect(rect, getPixelsFromDp(getActivity(), 4), getPixelsFromDp(getActivity(), 4), paint);
        int offset = 0;
        // The offset moves the bubble back inside the seek bar's edges and moves the pointer the
        // other way so it still points at the thumb. Example: x 60, width 168, seek bar left 48:
        // popUpLeft is -24, so the offset is -72, the bubble X is 60 - 84 + 72 = 48, and the
        // pointer tip sits 84 - 72 = 12 px into the bitmap, on x 60.
        int bounds = getBounds(layoutWidth, p.x);
        switch (bounds) {
            case OUT_BOUNDS_LEFT:
                offset = getLeftOffset(layoutWidth, p.x);
                break;
            case OUT_BOUNDS_RIGHT:
                offset = getRightOffset(layoutWidth, p.x);
                break;
            case IN_BOUNDS:
                offset = 0;
                break;
        }
        // The pointer base is half the body height wide, for example 48 px for a 96 px body, and
        // it is centred on the shifted tip.
        int arrowSize = layoutHeight / 2;
        Path path = new Path();
        path.moveTo(rect.centerX() - arrowSize / 2 + offset, rect.bottom);
        path.lineTo(rect.centerX() + offset, rect.bottom + arrowHeight);
        path.lineTo(rect.centerX() + arrowSize / 2 + offset, rect.bottom);
        path.close();
        c.drawPath(path, paint);
        if (spinner) {
            // Spinner mode places pb at the centre of the bubble body and draws no text.
            pb.setVisibility(View.VISIBLE);
            pb.setX(layoutWidth / 2 - pb.getWidth() / 2);
            pb.setY(layoutHeight / 2 - pb.getHeight() / 2);
        } else {
            pb.setVisibility(View.GONE);
            // The first line sits above the body's middle, and the second sits one vertical
            // padding above the bottom, less half a line height.
            c.drawText(text[0], layoutWidth / 2, layoutHeight / 2 - lineHeight / 2, firstTextPaint);
            c.drawText(text[1], layoutWidth / 2, layoutHeight - lineHeight / 2 - getPixelsFromDp(getActivity(), VERTICAL_PADDING), secondTextPaint);
        }
        shape.setX(p.x - layoutWidth / 2 - offset);
        // Aligns the bottom of the bitmap, pointer tip included, with the bottom of the radar
        // container.
        shape.setY(mRadarContainer.getBottom() - bitmapHeight);
        shape.setVisibility(View.VISIBLE);
        if (WkUtilities.isTrialPeriod(getActivity())) {
            shape.bringToFront();
        }
        return new BitmapDrawable(getResources(), b);
    }

    /**
     * Negative when the bubble would start left of the seek bar, which gives the amount drawPopUp
     * shifts it right.
     */
    public int getLeftOffset(int layoutWidth, int x) {
        int left = mSeekBar.getLeft();
        int popUpLeft = (int) (x - (layoutWidth / 2));
        return popUpLeft - left;
    }

    /**
     * Positive when the bubble would end right of the seek bar, which gives the amount drawPopUp
     * shifts it left.
     */
    public int getRightOffset(int layoutWidth, int x) {
        int right = mSeekBar.getRight();
        int popUpRight = (int) (x + (layoutWidth / 2));
        return popUpRight - right;
    }

    public int getBounds(int layoutWidth, int x) {
        int right = mSeekBar.getRight();
        int left = mSeekBar.getLeft();
        int popUpRight = (int) (x + (layoutWidth / 2));
        int popUpLeft = (int) (x - (layoutWidth / 2));
        // The right edge is checked first, so a bubble wider than the seek bar on both sides is
        // treated as out of bounds on the right.
        if (popUpRight > right) {
            return OUT_BOUNDS_RIGHT;
        }
        if (popUpLeft < left) {
            return OUT_BOUNDS_LEFT;
        }
        return IN_BOUNDS;
    }

    /**
     * Pairs an argument with its declared parameter type, so the reflective lookup finds the
     * method even when the value is null or is a subtype.
     */
    public static final class TypedObject {
        private final Object object;
        private final Class type;

        public TypedObject(Object object, Class type) {
            this.object = object;
            this.type = type;
        }

        Object getObject() {
            return object;
        }

        Class getType() {
            return type;
        }
    }
}
