/*
 * Shows a paged list of social users in a RecyclerView, each row with a thumbnail, the login plus
 * follower count, a clickable display name, a follow toggle and a swipe-out block action. While
 * more pages remain, one extra footer row with a loading view follows the users. Follow and
 * unfollow redraw the button and flip the user's following flag first, then call CommunityApi, and
 * restore the flag if the request fails. Blocking removes the row only after the server succeeds.
 * Tapping a row opens that user's feed, either through the owning Community fragment or, without
 * one, through CommunityFactory and MainActivity.
 */
package com.prirevia.wisuki.community.adapters;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.prirevia.wisuki.R;
import com.prirevia.wisuki.activities.MainActivity;
import com.prirevia.wisuki.community.api.CommunityApi;
import com.prirevia.wisuki.community.fragments.Community;
import com.prirevia.wisuki.community.fragments.CommunityFactory;
import com.prirevia.wisuki.community.fragments.UserFeed;
import com.prirevia.wisuki.community.models.SocialUser;
import com.prirevia.wisuki.community.util.ClickableStringBuilder;
import com.prirevia.wisuki.community.util.Utils;
import com.prirevia.wisuki.helpers.DialogsHelper;
import com.prirevia.wisuki.helpers.Session;
import com.prirevia.wisuki.interfaces.CommunityRequestDone;
import com.prirevia.wisuki.objects.User;
import com.prirevia.wisuki.util.Compat;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

public class UsersAdapter extends RecyclerSwipeAdapter<RecyclerView.ViewHolder> {

    /**
     * Null when built with the Context constructor, so the row click in setUpHolder takes the
     * CommunityFactory path instead of adding a fragment.
     */
    protected Community mCommunity;
    protected ArrayList<SocialUser> mUsers;
    /**
     * The signed-in user from Session, read at construction and read again on each follow tap, so
     * a login made after the adapter was built is picked up there.
     */
    protected User mUser;
    protected boolean mEnableSwipe;
    protected Context mContext;
    /**
     * When false, getItemCount adds one footer row after the last user.
     */
    protected boolean mLastPage;
    /**
     * getItemViewType returns these two values, and onCreateViewHolder builds a footer for any
     * type other than VIEW_ITEM.
     */
    protected final int VIEW_FOOTER = 0;
    protected final int VIEW_ITEM = 1;

    /**
     * The context is taken from the Community fragment, so the fragment should be attached when
     * this runs.
     */
    public UsersAdapter(ArrayList<SocialUser> users, Community community, boolean lastPage, boolean enableSwipe) {
        mUsers = users;
        mLastPage = lastPage;
        mContext = community.getContext();
        mCommunity = community;
        mUser = Session.getInstance(mContext).getUser();
        mEnableSwipe = enableSwipe;
    }

