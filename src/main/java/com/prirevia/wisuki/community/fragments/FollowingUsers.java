/*
 * Lists the users followed by the user passed in the arguments under "user_feed", loading one page
 * per getUsers call. It does not override isShowBlockOnSwipe, so swipe blocking is left to the
 * base class.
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

public class FollowingUsers extends UserListFragment {

    private SocialUser mSocialUserRequested;

    public static FollowingUsers newInstance(Bundle args) {
        FollowingUsers fragment = new FollowingUsers();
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
            // Runs only for the visible page, setting the title and clearing the subtitle.
            getActivity().setTitle(WkUtilities.capitalize(this.getString(R.string.COM_Following)));
            ((MainActivity) getActivity()).setSubtitle(null, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read before super.onCreateView, so getUsers has the requested user ready.
        mSocialUserRequested = (SocialUser) getArguments().getSerializable("user_feed");
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected void getUsers(final int page) {
        CommunityApi.getFollowingList(mUser, mSocialUserRequested, page, new CommunityRequestDone<ArrayList<SocialUser>>() {
            @Override
            public void onSuccess(ArrayList<SocialUser> result) {
                // The refresh indicator stops on success and on error; a failed page adds nothing.
                FollowingUsers.this.mSwipeRefreshLayout.setRefreshing(false);
                addItems(result);
            }

            @Override
            public void onError(ErrorCode code) {
                FollowingUsers.this.mSwipeRefreshLayout.setRefreshing(false);
            }
        });
    }
}
