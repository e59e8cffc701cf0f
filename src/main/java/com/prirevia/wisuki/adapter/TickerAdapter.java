/*
 * Supplies the rows of a list of surf spots: each row shows the spot name, a line of icon counts,
 * wind average and gust with colour-coded badges and rotated direction arrows, wave height and
 * period, and, when available, the distance to the spot, the wind type and the tide status. Units
 * come from AppPreferences and are cached in mUnits, which is re-read on every
 * notifyDataSetChanged. Favourites are cached in mFavoriteSpots and re-read only in the
 * constructor and setItems. getView reuses rows through a ViewHolder stored as the view's tag. It
 * calls initHolder on each bind so that visibility changes from an earlier spot do not carry over,
 * then shows or hides parts of the row from the spot's condition data.
 */
package com.prirevia.wisuki.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.prirevia.wisuki.R;
import com.prirevia.wisuki.fragments.ExploreFragment;
import com.prirevia.wisuki.helpers.AppPreferences;
import com.prirevia.wisuki.objects.Spot;
import com.prirevia.wisuki.shared_prefereces.Units;
import com.prirevia.wisuki.singletons.WkUtilities;
import com.prirevia.wisuki.util.Compat;
import com.prirevia.wisuki.views.ArrowView;

import java.util.ArrayList;
import java.util.Locale;

public class TickerAdapter extends BaseAdapter {

    /**
     * Gives the cached unit and favourite settings; the same instance is kept for the adapter's
     * lifetime.
     */
    protected AppPreferences mPreferences;
    protected Activity activity;
    protected ArrayList<Spot> items;
    protected boolean mVersionBelowICS;
    protected Typeface font;
    /**
     * Spot IDs as strings; getSpotIconsText matches them against String.valueOf(spot.getSpotID()).
     */
    private ArrayList<String> mFavoriteSpots;
    /**
     * Only checked for being an ExploreFragment, which suppresses the distance display.
     */
    private Fragment mFragment;
    private Units mUnits;

    public TickerAdapter(Activity activity, ArrayList<Spot> items, Typeface font, Fragment fragment) {
        this.activity = activity;
        this.items = items;
        this.font = font;
        mVersionBelowICS = false;

        mPreferences = AppPreferences.getInstance(activity);
        mUnits = mPreferences.getUnits();

        mFragment = fragment;
        mFavoriteSpots = mPreferences.getFavorites();
    }

    @Override
    public void notifyDataSetChanged() {
        // The units are re-read after the super call, so any refresh picks up a changed unit
        // preference without calling setItems.
        super.notifyDataSetChanged();
        mUnits = mPreferences.getUnits();
    }

    public void setItems(ArrayList<Spot> objectList) {
        // The list is stored by reference. Favourites are re-read first so the star highlighting
        // matches the new items before the rows are redrawn.
        items = objectList;
        mFavoriteSpots = mPreferences.getFavorites();
        notifyDataSetChanged();
    }

    public ArrayList<Spot> getItems() {
        return items;
    }

