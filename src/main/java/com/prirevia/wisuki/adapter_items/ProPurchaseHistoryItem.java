/*
 * Row for the purchase history entry in the Pro list. It inflates the purchase history layout into
 * a holder that has no view fields. onBindViewHolder does nothing, so the row shows only what the
 * layout itself contains.
 */
package com.prirevia.wisuki.adapter_items;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.prirevia.wisuki.R;

public class ProPurchaseHistoryItem extends AdapterItem<ProPurchaseHistoryItem.PurchaseHistoryViewHolder> {

    public class PurchaseHistoryViewHolder extends RecyclerView.ViewHolder {

        public PurchaseHistoryViewHolder(View view) {
            super(view);
        }
    }

    @Override
    public PurchaseHistoryViewHolder onCreateViewHolder(ViewGroup parent) {
        View v = LayoutInflater.from(parent.getContext()).inflate(getDefaultLayout(), parent, false);
        return new PurchaseHistoryViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder) { }

    @Override
    public int getDefaultLayout() {
        return R.layout.item_purchase_history;
    }

}
