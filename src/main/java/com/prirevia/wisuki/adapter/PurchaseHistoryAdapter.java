/*
 * Fills a ListView with purchase history rows, each showing a name, a formatted date and an
 * optional sponsor line. getView inflates a row only when the list offers no recycled view. It
 * keeps the row's three TextViews in a ViewHolder stored as the view tag, so later reuse skips the
 * lookups.
 */
package com.prirevia.wisuki.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.prirevia.wisuki.R;
import com.prirevia.wisuki.adapter_items.PurchaseItem;

import java.util.ArrayList;
import java.util.Locale;

public class PurchaseHistoryAdapter extends BaseAdapter {

    private Context mContext;
    private ArrayList<PurchaseItem> mItems;

    static class ViewHolder {
        public TextView date;
        public TextView name;
        public TextView sponsor;
    }

    public PurchaseHistoryAdapter(Context context, ArrayList<PurchaseItem> arrayList) {
        mContext = context;
        mItems = arrayList;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int i) {
        return mItems.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {

        ViewHolder holder;
        PurchaseItem item = mItems.get(i);
        LayoutInflater mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if(convertView == null) {
            convertView = mInflater.inflate(R.layout.item_list_purchase_history, viewGroup, false);
            holder = new ViewHolder();
            holder.name = convertView.findViewById(R.id.purchase_name);
            holder.date = convertView.findViewById(R.id.purchase_date);
            holder.sponsor = convertView.findViewById(R.id.sponsor_name);
            // The tag is how a recycled convertView hands back its holder in the else branch
            // below.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // A recycled row may still show an earlier item's sponsor, so both branches set
        // visibility. The line is shown with text when a sponsor is present, and set to GONE
        // otherwise so it takes no space.
        if(item.getSponsor() != null) {
            holder.sponsor.setText(item.getSponsor());
            holder.sponsor.setVisibility(View.VISIBLE);
        } else
            holder.sponsor.setVisibility(View.GONE);

        holder.name.setText(item.getName());
        holder.date.setText(item.getDate().toString("dd MMM YYYY", Locale.getDefault()));

        return convertView;
    }
}
