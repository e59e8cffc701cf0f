/*
 * Hosts the community discover screen as a top-tab pager with a single tab. onCreateView inflates
 * the layout, adds the tab, sizes the page adapter from the tab count and links tabs and pager
 * both ways. Swipes select tabs through the tab layout's page-change listener, and tapping a tab
 * moves the pager. When the fragment is visible on resume, the activity title becomes the discover
 * string and the subtitle is cleared.
 */
package com.prirevia.wisuki.community.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.prirevia.wisuki.R;
import com.prirevia.wisuki.activities.MainActivity;
import com.google.android.material.tabs.TabLayout;

public class DiscoverPeopleTabFragment extends TabCommunityFragment {

    @BindView(R.id.tab_layout) TabLayout mTabLayout;
    @BindView(R.id.pager) ViewPager mViewPager;

    private DiscoverPeoplePageAdapter mPageAdapter;

    public DiscoverPeopleTabFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The view is not attached here, because the fragment manager attaches the returned view
        // itself.
        View rootView = inflater.inflate(R.layout.fragment_viewpager_top_tabs, container, false);
        ButterKnife.bind(this, rootView);

        // The tab must be added before the adapter is built, since the page count is taken from
        // getTabCount; with this one tab the count is 1.
        mTabLayout.addTab(mTabLayout.newTab().setText(R.string.COM_Discover));

        mPageAdapter = new DiscoverPeoplePageAdapter(getChildFragmentManager(), mTabLayout.getTabCount());
        mViewPager.setAdapter(mPageAdapter);
        // This listener and the tab-selected listener below keep the selected tab and the visible
        // page in step.
        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTabLayout));
        mTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                mViewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        return rootView;
    }

    @Override
    protected String getAnalyticsScreenName() {
        return "Community Discover View";
    }

    @Override
    public void onResume() {
        super.onResume();
        if(getUserVisibleHint()) {
            getActivity().setTitle(getString(R.string.COM_Discover));
            // setSubtitle exists only on MainActivity, so other host activities get the title
            // alone.
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).setSubtitle(null, false);
            }
        }
    }

    /**
     * Being a state pager adapter, it may destroy pages and call getItem again for the same
     * position when they are needed once more.
     */
    public class DiscoverPeoplePageAdapter extends FragmentStatePagerAdapter {

        /**
         * The page count is fixed at construction and matches the number of tabs passed in.
         */
        int mNumOfTabs;
        private UserRecommendationsFragment userRecommendationsFragment;

        public DiscoverPeoplePageAdapter(FragmentManager fm, int numOfTabs) {
            super(fm);
            this.mNumOfTabs = numOfTabs;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    // Each call builds a fresh fragment, and the field keeps only the most recent
                    // one.
                    userRecommendationsFragment = new UserRecommendationsFragment();
                    return userRecommendationsFragment;
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            return mNumOfTabs;
        }
    }
}
