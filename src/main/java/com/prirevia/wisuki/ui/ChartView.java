/*
 * Paints a spot's forecast into one off-screen bitmap and lays a draggable pointer over it that
 * reads out the forecast sample under it. The host first passes in its views through the setters
 * (holder, container, image view, info panel, date view, texture size). Then draw() sizes the
 * bitmap from the holder and the zoom level and sets mStep, the pixel width of one sample. It
 * paints the background, day and night bands, footer, band lines, wind, optional waves and tide,
 * temperature, clouds and rain, in that order. These passes fill shared fields (band limits and
 * cached extremes) that PointerView reads to place its balls and labels, so the pointer is built
 * only after painting. Bitmap painting runs on the calling thread, and view changes go through
 * runOnUiThread.
 */
package com.prirevia.wisuki.ui;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.prirevia.wisuki.R;
import com.prirevia.wisuki.adapter_items.ForecastCondition;
import com.prirevia.wisuki.helpers.AppPreferences;
import com.prirevia.wisuki.objects.Day;
import com.prirevia.wisuki.objects.Spot;
import com.prirevia.wisuki.shared_prefereces.Units;
import com.prirevia.wisuki.singletons.WkUtilities;
import com.prirevia.wisuki.util.Compat;

import java.util.ArrayList;
import java.util.Collections;

import org.joda.time.DateTime;
import org.joda.time.Minutes;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * A plain object, not a View: it owns the chart bitmap, its canvas and the pointer overlay.
 * mContext must be an Activity, because it is cast for runOnUiThread, and an AppCompatActivity,
 * because it is cast to read the display size.
 */
public class ChartView {

    private static String TAG = "CHART";

    private Context mContext;

    /**
     * Forecast samples in drawing order: sample i is plotted at x = i * mStep. The list must not
     * be empty, since the constructor and several draw passes read element 0.
     */
    private ArrayList<ForecastCondition> mConditions;
    private Spot mSpot;

    /**
     * Origin for dateToPixel. Dates before it clamp to x = 0.
     */
    private DateTime mReferenceDate;
    /**
     * Date the pointer jumps to on an animated draw(true). Set it through setInitPointerDate
     * before drawing.
     */
    private DateTime mInitPointerDate;

    private Paint mPaint;
    private Paint mArrowPaint;
    /**
     * Replaced on every draw. Every draw* method paints into it, and PointerView reads its height
     * and width.
     */
    private Canvas mCanvas;

    /**
     * Canvas height minus the footer band. drawSections splits it into three equal horizontal
     * bands.
     */
    private float mAvailableHeight;
    /**
     * Zoom level read from preferences. The bitmap width is the landscape screen width times this
     * value, capped at mMaxTextureSize. The zoom tap swaps only 1 and 2, so any other stored value
     * stays unchanged on tap.
     */
    private int mMultiplier;
    /**
     * Scale for stroke widths and dash lengths, which are multiplied by (mWidthMultiplier + 0.5).
     * See getMultiplierBasedOnResolution for how it follows the zoom level.
     */
    private float mWidthMultiplier;
    /**
     * Pixels per forecast sample: bitmap width divided by the sample count. It is 0 until the
     * first draw.
     */
    private double mStep;

    /**
     * Top and bottom y of the wind plot in bitmap pixels. drawWind sets them, and drawWindArrows
     * and the pointer's wind balls read them.
     */
    private float mUpperSectionWind;
    private float mLowerSectionWind;
    /**
     * Largest of all wind averages and gusts. It is computed on the first drawWind and kept across
     * redraws, because the sample list does not change.
     */
    private Double mMaxWind;

    /**
     * Rain scale limits recomputed by each drawRain. The rain fill and ball use a fixed 0.1 as the
     * lower bound in their mapping.
     */
    private double mMinRain;
    private double mMaxRain;

    /**
     * Height of one of the three bands. getSection reads it, so drawSections must run before any
     * pass that calls getSection.
     */
    private float mSectionHeight;
    private float mStartSection;

    private float mUpperSectionTemperature;
    private float mLowerSectionTemperature;

    private float mUpperSectionWave;
    private float mLowerSectionWave;
    /**
     * Top of the wave scale, taken from the sample with the highest graph level. It is cached on
     * the first drawWaves and used by the wave arrows and wave balls.
     */
    private Double mMaxWaveAlert;

    private float mUpperSectionRain;
    private float mLowerSectionRain;
    private float mUpperSectionClouds;
    private float mLowerSectionClouds;

    /**
     * Recycled before each redraw and in onDestroy. After recycling it must not be drawn again.
     */
    private Bitmap mBitmap;
    /**
     * Recreated on every draw, together with its eight labels.
     */
    private PointerView mPointer;
    private LinearLayout mPointerInfo;
    private LinearLayout mWavesInfoLayout;

    private final Units mUnits;

    private TextView mDateTextView;

    private TextView mWindTextView;
    private ArrowView mWindDirectionImage;
    private TextView mGustTextView;

    private TextView mWaveTextView;
    private ArrowView mWaveDirectionImage;
    private TextView mWavePeriodTextView;

    private TextView mCloudsTextView;
    private ImageView mWeatherImageView;

    private TextView mTemperatureTextView;

    /**
     * Extremes for temperature, rain and clouds. Each is looked up once on its first draw pass and
     * reused by later redraws and by the pointer balls.
     */
    private ForecastCondition mMaxTemperatureCondition;
    private ForecastCondition mMinTemperatureCondition;

    private ForecastCondition mMaxRainCondition;
    private ForecastCondition mMinRainCondition;

    private ForecastCondition mMaxCloudsCondition;

    /**
     * Tide extremes. They stay null when the first sample has no tide, and drawTideBall relies on
     * that to skip itself.
     */
    private ForecastCondition mMinTide;
    private ForecastCondition mMaxTide;

    private TextView mWavePeriodUnitsTextView;
    private TextView mWaveUnitsTextView;

    private TextView mGustUnitsTextView;
    private TextView mWindUnitsTextView;

    private ImageView mWindImage;
    private ImageView mWaveImage;

    private TextView mTemperatureUnitsTextView;
    private TextView mCloudsUnitsTextView;

    private RelativeLayout mZoomLayout;
    private ObservableScrollView mHolder;
    private RelativeLayout mContainer;
    private ImageView mView;
    /**
     * Upper bound on the bitmap width. If it is left at 0, the bitmap width is 0,
     * Bitmap.createBitmap throws, and draw() swallows the exception, so nothing is shown.
     */
    private int mMaxTextureSize;

    public ChartView(
            Context context,
            ArrayList<ForecastCondition> conditions,
            Spot spot) {
        this.mConditions = conditions;
        this.mMultiplier = AppPreferences.getInstance(context).getForecastChartZoomLevel();
        this.mContext = context;
        // Must come after mMultiplier and mContext are assigned, because the method divides the
        // zoom level and casts the context to read the display.
        this.mWidthMultiplier = getMultiplierBasedOnResolution();
        this.mUnits = AppPreferences.getInstance(mContext).getUnits();
        this.mSpot = spot;
        // Throws if the list is empty, so a ChartView can only be built from at least one sample.
        this.mReferenceDate = mConditions.get(0).getDate();
        initPaints();
    }

    public void setMaxTextureSize(int maxTextureSize) {
        this.mMaxTextureSize = maxTextureSize;
    }

    public void setDateTexView(TextView view) {
        mDateTextView = view;
    }

    /**
     * The arrow paint has no color set, so arrows use Paint's default black.
     */
    private void initPaints() {
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaint.setStrokeWidth(5);
        mPaint.setColor(ContextCompat.getColor(mContext, R.color.primary_color));

        mArrowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mArrowPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    }

