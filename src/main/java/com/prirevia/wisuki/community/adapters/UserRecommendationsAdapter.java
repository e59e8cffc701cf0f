/*
 * Shows recommended users in a RecyclerView. Each row has a thumbnail, a bold link-colored name, a
 * matching-spots line, a close button and a follow toggle, and a footer row is added for paging.
 * setUpHolder binds the rows, and its click listeners change the shared list mUsers and the
 * SocialUser models, then post granular change notifications. Rejecting or following a user
 * removes its row; with a result cap, notifyUserMovedUnderCap reports the user who slides into the
 * last visible slot. Follow and unfollow redraw the button before the request and roll back
 * through revertFollowState on error.
 */
package com.prirevia.wisuki.community.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.prirevia.wisuki.R;
import com.prirevia.wisuki.activities.MainActivity;
import com.prirevia.wisuki.community.api.CommunityApi;
import com.prirevia.wisuki.community.fragments.UserFeed;
import com.prirevia.wisuki.community.models.SocialUser;
import com.prirevia.wisuki.community.models.UserRecommendation;
import com.prirevia.wisuki.community.util.ClickableStringBuilder;
import com.prirevia.wisuki.community.util.Utils;
import com.prirevia.wisuki.helpers.DialogsHelper;
import com.prirevia.wisuki.helpers.Session;
import com.prirevia.wisuki.interfaces.CommunityRequestDone;
import com.prirevia.wisuki.objects.User;
import com.prirevia.wisuki.util.Compat;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

