/*
 * Feeds a sticky-header list of the user's favourite spots, each row showing a spot name and a
 * favourite star. getView inflates a row once and keeps its SpotViewHolder in the view's tag, and
 * setUpViewHolder fills it each time the row is shown. A star tap flips the favourite list and the
 * star at once and then calls ForecastApi. On failure the list entry is put back and
 * notifyDataSetChanged redraws every row. Every row reports header id 0, so a single header sits
 * over the list.
 */
package com.prirevia.wisuki.community.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.prirevia.wisuki.R;
import com.prirevia.wisuki.adapter_items.SearchItem;
import com.prirevia.wisuki.adapter_items.SpotSearchItem;
import com.prirevia.wisuki.apis.ForecastApi;
import com.prirevia.wisuki.helpers.AppPreferences;
import com.prirevia.wisuki.helpers.Session;
import com.prirevia.wisuki.interfaces.OnNewApiRequest;
import com.prirevia.wisuki.objects.Spot;
import com.prirevia.wisuki.objects.User;
import com.prirevia.wisuki.parsers.SuccessParser;
import com.prirevia.wisuki.ui.FavoriteStarView;

import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class UserFavoriteSpotsAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    private ArrayList<SearchItem> mSpots;
    private Context mContext;


    /**
     * Serves only as a holder of bound views stored in each row's tag; this adapter never hands it
     * to a RecyclerView.
     */
    public static class SpotViewHolder extends RecyclerView.ViewHolder{

        @BindView(R.id.result) TextView spotNameTextView;
        @BindView(R.id.fansStarTV) FavoriteStarView favoriteStarView;
        View rootView;

        public SpotViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            ButterKnife.bind(this, itemView);
        }
    }

    public UserFavoriteSpotsAdapter(ArrayList<SearchItem> spots, Context context){
        mSpots = spots;
        mContext = context;
    }

    @Override
    public int getCount() {
        return mSpots.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        SpotViewHolder spotViewHolder;
        // A fresh row is inflated and its holder stored in the tag. A recycled row takes its
        // holder back from the tag, skipping the id lookups.
        if(view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.search_item, viewGroup, false);
            spotViewHolder = new SpotViewHolder(view);
            view.setTag(spotViewHolder);
        }else{
            spotViewHolder = (SpotViewHolder)view.getTag();
        }
        setUpViewHolder(spotViewHolder, i);
        return view;
    }

    private void setUpViewHolder(final SpotViewHolder spotViewHolder, int position){
        SearchItem searchItem = mSpots.get(position);
        // Only SpotSearchItem entries get a name, a star and a listener filled in.
        if(searchItem instanceof SpotSearchItem) {
            final SpotSearchItem spotSearchItem = (SpotSearchItem)searchItem;
            final String spotId = String.valueOf(spotSearchItem.getSpotId());
            // Favourites are read from preferences each time a row is bound. The click listener
            // keeps this list in step with each tap, so the add-or-remove choice follows the
            // current state.
            final ArrayList<String> favorites = AppPreferences.getInstance(mContext).getFavorites();
            // The listener is replaced on every bind, so it always closes over the item and
            // favourites list of this position.
            spotViewHolder.favoriteStarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Spot spot = new Spot();
                    spot.setSpotID(spotSearchItem.getSpotId());
                    Session session = Session.getInstance(mContext);
                    User user = session.getUser();
                    SuccessParser successParser = new SuccessParser(mContext);
                    // The star and the list change before the request returns; the failure
                    // callbacks undo the list change.
                    if(favorites.contains(spotId)){
                        spotViewHolder.favoriteStarView.setSelected(false);
                        favorites.remove(spotId);
                        ForecastApi.removeFromFavorites(mContext, user, spot, successParser, new OnNewApiRequest() {
                            @Override
                            public void onSuccess() {}

                            @Override
                            public void onFailure() {
                                favorites.add(spotId);
                                // The redraw rebinds every visible row, which reads favourites
                                // from preferences again, instead of touching this possibly reused
                                // holder.
                                notifyDataSetChanged();
                            }
                        });
                    }else{
                        spotViewHolder.favoriteStarView.setSelected(true);
                        favorites.add(spotId);
                        ForecastApi.addToFavorites(mContext, user, spot, successParser, new OnNewApiRequest() {
                            @Override
                            public void onSuccess() {

                            }

                            @Override
                            public void onFailure() {
                                favorites.remove(spotId);
                                notifyDataSetChanged();
                            }
                        });
                    }
                }
            });
            // The star is set in both cases because a reused row may show another spot's state.
            if(favorites.contains(spotId)){
                spotViewHolder.favoriteStarView.setDefaultSelected(true);
            }else{
                spotViewHolder.favoriteStarView.setDefaultSelected(false);
            }
            spotViewHolder.spotNameTextView.setText(spotSearchItem.getName());
        }
    }

    /**
     * One layout is inflated and reused as the header; nothing is written into it.
     */
    @Override
    public View getHeaderView(int i, View headerView, ViewGroup viewGroup) {
        View header = headerView;
        if(header == null) {
            header = LayoutInflater.from(mContext).inflate(R.layout.user_feed_section_header, viewGroup, false);
        }
        return header;
    }

    @Override
    public long getHeaderId(int i) {
        // The same id for every position puts all rows under one header.
        return 0;
    }

}