    /**
     * Restores the default state of every view whose visibility getView may change: the wave block
     * is shown, distance and tide are hidden. The wind type and direction labels are not reset
     * here because getView sets their visibility in both branches. Also forces the wind average
     * text to right gravity, which requires its parent to be a LinearLayout.
     */
    private void initHolder(ViewHolder holder)
    {
        holder.waveView.setVisibility(View.VISIBLE);
        holder.waveImage.setVisibility(View.VISIBLE);
        holder.waveDirectionImage.setVisibility(View.VISIBLE);
        holder.waveHeightText.setVisibility(View.VISIBLE);
        holder.wavePeriodText.setVisibility(View.VISIBLE);
        holder.waveHeightUnit.setVisibility(View.VISIBLE);
        holder.wavePeriodUnit.setVisibility(View.VISIBLE);
        holder.distanceToSpot.setVisibility(View.GONE);
        holder.distanceToSpotUnits.setVisibility(View.GONE);
        holder.tideStatus.setVisibility(View.GONE);
        holder.tideTitle.setVisibility(View.GONE);
        holder.icons.setVisibility(View.VISIBLE);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)holder.windAverageText.getLayoutParams();
        lp.gravity = (Gravity.RIGHT);
        holder.windAverageText.setLayoutParams(lp);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        Spot spot = items.get(position);
        return spot.getSpotID();
    }

    /**
     * Caches the findViewById lookups for one inflated row and travels with it as the view tag.
     */
    static class ViewHolder {
        TextView icons;
        TextView name;
        TextView windAverageUnits, windGustUnits, waveHeightUnit, wavePeriodUnit, distanceUnits, distanceToSpotUnits;
        TextView distanceText;
        TextView windAverageText, windGustText;
        TextView waveHeightText, wavePeriodText;
        TextView windDirText;
        TextView windTypeText, distanceToSpot;
        TextView tideStatus, tideTitle;
        ImageView windImage;
        ImageView waveImage;
        ArrowView windDirectionImage;
        ArrowView waveDirectionImage;
        LinearLayout waveView;
    }

    /**
     * Builds the icon line as star icon, space, fan count and three spaces. The webcam icon and
     * count follow only when webcams are enabled. The community icon and post count follow only
     * when posts > 0, preceded by three spaces only if the webcam part is present. Example: fans
     * 12, 2 webcams, 0 posts gives star " 12   " then the webcam icon " 2".
     */
    private SpannableString getSpotIconsText(int position) {
        Spot spot = items.get(position);

        String spotIcons = "";

        spotIcons += activity.getString(R.string.star_icon) + " ";
        spotIcons += spot.getFans();

        spotIcons += "   ";

        if (spot.isWebcamsEnabled()) {
            spotIcons += activity.getString(R.string.videocam_icon) + " ";
            spotIcons += spot.getNumberOfWebcams();
        }

        if (spot.getPosts() > 0) {
            if (spot.isWebcamsEnabled()) {
                spotIcons += "   ";
            }

            spotIcons += activity.getString(R.string.community_icon) + " ";
            spotIcons += spot.getPosts();
        }

        SpannableString spotIconsSpan = new SpannableString(spotIcons);
        // For a favourite, the first character is enlarged 1.15x and the colour span runs from 0
        // to 2 + the digit count of fans. With a one-character star icon and fans 12 this is 0 to
        // 4, covering the star, the space and "12".
        if (mFavoriteSpots.contains(String.valueOf(spot.getSpotID()))) {
            int fansLength = String.valueOf(spot.getFans()).length();
            RelativeSizeSpan relativeSizeSpan = new RelativeSizeSpan(1.15f);
            spotIconsSpan.setSpan(relativeSizeSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(ContextCompat.getColor(activity, R.color.favs_color));
            spotIconsSpan.setSpan(foregroundColorSpan, 0, 2+fansLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spotIconsSpan;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        float waveDirInD;
        View vi = convertView;
        // A row is inflated only when the list has none to recycle. attachToRoot is false because
        // the list attaches the returned view itself, while parent still supplies the layout
        // params.
        if (convertView == null) {
            LayoutInflater vi2 = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            vi = vi2.inflate(R.layout.ticker_item, parent, false);
            holder = new ViewHolder();

            holder.windAverageUnits = (TextView) vi.findViewById(R.id.windAverageUnits);
            holder.windGustUnits = (TextView) vi.findViewById(R.id.windGustUnits);
            holder.waveHeightUnit = (TextView) vi.findViewById(R.id.waveHeightUnits);
            holder.distanceUnits = (TextView) vi.findViewById(R.id.distanceToSpotUnits);
            holder.name = (TextView) vi.findViewById(R.id.spotName);
            holder.distanceText = (TextView) vi.findViewById(R.id.distanceToSpot);
            holder.windAverageText = (TextView) vi.findViewById(R.id.windAverage);
            holder.windGustText = (TextView) vi.findViewById(R.id.windGust);
            holder.waveHeightText = (TextView) vi.findViewById(R.id.waveHeight);
            holder.wavePeriodText = (TextView) vi.findViewById(R.id.wavePeriod);
            holder.wavePeriodUnit = (TextView) vi.findViewById(R.id.wavePeriodUnits);
            holder.windTypeText = (TextView) vi.findViewById(R.id.wind_type_text);
            holder.windDirText = (TextView) vi.findViewById(R.id.wind_dir_text);
            holder.tideStatus = (TextView) vi.findViewById(R.id.tide_status_text);
            holder.tideTitle = (TextView) vi.findViewById(R.id.tide_title_text);
            holder.windImage = (ImageView) vi.findViewById(R.id.windImage);
            holder.waveImage = (ImageView) vi.findViewById(R.id.waveImage);
            holder.windDirectionImage = (ArrowView) vi.findViewById(R.id.windDirectionImage);
            holder.waveDirectionImage = (ArrowView) vi.findViewById(R.id.waveDirectionImage);
            holder.waveView = (LinearLayout) vi.findViewById(R.id.waveView);
            holder.distanceToSpot = (TextView) vi.findViewById(R.id.distanceToSpot);
            holder.distanceToSpotUnits = (TextView) vi.findViewById(R.id.distanceToSpotUnits);
            holder.icons = (TextView) vi.findViewById(R.id.spotIcons);

            vi.setTag(holder);
        } else {
            holder = (ViewHolder) vi.getTag();
        }

        GradientDrawable waveDrawable;

        Spot spot = items.get(position);

        // A null spot or condition returns before initHolder, with the row hidden so a recycled
        // view shows nothing the previous row left in it.
        if (spot == null || spot.getCondition() == null) {
            vi.setVisibility(View.INVISIBLE);
            return vi;
        }
        vi.setVisibility(View.VISIBLE);
        initHolder(holder);

        double waveHeight, wavePeriod;
        double windDirection;
        float windDirPositionFloat;
        String textWindHeightReplaced;
        String textWavePeriodReplaced;
        String textWaveHeightReplaced;
        int colorWaveDrawable;
        String windType;

        int distanceInMeters = 0;
        // Distance is shown only when it is non-zero and the host is not an ExploreFragment.
        // Otherwise both distance views are hidden.
        if (spot.getDistance() != 0 && !(mFragment instanceof ExploreFragment)) {
            // The cast is applied after the multiplication, so the fraction is kept: 2.7
            // gives 2700 metres.
            distanceInMeters = (int)(spot.getDistance() * 1000);
            holder.distanceToSpot.setVisibility(View.VISIBLE);
            holder.distanceToSpotUnits.setVisibility(View.VISIBLE);
            // mUnits converts the metre value into the user's distance unit and supplies the
            // matching label.
            holder.distanceToSpot.setText(String.valueOf(mUnits.getDistanceValue(distanceInMeters)));
            holder.distanceToSpotUnits.setText(mUnits.getDistanceUnitString());
        } else {
            vi.findViewById(R.id.distanceToSpot).setVisibility(View.GONE);
            vi.findViewById(R.id.distanceToSpotUnits).setVisibility(View.GONE);
        }

        double windGust = spot.getCondition().getWindGust();
        double windAverage = spot.getCondition().getWindAverage();
        windDirection = spot.getCondition().getWindDir();
        windDirPositionFloat = (float) windDirection;
        waveHeight = spot.getCondition().getWaveHeight();
        wavePeriod = spot.getCondition().getWavePeriod();
        waveDirInD = (float) spot.getCondition().getWaveDir();
        windType = spot.getCondition().getWindType();
        int colorWindDrawable;

        // Alert colours are computed from the raw condition values, before the unit conversion a
        // few lines below overwrites windGust and windAverage.
        colorWindDrawable = WkUtilities.colorForAlertWithWindAverage(windAverage, windGust);
        colorWaveDrawable = WkUtilities.colorForAlertWithWaveHeight(waveHeight, wavePeriod);

        // Both badge backgrounds are cast to GradientDrawable, so the layout must give these
        // ImageViews shape backgrounds, or the cast throws ClassCastException.
        waveDrawable = (GradientDrawable) holder.windImage.getBackground();
        waveDrawable.setColor(colorWindDrawable);
        GradientDrawable waveDrawable2 = (GradientDrawable) holder.waveImage.getBackground();
        waveDrawable2.setColor(colorWaveDrawable);
        Compat.setBackground(holder.windImage, waveDrawable);
        Compat.setBackground(holder.waveImage, waveDrawable2);

        // Arrows are turned by the reported direction plus 90 degrees; a direction of 0 gives a
        // rotation of 90.
        holder.windDirectionImage.setRotation(windDirPositionFloat + 90.0f);
        holder.waveDirectionImage.setRotation(waveDirInD + 90.0f);

        String unitStr = mUnits.getWindUnitString();

        windGust = mUnits.getWindValue(windGust);
        windAverage = mUnits.getWindValue(windAverage);

        // Wave data is shown only when the period is at least 0.5 and the height is non-negative.
        // Otherwise the wave block becomes INVISIBLE, which keeps its space in the row.
        if (wavePeriod >= 0.5 && waveHeight >= 0) {
            String waveUnitStr = mUnits.getWaveUnitString();
            double h = mUnits.getWaveValue(waveHeight);
            // A converted height of 10 or more has no decimals (12.4 shows "12"). Smaller values
            // keep one decimal with a US decimal point (2.34 shows "2.3").
            if (h >= 10) {
                textWaveHeightReplaced = String.format("%.0f", h);
            } else {
                textWaveHeightReplaced = String.format(Locale.US,"%.1f", h);
            }

            // The period is rounded to the nearest whole number, half up: 7.5 shows "8".
            int wave_period_i = (int) Math.round(wavePeriod);
            textWavePeriodReplaced = Integer.toString(wave_period_i);
            holder.waveHeightText.setText(textWaveHeightReplaced);
            holder.wavePeriodText.setText(textWavePeriodReplaced);
            holder.waveHeightUnit.setText(waveUnitStr);
        }
        else {
            holder.waveView.setVisibility(View.INVISIBLE);
        }


        holder.windAverageUnits.setText(unitStr);
        holder.windGustUnits.setText(unitStr);

        holder.name.setText(spot.getSpotName());
        holder.icons.setText(getSpotIconsText(position));
        holder.icons.setTypeface(font);

        // The int cast truncates the converted wind values toward zero: 14.9 shows "14".
        textWindHeightReplaced = Integer.toString((int) windAverage);
        holder.windAverageText.setText(textWindHeightReplaced);
        textWindHeightReplaced = Integer.toString((int) windGust);
        holder.windGustText.setText(textWindHeightReplaced);

        // Tide status is handled only inside this branch. With no wind type, the tide views stay
        // hidden as initHolder left them.
        if (windType != null) {
            holder.windTypeText.setVisibility(View.VISIBLE);
            holder.windDirText.setVisibility(View.VISIBLE);

            if (spot.getCondition().hasTideStatus()) {
                // The title comes from the view's own text and is upper-cased before it is shown.
                String title = holder.tideTitle.getText().toString();
                String tideStatus = spot.getCondition().getTideStatus();

                // If the condition reports tide status but the status is null, the tide views keep
                // the hidden state set by initHolder.
                if (tideStatus != null) {
                    // Keep the wave block's space for the tide info, hiding only its wave contents
                    if (holder.waveView.getVisibility() == View.INVISIBLE) {
                        holder.waveView.setVisibility(View.VISIBLE);
                        holder.waveImage.setVisibility(View.INVISIBLE);
                        holder.waveDirectionImage.setVisibility(View.INVISIBLE);
                        holder.waveHeightText.setVisibility(View.INVISIBLE);
                        holder.wavePeriodText.setVisibility(View.INVISIBLE);
                        holder.waveHeightUnit.setVisibility(View.INVISIBLE);
                        holder.wavePeriodUnit.setVisibility(View.INVISIBLE);
                    }
                    holder.tideTitle.setText(title.toUpperCase());
                    holder.tideTitle.setVisibility(View.VISIBLE);
                    holder.tideStatus.setVisibility(View.VISIBLE);
                    holder.tideStatus.setText(tideStatus);
                }
            } else {
                holder.tideStatus.setVisibility(View.GONE);
                holder.tideTitle.setVisibility(View.GONE);
            }

            // Each wind type code is split into a type label taken from the part before the
            // underscore and a side taken from the suffix, with r giving RIGHT and l giving LEFT.
            if (windType.equals("S-Off_r")) {
                holder.windTypeText.setText("S-OFF");
                holder.windDirText.setText("RIGHT");
            }
            else if (windType.equals("S-Off_l")) {
                holder.windTypeText.setText("S-OFF");
                holder.windDirText.setText("LEFT");
            }
            else if (windType.equals("S-On_r")) {
                holder.windTypeText.setText("S-ON");
                holder.windDirText.setText("RIGHT");
            }
            else if (windType.equals("S-On_l")) {
                holder.windTypeText.setText("S-ON");
                holder.windDirText.setText("LEFT");
            }
            else if (windType.equals("On_r")) {
                holder.windTypeText.setText("ON");
                holder.windDirText.setText("RIGHT");
            }
            else if (windType.equals("On_l")) {
                holder.windTypeText.setText("ON");
                holder.windDirText.setText("LEFT");
            }
            else if (windType.equals("Off_r")) {
                holder.windTypeText.setText("OFF");
                holder.windDirText.setText("RIGHT");
            }
            else if (windType.equals("Off_l")) {
                holder.windTypeText.setText("OFF");
                holder.windDirText.setText("LEFT");
            }
            else if (windType.equals("Side_r")) {
                holder.windTypeText.setText("SIDE");
                holder.windDirText.setText("RIGHT");
            }
            else if (windType.equals("Side_l")) {
                holder.windTypeText.setText("SIDE");
                holder.windDirText.setText("LEFT");
            }

        }
        else {
            holder.windTypeText.setVisibility(View.GONE);
            holder.windDirText.setVisibility(View.GONE);
        }

        // The same view is returned whether it was inflated or recycled; only hidden rows return
        // early.
        return vi;
    }
}