    public UsersAdapter(ArrayList<SocialUser> users, Context context, boolean lastPage, boolean enableSwipe) {
        mUsers = users;
        mLastPage = lastPage;
        mContext = context;
        mUser = Session.getInstance(mContext).getUser();
        mEnableSwipe = enableSwipe;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        if (viewType == VIEW_ITEM) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_user_item,
                    parent, false);
            holder = new UsersViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_footer,
                    parent, false);
            holder = new FooterViewHolder(v);
        }
        return holder;
    }

    /**
     * Replaces the list reference rather than appending, so the caller passes the full list so
     * far; notifyDataSetChanged rebinds every row and recomputes whether the footer is shown.
     */
    public void updateAdapter(ArrayList<SocialUser> newItemsList, boolean isLastPage) {
        mUsers = newItemsList;
        mLastPage = isLastPage;
        notifyDataSetChanged();
    }

    /**
     * Only stores the flag; rows already bound keep their swipe setting until setUpHolder runs for
     * them again.
     */
    public void showBlockOnSwipe(boolean allowBlock) {
        mEnableSwipe = allowBlock;
    }

    /**
     * Only stores the flag without notifying; the footer appears or disappears once a notify call,
     * such as the one in updateAdapter, refreshes the list.
     */
    public void isLastPage(boolean lastPage) {
        mLastPage = lastPage;
    }

    /**
     * Binds one user row and installs its listeners; position indexes mUsers, which
     * getItemViewType guarantees by sending position mUsers.size() to the footer.
     */
    protected void setUpHolder(final UsersViewHolder mHolder, final int position) {

        final SocialUser user = mUsers.get(position);
        final Uri uri = Uri.parse(user.getUserThumbImageId());

        // Set on every bind because holders are recycled between rows that may differ in swipe
        // setting.
        mHolder.mSwipeLayout.setSwipeEnabled(mEnableSwipe);

        mHolder.mUserImage.setImageURI(uri);

        // PullOut slides the block action in beside the row as the row is swiped.
        mHolder.mSwipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        // The row is removed locally only once the server confirms the block.
        mHolder.mBlockRelativeLayout.setOnClickListener(view -> {
            final SocialUser blockedUser = mUsers.get(position);
            CommunityApi.blockUser(mContext, mUser, blockedUser,
                    new CommunityRequestDone<Boolean>() {
                        @Override
                        public void onSuccess(Boolean obj) {
                            removeUser(blockedUser, mHolder);
                        }

                        @Override
                        public void onError(ErrorCode error) {
                        }
                    }
            );
        });

        // Builds for example "surfer · 1 follower" or "surfer · 12 followers" from the lowercased
        // strings; with 0 followers only the login is shown.
        String nameString = user.getLogin();
        if (user.getFollowers() > 0) {
            nameString += " \u00b7 " + user.getFollowers();
            if (user.getFollowers() == 1) {
                nameString += " " + mContext.getString(R.string.COM_Follower).toLowerCase();
            } else {
                nameString += " " + mContext.getString(R.string.COM_Followers).toLowerCase();
            }
        }
        mHolder.mUserLogin.setText(nameString);

        // Styles the display name bold in the link colour through ClickableStringBuilder; the cast
        // expects build to return a SpannableString.
        SpannableString userName = new SpannableString(user.getName());
        userName = (SpannableString) new ClickableStringBuilder().setText(userName)
                .setColor(ContextCompat.getColor(mContext,R.color.link_color))
                .setBold(true)
                .setTag(user.getName(), null)
                .build();

        mHolder.mUserNiceName.setText(userName);

        // With a Community the new UserFeed is pushed through addFragment; otherwise
        // CommunityFactory gets the user and, when the context is a MainActivity,
        // collapseSearchView receives the new fragment.
        mHolder.mItemRelativeLayout.setOnClickListener(view -> {
            Bundle bundle = new Bundle();
            bundle.putSerializable("user_feed", user);
            UserFeed userFeed = UserFeed.newInstance(bundle);
            if (mCommunity != null) {
                mCommunity.addFragment(userFeed);
            } else {
                CommunityFactory.buildUserFeedCommunity(user);
                if (mContext instanceof MainActivity) {
                    ((MainActivity) mContext).collapseSearchView(userFeed);
                }
            }
        });

        // The button follows the model's flag, which the draw methods also write, so a rebound row
        // shows the last chosen state.
        if (user.isFollowing()) {
            drawUnfollowButton(user, mHolder);
        } else {
            drawFollowButton(user, mHolder);
        }

        // Nothing happens unless verifyUserLoggedIn accepts the freshly read session user.
        mHolder.mFollowImageView.setOnClickListener(view -> {
            mUser = Session.getInstance(mContext).getUser();
            if (Utils.verifyUserLoggedIn(mUser, mContext)) {

                if (user.isFollowing()) {
                    // Unfollow waits for the dialog's listener; the button is flipped before the
                    // request is sent, and an error sets the flag back to following.
                    DialogsHelper.showUnfollowAlertDialog(mContext, user, (dialogInterface, i) -> {
                        drawFollowButton(user, mHolder);
                        CommunityApi.unFollowUser(mContext, mUser, user,
                                new CommunityRequestDone<Boolean>() {
                                    @Override
                                    public void onSuccess(Boolean response) {
                                        //Callback not necessary
                                    }

                                    @Override
                                    public void onError(ErrorCode error) {
                                        revertFollowState(user, mHolder, true);
                                    }
                                });
                    });
                } else {
                    // Follow is applied at once without a dialog; on error the flag goes back to
                    // not following.
                    drawUnfollowButton(user, mHolder);
                    CommunityApi.followUser(mContext, mUser, user, new CommunityRequestDone<Boolean>() {
                        @Override
                        public void onSuccess(Boolean response) {
                            //Callback not necessary
                        }

                        @Override
                        public void onError(ErrorCode error) {
                            revertFollowState(user, mHolder, false);
                        }
                    });
                }
            }
        });
        // Registers the row with the swipe item manager, which keeps track of open rows by
        // position.
        mItemManger.bindView(mHolder.itemView, position);
    }

    /**
     * Footer rows get no binding; their layout alone shows loading.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof UsersViewHolder) {
            setUpHolder((UsersViewHolder) holder, position);
        }
    }

    /**
     * Both draw helpers write the flag into the SocialUser before redrawing, so after either runs
     * the model and the button agree.
     */
    private void drawFollowButton(SocialUser user, UsersViewHolder mHolder) {
        user.setFollowing(false);
        drawFollowingFollowersLayout(user, mHolder);
    }

    private void drawUnfollowButton(SocialUser user, UsersViewHolder mHolder) {
        user.setFollowing(true);
        drawFollowingFollowersLayout(user, mHolder);
    }

    /**
     * Removes the user's row, looked up again since the list may have changed while the request
     * ran. The open swipe layout is forgotten before the row is removed. The following rows are
     * then rebound so the positions their listeners captured match the shorter list.
     */
    protected void removeUser(SocialUser user, UsersViewHolder holder) {
        int index = mUsers.indexOf(user);
        if (index < 0) {
            return;
        }
        mItemManger.removeShownLayouts(holder.mSwipeLayout);
        mUsers.remove(index);
        notifyItemRemoved(index);
        // Example: removing index 2 of 6 users leaves 5, and rows from index 2 on are rebound.
        notifyItemRangeChanged(index, mUsers.size());
        mItemManger.closeAllItems();
    }

    /**
     * The model flag is always restored; the button is redrawn only if this holder still shows the
     * same user object, since it may have been recycled for another row while the request ran.
     */
    private void revertFollowState(SocialUser user, UsersViewHolder mHolder, boolean following) {
        user.setFollowing(following);
        int pos = mHolder.getAdapterPosition();
        if (pos != RecyclerView.NO_POSITION && pos < mUsers.size() && mUsers.get(pos) == user) {
            drawFollowingFollowersLayout(user, mHolder);
        }
    }

    /**
     * Following shows the unfollow background and icon; otherwise the follow pair is shown.
     */
    private void drawFollowingFollowersLayout(SocialUser user, UsersViewHolder mHolder) {
        if (user.isFollowing()) {
            Compat.setBackground(mHolder.mFollowImageView,
                    ContextCompat.getDrawable(mContext,R.drawable.unfollow_background));
            mHolder.mFollowImageView.setImageResource(R.drawable.unfollow_short);
        } else {
            Compat.setBackground(mHolder.mFollowImageView,
                    ContextCompat.getDrawable(mContext,R.drawable.follow_background));
            mHolder.mFollowImageView.setImageResource(R.drawable.follow_short);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Example: 10 users with more pages give 11 items, and position 10 is the footer. On the
        // last page the count equals the size, so this branch is not reached.
        if (position == mUsers.size()) {
            return VIEW_FOOTER;
        } else {
            return VIEW_ITEM;
        }
    }

    @Override
    public int getItemCount() {
        if (!mLastPage) {
            //If there is not the last page
            //We add 1 more item so we can add the footer loading view
            return mUsers.size() + 1;
        } else {
            return mUsers.size();
        }
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        // Every user row uses the same SwipeLayout id inside search_user_item.
        return R.id.swipe;
    }

    /**
     * Looks up the row's views once per inflated layout and keeps them for every later rebind.
     */
    public static class UsersViewHolder extends RecyclerView.ViewHolder {

        public SimpleDraweeView mUserImage;
        public TextView mUserNiceName;
        public TextView mUserLogin;
        public RelativeLayout mItemRelativeLayout;
        public ImageView mFollowImageView;
        public SwipeLayout mSwipeLayout;
        public RelativeLayout mBlockRelativeLayout;
        public TextView mBlockTextView;

        public UsersViewHolder(View itemView) {
            super(itemView);
            mUserImage = (SimpleDraweeView) itemView.findViewById(R.id.userThumbSDV);
            mUserNiceName = (TextView) itemView.findViewById(R.id.titleTV);
            mUserLogin = (TextView) itemView.findViewById(R.id.subtitleTV);
            mItemRelativeLayout = (RelativeLayout) itemView.findViewById(R.id.itemRL);
            mFollowImageView = (ImageView) itemView.findViewById(R.id.followSearchIV);
            mSwipeLayout = (SwipeLayout) itemView.findViewById(R.id.swipe);
            mBlockRelativeLayout = (RelativeLayout) itemView.findViewById(R.id.blockRL);
            mBlockTextView = (TextView) itemView.findViewById(R.id.blockTV);
        }
    }

    /**
     * Holds the search_footer layout; nothing is bound to it.
     */
    public static class FooterViewHolder extends RecyclerView.ViewHolder {

        //Default constructor because it will be loading only
        public FooterViewHolder(View itemView) {
            super(itemView);
        }
    }
}
