/*
 * Shows a single community post in the PostFeed list. When the fragment has a post id, it fetches
 * the post through CommunityApi and passes the result to addItems; on error it shows the
 * network-error state. With id 0, it waits 500ms on the main thread, then takes the post held by
 * SharedMemoryManager, prepares it for the current community and shows it. Both paths end with
 * finishLoading.
 */
package com.prirevia.wisuki.community.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prirevia.wisuki.activities.MainActivity;
import com.prirevia.wisuki.community.api.CommunityApi;
import com.prirevia.wisuki.community.models.Post;
import com.prirevia.wisuki.helpers.SharedMemoryManager;
import com.prirevia.wisuki.interfaces.CommunityRequestDone;

import java.util.ArrayList;

public class PostFragment extends PostFeed {

    private static final String BUNDLE_ARG_POST_ID = "post_id";

    /**
     * Parent ID
     */
    private int mPostId;

    /**
     * Set to true once the shared post has been shown through the delayed path.
     */
    private boolean mPublished = false;
    private Post mPost;

    public PostFragment() {
    }

    /**
     * This function is used so that to bundle the arguments
     * passed to the fragment
     *
     * @param postId
     * @return PostFragmentInstance with parameters inside bundle
     */
    public static PostFragment newInstance(int postId, Community community) {

        PostFragment postFragment = new PostFragment();

        Bundle args = new Bundle();
        args.putInt(BUNDLE_ARG_POST_ID, postId);
        postFragment.setArguments(args);
        postFragment.setCommunity(community);

        return postFragment;
    }

    /**
     * No arguments are set, so onCreateView falls back to id 0 and the shared selected post is
     * shown.
     */
    public static PostFragment newInstance(Community community) {

        PostFragment postFragment = new PostFragment();
        postFragment.setCommunity(community);
        return postFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // When getArguments is null, the call throws, and the catch sets id 0. A bundle without
        // the key also yields 0.
        try {
            mPostId = getArguments().getInt(BUNDLE_ARG_POST_ID);
        } catch (Exception e) {
            mPostId = 0;
        }


        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected String getAnalyticsScreenName() {
        return "Community Post View";
    }

    @Override
    public void onResume() {
        super.onResume();
        // The subtitle is set only when this fragment is the one the user currently sees.
        if (getUserVisibleHint()) {
            ((MainActivity) getActivity()).setSubtitle("General", false);
        }
    }

    @Override
    protected void getFeed(int page) {
        hideAllEmptyStates();
        if (mPostId == 0) {
            Handler handler = new Handler(Looper.getMainLooper());
            // The post is taken from the shared selected post after 500ms instead of from the
            // network. This path calls finishLoading without a matching startLoading.
            handler.postDelayed(() -> {
                mPost = SharedMemoryManager.getInstance(getActivity()).getSelectedPost();
                mPost.prepareToDraw(getCommunity());
                ArrayList<Post> singlePostArray = new ArrayList<>();
                singlePostArray.add(mPost);

                addItems(singlePostArray);
                mPublished = true;
                finishLoading();
            }, 500);
        } else {
            // The spinner is shown only on the network path.
            startLoading();
            CommunityApi.getPost(
                    mPostId,
                    mUser,
                    getCommunity(),
                    new CommunityRequestDone<ArrayList<Post>>() {
                        @Override
                        public void onSuccess(ArrayList<Post> postObjects) {
                            addItems(postObjects);
                            finishLoading();
                        }

                        @Override
                        public void onError(ErrorCode error) {

                            finishLoading();
                            showEmptyStateBasedOnError(error);
                        }
                    }
            );
        }
    }

    @Override
    public void delegateAddNewPost(Post post) {
        // NOT USED
    }
}
