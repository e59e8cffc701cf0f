/*
 * Shows the user's notifications in a RecyclerView with three kinds of row: one empty-state row
 * when the list is empty, one row per notification, and a trailing footer while more pages remain.
 * Binding a notification row sets the sender thumbnail, the follow toggle, the read or unread
 * background, the date and a message built around the sender login. Taps open the sender's feed or
 * the notification's post through the owning CommunityFragment. Opening a notification and
 * toggling follow both write to Realm inside a transaction and then call notifyDataSetChanged, so
 * each visible row rebinds from the updated objects. Follow changes are drawn before the network
 * call and reverted in onError.
 */
package com.prirevia.wisuki.community.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.prirevia.wisuki.R;
import com.prirevia.wisuki.community.api.CommunityApi;
import com.prirevia.wisuki.community.fragments.CommunityFragment;
import com.prirevia.wisuki.community.fragments.PostFragment;
import com.prirevia.wisuki.community.fragments.UserFeed;
import com.prirevia.wisuki.community.models.SocialUser;
import com.prirevia.wisuki.community.models.realm_objects.SocialUserRealm;
import com.prirevia.wisuki.community.models.realm_objects.UserNotifications;
import com.prirevia.wisuki.community.util.ClickableStringBuilder;
import com.prirevia.wisuki.community.util.ClickableStringListener;
import com.prirevia.wisuki.community.util.Utils;
import com.prirevia.wisuki.helpers.DialogsHelper;
import com.prirevia.wisuki.helpers.Session;
import com.prirevia.wisuki.interfaces.CommunityRequestDone;
import com.prirevia.wisuki.objects.User;
import com.prirevia.wisuki.singletons.RealmUtils;
import com.prirevia.wisuki.util.Compat;
import com.daimajia.swipe.SwipeLayout;
import com.facebook.drawee.view.SimpleDraweeView;

import io.realm.Realm;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * Adapter to display the user notifications. Clicking a notification opens either the related post
 * or the sender's feed, depending on its action.
 */
