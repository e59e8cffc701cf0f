/*
 * Shows one day's tide curve for a spot, with an hourly timeline, a draggable pointer that reads
 * out the time and height at any 10-minute sample, and a countdown to the next high and low tide
 * when the shown day is today. onCreateView wires the views and day buttons and draws the day
 * summary. onResume and the day buttons call getNewData, which uses the detailed tide cached on
 * the spot's tide calendar or fetches and caches it, then onNewDetailedTideData posts updateChart.
 * updateChart stacks a TideChartView, a PointerView and the info label in the placeholder. The
 * chart's onDraw computes the scale, curve path and now line into fields that the pointer's onDraw
 * then reads to shade under the curve and label the selected sample. Each index of the detailed
 * tide data is one 10-minute step from midnight, and "now" is shifted to the spot's local wall
 * clock before it is mapped to pixels.
 */
package com.prirevia.wisuki.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.prirevia.wisuki.R;
import com.prirevia.wisuki.WisukiApplication;
import com.prirevia.wisuki.activities.Detailed;
import com.prirevia.wisuki.adapter.TideAdapter;
import com.prirevia.wisuki.adapter_items.Tide;
import com.prirevia.wisuki.apis.ForecastApi;
import com.prirevia.wisuki.helpers.AppPreferences;
import com.prirevia.wisuki.helpers.Broadcaster;
import com.prirevia.wisuki.helpers.FragmentUtils;
import com.prirevia.wisuki.helpers.SharedMemoryManager;
import com.prirevia.wisuki.interfaces.OnNewApiRequest;
import com.prirevia.wisuki.objects.DetailedTide;
import com.prirevia.wisuki.objects.Spot;
import com.prirevia.wisuki.objects.TideCalendar;
import com.prirevia.wisuki.parsers.DailyTideGraphParser;
import com.prirevia.wisuki.shared_prefereces.Units;
import com.prirevia.wisuki.singletons.WkUtilities;
import com.prirevia.wisuki.util.Compat;
import com.prirevia.wisuki.util.ServerTimer;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Minutes;

import rx.Subscription;

/**
 * Fragment state is shared between the outer class and its two inner views: the chart view writes
 * mMultiplier, mCenter, mTidePath, mNowLine, mXPosition and mNowPosition, and the pointer view
 * reads them on its own draw.
 */
public class DetailedTideFragment extends Fragment {

    public static final String DEBUG_TAG = "DetailedTide";
    /**
     * Top margin in dp that the highest tide value must keep from the top of the chart;
     * setMultiplierAndCenter enforces it.
     */
    private static final int MARGIN_CHART = 35;
    /**
     * Distance in dp from the chart bottom to the baseline of the "now" label.
     */
    private static final int NOW_TEXT_BOTTOM_PADDING = 20;
    /**
     * Horizontal gap in dp between the now line and its label; it is negated when the label is
     * right-aligned.
     */
    private static final int NOW_TEXT_PADDING = 4;

