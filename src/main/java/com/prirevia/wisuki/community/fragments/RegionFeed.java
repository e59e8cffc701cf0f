/*
 * Post feed limited to one region. The region id and the subtitle come from the fragment arguments
 * "region_id" and "feed_title". Pages are fetched from the community API and added to the list,
 * and newly created posts are added only when their spot is in this region.
 */
package com.prirevia.wisuki.community.fragments;

import android.os.Bundle;
import android.view.MenuItem;

import com.prirevia.wisuki.activities.MainActivity;
import com.prirevia.wisuki.community.api.CommunityApi;
import com.prirevia.wisuki.community.models.Post;
import com.prirevia.wisuki.interfaces.CommunityRequestDone;

import java.util.ArrayList;

public class RegionFeed extends PostFeed {

    /**
     * Read from the arguments on each getFeed call and compared in delegateAddNewPost, so it stays
     * 0 until the first fetch.
     */
    private int mRegionId;

    public static RegionFeed newInstance(Bundle bundle) {
        RegionFeed regionFeed = new RegionFeed();
        regionFeed.setArguments(bundle);
        return regionFeed;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home button pops the back stack at once and consumes the event.
                getActivity()
                        .getSupportFragmentManager()
                        .popBackStackImmediate();
                return true;
        }
        return false;
    }

    @Override
    public void onResumeFromBackStack() {
        super.onResumeFromBackStack();
        // Runs onResume again so the subtitle is reset when this feed returns from the back stack.
        onResume();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the visible fragment sets the subtitle. The cast requires the host to be
        // MainActivity.
        if (getUserVisibleHint()) {
            String title = getArguments().getString("feed_title");
            ((MainActivity)getActivity()).setSubtitle(title, false);
        }
    }

    @Override
    public void delegateAddNewPost(Post newPost) {
        if (newPost.getSpot().getRegionId() == mRegionId) {
            addNewPost(newPost);
        }
    }

    @Override
    protected void getFeed(int page) {
        mRegionId = getArguments().getInt("region_id");
        // Page 0 shows the loading state and hides empty states; later pages add items without
        // that reset.
        if (page == 0) {
            startLoading();
            hideAllEmptyStates();
        }
        CommunityApi.getRegionFeed(getCommunity(), mUser, mRegionId, page, new CommunityRequestDone<ArrayList<Post>>() {
            @Override
            public void onSuccess(ArrayList<Post> result) {
                addItems(result);
                finishLoading();
            }

            @Override
            public void onError(ErrorCode errorCode) {
                // On error, loading ends and the empty state is chosen from the error code.
                finishLoading();
                showEmptyStateBasedOnError(errorCode);
            }
        });
    }
}