public class UserSocialActivityAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    /****** View type int ******/
    private final int VIEW_FOOTER = 0;
    /**
     * Returned by getItemViewType. onCreateViewHolder checks only the footer and empty-state
     * values, so VIEW_ITEM and any other value get the notification row layout.
     */
    private final int VIEW_ITEM = 1;
    private final int VIEW_EMPTY_STATE = 2;

    /**
     * Compared with UserNotifications.getAction() in loadFragmentBasedOnAction. An action outside
     * these three still marks the notification read but opens nothing.
     */
    private final int ACTION_NONE = 0;
    private final int ACTION_POST = 1;
    private final int ACTION_USER = 2;

    /****** Member variables ******/
    private Context mContext;
    /**
     * Every navigation in this adapter goes through this fragment's addFragment; post rows also
     * take its getCommunity().
     */
    private CommunityFragment communityFragment;
    private ArrayList<UserNotifications> mSocialActivities;
    /**
     * When false, getItemCount adds one footer row after the last notification, as long as the
     * list is not empty.
     */
    private boolean mLastPage;
    private User mUser;

    /**
     * The list is kept by reference, not copied, so the caller and this adapter share the same
     * items. The session user is read once here; follow and unfollow requests read it again on tap.
     */
    public UserSocialActivityAdapter(CommunityFragment communityFragment, ArrayList<UserNotifications> mSocialActivities, boolean mLastPage)
    {
        // The context is captured once and reused for every Realm, resource, dialog and API call,
        // so the fragment needs to be attached when the adapter is built.
        this.mContext = communityFragment.getContext();
        this.mUser = Session.getInstance(mContext).getUser();
        this.mSocialActivities = mSocialActivities;
        this.communityFragment = communityFragment;
        this.mLastPage = mLastPage;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Each layout is inflated with attachToRoot false, because RecyclerView attaches the row
        // itself.
        if (viewType == VIEW_FOOTER)
        {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_footer, parent, false);
            return new FooterViewHolder(view);
        }
        else if (viewType == VIEW_EMPTY_STATE)
        {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_empty_state, parent, false);
            return new EmptyStateViewHolder(view);
        }
        else
        {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_user_item, parent, false);
            return new UserSocialActivityViewHolder(view);
        }
    }

    /****** ViewHolder Classes ******/

    public static class FooterViewHolder extends RecyclerView.ViewHolder
    {
        /**
         * The footer binds no fields; onBindViewHolder leaves it exactly as inflated.
         */
        public FooterViewHolder(View view)
        {
            super(view);
        }
    }

    public static class EmptyStateViewHolder extends RecyclerView.ViewHolder
    {
        @BindView(R.id.emptyStateTV)
        public TextView emptyStateTextView;

        public EmptyStateViewHolder(View view)
        {
            super(view);
            ButterKnife.bind(this, view);

        }
    }

    public static class UserSocialActivityViewHolder extends RecyclerView.ViewHolder
    {
        @BindView(R.id.titleTV)
        public TextView notificationInfoTextView;

        @BindView(R.id.subtitleTV)
        public TextView notificationDateTextView;

        @BindView(R.id.userThumbSDV)
        public SimpleDraweeView thumbnailSimpleDraweeView;

        @BindView(R.id.followSearchIV)
        public ImageView followImageView;

        @BindView(R.id.swipe)
        public SwipeLayout swipeLayout;

        @BindView(R.id.itemRL)
        public View mRootView;

        public UserSocialActivityViewHolder(View view)
        {
            super(view);
            ButterKnife.bind(this, view);
            // LinkMovementMethod makes the clickable span in the message react to taps. It also
            // sets and clears the text selection, which setActionListener reads.
            notificationInfoTextView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }


    /****** Private methods ******/

    // mark the sender as not followed and redraw
    private void drawFollowButton(SocialUserRealm socialUserRealm)
    {
        // Stores following=false, and the redraw then shows the follow icon through
        // drawFollowingFollowersLayout. The object is Realm-managed, so the write has to happen
        // inside a transaction. notifyDataSetChanged rebinds every row, and each row reads the new
        // flag.
        Realm realm = RealmUtils.buildDatabase(mContext);
        realm.beginTransaction();
        socialUserRealm.setFollowing(false);
        realm.commitTransaction();
        realm.close();

        notifyDataSetChanged();
    }

    /**
     * Mirror of drawFollowButton: stores following=true, so the next bind shows the unfollow icon.
     */
    private void drawUnfollowButton(SocialUserRealm socialUserRealm)
    {
        Realm realm = RealmUtils.buildDatabase(mContext);
        realm.beginTransaction();
        socialUserRealm.setFollowing(true);
        realm.commitTransaction();
        realm.close();

        notifyDataSetChanged();
    }

    private void drawFollowingFollowersLayout(SocialUserRealm socialUserRealm, UserSocialActivityViewHolder viewHolder)
    {
        // Following shows the unfollow background and icon, because a tap will then unfollow. Not
        // following shows the follow pair.
        if (socialUserRealm.isFollowing())
        {
            Compat.setBackground(viewHolder.followImageView, ContextCompat.getDrawable(mContext, R.drawable.unfollow_background));
            viewHolder.followImageView.setImageResource(R.drawable.unfollow_short);
        }
        else
        {
            Compat.setBackground(viewHolder.followImageView, ContextCompat.getDrawable(mContext, R.drawable.follow_background));
            viewHolder.followImageView.setImageResource(R.drawable.follow_short);
        }
    }

    /**
     * Replaces the list reference and the paging flag, then redraws everything. For example, a new
     * list of 20 with lastPage false gives 21 rows, the last one being the footer.
     */
    public void updateAdapter(ArrayList<UserNotifications> socialActivities, boolean lastPage)
    {
        mSocialActivities = socialActivities;
        this.mLastPage = lastPage;
        notifyDataSetChanged();
    }

    private void setBackgroundColor(UserSocialActivityViewHolder holder, UserNotifications userNotification)
    {
        // Every bind sets one of the two colours, so a recycled row never keeps the previous
        // item's background.
        if(!userNotification.isRead())
            holder.mRootView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.comment_selected_background));
        else
            holder.mRootView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.white));
    }

    private void setNotificationMessage(UserSocialActivityViewHolder holder, UserNotifications userNotification)
    {
        // The login is passed to ClickableStringBuilder as the tag for the listener below, which
        // opens the sender's feed.
        final String login = userNotification.getSender().getLogin();
        // The SocialUser copy is made at bind time and captured by the listener, so the feed opens
        // with the sender data as of the last bind.
        final SocialUser sender = new SocialUser(userNotification.getSender());
        SpannableString ssb = new SpannableString(userNotification.getMessage());
        SpannableString cs = new ClickableStringBuilder()
                .setText(ssb)
                .setColor(ContextCompat.getColor(mContext, R.color.link_color))
                .setBold(true)
                .setTag(login, new ClickableStringListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // The feed receives the sender under the "user_feed" key, the same key the
                        // thumbnail listener and the ACTION_USER case use.
                        Bundle args = new Bundle();
                        args.putSerializable("user_feed", sender);
                        UserFeed userFeed = UserFeed.newInstance(args);
                        communityFragment.addFragment(userFeed);
                    }
                })
                .build();
        holder.notificationInfoTextView.setText(cs);
    }

    // click listener will open either Post or User, depends on the action
    private void setActionListener(final UserSocialActivityViewHolder holder, final UserNotifications userNotifications)
    {
        holder.notificationInfoTextView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // getSelectionStart and getSelectionEnd return -1 when the text has no selection.
                // LinkMovementMethod selects a link span while it is touched, so -1 for both means
                // the tap missed the login link. Only then does the notification's own action
                // open, which keeps a link tap from opening two screens.
                int start = holder.notificationInfoTextView.getSelectionStart();
                int end = holder.notificationInfoTextView.getSelectionEnd();

                if (start == -1 && end == -1)
                    loadFragmentBasedOnAction(userNotifications);

            }
        });

        // Taps elsewhere on the row land here; the thumbnail and the follow icon have their own
        // listeners.
        holder.mRootView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                loadFragmentBasedOnAction(userNotifications);
            }
        });
    }

    /**
     * Runs for every action, including ACTION_NONE. It marks the notification read on the server
     * and locally, redraws, and only then navigates.
     */
    private void loadFragmentBasedOnAction(UserNotifications userNotification)
    {
        // mark as read the following notification
        CommunityApi.setNotificationRead(mContext, userNotification);
        // change background colour
        Realm realm = RealmUtils.buildDatabase(mContext);
        // The notification is Realm-managed, so the flag is set inside a transaction. Once read is
        // true, setBackgroundColor paints the row white on the next bind.
        realm.beginTransaction();
        userNotification.setRead(true);
        realm.commitTransaction();
        realm.close();
        // redraw the list item
        notifyDataSetChanged();

        int action = userNotification.getAction();

        switch (action)
        {
            case ACTION_NONE:
                break;
            case ACTION_POST:
                try
                {
                    // The raw args hold JSON; for example {"post_id": 42} opens PostFragment for
                    // post 42 in the fragment's current community. Malformed JSON or a missing or
                    // non-numeric post_id raises JSONException, which is only printed, so the tap
                    // marks the notification read but opens nothing.
                    JSONObject args = new JSONObject(userNotification.getArgsRaw());
                    PostFragment postFragment = PostFragment.newInstance(args.getInt("post_id"), communityFragment.getCommunity());
                    communityFragment.addFragment(postFragment);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
                break;
            case ACTION_USER:
                // Opens the sender's feed the same way the thumbnail tap does.
                SocialUser socialUser = new SocialUser(userNotification.getSender());
                Bundle args = new Bundle();
                args.putSerializable("user_feed", socialUser);
                UserFeed userFeed = UserFeed.newInstance(args);
                communityFragment.addFragment(userFeed);
                break;
        }
    }

    private void bindUserSocialActivityViewHolder(final UserSocialActivityViewHolder holder, final int position)
    {
        // Position is always below the list size here: this holder type is created only for
        // VIEW_ITEM, which getItemViewType never returns for the footer position or for an empty
        // list.
        final UserNotifications userNotification = mSocialActivities.get(position);
        final SocialUserRealm senderRealm = userNotification.getSender();

        // Fresco's SimpleDraweeView loads the thumbnail from the sender's stored image id, parsed
        // as a URI.
        Uri userThumbImageIDURI = Uri.parse(senderRealm.getUserThumbImageId());
        holder.thumbnailSimpleDraweeView.setImageURI(userThumbImageIDURI);

        // Every bind resets all views and listeners, because holders are reused across positions
        // and would otherwise keep an earlier notification's state.
        drawFollowingFollowersLayout(senderRealm, holder);
        setBackgroundColor(holder, userNotification);
        setActionListener(holder, userNotification);
        setNotificationMessage(holder, userNotification);

        final SocialUser socialUser = new SocialUser(senderRealm);
        // The timestamp is in seconds; multiplying by 1000L in long arithmetic gives the
        // milliseconds DateTime expects. For example, 1,500,000,000 s becomes 1,500,000,000,000 ms
        // with no int overflow.
        DateTime notificationDateTime = new DateTime(userNotification.getTimeStamp()*1000L);
        // Swiping is turned off for notification rows.
        holder.swipeLayout.setSwipeEnabled(false);
        holder.notificationDateTextView.setText(Utils.getReadablePeriod(notificationDateTime, mContext));

        // if user is clicked, this will lead to the user feed where it can see all of his posts
        holder.thumbnailSimpleDraweeView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Bundle args = new Bundle();
                args.putSerializable("user_feed", socialUser);
                UserFeed userFeed = UserFeed.newInstance(args);
                communityFragment.addFragment(userFeed);
            }
        });

        holder.followImageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The session user is read again at tap time, so a login or logout after binding
                // is taken into account. Nothing happens unless verifyUserLoggedIn passes.
                final User user = Session.getInstance(mContext).getUser();
                if (!Utils.verifyUserLoggedIn(user, mContext))
                    return;

                // Unfollowing waits for the dialog's confirm listener before changing anything.
                // Following acts at once.
                if (senderRealm.isFollowing())
                {
                    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which)
                        {
                            // The flag flips and the list redraws before the request is sent;
                            // onError puts following back to true.
                            drawFollowButton(senderRealm);

                            CommunityApi.unFollowUser(mContext, user, new SocialUser(senderRealm), new CommunityRequestDone<Boolean>()
                            {
                                @Override
                                public void onSuccess(Boolean result)
                                {

                                }

                                @Override
                                public void onError(ErrorCode errorCode)
                                {
                                    // Reverts the optimistic unfollow so the icon again matches
                                    // the server.
                                    drawUnfollowButton(senderRealm);
                                }
                            });
                        }
                    };
                    DialogsHelper.showUnfollowAlertDialog(mContext, socialUser, onClickListener);
                }
                else
                {
                    // The unfollow icon is shown right away; onError reverts it if the follow
                    // request fails.
                    drawUnfollowButton(senderRealm);

                    CommunityApi.followUser(mContext, user, new SocialUser(senderRealm), new CommunityRequestDone<Boolean>()
                    {
                        @Override
                        public void onSuccess(Boolean result)
                        {

                        }

                        @Override
                        public void onError(ErrorCode errorCode)
                        {
                            // Reverts the optimistic follow.
                            drawFollowButton(senderRealm);
                        }
                    });
                }
            }
        });
    }

    private void bindEmptyStateViewHolder(EmptyStateViewHolder emptyStateViewHolder)
    {
        // The empty-state text comes from a string resource, so the row shows the same message
        // each time.
        emptyStateViewHolder.emptyStateTextView.setText(mContext.getString(R.string.COM_Activity_Center_Empty_Message));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        // Footer holders match neither check and are left unbound.
        if (holder instanceof UserSocialActivityViewHolder)
            bindUserSocialActivityViewHolder((UserSocialActivityViewHolder) holder, position);
        if (holder instanceof EmptyStateViewHolder)
            bindEmptyStateViewHolder((EmptyStateViewHolder) holder);
    }

    @Override
    public int getItemViewType(int position)
    {
        // An empty list gives only position 0, as the empty state. Otherwise the position just
        // past the last notification is the footer. For example, with 3 items, positions 0 to 2
        // are notifications and position 3 is the footer when it exists.
        if (mSocialActivities.size() == 0)
            return VIEW_EMPTY_STATE;
        else if (position == mSocialActivities.size())
            return VIEW_FOOTER;
        else
            return VIEW_ITEM;
    }

    @Override
    public int getItemCount()
    {
        // An empty list always shows exactly one row, even while more pages remain, so no footer
        // appears then.
        if (mSocialActivities.size() == 0)
            return 1; // for empty state
        if (!mLastPage)
            return mSocialActivities.size() + 1;
        else
            return mSocialActivities.size();
    }
}
