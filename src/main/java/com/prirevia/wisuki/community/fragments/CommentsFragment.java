/*
 * Shows a post and its comments, lets the user add, reply to and delete comments, and polls for
 * new ones. `onCreateView` puts the post itself at the top of the list and builds the adapter.
 * `onResume` starts a `Handler` loop that repeats every 5 s on Wi-Fi or 30 s otherwise, appending
 * comments newer than the last one shown. `onStop` and `addComment` pause that loop. Selected
 * comments drive the options menu, which offers reply and, for their owner, delete. Each change to
 * the post's comment count or latest comments is sent through `Broadcaster` so other screens can
 * refresh.
 */
package com.prirevia.wisuki.community.fragments;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.prirevia.wisuki.R;
import com.prirevia.wisuki.activities.MainActivity;
import com.prirevia.wisuki.community.adapters.CommentsAdapter;
import com.prirevia.wisuki.community.api.CommunityApi;
import com.prirevia.wisuki.community.models.Comment;
import com.prirevia.wisuki.community.models.Post;
import com.prirevia.wisuki.community.models.SocialUser;
import com.prirevia.wisuki.community.util.ItemsPaginator;
import com.prirevia.wisuki.community.util.Utils;
import com.prirevia.wisuki.helpers.Broadcaster;
import com.prirevia.wisuki.helpers.Session;
import com.prirevia.wisuki.helpers.SharedMemoryManager;
import com.prirevia.wisuki.interfaces.CommunityRequestDone;
import com.prirevia.wisuki.objects.LoggedUser;
import com.prirevia.wisuki.objects.User;

import java.util.ArrayList;

import jp.wasabeef.recyclerview.animators.SlideInUpAnimator;

import org.joda.time.DateTime;
import org.solovyev.android.views.llm.LinearLayoutManager;

public class CommentsFragment extends CommunityFragment {
    private Post mPost;
    private EditText mCommentMessageEditText;
    private ImageView mSendCommentImageView;
    /**
     * Comments the user has marked; while it is non-empty the options menu offers reply and delete
     * instead of the plain back arrow.
     */
    private ArrayList<Comment> mSelectedComments;
    private boolean mIsWifi;
    private RecyclerView mCommentsRecyclerView;
    private Handler mHandler;
    /**
     * Poll interval in milliseconds, set on each resume from the current network type.
     */
    private long mTimeToReload;
    /**
     * Self-rescheduling poll task; `onStop` cancels it and `addComment` restarts it.
     */
    private Runnable mReload;
    private ItemsPaginator<Comment> mCommentsPaginator;
    private View mRootView;

  public CommentsFragment() {
  }

  @Override
  public void onResumeFromBackStack() {
    super.onResumeFromBackStack();

    // Re-runs the full resume setup, so coming back from the back stack restores the title,
    // refreshes the network check and starts a new poll loop.
    this.onResume();
  }

  @Override
    public void onResume() {
        super.onResume();

        // A hidden page skips the whole setup, including creating `mHandler` and starting the
        // poll.
        if (!getUserVisibleHint()) {
            return;
        }

        getActivity().setTitle(getActivity().getString(R.string.Comments));
        ((MainActivity) getActivity()).setSubtitle(null, false);

        // Opt-in flag from the arguments; the keyboard is shown only when it is true.
        boolean ocultarTeclado = getArguments().getBoolean("show_keyboard", false);

        mCommentMessageEditText.setFocusableInTouchMode(true);
        mCommentMessageEditText.requestFocus();

        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // With no active network, `activeNetwork` is null, so the slower 30000 ms interval is
        // used.
        mIsWifi = activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;

        if (ocultarTeclado) {
            ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(mCommentMessageEditText, InputMethodManager.SHOW_IMPLICIT);
        }
        mHandler = new Handler();
        mTimeToReload = mIsWifi ? 5000 : 30000;
        // The user is read once here and reused by every poll until the next resume.
        final User user = Session.getInstance(getActivity()).getUser();
        mReload = new Runnable() {
            public void run() {
                // only reload if visible
                if (isVisible()) {
                    CommunityApi.getComments(getActivity(), user, 0, mPost, new CommunityRequestDone<ArrayList<Comment>>() {
                        @Override
                        public void onSuccess(ArrayList<Comment> pComments) {
                            // Finds the newest comment already shown in the fetched list. For
                            // example, with fetched [a, b, c, d] and b shown last, index is 1, so
                            // c and d are appended and the total rises by 2.
                            int index = pComments.indexOf(getLastComment());
                            boolean newLastComments = false;
                            // If the last shown comment is not in the fetched list, index is -1
                            // and nothing is added.
                            if (index >= 0) {
                                for (int i = index + 1; i < pComments.size(); i++) {
                                    Comment comment = pComments.get(i);
                                    addCommentToAdapter(comment);
                                    mPost.setTotalComments(mPost.getTotalComments() + 1);
                                    newLastComments = true;
                                }
                                if (newLastComments) {
                                    // The post keeps only the last three fetched comments as its
                                    // preview, and the broadcast goes out once per poll, not once
                                    // per comment.
                                    mPost.setComments(getLastThreeComments(pComments));
                                    Broadcaster.sendPostUpdatedBroadcast(getActivity());
                                }
                            }
                        }

                        @Override
                        public void onError(ErrorCode pErrorCode) {
                        }
                    });
                }
                // Reschedules even when the screen is not visible, so the loop keeps running but
                // skips the request.
                mHandler.postDelayed(this, mTimeToReload);
            }
        };
        mHandler.postDelayed(mReload, mTimeToReload);
    }

