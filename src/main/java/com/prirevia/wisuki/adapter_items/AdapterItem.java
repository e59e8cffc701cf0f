package com.prirevia.wisuki.adapter_items;

import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView row that builds and binds its own holder. Its default layout doubles as the
 * adapter's view type.
 */
public abstract class AdapterItem<VH extends RecyclerView.ViewHolder> {

    public abstract VH onCreateViewHolder(ViewGroup parent);

    public abstract void onBindViewHolder(RecyclerView.ViewHolder holder);

    @LayoutRes
    public abstract int getDefaultLayout();

    /**
     * Rows that appear once per list are told apart by their kind; rows that repeat override it.
     */
    public String getId() {
        return getClass().getName();
    }
}