public class UserRecommendationsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type ids; getItemViewType yields VIEW_FOOTER only for the position one past the last
     * user.
     */
    protected final int VIEW_FOOTER = 0;
    protected final int VIEW_ITEM = 1;

    /**
     * Holds the caller's list itself, not a copy, so removals below change it for its owner too;
     * updateAdapter swaps in a new list.
     */
    private ArrayList<UserRecommendation> mUsers;
    private Context mContext;
    /**
     * When false and there is no cap, getItemCount adds one footer row.
     */
    private boolean mLastPage;
    private User mUser;
    /**
     * Zero means uncapped; otherwise at most this many rows are shown and no footer appears.
     */
    private int mMaxResults;
    /**
     * May be null; it is checked before use.
     */
    private RecommendationsTracker mRecommendationsTracker;

    public UserRecommendationsAdapter(ArrayList<UserRecommendation> users,
                                      Context context, boolean lastPage,
                                      int maxResults,
                                      RecommendationsTracker recommendationsTracker) {
        mUsers = users;
        mLastPage = lastPage;
        mContext = context;
        // The user is read from the session here; follow and unfollow read it again on tap.
        mUser = Session.getInstance(mContext).getUser();
        mMaxResults = maxResults;
        mRecommendationsTracker = recommendationsTracker;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;

        // Any type other than VIEW_ITEM, including VIEW_FOOTER, gets the footer layout.
        if (viewType == VIEW_ITEM) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.user_recommendation_item, parent, false);
            viewHolder = new RecommendationsViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.search_footer, parent, false);
            viewHolder = new FooterViewHolder(v);
        }

        return viewHolder;
    }

    /**
     * position must index mUsers; footer positions never reach here because onBindViewHolder
     * filters by holder type.
     */
    protected void setUpHolder(RecommendationsViewHolder usersViewHolder, int position) {
        UserRecommendation recommendation = mUsers.get(position);
        final SocialUser user = recommendation.getUser();
        Uri imageUrl = Uri.parse(user.getUserThumbImageId());
        // The holder keeps the recommendation it currently shows so the click handlers can find
        // its current index, which may have shifted since binding.
        usersViewHolder.setUser(recommendation);
        usersViewHolder.mUserImage.setImageURI(imageUrl);
        usersViewHolder.mMatchingSpots.setText(recommendation.getMatchingSpots());
        final SpannableString nameString = new SpannableString(user.getName());
        // The name gets link color and bold styling before it is set on the title view.
        SpannableString userNiceNameClickable = new ClickableStringBuilder()
                .setText(nameString)
                .setColor(ContextCompat.getColor(mContext, R.color.link_color))
                .setBold(true)
                .setTag(user.getName(), null)
                .build();

        usersViewHolder.mCloseRecommendationImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Looks up by object rather than adapter position; -1 means the row was already
                // removed, for instance by a pending follow removal, and the tap is then ignored.
                int index = mUsers.indexOf(usersViewHolder.recommendation);
                if (index != -1) {
                    // Sends the rejection through CommunityApi, counts one more rejection in the
                    // session, then drops the row; when the list becomes empty the tracker is
                    // told.
                    CommunityApi.rejectFriendRecommendation(mUser,
                            usersViewHolder.recommendation.getUser());
                    notifyItemRemoved(index);
                    Session.getInstance(mContext).incrementRejectionsCount(1);
                    mUsers.remove(index);
                    // Example with a cap of 3 and 5 users: after removal 4 remain, so the fourth
                    // user fills row 2.
                    notifyUserMovedUnderCap();
                    if (mUsers.size() == 0 && mRecommendationsTracker != null) {
                        mRecommendationsTracker.onRecommendationsConsumed();
                    }
                }
            }
        });

        usersViewHolder.mUserNiceName.setText(userNiceNameClickable);
        usersViewHolder.mItemRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                args.putSerializable("user_feed", user);
                UserFeed feed = UserFeed.newInstance(args);
                // Opens the user's feed only when the context is MainActivity; otherwise the tap
                // does nothing.
                if (mContext instanceof MainActivity) {
                    ((MainActivity) mContext).collapseSearchView(feed);
                }

            }
        });

        // The following flag lives on the SocialUser model, so the button state survives
        // rebinding.
        if (user.isFollowing()) {
            drawUnfollowButton(user, usersViewHolder);
        } else {
            drawFollowButton(user, usersViewHolder);
        }

        usersViewHolder.mFollowImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-reads the session user so that a login made after the adapter was created is
                // used for the request.
                mUser = Session.getInstance(mContext).getUser();
                if (Utils.verifyUserLoggedIn(mUser, mContext)) {
                    if (user.isFollowing()) {
                        // Unfollow needs confirmation in a dialog; follow acts at once.
                        DialogsHelper.showUnfollowAlertDialog(mContext, user, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The button shows Follow before the request finishes; an error
                                // restores following to true.
                                drawFollowButton(user, usersViewHolder);
                                CommunityApi.unFollowUser(mContext, mUser, user, new CommunityRequestDone<Boolean>() {
                                    @Override
                                    public void onSuccess(Boolean response) {

                                    }

                                    @Override
                                    public void onError(CommunityRequestDone.ErrorCode errorCodeMessage) {
                                        revertFollowState(user, usersViewHolder, true);
                                    }
                                });
                            }
                        });
                    } else {
                        drawUnfollowButton(user, usersViewHolder);

                        // After 400 ms the followed user's row is removed unless it is already
                        // gone, so the switched button is visible briefly before the row leaves.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                int index = mUsers.indexOf(usersViewHolder.recommendation);
                                if (index != -1) {
                                    notifyItemRemoved(index);
                                    mUsers.remove(index);
                                    notifyUserMovedUnderCap();
                                }
                            }
                        }, 400);

                        // Runs alongside the delayed removal; an error resets the flag to false
                        // even if the row has already left.
                        CommunityApi.followUser(mContext, mUser, user, new CommunityRequestDone<Boolean>() {
                            @Override
                            public void onSuccess(Boolean response) {

                            }

                            @Override
                            public void onError(CommunityRequestDone.ErrorCode errorCodeMessage) {
                                revertFollowState(user, usersViewHolder, false);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Both draw helpers set the model flag first, because drawFollowingFollowersLayout chooses its
     * images from it.
     */
    private void drawFollowButton(SocialUser user, RecommendationsViewHolder usersViewHolder) {
        user.setFollowing(false);
        drawFollowingFollowersLayout(user, usersViewHolder);
    }

    private void drawUnfollowButton(SocialUser user, RecommendationsViewHolder usersViewHolder) {
        user.setFollowing(true);
        drawFollowingFollowersLayout(user, usersViewHolder);
    }

    private void revertFollowState(SocialUser user, RecommendationsViewHolder usersViewHolder, boolean following) {
        user.setFollowing(following);
        // By the time a request fails, the holder may have been recycled for another user or
        // removed. The view is therefore redrawn only if its position still maps to this same
        // SocialUser object, while the model flag is reset either way.
        int pos = usersViewHolder.getAdapterPosition();
        if (pos != RecyclerView.NO_POSITION && pos < mUsers.size() && mUsers.get(pos).getUser() == user) {
            drawFollowingFollowersLayout(user, usersViewHolder);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // Footer holders need no binding.
        if (holder instanceof RecommendationsViewHolder) {
            RecommendationsViewHolder usersViewHolder = (RecommendationsViewHolder) holder;
            setUpHolder(usersViewHolder, position);
        }
    }

    private void drawFollowingFollowersLayout(SocialUser user, RecommendationsViewHolder usersViewHolder) {
        // Following shows the unfollow images, otherwise the follow ones.
        if (user.isFollowing()) {
            Compat.setBackground(usersViewHolder.mFollowImageView, ContextCompat.getDrawable(mContext,
                    R.drawable.unfollow_background));
            usersViewHolder.mFollowImageView.setImageResource(R.drawable.unfollow_short);
        } else {
            Compat.setBackground(usersViewHolder.mFollowImageView, ContextCompat.getDrawable(mContext,
                    R.drawable.follow_background));
            usersViewHolder.mFollowImageView.setImageResource(R.drawable.follow_short);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Example: with 4 users, no cap and not on the last page, the count is 5 and position 4 is
        // the footer.
        return (position == mUsers.size()) ? VIEW_FOOTER : VIEW_ITEM;
    }

    /**
     * Replaces the list and the paging flag, then redraws every row.
     */
    public void updateAdapter(ArrayList<UserRecommendation> users, boolean lastPage) {
        mUsers = users;
        mLastPage = lastPage;
        notifyDataSetChanged();
    }

    /**
     * In a capped list a removed row is followed by the first user past the cap, so the row count
     * stays at the cap: that user is reported as inserted in the last row.
     */
    private void notifyUserMovedUnderCap() {
        // Example with cap 3: 4 users become 3 after a removal, 3 >= 3, so row 2 is inserted; 3
        // becoming 2 inserts nothing and the count shrinks.
        if (mMaxResults != 0 && mUsers.size() >= mMaxResults) {
            notifyItemInserted(mMaxResults - 1);
        }
    }

    @Override
    public int getItemCount() {
        // Uncapped, there is one extra footer row unless on the last page; capped, the count is
        // min(size, cap) and never includes a footer.
        if (mMaxResults == 0) {
            return mLastPage ? mUsers.size() : mUsers.size() + 1;
        } else {
            return (mUsers.size() > mMaxResults ? mMaxResults : mUsers.size());
        }
    }

    public static class RecommendationsViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.followSearchIV)
        public ImageView mFollowImageView;
        @BindView(R.id.userThumbSDV)
        public SimpleDraweeView mUserImage;
        @BindView(R.id.closeRecommendationIV)
        public ImageView mCloseRecommendationImageView;
        @BindView(R.id.titleTV)
        public TextView mUserNiceName;
        @BindView(R.id.subtitleTV)
        public TextView mMatchingSpots;
        @BindView(R.id.itemRL)
        public RelativeLayout mItemRelativeLayout;

        /**
         * Set on every bind by setUpHolder.
         */
        public UserRecommendation recommendation;

        public RecommendationsViewHolder(View v) {
            super(v);
            // Fills the @BindView fields through the generated binding class.
            ButterKnife.bind(this, v);
        }

        public void setUser(UserRecommendation recommendation) {
            this.recommendation = recommendation;
        }
    }

    public static class FooterViewHolder extends RecyclerView.ViewHolder {
        public FooterViewHolder(View v) {
            super(v);
        }
    }

    /**
     * Notified when rejections empty the list.
     */
    public interface RecommendationsTracker {
        void onRecommendationsConsumed();
    }
}
