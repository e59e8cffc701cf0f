/*
 * Shows a member list under a shared SearchView. With an empty query it pages through friend
 * recommendations, and with text it pages through user search results from CommunityApi. Query
 * changes are delayed and cancelled on a Handler, and an endless-scroll listener asks for further
 * pages from whichever source displayRecommendations selects. Each mode keeps its own
 * ItemsPaginator. A page-0 response resets that paginator and the scroll listener before addItems
 * or addItemsRecommendations builds a fresh adapter, while later pages push every loaded item into
 * the current adapter. A loading footer and the list swap visibility around each request.
 */
package com.prirevia.wisuki.community.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prirevia.wisuki.R;
import com.prirevia.wisuki.community.adapters.UserRecommendationsAdapter;
import com.prirevia.wisuki.community.adapters.UsersAdapter;
import com.prirevia.wisuki.community.api.CommunityApi;
import com.prirevia.wisuki.community.models.SocialUser;
import com.prirevia.wisuki.community.models.UserRecommendation;
import com.prirevia.wisuki.community.ui.WisukiSwipeRefresh;
import com.prirevia.wisuki.community.util.EndlessRecyclerOnScrollListener;
import com.prirevia.wisuki.community.util.ItemsPaginator;
import com.prirevia.wisuki.helpers.Session;
import com.prirevia.wisuki.interfaces.CommunityRequestDone;
import com.prirevia.wisuki.objects.User;

import java.util.ArrayList;

public class SearchUsersFragment extends Fragment implements SearchView.OnQueryTextListener {
	/**
	 * Set either by newInstance or, once the options menu is built, to the menu's own action view.
	 */
	private SearchView mSearchView;
	private MenuItem mSearchItem;
	private RecyclerView mRecyclerView;
	private User mUser;
	private EndlessRecyclerOnScrollListener mEndlessScrollListener;
	/**
	 * Latest query text, which onLoadMore reads to fetch later search pages for the same query.
	 */
	private String mQueryText;
	/**
	 * Created in onCreateView and used only to delay and cancel pending search or recommendation
	 * requests.
	 */
	private Handler mHandler;
	/**
	 * Separate paginators keep search results and recommendations apart, so switching mode mixes
	 * neither their items nor their page state.
	 */
	protected ItemsPaginator<SocialUser> mUsers = new ItemsPaginator<>(25);
	protected ItemsPaginator<UserRecommendation> mUsersRecommendations = new ItemsPaginator<>(25);
	/**
	 * True while the query is empty, and it decides whether onLoadMore fetches recommendations or
	 * search results.
	 */
	private boolean displayRecommendations;

	/**
	 * Footer shown while a request is in flight and hidden when its result or error arrives.
	 */
	private View mLoadingLayout;
	private LinearLayoutManager mLayoutManager;

	public SearchUsersFragment() {
	}

	public static SearchUsersFragment newInstance(SearchView searchView) {
		SearchUsersFragment fragment = new SearchUsersFragment();
		fragment.setSearchView(searchView);
		return fragment;
	}

