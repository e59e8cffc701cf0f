/*
 * Lists a post's comments in a RecyclerView, where row 0 also holds a "load more" control that
 * fetches older pages. The adapter keeps its own list, seeded from the ItemsPaginator, and inserts
 * fetched comments just below row 0. Tapping a comment toggles its selection and reports it to
 * CommentsFragment, and tapping the author's login opens that user's feed through the fragment.
 * removeComment also writes the latest comments back into the Post as its preview.
 */
package com.prirevia.wisuki.community.adapters;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.prirevia.wisuki.R;
import com.prirevia.wisuki.community.api.CommunityApi;
import com.prirevia.wisuki.community.fragments.CommentsFragment;
import com.prirevia.wisuki.community.fragments.UserFeed;
import com.prirevia.wisuki.community.models.Comment;
import com.prirevia.wisuki.community.models.Post;
import com.prirevia.wisuki.community.util.ClickableStringBuilder;
import com.prirevia.wisuki.community.util.ClickableStringListener;
import com.prirevia.wisuki.community.util.ItemsPaginator;
import com.prirevia.wisuki.community.util.Utils;
import com.prirevia.wisuki.helpers.Session;
import com.prirevia.wisuki.interfaces.CommunityRequestDone;
import com.prirevia.wisuki.objects.User;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.Collections;

public class CommentsAdapter extends RecyclerView.Adapter<CommentsAdapter.CommentViewHolder> {

    private ArrayList<Comment> mComments;
    /**
     * Tracks the pages fetched so far; its current page decides what the next load-more request
     * asks for.
     */
    private ItemsPaginator<Comment> mCommentsPaginator;
    private Context mContext;
    /**
     * When true, row 0 hides the load-more control; it is refreshed from the paginator after each
     * successful load.
     */
    private boolean mLastPage;
    private Post mPost;
    private final User mUser;
    private CommentsFragment mCommentsFragment;

    public static class CommentViewHolder extends RecyclerView.ViewHolder {

        public View mRootView, mSeparatorView;
        public TextView mCommentTextView, mTimeTextView, mLoadMoreTextView;
        public SimpleDraweeView mUserImage;
        public RelativeLayout mLoadMoreRelativeLayout;
        public ProgressBar mLoadMoreProgressBar;

        public CommentViewHolder(View view) {
            super(view);

            mRootView = view;
            mUserImage = view.findViewById(R.id.userThumbSDV);
            mCommentTextView = view.findViewById(R.id.commentTV);
            mCommentTextView.setMovementMethod(LinkMovementMethod.getInstance());
            mTimeTextView = view.findViewById(R.id.timeTV);
            mLoadMoreRelativeLayout = view.findViewById(R.id.loadMoreRL);
            mLoadMoreTextView = view.findViewById(R.id.loadMoreTV);
            mLoadMoreProgressBar = view.findViewById(R.id.loadMorePB);
            mSeparatorView = view.findViewById(R.id.separatorView);
        }
    }

    public CommentsAdapter(CommentsFragment fragment, Post post, ItemsPaginator<Comment> commentsPaginator, boolean lastPage) {
        mCommentsPaginator = commentsPaginator;
        // Copies the paginator's loaded items into a new list, so inserts and removals here leave
        // the paginator's list alone.
        mComments = new ArrayList<>(mCommentsPaginator.getItemsLoaded());
        mContext = fragment.getContext();
        mLastPage = lastPage;
        mPost = post;
        mCommentsFragment = fragment;
        mUser = Session.getInstance(mContext).getUser();
    }

