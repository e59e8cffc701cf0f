/*
 * Feeds a list view with community posts, or with a single empty-state row when the list is empty.
 * getView inflates the row for its view type, makes or reuses the holder kept in the view's tag,
 * then drawPost fills media, forecast status, message, likes and comment previews while drawHeader
 * fills author, dates and privacy. Tap handlers open fragments through the owning
 * CommunityFragment or call CommunityApi. A post-status receiver is active while a list observes
 * the adapter and redraws the rows. Bound video holders are collected so activating one video
 * first stops the others.
 */
package com.prirevia.wisuki.community.adapters;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.prirevia.wisuki.R;
import com.prirevia.wisuki.activities.Detailed;
import com.prirevia.wisuki.adapter.ForecastAdapter;
import com.prirevia.wisuki.community.api.CommunityApi;
import com.prirevia.wisuki.community.fragments.CommentsFragment;
import com.prirevia.wisuki.community.fragments.CommunityFragment;
import com.prirevia.wisuki.community.fragments.EditPost;
import com.prirevia.wisuki.community.fragments.UserFeed;
import com.prirevia.wisuki.community.models.Comment;
import com.prirevia.wisuki.community.models.Post;
import com.prirevia.wisuki.community.models.SocialUser;
import com.prirevia.wisuki.community.ui.PostFeedGallery;
import com.prirevia.wisuki.community.util.Utils;
import com.prirevia.wisuki.fragments.MenuFragment;
import com.prirevia.wisuki.helpers.Broadcaster;
import com.prirevia.wisuki.helpers.Session;
import com.prirevia.wisuki.helpers.SharedMemoryManager;
import com.prirevia.wisuki.interfaces.CommunityRequestDone;
import com.prirevia.wisuki.objects.User;
import com.facebook.drawee.view.SimpleDraweeView;
import com.volokh.danylo.video_player_manager.manager.VideoPlayerManager;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import timber.log.Timber;

