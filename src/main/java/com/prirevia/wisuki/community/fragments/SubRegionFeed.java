/*
 * Shows the post feed of one sub-region, as a PostFeed whose region id and title come from the
 * fragment arguments. getFeed asks the community API for one page of that sub-region's posts and
 * hands the result to addItems, or shows an empty state chosen from the error code. Posts
 * delivered through delegateAddNewPost are kept only when their spot lies in the same sub-region.
 * While the fragment is visible, resuming sets the activity subtitle from the "feed_title"
 * argument.
 */
package com.prirevia.wisuki.community.fragments;

import android.os.Bundle;
import android.view.MenuItem;

import com.prirevia.wisuki.activities.MainActivity;
import com.prirevia.wisuki.community.api.CommunityApi;
import com.prirevia.wisuki.community.models.Post;
import com.prirevia.wisuki.interfaces.CommunityRequestDone;

import java.util.ArrayList;

/**
 * Fragment to show the post feed of a sub-region
 *
 */
public class SubRegionFeed extends PostFeed {

    private int mRegionId;

    /**
     * The arguments need "region_id" and "feed_title"; neither is checked here, and they are read
     * later in getFeed and onResume.
     */
    public static SubRegionFeed newInstance(Bundle args) {
        SubRegionFeed subRegionFeed = new SubRegionFeed();
        subRegionFeed.setArguments(args);
        return subRegionFeed;
    }

    @Override
    public void onResumeFromBackStack() {
        super.onResumeFromBackStack();
        // Calling onResume here sets the subtitle again when the fragment returns from the back
        // stack.
        onResume();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(getUserVisibleHint()) {
            String title = getArguments().getString("feed_title");
            ((MainActivity) getActivity()).setSubtitle(title, false);
        }
    }

    @Override
    public void delegateAddNewPost(Post post) {
        // mRegionId is set only in getFeed, so before the first fetch it is 0 and only posts whose
        // sub-region id is 0 are added.
        if(post.getSpot().getSubRegionId() == mRegionId) {
            addNewPost(post);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            getActivity().getSupportFragmentManager().popBackStackImmediate();
            return true;
        } else
            return false;
    }

    @Override
    protected void getFeed(int page) {
        mRegionId = getArguments().getInt("region_id");
        // Only the first page shows the loading state and clears empty states; later pages are
        // appended without it.
        if(page == 0) {
            startLoading();
            hideAllEmptyStates();
        }
        CommunityApi.getSubRegionFeed(getCommunity(),
                mUser, mRegionId, page, new CommunityRequestDone<ArrayList<Post>>() {
                    @Override
                    public void onSuccess(ArrayList<Post> response) {
                        addItems(response);
                        finishLoading();
                    }

                    @Override
                    public void onError(ErrorCode errorCode) {
                        finishLoading();
                        showEmptyStateBasedOnError(errorCode);
                    }
                });
    }
}
