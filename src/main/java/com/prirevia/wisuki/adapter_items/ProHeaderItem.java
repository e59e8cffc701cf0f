/*
 * Static header row for the Pro list. It inflates the header layout and binds nothing, so
 * everything it shows comes from the layout itself.
 */
package com.prirevia.wisuki.adapter_items;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.prirevia.wisuki.R;

public class ProHeaderItem extends AdapterItem<ProHeaderItem.TitleViewHolder> {

    public class TitleViewHolder extends RecyclerView.ViewHolder {
        public TitleViewHolder(View view) {
            super(view);
        }
    }

    @Override
    public TitleViewHolder onCreateViewHolder(ViewGroup parent) {
        View v = LayoutInflater.from(parent.getContext()).inflate(getDefaultLayout(), parent, false);
        return new TitleViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder) { }

    @Override
    public int getDefaultLayout() {
        return R.layout.item_pro_header;
    }

}