    @Override
    public CommentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.comment_item_list, parent, false);

        return new CommentViewHolder(view);
    }

    public void addComment(Comment comment) {

        mComments.add(comment);
        // Appended at the end, the bottom of the list, where the newest comment goes.
        notifyItemInserted(mComments.size() - 1);
    }

    public void removeComment(Comment comment) {

        int position = mComments.indexOf(comment);
        mComments.remove(comment);
        int size = mComments.size();
        // Keeps at most the last three comments as the post's preview: with 5 left, from is 2 and
        // subList(2,5) holds the last three; with 2 left, from becomes 0 and both are kept.
        int from = size - 3;
        if (from < 1) from = 0;
        mPost.setComments(new ArrayList<>(mComments.subList(from, size)));
        // The index is taken before removal, because afterwards indexOf can no longer find the
        // comment.
        notifyItemRemoved(position);
    }

    @Override
    public void onBindViewHolder(CommentViewHolder holder, int position) {

        // Only the first row can show the separator and load-more control, since older comments
        // are inserted right below it.
        final boolean walkingBack = position == 0;
        Comment comment = mComments.get(position);

        drawComment(comment, holder, walkingBack);
    }

    private void setCommentBackgroundColor(final CommentViewHolder commentViewHolder, final Comment comment){

        if (comment.isSelected())
            commentViewHolder.mRootView.setBackgroundColor(ContextCompat.getColor(mContext,
                                                                R.color.primary_color_light));
        else
            commentViewHolder.mRootView.setBackgroundColor(ContextCompat.getColor(mContext,
                                                                R.color.google_white));
    }

    private void setDate(final CommentViewHolder commentViewHolder, final Comment comment){

        commentViewHolder.mTimeTextView.setText(Utils.getReadablePeriod(comment.getDate(), mContext));
    }

    private void onItemClick(final CommentViewHolder commentViewHolder, final Comment comment){

        // A selection of -1 at both ends means no text is selected in the comment, so selecting
        // text does not also toggle the row.
        if (commentViewHolder.mCommentTextView.getSelectionStart() == -1 && commentViewHolder.mCommentTextView.getSelectionEnd() == -1) {
            comment.setSelected(!comment.isSelected());
            setCommentBackgroundColor(commentViewHolder, comment);
            if (comment.isSelected())
                mCommentsFragment.addSelectedComment(comment);
            else
                mCommentsFragment.removeSelectedComment(comment);
        }
    }

    public void drawComment(final Comment comment, final CommentViewHolder commentViewHolder, boolean walkingBack){

        String loginStr = comment.getUser().getLogin();

        setDate(commentViewHolder, comment);

        if (walkingBack) {
            commentViewHolder.mLoadMoreRelativeLayout.setVisibility(View.VISIBLE);
            commentViewHolder.mSeparatorView.setVisibility(View.VISIBLE);
            // The layout is made visible and then hidden again when there are no more pages, so on
            // the last page only the separator shows.
            if (mLastPage) {
                commentViewHolder.mLoadMoreRelativeLayout.setVisibility(View.GONE);
            } else {
                commentViewHolder.mLoadMoreRelativeLayout.setVisibility(View.VISIBLE);
            }
        } else{
            commentViewHolder.mSeparatorView.setVisibility(View.GONE);
            commentViewHolder.mLoadMoreRelativeLayout.setVisibility(View.GONE);
        }

        setCommentBackgroundColor(commentViewHolder, comment);

        commentViewHolder.mRootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onItemClick(commentViewHolder, comment);
            }
        });

        commentViewHolder.mCommentTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onItemClick(commentViewHolder, comment);
            }
        });

        commentViewHolder.mLoadMoreRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commentViewHolder.mLoadMoreTextView.setVisibility(View.INVISIBLE);
                commentViewHolder.mLoadMoreProgressBar.setVisibility(View.VISIBLE);
                // Requests the paginator's current page; the spinner takes the place of the label
                // until a callback restores it.
                CommunityApi.getComments(
                        mContext,
                        mUser,
                        mCommentsPaginator.getCurrentPage(),
                        mPost,
                        new CommunityRequestDone<ArrayList<Comment>>() {
                            @Override
                            public void onSuccess(ArrayList<Comment> comments) {
                                commentViewHolder.mLoadMoreTextView.setVisibility(View.VISIBLE);
                                commentViewHolder.mLoadMoreProgressBar.setVisibility(View.INVISIBLE);
                                ArrayList<Comment> commentsToAdd = new ArrayList<>();
                                // When the paginator reports the first page, it is reset and
                                // comments already listed are dropped, so the comments seeded from
                                // the post are not repeated.
                                if (mCommentsPaginator.isFirstPage()) {
                                    mCommentsPaginator.reset();
                                    for (Comment comment : comments) {
                                        if (!mComments.contains(comment)) {
                                            commentsToAdd.add(comment);
                                        }
                                    }
                                } else {
                                    commentsToAdd = new ArrayList<>(comments);
                                }

                                // Reversing and then inserting each at index 1 keeps the fetched
                                // order: [a,b,c] reversed is [c,b,a], and inserting c, then b,
                                // then a at index 1 gives [row0,a,b,c].
                                Collections.reverse(commentsToAdd);

                                // The paginator gets the whole fetched page, duplicates included,
                                // so its paging matches the server and not the filtered list.
                                mCommentsPaginator.addItems(comments, true);

                                for (Comment comment : commentsToAdd) {
                                    mComments.add(1, comment);
                                }

                                notifyDataSetChanged();

                                mLastPage = mCommentsPaginator.isLastPage();
                                if (mLastPage) {
                                    commentViewHolder.mLoadMoreRelativeLayout.setVisibility(View.GONE);
                                }
                            }

                            @Override
                            public void onError(ErrorCode code) {
                                commentViewHolder.mLoadMoreTextView.setVisibility(View.VISIBLE);
                                commentViewHolder.mLoadMoreProgressBar.setVisibility(View.INVISIBLE);
                            }
                        }
                );
            }
        });

        // The login leads the message, and setTag turns just that login into a bold, link-coloured
        // span that opens the author's UserFeed.
        SpannableString commentSpannableString = new SpannableString(loginStr + " " + comment.getMessage());
        SpannableString commentString = new ClickableStringBuilder()
                .setText(commentSpannableString)
                .setColor(ContextCompat.getColor(mContext, R.color.link_color))
                .setBold(true)
                .setTag(
                        loginStr,
                        new ClickableStringListener() {
                            @Override
                            public void onClick(View view) {

                                Bundle bundle = new Bundle();
                                bundle.putSerializable("user_feed", comment.getUser());
                                UserFeed userFeed = UserFeed.newInstance(bundle);
                                mCommentsFragment.addFragment(userFeed);
                            }
                        }
                ).build();


        commentViewHolder.mCommentTextView.setText(commentString);

        Uri userThumbImageUri = Uri.parse(comment.getUser().getUserThumbImageId());
        commentViewHolder.mUserImage.setImageURI(userThumbImageUri);
    }

    public Comment getLastComment(){

        // Returns the bottom, newest comment; an empty list makes get(-1) throw
        // IndexOutOfBoundsException.
        return mComments.get(mComments.size() - 1);
    }

    @Override
    public long getItemId(int position) {

        // Uses the comment's server id as the RecyclerView item id.
        return mComments.get(position).getId();
    }

    @Override
    public int getItemCount() {

        return mComments.size();
    }
}