    /**
     * Binds the info panel's child views on the UI thread and writes the fixed unit labels.
     * updateInfoView uses every field bound here, so this must run before the pointer draws for
     * the first time.
     */
    public void setPointerInfoView(final LinearLayout view) {
        this.mPointerInfo = view;

        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWindImage = (ImageView) view.findViewById(R.id.windImageChart);

                mWindDirectionImage = (ArrowView) view.findViewById(R.id.windDirectionImage);
                mWindTextView = (TextView) view.findViewById(R.id.windTextView);
                mWindUnitsTextView = (TextView) view.findViewById(R.id.windUnitsTextView);
                mWindUnitsTextView.setText(mUnits.getWindUnitString());

                mGustTextView = (TextView) view.findViewById(R.id.gustTextView);
                mGustUnitsTextView = (TextView) view.findViewById(R.id.gustUnitsTextView);
                mGustUnitsTextView.setText(mUnits.getWindUnitString());

                mWaveImage = (ImageView) view.findViewById(R.id.waveImageChart);
                mWaveDirectionImage = (ArrowView) view.findViewById(R.id.waveDirectionImage);
                mWaveTextView = (TextView) view.findViewById(R.id.waveTextView);
                mWaveUnitsTextView = (TextView) view.findViewById(R.id.waveUnitsTextView);
                // Starts with the wind unit. updateInfoView replaces it with the wave unit
                // whenever a sample with waves is shown.
                mWaveUnitsTextView.setText(mUnits.getWindUnitString());

                mWavePeriodTextView = (TextView) view.findViewById(R.id.periodTextView);
                mWavePeriodUnitsTextView = (TextView) view.findViewById(R.id.periodUnitsTextView);
                mWavePeriodUnitsTextView.setText("s");

                mWeatherImageView = (ImageView) view.findViewById(R.id.weatherImageChart);
                mTemperatureTextView = (TextView) view.findViewById(R.id.temperatureTextView);
                mTemperatureUnitsTextView = (TextView) view.findViewById(R.id.temperatureUnitsTextView);
                mTemperatureUnitsTextView.setText(mUnits.getTemperatureUnitString());

                mCloudsTextView = (TextView) view.findViewById(R.id.cloudsTextView);
                mCloudsUnitsTextView = (TextView) view.findViewById(R.id.cloudsUnitsTextView);
                mCloudsUnitsTextView.setText("%");

                mWavesInfoLayout = (LinearLayout) view.findViewById(R.id.wavesLayout);
                // The wave block stays hidden until a sample with waves is shown.
                mWavesInfoLayout.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Called from PointerView.onDraw on every pointer redraw, so it runs each time the pointer
     * moves or the chart scrolls. It recolors the existing GradientDrawable backgrounds in place
     * instead of creating new ones.
     */
    public void updateInfoView(final ForecastCondition condition) {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The cast needs the image's background to be a GradientDrawable, or it throws
                // ClassCastException.
                GradientDrawable backgroundGradient = (GradientDrawable) mWindImage.getBackground();
                backgroundGradient.setColor(condition.getWindColor());
                Compat.setBackground(mWindImage, backgroundGradient);

                // Wind
                mWindDirectionImage.setRotation((int) condition.getWindDir() + 90);
                // Math.round rounds halves up, so 12.5 in user units shows as 13 and 12.4 shows as
                // 12.
                mWindTextView.setText(Integer.toString((int) Math.round(condition.getWindAverageUserUnits(mContext))));
                mGustTextView.setText(Integer.toString((int) Math.round(condition.getWindGustUserUnits(mContext))));

                // Waves
                if (condition.hasWaves()) {
                    mWavesInfoLayout.setVisibility(View.VISIBLE);
                    backgroundGradient = (GradientDrawable) mWaveImage.getBackground();
                    backgroundGradient.setColor(condition.getWaveColor());
                    Compat.setBackground(mWaveImage, backgroundGradient);

                    mWaveDirectionImage.setRotation((int) condition.getWaveDir() + 90);
                    // The wave height is shown with Double.toString and not rounded, so 1.5 shows
                    // as "1.5".
                    mWaveTextView.setText(Double.toString(condition.getWaveUserUnits(mContext)));
                    mWaveUnitsTextView.setText(mUnits.getWaveUnitString());
                    mWavePeriodTextView.setText(Integer.toString((int) Math.round(condition.getWavePeriod())));
                } else {
                    mWavesInfoLayout.setVisibility(View.INVISIBLE);
                }

                // Weather
                mWeatherImageView.setImageResource(condition.getWeatherIcon32dp());
                mTemperatureTextView.setText(
                        Integer.toString(condition.getTemperatureUserUnits(mContext)));
                mCloudsTextView.setText(Integer.toString((int) Math.round(condition.getClouds())));
            }
        });
    }

    public void setView(ImageView view) {
        this.mView = view;
    }

    public void setContainer(RelativeLayout container) {
        this.mContainer = container;
    }

    public void setHolder(ObservableScrollView holder) {
        this.mHolder = holder;
    }

    /**
     * Converts a bitmap x into a sample index by dividing by mStep and rounding to the nearest
     * index. With mStep 16, x = 1000 gives 62.5, which rounds to 63. Positions past the last
     * sample clamp to the last one. A negative index returns null, and PointerView then skips
     * drawing its readout.
     */
    public ForecastCondition getConditionForPosition(int position) {
        int valuePosition = (int) Math.round((double) position / mStep);
        if (valuePosition >= 0 && valuePosition < mConditions.size()) {
            return mConditions.get(valuePosition);
        } else if (valuePosition >= mConditions.size()) {
            return mConditions.get(mConditions.size() - 1);
        }
        return null;
    }

    public float dateToPixel(DateTime dateTime) {
        DateTime firstDate = mReferenceDate;
        // getMinutes() is an int, so the division by 10 truncates before the multiply. Each full
        // ten minutes after the reference date advances one mStep: 125 minutes with mStep 4 gives
        // 12 * 4 = 48 px. A date 5 minutes early gives 0, and 15 minutes early gives -mStep, which
        // the next line clamps to 0.
        float value = (float) (Minutes.minutesBetween(firstDate, dateTime).getMinutes() / 10 * mStep);
        if (value < 0) value = 0;
        return value;
    }

    /**
     * Draws the footer strip, one vertical separator at the start of each forecast day, and that
     * day's date label. When zoomed in the label also shows the weekday.
     */
    public void drawFooter() {
        String format;
        if (mMultiplier > 1) {
            format = "EE, dd/MM";
        } else {
            format = "dd/MM";
        }

        DateTimeFormatter dateFormat = DateTimeFormat.forPattern(format).withLocale(
                mContext.getResources().getConfiguration().locale);

        Paint paint = new Paint();
        paint.setColor(ContextCompat.getColor(mContext, R.color.footer_background));
        mCanvas.drawRect(
                0,
                mCanvas.getHeight() - mContext.getResources().getDimension(R.dimen.days_footer),
                mCanvas.getWidth(),
                mCanvas.getHeight(),
                paint);

        paint = new Paint();
        paint.setStrokeWidth(mContext.getResources().getDimension(R.dimen.days_separator));
        paint.setColor(ContextCompat.getColor(mContext, R.color.day_separator));

        for (int i = 0; i < mSpot.getForecast().getDays().size(); i++) {
            Day day = mSpot.getForecast().getDays().get(i);
            float x = dateToPixel(day.getDate());
            float separatorX = dateToPixel(day.getDate());

            mCanvas.drawLine(
                    separatorX,
                    0,
                    separatorX,
                    mCanvas.getHeight() -
                            mContext.getResources().getDimension(R.dimen.days_footer), paint);

            float maxWidth;

            // maxWidth is the room the day has before the next separator. The first day measures
            // from x = 0, and the last day measures to the bitmap's right edge.
            if (i < mSpot.getForecast().getDays().size() - 1) {
                if (i == 0) {
                    maxWidth = dateToPixel(mSpot.getForecast().getDays().get(i + 1).getDate());
                } else {
                    maxWidth = dateToPixel(mSpot.getForecast().getDays().get(i + 1).getDate()) -
                            dateToPixel(day.getDate());
                }
            } else {
                maxWidth = mCanvas.getWidth() - dateToPixel(day.getDate());
            }

            Paint textPaint = new Paint();
            textPaint.setAntiAlias(true);
            textPaint.setStrokeCap(Paint.Cap.ROUND);
            textPaint.setTextSize(
                    mContext.getResources().getDimension(R.dimen.footer_text_size));

            textPaint.setColor(ContextCompat.getColor(mContext, R.color.footer_text_color));
            textPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));

            String s = WkUtilities.capitalize(day.getDate().toString(dateFormat));

            Rect textBounds = new Rect();
            textPaint.getTextBounds(s, 0, s.length(), textBounds);
            int textHeight = textBounds.bottom - textBounds.top;

            // Text width plus a margin on each side. The label is drawn only when this fits inside
            // the day's room, so narrow days show only their separator.
            float textWidth = textBounds.right - textBounds.left + mContext.getResources()
                    .getDimension(R.dimen.footer_text_margin) * 2;

            // Centers the text vertically in the footer, taking y as the baseline. With a canvas
            // height of 400, a footer of 40 and text 12 px tall, y = 400 - (40 - 12) / 2 = 386.
            float y =
                    mCanvas.getHeight() -
                            (mContext.getResources().getDimension(R.dimen.days_footer) -
                                    textHeight) / 2;

            if (textWidth < maxWidth) {
                // The first day's label starts one margin from the left edge instead of at its
                // separator x, which dateToPixel may have clamped to 0.
                if (i == 0) {
                    mCanvas.drawText(
                            s,
                            mContext.getResources().getDimension(R.dimen.footer_text_margin),
                            y,
                            textPaint);
                } else {
                    mCanvas.drawText(s, x, y, textPaint);
                }
            }
        }
    }

    /**
     * Flips the stored show-labels preference on tap and updates the pointer to match. It reads
     * mPointer, so a tap before the first draw has nothing to update.
     */
    public void setInfoLabelsLayout(RelativeLayout labelsLayout) {
        labelsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppPreferences preferences = AppPreferences.getInstance(mContext);
                boolean show = preferences.showForecastChartLabels();

                preferences.setShowForecastChartLabels(!show);

                // show holds the old value, so false here means labels were just switched on.
                // showLabels only invalidates, and the next onDraw makes the labels visible
                // through drawLabel. Hiding needs an explicit pass, because drawLabel returns
                // early when the preference is off.
                if (!show) {
                    mPointer.showLabels();
                } else {
                    mPointer.hideLabels();
                }
            }
        });
    }

    /**
     * Shows the current zoom and makes each tap swap between 1x and 2x. The tap then recomputes
     * the stroke scale, stores the new level and rebuilds the bitmap at once.
     */
    public void setZoomLayout(RelativeLayout zoomLayout) {
        this.mZoomLayout = zoomLayout;
        final TextView zoomTextView = (TextView) zoomLayout.findViewById(R.id.zoomTextView);

        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                zoomTextView.setText(mMultiplier + "x");
            }
        });

        this.mZoomLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (mMultiplier) {
                    case 1:
                        mMultiplier = 2;
                        break;
                    case 2:
                        mMultiplier = 1;
                        break;
                }

                // mWidthMultiplier depends on mMultiplier on wide screens, so it must be
                // recomputed after the switch and before reDraw.
                mWidthMultiplier = getMultiplierBasedOnResolution();

                AppPreferences.getInstance(mContext).setForecastZoomLevel(mMultiplier);
                zoomTextView.setText(mMultiplier + "x");
                reDraw();
            }
        });
    }

    /**
     * Builds a seven-point arrow pointing down, with its bounding box centered on (x, y). The
     * shaft is a third of the width, and the head takes the bottom 40% of the height. With width
     * 12 and height 20 at (100, 50), the tip is at (100, 60), the shoulders at (94, 52) and (106,
     * 52), and the shaft runs from x 98 to 102 up to y 40. Callers rotate the canvas around (x,
     * y), so a rotation of 0 leaves it pointing down.
     */
    private Path arrowPath(float x, double y) {
        Path arrowPath = new Path();

        float arrowHeight = mContext.getResources().getDimension(R.dimen.arrow_height);
        float arrowWidth = mContext.getResources().getDimension(R.dimen.arrow_width);

        float centerX = x - arrowWidth / 2;
        float bottomY = (float) (y - arrowHeight / 2) + arrowHeight;

        arrowPath.moveTo(centerX + arrowWidth / 2, bottomY);
        arrowPath.lineTo(centerX + arrowWidth, bottomY - arrowHeight / 2.5f);
        arrowPath.lineTo(centerX + arrowWidth - arrowWidth / 3, bottomY - arrowHeight / 2.5f);
        arrowPath.lineTo(centerX + arrowWidth - arrowWidth / 3, bottomY - arrowHeight);
        arrowPath.lineTo(centerX + arrowWidth - 2 * (arrowWidth / 3), bottomY - arrowHeight);
        arrowPath.lineTo(centerX + arrowWidth - 2 * (arrowWidth / 3), bottomY - arrowHeight / 2.5f);
        arrowPath.lineTo(centerX, bottomY - arrowHeight / 2.5f);
        arrowPath.close();

        return arrowPath;
    }

    /**
     * The three plot bands stacked from the top: wind, waves, then weather.
     */
    enum sectionType {WIND, WAVE, WEATHER}

    /**
     * Returns the {top, bottom} y of a band. With mSectionHeight 100, WAVE gives {100, 200} and
     * WEATHER gives {200, 300}.
     */
    private float[] getSection(sectionType section) {
        float startPos = 0;

        switch (section) {
            case WIND:
                startPos = 0;
                break;
            case WAVE:
                startPos = mSectionHeight;
                break;
            case WEATHER:
                startPos = mSectionHeight * 2;
                break;
        }

        return new float[]{startPos, startPos + mSectionHeight};
    }

    public void drawSections() {
        Paint paint = new Paint();
        paint.setColor(ContextCompat.getColor(mContext, R.color.section_color));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(mContext.getResources().getDimension(R.dimen.section_width));

        // Splits the space above the footer into thirds. mStartSection is the top of the weather
        // band, at 2 * mSectionHeight. With height 340 and a footer of 40, the thirds are 100 px
        // and the divider lines fall at y = 200 and y = 100.
        mSectionHeight = mAvailableHeight / 3;
        mStartSection = mCanvas.getHeight() -
                (mSectionHeight + mContext.getResources().getDimension(R.dimen.days_footer));

        mCanvas.drawLine(0, mStartSection, mCanvas.getWidth(), mStartSection, paint);
        mCanvas.drawLine(
                0, mStartSection - mSectionHeight,
                mCanvas.getWidth(),
                mStartSection - mSectionHeight, paint);
    }

    /**
     * Paints night shading over the day-colored background. After each sunset it draws a 30-minute
     * gradient from day to night. If another day follows, it draws solid night up to 30 minutes
     * before the next sunrise and then a gradient back to day ending at sunrise. The last day
     * stays dark to the right edge. dayPaint holds the night color and fills the solid dark
     * stretches.
     */
    public void drawDaysAndNights() {
        Paint nightDayPaint = new Paint();
        nightDayPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        Paint dayPaint = new Paint();
        dayPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        dayPaint.setColor(ContextCompat.getColor(mContext, R.color.night));

        for (int i = 0; i < mSpot.getForecast().getDays().size(); i++) {
            Day day = mSpot.getForecast().getDays().get(i);

            float sunsetX = dateToPixel(day.getSunsetDateTime());
            float sunsetEndX = dateToPixel(day.getSunsetDateTime().plusMinutes(30));

            LinearGradient grad1 = new LinearGradient(
                    sunsetX, 0, sunsetEndX, 0, ContextCompat.getColor(mContext, R.color.day),
                    ContextCompat.getColor(mContext, R.color.night), Shader.TileMode.CLAMP);

            nightDayPaint.setShader(grad1);
            mCanvas.drawRect(sunsetX, 0, sunsetEndX, mCanvas.getHeight(), nightDayPaint);

            if (i < mSpot.getForecast().getDays().size() - 1) {
                DateTime startDateTime = mSpot.getForecast().getDays().get(i + 1).getSunriseDateTime().minusMinutes(30);
                DateTime endDateTime = mSpot.getForecast().getDays().get(i + 1).getSunriseDateTime();

                float starX = dateToPixel(startDateTime);
                float endX = dateToPixel(endDateTime);

                mCanvas.drawRect(sunsetEndX, 0, starX, mCanvas.getHeight(), dayPaint);

                grad1 = new LinearGradient(starX, 0, endX, 0,
                        ContextCompat.getColor(mContext, R.color.night),
                        ContextCompat.getColor(mContext, R.color.day),
                        Shader.TileMode.CLAMP);

                nightDayPaint.setShader(grad1);
                mCanvas.drawRect(starX, 0, endX, mCanvas.getHeight(), nightDayPaint);
            } else {
                nightDayPaint.setColor(ContextCompat.getColor(mContext, R.color.night));
                mCanvas.drawRect(sunsetEndX, 0, mCanvas.getWidth(), mCanvas.getHeight(),
                        nightDayPaint);
            }
        }

        // First night
        if (mConditions.get(0).isNightCondition()) {
            float endfDayX = dateToPixel(mSpot.getForecast().getDays().get(0).getSunriseDateTime());
            float startDayX = dateToPixel(
                    mSpot.getForecast().getDays().get(0).getSunriseDateTime().minusMinutes(30));

            mCanvas.drawRect(0, 0, startDayX, mCanvas.getHeight(), dayPaint);

            LinearGradient grad1 = new LinearGradient(startDayX, 0, endfDayX, 0, ContextCompat.getColor(mContext, R.color.night), ContextCompat.getColor(mContext, R.color.day), Shader.TileMode.CLAMP);

            nightDayPaint.setShader(grad1);
            mCanvas.drawRect(startDayX, 0, endfDayX, mCanvas.getHeight(), nightDayPaint);
        }
    }

    /**
     * Builds the vertical shader for the wave fill. There is one color stop for each alert level
     * below the highest graph alert, placed at level / max, plus the maximum's own color at 1.
     * With levels 0.5, 1 and 2 and a maximum of 1.6, the stops fall at 0.3125, 0.625 and 1. The
     * gradient runs from the wave band's bottom (stop 0) up to 15% below its top, which is the
     * same span drawWaves plots into.
     */
    private LinearGradient getWaveGradient() {
        ForecastCondition maxAlert = Collections.max(mConditions, new ForecastCondition.SortByWaveAlertGraph());

        ArrayList<Integer> waveColors = new ArrayList<>();
        ArrayList<Float> positions = new ArrayList<>();

        if (maxAlert != null) {
            double[] alertLevels = WkUtilities.getGraphKeyWaveAlertColors();
            for (int i = 0; i < alertLevels.length; i++) {
                double level = alertLevels[i];
                if (level < maxAlert.getWaveAlert()) {
                    waveColors.add(WkUtilities.colorForWaveAlertValue(level));
                    positions.add((float) (level / maxAlert.getWaveAlert()));
                }
            }
        }

        waveColors.add(WkUtilities.colorForWaveAlertValue(maxAlert.getWaveAlert()));
        positions.add(1.f);

        // LinearGradient takes primitive arrays, so both lists are unboxed in the same order to
        // keep each color paired with its position.
        int[] colors = new int[waveColors.size()];
        int i = 0;

        for (Integer value : waveColors) {
            colors[i] = value;
            i++;
        }

        float[] positionsArray = new float[positions.size()];
        i = 0;

        for (Float value : positions) {
            positionsArray[i] = value;
            i++;
        }

        float[] section = getSection(sectionType.WAVE);
        float startPoint = section[1];
        float endPoint = section[0] + mSectionHeight * 0.15f;

        return new LinearGradient(0, startPoint, 0, endPoint, colors, positionsArray, Shader.TileMode.CLAMP);
    }

    /**
     * The wind version of getWaveGradient. Its stops come from the wind alert levels below the
     * highest wind alert, and it runs from the wind band's bottom up to 10% below its top, the
     * span drawWind plots into.
     */
    private LinearGradient getWindGradient() {
        ForecastCondition maxARainAlert = Collections.max(mConditions, new ForecastCondition.SortByWindAlert());

        ArrayList<Integer> windColors = new ArrayList<>();
        ArrayList<Float> positions = new ArrayList<>();

        if (maxARainAlert != null) {
            int[] alertLevels = WkUtilities.getGraphKeyAlertColors();
            for (int i = 0; i < alertLevels.length; i++) {
                int level = alertLevels[i];
                if (level < maxARainAlert.getWindAlert()) {
                    windColors.add(WkUtilities.colorForWindAlertValue(level));
                    positions.add((float) (level / maxARainAlert.getWindAlert()));
                }
            }
        }

        windColors.add(WkUtilities.colorForWindAlertValue(maxARainAlert.getWindAlert()));
        positions.add(1.f);

        int[] colors = new int[windColors.size()];
        int i = 0;

        for (Integer value : windColors) {
            colors[i] = value;
            i++;
        }

        float[] positionsArray = new float[positions.size()];
        i = 0;

        for (Float value : positions) {
            positionsArray[i] = value;
            i++;
        }

        float[] section = getSection(sectionType.WIND);
        float startPoint = section[0] + mSectionHeight * 0.1f;
        float endPoint = section[1];

        return new LinearGradient(0, endPoint, 0, startPoint, colors, positionsArray, Shader.TileMode.CLAMP);
    }

    /**
     * Plots waves in the middle band. The gradient-filled area traces each sample's graph level,
     * and a stroked line traces wave height, both scaled from 0 to mMaxWaveAlert. Samples without
     * waves drop both paths to the band's bottom. The fill closes by running from the last sample
     * to x = n * mStep on the baseline, so the area slopes down across the final step.
     */
    private void drawWaves() {
        Paint wavesColor = new Paint();
        wavesColor.setStyle(Paint.Style.FILL_AND_STROKE);
        wavesColor.setAntiAlias(true);
        wavesColor.setDither(true);

        wavesColor.setShader(getWaveGradient());

        Paint periodStrokePaint = new Paint();
        periodStrokePaint.setStyle(Paint.Style.STROKE);
        periodStrokePaint.setAntiAlias(true);
        // The stroke width is scaled by (mWidthMultiplier + 0.5): 1.5 times the base width at zoom
        // 1 on narrow screens, and 1.0 or 1.5 times on wide screens at zoom 1 or 2.
        periodStrokePaint.setStrokeWidth(mContext.getResources().getDimension(R.dimen.wind_average_stroke_width) * (mWidthMultiplier + 0.5f));
        periodStrokePaint.setColor(ContextCompat.getColor(mContext, R.color.wave_height_color));

        if (mMaxWaveAlert == null) {
            ForecastCondition maxAlertCondition = Collections.max(mConditions, new ForecastCondition.SortByWaveAlertGraph());
            mMaxWaveAlert = maxAlertCondition.getWaveLevelForGraph();
        }

        float[] section = getSection(sectionType.WAVE);

        Path filledPath = new Path();
        Path waveHeightPath = new Path();

        mLowerSectionWave = section[1];
        // Leaves 15% of the band empty at the top, so the highest value stays below the wind band.
        mUpperSectionWave = section[0] + mSectionHeight * 0.15f;

        double initWaveHeight = WkUtilities.convertToAxisPointFromValue(
                mConditions.get(0).getWaveHeight(),
                mMaxWaveAlert,
                0,
                mUpperSectionWave,
                mLowerSectionWave);

        double initWavePeriod = WkUtilities.convertToAxisPointFromValue(
                mConditions.get(0).getWaveLevelForGraph(),
                mMaxWaveAlert,
                0,
                mUpperSectionWave,
                mLowerSectionWave);

        double init = 0;
        double finalPosition;

        filledPath.moveTo((float) init, mLowerSectionWave);
        filledPath.lineTo((float) init, (float) initWavePeriod);
        waveHeightPath.moveTo((float) init, (float) initWaveHeight);

        for (ForecastCondition condition : mConditions) {
            if (condition.hasWaves()) {
                double point;

                point = WkUtilities.convertToAxisPointFromValue(
                        condition.getWaveLevelForGraph(),
                        mMaxWaveAlert,
                        0,
                        mUpperSectionWave,
                        mLowerSectionWave);

                filledPath.lineTo((float) init, (float) point);

                point = WkUtilities.convertToAxisPointFromValue(
                        condition.getWaveHeight(),
                        mMaxWaveAlert,
                        0,
                        mUpperSectionWave,
                        mLowerSectionWave);

                waveHeightPath.lineTo((float) init, (float) point);

            } else {
                filledPath.lineTo((float) init, mLowerSectionWave);
                waveHeightPath.lineTo((float) init, mLowerSectionWave);
            }

            init += mStep;
        }

        finalPosition = init;

        filledPath.lineTo((float) finalPosition, mLowerSectionWave);
        filledPath.close();

        mCanvas.drawPath(filledPath, wavesColor);
        mCanvas.drawPath(waveHeightPath, periodStrokePaint);

        // Arrows are drawn last so they sit on top of the filled area.
        drawWaveArrows();
    }

    /**
     * Draws direction arrows just above the wind-average line, thinned so that each arrow is at
     * least 1.3 arrow heights to the right of the last one drawn. Because lastPass starts at 0,
     * nothing is drawn at x = 0. With an arrow height of 20 and mStep 8, the threshold is 26, so
     * arrows land at x = 32, then 64, and so on. It needs drawWind to have set mMaxWind and the
     * wind band limits.
     */
    public void drawWindArrows() {
        float init = 0;
        double lastPass = 0;

        for (ForecastCondition condition : mConditions) {
            if ((init - lastPass) >= 1.3 * mContext.getResources().getDimension(R.dimen.arrow_height)) {
                // Rotation is applied around the arrow's own center and undone with
                // restoreToCount, so later drawing is not rotated.
                int restore = mCanvas.save();

                double windLevel = WkUtilities.convertToAxisPointFromValue(condition.getWindAverage(),
                        mMaxWind, 0, mUpperSectionWind, mLowerSectionWind);

                double drawLevel = windLevel - mContext.getResources().getDimension(R.dimen.arrow_margin);
                float rotation = (float) condition.getWindDir();

                mCanvas.rotate(rotation, init, (float) drawLevel);
                mCanvas.drawPath(arrowPath(init, drawLevel), mArrowPaint);
                mCanvas.restoreToCount(restore);

                lastPass = init;

            }
            init += mStep;
        }
    }

    /**
     * Same spacing rule as drawWindArrows, for wave direction along the wave-height line. Samples
     * without waves still advance x, but they do not reset the spacing.
     */
    public void drawWaveArrows() {
        float init = 0;
        double lastPass = 0;

        for (ForecastCondition condition : mConditions) {
            if (condition.hasWaves()) {
                if ((init - lastPass) >= 1.3 * mContext.getResources().getDimension(R.dimen.arrow_height)) {
                    int restore = mCanvas.save();

                    double waveAxisPoint = WkUtilities.convertToAxisPointFromValue(
                            condition.getWaveHeight(),
                            mMaxWaveAlert,
                            0,
                            mUpperSectionWave,
                            mLowerSectionWave);

                    double drawLevel = waveAxisPoint -
                            mContext.getResources().getDimension(R.dimen.arrow_margin);

                    float rotation = (float) condition.getWaveDir();

                    mCanvas.rotate(rotation, init, (float) drawLevel);
                    mCanvas.drawPath(arrowPath(init, drawLevel), mArrowPaint);
                    mCanvas.restoreToCount(restore);

                    lastPass = init;
                }
            }

            init += mStep;
        }
    }

    public void setInitPointerDate(DateTime initPointerDate) {
        this.mInitPointerDate = initPointerDate;
    }

    /**
     * Reads the default display width in pixels. Screens wider than 840 px get half the zoom level
     * (0.5 at 1x, 1.0 at 2x), and narrower screens always get 1. Strokes then scale by this value
     * plus 0.5.
     */
    public float getMultiplierBasedOnResolution() {
        Display display = ((AppCompatActivity) this.mContext).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        int width = size.x;

        // Wide screens scale the strokes with the zoom level
        if (width > 840) {
            return (float) this.mMultiplier / 2;
        }
        else {
            return 1;
        }
    }

    /**
     * Plots wind in the top band. The gradient-filled area traces gusts, a stroked line traces the
     * average, and both are scaled from 0 to mMaxWind. The paths are built the same way as in
     * drawWaves, and the band limits stored here are reused by the arrows and the pointer balls.
     */
    public void drawWind() {
        Paint windColor = new Paint();
        windColor.setStyle(Paint.Style.FILL_AND_STROKE);
        windColor.setAntiAlias(true);
        // setFlags replaces the whole flag set, so the filter and dither calls must come after it
        // or they would be cleared.
        windColor.setFlags(Paint.ANTI_ALIAS_FLAG);
        windColor.setShader(getWindGradient());
        windColor.setFilterBitmap(true);
        windColor.setDither(true);

        Paint windAverageStrokePaint = new Paint();
        windAverageStrokePaint.setStyle(Paint.Style.STROKE);
        windAverageStrokePaint.setStrokeWidth(mContext.getResources().getDimension(R.dimen.wind_average_stroke_width) * (mWidthMultiplier + 0.5f));
        windAverageStrokePaint.setColor(ContextCompat.getColor(mContext, R.color.wind_average_color));
        windAverageStrokePaint.setAntiAlias(true);
        windAverageStrokePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        windAverageStrokePaint.setFilterBitmap(true);

        if (mMaxWind == null) {
            ForecastCondition maxForecastCondition = Collections.max(mConditions,
                    new ForecastCondition.SortByGust());

            ForecastCondition maxMeanForecastCondition = Collections.max(mConditions,
                    new ForecastCondition.SortByWindAverage());

            // Uses the larger of the highest average and the highest gust, so that neither line
            // goes past the top of the band.
            mMaxWind = Math.max(maxMeanForecastCondition.getWindAverage(),
                    maxForecastCondition.getWindGust());
        }

        float[] section = getSection(sectionType.WIND);

        Path filledPath = new Path();
        Path windAveragePath = new Path();

        mLowerSectionWind = section[1];
        mUpperSectionWind = section[0] + mSectionHeight * 0.1f;

        double initWindAverage = WkUtilities.convertToAxisPointFromValue(
                mConditions.get(0).getWindAverage(),
                mMaxWind,
                0,
                mUpperSectionWind,
                mLowerSectionWind);

        double initWindGust = WkUtilities.convertToAxisPointFromValue(
                mConditions.get(0).getWindGust(),
                mMaxWind,
                0,
                mUpperSectionWind,
                mLowerSectionWind);

        double init = 0;
        double finalPosition;

        filledPath.moveTo((float) init, mLowerSectionWind);
        filledPath.lineTo((float) init, (float) initWindGust);
        windAveragePath.moveTo((float) init, (float) initWindAverage);

        for (ForecastCondition condition : mConditions) {
            double point;

            point = WkUtilities.convertToAxisPointFromValue(
                    condition.getWindGust(),
                    mMaxWind,
                    0,
                    mUpperSectionWind,
                    mLowerSectionWind);

            filledPath.lineTo((float) init, (float) point);

            point = WkUtilities.convertToAxisPointFromValue(
                    condition.getWindAverage(),
                    mMaxWind,
                    0,
                    mUpperSectionWind,
                    mLowerSectionWind);

            windAveragePath.lineTo((float) init, (float) point);

            init += mStep;
        }

        finalPosition = init;

        filledPath.lineTo((float) finalPosition, mLowerSectionWind);
        filledPath.close();

        mCanvas.drawPath(filledPath, windColor);
        mCanvas.drawPath(windAveragePath, windAverageStrokePaint);

        drawWindArrows();
    }

    /**
     * Draws the tide as a dashed line in the wave band. If waves were not drawn, the wave band
     * limits are still 0 and are computed here. The line is squeezed toward the middle of the band
     * by flatCurve, so small tidal ranges look flatter.
     */
    private void drawTide() {
        if (mMaxTide == null) {
            mMinTide = Collections.min(mConditions, new ForecastCondition.SortByTide());
            mMaxTide = Collections.max(mConditions, new ForecastCondition.SortByTide());
        }

        if (mUpperSectionWave == 0) {
            float[] section = getSection(sectionType.WAVE);
            mLowerSectionWave = section[1];
            mUpperSectionWave = section[0] + mSectionHeight * 0.15f;
        }

        float[] flatSection = flatCurve(
                mMaxTide.getTide(),
                mMinTide.getTide(),
                mUpperSectionWave,
                mLowerSectionWave);

        float length = mContext.getResources().getDimension(R.dimen.dash_length);
        // Dashes and gaps share one length, scaled like the other strokes by (mWidthMultiplier +
        // 0.5).
        float dash[] = {
                length * (mWidthMultiplier + 0.5f),
                length * (mWidthMultiplier + 0.5f),
                length * (mWidthMultiplier + 0.5f)};

        DashPathEffect dashPath = new DashPathEffect(dash, 0);

        Path tidePath = new Path();

        double initPosition = WkUtilities.convertToAxisPointFromValue(
                mConditions.get(0).getTide(), mMaxTide.getTide(), mMinTide.getTide(),
                flatSection[0], flatSection[1]);

        double initPoint = 0;
        tidePath.moveTo((float) initPoint, (float) initPosition);

        for (ForecastCondition condition : mConditions) {
            double position = WkUtilities.convertToAxisPointFromValue(
                    condition.getTide(), mMaxTide.getTide(), mMinTide.getTide(),
                    flatSection[0], flatSection[1]);

            tidePath.lineTo((float) initPoint, (float) position);

            initPoint += mStep;
        }

        Paint tidePaint = new Paint();
        tidePaint.setStyle(Paint.Style.STROKE);
        tidePaint.setAntiAlias(true);
        tidePaint.setStrokeWidth(mContext.getResources().getDimension(R.dimen.tide_stroke) * (mWidthMultiplier + 0.5f));
        tidePaint.setPathEffect(dashPath);

        mCanvas.drawPath(tidePath, tidePaint);
    }

    /**
     * Shrinks a band around its center by a factor based on the tidal range. A range of 1 or less
     * keeps 10% of the band's height; a larger range keeps 1 - 1/range^0.6 of it. For a range of 4
     * (4^0.6 is about 2.297), about 56.5% is kept. In a band from 115 to 200, half the height is
     * 42.5, the shift is about 18.5, and the result is about {133.5, 181.5}. As the range grows,
     * the kept share approaches the full band.
     */
    private float[] flatCurve(double maxTide, double minTide, double upperSection, double lowerSection) {
        float deltaTide = (float) (maxTide - minTide);
        float percentage;

        if (deltaTide <= 1) {
            percentage = 0.1f;
        } else {
            percentage = (float) (1 - (1 / Math.pow(deltaTide, 0.6)));
        }

        float deltaSection = (float) (lowerSection - upperSection) / 2;

        double bordersDifference = deltaSection - percentage * deltaSection;
        float newUpperSection = (float) (upperSection + bordersDifference);
        float newLowerSection = (float) (lowerSection - bordersDifference);

        return new float[]{newUpperSection, newLowerSection};
    }

    /**
     * Plots cloud cover hanging down from the top of the weather band. It is scaled from 0 to the
     * highest cloud value, so a full-cloud day is not needed to reach the deepest point.
     */
    private void drawClouds() {
        if (mMaxCloudsCondition == null) {
            mMaxCloudsCondition = Collections.max(mConditions,
                    new ForecastCondition.SortByClouds());
        }

        Paint rainColor = new Paint();
        rainColor.setStyle(Paint.Style.FILL_AND_STROKE);
        rainColor.setAntiAlias(true);
        rainColor.setDither(true);

        float[] section = getSection(sectionType.WEATHER);

        Path filledPath = new Path();

        // The fill's baseline is the band's top edge, and mUpperSectionClouds lies 40% of a band
        // height below it. With the weather band at 200 to 300, the path runs along y = 200, and
        // the highest cloud value reaches y = 240.
        mLowerSectionClouds = section[0];
        mUpperSectionClouds = section[1] - mSectionHeight * 0.6f;

        int cloudsColor1 = Color.parseColor("#bba4a4a4");
        int cloudsColor2 = Color.parseColor("#bb6d6d5d");

        int[] colors = new int[]{cloudsColor1, cloudsColor2};

        rainColor.setShader(new LinearGradient(
                0,
                mLowerSectionClouds,
                0,
                mUpperSectionClouds,
                colors, null,
                Shader.TileMode.CLAMP));

        double initPosition = mLowerSectionClouds;
        float initPoint = 0;

        filledPath.moveTo(initPoint, (float) initPosition);

        for (ForecastCondition condition : mConditions) {
            double position = WkUtilities.convertToAxisPointFromValue(condition.getClouds(),
                    mMaxCloudsCondition.getClouds(), 0, mUpperSectionClouds,
                    mLowerSectionClouds);

            filledPath.lineTo(initPoint, (float) position);

            initPoint += mStep;
        }

        double finalPosition = initPoint;
        filledPath.lineTo((float) finalPosition, (float) mLowerSectionClouds);
        filledPath.close();

        mCanvas.drawPath(filledPath, rainColor);
    }

    /**
     * Plots temperature as a filled area rising from the bottom of the weather band to 10% below
     * its top. It is scaled between the lowest and highest temperature in the forecast, so the
     * coldest sample sits on the baseline. Clouds and rain are drawn afterwards and cover it.
     */
    public void drawTemperature() {
        if (mMaxTemperatureCondition == null) {
            mMaxTemperatureCondition = Collections.max(mConditions,
                    new ForecastCondition.SortByTemperature());

            mMinTemperatureCondition = Collections.min(mConditions,
                    new ForecastCondition.SortByTemperature());
        }

        Paint rainColor = new Paint();
        rainColor.setStyle(Paint.Style.FILL_AND_STROKE);
        rainColor.setAntiAlias(true);
        rainColor.setDither(true);

        float[] section = getSection(sectionType.WEATHER);

        Path filledPath = new Path();

        mLowerSectionTemperature = section[1];
        mUpperSectionTemperature = section[0] + mSectionHeight * 0.1f;

        int temperatureColor1 = Color.parseColor("#ccf8f6d6");
        int temperatureColor2 = Color.parseColor("#ccefe213");

        int[] colors = new int[]{temperatureColor1, temperatureColor2};

        rainColor.setShader(new LinearGradient(
                0,
                mLowerSectionTemperature,
                0,
                mUpperSectionTemperature,
                colors, null,
                Shader.TileMode.CLAMP));

        double initPosition = mLowerSectionTemperature;
        float initPoint = 0;

        filledPath.moveTo(initPoint, (float) initPosition);

        for (ForecastCondition condition : mConditions) {
            double position = WkUtilities.convertToAxisPointFromValue(condition.getTemperature(),
                    mMaxTemperatureCondition.getTemperature(), mMinTemperatureCondition.getTemperature(), mUpperSectionTemperature,
                    mLowerSectionTemperature);

            filledPath.lineTo(initPoint, (float) position);

            initPoint += mStep;
        }

        double finalPosition = initPoint;
        filledPath.lineTo((float) finalPosition, (float) mLowerSectionTemperature);
        filledPath.close();

        mCanvas.drawPath(filledPath, rainColor);
    }

    public void drawRain() {
        if (mMaxRainCondition == null) {
            mMaxRainCondition = Collections.max(mConditions,
                    new ForecastCondition.SortByRain());

            mMinRainCondition = Collections.min(mConditions,
                    new ForecastCondition.SortByRain());
        }

        // The scale top is at least 2.0, so light rain stays low. A wettest value of 0.8 is still
        // plotted against 2.0, while a wettest value of 5 uses 5.
        mMaxRain = Math.max(mMaxRainCondition.getPrecipitation(), 2.0);
        mMinRain = Math.min(mMinRainCondition.getPrecipitation(), 0.1);

        Paint rainColor = new Paint();
        rainColor.setStyle(Paint.Style.FILL);
        rainColor.setDither(true);
        rainColor.setAntiAlias(true);

        float[] section = getSection(sectionType.WEATHER);

        Path filledPath = new Path();

        mLowerSectionRain = section[1];
        // Rain fills only the bottom 40% of the weather band: with the band at 200 to 300, the top
        // of the rain scale is y = 260. This mirrors the clouds, which take the top 40%.
        mUpperSectionRain = section[0] + mSectionHeight * 0.6f;

        int rainColor1 = Color.parseColor("#994fbcfd");
        int rainColor2 = Color.parseColor("#99007fff");

        int[] colors = new int[]{rainColor1, rainColor2};

        rainColor.setShader(new LinearGradient(
                0,
                mLowerSectionRain,
                0,
                mUpperSectionRain,
                colors, null,
                Shader.TileMode.CLAMP));

        double initPosition = mLowerSectionRain;
        float initPoint = 0;

        filledPath.moveTo(initPoint, (float) initPosition);

        for (ForecastCondition condition : mConditions) {
            double position = WkUtilities.convertToAxisPointFromValue(condition.getPrecipitation(),
                    mMaxRain, 0.1, mUpperSectionRain, mLowerSectionRain);
            filledPath.lineTo(initPoint, (float) position);

            initPoint += mStep;
        }

        double finalPosition = initPoint;
        filledPath.lineTo((float) finalPosition, (float) mLowerSectionRain);
        filledPath.close();

        mCanvas.drawPath(filledPath, rainColor);
    }

    /**
     * The host calls this when the chart is no longer shown. The bitmap must not be drawn after
     * this.
     */
    public void onDestroy() {
        if (mBitmap != null) {
            mBitmap.recycle();
        }
    }

    /**
     * Any exception during drawing is discarded. The container was hidden at the start of
     * draw(boolean), so a failed draw leaves it hidden.
     */
    public void draw() {
        try {
            draw(true);
        } catch (Exception ignored) {

        }
    }

    /**
     * Rebuilds the whole chart. The holder must already be laid out, because its size decides the
     * bitmap size. Painting happens on the calling thread, and the new bitmap is handed to the
     * ImageView on the UI thread.
     */
    public void draw(final boolean animate) {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mContainer.setVisibility(View.INVISIBLE);
            }
        });

        int width = mHolder.getWidth();
        int height = mHolder.getHeight();

        // Always use the landscape dimensions
        if (height > width) {
            int temp = width;
            width = height;
            height = temp;
        }

        // At 2x zoom that 1280 becomes 2560, unless the texture limit is lower.
        mBitmap = Bitmap.createBitmap(
                Math.min(width * mMultiplier, mMaxTextureSize), height, Bitmap.Config.ARGB_8888);

        mCanvas = new Canvas(mBitmap);

        Paint background = new Paint();
        background.setStyle(Paint.Style.FILL);
        background.setColor(ContextCompat.getColor(mContext, R.color.day));
        mCanvas.drawRect(0, 0, mCanvas.getWidth(), mCanvas.getHeight(), background);

        this.mAvailableHeight = mCanvas.getHeight() - mContext.getResources()
                .getDimension(R.dimen.days_footer);

        // With a 2560 px bitmap and 160 samples, each sample is 16 px wide.
        this.mStep = (double) mCanvas.getWidth() / mConditions.size();

        // Day and night bands go first because they fill the whole height. drawSections must come
        // before every plot because it sets mSectionHeight.
        drawDaysAndNights();
        drawFooter();
        drawSections();

        drawWind();

        // Only the first sample decides whether waves and tide are drawn. PointerView.onDraw
        // applies the same test.
        if (mConditions.get(0).hasWaves()) {
            drawWaves();
        }

        if (mConditions.get(0).hasTide()) {
            drawTide();
        }

        drawTemperature();
        drawClouds();
        drawRain();

        // Built only after painting, because its constructor reads mCanvas and mContainer and adds
        // its labels to the container.
        mPointer = new PointerView(mContext);

        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "PASO");
                mView.setImageBitmap(mBitmap);

                // The pointer's bitmap x depends on the scroll offset, so each scroll redraws it
                // and updates the readout.
                mHolder.setScrollViewListener(new ScrollViewListener() {
                    @Override
                    public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldX, int oldY) {
                        mPointer.invalidate();
                    }
                });

                mContainer.setVisibility(View.VISIBLE);

                // When not animating, the caller (reDraw) adds and places the pointer itself.
                if (animate) {
                    Animation fadeInAnim = AnimationUtils.loadAnimation(mContext, R.anim.fade_in_anim);

                    mContainer.addView(mPointer);
                    mPointer.setPointerInDate(mInitPointerDate);
                    mPointer.startAnimation(fadeInAnim);

                    // Grows the container horizontally from nothing to full width over 300 ms,
                    // alongside the pointer's fade-in.
                    ObjectAnimator animator = ObjectAnimator.ofFloat(mContainer, "ScaleX", 0.f, 1.f);
                    animator.setDuration(300);
                    animator.start();
                }
            }
        });
    }

    /**
     * Rebuilds the bitmap after a zoom change and puts the pointer back at the same date. It runs
     * from a click handler on the UI thread, where runOnUiThread runs its block at once, so these
     * steps happen in written order.
     */
    private void reDraw() {
        mBitmap.recycle();
        // If the pointer has not resolved a sample yet, this falls back to the current time.
        final DateTime inBetweenDate = mPointer.getPointerDate();

        // The new PointerView adds its own eight labels, so the old ones must be removed here or
        // they would stay on screen.
        mContainer.removeView(mPointer.mWindPointerLabel);
        mContainer.removeView(mPointer.mGustPointerLabel);
        mContainer.removeView(mPointer.mWavePointerLabel);
        mContainer.removeView(mPointer.mWavePeriodPointerLabel);
        mContainer.removeView(mPointer.mTidePointerLabel);
        mContainer.removeView(mPointer.mTemperaturePointerLabel);
        mContainer.removeView(mPointer.mCloudsPointerLabel);
        mContainer.removeView(mPointer.mRainPointerLabel);

        mContainer.removeView(mPointer);

        try {
            draw(false);
        } catch (Exception ignored) {

        }

        // Restart the pointer in the saved date
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mPointer.setPointerInDate(inBetweenDate);
                mContainer.addView(mPointer);
            }
        });
    }

    /**
     * A vertical strip the user drags across the chart. Each redraw finds the sample under the
     * strip's center line, draws a ball on each plotted curve, places the labels beside the balls,
     * and updates the info panel and the date text.
     */
    private class PointerView extends View {
        private static final String TAG = "PointerView";
        /**
         * A narrow visible bar centered inside the wider touch strip.
         */
        private final Rect mVisiblePointer;

        private Paint mBackgroundPaint;
        private Paint mStrokeBackgroundPaint;
        private Paint mBallBackgroundPaint;
        private Paint mBallStrokePaint;

        /**
         * mRelativePosition is the strip's left margin in container coordinates. mAbsolutePosition
         * adds the scroll offset and half the strip width to give the bitmap x of its center line.
         */
        private int mRelativePosition;
        private int mAbsolutePosition;
        private boolean mFirstDraw = true;

        private ChartLabelView mWindPointerLabel;
        private ChartLabelView mGustPointerLabel;
        private ChartLabelView mWavePointerLabel;
        private ChartLabelView mWavePeriodPointerLabel;
        private ChartLabelView mTidePointerLabel;
        private ChartLabelView mTemperaturePointerLabel;
        private ChartLabelView mCloudsPointerLabel;
        private ChartLabelView mRainPointerLabel;

        /**
         * Distance between the finger and the strip's left margin at touch-down, so that dragging
         * keeps the strip from jumping under the finger.
         */
        private int _xDelta;
        private ForecastCondition mCondition;

        private final DateTimeFormatter mDateFormat;

        public PointerView(Context context) {
            super(context);

            float width = mContext.getResources().getDimension(R.dimen.pointer_total_width);
            // The strip covers the plot bands but stops above the footer.
            int pointerHeight = (int) (mCanvas.getHeight() -
                    mContext.getResources().getDimension(R.dimen.days_footer));

            final int canvasWidth = (int) mContext.getResources().getDimension(R.dimen.pointer_total_width);

            final RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(
                    canvasWidth,
                    pointerHeight);

            mDateFormat = DateTimeFormat.forPattern("EEEE, dd/MM HH:mm").withLocale(
                    mContext.getResources().getConfiguration().locale);

            mWindPointerLabel = new ChartLabelView(context);
            mWindPointerLabel.setText(context.getResources().getString(R.string.Wind));
            // setRight only takes effect while the label type is OTHER, the constructor default.
            // It must therefore be called before setLabelType for labels that change type.
            mWindPointerLabel.setRight(false);
            mWindPointerLabel.setLabelType(LabelType.OTHER);
            mWindPointerLabel.setTextColor(
                    ContextCompat.getColor(mContext, R.color.google_white));
            mWindPointerLabel.setVisibility(View.INVISIBLE);

            mGustPointerLabel = new ChartLabelView(context);
            mGustPointerLabel.setText(context.getResources().getString(R.string.Gust));
            mGustPointerLabel.setRight(true);
            mGustPointerLabel.setLabelType(LabelType.OTHER);
            mGustPointerLabel.setTextColor(
                    ContextCompat.getColor(mContext, R.color.google_white));
            mGustPointerLabel.setVisibility(View.INVISIBLE);

            mWavePointerLabel = new ChartLabelView(context);
            mWavePointerLabel.setText(context.getResources().getString(R.string.Waves));
            mWavePointerLabel.setRight(false);
            mWavePointerLabel.setLabelType(LabelType.OTHER);
            mWavePointerLabel.setTextColor(ContextCompat.getColor(mContext, R.color.google_white));
            mWavePointerLabel.setVisibility(View.INVISIBLE);

            mWavePeriodPointerLabel = new ChartLabelView(context);
            mWavePeriodPointerLabel.setText(context.getResources().getString(R.string.Period));
            mWavePeriodPointerLabel.setRight(true);
            mWavePeriodPointerLabel.setLabelType(LabelType.OTHER);
            mWavePeriodPointerLabel.setTextColor(
                    ContextCompat.getColor(mContext, R.color.google_white));
            mWavePeriodPointerLabel.setVisibility(View.INVISIBLE);

            mCloudsPointerLabel = new ChartLabelView(context);
            mCloudsPointerLabel.setText(context.getResources().getString(R.string.Clouds));
            mCloudsPointerLabel.setRight(false);
            mCloudsPointerLabel.setLabelType(LabelType.OTHER);
            mCloudsPointerLabel.setTextColor(
                    ContextCompat.getColor(mContext, R.color.google_white));
            mCloudsPointerLabel.setVisibility(View.INVISIBLE);

            mTemperaturePointerLabel = new ChartLabelView(context);
            mTemperaturePointerLabel.setText(context.getResources().getString(R.string.Temperature));
            mTemperaturePointerLabel.setRight(true);
            mTemperaturePointerLabel.setLabelType(LabelType.OTHER);
            mTemperaturePointerLabel.setTextColor(
                    ContextCompat.getColor(mContext, R.color.google_white));
            mTemperaturePointerLabel.setVisibility(View.INVISIBLE);

            mRainPointerLabel = new ChartLabelView(context);
            // The first sample's text is measured with unspecified size limits, and the label
            // width is fixed at 1.2 times that measurement, because setWidth is overridden. Later
            // texts reuse this width.
            mRainPointerLabel.setText(mContainer.getResources().getString(R.string.Rain) + ": " +
                    mConditions.get(0).getPrecipitationUserUnits() + mUnits.getRainUnitString());
            mRainPointerLabel.measure(0, 0);
            mRainPointerLabel.setWidth(mRainPointerLabel.getMeasuredWidth());
            // setLabelType adds alignment rules to the current layout params, so it must come
            // after setWidth, which replaces them.
            mRainPointerLabel.setLabelType(LabelType.RAIN);

            // Has no effect for a RAIN label, because setRight only acts on OTHER labels.
            mRainPointerLabel.setRight(false);
            mRainPointerLabel.setTextColor(ContextCompat.getColor(mContext, R.color.google_white));
            mRainPointerLabel.setVisibility(View.INVISIBLE);

            mTidePointerLabel = new ChartLabelView(mContext);
            mTidePointerLabel.setText(mContainer.getResources().getString(R.string.Tide) + ": " +
                    mConditions.get(0).getTideUserUnits(context) + mUnits.getWaveUnitString());
            mTidePointerLabel.measure(0, 0);
            mTidePointerLabel.setWidth(mTidePointerLabel.getMeasuredWidth());
            mTidePointerLabel.setLabelType(LabelType.TIDE);

            mTidePointerLabel.setRight(false);
            mTidePointerLabel.setTextColor(ContextCompat.getColor(mContext, R.color.google_white));
            mTidePointerLabel.setVisibility(View.INVISIBLE);

            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mContainer.addView(mWindPointerLabel);
                    mContainer.addView(mGustPointerLabel);
                    mContainer.addView(mWavePeriodPointerLabel);
                    mContainer.addView(mWavePointerLabel);
                    mContainer.addView(mTemperaturePointerLabel);
                    mContainer.addView(mCloudsPointerLabel);
                    mContainer.addView(mRainPointerLabel);
                    mContainer.addView(mTidePointerLabel);
                }
            });

            initPaints();

            // Centers the visible bar in the strip. A strip 60 wide with a bar 4 wide gives a bar
            // from 28 to 32.
            float leftPosition = width / 2 -
                    mContext.getResources().getDimension(R.dimen.pointer_visible_width) / 2;

            float rightPosition = width / 2 +
                    mContext.getResources().getDimension(R.dimen.pointer_visible_width) / 2;

            mVisiblePointer = new Rect(Math.round(leftPosition), 0, Math.round(rightPosition),
                    pointerHeight);

            // The strip stays at the top, and only its leftMargin moves it.
            lParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            this.setLayoutParams(lParams);

            setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    // Raw screen x is used so the delta stays valid while the view itself moves
                    // under the finger.
                    final int position = (int) event.getRawX();

                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                            RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams)
                                    view.getLayoutParams();
                            _xDelta = position - lParams.leftMargin;
                            break;
                        case MotionEvent.ACTION_MOVE:
                            lParams = (RelativeLayout.LayoutParams) view.getLayoutParams();

                            // Clamps the margin so the center line stays between 0 and the
                            // container width. With a 60 px strip and a 1080 px container, the
                            // margin ranges from -30 to 1050.
                            mRelativePosition = position - _xDelta;
                            mRelativePosition = mRelativePosition < -canvasWidth / 2 ?
                                    -canvasWidth / 2 : mRelativePosition;
                            mRelativePosition = mRelativePosition > mContainer.getWidth() -
                                    canvasWidth / 2 ? mContainer.getWidth() - canvasWidth / 2 :
                                    mRelativePosition;

                            lParams.leftMargin = mRelativePosition;

                            view.setLayoutParams(lParams);
                            break;
                    }

                    // Every event redraws, so the readout follows the drag. Returning true claims
                    // the gesture so that move events keep arriving.
                    view.invalidate();
                    return true;
                }
            });
        }

        /**
         * mCondition is null before the first onDraw and whenever the position resolves to no
         * sample. The current time is then used as a fallback.
         */
        public DateTime getPointerDate() {
            try {
                return mCondition.getDate();
            } catch (NullPointerException e) {
                return new DateTime();
            }
        }

        /**
         * Places the strip over a date, scrolling the holder when needed. With a 2560 px bitmap
         * and a 1080 px container, the last scrollable start (finalPoint) is 1480. A date at x =
         * 1000 scrolls by 460 and centers a 60 px strip at margin 510. A date at x = 300 needs no
         * scroll, and the margin is 270. A date at x = 2000 scrolls to the end, and the margin is
         * 2000 - 1480 - 30 = 490.
         */
        public void setPointerInDate(DateTime dateTime) {
            float position = dateToPixel(dateTime);
            // The chart image is hidden while the scroll and the strip move, and shown again 10 ms
            // later, so the jump is not seen.
            mView.setVisibility(View.INVISIBLE);
            float finalPoint = mCanvas.getWidth() - mContainer.getWidth();
            if (position > mContainer.getWidth() / 2 && position < finalPoint) {
                final float scroll = position - mContainer.getWidth() / 2;

                // Posted to the holder so the scroll runs on its thread after any pending layout.
                mHolder.post(new Runnable() {
                    @Override
                    public void run() {
                        mHolder.scrollTo(Math.round(scroll), 0);
                    }
                });

                mRelativePosition =
                        Math.round(mContainer.getWidth() / 2 -
                                getResources().getDimension(R.dimen.pointer_total_width) / 2);

            } else if (position <= mContainer.getWidth() / 2) {
                mRelativePosition =
                        Math.round(position - getResources().getDimension(R.dimen.pointer_total_width) / 2);

            } else {

                mHolder.post(new Runnable() {
                    @Override
                    public void run() {
                        mHolder.scrollTo(mCanvas.getWidth() - mHolder.getWidth(), 0);
                    }
                });

                mRelativePosition =
                        Math.round(position - finalPoint - getResources().getDimension(R.dimen.pointer_total_width) / 2);
            }

            mHolder.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mView.setVisibility(View.VISIBLE);
                }
            }, 10);

            final RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) this.getLayoutParams();

            lParams.leftMargin = mRelativePosition;

            this.setLayoutParams(lParams);

            invalidate();
        }

        private void initPaints() {
            mStrokeBackgroundPaint = new Paint();
            mStrokeBackgroundPaint.setStyle(Paint.Style.STROKE);
            mStrokeBackgroundPaint.setStrokeWidth(mContext.getResources().getDimension(R.dimen.stroke_background_width));
            mStrokeBackgroundPaint.setColor(ContextCompat.getColor(mContext, R.color.pointer_stroke));

            mBackgroundPaint = new Paint();
            mBackgroundPaint.setStyle(Paint.Style.FILL);
            mBackgroundPaint.setColor(ContextCompat.getColor(mContext, R.color.pointer_color));

            mBallBackgroundPaint = new Paint();
            mBallBackgroundPaint.setStyle(Paint.Style.FILL);
            mBallBackgroundPaint.setAntiAlias(true);
            mBallBackgroundPaint.setColor(ContextCompat.getColor(mContext, R.color.pointer_ball_background));

            mBallStrokePaint = new Paint();
            mBallStrokePaint.setStyle(Paint.Style.STROKE);
            mBallStrokePaint.setAntiAlias(true);
            mBallStrokePaint.setColor(ContextCompat.getColor(mContext, R.color.pointer_ball_stroke));
            mBallStrokePaint.setStrokeWidth(mContext.getResources().getDimension(R.dimen.ball_stroke));
        }

        /**
         * Only invalidates. The preference is already on, so the next onDraw makes the labels
         * visible through drawLabel.
         */
        public void showLabels() {
            mPointer.invalidate();
        }

        /**
         * Hides the floating labels directly, because drawLabel returns without touching OTHER
         * labels while the preference is off. Tide and rain labels are left visible.
         */
        public void hideLabels() {
            mPointer.invalidate();
            for (int i = 0; i < mContainer.getChildCount(); i++) {
                View view = mContainer.getChildAt(i);
                if (view instanceof ChartLabelView
                        && view.getVisibility() == View.VISIBLE) {
                    if (((ChartLabelView) view).getLabelType() == LabelType.OTHER) {
                        view.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }

        /**
         * Positions and shows or hides one label for the sample under the pointer. totalPosition
         * is the right edge of the visible bar in container coordinates. Tide and rain labels are
         * pinned to the bottom-right, so they hide once the bar plus the label width and margin
         * would reach them.
         */
        private void drawLabel(ChartLabelView label, Point point, ForecastCondition condition) {
            if (!AppPreferences.getInstance(mContext).showForecastChartLabels() &&
                    label.getLabelType() == LabelType.OTHER) {
                return;
            }

            float totalPosition = (float) mRelativePosition +
                    getResources().getDimension(R.dimen.pointer_total_width) / 2 +
                    getResources().getDimension(R.dimen.pointer_visible_width) / 2;

            switch (label.getLabelType()) {
                case TIDE:
                    // Rounds to two decimals: 1.236 becomes 1.24.
                    double tide = Math.round(condition.getTideUserUnits(mContext) * 100.0) / 100.0;
                    label.setVisibility(View.VISIBLE);
                    label.setText(mContainer.getResources().getString(R.string.Tide) + ": " +
                            tide + mUnits.getWaveUnitString());

                    if (totalPosition + label.getWidth() +
                            getResources().getDimension(R.dimen.label_margin) > mContainer.getWidth()) {
                        label.setVisibility(View.INVISIBLE);
                    }

                    break;
                case RAIN:
                    // Rain gets a label only for samples with some precipitation.
                    if (condition.getPrecipitation() > 0) {
                        label.setVisibility(View.VISIBLE);
                        double rain = condition.getPrecipitationUserUnits();
                        label.setText(mContainer.getResources().getString(R.string.Rain) + ": " +
                                rain + mUnits.getRainUnitString());
                    } else {
                        label.setVisibility(View.INVISIBLE);
                    }

                    if (totalPosition + label.getWidth() +
                            getResources().getDimension(R.dimen.label_margin) > mContainer.getWidth()) {
                        label.setVisibility(View.INVISIBLE);
                    }

                    break;
                case OTHER:
                    float y = point.y;

                    float space = getResources().getDimension(R.dimen.pointer_total_width) / 2 +
                            getResources().getDimension(R.dimen.pointer_visible_width) / 2 +
                            getResources().getDimension(R.dimen.label_margin);

                    if (label.isRightLabel()) {
                        // A right-side label starts one margin right of the visible bar and is
                        // hidden if it would run past the container's right edge.
                        float x = mRelativePosition + space;
                        if (x + label.getWidth() > mContainer.getWidth()) {
                            label.setVisibility(View.INVISIBLE);
                        } else {
                            label.setVisibility(View.VISIBLE);
                            label.setX(x);
                            label.setY(y - label.getHeight() / 2);
                        }
                    } else {
                        // This expands to the bar's left edge minus the margin minus the label
                        // width, placing a left-side label just left of the bar.
                        float x = mRelativePosition - (label.getWidth() -
                                getResources().getDimension(R.dimen.pointer_total_width) / 2 +
                                getResources().getDimension(R.dimen.pointer_visible_width) / 2 +
                                getResources().getDimension(R.dimen.label_margin));

                        // The test reduces to x < 0, so left-side labels that would start off the
                        // container's left edge are hidden.
                        if (x - label.getWidth() < -label.getWidth()) {
                            label.setVisibility(View.INVISIBLE);
                        } else {
                            label.setVisibility(View.VISIBLE);
                            label.setX(x);
                            // Centers the label on the ball's y. The pointer is top-aligned in the
                            // container, so its y and the container's y match.
                            label.setY(y - label.getHeight() / 2);
                        }
                    }
                    break;
            }
        }

        /**
         * Balls for wind average and gust use the same mapping and band limits as drawWind, so
         * they sit on the curves. drawBall centers every ball on the strip, whatever the point's x
         * is.
         */
        private void drawWindBalls(Canvas canvas, ForecastCondition condition) {
            int x;
            int y;

            y = (int) Math.round(WkUtilities.convertToAxisPointFromValue(
                    condition.getWindAverage(),
                    mMaxWind,
                    0,
                    mUpperSectionWind,
                    mLowerSectionWind));

            x = canvas.getWidth() / 2;
            Point windAveragePoint = new Point(x, y);
            drawBall(windAveragePoint, canvas);
            drawLabel(mWindPointerLabel, windAveragePoint, condition);

            y = (int) Math.round(WkUtilities.convertToAxisPointFromValue(
                    condition.getWindGust(),
                    mMaxWind,
                    0,
                    mUpperSectionWind,
                    mLowerSectionWind));

            x = canvas.getWidth() / 2;
            Point windGustPoint = new Point(x, y);
            drawBall(windGustPoint, canvas);
            drawLabel(mGustPointerLabel, windGustPoint, condition);
        }

        private void drawWaveBalls(Canvas canvas, ForecastCondition condition) {
            int x;
            int y;

            if (condition.hasWaves()) {
                // Wave labels are shown only when the label preference is on. drawLabel then
                // places them next to their balls.
                if (AppPreferences.getInstance(mContext).showForecastChartLabels()) {
                    mWavePeriodPointerLabel.setVisibility(View.VISIBLE);
                    mWavePointerLabel.setVisibility(View.VISIBLE);
                    mWavesInfoLayout.setVisibility(View.VISIBLE);
                }

                y = (int) Math.round(WkUtilities.convertToAxisPointFromValue(
                        condition.getWaveHeight(),
                        mMaxWaveAlert,
                        0,
                        mUpperSectionWave,
                        mLowerSectionWave));

                x = canvas.getWidth() / 2;

                Point waveHeightPoint = new Point(x, y);
                drawBall(waveHeightPoint, canvas);
                drawLabel(mWavePointerLabel, waveHeightPoint, condition);

                double waveLevel = condition.getWaveLevelForGraph();

                y = (int) Math.round(WkUtilities.convertToAxisPointFromValue(
                        waveLevel,
                        mMaxWaveAlert,
                        0,
                        mUpperSectionWave,
                        mLowerSectionWave));

                x = canvas.getWidth() / 2;

                Point wavePeriodPoint = new Point(x, y);
                drawBall(wavePeriodPoint, canvas);
                drawLabel(mWavePeriodPointerLabel, wavePeriodPoint, condition);
            } else {
                mWavePeriodPointerLabel.setVisibility(View.INVISIBLE);
                mWavePointerLabel.setVisibility(View.INVISIBLE);
                mWavesInfoLayout.setVisibility(View.INVISIBLE);
                x = canvas.getWidth() / 2;
                y = (int) mLowerSectionWave;

                Point waveHeightPoint = new Point(x, y);
                drawBall(waveHeightPoint, canvas);
            }
        }

        /**
         * Needs drawClouds to have cached the highest cloud value and set the cloud band limits.
         */
        private void drawCloudsBall(Canvas canvas, ForecastCondition condition) {
            int x = canvas.getWidth() / 2;
            int y;

            y = (int) Math.round(WkUtilities.convertToAxisPointFromValue(
                    condition.getClouds(),
                    mMaxCloudsCondition.getClouds(),
                    0,
                    mUpperSectionClouds,
                    mLowerSectionClouds));

            Point cloudsPoint = new Point(x, y);
            drawBall(cloudsPoint, canvas);
            drawLabel(mCloudsPointerLabel, cloudsPoint, condition);
        }

        private void drawTemperatureBall(Canvas canvas, ForecastCondition condition) {
            int x;
            int y;

            y = (int) Math.round(WkUtilities.convertToAxisPointFromValue(
                    condition.getTemperature(),
                    mMaxTemperatureCondition.getTemperature(),
                    mMinTemperatureCondition.getTemperature(),
                    mUpperSectionTemperature,
                    mLowerSectionTemperature));

            x = canvas.getWidth() / 2;
            Point windAveragePoint = new Point(x, y);
            drawBall(windAveragePoint, canvas);
            drawLabel(mTemperaturePointerLabel, windAveragePoint, condition);
        }

        private void drawRainBall(Canvas canvas, ForecastCondition condition) {
            int x;
            int y;

            WkUtilities.convertToAxisPointFromValue(condition.getPrecipitation(), mMaxRain,
                    mMinRain, mUpperSectionRain, mLowerSectionRain);

            // Uses the same fixed 0.1 lower bound as drawRain, so the ball lands on the rain
            // fill's edge.
            y = (int) Math.round(WkUtilities.convertToAxisPointFromValue(
                    condition.getPrecipitation(), mMaxRain, 0.1,
                    mUpperSectionRain, mLowerSectionRain));

            x = (int) (getResources().getDimension(R.dimen.pointer_total_width) / 2);
            Point rainPoint = new Point(x, y);
            drawBall(rainPoint, canvas);
            drawLabel(mRainPointerLabel, rainPoint, condition);
        }

        private void drawTideBall(Canvas canvas, ForecastCondition condition) {
            int x;
            int y;

            // The tide extremes are set only by drawTide, so when there is no tide this draws
            // nothing.
            if (mMaxTide == null || mMinTide == null) {
                return;
            }

            // Repeats drawTide's flattening with the same inputs, so the ball follows the dashed
            // line.
            float[] flatSection = flatCurve(mMaxTide.getTide(), mMinTide.getTide(),
                    mUpperSectionWave, mLowerSectionWave);

            y = (int) WkUtilities.convertToAxisPointFromValue(
                    condition.getTide(), mMaxTide.getTide(), mMinTide.getTide(),
                    flatSection[0], flatSection[1]);

            x = (int) (getResources().getDimension(R.dimen.pointer_total_width) / 2);
            Point tidePoint = new Point(x, y);
            drawBall(tidePoint, canvas);
            drawLabel(mTidePointerLabel, tidePoint, condition);
        }

        /**
         * A filled circle with a stroked ring on top, centered horizontally on the strip at the
         * point's y.
         */
        private void drawBall(Point point, Canvas canvas) {
            float ballX = getResources().getDimension(R.dimen.pointer_total_width) / 2;
            float ballY = point.y;

            canvas.drawCircle(ballX, ballY,
                    mContext.getResources().getDimension(R.dimen.ball_radius),
                    mBallBackgroundPaint);

            canvas.drawCircle(ballX, ballY,
                    mContext.getResources().getDimension(R.dimen.ball_radius),
                    mBallStrokePaint);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawRect(mVisiblePointer.left, mVisiblePointer.top, mVisiblePointer.right,
                    mVisiblePointer.bottom, mBackgroundPaint);

            float x = getResources().getDimension(R.dimen.pointer_total_width) / 2;

            canvas.drawLine(x, 0, x, canvas.getHeight(), mStrokeBackgroundPaint);

            // Converts the strip's center line to bitmap x. A margin of 510, a scroll of 460 and
            // half a strip width of 30 give 1000, which with mStep 16 resolves to sample 63.
            mAbsolutePosition = (int) (mRelativePosition + mHolder.getScrollX() +
                    getResources().getDimension(R.dimen.pointer_total_width) / 2);

            mCondition = getConditionForPosition(mAbsolutePosition);

            if (mCondition != null) {
                // Footer date
                mDateTextView.setText(
                        WkUtilities.capitalize(mCondition.getDate().toString(mDateFormat)));

                drawWindBalls(canvas, mCondition);

                // The same first-sample test as draw(), so wave and tide balls appear only when
                // their curves were drawn.
                if (mConditions.get(0).hasWaves()) {
                    drawWaveBalls(canvas, mCondition);
                }

                drawCloudsBall(canvas, mCondition);

                if (mConditions.get(0).hasTide()) {
                    drawTideBall(canvas, mCondition);
                }

                drawTemperatureBall(canvas, mCondition);
                drawRainBall(canvas, mCondition);
                updateInfoView(mCondition);

                // The info panel is first shown once the pointer has resolved a sample, so it
                // never appears empty.
                if (mFirstDraw) {
                    mPointerInfo.setVisibility(View.VISIBLE);
                    mFirstDraw = false;
                }
            }
        }
    }

    /**
     * TIDE and RAIN labels are pinned to the container's bottom-right. OTHER labels float beside
     * the pointer's balls and follow the show-labels preference.
     */
    public enum LabelType {
        TIDE,
        RAIN,
        OTHER
    }

    /**
     * A text label that paints its own rounded background before its text. Floating labels get a
     * small triangular notch on the side facing the pointer.
     */
    private class ChartLabelView extends AppCompatTextView {

        private LabelType mType;
        private boolean mRight;

        public ChartLabelView(Context context) {
            super(context);

            mType = LabelType.OTHER;

            setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT));

            setPadding(
                    (int) getResources().getDimension(R.dimen.label_inside_padding),
                    0,
                    (int) getResources().getDimension(R.dimen.label_inside_padding),
                    0);
        }

        public ChartLabelView(Context context, AttributeSet attrs) {
            super(context, attrs);

            mType = LabelType.OTHER;

            setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT));

            setPadding(
                    (int) getResources().getDimension(R.dimen.label_inside_padding),
                    0,
                    (int) getResources().getDimension(R.dimen.label_inside_padding),
                    0);
        }

        public ChartLabelView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);

            mType = LabelType.OTHER;

            setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT));

            setPadding(
                    (int) getResources().getDimension(R.dimen.label_inside_padding),
                    0,
                    (int) getResources().getDimension(R.dimen.label_inside_padding),
                    0);
        }

        /**
         * Sets the width to 1.2 times the given value, so a measured 100 becomes 120. It replaces
         * the layout params, which drops any alignment rules already set.
         */
        @Override
        public void setWidth(int width) {
            setLayoutParams(new RelativeLayout.LayoutParams((int) Math.round(width * 1.2), RelativeLayout.LayoutParams.WRAP_CONTENT));
            setPadding(
                    (int) getResources().getDimension(R.dimen.label_inside_padding),
                    0,
                    (int) getResources().getDimension(R.dimen.label_inside_padding),
                    0);
        }

        /**
         * RAIN labels sit just above the footer, at the right edge. TIDE labels sit one band
         * height higher. This reads mSectionHeight, so it is only valid after drawSections has
         * run.
         */
        public void setLabelType(LabelType type) {
            mType = type;
            if (mType == LabelType.RAIN) {
                final RelativeLayout.LayoutParams rainParams = (RelativeLayout.LayoutParams) this.getLayoutParams();
                rainParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                rainParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                rainParams.bottomMargin = Math.round(getResources().getDimension(R.dimen.days_footer) +
                        getResources().getDimension(R.dimen.static_label_margin));
                rainParams.rightMargin = Math.round(getResources().getDimension(R.dimen.static_label_margin));
                this.setLayoutParams(rainParams);
                setGravity(Gravity.CENTER);
            }

            if (mType == LabelType.TIDE) {
                final RelativeLayout.LayoutParams rainParams = (RelativeLayout.LayoutParams) this.getLayoutParams();
                rainParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                rainParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                rainParams.bottomMargin = Math.round(getResources().getDimension(R.dimen.days_footer) +
                        mSectionHeight + getResources().getDimension(R.dimen.static_label_margin));
                rainParams.rightMargin = Math.round(getResources().getDimension(R.dimen.static_label_margin));
                this.setLayoutParams(rainParams);
                setGravity(Gravity.CENTER);
            }
        }

        public LabelType getLabelType() {
            return mType;
        }

        /**
         * Sets which side the label sits on and pads that side by the notch width plus the inner
         * padding, so the text clears the notch. A notch of 8 and a padding of 6 give 14. It also
         * resets the layout params to wrap content.
         */
        public void setRight(boolean right) {
            if (mType == LabelType.OTHER) {
                this.mRight = right;
                int padding = Math.round(getResources().getDimension(R.dimen.label_dip_width)) +
                        (int) getResources().getDimension(R.dimen.label_inside_padding);
                setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT));
                if (right) {
                    setPadding(
                            padding, 0,
                            (int) getResources().getDimension(R.dimen.label_inside_padding),
                            0);
                } else {
                    setPadding(
                            (int) getResources().getDimension(R.dimen.label_inside_padding),
                            0,
                            padding,
                            0);
                }
            }
        }

        public boolean isRightLabel() {
            return this.mRight;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            Paint background = new Paint();
            background.setStyle(Paint.Style.FILL);
            background.setAntiAlias(true);
            background.setColor(ContextCompat.getColor(getContext(), R.color.label_background));
            Path path = new Path();

            // A right-side label leaves the notch width free on its left and points a triangle
            // left toward the pointer. A left-side label mirrors this.
            if (this.mType == LabelType.OTHER) {
                if (mRight) {
                    canvas.drawRoundRect(
                            new RectF(
                                    getResources().getDimension(R.dimen.label_dip_width),
                                    0,
                                    canvas.getWidth(),
                                    canvas.getHeight()),
                            getResources().getDimension(R.dimen.label_radius),
                            getResources().getDimension(R.dimen.label_radius),
                            background);

                    path.moveTo(0, canvas.getHeight() / 2);
                    path.lineTo(getResources().getDimension(R.dimen.label_dip_width),
                            canvas.getHeight() / 2 +
                                    getResources().getDimension(R.dimen.label_dip_height) / 2);

                    path.lineTo(getResources().getDimension(R.dimen.label_dip_width),
                            canvas.getHeight() / 2 +
                                    getResources().getDimension(R.dimen.label_dip_height) / 2 -
                                    getResources().getDimension(R.dimen.label_dip_height));

                    path.close();
                } else {
                    canvas.drawRoundRect(
                            new RectF(
                                    0,
                                    0,
                                    canvas.getWidth() - getResources().getDimension(R.dimen.label_dip_width),
                                    canvas.getHeight()),
                            getResources().getDimension(R.dimen.label_radius),
                            getResources().getDimension(R.dimen.label_radius),
                            background);

                    path.moveTo(canvas.getWidth(), canvas.getHeight() / 2);
                    path.lineTo(canvas.getWidth() - getResources().getDimension(R.dimen.label_dip_width),
                            canvas.getHeight() / 2 +
                                    getResources().getDimension(R.dimen.label_dip_height) / 2);

                    path.lineTo(canvas.getWidth() - getResources().getDimension(R.dimen.label_dip_width),
                            canvas.getHeight() / 2 +
                                    getResources().getDimension(R.dimen.label_dip_height) / 2 -
                                    getResources().getDimension(R.dimen.label_dip_height));

                    path.close();
                }
                canvas.drawPath(path, background);
            } else { // Tide and rain labels
                RectF rect = new RectF(
                        0,
                        0,
                        canvas.getWidth(),
                        canvas.getHeight());

                canvas.drawRoundRect(
                        rect,
                        getResources().getDimension(R.dimen.label_radius),
                        getResources().getDimension(R.dimen.label_radius),
                        background);
            }

            // The background is painted before the superclass draws the text, so the text stays on
            // top.
            super.onDraw(canvas);
        }
    }

    /**
     * Animates a view's layout width linearly from its width at construction to the target. Going
     * from 100 to 300, the width is 150 at interpolated time 0.25. The start width is captured
     * when the animation is built, so building it before layout starts from 0.
     */
    private class ResizeWidthAnimation extends Animation {
        private int mWidth;
        private int mStartWidth;
        private View mView;

        public ResizeWidthAnimation(View v, int width) {
            mView = v;
            mWidth = width;
            mStartWidth = v.getWidth();
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            int newWidth = mStartWidth + (int) ((mWidth - mStartWidth) * interpolatedTime);
            mView.getLayoutParams().width = newWidth;
            mView.requestLayout();
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
        }

        @Override
        public boolean willChangeBounds() {
            // Reports that the animation changes the view's bounds, because it resizes the view
            // through its layout params on every frame.
            return true;
        }
    }

}