	private void setSearchView(SearchView searchView) {
		mSearchView = searchView;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Returning false leaves submit handling to the SearchView's default action, since results
		// already come from onQueryTextChange.
		return false;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		if (isVisibleToUser) {
			// Any exception is ignored, for example when no SearchView has been set yet, so the
			// hint update is best effort.
			try {
				mSearchView.setQueryHint(getString(R.string.Search_Members));
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Clearing first leaves only the items of search_community_menu in the menu.
		menu.clear();

		inflater.inflate(R.menu.search_community_menu, menu);

		mSearchItem = menu.findItem(R.id.action_search_community);
		// Replaces any SearchView given to newInstance, so query callbacks come from this menu's
		// search view.
		mSearchView = (SearchView) MenuItemCompat.getActionView(mSearchItem);

		mSearchView.setQueryHint(getString(R.string.Search_Members));
		mSearchView.setOnQueryTextListener(this);

		EditText txtSearch = ((EditText) mSearchView.findViewById(R.id.search_src_text));
		txtSearch.setHintTextColor(ContextCompat.getColor(getActivity(), R.color.primary_color_light));
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.user_list_layout, null, false);
		// The footer is inflated on its own and added to the root layout, so it can be shown while
		// the list is hidden.
		mLoadingLayout = inflater.inflate(R.layout.search_footer, null);

		RelativeLayout mRelativeLayout = (RelativeLayout) view.findViewById(R.id.searchCommunityRootLayout);
		WisukiSwipeRefresh mSwipeRefresh = (WisukiSwipeRefresh) view.findViewById(R.id.SRL);
		// Pull-to-refresh is off, so new data comes only from typing and scrolling.
		mSwipeRefresh.setEnabled(false);

		mLoadingLayout.setVisibility(View.INVISIBLE);
		mRelativeLayout.addView(mLoadingLayout);

		mUser = Session.getInstance(getActivity()).getUser();
		mRecyclerView = (RecyclerView) view.findViewById(R.id.usersList);
		mHandler = new Handler();

		mRecyclerView.setHasFixedSize(true);
		mLayoutManager = new LinearLayoutManager(getActivity());
		mRecyclerView.setLayoutManager(mLayoutManager);

		// onLoadMore checks the mode at call time, so a scroll after switching mode pages through
		// the newly active source.
		mEndlessScrollListener = new EndlessRecyclerOnScrollListener(mLayoutManager) {
			@Override
			public void onLoadMore(int current_page) {
				if (displayRecommendations) {
					getUserRecomendationsPage(current_page);
				} else {
					CommunityApi.search(mUser, current_page, mQueryText, new CommunityRequestDone<ArrayList<SocialUser>>() {
						@Override
						public void onSuccess(ArrayList<SocialUser> response) {
							// A page that arrives once mUsers reports its last page is dropped, so
							// nothing is appended beyond it.
							if (!mUsers.isLastPage()) {
								addItems(response);
							}
						}

						@Override
						public void onError(ErrorCode errorCode) {

						}
					});
				}
			}
		};

		// Starts in recommendation mode with page 0, and the footer stays visible until the first
		// response.
		displayRecommendations = true;
		getUserRecomendationsPage(0);
		mLoadingLayout.setVisibility(View.VISIBLE);

		mRecyclerView.addOnScrollListener(mEndlessScrollListener);

		return view;
	}

	@Override
	public boolean onQueryTextChange(final String newText) {
		mQueryText = newText;
		// Both branches cancel any pending delayed call and post a new one 300 ms later, so only
		// the last change in a burst reaches the server. Typing "su" and then "sur" within 300 ms
		// sends one search, for "sur". The list stays hidden and the footer shown until the result
		// arrives.
		if (newText.length() > 0) {
			displayRecommendations = false;
			mRecyclerView.setVisibility(View.INVISIBLE);
			mLoadingLayout.setVisibility(View.VISIBLE);
			mHandler.removeCallbacksAndMessages(null);
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					search(newText);
				}
			}, 300);
		} else {
			// An emptied query switches back to recommendations and reloads them from page 0.
			displayRecommendations = true;
			mHandler.removeCallbacksAndMessages(null);
			mRecyclerView.setVisibility(View.INVISIBLE);
			mLoadingLayout.setVisibility(View.VISIBLE);
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					getUserRecomendationsPage(0);
				}
			}, 300);
		}

		return true;
	}

	private void getUserRecomendationsPage(int page) {
		CommunityApi.getFriendRecommendationList(getContext(), page, new CommunityRequestDone<ArrayList<UserRecommendation>>() {
			@Override
			public void onSuccess(ArrayList<UserRecommendation> response) {
				mLoadingLayout.setVisibility(View.GONE);
				// Page 0 restarts paging, as a new query does, so a cleared search gets a new adapter.
				if (page == 0) {
					mEndlessScrollListener.reset();
					mUsersRecommendations.reset();
				}
				addItemsRecommendations(response);
			}

			@Override
			public void onError(ErrorCode errorCode) {
				// On failure the footer is hidden and the previous list is shown again unchanged.
				mLoadingLayout.setVisibility(View.INVISIBLE);
				mRecyclerView.setVisibility(View.VISIBLE);
			}
		});
	}

	private void search(String searchText) {
		CommunityApi.search(mUser, 0, searchText, new CommunityRequestDone<ArrayList<SocialUser>>() {
			@Override
			public void onSuccess(ArrayList<SocialUser> response) {
				// Every response here is for page 0 of a new query, so paging starts over before
				// its items are added.
				mEndlessScrollListener.reset();
				mUsers.reset();
				addItems(response);
			}

			@Override
			public void onError(ErrorCode errorCode) {
				mLoadingLayout.setVisibility(View.INVISIBLE);
				mRecyclerView.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * On the first page of recommendations a new UserRecommendationsAdapter replaces the current
	 * one. Later pages are appended and the adapter gets all recommendations loaded so far.
	 */
	protected void addItemsRecommendations(ArrayList<UserRecommendation> usersReceived) {
		mRecyclerView.setVisibility(View.VISIBLE);
		mLoadingLayout.setVisibility(View.INVISIBLE);
		if (mUsersRecommendations.isFirstPage()) {
			mUsersRecommendations.addItems(usersReceived, true);
			UserRecommendationsAdapter adapter = new UserRecommendationsAdapter(usersReceived, this.getActivity(), mUsersRecommendations.isLastPage(), 0, null);
			mRecyclerView.setAdapter(adapter);
		} else {
			mUsersRecommendations.addItems(usersReceived, true);
			// The check skips the update when the list holds search results, as when a late
			// recommendations page arrives after typing began.
			if (mRecyclerView.getAdapter() instanceof UserRecommendationsAdapter) {
				getUserRecommendationsAdapter().updateAdapter(mUsersRecommendations.getItemsLoaded(), mUsersRecommendations.isLastPage());
			}
		}
	}

	public UsersAdapter getAdapter() {
		// Casts whatever adapter is set. Callers check instanceof first, because the list may hold
		// a UserRecommendationsAdapter instead.
		return (UsersAdapter) mRecyclerView.getAdapter();
	}

	public UserRecommendationsAdapter getUserRecommendationsAdapter() {
		return (UserRecommendationsAdapter) mRecyclerView.getAdapter();
	}

	protected void addItems(ArrayList<SocialUser> usersReceived) {
		mRecyclerView.setVisibility(View.VISIBLE);
		mLoadingLayout.setVisibility(View.INVISIBLE);
		// On the first page a new UsersAdapter over this response replaces the current adapter.
		// Later pages hand the adapter every item loaded so far and whether the last page was
		// reached.
		if (mUsers.isFirstPage()) {
			mUsers.addItems(usersReceived, true);
			UsersAdapter adapter = new UsersAdapter(usersReceived, this.getActivity(), mUsers.isLastPage(), false);
			mRecyclerView.setAdapter(adapter);
		} else {
			mUsers.addItems(usersReceived, true);
			// Guarded like the recommendations path, so a search page is never pushed into a
			// recommendations adapter.
			if (mRecyclerView.getAdapter() instanceof UsersAdapter) {
				getAdapter().updateAdapter(mUsers.getItemsLoaded(), mUsers.isLastPage());
			}
		}
	}
}
