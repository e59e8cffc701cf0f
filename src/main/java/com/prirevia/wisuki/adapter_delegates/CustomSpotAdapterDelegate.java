/*
 * Binds custom spot rows in a list whose first two adapter rows hold something else, so adapter
 * position is always item index plus 2. setEditModeOn only changes a flag, which takes effect as
 * each row is next bound. onBindViewHolder reads that flag to pick one of two row setups. In edit
 * mode, swipe is enabled, the waves switch and handle are shown, and the switch writes to the
 * database. Otherwise swipe is disabled and a row click opens the Detailed screen. In both modes
 * the swipe manager and the delete button are wired, and deletion is passed to the owning adapter
 * when it is a CustomSpotsAdapter.
 */
package com.prirevia.wisuki.adapter_delegates;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.prirevia.wisuki.R;
import com.prirevia.wisuki.activities.Detailed;
import com.prirevia.wisuki.adapter.CustomSpotsAdapter;
import com.prirevia.wisuki.adapter_items.CustomSpot;
import com.prirevia.wisuki.community.util.Utils;
import com.prirevia.wisuki.helpers.AppPreferences;
import com.prirevia.wisuki.helpers.SharedMemoryManager;
import com.prirevia.wisuki.objects.Spot;
import com.prirevia.wisuki.singletons.RealmUtils;
import com.prirevia.wisuki.util.Compat;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.implments.SwipeItemRecyclerMangerImpl;
import com.daimajia.swipe.util.Attributes;

import io.realm.Realm;

import java.util.List;

public class CustomSpotAdapterDelegate implements AdapterDelegate<CustomSpot> {

    /**
     * Loaded on first use by getFontello, then reused for every later bind.
     */
    private Typeface mFontello;

    //View type for this adapter delegate
    private int mViewType;

    //Management of code for swiping items
    private SwipeItemRecyclerMangerImpl mItemManager;

    //Determines if user is editing options or not
    private boolean mEditModeOn;

    //The adapter that owns this delegate
    private RecyclerView.Adapter mAdapter;

    /**
     * Instantiates a new spot adapter delegate.
     *
     * @param viewType the view type
     * @param itemManager the item manager
     * @param adapter the adapter
     */
    public CustomSpotAdapterDelegate(int viewType, SwipeItemRecyclerMangerImpl itemManager, RecyclerView.Adapter adapter) {
        mViewType = viewType;
        mItemManager = itemManager;
        mEditModeOn = false;
        mAdapter = adapter;
    }

    public void setEditModeOn(boolean editModeOn) {
        mEditModeOn = editModeOn;
    }

    @Override
    public int getViewType() {
        return mViewType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView adds the row view to the parent itself.
        View v = inflater.inflate(R.layout.custom_spot_item, parent, false);
        return new CustomSpotViewHolder(v);
    }

    private Typeface getFontello(final Context context) {
        if(mFontello == null){
            mFontello = Utils.getFontello(context);
        }
        return mFontello;
    }

    @Override
    public boolean isForViewType(List<CustomSpot> items, int position) {
        return false;
    }

    @Override
    public void onBindViewHolder(final List<CustomSpot> items, int position, final RecyclerView.ViewHolder holder) {

        // Holders of any other type are left untouched.
        if (holder instanceof CustomSpotViewHolder) {

            final CustomSpot customSpot = items.get(position);
            final Context context = holder.itemView.getContext();

            final Typeface fontello = getFontello(context);

            final CustomSpotViewHolder customHolder = (CustomSpotViewHolder) holder;

            // The holder sets the same wave_icon text for both switch states, and this typeface
            // draws that text.
            customHolder.wavesSwitchCompat.setSwitchTypeface(fontello);

            //Spot name
            customHolder.name.setText(customSpot.getName());

            if(mEditModeOn){

                if(holder.itemView instanceof SwipeLayout) {
                    ((SwipeLayout) holder.itemView).setSwipeEnabled(true);
                }

                //Edit mode enabled

                customHolder.enableEditMode();

                //Switch is checked (waves on) unless waves are forced off
                customHolder.wavesSwitchCompat.setChecked(!customSpot.isForceNotWaves());

                // Each click opens a database, flips both the tides and the waves flags in one
                // transaction, then closes it. For example, a spot with waves forced off and tides
                // not forced ends with waves not forced and tides forced off.
                customHolder.wavesSwitchCompat.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Realm realm = RealmUtils.buildDatabase(context);
                        realm.beginTransaction();

                        customSpot.setForceNotTides(!customSpot.isForceNotTides());
                        customSpot.setForceNotWaves(!customSpot.isForceNotWaves());

                        realm.commitTransaction();
                        realm.close();
                    }
                });

