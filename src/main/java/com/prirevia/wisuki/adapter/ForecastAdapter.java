/*
 * Feeds a sticky-header ListView with forecast rows for a spot at one of three resolutions; the
 * ForecastAdapterType picks the plain, real or best conditions list of the spot's forecast. The
 * full list is kept in mItems and a filtered copy without night conditions in mItemsWithoutNight;
 * mSelectedItems points at one of them according to the moon switch preference, and every count,
 * row and header reads from it. A broadcast receiver registered in the constructor swaps that list
 * when the switch changes, so releaseReceiver has to be called when the adapter is discarded. Rows
 * with equal getDay() values share one header, and the row at the selected date is animated.
 */
package com.prirevia.wisuki.adapter;

import android.animation.AnimatorInflater;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.prirevia.wisuki.R;
import com.prirevia.wisuki.adapter_items.BestCondition;
import com.prirevia.wisuki.adapter_items.ForecastCondition;
import com.prirevia.wisuki.helpers.AppPreferences;
import com.prirevia.wisuki.helpers.Broadcaster;
import com.prirevia.wisuki.objects.Forecast;
import com.prirevia.wisuki.objects.Spot;
import com.prirevia.wisuki.singletons.WkUtilities;
import com.prirevia.wisuki.ui.ArrowView;
import com.prirevia.wisuki.ui.ForecastItemView;
import com.prirevia.wisuki.util.Compat;

import java.util.ArrayList;

