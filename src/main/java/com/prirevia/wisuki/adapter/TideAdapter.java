/*
 * Binds a spot's tide calendar to a list with month headers that stay pinned while scrolling, one
 * row per day. getView and getHeaderView recycle rows through holders kept in view tags. getView
 * hands the actual drawing to the static drawDay, which any caller can use with a TideViewHolder
 * prepared by init. drawDay fills up to four high-tide and four low-tide slots. It may swap the
 * two groups so the earlier tide of the day is drawn first, then corrects each slot's icon and
 * colour. Units come from app preferences, and the icon font is loaded from assets once per
 * adapter.
 */
package com.prirevia.wisuki.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.prirevia.wisuki.R;
import com.prirevia.wisuki.adapter_items.Tide;
import com.prirevia.wisuki.helpers.AppPreferences;
import com.prirevia.wisuki.objects.Spot;
import com.prirevia.wisuki.shared_prefereces.Units;
import com.prirevia.wisuki.singletons.WkUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class TideAdapter extends BaseAdapter implements StickyListHeadersAdapter {
    private Typeface mFont;
    private Context mContext;
    private final LayoutInflater mInflater;
    private Spot mSpot;
    /**
     * Read once in the constructor, so a change to unit preferences shows only in adapters created
     * after it.
     */
    private Units mUnits;


    public TideAdapter(Context context, Spot spot) {
        mContext = context;
        mSpot = spot;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mUnits = AppPreferences.getInstance(mContext).getUnits();
        // Icon font for the tide-direction glyphs, which drawDay applies to each slot's image
        // TextView.
        mFont = Typeface.createFromAsset(context.getAssets(), "fonts/fontello.ttf");
    }


    /**
     * Shows the formatted month of the day at this position. A recycled header keeps its holder in
     * the view tag, so the lookup is skipped.
     */
    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;

        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = mInflater.inflate(R.layout.tide_sticky_header, null);
            holder.monthTextView = (TextView) convertView.findViewById(R.id.monthTextView);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }

        holder.monthTextView.setText(mSpot.getTideCalendar().getDays().get(position).getFormattedMonth());
        return convertView;
    }

    /**
     * Days with the same month number share one header id, so the sticky-header list shows one
     * month header over each run of such rows.
     */
    @Override
    public long getHeaderId(int i) {
        return mSpot.getTideCalendar().getDays().get(i).getMonthNumber();
    }

    /**
     * One row per day in the spot's tide calendar. An empty calendar gives an empty list.
     */
    @Override
    public int getCount() {
        return mSpot.getTideCalendar().getDays().size();
    }

    @Override
    public Object getItem(int i) {
        return mSpot.getTideCalendar().getDays().get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    /**
     * Inflates the row and wires its holder only when there is no recycled view. Every other call
     * reuses the holder stored in the tag.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        TideViewHolder holder;

        if (convertView == null) {
            holder = new TideViewHolder();
            convertView = mInflater.inflate(R.layout.item_list_tide, parent, false);
            holder.init(convertView);
            convertView.setTag(holder);

        } else {
            // Reuse the recycled row's holder
            holder = (TideViewHolder) convertView.getTag();
        }

        // Every field drawDay touches is reset on each call, so nothing left over from a recycled
        // row's previous day stays visible.
        drawDay(holder, mSpot.getTideCalendar().getDays().get(position), mContext, mUnits, mFont);

        // Return the row view
        return convertView;
    }

    /**
     * Static and given all its inputs, so it can draw into a holder from outside this adapter too.
     * The local high and low lists may be swapped, and the icon colours follow the swap flag.
     */
    public static void drawDay(TideViewHolder holder, Tide day, Context context, Units units, Typeface font) {
        ArrayList<Tide.TideValues> highTideValueses = day.getHighTides();
        ArrayList<Tide.TideValues> lowTideValueses = day.getLowTides();

        // Both tide lists must be non-empty, or get(0) throws IndexOutOfBoundsException. Each time
        // must start with an integer hour before the first colon, or parseInt throws
        // NumberFormatException.
        String firstHighTideHour = highTideValueses.get(0).getTime();
        String firstLowTideHour = lowTideValueses.get(0).getTime();

        String[] firstHighTideHourArr = firstHighTideHour.split(":");
        String[] firstLowTideHourArr = firstLowTideHour.split(":");
        boolean invertLowTidesHighTides = false;
        // Only hours are compared. With the first high at "14:20" and the first low at "08:05", 8
        // < 14 sets the flag and the lists are swapped, so the low tides fill the first slot
        // group. With "08:40" against "08:10" the hours are equal and nothing is swapped.
        if (Integer.parseInt(firstLowTideHourArr[0]) < Integer.parseInt(firstHighTideHourArr[0])) {
            invertLowTidesHighTides = true;

            ArrayList<Tide.TideValues> lowTidesTemp = highTideValueses;
            highTideValueses = lowTideValueses;
            lowTideValueses = lowTidesTemp;
        }

        // Weekday name and two-digit day of month, capitalized by the shared utility.
        holder.dayTextView.setText(WkUtilities.capitalize(day.getDateTime().toString("EEEE dd")));

        // Both moon times must be non-empty to show them. INVISIBLE rather than GONE keeps their
        // space, so the row layout does not shift between days.
        if (day.getMoonSet().length() != 0 && day.getMoonRise().length() != 0) {
            holder.moonriseTextView.setVisibility(View.VISIBLE);
            holder.moonsetTextView.setVisibility(View.VISIBLE);
            holder.arrowMoonTextView.setVisibility(View.VISIBLE);
            holder.moonriseTextView.setText(day.getMoonRise());
            holder.moonsetTextView.setText(day.getMoonSet());
        } else {
            holder.moonriseTextView.setVisibility(View.INVISIBLE);
            holder.moonsetTextView.setVisibility(View.INVISIBLE);
            holder.arrowMoonTextView.setVisibility(View.INVISIBLE);
        }

        holder.sunriseTextView.setText(day.getSunrise());
        holder.sunsetTextView.setText(day.getSunset());
        // getMoonImg must parse as an integer. Values outside 0–30 fall back to the first moon
        // image.
        holder.moonImageView.setImageResource(getMoonImgRes(Integer.parseInt(day.getMoonImg())));


        // Exactly four slots exist. Tides past the fourth are not drawn, and slots with no tide
        // are hidden.
        for (int i = 0; i < 4; i++) {
            if (i < highTideValueses.size()) {
                holder.highTidesLayouts.get(i).setVisibility(View.VISIBLE);

                Tide.TideValues currentTide = highTideValueses.get(i);
                holder.highTideValues.get(i).coefficientTextView.setText(String.valueOf(currentTide.getCoefficient()));
                holder.highTideValues.get(i).coefficientTextView.setTextColor(getCoefColor(currentTide.getCoefficient()));
                holder.highTideValues.get(i).timeTextView.setText(currentTide.getTime());
                // Locale.US fixes the decimal point as a dot whatever the device locale. For
                // example, a converted value of 1.234 shows as "1.2" followed by the unit string.
                holder.highTideValues.get(i).tideValueTextView.setText((new StringBuilder()).append(String.format(Locale.US, "%.1f", units.getWaveValue(currentTide.getValue()))).append(units.getWaveUnitString()).toString());

                // The else branch resets the colour to black, which a recycled row needs if its
                // earlier day was drawn in the night colour.
                if (currentTide.isNighTide()) {
                    holder.highTideValues.get(i).timeTextView.setTextColor(ContextCompat.getColor(context, R.color.night));
                    holder.highTideValues.get(i).tideValueTextView.setTextColor(ContextCompat.getColor(context, R.color.night));
                } else {
                    holder.highTideValues.get(i).timeTextView.setTextColor(Color.BLACK);
                    holder.highTideValues.get(i).tideValueTextView.setTextColor(Color.BLACK);
                }

                // When the lists were swapped, these slots hold low tides, so they take the
                // low-tide icon and colour.
                if (invertLowTidesHighTides) {
                    holder.highTideValues.get(i).tideImageTextView.setText(context.getString(R.string.low_tide_icon));
                    holder.highTideValues.get(i).tideImageTextView.setTypeface(font);
                    holder.highTideValues.get(i).tideImageTextView.setTextColor(ContextCompat.getColor(context, R.color.low_tide_color));
                } else {
                    holder.highTideValues.get(i).tideImageTextView.setText(context.getString(R.string.high_tide_icon));
                    holder.highTideValues.get(i).tideImageTextView.setTypeface(font);
                    holder.highTideValues.get(i).tideImageTextView.setTextColor(ContextCompat.getColor(context, R.color.high_tide_color));
                }

            } else {
                // GONE removes unused slots from the layout entirely, unlike the moon views above.
                holder.highTidesLayouts.get(i).setVisibility(View.GONE);
            }
        }


        // Mirrors the first loop for the second slot group. The icons here are the reverse of the
        // first group's, following the same swap flag.
        for (int i = 0; i < 4; i++) {
            if (i < lowTideValueses.size()) {
                holder.lowTidesLayouts.get(i).setVisibility(View.VISIBLE);

                Tide.TideValues currentTide = lowTideValueses.get(i);
                holder.lowTideValues.get(i).coefficientTextView.setText(String.valueOf(currentTide.getCoefficient()));
                holder.lowTideValues.get(i).coefficientTextView.setTextColor(getCoefColor(currentTide.getCoefficient()));
                holder.lowTideValues.get(i).timeTextView.setText(currentTide.getTime());
                holder.lowTideValues.get(i).tideValueTextView.setText((new StringBuilder()).append(String.format(Locale.US, "%.1f", units.getWaveValue(currentTide.getValue()))).append(units.getWaveUnitString()).toString());

                if (currentTide.isNighTide()) {
                    holder.lowTideValues.get(i).timeTextView.setTextColor(ContextCompat.getColor(context, R.color.night));
                    holder.lowTideValues.get(i).tideValueTextView.setTextColor(ContextCompat.getColor(context, R.color.night));
                } else {
                    holder.lowTideValues.get(i).timeTextView.setTextColor(Color.BLACK);
                    holder.lowTideValues.get(i).tideValueTextView.setTextColor(Color.BLACK);
                }

                if (invertLowTidesHighTides) {
                    holder.lowTideValues.get(i).tideImageTextView.setText(context.getString(R.string.high_tide_icon));
                    holder.lowTideValues.get(i).tideImageTextView.setTypeface(font);
                    holder.lowTideValues.get(i).tideImageTextView.setTextColor(ContextCompat.getColor(context, R.color.high_tide_color));
                } else {
                    holder.lowTideValues.get(i).tideImageTextView.setText(context.getString(R.string.low_tide_icon));
                    holder.lowTideValues.get(i).tideImageTextView.setTypeface(font);
                    holder.lowTideValues.get(i).tideImageTextView.setTextColor(ContextCompat.getColor(context, R.color.low_tide_color));
                }

            } else {
                holder.lowTidesLayouts.get(i).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Four bands by coefficient: below 45, 45–69, 70–94, and 95 or more. For example, 80 falls
     * into the third band.
     */
    private static int getCoefColor(int coef){
        if (coef < 45){
            return Color.parseColor("#A4D0E3");
        }else if (coef < 70){
            return Color.parseColor("#7ECF03");
        }else if (coef < 95){
            return Color.parseColor("#904C0B");
        }else{
            return Color.parseColor("#BD242B");
        }
    }

    /**
     * Maps the phase index 0–30 to its drawable one to one.
     */
    private static int getMoonImgRes(int moonImg){
        switch (moonImg) {
            case 0:
                return R.drawable.moon_0;
            case 1:
                return R.drawable.moon_1;
            case 2:
                return R.drawable.moon_2;
            case 3:
                return R.drawable.moon_3;
            case 4:
                return R.drawable.moon_4;
            case 5:
                return R.drawable.moon_5;
            case 6:
                return R.drawable.moon_6;
            case 7:
                return R.drawable.moon_7;
            case 8:
                return R.drawable.moon_8;
            case 9:
                return R.drawable.moon_9;
            case 10:
                return R.drawable.moon_10;
            case 11:
                return R.drawable.moon_11;
            case 12:
                return R.drawable.moon_12;
            case 13:
                return R.drawable.moon_13;
            case 14:
                return R.drawable.moon_14;
            case 15:
                return R.drawable.moon_15;
            case 16:
                return R.drawable.moon_16;
            case 17:
                return R.drawable.moon_17;
            case 18:
                return R.drawable.moon_18;
            case 19:
                return R.drawable.moon_19;
            case 20:
                return R.drawable.moon_20;
            case 21:
                return R.drawable.moon_21;
            case 22:
                return R.drawable.moon_22;
            case 23:
                return R.drawable.moon_23;
            case 24:
                return R.drawable.moon_24;
            case 25:
                return R.drawable.moon_25;
            case 26:
                return R.drawable.moon_26;
            case 27:
                return R.drawable.moon_27;
            case 28:
                return R.drawable.moon_28;
            case 29:
                return R.drawable.moon_29;
            case 30:
                return R.drawable.moon_30;
        }
        // Any index outside 0–30, including negatives, shows the first image rather than failing.
        return R.drawable.moon_0;
    }

    //Holder for sticky header
    static class HeaderViewHolder {
        TextView monthTextView;
    }

    /**
     * Holds the row views for one day, with four high and four low slots. It must be passed to
     * init with an inflated item_list_tide view before drawDay can use it.
     */
    public static class TideViewHolder {
        TextView dayTextView;

        TextView moonriseTextView;
        TextView arrowMoonTextView;
        TextView moonsetTextView;
        TextView sunriseTextView;
        TextView sunsetTextView;
        ImageView moonImageView;

        TideValue ht0TideValue = new TideValue();
        TideValue lt0TideValue = new TideValue();
        TideValue ht1TideValue = new TideValue();
        TideValue lt1TideValue = new TideValue();
        TideValue ht2TideValue = new TideValue();
        TideValue lt2TideValue = new TideValue();
        TideValue ht3TideValue = new TideValue();
        TideValue lt3TideValue = new TideValue();

        /**
         * The lists hold the same TideValue objects as the fields above, so drawDay can address
         * slots by index.
         */
        ArrayList<TideValue> highTideValues = new ArrayList<>(Arrays.asList(ht0TideValue, ht1TideValue, ht2TideValue, ht3TideValue));
        ArrayList<TideValue> lowTideValues = new ArrayList<>(Arrays.asList(lt0TideValue, lt1TideValue, lt2TideValue, lt3TideValue));

        LinearLayout ht0LinearLayout;
        LinearLayout lt0LinearLayout;
        LinearLayout ht1LinearLayout;
        LinearLayout lt1LinearLayout;
        LinearLayout ht2LinearLayout;
        LinearLayout lt2LinearLayout;
        LinearLayout ht3LinearLayout;
        LinearLayout lt3LinearLayout;

        ArrayList<LinearLayout> highTidesLayouts = new ArrayList<>(Arrays.asList(ht0LinearLayout, ht1LinearLayout, ht2LinearLayout, ht3LinearLayout));
        ArrayList<LinearLayout> lowTidesLayouts = new ArrayList<>(Arrays.asList(lt0LinearLayout, lt1LinearLayout, lt2LinearLayout, lt3LinearLayout));

        public TideViewHolder() {

        }

        /**
         * Simple views are found by fixed ids. Slot views are found by names built at runtime, so
         * the layout needs ids ht0–ht3 and lt0–lt3, each with the suffixes Coef, Height, Hour, Img
         * and View.
         */
        public void init(View v) {
            this.dayTextView = (TextView) v.findViewById(R.id.day);
            this.moonriseTextView = (TextView) v.findViewById(R.id.moonrise);
            this.arrowMoonTextView = (TextView) v.findViewById(R.id.arrowMoonTextView);
            this.moonsetTextView = (TextView) v.findViewById(R.id.moonset);
            this.sunriseTextView = (TextView) v.findViewById(R.id.sunrise);
            this.sunsetTextView = (TextView) v.findViewById(R.id.sunset);
            this.moonImageView = (ImageView) v.findViewById(R.id.moonImg);

            String packageName = v.getContext().getPackageName();

            // For example, i = 2 resolves "ht2Coef", "ht2Height", "ht2Hour", "ht2Img" and
            // "ht2View". getIdentifier returns 0 for a name the app's resources do not define.
            for (int i = 0; i < 4; i++) {

                this.highTideValues.get(i).coefficientTextView = (TextView) v.findViewById(v.getResources().getIdentifier("ht" + i + "Coef", "id", packageName));
                this.highTideValues.get(i).tideValueTextView = (TextView) v.findViewById(v.getResources().getIdentifier("ht" + i + "Height", "id", packageName));
                this.highTideValues.get(i).timeTextView = (TextView) v.findViewById(v.getResources().getIdentifier("ht" + i + "Hour", "id", packageName));
                this.highTideValues.get(i).tideImageTextView = (TextView) v.findViewById(v.getResources().getIdentifier("ht" + i + "Img", "id", packageName));
                this.highTidesLayouts.set(i, (LinearLayout) v.findViewById(v.getResources().getIdentifier("ht" + i + "View", "id", packageName)));
            }

            for (int i = 0; i < 4; i++) {
                this.lowTideValues.get(i).coefficientTextView = (TextView) v.findViewById(v.getResources().getIdentifier("lt" + i + "Coef", "id", packageName));
                this.lowTideValues.get(i).tideValueTextView = (TextView) v.findViewById(v.getResources().getIdentifier("lt" + i + "Height", "id", packageName));
                this.lowTideValues.get(i).timeTextView = (TextView) v.findViewById(v.getResources().getIdentifier("lt" + i + "Hour", "id", packageName));
                this.lowTideValues.get(i).tideImageTextView = (TextView) v.findViewById(v.getResources().getIdentifier("lt" + i + "Img", "id", packageName));
                this.lowTidesLayouts.set(i, (LinearLayout) v.findViewById(v.getResources().getIdentifier("lt" + i + "View", "id", packageName)));
            }
        }
    }

    /**
     * The four text views of one tide slot: coefficient, height, time and direction icon.
     */
    static class TideValue {
        TextView coefficientTextView, tideValueTextView, timeTextView, tideImageTextView;
    }
}