public class PostAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Held by reference, not copied: the delete action removes posts from this same list, so the
     * caller's list shrinks too.
     */
    private ArrayList<Post> mPosts;

    /**
     * True only for the no-argument adapter, which has no context, list or receiver; getCount then
     * reports zero rows and the observer methods skip the broadcast hookup.
     */
    private boolean mDummyAdapter;
    private LayoutInflater mInflater;
    private Typeface mFont;
    private Drawable mHeartHollowDrawable;
    private Drawable mHeartFilledDrawable;
    private Drawable mCommentsDrawable;
    private Drawable mMenuDrawable;
    private Drawable mShareDrawable;
    private User mUser;
    private CommunityFragment mCommunityFragment;
    /**
     * Every distinct video holder bound so far, whether or not its row is still on screen;
     * stopAllPlayBacks walks this list. It grows only when a new row is inflated, since recycled
     * rows bring back a holder that is already here.
     */
    private ArrayList<VideoViewHolder> mVideoHolders;
    private VideoPlayerManager mVideoPlayerManager;
    private BroadcastReceiver mPostStatusChangesReceiver;
    private int mGalleryWidth;

    //Empty Adapter
    public PostAdapter() {

        // Every other field stays null here, so this adapter must never draw a row; getCount
        // returning zero keeps the list from asking for one.
        mDummyAdapter = true;
    }

    /**
     * The fragment must already have a context, since it is used at once for the inflater, font
     * and drawables. The five icons are loaded and tinted once here, and the same objects are
     * handed to every row instead of being loaded on each bind.
     */
    @SuppressWarnings("deprecation")
    public PostAdapter(VideoPlayerManager videoManager, CommunityFragment communityFragment, ArrayList<Post> data, int gallerySize) {

        this.mContext = communityFragment.getContext();
        this.mPosts = data;
        this.mDummyAdapter = false;
        this.mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mFont = Typeface.createFromAsset(mContext.getAssets(), "fonts/fontello.ttf");

        // The hollow heart is tinted with text_disabled for posts the user has not liked, the
        // filled heart with community_red_color for liked ones; drawLikes picks between them.
        mHeartHollowDrawable = ContextCompat.getDrawable(mContext, R.drawable.heart_hollow);
        mHeartHollowDrawable = Utils.setTint(mHeartHollowDrawable, ContextCompat.getColor(mContext, R.color.text_disabled));
        mHeartFilledDrawable = ContextCompat.getDrawable(mContext, R.drawable.heart_filled);
        mHeartFilledDrawable = Utils.setTint(mHeartFilledDrawable, ContextCompat.getColor(mContext, R.color.community_red_color));
        mCommentsDrawable = ContextCompat.getDrawable(mContext, R.drawable.comments_24);
        mCommentsDrawable = Utils.setTint(mCommentsDrawable, ContextCompat.getColor(mContext, R.color.text_disabled));
        mMenuDrawable = ContextCompat.getDrawable(mContext, R.drawable.menu_unfilled);
        mMenuDrawable = Utils.setTint(mMenuDrawable, ContextCompat.getColor(mContext, R.color.text_disabled));
        mShareDrawable = ContextCompat.getDrawable(mContext, R.drawable.share_24);
        mShareDrawable = Utils.setTint(mShareDrawable, ContextCompat.getColor(mContext, R.color.text_disabled));

        // This user is taken at construction and read from the session again when a like is
        // tapped. Deletes, reports and the menu button read the session when used.
        this.mUser = Session.getInstance(mContext).getUser();
        this.mCommunityFragment = communityFragment;
        this.mVideoHolders = new ArrayList<>();

        this.mVideoPlayerManager = videoManager;

        // Ignores the intent's content and redraws every visible row, so any post-status broadcast
        // refreshes the whole list.
        mPostStatusChangesReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                notifyDataSetChanged();
            }
        };

        this.mGalleryWidth = gallerySize;
    }

    /**
     * A list registers while it shows this adapter and unregisters when another adapter replaces
     * it or the list leaves the window, so the receiver lives just as long.
     */
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        // The base class keeps its observer list; the receiver registration below runs once for
        // each observer added.
        super.registerDataSetObserver(observer);
        if (!mDummyAdapter) {
            Broadcaster.registerForPostStatusUpdates(mContext, mPostStatusChangesReceiver);
        }
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        super.unregisterDataSetObserver(observer);
        if (!mDummyAdapter) {
            Broadcaster.unregisterReceiver(mContext, mPostStatusChangesReceiver);
        }
    }

    /**
     * Position is ignored: an empty list has one row, the empty state, and a non-empty list holds
     * only posts. The ordinal, 0 or 1, stays below getViewTypeCount as the list view requires.
     */
    public int getItemViewType(int position) {
        if (isEmpty()) {
            return ViewType.EMPTY_STATE.ordinal();
        }
        return ViewType.POST.ordinal();
    }

    /**
     * Two types, one per ViewType constant, so the list view keeps separate recycling pools and
     * never hands an empty-state view to a post row or the reverse.
     */
    public int getViewTypeCount() {
        return ViewType.values().length;
    }

    /**
     * True for an empty list even though getCount then returns 1, because that single row is the
     * empty-state message, not a post.
     */
    public boolean isEmpty() {
        return mPosts.size() == 0;
    }

    /**
     * Decides whether tapping an author's thumbnail opens that author's feed. On a UserFeed it
     * links only for users other than the profile being shown, compared with equals; on any other
     * fragment it always links; with no fragment it never does.
     */
    public boolean shouldLinkToUserFeed(final SocialUser socialUser) {
        if (mCommunityFragment != null) {
            if (mCommunityFragment instanceof UserFeed) {

                return !((UserFeed) mCommunityFragment).getProfileUser().equals(socialUser);
            } else {

                return true;
            }
        }

        return false;
    }

    /**
     * Fills the author thumbnail, title, session date, privacy icon and publication age; getView
     * calls it after drawPost, which fills the rest of the row.
     */
    public void drawHeader(final PostViewHolder postViewHolder, final Post post) {

        SocialUser socialUser = post.getUser();

        // Without a link movement method, clickable spans in the title would show but not respond
        // to taps.
        postViewHolder.title.setMovementMethod(LinkMovementMethod.getInstance());
        postViewHolder.title.setText(post.getTitle());

        // Set again on every bind so a recycled row's thumbnail opens the feed for the post it now
        // shows, not the one it showed before.
        postViewHolder.thumbImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (shouldLinkToUserFeed(post.getUser())) {

                    Bundle args = new Bundle();
                    args.putSerializable("user_feed", post.getUser());

                    UserFeed userFeed = UserFeed.newInstance(args);

                    mCommunityFragment.addFragment(userFeed);
                }
            }
        });

        // The session time is shown in the spot's own zone, taken from its timezone id, and
        // formatted with the pattern in R.string.long_date; a session at 10:00 UTC at a spot two
        // hours ahead of UTC shows as 12:00.
        postViewHolder.sessionDate.setText(
                post.getSessionDateTime()
                        .withZone(DateTimeZone.forID(post.getSpot().getTimezoneId()))
                        .toString(mContext.getString(R.string.long_date))
        );

        postViewHolder.privacyTextView.setTypeface(mFont);

        // Public posts get the globe glyph and others the user glyph, both drawn with the icon
        // font set just above.
        if (post.isPublic()) {
            postViewHolder.privacyTextView.setText(mContext.getString(R.string.globe_icon));
        } else {
            postViewHolder.privacyTextView.setText(mContext.getString(R.string.user_icon));
        }

        // Age is measured against the clock at bind time, so the text only changes when the row is
        // drawn again, such as after a broadcast or a scroll.
        String publicationDateText = Utils.periodToString(
                mContext,
                post.getPublicationDateTime(),
                new DateTime()
        );

        postViewHolder.publicationDateTextView.setText(publicationDateText);

        Uri uri = Uri.parse(socialUser.getUserThumbImageId());
        postViewHolder.thumbImage.setImageURI(uri);
    }

    /**
     * Swaps in the given list by reference and redraws; later changes the caller makes to that
     * list show up on the next redraw.
     */
    public void updateList(ArrayList<Post> posts) {

        this.mPosts = posts;
        notifyDataSetChanged();
    }

    /**
     * Dummy adapter: 0 rows. Empty list: 1 row, for the empty-state message. Otherwise one row per
     * post, so 0 posts give 1 row and 5 posts give 5.
     */
    public int getCount() {
        if (this.mDummyAdapter) {

            return 0;
        } else if (mPosts.size() == 0) {
            return 1;
        } else {
            return mPosts.size();
        }
    }

    /**
     * Returns null when there are no posts, which covers the empty-state row at position 0;
     * otherwise the post at that index, which throws for an index past the end.
     */
    public Object getItem(int id) {
        return mPosts.size() > 0 ? mPosts.get(id) : null;
    }

    /**
     * POST gets the post layout and any other type the empty-state layout. The parent is passed
     * for layout parameters but not attached to, since the list view adds the row itself.
     */
    private View getInflatedLayoutForType(int viewType, ViewGroup parent) {

        if (viewType == ViewType.POST.ordinal()) {

            return mInflater.inflate(R.layout.item_list_post, parent, false);
        } else {

            return mInflater.inflate(R.layout.list_item_empty_state, parent, false);
        }
    }

    /**
     * Same emptiness test as getItemViewType, returned as the enum so getView can choose the
     * holder class; both depend only on whether the list is empty, so the inflated layout and its
     * holder always match.
     */
    private ViewType getViewType() {

        if (isEmpty()) {
            return ViewType.EMPTY_STATE;
        } else {
            return ViewType.POST;
        }
    }

    /**
     * A new row gets a layout and holder for its type, and the holder is kept in the view's tag; a
     * recycled row reuses its tag, which matches because the view types keep separate pools. Only
     * post holders need binding, since the empty-state holder sets its text when it is made.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Object holder;

        if (convertView == null) {

            convertView = getInflatedLayoutForType(getItemViewType(position), parent);

            ViewType viewType = getViewType();

            switch (viewType) {
                case POST: {

                    holder = new PostViewHolder(convertView, this.mGalleryWidth);
                    convertView.setTag(holder);

                    break;
                }
                case EMPTY_STATE: {

                    holder = new EmptyStateViewHolder(convertView);
                    convertView.setTag(holder);

                    break;
                }
                default: {

                    holder = null;
                    break;
                }
            }

        } else {

            holder = convertView.getTag();
        }

        // An out-of-range position is logged rather than thrown, and the row is returned as it was
        // last drawn.
        try {

            if (holder instanceof PostViewHolder) {

                // The video holder is given the post on every bind so activateItem later reads the
                // post the row currently shows.
                Post post = mPosts.get(position);

                ((PostViewHolder) holder).videoViewHolder.setPost(post);

                // Recycled rows bring back a holder already collected; the check keeps one entry
                // per inflated row.
                if (!mVideoHolders.contains(((PostViewHolder) holder).videoViewHolder)) {

                    mVideoHolders.add(((PostViewHolder) holder).videoViewHolder);
                }

                drawPost(post, (PostViewHolder) holder);
                drawHeader((PostViewHolder) holder, post);
            }

        } catch (IndexOutOfBoundsException e) {

            Timber.e(e);
        }

        return convertView;
    }

    /**
     * Shows tags and message only when present; GONE frees their space, so a post without them
     * leaves no blank gap. Each branch sets visibility both ways because a recycled row may carry
     * the previous post's state. A null or zero-length message counts as absent.
     */
    private void setPostMessage(PostViewHolder postViewHolder, Post post) {

        String message = post.getMessage();
        SpannableString tagsSpannableString = post.getTagsSpannableString();

        if (tagsSpannableString != null) {

            postViewHolder.tagTextView.setVisibility(View.VISIBLE);
            postViewHolder.tagTextView.setText(tagsSpannableString);
        } else {

            postViewHolder.tagTextView.setVisibility(View.GONE);
        }

        if (message != null && message.length() != 0) {

            postViewHolder.postMessage.setVisibility(View.VISIBLE);
            postViewHolder.postMessage.setText(message);
        } else {

            postViewHolder.postMessage.setVisibility(View.GONE);
        }
    }

    /**
     * The icon follows whether the user likes the post, and the label is the count, a space, then
     * R.string.Likes, so 7 likes shows "7 " followed by that string.
     */
    private void drawLikes(Post post, PostViewHolder postViewHolder) {

        String likesString;

        if (post.isUserLikesIt()) {

            postViewHolder.likeIconImageView.setImageDrawable(mHeartFilledDrawable);
        } else {

            postViewHolder.likeIconImageView.setImageDrawable(mHeartHollowDrawable);
        }

        likesString = post.getLikes() + " " + mContext.getString(R.string.Likes);

        postViewHolder.likeCountTextView.setText(likesString);
    }

    /**
     * Used for a published post whose spot forecast is not valid though the post reports one. The
     * spinner is hidden and the message shown; the forecast block turns INVISIBLE so it keeps its
     * space, and its click listener is cleared so a recycled row cannot open an earlier post's
     * forecast.
     */
    private static void drawConditionsNotAvailable(PostViewHolder postViewHolder, Context context) {

        postViewHolder.postStatusInformationRelativeLayout.setVisibility(View.VISIBLE);

        TextView postStatusInformationTextView = postViewHolder.postStatusInformationRelativeLayout.findViewById(R.id.postStatusInformationTV);
        View progressBarPost = postViewHolder.postStatusInformationRelativeLayout.findViewById(R.id.postStatusPB);

        progressBarPost.setVisibility(View.GONE);
        postStatusInformationTextView.setText(context.getString(R.string.No_conditions_found));

        postViewHolder.postStatusInformationRelativeLayout.setVisibility(View.VISIBLE);
        postViewHolder.forecastLinearLayout.setVisibility(View.INVISIBLE);
        postViewHolder.forecastLinearLayout.setOnClickListener(null);
    }

    /**
     * Shown for the ERROR status: no spinner, the aborted message, and the forecast block hidden
     * but still sized, with its click cleared.
     */
    private static void drawErrorPublishing(PostViewHolder postViewHolder, Context context) {

        TextView textViewPS = postViewHolder.postStatusInformationRelativeLayout.findViewById(R.id.postStatusInformationTV);
        View progressBarPost = postViewHolder.postStatusInformationRelativeLayout.findViewById(R.id.postStatusPB);

        progressBarPost.setVisibility(View.GONE);
        textViewPS.setText(context.getString(R.string.Operation_aborted));

        postViewHolder.postStatusInformationRelativeLayout.setVisibility(View.VISIBLE);
        postViewHolder.forecastLinearLayout.setVisibility(View.INVISIBLE);
        postViewHolder.forecastLinearLayout.setOnClickListener(null);
    }

    /**
     * Shown while a post is PUBLISHING: spinner visible with the publishing text, forecast hidden
     * and not clickable.
     */
    private void drawPublishingStatus(PostViewHolder postViewHolder, Context context) {

        TextView textViewPS = postViewHolder.postStatusInformationRelativeLayout.findViewById(R.id.postStatusInformationTV);
        View progressBarPost = postViewHolder.postStatusInformationRelativeLayout.findViewById(R.id.postStatusPB);

        progressBarPost.setVisibility(View.VISIBLE);
        textViewPS.setText(context.getString(R.string.Publishing));

        postViewHolder.postStatusInformationRelativeLayout.setVisibility(View.VISIBLE);
        postViewHolder.forecastLinearLayout.setVisibility(View.INVISIBLE);
        postViewHolder.forecastLinearLayout.setOnClickListener(null);
    }

    /**
     * Shown for PENDING: the spinner with the generating-forecast text, forecast hidden and not
     * clickable.
     */
    private void drawGeneratingConditions(PostViewHolder postViewHolder, Context context) {

        TextView textViewPS = postViewHolder.postStatusInformationRelativeLayout.findViewById(R.id.postStatusInformationTV);
        View progressBarPost = postViewHolder.postStatusInformationRelativeLayout.findViewById(R.id.postStatusPB);

        progressBarPost.setVisibility(View.VISIBLE);
        textViewPS.setText(context.getString(R.string.COM_Generating_Forecast_Progress));

        postViewHolder.postStatusInformationRelativeLayout.setVisibility(View.VISIBLE);
        postViewHolder.forecastLinearLayout.setVisibility(View.INVISIBLE);
        postViewHolder.forecastLinearLayout.setOnClickListener(null);
    }

    /**
     * Shows the forecast block in place of the status overlay and fills it from the post's session
     * forecast through ForecastAdapter. The listener captures this post and context, so each bind
     * replaces it with one for the current post.
     */
    private void drawForecastConditions(PostViewHolder postViewHolder, final Post post, final Context context) {

        postViewHolder.postSessionWeather.setVisibility(View.VISIBLE);
        postViewHolder.forecastLinearLayout.setVisibility(View.VISIBLE);
        postViewHolder.postStatusInformationRelativeLayout.setVisibility(View.INVISIBLE);

        ForecastAdapter.drawForecast(context, post.getSessionForecastCondition(), postViewHolder.forecastViewHolder);

        postViewHolder.forecastLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ArrayList spots = new ArrayList<>();
                spots.add(post.getSpot());

                // Before the detail screen starts, the shared spot list is set to hold only this
                // post's spot; the intent then carries the spot id, the session date time, a
                // session_data flag and the RADAR app mode.
                SharedMemoryManager.getInstance(context).setSpotList(spots);

                Intent intent = new Intent(context, Detailed.class);
                intent.putExtra("spot", post.getSpot().getSpotID());
                intent.putExtra("selected_date", post.getSessionDateTime());
                intent.putExtra("session_data", true);
                intent.putExtra("app_mode", MenuFragment.RADAR);

                context.startActivity(intent);
            }
        });
    }

    /**
     * Chooses what the weather area shows from the post status. A PUBLISHED post draws the
     * forecast if its spot's forecast is valid, the not-available message if only the post reports
     * a forecast, and otherwise hides the whole area. The other three statuses show their progress
     * or error overlay.
     */
    private void drawConditions(PostViewHolder postViewHolder, Post post) {

        // Reset to visible first because the no-forecast branch below hides it, and this row may
        // be recycled from such a post.
        postViewHolder.postSessionWeather.setVisibility(View.VISIBLE);

        switch (post.getPostStatus()) {
            case PUBLISHED: {

                if (post.getSpot().getForecast().isValid()) {

                    drawForecastConditions(postViewHolder, post, mContext);
                } else if (post.hasForecast()) {

                    drawConditionsNotAvailable(postViewHolder, mContext);
                } else {

                    postViewHolder.postStatusInformationRelativeLayout.setVisibility(View.GONE);
                    postViewHolder.postSessionWeather.setVisibility(View.GONE);
                }

                break;
            }
            case PUBLISHING: {

                drawPublishingStatus(postViewHolder, mContext);

                break;
            }
            case PENDING: {

                drawGeneratingConditions(postViewHolder, mContext);

                break;
            }
            case ERROR: {

                drawErrorPublishing(postViewHolder, mContext);

                break;
            }
        }
    }

    /**
     * Builds a new menu dialog on each tap. Edit and delete appear only to the owner of the post,
     * judged by the session's social user read now; report and cancel always appear. Delete and
     * report each open their own confirmation dialog.
     */
    private AppCompatDialog getPostMenuDialog(Post post) {

        final Post thisPost = post;

        SocialUser socialUser = Session.getInstance(mContext).getSocialUser();

        LayoutInflater inflater = LayoutInflater.from(mContext);
        final View dialogView = inflater.inflate(R.layout.post_menu_alert_dialog, null, false);

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        TextView title = new TextView(mContext);

        title.setText("Wisuki");

        // getDimension returns pixels, so the text size below is set in pixel units to avoid
        // scaling it a second time.
        int padding = (int) mContext.getResources().getDimension(R.dimen.community_profile_title_padding);

        title.setPadding(padding, padding, padding, padding);
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.setTypeface(title.getTypeface(), Typeface.BOLD);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.community_profile_title_text_size));

        builder.setCustomTitle(title);

        final AppCompatDialog dialog = builder.setView(dialogView)
                .setCustomTitle(title)
                .create();

        // Copies the dialog window's current attributes and overrides only the size, so the dialog
        // spans the screen width and keeps its other settings.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();

        layoutParams.copyFrom(dialog.getWindow().getAttributes());

        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        dialog.getWindow().setAttributes(layoutParams);

        TextView deleteSessionTextView = (TextView) dialogView.findViewById(R.id.deleteSessionTV);
        deleteSessionTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The confirmation is a dialog of its own; the menu is closed once it is open.
                new AlertDialog.Builder(mContext)
                        .setTitle(mContext.getString(R.string.COM_Delete_Session))
                        .setMessage(mContext.getString(R.string.COM_Delete_Session_Confirm))
                        .setPositiveButton(mContext.getString(R.string.Delete), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                // The server answer is not used: the post is removed from the list
                                // right below whatever the request returns.
                                CommunityApi.deletePost(mContext, Session.getInstance(mContext).getUser(), thisPost, new CommunityRequestDone<Boolean>() {
                                    @Override
                                    public void onSuccess(Boolean success) {

                                    }

                                    @Override
                                    public void onError(ErrorCode errorCode) {

                                    }
                                });

                                // Removes the post from the shared list and redraws; if it was the
                                // last one, getCount becomes 1 and the empty-state row appears.
                                mPosts.remove(thisPost);
                                notifyDataSetChanged();

                            }
                        })
                        .setNegativeButton(mContext.getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        })
                        .show();

                dialog.dismiss();
            }
        });

        TextView editPostTextView = (TextView) dialogView.findViewById(R.id.editSessionTV);
        editPostTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                dialog.dismiss();

                EditPost editPost = EditPost.newInstance(thisPost);

                mCommunityFragment.addFragment(editPost);
            }
        });

        TextView reportPostTextView = (TextView) dialogView.findViewById(R.id.reportPostTV);
        reportPostTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                new AlertDialog.Builder(mContext)
                        .setTitle(mContext.getString(R.string.Report_Inappropriate))
                        .setMessage(mContext.getString(R.string.Report_Inappropriate_Confirm))
                        .setPositiveButton(mContext.getString(R.string.Report), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                // Reporting only sends the request; the list and the row stay
                                // unchanged and the result is not checked.
                                CommunityApi.reportPost(mContext, Session.getInstance(mContext).getUser(), thisPost, new CommunityRequestDone<Boolean>() {
                                    @Override
                                    public void onSuccess(Boolean success) {

                                    }

                                    @Override
                                    public void onError(ErrorCode errorCode) {

                                    }
                                });
                            }
                        })
                        .setNegativeButton(mContext.getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        })
                        .show();

                dialog.dismiss();
            }
        });

        TextView cancelTextView = (TextView) dialogView.findViewById(R.id.cancelTV);
        cancelTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                dialog.dismiss();
            }
        });

        // Non-owners lose edit and delete; report stays visible to everyone, owner included.
        if (!socialUser.isOwner(thisPost)) {

            editPostTextView.setVisibility(View.GONE);
            deleteSessionTextView.setVisibility(View.GONE);
        }


        return dialog;
    }

    /**
     * Stops every collected holder, including those whose rows have scrolled off screen.
     */
    public void stopAllPlayBacks() {

        if (mVideoHolders != null) {

            for (final VideoViewHolder videoHolder : mVideoHolders) {

                stopPlayback(videoHolder);
            }
        }
    }

    private void stopPlayback(final VideoViewHolder videoViewHolder) {

        videoViewHolder.stopVideo();
    }

    /**
     * A video post that is not yet active stops all playback and then starts its own; a non-video
     * post just stops all playback; a video post that is already active is left alone so its
     * playback goes on.
     */
    public void activateItem(VideoViewHolder videoViewHolder) {

        if (!videoViewHolder.post.isActive() && videoViewHolder.post.isVideo()) {

            stopAllPlayBacks();

            videoViewHolder.activateVideo();

        } else if (!videoViewHolder.post.isVideo()) {
            stopAllPlayBacks();
        }
    }

    /**
     * Fills the body of a post row. Every listener is set again on each bind and captures this
     * post and holder, so a recycled row acts on the post it shows now. The menu and like taps
     * read the session user when tapped and act only if Utils.verifyUserLoggedIn accepts it; share
     * and comments cast the context to Activity, so the fragment's context must be one.
     */
    public void drawPost(final Post post, final PostViewHolder postViewHolder) {

        postViewHolder.mediaType = post.getPostMedia().getMediaType();

        setPostMessage(postViewHolder, post);

        drawConditions(postViewHolder, post);

        // Image posts show the gallery and hide the video view; any other media type shows the
        // video view, which getView already gave this post.
        if (post.getPostMedia().getMediaType() == Post.PostMedia.MediaType.IMAGE) {
            postViewHolder.videoViewHolder.itemView.setVisibility(View.GONE);
            postViewHolder.postFeedGallery.setVisibility(View.VISIBLE);
            postViewHolder.postFeedGallery.setPost(post);
        } else {
            postViewHolder.postFeedGallery.setVisibility(View.GONE);
            postViewHolder.videoViewHolder.itemView.setVisibility(View.VISIBLE);
        }

        postViewHolder.postMenuRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                User user = Session.getInstance(mContext).getUser();

                if (Utils.verifyUserLoggedIn(user, mContext)) {

                    getPostMenuDialog(post).show();
                }
            }
        });

        postViewHolder.shareRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                post.shareLinkOnFacebook((Activity) mContext);
            }
        });


        postViewHolder.commentsRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                SharedMemoryManager sharedMemoryManager = SharedMemoryManager.getInstance((Activity) mContext);
                sharedMemoryManager.setSelectedPost(post);

                Bundle args = new Bundle();
                // show_keyboard is set only from the comments button; a tap on a comment preview
                // opens the same screen without it.
                args.putBoolean("show_keyboard", true);

                CommentsFragment commentsFragment = CommentsFragment.newInstance(args);

                mCommunityFragment.addFragment(commentsFragment);
            }
        });

        for (final TextView comment : postViewHolder.comments) {

            comment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // LinkMovementMethod selects a link span when it is touched, so -1 at both
                    // ends means the tap missed every link; only then does the preview open the
                    // comments, leaving link taps to their spans.
                    if (comment.getSelectionStart() == -1 && comment.getSelectionEnd() == -1) {

                        SharedMemoryManager sharedMemoryManager = SharedMemoryManager.getInstance((Activity) mContext);
                        sharedMemoryManager.setSelectedPost(post);

                        CommentsFragment commentsFragment = CommentsFragment.newInstance(new Bundle());

                        mCommunityFragment.addFragment(commentsFragment);
                    }
                }
            });
        }

        postViewHolder.commentsImageView.setImageDrawable(mCommentsDrawable);
        postViewHolder.menuImageView.setImageDrawable(mMenuDrawable);
        postViewHolder.shareImageView.setImageDrawable(mShareDrawable);

        drawLikes(post, postViewHolder);

        // Updates the post and row at once, then calls the server, and undoes the change if the
        // call fails: 4 likes not liked becomes 5 liked on tap and returns to 4 not liked on
        // error. Unliking mirrors this, and success changes nothing further.
        postViewHolder.likeRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Read fresh on each tap so a login since construction is seen; the field keeps
                // this latest user.
                mUser = Session.getInstance(mContext).getUser();
                if (Utils.verifyUserLoggedIn(mUser, mContext)) {

                    if (!post.isUserLikesIt()) {

                        int likes = post.getLikes();
                        likes++;

                        post.setUserLikesIt(true);
                        post.setLikes(likes);

                        drawLikes(post, postViewHolder);

                        CommunityApi.likePost(mContext, mUser, post, new CommunityRequestDone<Boolean>() {
                            @Override
                            public void onSuccess(Boolean success) {

                            }

                            @Override
                            public void onError(ErrorCode errorCode) {

                                int likes = post.getLikes();

                                likes--;

                                post.setUserLikesIt(false);
                                post.setLikes(likes);

                                drawLikes(post, postViewHolder);
                            }
                        });
                    } else {

                        int likes = post.getLikes();
                        likes--;

                        post.setUserLikesIt(false);
                        post.setLikes(likes);

                        drawLikes(post, postViewHolder);

                        CommunityApi.unLikePost(mContext, mUser, post, new CommunityRequestDone<Boolean>() {
                            @Override
                            public void onSuccess(Boolean success) {
                            }

                            @Override
                            public void onError(ErrorCode errorCode) {

                                int likes = post.getLikes();

                                likes++;

                                post.setUserLikesIt(true);
                                post.setLikes(likes);

                                drawLikes(post, postViewHolder);
                            }
                        });
                    }
                }
            }
        });

        // Singular only for exactly one: 0 and 2 comments use R.string.Comments, 1 uses
        // R.string.Comment, each after the number and a space.
        String commentsText = post.getTotalComments() + " ";

        if (post.getTotalComments() == 1) {
            commentsText += mContext.getString(R.string.Comment);
        } else {
            commentsText += mContext.getString(R.string.Comments);
        }

        // Posts without comments clear the container so a recycled row drops the previous post's
        // previews; the null check skips rows whose layout has no such container.
        if (postViewHolder.commentsLinearLayout != null) {

            if (post.getComments().size() > 0) {

                addComments(post.getComments(), postViewHolder);
            } else {

                postViewHolder.commentsLinearLayout.removeAllViews();
            }

        }

        postViewHolder.commentsCountTextView.setText(commentsText);
    }

    /**
     * Fills the preview container from the holder's pool of three text views, the i-th comment
     * going into the i-th view. It covers up to three comments, the size of the pool; a fourth
     * would index past it. Each view is capped at three lines with an ellipsis.
     */
    private void addComments(ArrayList<Comment> comments, PostViewHolder postViewHolder) {

        int i = 0;

        // The pooled views are still children from the last bind, and adding a view that already
        // has a parent throws, so the container is emptied first.
        postViewHolder.commentsLinearLayout.removeAllViews();

        for (Comment comment : comments) {

            TextView commentTextView = postViewHolder.comments.get(i);
            commentTextView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            commentTextView.setText(comment.getMessageSpannableString());
            commentTextView.setMaxLines(3);
            commentTextView.setEllipsize(TextUtils.TruncateAt.END);

            postViewHolder.commentsLinearLayout.addView(commentTextView);

            i++;
        }
    }

    /**
     * The position doubles as the id, so ids shift when posts are added or removed.
     */
    public long getItemId(int position) {

        return position;
    }

    /**
     * Ordinals serve as the view type ids, 0 for POST and 1 for EMPTY_STATE, and the number of
     * constants is the view type count.
     */
    private enum ViewType {
        POST,
        EMPTY_STATE
    }

    /**
     * Caches a post row's views once when the row is inflated so later binds skip the lookups; the
     * layout must contain every id it looks up. It also owns the row's forecast and video holders
     * and a pool of three comment views.
     */
    public static class PostViewHolder {

        public Post.PostMedia.MediaType mediaType;
        public TextView postMessage;
        public PostFeedGallery postFeedGallery;
        public ForecastAdapter.ForecastViewHolder forecastViewHolder;
        public ImageView likeIconImageView;
        public TextView likeCountTextView;
        public ImageView commentsImageView;
        public TextView commentsCountTextView;
        public ImageView shareImageView;
        public ImageView menuImageView;
        public TextView tagTextView;
        public RelativeLayout likeRelativeLayout;
        public LinearLayout commentsLinearLayout;
        private RelativeLayout commentsRelativeLayout;
        public RelativeLayout shareRelativeLayout;
        public VideoViewHolder videoViewHolder;
        public LinearLayout forecastLinearLayout;
        public RelativeLayout postStatusInformationRelativeLayout;
        private RelativeLayout postSessionWeather;
        public RelativeLayout postMenuRelativeLayout;
        public ArrayList<TextView> comments;
        public RelativeLayout mediaLayout;
        public TextView title;
        public SimpleDraweeView thumbImage;
        public TextView sessionDate;
        public TextView privacyTextView;
        public TextView publicationDateTextView;

        public PostViewHolder(View rowView, int gallerySize) {
            postMessage = (TextView) rowView.findViewById(R.id.messageTextView);
            postFeedGallery = (PostFeedGallery) rowView.findViewById(R.id.postGallery);
            forecastViewHolder = new ForecastAdapter.ForecastViewHolder(rowView);
            likeIconImageView = (ImageView) rowView.findViewById(R.id.likeIconIV);
            likeCountTextView = (TextView) rowView.findViewById(R.id.likesCountTextView);
            commentsImageView = (ImageView) rowView.findViewById(R.id.commentIconIV);
            commentsCountTextView = (TextView) rowView.findViewById(R.id.commentsCountTextView);
            shareImageView = (ImageView) rowView.findViewById(R.id.shareIconIV);
            menuImageView = (ImageView) rowView.findViewById(R.id.menuIconIV);
            tagTextView = (TextView) rowView.findViewById(R.id.tagsTV);
            likeRelativeLayout = (RelativeLayout) rowView.findViewById(R.id.likeLayout);
            commentsLinearLayout = (LinearLayout) rowView.findViewById(R.id.commentsLinearLayout);
            commentsRelativeLayout = (RelativeLayout) rowView.findViewById(R.id.commentsLayout);
            shareRelativeLayout = (RelativeLayout) rowView.findViewById(R.id.shareLayout);
            // The video holder works on the videoRL sub-view and gets the same width as the
            // gallery.
            videoViewHolder = new VideoViewHolder(rowView.findViewById(R.id.videoRL), gallerySize);
            forecastLinearLayout = (LinearLayout) rowView.findViewById(R.id.mainLayoutForecast);
            postStatusInformationRelativeLayout = (RelativeLayout) rowView.findViewById(R.id.postStatusInformationRL);
            postSessionWeather = (RelativeLayout) rowView.findViewById(R.id.postSessionWeatherRL);
            postMenuRelativeLayout = (RelativeLayout) rowView.findViewById(R.id.menuLayout);
            comments = new ArrayList<>();

            postMessage.setMovementMethod(LinkMovementMethod.getInstance());

            postFeedGallery.setWidth(gallerySize);

            mediaLayout = rowView.findViewById(R.id.media_content);

            title = (TextView) rowView.findViewById(R.id.titleTextView);
            thumbImage = (SimpleDraweeView) rowView.findViewById(R.id.userThumbSDV);
            sessionDate = (TextView) rowView.findViewById(R.id.sessionDateTextView);
            privacyTextView = (TextView) rowView.findViewById(R.id.privacyTextView);
            publicationDateTextView = (TextView) rowView.findViewById(R.id.publicationDateTextView);

            Context c = rowView.getContext();

            // Three preview views made once per row and reused by addComments on every bind; each
            // handles links and takes a pixel text size from post_feed_comments_text_size.
            for (int i = 0; i < 3; i++) {

                final TextView comment = new TextView(rowView.getContext());
                comment.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                comment.setMovementMethod(LinkMovementMethod.getInstance());
                comment.setTextSize(TypedValue.COMPLEX_UNIT_PX, c.getResources().getDimension(R.dimen.post_feed_comments_text_size));

                comments.add(comment);
            }
        }
    }

    /**
     * Binds its text view by annotation and sets the text once when the holder is made, so the
     * same user-feed empty-state title shows on every screen that uses this adapter.
     */
    public static class EmptyStateViewHolder {

        @BindView(R.id.emptyStateTV)
        public TextView emptyStateTextView;

        public EmptyStateViewHolder(View view) {

            ButterKnife.bind(this, view);

            emptyStateTextView.setText(view.getContext().getString(R.string.COMUserFeedEmptyStateTitle));
        }
    }
}
