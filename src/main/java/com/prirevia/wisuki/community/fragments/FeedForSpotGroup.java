/*
 * Shows a post feed for a group of spots taken from the shared spot list, with the title passed to
 * newInstance as subtitle. Each page load reads the spot list again and requests the group feed
 * for it. New posts are added only when their spot is in the list from the last load, and the home
 * button pops the back stack.
 */
package com.prirevia.wisuki.community.fragments;

import android.os.Bundle;
import android.view.MenuItem;

import com.prirevia.wisuki.activities.MainActivity;
import com.prirevia.wisuki.community.api.CommunityApi;
import com.prirevia.wisuki.community.models.Post;
import com.prirevia.wisuki.helpers.SharedMemoryManager;
import com.prirevia.wisuki.interfaces.CommunityRequestDone;
import com.prirevia.wisuki.objects.Spot;

import java.util.ArrayList;

public class FeedForSpotGroup extends PostFeed {

    private ArrayList<Spot> mSpots;

    public static FeedForSpotGroup newInstance(String title) {
        FeedForSpotGroup feedFragment = new FeedForSpotGroup();

        // Supply the title as an argument.
        Bundle args = new Bundle();
        // The key must match the one read in onResume.
        args.putString("feed_title", title);
        feedFragment.setArguments(args);

        return feedFragment;
    }

    @Override
    public void onResumeFromBackStack() {
        super.onResumeFromBackStack();
        onResume();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getUserVisibleHint()) {
            String title = getArguments().getString("feed_title");
            ((MainActivity) getActivity()).setSubtitle(title, false);
        }
    }

    @Override
    public void delegateAddNewPost(Post newPost) {
        // mSpots is set only in getFeed, so this filter relies on a feed load having run first.
        if (mSpots.contains(newPost.getSpot()))
            addNewPost(newPost);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            getActivity().getSupportFragmentManager().popBackStackImmediate();
            return true;
        }
        // Other menu items are reported as unhandled.
        return false;
    }

    @Override
    protected void getFeed(final int page) {
        if (page == 0) {
            startLoading();
            hideAllEmptyStates();
        }
        // Read again on every page, so a change to the shared list affects later pages and the
        // delegateAddNewPost filter.
        mSpots = SharedMemoryManager.getInstance(getActivity()).getSpotList();
        CommunityApi.getFeedForGroupOfSpots(getCommunity(), mUser, mSpots, "group", page, new CommunityRequestDone<ArrayList<Post>>() {
            @Override
            public void onSuccess(ArrayList<Post> result) {
                finishLoading();
                addItems(result);
                // Only an empty first page shows the no-spots state; an empty later page is passed
                // to addItems as is.
                if(page == 0 && result.size() == 0)
                    showNoSpotsEmptyState();
            }

            @Override
            public void onError(ErrorCode code) {
                finishLoading();
                showEmptyStateBasedOnError(code);
            }
        });
    }
}
