/*
 * Loading row for the Pro list. It inflates the Pro loading layout into an empty holder and binds
 * no data, so the row shows the layout exactly as inflated.
 */
package com.prirevia.wisuki.adapter_items;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.prirevia.wisuki.R;

public class ProProgressItem extends AdapterItem<ProProgressItem.ProgressViewHolder> {

    public class ProgressViewHolder extends RecyclerView.ViewHolder {

        public ProgressViewHolder(View view) {
            super(view);
        }
    }

    @Override
    public ProgressViewHolder onCreateViewHolder(ViewGroup parent) {
        View v = LayoutInflater.from(parent.getContext()).inflate(getDefaultLayout(), parent, false);
        return new ProgressViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder) { }

    @Override
    public int getDefaultLayout() {
        return R.layout.item_pro_loading;
    }

}
