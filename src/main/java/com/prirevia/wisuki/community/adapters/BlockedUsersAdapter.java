/*
 * Shows blocked users in a swipeable list, where each row's pulled-out action unblocks the user.
 * Binding reuses the UsersAdapter holder: it sets the image, login and name, hides the follow icon
 * and wires the action to CommunityApi.unBlockUser.
 */
package com.prirevia.wisuki.community.adapters;

import android.content.Context;
import android.net.Uri;
import android.view.View;

import com.prirevia.wisuki.R;
import com.prirevia.wisuki.community.api.CommunityApi;
import com.prirevia.wisuki.community.models.SocialUser;
import com.prirevia.wisuki.interfaces.CommunityRequestDone;
import com.daimajia.swipe.SwipeLayout;

import java.util.ArrayList;

public class BlockedUsersAdapter extends UsersAdapter {

    public BlockedUsersAdapter(ArrayList<SocialUser> users, Context context, boolean enableSwipe) {

        // Passes true as the last argument to UsersAdapter; what that flag controls is decided
        // there.
        super(users, context, enableSwipe, true);
    }

    @Override
    protected void setUpHolder(UsersViewHolder holder, final int position) {

        SocialUser user = mUsers.get(position);
        final UsersViewHolder usersViewHolder = holder;

        Uri userThumbImageUri = Uri.parse(user.getUserThumbImageId());
        // Swiping follows the adapter-wide flag, and PullOut makes the action slide in alongside
        // the row.
        usersViewHolder.mSwipeLayout.setSwipeEnabled(mEnableSwipe);
        usersViewHolder.mUserImage.setImageURI(userThumbImageUri);
        usersViewHolder.mSwipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        usersViewHolder.mBlockRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The row is removed locally only once the server confirms the unblock.
                final SocialUser blockedUser = mUsers.get(position);
                // Sends the current session user (mUser) together with the blocked user;
                // removeUser is given the holder so the row can be taken out once the request
                // succeeds.
                CommunityApi.unBlockUser(mContext, mUser, blockedUser, new CommunityRequestDone<Boolean>() {

                    @Override
                    public void onSuccess(Boolean result) {
                        removeUser(blockedUser, usersViewHolder);
                    }

                    @Override
                    public void onError(ErrorCode code) {
                    }
                });
            }
        });

        // The shared block action is relabelled as "Unblock" for this list.
        usersViewHolder.mBlockTextView.setText(mContext.getString(R.string.Unblock));
        usersViewHolder.mUserLogin.setText(user.getLogin());
        usersViewHolder.mUserNiceName.setText(user.getName());
        usersViewHolder.mFollowImageView.setVisibility(View.GONE);

        // Registers the row with the swipe item manager at this position, so its open or closed
        // state follows the row as rows are recycled.
        mItemManger.bindView(usersViewHolder.itemView, position);
    }
}
