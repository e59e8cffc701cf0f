/*
 * Renders a mixed list of AdapterItem rows in a RecyclerView, where each item supplies its own
 * layout id, view holder and binding. The layout id serves as the view type, and row taps go to an
 * ItemsListeners callback chosen by the tapped item's class.
 */
package com.prirevia.wisuki.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.prirevia.wisuki.adapter_items.AdapterItem;
import com.prirevia.wisuki.adapter_items.ProProductItem;
import com.prirevia.wisuki.adapter_items.ProPurchaseHistoryItem;
import com.prirevia.wisuki.adapter_items.UpgradeToProItem;

import java.util.List;

public class ProProductsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The list is held by reference, not copied, so the caller's list and this adapter see the
     * same edits.
     */
    private List<AdapterItem> items;
    private ItemsListeners clickListeners;

    public ProProductsAdapter(List<AdapterItem> items){
        this.items = items;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // Any item whose layout matches builds the holder, so items that share a layout must
        // create interchangeable holders. Null comes back only if no item has that layout.
        for(AdapterItem item : items)
            if(item.getDefaultLayout() == viewType)
                return item.onCreateViewHolder(parent);
        return null;
    }

    public void setItemListeners(ItemsListeners listeners){
        this.clickListeners = listeners;
    }

    public void removeItem(AdapterItem item){
        // indexOf finds the first element equal to the argument. An item that is not in the list
        // is ignored and sends no notification.
        int index = items.indexOf(item);
        if(index != -1) {
            items.remove(index);
            notifyItemRemoved(index);
        }
    }

    public void addItems(List<AdapterItem> items, int where) {
        this.items.addAll(where, items);
        notifyItemRangeInserted(where, items.size());
    }
    public void addItem(AdapterItem item, int where) {
        this.items.add(where, item);
        notifyItemInserted(where);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        items.get(position).onBindViewHolder(holder);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the tap happens, not when the row is bound, because
                // inserts and removals shift rows without rebinding them. NO_POSITION means the
                // row is being removed.
                int adapterPos = holder.getAdapterPosition();
                if (adapterPos == RecyclerView.NO_POSITION) return;
                AdapterItem item = items.get(adapterPos);
                if(item instanceof ProProductItem && clickListeners != null) {
                    clickListeners.onProItemClicked(((ProProductItem) item).getUpgradeToProItem(), adapterPos);
                }
                if(item instanceof ProPurchaseHistoryItem && clickListeners != null) {
                    clickListeners.onPurchaseHistoryClicked();
                }
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getDefaultLayout();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    public interface ItemsListeners {
        void onProItemClicked(UpgradeToProItem item, int pos);

        void onPurchaseHistoryClicked();
    }
}
