/*
 * Feeds a swipeable RecyclerView with two fixed default rows followed by one row per custom spot,
 * reading the spots from an ArrayList copy of the Realm results with a position offset of two.
 * Creating and binding views are handed to two delegates chosen by view type. The default rows'
 * edit button toggles edit mode, which is passed on to the custom-spot delegate; switching it off
 * writes the list's current order back to Realm and hands the list to ForecastApi. Removing a row
 * deletes the spot from Realm and from the copy, then notifies the shifted positions.
 */
package com.prirevia.wisuki.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.prirevia.wisuki.R;
import com.prirevia.wisuki.adapter_delegates.CustomSpotAdapterDelegate;
import com.prirevia.wisuki.adapter_delegates.DefaultCustomSpotAdapterDelegate;
import com.prirevia.wisuki.adapter_items.CustomSpot;
import com.prirevia.wisuki.apis.ForecastApi;
import com.prirevia.wisuki.singletons.RealmUtils;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

/**
 * Swipeable list of custom spots. The first two positions hold the default items,
 * which can't be swiped; the custom spots follow them.
 */
public class CustomSpotsAdapter extends RecyclerSwipeAdapter<RecyclerView.ViewHolder> {

    /**
     * View type ids returned by getItemViewType; they equal the 1 and 0 given to the two delegates
     * in the constructor, which onCreateViewHolder and onBindViewHolder compare against to pick a
     * delegate.
     */
    final int VIEW_TYP_DEFAULT = 0;
    final int VIEW_TYP_CUSTOM_SPOT = 1;

    CustomSpotAdapterDelegate customSpotDelegate;
    DefaultCustomSpotAdapterDelegate defaultCustomSpotDelegate;

    private EditClickListener mEditClickListener;
    /**
     * Copy of the Realm results; list index i is shown at adapter position i + 2.
     */
    private ArrayList<CustomSpot> mCustomSpots;
    private Context mContext;
    private boolean mEditModeOn;
    private RealmResults<CustomSpot> mCustomSpotsRealm;

    public CustomSpotsAdapter(Context context, RealmResults<CustomSpot> customSpots,
                              EditClickListener editClickListener) {
        customSpotDelegate = new CustomSpotAdapterDelegate(1,mItemManger,this);
        // A click on a default row's edit button flips edit mode before telling the outside
        // listener, so the listener already sees the new isEditModeOn() value.
        defaultCustomSpotDelegate = new DefaultCustomSpotAdapterDelegate(0,context, new DefaultCustomSpotAdapterDelegate.EditClickListener() {
            @Override
            public void onEditClick(View view) {
                setEditModeOn(!mEditModeOn);
                mEditClickListener.onEditClick(view);
            }
        });
        mEditClickListener = editClickListener;
        mCustomSpotsRealm=customSpots;
        toList(customSpots);
        mEditModeOn=false;
        mContext = context;
    }

    /**
     * Turns the parameter to a nice list for the adapter.
     * @param realmResults
     */
    private void toList(RealmResults<CustomSpot> realmResults) {
        // A fresh list replaces the old one on each call, so the copy always mirrors the results
        // passed in last.
        mCustomSpots=new ArrayList<>();
        for (CustomSpot customSpot : realmResults) {
            mCustomSpots.add(customSpot);
        }
    }

    /**
     * Deletes a spot and associated data in the database.
     * @param pos
     */
    public void removeItem(int pos) {
        // The spot is read by index before the list entry is removed, so both calls act on the
        // same spot; the Realm delete sits inside the transaction, which Realm requires for
        // writes.
        ForecastApi.removeCustomSpot(mContext,mCustomSpots.get(pos));
        Realm mRealm = RealmUtils.buildDatabase(mContext);
        mRealm.beginTransaction();
        RealmObject.deleteFromRealm(mCustomSpots.get(pos));
        mCustomSpots.remove(pos);
        mRealm.commitTransaction();
        mRealm.close();
        // Adapter positions run two ahead of list indexes: removing index 0 removes row 2, and the
        // rows after it are rebound so their indexes match the shortened list.
        notifyItemRemoved(pos+2);
        notifyItemRangeChanged(pos + 2, mCustomSpots.size());
    }

    public boolean isEditModeOn() {
        return mEditModeOn;
    }

    public List<CustomSpot> getAdapterData() {return mCustomSpots;}

    public void setEditModeOn(boolean isEditMode) {
        mEditModeOn=isEditMode;
        customSpotDelegate.setEditModeOn(isEditMode);
        // Only switching edit mode off saves the order of mCustomSpots and sends the list to
        // ForecastApi; switching it on just updates the delegate and redraws.
        if (!mEditModeOn)  {
            calculateNewOrder();
            ForecastApi.updateCustomSpost(mContext,mCustomSpots);
        }
        notifyDataSetChanged();
    }

    /**
     * Calculate the new order of the custom spots and updates the database.
     * @return always true; the database is updated asynchronously.
     */
    public boolean calculateNewOrder() {
        Realm realm = RealmUtils.buildDatabase(mContext);
        // Only plain ids go into the background transaction, where each spot is looked up again by
        // spot_id. Example: ids 7, 3, 9 give spot 7 order 0, spot 3 order 1 and spot 9 order 2.
        final ArrayList<Integer> ids = new ArrayList<>();
        for(CustomSpot cs: mCustomSpots) {
            ids.add(cs.getId());
        }
        realm.executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // you should both read and write inside single transaction
                int order = 0;
                for(int i: ids) {
                    CustomSpot spot = realm.where(CustomSpot.class).equalTo("spot_id", i).findFirst();
                    spot.setOrder(order++);
                }
            }
        });
        realm.close();
        return true;
    }

    public void addCustomSpots(RealmResults<CustomSpot> customSpots) {
        mCustomSpotsRealm = customSpots;
        toList(customSpots);
        notifyDataSetChanged();
    }


    // Create new views (invoked by the layout manager)
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                      int viewType) {
        if (customSpotDelegate.getViewType()==viewType)
            return customSpotDelegate.onCreateViewHolder(parent);
        else if (defaultCustomSpotDelegate.getViewType()==viewType)
            return defaultCustomSpotDelegate.onCreateViewHolder(parent);
        else
            throw new IllegalArgumentException("No delegate found");
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        int viewType = getItemViewType(position);

        if (customSpotDelegate.getViewType()==viewType) {
                // Custom rows start at position 2, so position 3 binds mCustomSpots index 1; the
                // default delegate gets the raw position 0 or 1.
                customSpotDelegate.onBindViewHolder(mCustomSpots, position - 2, holder);
        } else if (defaultCustomSpotDelegate.getViewType()==viewType) {
            defaultCustomSpotDelegate.onBindViewHolder(mCustomSpots, position, holder);
        }
    }

    @Override
    public int getItemCount() {
        return mCustomSpots.size()+2;
    }

    @Override
    public int getItemViewType(int position) {
        if (position<2)
            return VIEW_TYP_DEFAULT;
        else
            return VIEW_TYP_CUSTOM_SPOT;
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        // Positions 0 and 1 return 0, so the two default rows get no swipe layout.
        return (position>1) ? R.id.swipe : 0;
    }


    public interface EditClickListener {
        void onEditClick(View view);
    }

}
