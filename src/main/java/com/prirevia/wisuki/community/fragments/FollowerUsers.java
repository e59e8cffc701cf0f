/*
 * Lists the followers of the user passed in the arguments under "user_feed", loading one page per
 * getUsers call. The requested user is read in onCreateView before the base view is built. Swipe
 * blocking is offered only when that user is the signed-in user.
 */
package com.prirevia.wisuki.community.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prirevia.wisuki.R;
import com.prirevia.wisuki.activities.MainActivity;
import com.prirevia.wisuki.community.api.CommunityApi;
import com.prirevia.wisuki.community.models.SocialUser;
import com.prirevia.wisuki.interfaces.CommunityRequestDone;
import com.prirevia.wisuki.singletons.WkUtilities;

import java.util.ArrayList;

public class FollowerUsers extends UserListFragment {
    private SocialUser mSocialUserRequested;

    public static FollowerUsers newInstance(Bundle args) {
        FollowerUsers fragment = new FollowerUsers();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResumeFromBackStack() {
        super.onResumeFromBackStack();
        onResume();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(getUserVisibleHint()) {
            // Only the visible page sets the title, and it clears the subtitle.
            getActivity().setTitle(WkUtilities.capitalize(this.getString(R.string.COM_Followers)));
            ((MainActivity) getActivity()).setSubtitle(null, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read before super.onCreateView, so the requested user is ready for getUsers and
        // isShowBlockOnSwipe.
        mSocialUserRequested = (SocialUser) getArguments().getSerializable("user_feed");
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected boolean isShowBlockOnSwipe() {
        // Compares ids, so blocking is offered on one's own follower list and not on another
        // user's.
        return mUser.getId() == mSocialUserRequested.getId();
    }

    @Override
    protected void getUsers(final int page) {
        CommunityApi.getFollowerList(mUser, mSocialUserRequested, page, new CommunityRequestDone<ArrayList<SocialUser>>() {
            @Override
            public void onSuccess(ArrayList<SocialUser> result) {
                // The refresh indicator stops on both outcomes; on error nothing is added and the
                // list keeps its items.
                FollowerUsers.this.mSwipeRefreshLayout.setRefreshing(false);
                addItems(result);
            }

            @Override
            public void onError(CommunityRequestDone.ErrorCode code) {
                FollowerUsers.this.mSwipeRefreshLayout.setRefreshing(false);
            }
        });
    }
}
