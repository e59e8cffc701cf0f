/*
 * Hosts three spot lists (favorites, nearby and custom) as tabs over a view pager and keeps the
 * activity title in step with the visible tab. Selecting a tab records its position in Session and
 * copies that page's title and subtitle to the activity, and a delayed task restores the recorded
 * tab when the view is created. selectedFragment is the shared state: refreshContent,
 * getCurrentVisibleFragment and onFragmentVisible all act on whatever it holds.
 */
package com.prirevia.wisuki.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;

import com.prirevia.wisuki.R;
import com.prirevia.wisuki.activities.MainActivity;
import com.prirevia.wisuki.adapter.SpotsFragmentViewPager;
import com.prirevia.wisuki.databinding.FragmentSpotsBinding;
import com.prirevia.wisuki.helpers.Session;
import com.prirevia.wisuki.helpers.SharedMemoryManager;
import com.google.android.material.tabs.TabLayout;

import timber.log.Timber;

public class SpotsFragment extends Fragment implements MainActivity.BottomTabFragment {

    private FragmentSpotsBinding mBinding;
    private SpotsFragmentViewPager spotsFragmentViewPager;
    private Fragment selectedFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs the shared memory check as soon as the fragment is created, before any page is
        // built.
        SharedMemoryManager.getInstance(getContext()).checkSharedMemory();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mBinding = DataBindingUtil.inflate(inflater, R.layout.fragment_spots, container, false);

        spotsFragmentViewPager = new SpotsFragmentViewPager(getChildFragmentManager(), getContext());

        // The order of addFrag calls fixes tab positions 0, 1 and 2, which are the values stored
        // in and read back from Session.
        spotsFragmentViewPager.addFrag(FavoritesFragment.newInstance(this), getString(R.string.Favorites));
        spotsFragmentViewPager.addFrag(NearbyFragment.newInstance(this), getString(R.string.Nearby));
        spotsFragmentViewPager.addFrag(new CustomSpotsListFragment(), getString(R.string.Custom));

        mBinding.viewPager.setAdapter(spotsFragmentViewPager);
        // With three pages, a limit of 2 on each side keeps every page alive whichever tab is
        // shown.
        mBinding.viewPager.setOffscreenPageLimit(2);

        mBinding.tabs.setupWithViewPager(mBinding.viewPager);

        mBinding.tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                selectedFragment = spotsFragmentViewPager.getFragment(tab.getPosition());
                // Persists the position so the delayed restore in a later onCreateView can return
                // to this tab.
                Session.getInstance(getContext()).setPreselectedSpotTab(tab.getPosition());
                updateTitle(selectedFragment);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Reselecting only refreshes the title; the stored tab and selectedFragment stay
                // unchanged.
                Fragment preSelectedFragment = spotsFragmentViewPager.getFragment(tab.getPosition());
                updateTitle(preSelectedFragment);
            }
        });

        // After 200 ms this restores the stored tab: it shows that page and sets selectedFragment
        // to its fragment. Until it runs, selectedFragment can be
        // null and refreshContent does nothing.
        new Handler().postDelayed(() -> {
            int preselectedSpotTab = Session.getInstance(getContext()).getPreselectedSpotTab();
            mBinding.viewPager.setCurrentItem(preselectedSpotTab, false);
            selectedFragment = spotsFragmentViewPager.getFragment(preselectedSpotTab);
        },200);

        return mBinding.getRoot();
    }

    /**
     * Acts only when hosted by MainActivity. A TickerFragment page supplies title and subtitle,
     * but only once added. Any other value, including the custom list or null, sets the Custom
     * title and clears the subtitle.
     */
    private void updateTitle(Fragment preSelectedFragment) {
        if (getActivity() instanceof MainActivity) {
            if (preSelectedFragment instanceof TickerFragment) {
                if (preSelectedFragment.isAdded()) {
                    getActivity().setTitle(((TickerFragment) preSelectedFragment).getTitle());
                    ((MainActivity)getActivity()).setSubtitle(((TickerFragment) preSelectedFragment)
                            .getSubtitle(), false);
                }
            } else {
                getActivity().setTitle(getString(R.string.Custom));
                ((MainActivity)getActivity()).setSubtitle(null, false);
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Rebuilds the options menu whenever the fragment is shown or hidden.
        getActivity().invalidateOptionsMenu();
    }

    public void refreshContent() {
        // Only TickerFragment pages reload; the custom list is ignored, and so is null before the
        // delayed restore runs.
        if(selectedFragment instanceof TickerFragment) {
            ((TickerFragment) selectedFragment).refreshAll();
        }
    }

    public Fragment getCurrentVisibleFragment() {
        return selectedFragment;
    }

    @Override
    public void onFragmentVisible(boolean visible) {
        // Exceptions from the title update are logged instead of thrown.
        try {
            if (getActivity() != null && selectedFragment != null) {
                updateTitle(selectedFragment);
            }
        } catch (Exception e) {
            Timber.e(e);
        }
    }
}