import org.joda.time.DateTime;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class ForecastAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    public enum ForecastAdapterType {
        ONE_HOUR, THREE_HOURS, ONE_DAY;
    }

    private Context mContext;
    private ForecastAdapterType mType;

    /* Forecast items */
    private ArrayList<ForecastCondition> mItems;
    /**
     * The list actually displayed: either mItems itself or mItemsWithoutNight, never a third list
     * built from them.
     */
    private ArrayList<ForecastCondition> mSelectedItems;
    private ArrayList<ForecastCondition> mItemsWithoutNight;
    private Spot mSpot;
    private DateTime mSelectedDate;

    /**
     * Index of the selected condition in the full mItems list; mIndexOfSelectedDateDisplayed holds
     * its index in mSelectedItems, which differs when night rows are filtered out.
     */
    private int mIndexOfSelectedDate;
    private int mIndexOfSelectedDateDisplayed;
    /**
     * True until the first selected-row animation has been scheduled; only that first one is
     * delayed.
     */
    private boolean mFirstAnimation;

    private float mViewHeight;

    private final LayoutInflater mInflater;

    public ForecastAdapter(Context context, Spot spot, ForecastAdapterType type, DateTime selectedDate) {
        super();
        mContext = context;
        mType = type;
        mSelectedDate = selectedDate;
        mFirstAnimation = true;
        mItemsWithoutNight = new ArrayList<>();
        mSpot=spot;
        // The receiver field is initialized before this constructor body runs, so it is already
        // set when registered here.
        Broadcaster.registerForMoonSwitchUpdates(mContext, mMoonSwitchUpdatedReceiver);
        switch (mType) {
            case ONE_DAY:
                mItems = spot.getForecast().getBestConditions();
                break ;
            case THREE_HOURS:
                mItems = spot.getForecast().getRealConditions();
                break ;
            case ONE_HOUR:
                mItems = spot.getForecast().getPlainConditions();
                break ;
            default:
                mSelectedItems = spot.getForecast().getPlainConditions();
                break ;
        }
        // With a null or empty list, mSelectedItems falls back to the empty mItemsWithoutNight and
        // no selected index is searched, so the count is zero.
        if (mItems != null && mItems.size() > 0) {
            for (ForecastCondition item: mItems) {
                if (!item.isNightCondition())
                    mItemsWithoutNight.add(item);
            }
            if (!AppPreferences.getInstance(mContext).isMoonSwitchEnabled())
                mSelectedItems=mItemsWithoutNight;
            else
                mSelectedItems=mItems;
            findSelectedDate(selectedDate);
        } else {
            mSelectedItems = mItemsWithoutNight;
        }
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    private void findSelectedDate(DateTime selectedDate) {
        if (mItems==null)
            return;
        // The same date is looked up in both lists; if the condition found is not in a list,
        // indexOf gives -1 and no row matches the selection.
        ForecastCondition dItemSelected = Forecast.findForecastConditionAtDate(selectedDate, mSelectedItems);
        ForecastCondition dItemSelectedUnsorted = Forecast.findForecastConditionAtDate(selectedDate, mItems);
        mIndexOfSelectedDateDisplayed = mSelectedItems.indexOf(dItemSelected);
        mIndexOfSelectedDate = mItems.indexOf(dItemSelectedUnsorted);
    }

    /**
     * Switches the displayed items when the moon switch has changed.
     */
    public void actionsOnMoonSwitchUpdated() {
        // The displayed list is switched, the selection recomputed and the rows rebound 300 ms
        // after the switch changes, on the thread that received the broadcast.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (AppPreferences.getInstance(mContext).isMoonSwitchEnabled()) {
                    mSelectedItems=mItems;
                }
                else {
                    mSelectedItems=mItemsWithoutNight;
                }
                // The selection is recomputed because filtering shifts positions: if three night
                // rows sit before the selected row at index 5 in mItems, it moves to index 2 once
                // they are hidden.
                findSelectedDate(mSelectedDate);
                notifyDataSetChanged();
            }
        }, 300);

    }

    public int getIndexOfSelectedDate() {
        // Returns the position within the displayed list, not the full one.
        return mIndexOfSelectedDateDisplayed;
    }

    public void releaseReceiver() {
        // Undoes the registration made in the constructor.
        Broadcaster.unregisterReceiver(mContext, mMoonSwitchUpdatedReceiver);
    }

    /* Sticky Header for the Forecast item ListView */
    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        switch (mType) {
            case ONE_HOUR:
            case THREE_HOURS:
                HeaderViewHolder holder;

                if (convertView == null) {
                    holder = new HeaderViewHolder();
                    // Header views are inflated with no parent, and each keeps its holder in its
                    // tag so reused headers skip the findViewById lookups.
                    convertView = mInflater.inflate(R.layout.forecast_sticky_header, null);
                    holder.dateTextView = (TextView) convertView.findViewById(R.id.dateTextView);
                    holder.sunriseTextView = (TextView) convertView.findViewById(R.id.sunriseTextView);
                    holder.sunsetTextView = (TextView) convertView.findViewById(R.id.sunsetTextView);
                    convertView.setTag(holder);
                } else {
                    holder = (HeaderViewHolder) convertView.getTag();
                }

                ForecastCondition condition = mSelectedItems.get(position);

                String dateStr = WkUtilities.capitalize(condition.getFormattedDate(mContext));
                holder.dateTextView.setText(dateStr);
                holder.sunriseTextView.setText(condition.getSunrise());
                holder.sunsetTextView.setText(condition.getSunset());
                break;

            case ONE_DAY:
                Header24ViewHolder holder24;

                if (convertView == null) {
                    holder24 = new Header24ViewHolder();
                    convertView = mInflater.inflate(R.layout.list_section_forecast_24h, null);

                    holder24.dateTextView = (TextView) convertView.findViewById(R.id.dateTextView24h);
                    holder24.windHourTextView = (TextView) convertView.findViewById(R.id.windHour24);
                    holder24.waveHourTextView = (TextView) convertView.findViewById(R.id.waveHour24);
                    holder24.waveImageView = (ImageView) convertView.findViewById(R.id.waveImage24);
                    convertView.setTag(holder24);
                } else {
                    holder24 = (Header24ViewHolder) convertView.getTag();
                }

                // The cast holds only if the ONE_DAY list from getBestConditions contains
                // BestCondition objects.
                BestCondition condition24 = (BestCondition) mSelectedItems.get(position);

                String dateStr24h = WkUtilities.capitalize((condition24.getFormattedDate(mContext)));
                holder24.dateTextView.setText(dateStr24h);
                holder24.windHourTextView.setText(condition24.getWindHour());

                if (condition24.hasWaves()) {
                    holder24.waveHourTextView.setVisibility(View.VISIBLE);
                    holder24.waveImageView.setVisibility(View.VISIBLE);
                    holder24.waveHourTextView.setText(condition24.getWaveHour());
                } else {
                    // INVISIBLE rather than GONE keeps the header layout the same width whether or
                    // not the spot has waves.
                    holder24.waveHourTextView.setVisibility(View.INVISIBLE);
                    holder24.waveImageView.setVisibility(View.INVISIBLE);
                }
                break;
        }


        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        // Rows whose conditions return the same day value are grouped under one sticky header.
        return mSelectedItems.get(position).getDay();
    }

    private static void setWindTextView(Context context, TextView textView, ForecastCondition item) {
        // Strong wind is shown in bold; the average is rounded to a whole number, so 12.6 in the
        // user's units reads "13".
        if (item.hasStrongWind())
            textView.setTypeface(Typeface.DEFAULT_BOLD);
        else
            textView.setTypeface(Typeface.DEFAULT);

        textView.setText(Integer.toString((int) Math.round(item.getWindAverageUserUnits(context))));
    }

    private static void setWindGustTextView(Context context, TextView textView, ForecastCondition item) {
        if (item.hasStrongWind())
            textView.setTypeface(Typeface.DEFAULT_BOLD);
        else
            textView.setTypeface(Typeface.DEFAULT);

        textView.setText(Integer.toString((int) Math.round(item.getWindGustUserUnits(context))));
    }

    private static void setWavePeriodTextView(TextView textView, ForecastCondition item) {
        if (item.hasLongPeriod())
            textView.setTypeface(Typeface.DEFAULT_BOLD);
        else
            textView.setTypeface(Typeface.DEFAULT);

        // The wave period is rounded like the wind values, so 8.4 reads "8".
        textView.setText(Integer.toString((int) Math.round(item.getWavePeriod())));
    }

    private static void setWaveHeightTextView(Context context, TextView textView, ForecastCondition item) {
        if (item.hasBigWaves())
            textView.setTypeface(Typeface.DEFAULT_BOLD);
        else
            textView.setTypeface(Typeface.DEFAULT);

        // Unlike the other fields the wave height is not rounded: 1.5 in the user's units reads
        // "1.5".
        textView.setText(Double.toString(item.getWaveUserUnits(context)));
    }


    @Override
    public int getCount() {
        return mSelectedItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mSelectedItems.get(position);
    }


    @Override
    public long getItemId(int id) {
        return 0;
    }

    public ArrayList<ForecastCondition> getItems() {
        return mSelectedItems;
    }

    private void animateSelectedItem(int position, final View convertView) {
        // Day rows are never animated; for hourly rows only the selected displayed position is,
        // and only if its date equals that of the selected condition in the full list.
        if (mType != ForecastAdapterType.ONE_DAY) {
            if (position == mIndexOfSelectedDateDisplayed) {
                ForecastCondition forecastItem = mSelectedItems.get(position);
                if (forecastItem.getDate().equals(mItems.get(mIndexOfSelectedDate).getDate())) {
                    /* Animate the selected item */
                    ObjectAnimator objectAnimator = (ObjectAnimator) AnimatorInflater.loadAnimator(mContext, R.animator.animator);
                    objectAnimator.setTarget(convertView);
                    // ArgbEvaluator makes the animator interpolate between colours rather than
                    // plain numbers.
                    objectAnimator.setEvaluator(new ArgbEvaluator());
                    ((ForecastItemView)convertView).setObjectAnimator(objectAnimator);
                    Handler handler = new Handler();
                    // The first animation of the adapter starts 400 ms late; later ones, after
                    // scrolling or rebinding, start at once.
                    if (mFirstAnimation) {
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                ((ForecastItemView)convertView).startObjectAnimation();
                            }
                        }, 400);
                        mFirstAnimation = false;
                    }
                    else {
                        ((ForecastItemView)convertView).startObjectAnimation();
                    }
                }
            }
            else {
                ((ForecastItemView)convertView).cancelObjectAnimation();
                // Recycled views may have been the animated row, so every other row cancels its
                // animation and resets its background to white.
                convertView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.google_white));
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ForecastViewHolder holder;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_list_forecast, parent, false);
            holder = new ForecastViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ForecastViewHolder) convertView.getTag();
        }

        // The first non-zero view height is kept; while the measured height is 0, the next view is
        // measured again.
        if (mViewHeight == 0) {
            mViewHeight = convertView.getHeight();
        }

        final ForecastCondition item = mSelectedItems.get(position);

        // The selection animation is applied before the row content is drawn.
        animateSelectedItem(position, convertView);
        drawForecast(mContext, mType, item, holder);

        return convertView;
    }

    public static void drawForecast(Context context, ForecastCondition forecastItem, ForecastViewHolder holder) {
        // A null condition draws nothing; otherwise it is drawn as an hourly row, so the hour text
        // is shown.
        if(forecastItem != null)
            drawForecast(context, ForecastAdapterType.ONE_HOUR, forecastItem, holder);
    }

    private static void drawForecast(Context context, ForecastAdapterType type, ForecastCondition item, ForecastViewHolder holder) {
        /* Wind Text */
        setWindTextView(context, holder.windAverageText, item);
        setWindGustTextView(context, holder.windGustText, item);

        /* Wind Image */
        GradientDrawable windDrawable = (GradientDrawable) holder.windImage.getBackground();
        // The background must be a GradientDrawable; it is recoloured with the wind colour and set
        // again on the view.
        windDrawable.setColor(item.getWindColor());
        Compat.setBackground(holder.windImage, windDrawable);

        /* Wind Direction */
        holder.windDirectionImage.setRotation((int) item.getWindDir() + 90);

        /* Hour Text */
        if(type != ForecastAdapterType.ONE_DAY)
            holder.hourTextView.setText(item.getHour());
        else
            holder.hourTextView.setVisibility(View.INVISIBLE);

        // Night rows get grey normal text for the hour, day rows bold text in the normal colour.
        if (item.isNightCondition()) {
            holder.hourTextView.setTextColor(ContextCompat.getColor(context, R.color.google_text_disabled));
            holder.hourTextView.setTypeface(Typeface.DEFAULT);
        }
        else {
            holder.hourTextView.setTextColor(ContextCompat.getColor(context, R.color.text));
            holder.hourTextView.setTypeface(Typeface.DEFAULT_BOLD);
        }

        /* Wave Text */
        if (item.hasWaves()) {
            holder.waveHeightText.setVisibility(View.VISIBLE);
            holder.wavePeriodText.setVisibility(View.VISIBLE);

            holder.waveImage.setVisibility(View.VISIBLE);
            holder.waveDirectionImage.setVisibility(View.VISIBLE);

            setWaveHeightTextView(context, holder.waveHeightText, item);
            setWavePeriodTextView(holder.wavePeriodText, item);

            /* Wave Image */
            GradientDrawable waveDrawable = (GradientDrawable) holder.waveImage.getBackground();
            waveDrawable.setColor(item.getWaveColor());
            Compat.setBackground(holder.waveImage, waveDrawable);

            /* Wave Direction */
            holder.waveDirectionImage.setRotation((int) item.getWaveDir() + 90);
        } else {
            holder.waveImage.setVisibility(View.INVISIBLE);
            holder.waveHeightText.setVisibility(View.INVISIBLE);
            holder.wavePeriodText.setVisibility(View.INVISIBLE);
            holder.waveDirectionImage.setVisibility(View.INVISIBLE);
        }

        /* Weather Image */
        holder.weatherImage.setImageResource(item.getWeatherIcon());

        /* Temperature */
        holder.tempTextView.setText(String.valueOf(item.getTemperatureUserUnits(context)));

        /* Clouding */
        if (item.getClouds() > 3.5) {
            holder.cloudTextView.setVisibility(View.VISIBLE);
            holder.cloudTextView.setText(String.valueOf(Math.round(item.getClouds())));
        } else {
            holder.cloudTextView.setVisibility(View.INVISIBLE);
        }

        /* Rain */
        if (item.getPrecipitation() >= 0.3) {
            holder.rainTextView.setVisibility(View.VISIBLE);
            holder.rainTextView.setText(String.valueOf(item.getPrecipitationUserUnits()));
        } else {
            holder.rainTextView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Holds the row's views, looked up once per inflated row and stored in its tag, so reused rows
     * skip findViewById; the public static drawForecast accepts one built by other code too.
     */
    public static class ForecastViewHolder {
        TextView hourTextView;
        TextView windAverageText;
        TextView windGustText;
        TextView waveHeightText;
        TextView wavePeriodText;
        TextView tempTextView;
        TextView cloudTextView;
        TextView rainTextView;

        ImageView windImage;
        ImageView waveImage;

        ArrowView windDirectionImage;
        ArrowView waveDirectionImage;
        ImageView weatherImage;

        public ForecastViewHolder(View convertView) {
            hourTextView = (TextView) convertView.findViewById(R.id.forecastHourTextView);
            windAverageText = (TextView) convertView.findViewById(R.id.forecastWindAverageTextView);
            windGustText = (TextView) convertView.findViewById(R.id.forecastWindGustTextView);
            waveHeightText = (TextView) convertView.findViewById(R.id.forecastWaveHeigthTextView);
            wavePeriodText = (TextView) convertView.findViewById(R.id.forecastWavePeriodTextView);
            tempTextView = (TextView) convertView.findViewById(R.id.forecastTempTextView);
            cloudTextView = (TextView) convertView.findViewById(R.id.forecastCloudingTextView);
            rainTextView = (TextView) convertView.findViewById(R.id.forecastRainTextView);

            windImage = (ImageView) convertView.findViewById(R.id.forecastWindImage);
            waveImage = (ImageView) convertView.findViewById(R.id.forecastWaveImage);
            windDirectionImage = (ArrowView) convertView
                    .findViewById(R.id.forecastWindDirectionImage);
            waveDirectionImage = (ArrowView) convertView
                    .findViewById(R.id.forecastWaveDirectionImage);
            weatherImage = (ImageView) convertView.findViewById(R.id.forecastWeatherImage);
        }

    }

    /**
     * Views of an hourly header: date, sunrise and sunset.
     */
    static class HeaderViewHolder {
        TextView dateTextView;
        TextView sunriseTextView;
        TextView sunsetTextView;
    }

    /**
     * Views of a daily header: date plus the wind hour and the wave hour with its image.
     */
    static class Header24ViewHolder {
        TextView dateTextView;
        TextView windHourTextView;
        TextView waveHourTextView;
        ImageView waveImageView;
    }

    /**
     * Every moon switch broadcast triggers actionsOnMoonSwitchUpdated, which refreshes the list
     * after a short delay.
     */
    private BroadcastReceiver mMoonSwitchUpdatedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            actionsOnMoonSwitchUpdated();
        }
    };
}
