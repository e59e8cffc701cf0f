/*
 * Shows search results in a sticky-header ListView, mixing section headings, spot, region and
 * country results, a geocode row and a no-matches row. getView picks one of four layouts from the
 * item's class, builds a ButterKnife holder once per inflated view, and fills it for each item.
 * Spot rows carry a favorite star that flips at once on tap and calls ForecastApi to add or remove
 * the spot. On success the shared favorites list is updated; on failure a full redraw restores the
 * star from that list.
 */
package com.prirevia.wisuki.adapter;

import android.content.Context;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.prirevia.wisuki.R;
import com.prirevia.wisuki.adapter_items.CountrySearchItem;
import com.prirevia.wisuki.adapter_items.GeocodeSearchItem;
import com.prirevia.wisuki.adapter_items.NoResultSearchItem;
import com.prirevia.wisuki.adapter_items.RegionSearchItem;
import com.prirevia.wisuki.adapter_items.SearchItem;
import com.prirevia.wisuki.adapter_items.SectionSearchItem;
import com.prirevia.wisuki.adapter_items.SpotSearchItem;
import com.prirevia.wisuki.apis.ForecastApi;
import com.prirevia.wisuki.community.util.ClickableStringBuilder;
import com.prirevia.wisuki.community.util.Utils;
import com.prirevia.wisuki.helpers.AppPreferences;
import com.prirevia.wisuki.helpers.Session;
import com.prirevia.wisuki.interfaces.OnNewApiRequest;
import com.prirevia.wisuki.objects.Spot;
import com.prirevia.wisuki.objects.User;
import com.prirevia.wisuki.parsers.SuccessParser;
import com.prirevia.wisuki.ui.FavoriteStarView;

