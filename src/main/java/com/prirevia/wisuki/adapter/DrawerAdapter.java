/*
 * Builds navigation drawer rows from a list of Items, drawing each item's icon as text in an icon
 * font loaded from assets and its title beside it. Views handed back by the ListView are reused
 * instead of inflated again. The row whose title equals the Community string subscribes its badge
 * to WisukiNotificationManager and sets it to the current pending count; every other row hides its
 * badge.
 */
package com.prirevia.wisuki.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.prirevia.wisuki.R;
import com.prirevia.wisuki.community.ui.Badge;
import com.prirevia.wisuki.community.util.WisukiNotificationManager;
import com.prirevia.wisuki.ui.Items;

import java.util.ArrayList;

import timber.log.Timber;

public class DrawerAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<Items> navDrawerItems;
    private int mSelectedItem;
    private final Typeface mFont;

    public DrawerAdapter(Context context, ArrayList<Items> navDrawerItems){
        this.context = context;
        this.navDrawerItems = navDrawerItems;
        // The font is loaded once per adapter instead of once per row, since getView runs for
        // every row that comes into view.
        mFont = Typeface.createFromAsset(context.getAssets(), "fonts/fontello.ttf");
    }

    public void setSelectedItem(int selectedItem) {
        mSelectedItem=selectedItem;
    }

    @Override
    public int getCount() {
        return navDrawerItems.size();
    }

    @Override
    public Object getItem(int position) {
        return navDrawerItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.drawer_list_item, parent, false);
        }

        TextView iconText = (TextView) view.findViewById(R.id.item_icon);
        TextView titleText = (TextView) view.findViewById(R.id.item_text);

        Badge badge = (Badge) view.findViewById(R.id.badge);

        // The icon string is drawn with the icon font set on the next line, prefixed by one space.
        iconText.setText(" " + navDrawerItems.get(position).getIcon());
        iconText.setTypeface(mFont);
        titleText.setText(navDrawerItems.get(position).getTitle());

        // The Community row is found by comparing its displayed title with the localized string,
        // not by its position in the list.
        if (context.getString(R.string.Community).equals(titleText.getText())) {
            WisukiNotificationManager.getInstance().subscribeToNotifications(badge);
            badge.setBadgeCount(WisukiNotificationManager.getInstance().getCurrentPendingNotifications());
        } else {
            badge.setVisibility(View.GONE);
        }

        if (view == null)
            Timber.e(new Throwable("View null"));

        return view;
    }
}
