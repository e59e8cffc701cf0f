/*
 * Account screen fragment that pages between profile, personal activity and featured news tabs
 * inside a view pager. It tracks the selected child so the host MainActivity's title follows the
 * page shown, rebuilds the children when the session changes, and forwards new notifications to
 * the two feeds. It also contributes a settings menu item that opens the Settings activity.
 */
package com.prirevia.wisuki.community.fragments;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;

import com.prirevia.wisuki.R;
import com.prirevia.wisuki.activities.MainActivity;
import com.prirevia.wisuki.activities.Settings;
import com.prirevia.wisuki.adapter.SpotsFragmentViewPager;
import com.prirevia.wisuki.community.models.SocialUser;
import com.prirevia.wisuki.databinding.FragmentAccountBinding;
import com.prirevia.wisuki.helpers.Session;
import com.google.android.material.tabs.TabLayout;

public class AccountTab extends CommunityFragment implements MainActivity.BottomTabFragment {

    FragmentAccountBinding mBinding;
    /**
     * Child whose title is shown; null until a tab selection or reselection event fires.
     */
    private CommunityFragment selectedFragment;
    private SpotsFragmentViewPager spotsFragmentViewPager;
    private ProfileTab profileTab;
    private UserActivityFeedFragment userActivityFeedFragment;
    private NewsFeedFragment newsFeedFragment;

    public static AccountTab newInstance(Bundle bundle) {
        AccountTab fragment = new AccountTab();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mBinding = DataBindingUtil.inflate(inflater, R.layout.fragment_account, container, false);
        init();
        return mBinding.getRoot();
    }

    private void init() {

        spotsFragmentViewPager = new SpotsFragmentViewPager(getCommunityFragmentManager(), getContext());

        profileTab = ProfileTab.newInstance(getArguments(), getCommunity());
        userActivityFeedFragment = UserActivityFeedFragment.newInstance(getCommunity());
        newsFeedFragment = NewsFeedFragment.newInstance(getCommunity());

        spotsFragmentViewPager.addFrag(profileTab, getString(R.string.Profile));
        spotsFragmentViewPager.addFrag(userActivityFeedFragment, getString(R.string.Activity));
        spotsFragmentViewPager.addFrag(newsFeedFragment, getString(R.string.COM_Activity_Featured));

        mBinding.viewPager.setAdapter(spotsFragmentViewPager);
        // A limit of 2 around the current page keeps all three pages alive while swiping.
        mBinding.viewPager.setOffscreenPageLimit(2);
        mBinding.tabs.setupWithViewPager(mBinding.viewPager);

        // Iterate over all tabs and set the custom view
        for (int i = 0; i < mBinding.tabs.getTabCount(); i++) {
            // Runs after setupWithViewPager, which creates the tabs from the adapter; custom views
            // set earlier would be replaced.
            mBinding.tabs.getTabAt(i).setCustomView(spotsFragmentViewPager.getTabView(i));
        }

        mBinding.tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                selectedFragment = (CommunityFragment) spotsFragmentViewPager.getFragment(tab.getPosition());
                updateTitle(selectedFragment);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Reselection also updates the title, since the delayed select of the first tab
                // below arrives here when that tab is already selected.
                selectedFragment = (CommunityFragment) spotsFragmentViewPager.getFragment(tab.getPosition());
                updateTitle(selectedFragment);
            }
        });

        setHasOptionsMenu(true);
        Handler h = new Handler();
        // Selects the first tab after 200 ms so the listener fills selectedFragment and sets the
        // title for the initial page.
        h.postDelayed(() -> mBinding.tabs.getTabAt(0).select(), 200);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_community_settings) {
            Intent intent = new Intent(getActivity(), Settings.class);
            getActivity().startActivity(intent);
            return true;
        }
        // Returning false lets other handlers process items this fragment does not own.
        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Only a visible instance replaces the menu; clear removes items inflated by others first,
        // and the icon is tinted white through a wrapped drawable.
        if(isVisible()) {
            menu.clear();
            inflater.inflate(R.menu.community_profile_tab_menu, menu);
            MenuItem menuItem = menu.findItem(R.id.action_community_settings);
            Drawable wrapDrawable = DrawableCompat.wrap(menuItem.getIcon());
            DrawableCompat.setTint(wrapDrawable, ContextCompat.getColor(getContext(), R.color.white));
            menuItem.setIcon(wrapDrawable);
        }
    }

    private void updateTitle(Fragment selectedFragment) {
        // Posts the title change with a 100 ms delay; the instanceof check on the activity also
        // skips the update if the fragment is no longer attached, since getActivity is then null.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                if(getActivity() instanceof MainActivity) {

                    if (selectedFragment instanceof CommunityFragment) {
                        getActivity().setTitle(((CommunityFragment) selectedFragment).getTitle());
                    }

                    ((MainActivity) getActivity()).setSubtitle(null, false);
                }

            }
        }, 100);
    }

    @Override
    public String getTitle() {
        // Falls back to the log-in string when no child is selected yet or the child's getTitle
        // throws.
        if (selectedFragment != null) {
            try {
                return selectedFragment.getTitle();
            } catch (Exception e) {
                return getString(R.string.Log_in);
            }
        } else {
            return getString(R.string.Log_in);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Any exception is swallowed, including a null selectedFragment before the first tab
        // event.
        try {
            if (getActivity() instanceof MainActivity && getCommunity().isVisible()) {
                getActivity().setTitle(selectedFragment.getTitle());
                ((MainActivity)getActivity()).setSubtitle(null, false);
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Rebuilding the menu re-runs onCreateOptionsMenu, whose isVisible check then reflects the
        // new hidden state.
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onSessionChanged() {
        super.onSessionChanged();

        SocialUser socialUser = Session.getInstance(getContext()).getSocialUser();

        // Children exist only after onCreateView, hence the null checks; the profile gets the new
        // social user before its view is rebuilt.
        if (profileTab != null) {
            profileTab.setSocialUserRequested(socialUser);
            restartFragment(profileTab);
        }
        if (newsFeedFragment != null) {
            restartFragment(newsFeedFragment);
        }
        if (userActivityFeedFragment != null) {
            restartFragment(userActivityFeedFragment);
        }
    }

    @Override
    public void onNewNotificationReceived() {
        super.onNewNotificationReceived();

        // The profile tab is not told about notifications; only the two feeds are.
        if (userActivityFeedFragment != null) {
            userActivityFeedFragment.onNewNotificationReceived();
        }
        if (newsFeedFragment != null) {
            newsFeedFragment.onNewNotificationReceived();
        }
    }

    /**
     * Detaching and re-attaching rebuilds the child's view; commitNow runs each step at once so
     * the attach follows a finished detach, and state loss is allowed so this works after state is
     * saved.
     */
    private void restartFragment(Fragment fragment) {
        fragment.getParentFragmentManager().beginTransaction().detach(fragment).commitNowAllowingStateLoss();
        fragment.getParentFragmentManager().beginTransaction().attach(fragment).commitNowAllowingStateLoss();
    }

    @Override
    public void onFragmentVisible(boolean isVisible) {
        // The isVisible argument is not consulted; title and subtitle are refreshed whenever a
        // child is selected.
        if (getActivity() instanceof MainActivity && selectedFragment != null) {
            ((MainActivity) getActivity()).setSubtitle(null, false);
            if (selectedFragment instanceof CommunityFragment) {
                getActivity().setTitle(selectedFragment.getTitle());
            }
        }
    }

}
