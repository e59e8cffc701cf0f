/*
 * Hosts two tabs, the user's own activity and featured news, in a ViewPager kept in step with a
 * TabLayout. It opens on the news tab when WisukiNotificationManager reports news notifications.
 * Becoming visible after the view exists resets that manager. A new notification is passed to both
 * tab fragments through the pager adapter, which tracks the fragment at each position.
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
import com.prirevia.wisuki.community.util.WisukiNotificationManager;
import com.google.android.material.tabs.TabLayout;

public class SocialActivityFragment extends CommunityFragment {
	@BindView(R.id.tab_layout)
	TabLayout mTabLayout;
	@BindView(R.id.pager)
	ViewPager mViewPager;

	private SocialActivityPageAdapter mPageAdapter;

	public SocialActivityFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.fragment_viewpager_top_tabs, container, false);

		ButterKnife.bind(this, view);

		// Tab order must match the adapter constants: You at 0 for PRIVATE_NOTIFICATIONS_PAGE and
		// Featured at 1 for NEWS_PAGE.
		mTabLayout.addTab(mTabLayout.newTab().setText(R.string.You));
		mTabLayout.addTab(mTabLayout.newTab().setText(R.string.COM_Activity_Featured));

		// The page count comes from the tabs just added, so the pager has two pages.
		mPageAdapter = new SocialActivityPageAdapter(getChildFragmentManager(), mTabLayout.getTabCount());
		mViewPager.setAdapter(mPageAdapter);
		// Together with the tab listener below this syncs both ways: swipes move the tab
		// indicator, and tab taps move the pager.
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

		// Runs on each view creation, so the starting page is chosen again every time the view is
		// rebuilt.
		if (WisukiNotificationManager.getInstance().hasNewsNotifications()) {
			mViewPager.setCurrentItem(SocialActivityPageAdapter.NEWS_PAGE, true);
		} else {
			mViewPager.setCurrentItem(SocialActivityPageAdapter.PRIVATE_NOTIFICATIONS_PAGE);
		}

		return view;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			// The reset happens only once the view exists, so a visibility hint before
			// onCreateView leaves the notification state alone.
			if (getView() != null) {
				WisukiNotificationManager.getInstance().reset();
			}
		}
	}

	@Override
	protected String getAnalyticsScreenName() {
		return "Community Activity View";
	}

	public static class SocialActivityPageAdapter extends FragmentStatePagerAdapter {
		int mNumOfTabs;
		public static final int PRIVATE_NOTIFICATIONS_PAGE = 0;
		public static final int NEWS_PAGE = 1;
		/**
		 * Latest fragment for each position, updated both when it is created and when it is
		 * restored.
		 */
		private UserActivityFeedFragment tab1;
		private NewsFeedFragment tab2;

		public SocialActivityPageAdapter(FragmentManager fm, int numOfTabs) {
			super(fm);
			this.mNumOfTabs = numOfTabs;
		}

		@Override
		public Fragment getItem(int position) {
			switch (position) {
				case PRIVATE_NOTIFICATIONS_PAGE:
					tab1 = new UserActivityFeedFragment();
					return tab1;
				case NEWS_PAGE:
					tab2 = new NewsFeedFragment();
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
			// FragmentStatePagerAdapter can return a fragment restored from saved state without
			// calling getItem, so the references are refreshed here as well.
			Object item = super.instantiateItem(container, position);
			if (position == PRIVATE_NOTIFICATIONS_PAGE) {
				tab1 = (UserActivityFeedFragment) item;
			} else if (position == NEWS_PAGE) {
				tab2 = (NewsFeedFragment) item;
			}
			return item;
		}

		/**
		 * Both tabs must have been instantiated by the pager before this is called.
		 */
		public void onNewNotificationReceived() {
			tab1.onNewNotificationReceived();
			tab2.onNewNotificationReceived();
		}
	}

	@Override
	public void onNewNotificationReceived() {
		// Forwards to the adapter, which relays the notification to both tab fragments.
		mPageAdapter.onNewNotificationReceived();
	}
}
