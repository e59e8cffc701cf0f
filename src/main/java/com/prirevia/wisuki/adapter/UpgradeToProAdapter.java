/*
 * Shows a list of upgrade offers, each row giving an item's title, subtitle and price. The adapter
 * holds the caller's list itself, so its remove methods change that list.
 */
package com.prirevia.wisuki.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.prirevia.wisuki.R;
import com.prirevia.wisuki.adapter_items.UpgradeToProItem;

import java.util.ArrayList;

public class UpgradeToProAdapter extends BaseAdapter {

    @SuppressWarnings("unused")
    protected static final String TAG = "UpgradeToProAdapter";

    protected Activity activity;
    protected ArrayList<UpgradeToProItem> items;

    public UpgradeToProAdapter(Activity activity, ArrayList<UpgradeToProItem> items) {
        this.activity = activity;
        this.items = items;
    }

    /**
     * Neither removal notifies observers. The list on screen changes only once
     * notifyDataSetChanged is called.
     */
    public void removeAll(){
        this.items.clear();
    }

    /**
     * Removes by index. An index outside the list throws IndexOutOfBoundsException.
     */
    public void remove(int position){
        this.items.remove(position);
    }
    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public UpgradeToProItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * No holder is kept, so the three text views are looked up on every call. A null item leaves a
     * recycled row's old texts in place.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        UpgradeToProItem item = items.get(position);
        if (convertView == null) {

            LayoutInflater inflater = (LayoutInflater) activity
                    .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            vi = inflater.inflate(R.layout.item_upgrade_to_pro, parent, false);
        }

        TextView title = (TextView) vi.findViewById(R.id.item_title);
        TextView subtitle = (TextView) vi.findViewById(R.id.item_subtitle);
        TextView price = (TextView) vi.findViewById(R.id.item_price);

        if (item != null) {
            title.setText(item.getTitle());
            subtitle.setText(item.getSubtitle());
            price.setText(item.getPrice());
        }

        return vi;
    }

}