                // A recycled view may still carry the open-detail listener from an earlier bind
                // outside edit mode, so it is cleared here and tapping the row does nothing.
                holder.itemView.setOnClickListener(null);


            } else {

                //Edit mode disabled

                if(holder.itemView instanceof SwipeLayout) {
                    ((SwipeLayout) holder.itemView).setSwipeEnabled(false);
                }

                // disableEditMode uses INVISIBLE, not GONE, so the hidden views keep their space
                // and the row layout does not shift between modes.
                customHolder.disableEditMode();

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The position is read when the click happens, not when the row was bound,
                        // because rows may have moved since. A value below 2, including no
                        // position, opens nothing.
                        int position = holder.getAdapterPosition();

                        if(position >= 2){//the first two adapter rows are not custom spots, so shift position

                            // Converts adapter position to item index, for example adapter row 5
                            // to item 3.
                            position = position - 2;

                            CustomSpot customSpot = items.get(position);

                            Spot spot = customSpot.toSpot();

                            SharedMemoryManager.getInstance(context).setPrivateSpot(customSpot.toSpot());

                            Intent intent = new Intent(context, Detailed.class);
                            // Only the spot id goes in the intent; the full spot was stored
                            // through SharedMemoryManager just before the activity starts.
                            intent.putExtra("spot", spot.getSpotID());
                            intent.putExtra("app_mode", AppPreferences.getInstance(context).getAppMode());
                            context.startActivity(intent);

                        }
                    }
                });
            }

            // removeItem is given the item index. For example, a delete tap on adapter row 4
            // removes item 2.
            customHolder.deleteCustomSpotRL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (mAdapter instanceof CustomSpotsAdapter) {
                        ((CustomSpotsAdapter) mAdapter).removeItem(holder.getAdapterPosition() - 2);
                    }

                }
            });

            // Single mode lets the swipe manager keep just one row swiped open at a time.
            mItemManager.setMode(Attributes.Mode.Single);
            // The swipe manager tracks rows by adapter position, so item 0 is registered as
            // position 2.
            mItemManager.bindView(holder.itemView, position + 2);//the first two adapter rows are not custom spots, so shift position

        }
    }

    /**
    * View holder for a custom spot row.
    */
    public static class CustomSpotViewHolder extends RecyclerView.ViewHolder {

        /**
         * ButterKnife fills these fields when the holder is built, and unbind sets them back to
         * null.
         */
        @BindView(R.id.deleteRL) public RelativeLayout deleteCustomSpotRL;
        @BindView(R.id.customSpotNameTV) public TextView name;
        @BindView(R.id.wavesSwitch) public SwitchCompat wavesSwitchCompat;
        @BindView(R.id.editModeIV) public ImageView editModeImageView;

        public CustomSpotViewHolder(View v) {
            super(v);

            // Binding must run before the lines below, which use the bound views.
            ButterKnife.bind(this, v);

            final Context context = v.getContext();

            // The drawable is wrapped so that DrawableCompat tinting works on every API level. The
            // tint gives the handle icon the disabled text color.
            Drawable drawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, R.drawable.ic_view_headline_black_24dp));
            DrawableCompat.setTint(drawable, ContextCompat.getColor(context, R.color.text_disabled));

            editModeImageView.setImageDrawable(drawable);

            // On and off use the same text, so the switch shows the same icon in both states and
            // only its checked state changes.
            wavesSwitchCompat.setTextOff(context.getString(R.string.wave_icon));
            wavesSwitchCompat.setTextOn(context.getString(R.string.wave_icon));
            wavesSwitchCompat.setSwitchTextAppearance(context, R.style.CustomSpotSwitchTextAppearance);
        }

        /**
         * The views are made visible before the fade-in runs on them.
         */
        public void enableEditMode(){
            wavesSwitchCompat.setVisibility(View.VISIBLE);
            editModeImageView.setVisibility(View.VISIBLE);

            Utils.fadeInView(wavesSwitchCompat);
            Utils.fadeInView(editModeImageView);
        }

        public void disableEditMode(){
            wavesSwitchCompat.setVisibility(View.INVISIBLE);
            editModeImageView.setVisibility(View.INVISIBLE);
        }

        /**
         * Works as a pair with onItemClear: this sets the selected background, and onItemClear
         * removes it by passing null.
         */
        public void onItemSelected() {
           Compat.setBackground(itemView, ContextCompat.getDrawable(itemView.getContext(), R.drawable.custom_spot_selected));
        }
        public void onItemClear() {
            Compat.setBackground(itemView, null);
        }
    }
}
