package com.prirevia.wisuki.adapter_delegates;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Base AdapterDelegate class. Every AdapterDelegate implemented will
 * react on a certain type of Item the data set holds.
 * @param <T> type of the items in the data set
 */
interface AdapterDelegate<T> {
	
	/**
	 * Identifies the rows this delegate handles; isForViewType picks the delegate for a position
	 * and onBindViewHolder fills its holder.
	 */
	int getViewType();
	
	RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent);
	
	boolean isForViewType(List<T> items, int position);
	
	void onBindViewHolder(List<T> items, int position, RecyclerView.ViewHolder holder);

}
