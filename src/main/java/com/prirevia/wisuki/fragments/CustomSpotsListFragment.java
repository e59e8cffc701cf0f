/*
 * Shows the user's custom spots in a list backed by a Realm query sorted by "order", and keeps
 * that list in step with the server. On view creation it binds the views, opens Realm, builds the
 * adapter over the live results and draws them. It then asks ForecastApi for the server's list,
 * writes it into Realm and redraws. A change listener on the query redraws when the stored count
 * grows. Drag reordering works only while the adapter's edit mode is on, and the add action opens
 * CustomSpotsMap with the adapter's data.
 */
package com.prirevia.wisuki.fragments;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.prirevia.wisuki.R;
import com.prirevia.wisuki.activities.MainActivity;
import com.prirevia.wisuki.adapter.CustomSpotsAdapter;
import com.prirevia.wisuki.adapter_delegates.CustomSpotAdapterDelegate;
import com.prirevia.wisuki.adapter_delegates.DefaultCustomSpotAdapterDelegate;
import com.prirevia.wisuki.adapter_items.CustomSpot;
import com.prirevia.wisuki.apis.ForecastApi;
import com.prirevia.wisuki.interfaces.OnApiRequestDone;
import com.prirevia.wisuki.singletons.RealmUtils;
import com.daimajia.swipe.util.Attributes;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CustomSpotsListFragment extends Fragment {

    /**
     * Checked in onActivityResult, where this code alone is enough to request a forecast for the
     * current coordinates, whatever the result code.
     */
    public static final int GPS_PERMISSIONS_REQUEST_CODE = 125;

    @BindView(R.id.customSpotsRV)
    RecyclerView mCustomSpotsRecyclerView;

    /**
     * Built in onCreateView but not attached there; setUpEditMode attaches it to the list or
     * detaches it, so drag works only in edit mode.
     */
    private ItemTouchHelper ith;

    private RealmResults<CustomSpot> mCustomSpots;

    /**
     * Redraws only when the new size is larger than the count saved at the last load, so deletions
     * and in-place edits do not redraw. For example, with 3 saved, a change to 4 redraws and a
     * change to 2 does nothing. The redraw reloads the query, which moves this listener to the new
     * results and saves the new count.
     */
    private RealmChangeListener<RealmResults<CustomSpot>> mCustomSpotsListener = new RealmChangeListener<RealmResults<CustomSpot>>() {
        @Override
        public void onChange(RealmResults<CustomSpot> customSpots) {
            if (mPreviousItemCount < customSpots.size()) {
                drawCustomSpotsFromDB();
            }
        }
    };

    private Realm mRealm;
    /**
     * Size of the results at the last call of loadCustomSpotsFromDB; the change listener compares
     * against it.
     */
    private int mPreviousItemCount;

    public CustomSpotsListFragment() {

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        CustomSpotsAdapter adapter;
        View view = inflater.inflate(R.layout.fragment_custom_spots_list, null, false);
        ButterKnife.bind(this, view);
        // Realm must be open before the next statement, because building the adapter calls
        // loadCustomSpotsFromDB, which queries mRealm.
        mRealm = RealmUtils.buildDatabase(getContext());
        mCustomSpotsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The edit click handler reads the adapter's edit state after the click and attaches or
        // detaches drag support to match.
        adapter = new CustomSpotsAdapter(getContext(), loadCustomSpotsFromDB(), new CustomSpotsAdapter.EditClickListener() {
            @Override
            public void onEditClick(View v) {
                RecyclerView.Adapter adapter = mCustomSpotsRecyclerView.getAdapter();
                if(adapter instanceof CustomSpotsAdapter) {
                    setUpEditMode(((CustomSpotsAdapter) adapter).isEditModeOn());
                }
            }
        });
        mCustomSpotsRecyclerView.setAdapter(adapter);
        // Hands the sorted results to the adapter in Single swipe mode before any server reply
        // arrives, so locally stored spots show at once.
        drawCustomSpotsFromDB();
        setHasOptionsMenu(true);
        // On success the server list is written to Realm and the list is redrawn; errors are
        // ignored, so the list stays as stored locally.
        ForecastApi.getCustomSpots(getContext(), new OnApiRequestDone<ArrayList<CustomSpot>>() {
            @Override
            public void onSuccess(ArrayList<CustomSpot> result) {
                onNewCustomSpotList(result);
            }

            @Override
            public void onError(Exception e) {

            }
        });
        ith = new ItemTouchHelper(new ItemTouchHelper.Callback() {
            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
                final int swipeFlags = 0;
                // Only up and down dragging is allowed; the swipe flags are zero, and
                // isItemViewSwipeEnabled also returns false.
                return makeFlag(ItemTouchHelper.ACTION_STATE_DRAG, dragFlags | swipeFlags);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                int swipedPosition;
                int targetPosition;
                RecyclerView.Adapter rv = mCustomSpotsRecyclerView.getAdapter();
                if (rv instanceof CustomSpotsAdapter){
                    CustomSpotsAdapter adapter = (CustomSpotsAdapter) rv;
                    if (adapter.isEditModeOn()) {
                        swipedPosition = viewHolder.getAdapterPosition();
                        targetPosition = target.getAdapterPosition();
                        // Adapter positions 0 and 1 are not spot rows, so data index = adapter
                        // position - 2, and those two rows can neither move nor be a target. For
                        // example, dragging the row at position 4 onto position 3 swaps data
                        // indices 2 and 1. Returning false leaves the rows where they are.
                        if (swipedPosition > 1 && targetPosition > 1) {
                            Collections.swap(adapter.getAdapterData(), swipedPosition - 2, targetPosition - 2);
                            rv.notifyItemMoved(swipedPosition, targetPosition);
                            return true;
                        }
                    }
                }
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

            }

            @Override
            public boolean isItemViewSwipeEnabled() {
                return false;
            }

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                // Any non-idle state (a drag start) highlights the picked row. The idle state
                // comes when the row is dropped, and then the adapter recomputes the order of its
                // items.
                switch (actionState){
                    default:{
                        if(viewHolder instanceof CustomSpotAdapterDelegate.CustomSpotViewHolder){
                            ((CustomSpotAdapterDelegate.CustomSpotViewHolder) viewHolder).onItemSelected();
                        }
                    }break;
                    case ItemTouchHelper.ACTION_STATE_IDLE:{
                        RecyclerView.Adapter rv = mCustomSpotsRecyclerView.getAdapter();
                        if (rv instanceof CustomSpotsAdapter){
                            CustomSpotsAdapter adapter = (CustomSpotsAdapter) rv;
                            adapter.calculateNewOrder();
                        }
                    }
                }
                super.onSelectedChanged(viewHolder, actionState);
            }

            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {

                // After the default view state is restored, the row's own drag highlight is
                // cleared.
                super.clearView(recyclerView, viewHolder);
                if(viewHolder instanceof CustomSpotAdapterDelegate.CustomSpotViewHolder){
                    ((CustomSpotAdapterDelegate.CustomSpotViewHolder) viewHolder).onItemClear();
                }
            }
        });
        return view;
    }

    /**
     * Moves the listener from the old results to the new ones, so only one query notifies, and
     * saves the new size for the listener's comparison. mRealm must already be set by
     * onCreateView.
     */
    protected RealmResults<CustomSpot> loadCustomSpotsFromDB() {
        if (mCustomSpots != null) {
            mCustomSpots.removeChangeListener(mCustomSpotsListener);
        }
        mCustomSpots = mRealm.where(CustomSpot.class).sort("order", Sort.ASCENDING).findAll();
        mCustomSpots.addChangeListener(mCustomSpotsListener);
        mPreviousItemCount = mCustomSpots.size();
        return mCustomSpots;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches every listener from the current results, so Realm changes no longer call back
        // into this fragment.
        mCustomSpots.removeAllChangeListeners();
    }

    protected void drawCustomSpotsFromDB() {
        drawCustomSpots(loadCustomSpotsFromDB());
    }

    private void setUpEditMode(boolean isEditModeEnabled){
        if (isEditModeEnabled) {
            ith.attachToRecyclerView(mCustomSpotsRecyclerView);
        } else {
            ith.attachToRecyclerView(null);
        }
    }

    /**
     * Does nothing unless the list's adapter is a CustomSpotsAdapter.
     */
    private void drawCustomSpots(RealmResults<CustomSpot> customSpots) {
        CustomSpotsAdapter adapter;
        RecyclerView.Adapter rv = mCustomSpotsRecyclerView.getAdapter();
        if(rv instanceof CustomSpotsAdapter){
            adapter = (CustomSpotsAdapter) rv;
            adapter.setMode(Attributes.Mode.Single);
            adapter.addCustomSpots(customSpots);
        }
    }

    /**
     * Reloads from Realm rather than showing the server list directly, so the shown order follows
     * the stored "order" field.
     */
    private void onNewCustomSpotList(ArrayList<CustomSpot> customSpots) {
        updateDataBase(customSpots);
        drawCustomSpots(loadCustomSpotsFromDB());
    }

    /**
     * copyToRealmOrUpdate inserts new spots and overwrites those with a matching primary key.
     * Spots stored locally but missing from the server list are kept.
     */
    private void updateDataBase(List<CustomSpot> customSpots) {
        mRealm.beginTransaction();
        mRealm.copyToRealmOrUpdate(customSpots);
        mRealm.commitTransaction();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode){
            case GPS_PERMISSIONS_REQUEST_CODE:{
                DefaultCustomSpotAdapterDelegate.getForecastFromCurrentCoordinates(getContext());
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        Drawable wrappedDrawable;
        // Clears items added by others before inflating this screen's menu. The add icon is then
        // wrapped and tinted white.
        menu.clear();
        inflater.inflate(R.menu.menu_custom_spots, menu);
        MenuItem item = menu.findItem(R.id.action_add_custom_spot);
        wrappedDrawable = DrawableCompat.wrap(item.getIcon());
        DrawableCompat.setTint(wrappedDrawable, ContextCompat.getColor(getContext(), R.color.white));
        item.setIcon(wrappedDrawable);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.action_add_custom_spot:{
                RecyclerView.Adapter rv = mCustomSpotsRecyclerView.getAdapter();
                if (rv instanceof CustomSpotsAdapter) {
                    // Passes the adapter's data list to the map screen, which uses its size to
                    // number and order a new spot. True is returned whether or not the adapter is
                    // present, so the item always counts as handled.
                    CustomSpotsMap customSpotsMap = CustomSpotsMap.newInstance(((CustomSpotsAdapter) rv).getAdapterData());
                    if (getActivity() instanceof MainActivity) {
                        ((MainActivity) getActivity()).addFragment(customSpotsMap, R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
                    }
                    return true;
                }
                return true;
            }
        }
        return false;
    }
}
