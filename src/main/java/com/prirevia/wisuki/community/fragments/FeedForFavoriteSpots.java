/*
 * Post feed limited to the user's favourite spots. getFeed requests one page of the favourites
 * feed, appends any results and ends the loading state. An empty first page shows the no-spots
 * state, and a failed request shows an empty state chosen from the error code. New posts pushed to
 * the feed are kept only if their spot is a favourite.
 */
package com.prirevia.wisuki.community.fragments;

import com.prirevia.wisuki.R;
import com.prirevia.wisuki.activities.MainActivity;
import com.prirevia.wisuki.community.api.CommunityApi;
import com.prirevia.wisuki.community.models.Post;
import com.prirevia.wisuki.helpers.AppPreferences;
import com.prirevia.wisuki.interfaces.CommunityRequestDone;

import java.util.ArrayList;

public class FeedForFavoriteSpots extends PostFeed {

    @Override
    public void onResume() {
        super.onResume();

        // The subtitle is set only when this page is the one the user sees.
        if (getUserVisibleHint())
            ((MainActivity) getActivity()).setSubtitle(getString(R.string.Favorites), false);
    }

    @Override
    public void onResumeFromBackStack() {
        super.onResumeFromBackStack();
        onResume();
    }

    @Override
    public void delegateAddNewPost(Post post) {
        // Favourites are stored as strings, so the numeric spot ID is converted before the lookup.
        if (AppPreferences.getInstance(getContext()).getFavorites().contains(String.valueOf(post.getSpot().getSpotID())))
            addNewPost(post);
    }

    @Override
    public String getSubtitle() {
        return getString(R.string.Favorites);
    }

    @Override
    protected void getFeed(final int page) {
        // Only the first page shows the loading state and clears earlier empty states. Later pages
        // load in the background.
        if (page == 0) {
            startLoading();
            hideAllEmptyStates();
        }

        CommunityApi.getFavoritesFeed(getCommunity(), mUser, page, new CommunityRequestDone<ArrayList<Post>>() {
            @Override
            public void onSuccess(ArrayList<Post> result) {
                if (result.size() > 0)
                    addItems(result);

                // An empty later page just ends paging. Only an empty first page means there are
                // no favourite spots.
                if (page == 0 && result.size() == 0)
                    showNoSpotsEmptyState();

                finishLoading();
            }

            @Override
            public void onError(CommunityRequestDone.ErrorCode errorCode) {
                finishLoading();
                showEmptyStateBasedOnError(errorCode);
            }
        });
    }
}