import java.util.ArrayList;
import java.util.Locale;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class SearchAdapter extends BaseAdapter implements StickyListHeadersAdapter {
    private Context mContext;
    private ArrayList<SearchItem> mItems;
    /**
     * Spot ids are stored as strings, read when the adapter is built and kept in step with the
     * star taps that succeed. Star state is drawn from this list.
     */
    private final ArrayList<String> mFavorites;

    public SearchAdapter(ArrayList<SearchItem> items, Context context) {
        mItems = items;
        mContext = context;
        mFavorites = AppPreferences.getInstance(mContext).getFavorites();
    }

    /**
     * All rows share header id 0 and an empty View, so the sticky header never shows content or
     * changes.
     */
    @Override
    public View getHeaderView(int i, View convertView, ViewGroup parent) {
        return new View(mContext);
    }

    @Override
    public long getHeaderId(int i) {
        return 0;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int i) {
        return mItems.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getItemViewType(int position) {
        // The enum ordinal is the view type id, so it stays within 0 to 3, which is the range
        // getViewTypeCount allows.
        return getViewType(position).ordinal();
    }

    /**
     * Spot, region and country results, and any other SearchItem subclass, fall through to
     * SEARCH_RESULT and share the search_item layout.
     */
    private ViewType getViewType(int position) {
        SearchItem sItem = mItems.get(position);
        if(sItem instanceof SectionSearchItem) {
            return ViewType.SECTION;
        } else if (sItem instanceof NoResultSearchItem) {
            return ViewType.NO_RESULTS;
        } else if(sItem instanceof GeocodeSearchItem) {
            return ViewType.GEOCODE;
        }
        return ViewType.SEARCH_RESULT;
    }

    @Override
    public int getViewTypeCount() {
        // Four types give the ListView four recycling pools. A convertView passed to getView
        // therefore always comes from the same type, so the holder in its tag matches.
        return ViewType.values().length;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;
        SearchItem searchItem = mItems.get(position);

        if(convertView == null) {
            // Inflation and holder creation happen only for a fresh view. Each holder constructor
            // binds its annotated fields through ButterKnife.
            convertView = getInflatedLayoutForType(getItemViewType(position), parent);

            ViewType viewTyp = getViewType(position);
            switch (viewTyp) {
                case SEARCH_RESULT:
                    viewHolder = new ItemViewHolder((convertView));
                    break;
                case SECTION:
                    viewHolder = new SectionViewHolder((convertView));
                    break;
                case GEOCODE:
                    viewHolder = new GeoCodeViewHolder((convertView));
                    break;
                case NO_RESULTS:
                    viewHolder = new NoResultsViewHolder(convertView);
                    break;
                default:
                    viewHolder = new NoResultsViewHolder((convertView));
                    break;
            }
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Each holder class is checked with instanceof, so only the block for the holder's own
        // class runs.
        if(viewHolder instanceof ItemViewHolder) {
            setUpResultsViewHolder((ItemViewHolder)viewHolder, searchItem);
        }

        // The extra item check guards the cast in case a section holder is ever paired with
        // another item type.
        if (viewHolder instanceof SectionViewHolder
                && searchItem instanceof SectionSearchItem) {
            ((SectionViewHolder)viewHolder).text.setText(((SectionSearchItem)searchItem).getSectionName());
        }

        if(viewHolder instanceof GeoCodeViewHolder) {
            setUpGeoViewHolder((GeoCodeViewHolder)viewHolder, searchItem);
        }

        if(viewHolder instanceof NoResultsViewHolder) {
            String noResultsString = mContext.getResources().getString(R.string.No_matches_found);
            ((NoResultsViewHolder) viewHolder).noMatches.setText(noResultsString);
        }

        return convertView;
    }

    private void setUpResultsViewHolder(ItemViewHolder viewHolder, SearchItem searchItem) {
        SpannableString spanString;
        spanString = new SpannableString("");

        if(searchItem instanceof SpotSearchItem) {
            // A Locale with an empty language and only a country code yields that country's name
            // in the app display locale. For example, code ES shown in English gives Spain.
            Locale display = new Locale("", ((SpotSearchItem)searchItem).getCountryCode());
            String displayCountry = display.getDisplayCountry(Utils.getAppDisplayLocale(mContext));
            final String finalName;
            // The region is left out when it is null or the literal text "null", so a spot reads
            // "Name, Region, Country" or just "Name, Country".
            if(((SpotSearchItem)searchItem).getRegion() != null
                    && !((SpotSearchItem)searchItem).getRegion().equals("null"))
                finalName = searchItem.getName() + ", " + ((SpotSearchItem)searchItem).getRegion() + ", " + displayCountry;
             else
                finalName = searchItem.getName() + ", " + displayCountry;
            final String spotId = String.valueOf(((SpotSearchItem)searchItem).getSpotId());

            // The star is set on every bind, because a recycled row may still carry the previous
            // spot's state.
            if(mFavorites.contains(spotId))
                viewHolder.favoriteStar.setDefaultSelected(true);

           else
                viewHolder.favoriteStar.setDefaultSelected(false);

            // A new listener replaces the old one on each bind, so a tap always acts on the spot
            // bound last.
            viewHolder.favoriteStar.setOnClickListener(v -> {
                Spot spot = new Spot();
                spot.setSpotID(((SpotSearchItem) searchItem).getSpotId());
                User user = Session.getInstance(mContext).getUser();
                SuccessParser successParser = new SuccessParser(mContext);

                // Membership in mFavorites at tap time decides between remove and add. The list
                // only changes in onSuccess, after the server answers.
                if(mFavorites.contains(spotId)) {
                    // The star changes before the request returns, so the tap shows at once, while
                    // the stored list waits for onSuccess.
                    viewHolder.favoriteStar.setSelected(false);
                    ForecastApi.removeFromFavorites(mContext, user, spot, successParser, new OnNewApiRequest() {
                        @Override
                        public void onSuccess() {
                            mFavorites.remove(spotId);
                        }

                        @Override
                        public void onFailure() {
                            // Redrawing rebinds every visible row from mFavorites, which was left
                            // unchanged, so the star goes back to its earlier state.
                            SearchAdapter.this.notifyDataSetChanged();
                        }
                    });
                } else {
                    viewHolder.favoriteStar.setSelected(true);
                    ForecastApi.addToFavorites(mContext, user, spot, successParser, new OnNewApiRequest() {
                        @Override
                        public void onSuccess() {
                            mFavorites.add(spotId);
                        }

                        @Override
                        public void onFailure() {
                            SearchAdapter.this.notifyDataSetChanged();
                        }
                    });
                }

            });
            viewHolder.favoriteStar.setVisibility(View.VISIBLE);

            SpannableString name = new SpannableString(finalName);
            // Spot lines are styled bold and black, while region and country lines stay plain
            // SpannableStrings.
            spanString = new ClickableStringBuilder()
                    .setText(name)
                    .setBold(true)
                    .setColor(ContextCompat.getColor(mContext, R.color.black))
                    .setTag(searchItem.getName(), null)
                    .build();
            viewHolder.fansTextView.setVisibility(View.VISIBLE);

            String nrOfFans;
            // Only a count of exactly 1 takes the singular: 1 gives "1 fan", 0 gives "0 fans" and
            // 12 gives "12 fans".
            if(((SpotSearchItem) searchItem).getFans() == 1) nrOfFans = "fan";
            else nrOfFans = "fans";
            viewHolder.fansTextView.setText(String.valueOf(((SpotSearchItem) searchItem).getFans()) + " " + nrOfFans);
        }

        if(searchItem instanceof RegionSearchItem) {
            Locale display = new Locale("", ((RegionSearchItem)searchItem).getCountryCode());
            String displayCountry = display.getDisplayCountry(Utils.getAppDisplayLocale(mContext));
            String finalName = searchItem.getName() + ", " + displayCountry;
            spanString = new SpannableString(finalName);
            // Region and country rows reuse the same holder type as spots, so a star and fan count
            // left visible by an earlier spot must be hidden here.
            viewHolder.favoriteStar.setVisibility(View.GONE);
            viewHolder.fansTextView.setVisibility(View.GONE);
        }

        if(searchItem instanceof CountrySearchItem) {
            String name = searchItem.getName();
            spanString = new SpannableString(name);
            viewHolder.favoriteStar.setVisibility(View.GONE);
            viewHolder.fansTextView.setVisibility(View.GONE);
        }

        // An item of none of the three result classes keeps the empty string set at the start.
        viewHolder.text.setText(spanString);
    }

    private void setUpGeoViewHolder(GeoCodeViewHolder holder, SearchItem item) {
        // While loading, only the spinner shows; afterwards the prompt text and image replace it.
        // The text is set in both cases, so it is ready when loading ends.
        if(((GeocodeSearchItem)item).isLoading()) {
            holder.spinner.setVisibility(View.VISIBLE);
            holder.searchFor.setVisibility(View.GONE);
            holder.image.setVisibility(View.GONE);
        } else {
            holder.spinner.setVisibility(View.GONE);
            holder.searchFor.setVisibility(View.VISIBLE);
            holder.image.setVisibility(View.VISIBLE);
        }

        // The query text fills the format placeholder of WKGE_SearchGeoCode.
        final String searchFor = String.format(mContext.getString(R.string.WKGE_SearchGeoCode), item.getName());
        holder.searchFor.setText(searchFor);
    }

    /**
     * Maps a view type back to its layout. The no-results layout is the fallback for an unknown
     * type.
     */
    private View getInflatedLayoutForType(int viewType, ViewGroup parent) {

        if(viewType == ViewType.GEOCODE.ordinal())
            return LayoutInflater.from(mContext).inflate(R.layout.geocode_search_item, parent, false);
        else if(viewType == ViewType.SEARCH_RESULT.ordinal())
            return LayoutInflater.from(mContext).inflate(R.layout.search_item, parent, false);
        else if(viewType == ViewType.SECTION.ordinal())
            return LayoutInflater.from(mContext).inflate(R.layout.section_search_item, parent, false);
        else if(viewType == ViewType.NO_RESULTS.ordinal())
            return LayoutInflater.from(mContext).inflate(R.layout.no_results_search_item, parent, false);
        else return LayoutInflater.from(mContext).inflate(R.layout.no_results_search_item, parent, false);
    }

    /**
     * Base holder whose constructor binds the annotated fields of whichever subclass is being
     * built, using that subclass's generated ViewBinding.
     */
    static class ViewHolder {
        public ViewHolder(View view){
            ButterKnife.bind(this, view);
        }
    }

    static class SectionViewHolder extends ViewHolder {
        @BindView(R.id.section_name) TextView text;
        public SectionViewHolder(View view){
            super(view);
        }
    }

    static class ItemViewHolder extends ViewHolder {
        @BindView(R.id.result) TextView text;
        @BindView(R.id.fansStarTV)
        FavoriteStarView favoriteStar;
        @BindView(R.id.fansTV)
        TextView fansTextView;
        public ItemViewHolder(View view){
            super(view);
        }
    }

    static class NoResultsViewHolder extends ViewHolder {
        @BindView(R.id.noMatchesTextView)
        TextView noMatches;
        public NoResultsViewHolder(View view) {
            super(view);
        }
    }

    static class GeoCodeViewHolder extends ViewHolder {
        @BindView(R.id.search_for) TextView searchFor;
        @BindView(R.id.geoCodeLoadingSpinner) ProgressBar spinner;
        @BindView(R.id.imageView) ImageView image;
        public GeoCodeViewHolder(View view){super(view);}

    }

    /**
     * Declaration order sets the ordinals used as view type ids. Reordering changes the ids, and
     * getViewTypeCount follows automatically.
     */
    private enum ViewType {
        SEARCH_RESULT,
        SECTION,
        GEOCODE,
        NO_RESULTS
    }

}