    private LinearLayout mRootView;
    private Paint mIntersectionPaint;
    private PointerView mPointerView;
    private DetailedTide mDetailedTide;
    private Tide mTideSummary;
    private Date mCurrentDate;
    private TextView mTideInfo;
    private Paint mTideGraphPaint;
    private Paint mPointerViewPaint;
    private Paint mDotPointerPaint;
    private Paint mNowTextPaint;
    /**
     * Pointer x in pixels within the chart; drawNowLine sets it to the now or session time, then
     * drags move it, clamped to the chart width.
     */
    private float mXPosition;
    /**
     * X pixel of the now line, used only to decide which side of the line the "now" label goes on.
     */
    private float mNowPosition;
    /**
     * Pixels per tide unit; tideValueToPixel uses it with mCenter.
     */
    private float mMultiplier;
    /**
     * Y pixel that a tide value of zero maps to; larger values map higher up the view.
     */
    private float mCenter;
    /**
     * True when the fragment shows a session; drawNowLine then also marks the session time and the
     * subtitle comes from the session helper.
     */
    private boolean mSessionData;
    /**
     * Whether the shown day is today; it gates the countdown in the info label, the now line and
     * label, and the next-tides panel.
     */
    private boolean mSameDay;
    private ProgressBar mGraphSpinner;
    private Spot mSpot;
    private FrameLayout mPlaceHolder;
    private int mTideArrayPosition;
    private View mUpgradeToPROView;
    private Paint mNowLinePaint;
    /**
     * Dashed now line, built by the chart view and drawn by the pointer view inside the curve
     * clip.
     */
    private Path mNowLine;
    private Tracker mTracker;
    private DateTime mSessionDateTime;
    private Units mUnits;
    private DateTime mTideInfoDate;
    private Typeface mFont;
    private Bitmap mBlurredImage;
    /**
     * Closed outline of the tide curve; drawn as a stroke by the chart and used as the clip region
     * by the pointer view.
     */
    private Path mTidePath;
    private TextView mNextDayButton;
    private TextView mPreviousDayButton;
    /**
     * Index into the spot's tide calendar days; the day buttons keep it between 0 and the last day
     * index.
     */
    private int mSelectedDay;
    private TideAdapter.TideViewHolder mTideViewHolder;
    private FrameLayout mTimeLine;
    private LinearLayout mNextTides;
    private TextView mFirstNextTideHourTextView;
    private TextView mFirstNextTideMinutesTextView;
    private TextView mSecondNextTideHourTextView;
    private TextView mSecondNextTideMinutesTextView;
    private TextView mFirstTideIconTextView;
    private TextView mSecondTideIconTextView;
    /**
     * Timer subscription that refreshes the subtitle; created in onResume and released in
     * onDestroyView, so at most one exists per view.
     */
    private Subscription mTimerSubscription;
    /**
     * Hides the upgrade banner as soon as a PRO change broadcast arrives, without re-evaluating
     * it.
     */
    private BroadcastReceiver mProChanges = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mUpgradeToPROView.setVisibility(View.GONE);
        }
    };

    /**
     * Only the spot ID goes into the arguments; onCreateView looks the spot up again, and the
     * session DateTime travels as a Serializable.
     */
    public static DetailedTideFragment newInstance(Spot spot, int selectedDay, DateTime sessionDateTime, boolean isSession) {
        Bundle bundle = new Bundle();
        DetailedTideFragment tideFragment = new DetailedTideFragment();
        bundle.putInt("spot", spot.getSpotID());
        bundle.putInt("tide_day", selectedDay);
        bundle.putSerializable("selected_date", sessionDateTime);
        bundle.putBoolean("session_data", isSession);
        tideFragment.setArguments(bundle);
        return tideFragment;
    }

    /**
     * Sets the vertical scale so the middle of the tide range sits on the view's vertical center,
     * then shrinks the scale until the peak keeps MARGIN_CHART from the top. Example with 1 px per
     * dp, a 100 px tall view and a range of 0 to 2: the multiplier starts at 31.5 and the center
     * at 81.5, which puts the peak at y 18.5. The loop takes five passes, ending near a multiplier
     * of 16.0 and a center of 66.0, with the peak near y 34.
     */
    public void setMultiplierAndCenter(RectF bounds) {
        mMultiplier = WkUtilities.getPixelsFromDp(getActivity(), 30);
        final int min = WkUtilities.getPixelsFromDp(getActivity(), MARGIN_CHART);
        // The base is 30 dp in pixels, and the range-dependent term is added to it; for a range of
        // 2 units it adds 1.5.
        mMultiplier += 3.0 / (mDetailedTide.getMax() - mDetailedTide.getMin());
        double minPixel = mDetailedTide.getMin() * mMultiplier;
        double maxPixel = mDetailedTide.getMax() * mMultiplier;

        // With this center, tideValueToPixel((max + min) / 2) returns bounds.centerY(), because
        // the added half-sum cancels the scaled midpoint.
        mCenter = (float) (bounds.centerY() + ((maxPixel + minPixel) / 2)) ;
        // The loop runs while the peak's y (center minus scaled max) is more than 2 px above the
        // margin.
        while (mCenter - Math.abs(maxPixel) < min - 2) {
            // Choosing the multiplier so that max maps exactly to y = min also moves the center,
            // so the check runs again with the new center.
            mMultiplier = (float) ((mCenter - min) / mDetailedTide.getMax()) ;
            maxPixel = mDetailedTide.getMax() * mMultiplier;
            minPixel = mDetailedTide.getMin() * mMultiplier;
            mCenter =  (float) (bounds.centerY() +  ((maxPixel + minPixel) / 2));
        }
    }

    /**
     * Rounds a time to the nearest 10-minute mark and drops seconds and milliseconds. For example,
     * 14:37:42.500 has a remainder of 7, so it moves forward 3 minutes and then loses 42.5 s,
     * giving 14:40:00. The time 14:32:10 has a remainder of 2, so it moves back to 14:30:00. A
     * remainder of exactly 5 rounds up.
     */
    public Date roundToClosestStep(Calendar calendar) {

        Date outputDate;

        int calendarMinutes = calendar.get(Calendar.MINUTE);

        outputDate = calendar.getTime();

        // Minutes past the last 10-minute mark; this is 0 to 9.
        int restOfTimeStep = calendarMinutes % 10;

        if (restOfTimeStep >= 5) {
            outputDate.setTime(outputDate.getTime() + ((10 - restOfTimeStep) * 60 * 1000));
        }

        if (restOfTimeStep < 5) {
            outputDate.setTime(outputDate.getTime() - (restOfTimeStep * 60 * 1000));
        }

        // Seconds and milliseconds come from the calendar's original time; minute shifts never
        // change them, so subtracting them afterwards still lands on the boundary.
        int calendarSeconds = calendar.get(Calendar.SECOND);
        int calendarMillis = calendar.get(Calendar.MILLISECOND);

        outputDate.setTime(outputDate.getTime() - (calendarSeconds * 1000 + calendarMillis));

        return outputDate;
    }

    /**
     * Fills the floating info label for data index point. It shows the sample's clock time, then
     * the signed interval from the rounded current spot time when the day is today, then the wave
     * height in the user's units, with the label background tinted by the given paint's color.
     */
    public void drawTideInfo(Paint paint, int point) {

        Date baseDate;

        Date date = mCurrentDate;
        Calendar calPlus = Calendar.getInstance();
        calPlus.setTime(date);

        try {
            DateFormat formatter = new SimpleDateFormat("yyyyMMdd");
            Date currentDate = new Date();
            // Formatting to a date-only pattern and parsing it back yields local midnight of the
            // device's current day.
            baseDate = formatter.parse(formatter.format(currentDate));

        } catch (ParseException ex) {
            baseDate = new Date();

        }

        // The data index becomes an offset from that midnight; index 63 gives 37,800,000 ms, which
        // is 10:30.
        Date selectedDate = new Date(baseDate.getTime() + positionToMilliSeconds(point));

        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");

        // Rounded to the same 10-minute grid as the samples, so the countdown to the current
        // sample's own slot is empty.
        Date now = roundToClosestStep(calPlus);
        String text = "";

        // The countdown is only meaningful when the chart shows today; other days show just the
        // time.
        if (mSameDay) {
            String countdown = dateInterval(now, selectedDate);
            text = text + (sdf.format(selectedDate) + " " + countdown + " ");

        } else {
            text = text + (sdf.format(selectedDate) + " ");
        }
        String tideString = text;
        // Two leading spaces pad the label's left edge. The bold span below still uses the length
        // measured before this padding.
        text = "  " + text;

        text = text + (mUnits.getWaveValue(mDetailedTide.getValueAt(point)) + mUnits.getWaveUnitString() + " ");
        SpannableString str = new SpannableString(text);
        StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
        str.setSpan(boldSpan, 0, tideString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mTideInfo.setText(str);
        // The label's background must be a GradientDrawable, or this cast throws.
        GradientDrawable shape =  (GradientDrawable) mTideInfo.getBackground();
        shape.setColor(paint.getColor());
    }

    /**
     * Paints the 24-hour ruler into a bitmap the size of mTimeLine and installs it as the view's
     * background. Hours that are multiples of 3 get 4 dp ticks and a label, and the rest get 2 dp
     * ticks. Tick and label 0 are skipped.
     */
    public void drawTimeLine() {

        // Integer division gives a whole-pixel spacing; a width of 1080 gives 45 px per hour.
        final float numberOfTicks = mTimeLine.getWidth() / 24;

        // The view must already be measured, since a bitmap needs a positive width and height;
        // onCreateView posts this call for that reason.
        Bitmap bitmap = Bitmap.createBitmap(mTimeLine.getMeasuredWidth(), mTimeLine.getMeasuredHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint linePaint = new Paint();
        linePaint.setColor(Color.DKGRAY);
        linePaint.setStrokeWidth(WkUtilities.getPixelsFromDp(getActivity(), 1));
        Paint paint = new Paint();
        paint.setColor(ContextCompat.getColor(getActivity(), R.color.ticker_seek_bar_background));
        paint.setStyle(Paint.Style.FILL);
        RectF backgroundRec = new RectF(0,0,mTimeLine.getWidth(),mTimeLine.getHeight());
        canvas.drawRect(backgroundRec, paint);

        canvas.drawLine(0,mTimeLine.getHeight(),mTimeLine.getWidth(),mTimeLine.getHeight(),linePaint);

        boolean lenTick;

        Paint tickPaint = new Paint();
        tickPaint.setColor(Color.BLACK);
        tickPaint.setStrokeWidth(WkUtilities.getPixelsFromDp(getActivity(), 1));

        Paint textPaint = new Paint();
        textPaint.setColor(Color.BLACK);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(WkUtilities.getPixelsFromDp(getActivity(), 9));
        canvas.drawLine(0,0, mTimeLine.getWidth(), 0 , tickPaint);
        // Labels come out at 3:00, 6:00 and so on up to 21:00; the ruler's right end at 24:00 gets
        // neither a tick nor a label.
        for (int cont = 0; cont < 24; cont++) {

            float x = cont * numberOfTicks;

            if (cont % 3 == 0) {
                // Draw the long slash

                if (cont > 0) {
                    canvas.drawText(cont + ":00", x , WkUtilities.getPixelsFromDp(getActivity(),22), textPaint);
                }

                lenTick = true;


            } else {
                // Draw the small slash
                lenTick = false;

            }

            int pixels;
            if (lenTick) {
                pixels = WkUtilities.getPixelsFromDp(getActivity(),4);
            } else {
                pixels = WkUtilities.getPixelsFromDp(getActivity(),2);
            }



            // Do not draw the first tick
            if (cont > 0) {
                canvas.drawLine(x, 0, x, pixels, tickPaint);
            }


        }

        // Set the backgrounds
        Drawable drawableOut = new BitmapDrawable(getResources(), bitmap);
        // The ruler is a background bitmap, so it is redrawn only when this method runs again.
        Compat.setBackground(mTimeLine, drawableOut);

    }

    public Path getTideCurvePath(RectF bounds) {
        return getTideCurvePath(mDetailedTide.getData().length - 1, bounds);
    }

    /**
     * Builds a closed polygon. It starts at the bottom-left, follows the samples from index 0 to
     * drawableCount, then drops to the bottom at the last drawn x and closes, so the same path
     * serves as the stroked curve and as the pointer's clip area.
     */
    private Path getTideCurvePath(int drawableCount, RectF bounds) {

        Path path = new Path();

        double[] data = mDetailedTide.getData();
        // Samples spread evenly across the full width; 145 samples on 1440 px gives 10 px each.
        // This spacing must match the mStep used in dateToPixel and the pointer's index lookup.
        float incrementX = bounds.width() / (data.length - 1);

        // The polygon starts at the bottom-left corner, so the first edge rises from it to the
        // first sample.
        path.moveTo(0, bounds.height());
        for (int i = 0; i <= drawableCount; i++) {
            path.lineTo(i * incrementX, tideValueToPixel((float) data[i]));
        }
        // The path closes back along the bottom edge to the starting point.
        path.lineTo(drawableCount * incrementX, bounds.height());
        path.close();

        return path;

    }

    /**
     * Creates the reusable paints for the curve outline, pointer line and dot, now label, shaded
     * area and dashed now line. It must run before any chart or pointer view draws.
     */
    public void initPaints() {

        mTideGraphPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTideGraphPaint.setColor(Color.BLACK);
        mTideGraphPaint.setStyle(Paint.Style.STROKE);
        mTideGraphPaint.setStrokeWidth(WkUtilities.getPixelsFromDp(getActivity(), 1));

        mPointerViewPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPointerViewPaint.setColor(Color.WHITE);
        mPointerViewPaint.setStrokeWidth(WkUtilities.getPixelsFromDp(getActivity(),2));
        mPointerViewPaint.setStyle(Paint.Style.STROKE);

        mDotPointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mDotPointerPaint.setColor(Color.WHITE);
        mDotPointerPaint.setStyle(Paint.Style.FILL);

        mNowTextPaint = new Paint();
        mNowTextPaint.setColor(Color.BLACK);
        mNowTextPaint.setTextSize(WkUtilities.getPixelsFromDp(getActivity(),9));

        mIntersectionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mIntersectionPaint.setStyle(Paint.Style.FILL);
        // Roughly 70% opacity; PointerView sets it again after each setColor, because setColor
        // replaces the alpha.
        mIntersectionPaint.setAlpha(178);

        mNowLinePaint = new Paint();
        mNowLinePaint.setStyle(Paint.Style.STROKE);
        mNowLinePaint.setStrokeWidth(WkUtilities.getPixelsFromDp(getActivity(),1));
        // 3 dp dashes with 3 dp gaps, with no phase offset.
        mNowLinePaint.setPathEffect(new DashPathEffect(new float[]{WkUtilities.getPixelsFromDp(getActivity(),3), WkUtilities.getPixelsFromDp(getActivity(),3)}, 0));

    }

    /**
     * Maps a tide value to a y pixel using the scale from setMultiplierAndCenter; bigger values
     * give smaller y, so they appear higher on screen.
     */
    public float tideValueToPixel(float value) {
        value = value * mMultiplier;
        return mCenter - value;
    }

    /**
     * Compact form used in the info label, for example "+2h30m".
     */
    public String dateInterval(Date now, Date selectedDate) {
        return dateInterval(now, selectedDate, false);
    }

    /**
     * Returns String representation of the time interval between now and selected position
     * Format is "+2h3m" for example
     * Future position is +; past position is -
     * Returns an empty string when both dates fall in the same minute
     * @param now
     * @param selectedDate
     * @param fancy use localized hour and minute words instead of "h" and "m"
     */
    public String dateInterval(Date now, Date selectedDate, boolean fancy) {

        String hoursSpan = "h";
        String minutesSpan = "m";

        if (fancy) {
            hoursSpan = " " + getResources().getString(R.string.hours) + " ";
            minutesSpan = " " + getResources().getString(R.string.minutes);
        }

        // Positive when the selected time is earlier than now, which makes the sign "-" for past
        // positions.
        long millisecondsDiff = now.getTime() - selectedDate.getTime();

        String sign = "+";

        // A zero difference keeps "+", but the method returns an empty string for that case
        // anyway.
        if (millisecondsDiff > 0) {
            sign = "-";
        } else if (fancy) {
            sign = getResources().getString(R.string.in) + " ";
        }

        // Integer division truncates toward zero, so both parts carry the same sign. Example: now
        // 10:00 and selected 12:30 give -9,000 s, which is -2 hours and (-9000 + 7200) / 60 = -30
        // minutes. The output is "+2h30m".
        int diffHours = (int) (millisecondsDiff / 1000) / 3600;
        int diffMinutes = ((int) (millisecondsDiff / 1000) - (diffHours * 3600)) / 60;

        String output = "";

        output = sign + Math.abs(diffHours) + hoursSpan + Math.abs(diffMinutes) + minutesSpan;

        // Differences under one minute in either direction produce an empty string rather than
        // "+0h0m".
        if (Math.abs(diffHours) == 0 && diffMinutes == 0) {
            return "";
        }
        return output;
    }

    /**
     * The inflate, argument reading, paint setup and listener wiring must all finish before
     * drawDaySummary runs at the end, because it uses the holder, units and font set here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mTracker = ((WisukiApplication) getActivity().getApplication()).getDefaultTracker();
        mTracker.setScreenName("Detailed Tide View");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        mUnits = AppPreferences.getInstance(getActivity()).getUnits();

        mFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/fontello" + ".ttf");

        // Inflated without a parent; the fragment framework attaches the returned view.
        final View rootViewGroup = inflater.inflate(R.layout.detailed_tide, null, false);

        mRootView = (LinearLayout) rootViewGroup.findViewById(R.id.tide_view);

        RelativeLayout slideView = (RelativeLayout) rootViewGroup.findViewById(R.id.root_view);

        mTideViewHolder = new TideAdapter.TideViewHolder();

        mTideInfoDate = new DateTime();

        // The session instant is kept for the now line and the session subtitle.
        mSessionData = getArguments().getBoolean("session_data");
        mSessionDateTime = (DateTime)getArguments().getSerializable("selected_date");
        getArguments().getDouble("time_zone", 0);

        mTimeLine = (FrameLayout) rootViewGroup.findViewById(R.id.time_line);

        mNextTides = (LinearLayout) rootViewGroup.findViewById(R.id.next_tides);

        mGraphSpinner = (ProgressBar) rootViewGroup.findViewById(R.id.graph_spinner);

        // The ruler is drawn after layout, once mTimeLine has a real size.
        mTimeLine.post(new Runnable() {
            @Override
            public void run() {
                drawTimeLine();
            }
        });

        mPlaceHolder = (FrameLayout) rootViewGroup.findViewById(R.id.tide_graph_placeholder);

        mFirstNextTideHourTextView = (TextView) rootViewGroup.findViewById(R.id.first_tide_hours);
        mSecondNextTideHourTextView = (TextView) rootViewGroup.findViewById(R.id.second_tide_hours);
        mFirstNextTideMinutesTextView = (TextView) rootViewGroup.findViewById(R.id.first_tide_minutes);
        mSecondNextTideMinutesTextView = (TextView) rootViewGroup.findViewById(R.id.second_tide_minutes);
        mFirstTideIconTextView = (TextView) rootViewGroup.findViewById(R.id.first_tide_icon);
        mSecondTideIconTextView = (TextView) rootViewGroup.findViewById(R.id.second_tide_icon);

        mFirstTideIconTextView.setTypeface(mFont);
        mSecondTideIconTextView.setTypeface(mFont);

        // Setup the upgrade to pro
        mUpgradeToPROView = WkUtilities.addUpgradeToProView(getActivity(), slideView,  2);

        // Register for PRO upgrade broadcaster
        Broadcaster.registerForProUpdates(getActivity(), mProChanges);

        // The upgrade banner is evaluated only for the plain forecast view; session views skip the
        // check.
        if (!mSessionData) {
            WkUtilities.evaluateUpgradeToPro(getActivity(), mUpgradeToPROView, 2);
        }

        mSelectedDay = getArguments().getInt("tide_day", 0);

        initPaints();

        mTideInfo = (TextView) rootViewGroup.findViewById(R.id.tide_info);

        // Dragging on the chart moves the pointer by the finger's horizontal delta rather than
        // jumping to the touch point. Every event is consumed so the gesture's later MOVE events
        // keep arriving.
        mPlaceHolder.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mDetailedTide == null || mPointerView == null
                        || mDetailedTide.getData() == null || mDetailedTide.getData().length <= 0) {
                    return true;
                }
                // Touches that arrive before a chart with data exists are swallowed by the guard
                // above.
                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:

                        // ACTION_DOWN only records where the drag starts; the pointer does not
                        // move yet.
                        int x = (int) event.getX();
                        mPointerView.setReferencePoint(x);
                        break;

                    case MotionEvent.ACTION_UP:
                        break;

                    case MotionEvent.ACTION_MOVE:

                        // Each move shifts the pointer by the distance since the last event and
                        // then redraws it.
                        float xPosition = event.getX();
                        mPointerView.setXPoint(xPosition);
                        mPointerView.invalidate();
                        break;

                    case MotionEvent.ACTION_CANCEL:
                        break;

                    default:
                        break;
                }
                return true;
            }
        });

        // The spot is resolved from shared memory by the ID stored in newInstance; if it is null,
        // the day buttons stay unwired and onResume does nothing.
        mSpot = SharedMemoryManager.getInstance(getContext()).getSpot(getArguments().getInt("spot"));

        if (mSpot == null) {
            return rootViewGroup;
        }

        mPreviousDayButton = (TextView) rootViewGroup.findViewById(R.id.previousTideDay);
        mPreviousDayButton.setTypeface(mFont);
        mPreviousDayButton.setText(getResources().getString(R.string.previous_icon));

        mNextDayButton = (TextView) rootViewGroup.findViewById(R.id.nextTideDay);
        mNextDayButton.setTypeface(mFont);
        mNextDayButton.setText(getResources().getString(R.string.next_icon));

        // Moves one day forward while a later calendar day exists. The summary is redrawn first
        // because it updates mTideInfoDate, which getNewData sends with the request.
        mNextDayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSelectedDay < mSpot.getTideCalendar().getDays().size() - 1) {
                    mSelectedDay++;
                    drawDaySummary(rootViewGroup);
                    getNewData();
                }
            }
        });

        // Moves one day back, but never below index 0.
        mPreviousDayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSelectedDay > 0) {
                    mSelectedDay--;
                    drawDaySummary(rootViewGroup);
                    getNewData();
                }
            }
        });

        drawDaySummary(rootViewGroup);
        getActivity().setTitle(mSpot.getSpotName());

        return rootViewGroup;
    }

    /**
     * Releasing the timer subscription here pairs with onResume's creation, so a recreated view
     * gets a fresh subscription.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        WkUtilities.unSubscribeUpgradeToProView(mUpgradeToPROView);

        if (mTimerSubscription != null) {
            mTimerSubscription.unsubscribe();
            mTimerSubscription = null;
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Checks whether the displayed tide day is today.
     */
    public boolean sameDay() {
        // The current date comes from the device's default zone, while mTideInfoDate's fields come
        // from its own zone; only year, month and day are compared.
        DateTime now = new DateTime();

        return (now.getYear() == mTideInfoDate.getYear() &&
                now.getMonthOfYear() == mTideInfoDate.getMonthOfYear() &&
                now.getDayOfMonth() == mTideInfoDate.getDayOfMonth());

    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // When the global flag is set, a zero-length animation makes fragment transitions instant.
        if (FragmentUtils.sDisableFragmentAnimations) {
            Animation a = new Animation() {
            };
            a.setDuration(0);
            return a;
        }
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mSpot != null) {

            // The timer callback sets the same subtitle as the call below, so the subtitle stays
            // current while the fragment is resumed.
            if (mTimerSubscription == null) {
                mTimerSubscription = ServerTimer.getInstance().subscribeForTimerUpdates(new ServerTimer.OnNewDate() {
                    @Override
                    public void onNewDate(DateTime date) {
                        ((Detailed) getActivity()).setSubtitle(getSubtitle(), false);
                    }
                });
            }

            ((Detailed) getActivity()).setSubtitle(getSubtitle(), false);

            getNewData();
        }
    }

    /**
     * Sessions get a subtitle built from the session time; other views get the spot's default
     * subtitle.
     */
    private String getSubtitle() {
        return (mSessionData) ? WkUtilities.getSessionDefaultSubtitle(mSessionDateTime, mSpot, getActivity()) : WkUtilities.getDefaultSubtitle(mSpot, getActivity());
    }

    /**
     * Fills the next-tides panel only when the shown day is today. It takes the first high and the
     * first low after the spot's current time, in list order, and falls back to the next day's
     * lists when either is missing. The panel is hidden if either is still missing. The earlier of
     * the two goes first. For example, 125 minutes away shows hours "2" and minutes "5".
     */
    private void findNextTides(TideCalendar mTideCalendar, int selectedDay) {

        if (mSameDay) {

            mNextTides.setVisibility(View.VISIBLE);

            // The current UTC instant shifted by the spot's offset in seconds, which is then
            // compared with the tide times.
            DateTime nowDateTime = new DateTime(DateTimeZone.UTC).plusSeconds(mSpot.getTimeZoneInSeconds());

            Tide today = mTideCalendar.getDays().get(selectedDay);

            Tide.TideValues nextHighTide = null;
            Tide.TideValues nextLowTide = null;

            for (Tide.TideValues tide : today.getHighTides()) {

                if (tide.getDateTime().isAfter(nowDateTime)) {
                    nextHighTide = tide;
                    break;
                }
            }

            for (Tide.TideValues tide : today.getLowTides()) {

                if (tide.getDateTime().isAfter(nowDateTime)) {
                    nextLowTide = tide;
                    break;
                }
            }

            // Whichever kind of tide has no remaining entry today is looked up in the next day's
            // list, if there is a next day.
            if ((nextHighTide == null || nextLowTide == null)
                    && selectedDay + 1 < mTideCalendar.getDays().size()) {

                // The next day is reached only when the calendar has one; otherwise the missing
                // tide hides the panel below.
                Tide nextDay = mTideCalendar.getDays().get(selectedDay + 1);

                if (nextHighTide == null) {
                    for (Tide.TideValues tide : nextDay.getHighTides()) {
                        if (tide.getDateTime().isAfter(nowDateTime)) {
                            nextHighTide = tide;
                            break;
                        }
                    }
                }

                if (nextLowTide == null) {
                    for (Tide.TideValues tide : nextDay.getLowTides()) {
                        if (tide.getDateTime().isAfter(nowDateTime)) {
                            nextLowTide = tide;
                            break;
                        }
                    }
                }

            }

            // Both tides are needed, because the panel always shows two entries.
            if (nextHighTide == null || nextLowTide == null) {
                mNextTides.setVisibility(View.INVISIBLE);
                return;
            }

            // Low comes first when it is sooner; a tie falls through to the else branch, which
            // shows high first.
            if (nextHighTide.getDateTime().isAfter(nextLowTide.getDateTime())) {

                mFirstTideIconTextView.setText(getResources().getString(R.string.low_tide_icon));
                mFirstTideIconTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.low_tide_color));
                mSecondTideIconTextView.setText(getResources().getString(R.string.high_tide_icon));
                mSecondTideIconTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.high_tide_color));

                int minutes = Minutes.minutesBetween(nowDateTime, nextLowTide.getDateTime()).getMinutes();
                int hours = minutes / 60;
                int minutesLeft = minutes % 60;

                mFirstNextTideHourTextView.setText(String.valueOf(hours));
                mFirstNextTideMinutesTextView.setText(String.valueOf(minutesLeft));

                minutes = Minutes.minutesBetween(nowDateTime, nextHighTide.getDateTime()).getMinutes();
                hours = minutes / 60;
                minutesLeft = minutes % 60;

                mSecondNextTideHourTextView.setText(String.valueOf(hours));
                mSecondNextTideMinutesTextView.setText(String.valueOf(minutesLeft));

            } else {

                mFirstTideIconTextView.setText(getResources().getString(R.string.high_tide_icon));
                mFirstTideIconTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.high_tide_color));
                mSecondTideIconTextView.setText(getResources().getString(R.string.low_tide_icon));
                mSecondTideIconTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.low_tide_color));

                int minutes = Minutes.minutesBetween(nowDateTime, nextHighTide.getDateTime()).getMinutes();
                int hours = minutes / 60;
                int minutesLeft = minutes % 60;

                mFirstNextTideHourTextView.setText(String.valueOf(hours));
                mFirstNextTideMinutesTextView.setText(String.valueOf(minutesLeft));

                minutes = Minutes.minutesBetween(nowDateTime, nextLowTide.getDateTime()).getMinutes();
                hours = minutes / 60;
                minutesLeft = minutes % 60;

                mSecondNextTideHourTextView.setText(String.valueOf(hours));
                mSecondNextTideMinutesTextView.setText(String.valueOf(minutesLeft));

            }


        } else {
            mNextTides.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Shows the selected day's detailed tide from the calendar cache, or requests it. Nothing
     * happens without a tide calendar.
     */
    private void getNewData() {

        if (mSpot.getTideCalendar() == null) {
            return;
        }

        if (mSpot.getTideCalendar().getDays().get(mSelectedDay).getDetailedTide() == null) {

            final DailyTideGraphParser parser = new DailyTideGraphParser(getActivity());
            // The day is captured at request time, so a reply that arrives after the user changes
            // day is cached on the day it belongs to but not drawn.
            final int requestedDay = mSelectedDay;

            // The request uses mTideInfoDate, so drawDaySummary must already have set it for
            // mSelectedDay.
            ForecastApi.getDetailedTide(getContext(), parser, mTideInfoDate, mSpot, new OnNewApiRequest() {
                @Override
                public void onSuccess() {
                    mSpot.getTideCalendar().getDays().get(requestedDay).setDetailedTide(parser.getResult());
                    if (requestedDay == mSelectedDay) {
                        onNewDetailedTideData(parser.getResult());
                    }
                }

                // On failure nothing changes: the spinner stays and the chart is not built.
                @Override
                public void onFailure() {
                }
            });

        } else {
            onNewDetailedTideData(mSpot.getTideCalendar().getDays().get(mSelectedDay).getDetailedTide());
        }

    }

    /**
     * Recomputes the per-day state in order: the spot-local current time, the shown day's date,
     * the same-day flag, the next-tides panel and the summary row. Later steps read the fields set
     * by earlier ones.
     */
    private void drawDaySummary(View rootViewGroup) {

        if (mSpot.getTideCalendar() == null) {
            return;
        }

        Spot tempSpot = new Spot();

        mTideViewHolder.init(rootViewGroup);

        tempSpot.setSpotID(getArguments().getInt("spot"));

        TideCalendar tideCalendar = mSpot.getTideCalendar();

        Calendar nowCal = Calendar.getInstance();

        long now = nowCal.getTimeInMillis();

        TimeZone timeZone = TimeZone.getDefault();

        // Shifts device time to the spot's wall clock. Example: for a device at UTC+1 and a spot
        // at UTC-3, this subtracts 4 hours, so a device-local 12:00 becomes a Date that formats as
        // 08:00 in the device zone. The later midnight and HH:mm calculations then match the
        // spot's day.
        now = (long) (now + mSpot.getTimeZoneOffset() * 3600.0 * 1000.0 - timeZone.getOffset(now));

        mCurrentDate = new Date(now);

        // Negative indices are clamped to the first day; there is no upper clamp here.
        mSelectedDay = mSelectedDay < 0 ? 0 : mSelectedDay;

        mTideInfoDate = tideCalendar.getDays().get(mSelectedDay).getDateTime();

        mSameDay = sameDay();

        findNextTides(tideCalendar, mSelectedDay);

        drawDaySummary(tideCalendar.getDays().get(mSelectedDay));

    }

    /**
     * Stores the new data and defers the chart rebuild to a post, so it runs after pending layout
     * and off the network callback's stack.
     */
    public void onNewDetailedTideData(DetailedTide detailedTide) {

        mDetailedTide = detailedTide;

        mGraphSpinner.setVisibility(View.GONE);

        // Update the chart once the root view is ready
        mRootView.post(new Runnable() {
            @Override
            public void run() {
                updateChart();
            }
        });
    }

    /**
     * Sets the day buttons' enabled state and then, if there is data and the fragment is visible,
     * rebuilds the chart stack. Previous is off when the shown day is today, next is off on the
     * last day, and both are off when there is only one day.
     */
    private void updateChart() {


        mSameDay = sameDay();

        if (mSameDay) {
            mPreviousDayButton.setEnabled(false);
        } else {
            mPreviousDayButton.setEnabled(true);
        }

        if (mSelectedDay == mSpot.getTideCalendar().getDays().size() - 1) {
            mNextDayButton.setEnabled(false);
        } else {
            mNextDayButton.setEnabled(true);
        }

        if (mSpot.getTideCalendar().getDays().size() == 1) {
            mPreviousDayButton.setEnabled(false);
            mNextDayButton.setEnabled(false);
        }

        // The button state is updated even when there is nothing to draw; the chart views are
        // built only for non-empty data on a visible fragment.
        if (mDetailedTide.getData() == null || mDetailedTide.getData().length <= 0 || !isVisible()) {
            return;
        }

        mTideInfo.setVisibility(View.VISIBLE);

        // The chart is added before the pointer, so it draws first in each frame. Its onDraw sets
        // mTidePath, mNowLine and mXPosition, which the pointer's onDraw reads.
        TideChartView tideChartView = new TideChartView(getActivity());
        mPlaceHolder.removeAllViews();
        mPlaceHolder.addView(tideChartView);

        mPointerView = new PointerView(getActivity());

        mPlaceHolder.addView(mPointerView);

        //remove tide info from its parent
        ViewGroup parentView = ((ViewGroup)mTideInfo.getParent());

        // A view can have only one parent, so the label is detached from its layout position
        // before it is added as the top child of the placeholder.
        if (parentView != null) {
            parentView.removeView(mTideInfo);
        }
        mPlaceHolder.addView(mTideInfo);

        //position at the top, centered horizontally
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)mTideInfo.getLayoutParams();
        // Changing the params object after addView affects the label once layout runs.
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        params.topMargin = WkUtilities.getPixelsFromDp(getActivity(), 5);

    }

    /**
     * Remembers the day's summary, because TideChartView reads its sunrise and sunset, and renders
     * it into the shared row holder.
     */
    private void drawDaySummary(Tide tideSummary) {
        mTideSummary = tideSummary;
        TideAdapter.drawDay(mTideViewHolder, tideSummary, getActivity(), mUnits, mFont);
    }

    /**
     * Each data index is 10 minutes, so index 144 is 86,400,000 ms, a full day.
     */
    public long positionToMilliSeconds(int position) {
        return (position * 10 * 60 * 1000);
    }

    /**
     * Transparent overlay that draws the shaded area under the curve up to the selected sample,
     * the dashed now line, the "now" label, and the pointer line and dot, then updates the info
     * label. It reads the fields the chart view set.
     */
    private class PointerView extends View {

        /**
         * X of the last touch event, in whole pixels; each move measures its delta from here.
         */
        private int mXReferencePosition;
        RectF mBounds;
        @SuppressWarnings("unused")
        private float mStep;

        public PointerView(Context context) {
            super(context);
        }

        public void setReferencePoint(int x) {
            mXReferencePosition = x;
        }

        /**
         * Moves the pointer by the finger delta, pushed to at least 1 px in its direction, and
         * clamps it to [0, width]. For example, 0.4 becomes 1 and -0.3 becomes -1. A zero delta
         * also becomes +1, so a move event with no motion still nudges the pointer right.
         */
        public void setXPoint(float x) {

            float diff = x - mXReferencePosition;

            if (diff < 1 && diff >=0) {
                diff = 1;
            } else if (diff > -1 && diff < 0) {
                diff = -1;
            }

            mXPosition = mXPosition + diff;
            mXReferencePosition = (int)x;

            // The upper clamp needs mBounds, which is null until the view is first sized.
            mXPosition = mXPosition < 0 ? 0 : mXPosition;

            if (mBounds != null) {
                mXPosition = mXPosition > mBounds.width() ? mBounds.width() : mXPosition;
            }

        }

        @Override
        protected void onDraw(Canvas canvas) {

            super.onDraw(canvas);

            // Drawing is skipped when the fragment is not visible, which also skips the info label
            // update.
            if (!isVisible()) {
                return;
            }

            double[] data = mDetailedTide.getData();
            float incrementX = mBounds.width() / (data.length - 1);

            mStep = incrementX;

            // Snaps the pixel position to the nearest sample. With 10 px per sample, x = 637 gives
            // index 64, which drawTideInfo shows as 10:40.
            int position = Math.round(mXPosition / incrementX);

            if (position >= data.length) {
                position = data.length - 1;
            }

            // A trend of 1 picks the high-tide color; any other value picks the low-tide color.
            // drawTideInfo reuses this paint's color for the label background.
            if (mDetailedTide.getTideTrend(position) == 1) {
                mIntersectionPaint.setColor(ContextCompat.getColor(getActivity(), R.color.high_tide_color));
            } else {
                mIntersectionPaint.setColor(ContextCompat.getColor(getActivity(), R.color.low_tide_color));
            }

            mIntersectionPaint.setAlpha(178);

            Path vertical = new Path();
            vertical.moveTo(mXPosition, tideValueToPixel((float) data[position]));
            vertical.lineTo(mXPosition, mBounds.height());

            // The rectangle spans from the selected sample's level down to the bottom; the curve
            // clip limits it to the water under the curve.
            RectF rect = new RectF(0, tideValueToPixel((float) data[position]),
                    mBounds.width(),
                    mBounds.height());

            // clipPath is applied on a software layer; hardware-accelerated canvases did not
            // support path clipping on older Android releases.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);

            canvas.save();
            // Both the shaded rectangle and the now line are drawn inside the curve, so the line
            // stops at the water surface.
            canvas.clipPath(mTidePath);
            canvas.drawRect(rect, mIntersectionPaint);
            //draw now line if today
            canvas.drawPath(mNowLine, mNowLinePaint);
            canvas.restore();

            //draw now text if today
            int offset = WkUtilities.getPixelsFromDp(getActivity(), NOW_TEXT_BOTTOM_PADDING);
            int padding = WkUtilities.getPixelsFromDp(getActivity(), NOW_TEXT_PADDING);

            // The label is placed toward the chart's center: left-aligned to the right of a line
            // in the left half, and right-aligned to the left of a line otherwise.
            if (mNowPosition < mBounds.width() / 2) {
                mNowTextPaint.setTextAlign(Paint.Align.LEFT);
            } else {
                padding *= -1;
                mNowTextPaint.setTextAlign(Paint.Align.RIGHT);
            }

            if (mSameDay) {
                canvas.drawText(getResources().getString(R.string.now), mNowPosition + padding, mBounds.height() - offset, mNowTextPaint);
            }

            // The line, dot fill and dot outline are drawn after the clip is restored, so they are
            // not cut by the curve.
            canvas.drawPath(vertical, mPointerViewPaint);
            canvas.drawCircle(mXPosition, tideValueToPixel((float) data[position]), (int)(WkUtilities.getPixelsFromDp(getActivity(), 3)), mDotPointerPaint);
            canvas.drawCircle(mXPosition, tideValueToPixel((float) data[position]), (int)(WkUtilities.getPixelsFromDp(getActivity(), 3)), mTideGraphPaint);

            // The info label text is refreshed on every pointer redraw, so it follows the drag.
            drawTideInfo(mIntersectionPaint, position);

        }

        /**
         * The bounds are captured before the first draw; onDraw, drawNowLine and the clamp in
         * setXPoint depend on them.
         */
        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            RectF bounds = new RectF(0, 0, w, h);
            mBounds = bounds;
        }

    }

    /**
     * Draws the day and night background, the tide curve outline and the now and session
     * positions. It also stores mStep, mTidePath, mNowLine and the pointer's starting x for the
     * overlay.
     */
    private class TideChartView extends View {
        RectF mBounds;
        private float mStep;

        public TideChartView(Context context) {
            super(context);
        }

        /**
         * Combines an "HH:mm" string with the calendar day of the given date. For example, "06:45"
         * adds 6 × 3,600,000 + 45 × 60,000 = 24,300,000 ms to midnight. It returns null if the
         * date-only round trip fails to parse.
         */
        private Date stringToDate (String hoursString, Date day) {

            Date baseDate;

            try {
                // Set the base date without the hours
                DateFormat formatterBaseDate = new SimpleDateFormat("yyyyMMdd");
                baseDate = formatterBaseDate.parse(formatterBaseDate.format(day));
            } catch (ParseException e) {
                return null;
            }

            // Only the hour and minute fields are read; anything after the second colon is
            // ignored.
            String[] hoursStringArray = hoursString.split(":");

            long milliseconds = (Integer.parseInt(hoursStringArray[0]) * 1000 * 60 * 60) + (Integer.parseInt(hoursStringArray[1]) * 1000 * 60);
            Date hour = new Date(baseDate.getTime() + milliseconds);
            return hour;
        }

        /**
         * Shades the time before sunrise and after sunset grey. It then overlays a translucent
         * white band from 30 minutes before sunrise to 30 minutes after sunset, which softens the
         * edges. If either time is missing, the outer thirds are used instead.
         */
        private void drawDayAndNight(Canvas canvas) {


            // Paints for night and day
            Paint paintGrey = new Paint();
            paintGrey.setStyle(Paint.Style.FILL);
            paintGrey.setColor(Color.parseColor("#FF838383"));
            Paint paintWhite = new Paint();
            paintWhite.setStyle(Paint.Style.FILL);
            paintWhite.setColor(Color.WHITE);
            // 153 of 255, which is 60% opacity, so the grey edges still show through the widened
            // day band.
            paintWhite.setAlpha(153);

            Date sunrise = stringToDate(mTideSummary.getSunrise(), mCurrentDate);
            Date sunset = stringToDate(mTideSummary.getSunset(), mCurrentDate);

            // The fallback marks fixed thirds instead of real sun times.
            if (sunrise == null || sunset == null) {
                canvas.drawRect(0, 0, mBounds.width() / 3, mBounds.height(), paintGrey);
                canvas.drawRect(mBounds.width() * 2 / 3, 0, mBounds.width(), mBounds.height(), paintGrey);
                return;
            }

            // Draw night
            canvas.drawRect(0, 0, dateToPixel(sunrise), mBounds.height(), paintGrey);
            canvas.drawRect(dateToPixel(sunset), 0, mBounds.width(), mBounds.height(), paintGrey);

            // These setTime calls change the same Date objects used above, so they must come after
            // the night rectangles are drawn.
            sunrise.setTime(sunrise.getTime() - 30 * 60 * 1000);
            sunset.setTime(sunset.getTime() + 30 * 60 * 1000);

            // Draw day
            canvas.drawRect(dateToPixel(sunrise), 0, dateToPixel(sunset), mBounds.height(), paintWhite);

        }

        /**
         * Builds the vertical line or lines to mark and sets the pointer's start. Today's line
         * goes at the spot's current time, which also sets mNowPosition. A session line goes at
         * the session time and moves the pointer there, leaving mNowPosition unchanged. Both lines
         * share the path when both flags are true.
         */
        public Path drawNowLine() {

            Path nowPath = new Path();

            if (mSameDay) {
                mXPosition = dateToPixel(mCurrentDate);
                mNowPosition = mXPosition;

                nowPath.moveTo(mXPosition, mBounds.height());
                nowPath.lineTo(mXPosition, 0);

            }

            if (mSessionData) {

                Date date = new Date(mSessionDateTime.getMillis());

                mXPosition = dateToPixel(date);

                nowPath.moveTo(mXPosition, mBounds.height());
                nowPath.lineTo(mXPosition, 0);

            }

            return nowPath;

        }

        /**
         * Maps a time to x by rounding it to the 10-minute grid and counting whole steps since
         * that day's midnight. Example: 14:37 rounds to 14:40, which is 88 steps, so 880 px at 10
         * px per step.
         */
        public float dateToPixel(Date date) {

            Date baseDate;

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            // Rounding first keeps lines and the pointer start on sample positions, the same grid
            // PointerView snaps to.
            date = roundToClosestStep(calendar);

            try {
                DateFormat formatter = new SimpleDateFormat("yyyyMMdd");
                baseDate = formatter.parse(formatter.format(date));
            } catch (ParseException e) {
                baseDate = new Date();
            }

            long diff = date.getTime() - baseDate.getTime();

            // The step count comes from integer division, so only whole 10-minute steps count
            // before they are scaled to pixels.
            float pixels = (diff / (1000 * 60 * 10)) * mStep;

            return pixels;

        }

        @Override
        protected void onDraw(Canvas canvas) {
            // mStep must be set before drawDayAndNight and drawNowLine, since both call
            // dateToPixel.
            mStep = mBounds.width() / (mDetailedTide.getData().length - 1);

            super.onDraw(canvas);

            // The canvas is cleared and then filled opaque white, so nothing from earlier frames
            // shows through.
            canvas.drawColor(Color.WHITE, PorterDuff.Mode.CLEAR);
            canvas.drawColor(Color.WHITE);

            drawDayAndNight(canvas);
            // The scale is recomputed each draw from the current bounds, so the pointer view's
            // tideValueToPixel calls use the same mapping.
            setMultiplierAndCenter(mBounds);
            // Stored for PointerView, which clips to it; the pointer must not draw before the
            // chart has drawn once.
            mTidePath = getTideCurvePath(mBounds);
            canvas.drawPath(mTidePath, mTideGraphPaint);
            // The now line is only built here; PointerView draws it inside the curve clip.
            mNowLine = drawNowLine();

        }

        /**
         * The bounds are replaced on every resize, so the step, scale and paths are all rederived
         * in the next onDraw.
         */
        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            RectF bounds = new RectF(0, 0, w, h);
            mBounds = bounds;
        }

    }

}
