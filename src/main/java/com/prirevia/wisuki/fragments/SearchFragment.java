/*
 * Hosts search as two tabs, spots and members, in a ViewPager, and passes SearchView query events
 * to whichever tab fragments exist. A static LastSearch, shared by all instances, keeps the last
 * non-empty query and the selected tab. onDestroy stamps it with the current time. onResume
 * restores the tab and, if less than five minutes have passed, the query, which is replayed to the
 * tabs after 500 ms. MainActivity is told that search is open when the view is created and closed
 * on destroy.
 */
package com.prirevia.wisuki.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.prirevia.wisuki.R;
import com.prirevia.wisuki.activities.MainActivity;
import com.prirevia.wisuki.community.fragments.SearchUsersFragment;
import com.google.android.material.tabs.TabLayout;

import org.joda.time.DateTime;

public class SearchFragment extends Fragment implements SearchView.OnQueryTextListener {

    @BindView(R.id.tab_layout)
    TabLayout mTabLayout;
    @BindView(R.id.pager)
    ViewPager mViewPager;
    private SearchPageAdapter mPageAdapter;
    private SearchView mSearchView;
    /**
     * Static, so it outlives single fragment instances; prepareInitState creates it lazily, and
     * the adapter writes its query without a null check, so onResume must run before queries
     * arrive.
     */
    private static LastSearch lastSearch;

    public SearchFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     * @return A new instance of fragment SearchFragment.
     */
    public static SearchFragment newInstance(SearchView searchView) {
        SearchFragment fragment = new SearchFragment();
        // The SearchView is kept and handed to each tab fragment the adapter creates.
        fragment.setSearchView(searchView);
        return fragment;
    }

    private void setSearchView(SearchView searchView) {
        mSearchView = searchView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_viewpager_top_tabs, container, false);
        ButterKnife.bind(this, v);

        mTabLayout.addTab(mTabLayout.newTab().setText(R.string.Spots));
        mTabLayout.addTab(mTabLayout.newTab().setText(R.string.COM_Members));
        // The page count comes from the tab count, which is 2 here, matching the two cases in
        // getItem.
        mPageAdapter = new SearchPageAdapter(getChildFragmentManager(), mTabLayout.getTabCount());
        mViewPager.setAdapter(mPageAdapter);
        // Swipes move the selected tab, and tab taps move the pager, so the two stay in step.
        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTabLayout));

        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                mViewPager.setCurrentItem(tab.getPosition());
                // The scope is recorded only once LastSearch exists.
                if (!(lastSearch == null)) lastSearch.setScope(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

        });

        notifySearchOpen(true);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        prepareInitState();
    }

    public void prepareInitState() {
        if (lastSearch == null) lastSearch = new LastSearch();
        // The scope ordinal is the tab position: SPOTS is 0 and USERS is 1.
        mViewPager.setCurrentItem(lastSearch.scope.ordinal());
        if (mSearchView != null && lastSearch.query != null && !lastSearch.isExpired()) {
            mSearchView.setQuery(lastSearch.query, false);

            // After 500 ms the query is replayed through the adapter, so it reaches the tab
            // fragments created by then.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (lastSearch != null) mPageAdapter.onQueryTextChange(lastSearch.query);
                }
            }, 500);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (lastSearch != null) {
            // Expiry is measured from destruction; for example, a fragment destroyed at 10:00
            // restores its query at 10:04 but not at 10:06.
            lastSearch.dateTime = new DateTime();
        }

        notifySearchOpen(false);
    }

    private void notifySearchOpen(boolean open) {
        if (getActivity() instanceof MainActivity)
            ((MainActivity) getActivity()).setSearchViewOpen(open);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Any exception, such as the adapter not yet existing, is swallowed and reported as
        // unhandled.
        try {
            return mPageAdapter.onQueryTextSubmit(query);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        try {
            return mPageAdapter.onQueryTextChange(newText);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Keeps references to the tab fragments so each query event can be forwarded to both.
     */
    public class SearchPageAdapter extends FragmentStatePagerAdapter implements SearchView.OnQueryTextListener {

        int mNumOfTabs;
        private SearchSpotFragment tab1;
        private SearchUsersFragment tab2;

        public SearchPageAdapter(FragmentManager fm, int numOfTabs) {
            super(fm);
            this.mNumOfTabs = numOfTabs;
        }

        /**
         * Position 0 creates the spot search and position 1 the member search; any other position
         * yields null.
         */
        @Override
        public Fragment getItem(int position) {

            switch (position) {
                case 0:
                    tab1 = SearchSpotFragment.newInstance(mSearchView);
                    return tab1;
                case 1:
                    tab2 = SearchUsersFragment.newInstance(mSearchView);
                    return tab2;
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            return mNumOfTabs;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Also covers tab fragments the pager restores from saved state without getItem.
            Object fragment = super.instantiateItem(container, position);
            if (position == 0 && fragment instanceof SearchSpotFragment) tab1 = (SearchSpotFragment) fragment;
            else if (position == 1 && fragment instanceof SearchUsersFragment) tab2 = (SearchUsersFragment) fragment;
            return fragment;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            // Empty text does not overwrite the stored query; returning true marks the event as
            // handled.
            if (query.length() > 0) lastSearch.query = query;
            if (tab1 != null) tab1.onQueryTextSubmit(query);
            if (tab2 != null) tab2.onQueryTextSubmit(query);
            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            if (newText.length() > 0) lastSearch.query = newText;
            if (tab1 != null) tab1.onQueryTextChange(newText);
            if (tab2 != null) tab2.onQueryTextChange(newText);
            return true;
        }
    }

    /**
     * Remembers the last query and tab across fragment instances, together with the time used for
     * expiry.
     */
    private static class LastSearch {
        public enum SearchScope {SPOTS, USERS}
        public SearchScope scope;
        public DateTime dateTime;
        public String query;

        public LastSearch() {
            scope = SearchScope.SPOTS;
            dateTime = new DateTime();
        }

        public void setScope(int position) {
            // Any position other than 0 maps to USERS.
            if (position == 0) scope = SearchScope.SPOTS;
            else scope = SearchScope.USERS;
        }

        public boolean isExpired() {
            // True once more than five minutes have passed since dateTime.
            return dateTime.plusMinutes(5).isBefore(new DateTime());
        }
    }
}
