/*
 * Lists spot search results so the user can pick a spot for a post. Each row shows the spot's
 * place name in bold, its fan count and a favourite star. A row tap hands the item to the
 * onSpotSelected callback. A star tap flips mFavorites and the star at once, then asks ForecastApi
 * to add or remove the favourite. On failure it puts the list back and resets the star only if the
 * holder still shows the same item. mFavorites is one list shared by every row and every pending
 * request.
 */
package com.prirevia.wisuki.community.adapters;

import android.content.Context;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.prirevia.wisuki.R;
import com.prirevia.wisuki.adapter_items.SearchItem;
import com.prirevia.wisuki.adapter_items.SpotSearchItem;
import com.prirevia.wisuki.apis.ForecastApi;
import com.prirevia.wisuki.community.util.ClickableStringBuilder;
import com.prirevia.wisuki.helpers.AppPreferences;
import com.prirevia.wisuki.helpers.Session;
import com.prirevia.wisuki.interfaces.OnNewApiRequest;
import com.prirevia.wisuki.objects.Spot;
import com.prirevia.wisuki.objects.User;
import com.prirevia.wisuki.parsers.SuccessParser;
import com.prirevia.wisuki.ui.FavoriteStarView;

import java.util.ArrayList;

public class SearchSpotForPostAdapter extends RecyclerView.Adapter<SearchSpotForPostAdapter.SpotViewHolder>{

    /**
     * Holds only the SpotSearchItem entries of the constructor's list, in their original order.
     */
    private ArrayList<SpotSearchItem> mResults;
    private onSpotSelected mOnSpotSelected;
    private final Context mContext;
    /**
     * Spot ids as strings, compared with String.valueOf of each item's id.
     */
    private final ArrayList<String> mFavorites;

    public interface onSpotSelected{
        void onSpotSelected(SpotSearchItem spot);
    }

    public static class SpotViewHolder extends RecyclerView.ViewHolder{

        @BindView(R.id.result) TextView spotNameTextView;
        @BindView(R.id.fansStarTV) FavoriteStarView favoriteStar;
        @BindView(R.id.fansTV) TextView fansTextView;
        View rootView;

        public SpotViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            ButterKnife.bind(this, itemView);
        }
    }

    /**
     * Other item types are dropped, so [spot A, other, spot B] becomes [A, B] and B is shown at
     * position 1.
     */
    public SearchSpotForPostAdapter(ArrayList<SearchItem> mSpots, onSpotSelected callback, Context mContext){
        mResults = new ArrayList<>();
        for(SearchItem item : mSpots){
            if(item instanceof SpotSearchItem) {
                mResults.add((SpotSearchItem) item);
            }
        }
        this.mOnSpotSelected = callback;
        this.mContext = mContext;
        // Favourites are read once, here. The star toggles below keep this list in step, so
        // whether a tap adds or removes follows it.
        mFavorites = AppPreferences.getInstance(mContext).getFavorites();
    }

    @Override
    public SpotViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_item, parent, false);
        return new SpotViewHolder(rootView);
    }

    @Override
    public void onBindViewHolder(final SpotViewHolder holder, final int position) {
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the position captured at bind time to pick the item passed to the callback.
                mOnSpotSelected.onSpotSelected(mResults.get(position));
            }
        });
        final SpotSearchItem item = mResults.get(position);
        String region = item.getRegion();
        String regionText;
        // A region that is null or the text "null" is left out, so "Name, Region, Country" becomes
        // "Name, Country".
        if(region != null && !region.equals("null")) {
            regionText = item.getName() + ", " + item.getRegion() + ", " + item.getCountry();
        }else{
            regionText = item.getName() + ", " + item.getCountry();
        }
        final String spotId = String.valueOf(item.getSpotId());
        // The star is set in both cases because the holder may still show a previous spot's state.
        if(mFavorites.contains(spotId)){
            holder.favoriteStar.setDefaultSelected(true);
        }else{
            holder.favoriteStar.setDefaultSelected(false);
        }
        holder.favoriteStar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The request only needs the spot id, so a bare Spot carries it.
                Spot spot = new Spot();
                spot.setSpotID(item.getSpotId());
                Session session = Session.getInstance(mContext);
                User user = session.getUser();
                SuccessParser successParser = new SuccessParser(mContext);
                // The list and the star change before the request returns; the failure callbacks
                // undo them.
                if(mFavorites.contains(spotId)){
                    holder.favoriteStar.setSelected(false);
                    mFavorites.remove(spotId);
                    ForecastApi.removeFromFavorites(mContext, user, spot, successParser, new OnNewApiRequest() {
                        @Override
                        public void onSuccess() {}

                        @Override
                        public void onFailure() {
                            // The guard avoids a duplicate id if a later tap has already added it
                            // again in the meantime.
                            if(!mFavorites.contains(spotId)) mFavorites.add(spotId);
                            // By the time the request fails, this holder may show another spot.
                            // The check keeps the rollback off that unrelated star.
                            if(isBoundTo(holder, item)) holder.favoriteStar.setDefaultSelected(true);
                        }
                    });
                }else{
                    holder.favoriteStar.setSelected(true);
                    mFavorites.add(spotId);
                    ForecastApi.addToFavorites(mContext, user, spot, successParser, new OnNewApiRequest() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onFailure() {
                            // Undoes the optimistic add. The list is restored even when the row
                            // has scrolled away.
                            mFavorites.remove(spotId);
                            if(isBoundTo(holder, item)) holder.favoriteStar.setDefaultSelected(false);
                        }
                    });
                }
            }
        });
        holder.favoriteStar.setVisibility(View.VISIBLE);
        SpannableString title = new SpannableString(regionText);
        CharSequence titleWithBoldText = new ClickableStringBuilder()
                .setText(title)
                .setBold(true)
                .setColor(ContextCompat.getColor(mContext, R.color.black))
                .setTag(item.getName(), null)
                .build();
        holder.fansTextView.setVisibility(View.VISIBLE);
        String plural = "";
        // Singular only at exactly one: 0 gives "0 fans", 1 gives "1 fan" and 2 gives "2 fans".
        if(item.getFans() != 1) plural = "fans";
        else plural = "fan";
        holder.spotNameTextView.setText(titleWithBoldText);
        holder.fansTextView.setText(String.valueOf(item.getFans()) + " " + plural);
    }

    @Override
    public int getItemCount() {
        return mResults.size();
    }

    /**
     * True only while the holder has an adapter position and the item there is the same object as
     * when the listener was set, not merely an equal one.
     */
    private boolean isBoundTo(SpotViewHolder holder, SpotSearchItem item){
        int pos = holder.getAdapterPosition();
        return pos != RecyclerView.NO_POSITION && mResults.get(pos) == item;
    }
}
