/*
 * Supplies the pages and tab titles of a ViewPager from two parallel lists. addFrag keeps both
 * lists the same length, so position i names fragment i. getTabView builds a custom tab view for
 * each position, and the tabs at positions 1 and 2 get a badge fed by WisukiNotificationManager.
 */
package com.prirevia.wisuki.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.prirevia.wisuki.R;
import com.prirevia.wisuki.community.ui.Badge;
import com.prirevia.wisuki.community.util.WisukiNotificationManager;

import java.util.ArrayList;
import java.util.List;

public class SpotsFragmentViewPager extends FragmentPagerAdapter {

    private final Context context;
    private List<Fragment> mFragmentList = new ArrayList<>();
    private List<String> mFragmentTitleList = new ArrayList<>();

    public SpotsFragmentViewPager(FragmentManager supportFragmentManager, Context context) {
        super(supportFragmentManager);
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        return mFragmentList.get(position);
    }

    @Override
    public int getCount() {
        return mFragmentList.size();
    }

    public void addFrag(Fragment fragment, String title) {
        mFragmentList.add(fragment);
        mFragmentTitleList.add(title);
    }

    public View getTabView(int position) {

        // The tab is inflated with no parent, so the root's layout attributes are not applied
        // here.
        View v = LayoutInflater.from(context).inflate(R.layout.custom_tab, null);
        TextView tv = v.findViewById(R.id.tab_text);
        tv.setText(mFragmentTitleList.get(position));

        Badge badge = v.findViewById(R.id.badge);
        // Position 1 shows the private notification count and position 2 the news count. Each
        // badge starts at the current value and is then subscribed for updates, while other tabs
        // leave the badge as inflated.
        if (position == 1) {
            badge.setBadgeCount(WisukiNotificationManager.getInstance().getCurrentPrivateNotifications());
            WisukiNotificationManager.getInstance().subscribeToPrivateNotifications(badge);
        }

        if(position == 2) {
            badge.setBadgeCount(WisukiNotificationManager.getInstance().getCurrentNewsNotifications());
            WisukiNotificationManager.getInstance().subscribeToNewsNotifications(badge);
        }
        return v;
    }

    public Fragment getFragment(int position) {
        return mFragmentList.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mFragmentTitleList.get(position);
    }
}