    /**
     * Gives the post's three-comment preview. A list of three or fewer is returned as the same
     * object; longer lists are copied. For size 5, `subList(2, 5)` keeps elements 2, 3 and 4.
     */
    private ArrayList<Comment> getLastThreeComments(ArrayList<Comment> pComments) {
        if (pComments.size() <= 3) {
            return pComments;
        } else {
            int size = pComments.size();
            ArrayList<Comment> comments = new ArrayList(pComments.subList(size - 3, size));
            return comments;
        }
    }

    protected String getAnalyticsScreenName() {
        return "Community Comments View";
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Cleared first so the menu contains only what this fragment adds here.
        menu.clear();
        if (mSelectedComments.size() > 0) {
            inflater.inflate(R.menu.menu_selected_comment, menu);
            Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_reply_24dp);
            Utils.setTint(drawable, ContextCompat.getColor(getContext(), R.color.google_white));
            MenuItem replayItem = menu.findItem(R.id.action_replay);
            replayItem.setIcon(drawable);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
            MenuItem deleteItem = menu.findItem(R.id.action_delete_comment);
            // Delete appears only for a logged-in user whom `isOwner` accepts for the whole
            // selection; otherwise the item is hidden.
            if (Session.getInstance(getActivity()).getUser() instanceof LoggedUser
                    && mSocialUser.isOwner(mSelectedComments)) {
                Drawable deleteDrawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_delete_24dp);
                deleteDrawable.setColorFilter(ContextCompat.getColor(getContext(), R.color.google_white), PorterDuff.Mode.SRC_IN);
                deleteItem.setIcon(deleteDrawable);
            } else {
                deleteItem.setVisible(false);
            }
        } else {
            // With nothing selected, the home icon is a white back arrow; with a selection it
            // becomes a close icon.
            Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_arrow_back_24dp);
            Utils.setTint(drawable, ContextCompat.getColor(getContext(), R.color.google_white));
            ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(drawable);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unflags the selected `Comment` objects so they do not keep their selected state after
        // the fragment is gone.
        if (mSelectedComments.size() > 0) {
            removeAllSelectedComments();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_replay:
                if (item.getItemId() == R.id.action_replay) {
                    // Builds a mention line for the selected authors. Logins x, y and x give "@x
                    // @y " with a trailing space.
                    StringBuilder message = new StringBuilder("");
                    for (Comment comment : mSelectedComments) {
                        // The repeat check is a substring test on the text built so far, not an
                        // exact match on logins.
                        if (!message.toString().contains(comment.getUser().getLogin())) {
                            message.append("@").append(comment.getUser().getLogin()).append(" ");
                        }
                    }
                    removeAllSelectedComments();
                    message.toString().trim();
                    mCommentMessageEditText.setText(message.toString());
                    // Places the cursor at the end so typing continues after the mentions.
                    mCommentMessageEditText.setSelection(message.toString().length());
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(mCommentMessageEditText, InputMethodManager.SHOW_IMPLICIT);
                    result = true;
                }
                break;
            case android.R.id.home:
                // Home first cancels a selection; only with nothing selected does it leave the
                // screen.
                if (mSelectedComments.size() > 0) {
                    removeAllSelectedComments();
                } else {
                    getActivity().getSupportFragmentManager().popBackStackImmediate();
                }
                result = true;
                break;
            case R.id.action_delete_comment:
                // `result` stays false for delete.
                deleteComments();
                break;
        }

        return result;
    }

    /**
     * Removes each selected comment from the list and lowers the post's count at once, without
     * waiting for the server. The request callbacks are empty, so the screen shows the delete
     * whatever the reply is.
     */
    private void deleteComments() {
        User user = Session.getInstance(getActivity()).getUser();
        for (Comment comment : mSelectedComments) {
            removeCommentFromAdapter(comment);
            int totalComments = mPost.getTotalComments() - 1;
            mPost.setTotalComments(totalComments);
            CommunityApi.deleteComment(getActivity(), user, comment, new CommunityRequestDone<Boolean>() {
                @Override
                public void onSuccess(Boolean object) {

                }

                @Override
                public void onError(ErrorCode pErrorCode) {

                }
            });
        }
        // One broadcast after the loop covers every deleted comment.
        Broadcaster.sendPostUpdatedBroadcast(getActivity());
        mSelectedComments.clear();
        getActivity().invalidateOptionsMenu();
    }

    private CommentsAdapter getAdapter() {
        return (CommentsAdapter) mCommentsRecyclerView.getAdapter();
    }

    /**
     * Unflags and clears the selection, then redraws the whole list so the marks disappear. It
     * rebuilds the menu so it returns to the back-arrow state.
     */
    private void removeAllSelectedComments() {
        for (Comment comment : mSelectedComments) {
            comment.setSelected(false);
        }
        mSelectedComments.clear();
        mCommentsRecyclerView.getAdapter().notifyDataSetChanged();
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pan mode moves the window rather than resizing it when the keyboard opens, so the input
        // field stays visible.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    /**
     * The arguments are read in `onResume`, where a missing "show_keyboard" key counts as false.
     */
    public static CommentsFragment newInstance(Bundle args) {
        CommentsFragment fragment = new CommentsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Each selection rebuilds the menu and hides any open keyboard. Nothing stops the same comment
     * from being added twice.
     */
    public void addSelectedComment(Comment pSelectedComment) {
        mSelectedComments.add(pSelectedComment);
        getActivity().invalidateOptionsMenu();
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void removeSelectedComment(Comment pSelectedComment) {
        // `ArrayList.remove` drops only the first match of the comment.
        mSelectedComments.remove(pSelectedComment);
        getActivity().invalidateOptionsMenu();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflated with no parent, so layout params from the container are not applied to the
        // root.
        mRootView = inflater.inflate(R.layout.activity_comments, null, false);
        mSocialUser = Session.getInstance(getActivity()).getSocialUser();
        // The post comes from shared memory, not from the arguments, so one must be selected
        // before this fragment is shown.
        mPost = SharedMemoryManager.getInstance(getActivity()).getSelectedPost();

        mCommentsRecyclerView = (RecyclerView) mRootView.findViewById(R.id.commentsRV);
        mCommentMessageEditText = (EditText) mRootView.findViewById(R.id.commentMessageET);
        mSendCommentImageView = (ImageView) mRootView.findViewById(R.id.sendIV);
        mSendCommentImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View pV) {
                // Like the Enter key, the button sends only non-blank text.
                if (mCommentMessageEditText.getText().toString().trim().length() > 0
                        && Utils.verifyUserLoggedIn(Session.getInstance(getContext()).getUser(), getContext())) {
                    addComment();
                }
            }
        });
        // Created here, before `setHasOptionsMenu`, since the menu and `onDestroy` read its size.
        mSelectedComments = new ArrayList<>();
        mCommentMessageEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView pV, int pActionId, KeyEvent pEvent) {
                boolean handled = false;
                // Sends only on Enter key-down with non-blank text. The keyboard's action button
                // passes no key event.
                if (pEvent != null && (pEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                        && (pEvent.getAction() == KeyEvent.ACTION_DOWN)
                        && mCommentMessageEditText.getText().toString().trim().length() > 0) {
                    addComment();
                    handled = true;
                }
                return handled;
            }
        });
        mCommentsPaginator = new ItemsPaginator<>(10);
        // A copy is made so adding the post entry does not change the post's own comment list.
        ArrayList<Comment> pComments = new ArrayList<>(mPost.getComments());
        // The post itself is shown as the first entry of the list
        Comment comment = new Comment();
        comment.setDate(mPost.getPublicationDateTime());
        comment.setUser(mPost.getUser());
        comment.setMessage(mPost.getMessage());
        // The post is inserted at index 0, so it sits above all comments and counts toward the
        // list size.
        pComments.add(0, comment);
        mCommentsPaginator.addItems(pComments, false);
        // Locked when there are fewer than four entries, which means the post plus at most three
        // comments. For example, a post with two comments gives 3 entries, so `isLocked` is true.
        boolean isLocked = pComments.size() < 4;
        CommentsAdapter adapter = new CommentsAdapter(this, mPost, mCommentsPaginator, isLocked);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        mCommentsRecyclerView.setLayoutManager(llm);
        mCommentsRecyclerView.setItemAnimator(new SlideInUpAnimator(new OvershootInterpolator(1f)));
        mCommentsRecyclerView.setAdapter(adapter);
        setHasOptionsMenu(true);

        return mRootView;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels every pending poll; `onResume` starts a new loop.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        if (!visible) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mCommentMessageEditText.getWindowToken(), 0);
        }
    }

    /**
     * The adapter decides which comment is last; polling compares the fetched list against it.
     */
    private Comment getLastComment() {
        return ((CommentsAdapter) mCommentsRecyclerView.getAdapter()).getLastComment();
    }

    public int getLastCommentPosition() {
        // Position of the last row, which includes the post entry at the top, used to scroll to a
        // newly added comment.
        return mCommentsRecyclerView.getAdapter().getItemCount() - 1;
    }

    private void addCommentToAdapter(Comment pComment) {
        ((CommentsAdapter) mCommentsRecyclerView.getAdapter()).addComment(pComment);
    }

    private void removeCommentFromAdapter(Comment pComment) {
        ((CommentsAdapter) mCommentsRecyclerView.getAdapter()).removeComment(pComment);
    }


    /**
     * Adds the comment to the screen at once and sends it. When the server answers, it updates the
     * same object on success or removes it from the list on error.
     */
    private void addComment() {
        // Polling pauses while the comment is sent; both callbacks restart it while the screen is
        // still resumed, and use the context taken here, as the screen may be gone by then.
        mHandler.removeCallbacksAndMessages(null);
        final Context context = getActivity();
        SocialUser socialUser = Session.getInstance(getActivity()).getSocialUser();
        User user = Session.getInstance(getActivity()).getUser();

        final Comment comment = new Comment();
        comment.setMessage(mCommentMessageEditText.getText().toString());
        comment.setUser(socialUser);
        comment.setDate(new DateTime());

        // The new row appears before the request, and the field is cleared, so a failed send
        // leaves the text gone.
        addCommentToAdapter(comment);
        mCommentsRecyclerView.scrollToPosition(getLastCommentPosition());
        mCommentMessageEditText.setText("");
        CommunityApi.addComment(getActivity(), user, comment, mPost, new CommunityRequestDone<Comment>() {
            @Override
            public void onSuccess(Comment pComment) {
                // The server's id and date are copied into the shown object so later polls and
                // deletes match it.
                comment.setId(pComment.getId());
                comment.setDate(pComment.getDate());
                comment.prepareToDraw(context);
                mPost.getComments().add(comment);
                // Appends the comment and then trims to the last three, so the post's preview
                // stays three comments or fewer.
                mPost.setComments(getLastThreeComments(mPost.getComments()));
                mPost.setTotalComments(mPost.getTotalComments() + 1);
                if (isResumed()) {
                    mHandler.postDelayed(mReload, mTimeToReload);
                }
                Broadcaster.sendPostUpdatedBroadcast(context);
            }

            @Override
            public void onError(ErrorCode pErrorCode) {
                // The count and preview were never changed for this comment, so only the row is
                // removed.
                removeCommentFromAdapter(comment);
                if (isResumed()) {
                    mHandler.postDelayed(mReload, mTimeToReload);
                }
            }
        });
    }
}
