/*
 * Shows one community user's profile: a header with picture, name, follower and following counts
 * and a follow toggle, above that user's paged post feed, plus a section bar that swaps the list
 * between posts and favorite spots when the profile is someone else's. The requested user comes
 * from the arguments under "user_feed" and is read at the start of onCreateView. The
 * favorite-spots request and header setup run right after the base view is built. About 200 ms
 * later, once the header is measured, the refresh spinner is placed below it and loading starts.
 * Session changes and new followers re-fetch the profile and rebuild the header, and the options
 * menu blocks or reports the shown user.
 */
package com.prirevia.wisuki.community.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.prirevia.wisuki.R;
import com.prirevia.wisuki.activities.LogIn;
import com.prirevia.wisuki.activities.MainActivity;
import com.prirevia.wisuki.adapter.SearchAdapter;
import com.prirevia.wisuki.adapter_items.SectionSearchItem;
import com.prirevia.wisuki.adapter_items.SpotSearchItem;
import com.prirevia.wisuki.community.activities.ProfileImage;
import com.prirevia.wisuki.community.adapters.PostAdapter;
import com.prirevia.wisuki.community.api.CommunityApi;
import com.prirevia.wisuki.community.models.Post;
import com.prirevia.wisuki.community.models.SocialUser;
import com.prirevia.wisuki.community.util.EmptyStates;
import com.prirevia.wisuki.community.util.Utils;
import com.prirevia.wisuki.helpers.Broadcaster;
import com.prirevia.wisuki.helpers.DialogsHelper;
import com.prirevia.wisuki.helpers.Session;
import com.prirevia.wisuki.interfaces.CommunityRequestDone;
import com.prirevia.wisuki.singletons.WkUtilities;
import com.prirevia.wisuki.util.Compat;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.Collections;

import timber.log.Timber;

public class UserFeed extends PostFeed {

    private RelativeLayout rootLayout;
    /**
     * Post adapter saved when the favorite-spots list replaces it, and put back when the user feed
     * section is picked again; null until the first switch.
     */
    private PostAdapter mPostAdapter;
    /**
     * Built only when the favorite spots request succeeds, so it stays null on the own profile or
     * after a failed request.
     */
    private SearchAdapter mUserFavoriteSpotsAdapter;

    /**
     * True while the list shows favorite spots; getFeed returns without a request while it is set.
     */
    private boolean mDisplayingFavoriteSpots = false;
    /**
     * Set after any successful feed page, and the favorite spots button does nothing until then.
     */
    private boolean mFeedLoaded;
    /**
     * Post list scroll position captured on the switch to favorite spots and restored with
     * setSelectionFromTop on the switch back.
     */
    private ListScroll mPostScroll;

    private Typeface mFont;
    protected View mProfileSection;
    protected View mProfileHeaderView;
    protected View mNoPostsEmptyState;
    private View loginEmptyState;
    /**
     * Combined height of the profile header and section views, measured after the 200 ms delay in
     * onCreateView, used to place the refresh spinner below them.
     */
    private int mHeaderOffset;
    /**
     * The profile being shown, set from the arguments or setSocialUserRequested, and replaced by
     * the fresh copy that updateHeader fetches.
     */
    private SocialUser mSocialUserRequested;

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        mFont = Utils.getFontello(getActivity());
        // Without this, onCreateOptionsMenu is not called and the block and report items never
        // appear.
        setHasOptionsMenu(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // The up button leaves this profile by popping the fragment back stack at once.
                getActivity().getSupportFragmentManager().popBackStackImmediate();
                return true;
            case R.id.block:
                // Every feed on the community's stack hears the menu; only the one on top acts.
                if (!equals(getCommunity().getCurrentFragment())) return false;
                blockUser();
                return true;
            case R.id.report:
                if (!equals(getCommunity().getCurrentFragment())) return false;
                reportUser();
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onResumeFromBackStack() {
        super.onResumeFromBackStack();
        // Runs the resume logic again so the title, subtitle and keyboard are reset when this
        // fragment comes back to the top.
        onResume();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only the fragment the user can see touches the activity title, subtitle and keyboard, so
        // hidden instances on the stack don't overwrite them.
        if (getUserVisibleHint()) {
            // With no login the title keeps whatever it showed before.
            if (mSocialUserRequested.getLogin() != null)
                getActivity().setTitle(WkUtilities.capitalize(mSocialUserRequested.getLogin()));
            ((MainActivity) getActivity()).setSubtitle(null, false);

            View view = getActivity().getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();
        inflater.inflate(R.menu.menu_user_feed, menu);
    }

    /**
     * Needs a logged-in user. The report is sent only after the confirm dialog, and loading ends
     * when the request succeeds or fails, or when the dialog is cancelled.
     */
    private void reportUser() {
        if (Utils.verifyUserLoggedIn(mUser, getContext())) {
            // Loading starts before the dialog opens, so every way out of the dialog, or of the
            // request, has to call finishLoading.
            startLoading();
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(requireContext(),R.style.WisukiDialogTheme);
            alertDialog.setTitle(getString(R.string.Report_Inappropriate))
                    .setMessage(getString(R.string.Report_Inappropriate_User_Confirm))
                    .setPositiveButton(getString(R.string.Report), (dialog, which) -> CommunityApi.reportUser(getContext(), mUser, mSocialUserRequested, new CommunityRequestDone<Boolean>() {
                        @Override
                        public void onSuccess(Boolean result) {
                            finishLoading();
                        }

                        @Override
                        public void onError(ErrorCode error) {
                            finishLoading();
                        }
                    }))
                    .setNegativeButton(getString(R.string.Cancel), (dialog, which) -> finishLoading())
                    .setOnCancelListener(dialog -> finishLoading()).show();
        }
    }

    /**
     * Needs a logged-in user. On success it sends the blocked-user broadcast and then leaves this
     * profile through the community's back action; on failure it only stops loading.
     */
    private void blockUser() {
        if (Utils.verifyUserLoggedIn(mUser, getContext())) {
            startLoading();

            CommunityApi.blockUser(getContext(), mUser, mSocialUserRequested, new CommunityRequestDone<Boolean>() {
                @Override
                public void onSuccess(Boolean result) {
                    finishLoading();
                    Broadcaster.sendBlockedUserBroadcast(getContext());
                    getCommunity().onBackPressed();
                }

                @Override
                public void onError(ErrorCode error) {
                    finishLoading();
                }
            });
        }
    }

    /**
     * Fragments need a public no-argument constructor so the system can recreate them; the user
     * travels in the arguments instead.
     */
    public UserFeed() {

    }

    /**
     * The bundle must hold a SocialUser under "user_feed", since onCreateView reads it from there.
     */
    public static UserFeed newInstance(Bundle args) {
        UserFeed frag = new UserFeed();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onPrepareEmptyStates(ViewGroup rootView) {
        super.onPrepareEmptyStates(rootView);

        mNoPostsEmptyState = EmptyStates.getEmptyState(EmptyStates.EmptyStateType.FEED_USER, rootView, null);
        mNoPostsEmptyState.setVisibility(View.GONE);
        // Unlike the login prompt, this state has no click action and a transparent background.
        mNoPostsEmptyState.setBackgroundColor(0);
        mNoPostsEmptyState.setClickable(false);
        mNoPostsEmptyState.setEnabled(false);

        loginEmptyState = EmptyStates.getEmptyState(EmptyStates.EmptyStateType.NOT_LOGGED, rootView, () -> {
            Intent intent = new Intent(getContext(), LogIn.class);
            getActivity().startActivity(intent);
        });

        loginEmptyState.setVisibility(View.GONE);
        addEmptyState(loginEmptyState, rootView);
        addEmptyState(mNoPostsEmptyState, rootView);
    }

    /**
     * Marks the selected section: favorites get the filled star in the primary color and the feed
     * label goes grey, otherwise the star is empty and grey and the feed label takes the primary
     * color. Does nothing if either view is null.
     */
    private void setUpSectionButtons(boolean isFavoriteSpotSelected, TextView favoriteSpotsTV, TextView userFeedTV) {

        if ( (favoriteSpotsTV != null) && (userFeedTV != null)) {

            if (isFavoriteSpotSelected) {
         /*
         * Favorite Spots
         */
                favoriteSpotsTV.setText(getString(R.string.star_icon));
                favoriteSpotsTV.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_color));

                userFeedTV.setTextColor(ContextCompat.getColor(getContext(), R.color.text_disabled));
            } else {
         /*
         * User Feed
         */
                favoriteSpotsTV.setText(getString(R.string.star_empty_icon));
                favoriteSpotsTV.setTextColor(ContextCompat.getColor(getContext(), R.color.text_disabled));

                userFeedTV.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_color));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {

        // Read first because prepareProfileHeader, getUserFavoriteSpots and isOwnProfile below all
        // use it.
        mSocialUserRequested = (SocialUser) getArguments().getSerializable("user_feed");
    /*
     * Build the view and pass it to the SuperClass
     */
        mProfileHeaderView = inflater.inflate(R.layout.user_feed_header, null, false);
        mProfileSection = inflater.inflate(R.layout.user_feed_section, null, false);

        mFont = Utils.getFontello(getContext());
  /*
   * Prepare section buttons (user feed / favorite spots)
   */
        TextView favoriteSpotsTV = (TextView) mProfileSection.findViewById(R.id.favoriteSpotsTV);
        TextView userFeedTV = (TextView) mProfileSection.findViewById(R.id.userFeedTV);

   /*
    * Load Font
    */
        favoriteSpotsTV.setTypeface(mFont);
        // Switches to favorite spots only once a feed page has loaded and posts are currently
        // shown. The post adapter and scroll position are saved before the swap so the feed can be
        // restored later.
        favoriteSpotsTV.setOnClickListener(view -> {
            // Both section buttons lock the same fragment monitor, so a switch in one direction
            // finishes before the other can start.
            synchronized (UserFeed.this) {
                try {
                    if (mFeedLoaded && !mDisplayingFavoriteSpots) {


                        mPostScroll = getScrollPosition();
                        mPostAdapter = getAdapter();

                        mDisplayingFavoriteSpots = true;

                        setUpSectionButtons(true, favoriteSpotsTV, userFeedTV);
                        hideEmptyState(mNoPostsEmptyState);

                        mListView.setAdapter(mUserFavoriteSpotsAdapter);

                    }
                } catch (Exception e) {
                    // do nothing
                }
            }

        });
        userFeedTV.setTypeface(mFont);

        userFeedTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                synchronized (UserFeed.this) {
                    // Switching back only happens while favorite spots are shown; a second tap on
                    // the feed label does nothing.
                    if (mDisplayingFavoriteSpots) {
                        try {

                            mDisplayingFavoriteSpots = false;

                            setUpSectionButtons(mDisplayingFavoriteSpots, favoriteSpotsTV, userFeedTV);
                            // No saved post adapter means there were no posts to keep, so the
                            // no-posts state is shown before the list gets the adapter back.
                            if (mPostAdapter == null) {
                                showEmptyState(mNoPostsEmptyState);
                            }

                            mListView.setAdapter(mPostAdapter);
                            mListView.setSelectionFromTop(mPostScroll.position, mPostScroll.offset);

                        } catch (Exception e) {
                            // do nothing
                        }
                    }
                }
            }
        });

        // The parent builds the base feed view here, and the list calls below run after it.
        View mainUserFeedView = super.onCreateView(inflater, container, savedState);

        getUserFavoriteSpots();
        prepareProfileHeader();

  /*
   * Own profile without a logged user
   */
        if (!Session.getInstance(getContext()).isLoggedUser() && isOwnProfile()) {
            showEmptyState(loginEmptyState);
        }

        // Posted so the empty adapter is set only after the header views below have been added to
        // the list.
        mListView.post(() -> mListView.setAdapter(new PostAdapter()));

        mListView.addHeaderView(mProfileHeaderView);

        try {
            // The section bar is added only when viewing another user. If either user is null, the
            // NullPointerException is logged with which one was missing and no section bar is
            // added.
            if (mSocialUserRequested.getId() != mSocialUser.getId()) {
                mListView.addHeaderView(mProfileSection);
            }

        } catch (NullPointerException ex) {

            Timber.e(ex);

            if (mSocialUserRequested == null)
                Timber.w("mSocialUserRequested is null.");

            if (mSocialUser == null)
                Timber.w("mSocialUser is null.");

        }


        // The 200 ms delay lets the header and section be laid out so their heights are real.
        // Example: header 300 px, section 48 px, circle 40 px gives an offset of 348 and a spinner
        // end target of 348 + 20 = 368 px. isAdded guards against the fragment having been
        // detached meanwhile.
        new Handler().postDelayed(() -> {
            // Wait until UI is set
            if (isAdded()) {
                mHeaderOffset = mProfileHeaderView.getHeight() + mProfileSection.getHeight();
                int refreshCircleSize = (int) getResources().getDimension(R.dimen.refreshing_circle_size);

                prepareRefreshLayout(mHeaderOffset + (refreshCircleSize / 2));
                mRefreshLayout.setProgressViewEndTarget(false, mHeaderOffset + (refreshCircleSize / 2));

                startLoading();
            }
        }, 200);

        return mainUserFeedView;
    }

    /**
     * Compares user ids; any exception, such as a null user, counts as not the own profile.
     */
    private boolean isOwnProfile() {
        try {
            return mSocialUserRequested.getId() == mSocialUser.getId();
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Skipped on the own profile or when no user was requested. On success the spots are sorted by
     * favorites and fans, and a Favorites section header is put at index 0 before the adapter is
     * built. Errors leave the adapter null.
     */
    private void getUserFavoriteSpots() {
        if (isOwnProfile() || mSocialUserRequested == null) {
            return;
        }

        CommunityApi.getUserFavoriteSpots(mSocialUserRequested, new CommunityRequestDone<ArrayList<SpotSearchItem>>() {
            @Override
            public void onSuccess(ArrayList<SpotSearchItem> result) {
                // A result that arrives after the fragment is detached is dropped, since getString
                // and getContext need an attached fragment.
                if (!isAdded()) return;
                Collections.sort(result, new SpotSearchItem.SortByFavoritesAndFans(getContext()));

                // Untyped list so the section header item can sit in front of the spot items.
                ArrayList headedList = new ArrayList<>(result);

                headedList.add(0, new SectionSearchItem(getString(R.string.TabBarSlidingItem_Favorites)));
                // Adapter
                mUserFavoriteSpotsAdapter = new SearchAdapter(headedList, getContext());
            }

            @Override
            public void onError(ErrorCode error) {
                // Do nothing
            }
        });

    }

    @Override
    protected String getAnalyticsScreenName() {
        // Uses equals on the two users to tell the own profile from someone else's.
        return mSocialUserRequested.equals(mSocialUser) ? "Community User Profile View" : "Community User View";
    }

    @Override
    public void delegateAddNewPost(Post newPost) {
        addNewPost(newPost);
    }

    public SocialUser getProfileUser() {
        return mSocialUserRequested;
    }

    /**
     * Fills the header from mSocialUserRequested and attaches its click listeners. It runs at view
     * creation and again each time updateHeader replaces the user, so the views always reflect the
     * latest copy.
     */
    protected void prepareProfileHeader() {
        SimpleDraweeView userFeedThumbSDV = (SimpleDraweeView) mProfileHeaderView.findViewById(R.id.userFeedThumbSDV);
        userFeedThumbSDV.setOnClickListener((view) -> {
            // Opening the full profile picture needs a logged-in user.
            if (Utils.verifyUserLoggedIn(Session.getInstance(getActivity()).getUser(), getActivity())) {
                Intent rightIntent = new Intent(getActivity(), ProfileImage.class);
                rightIntent.putExtra("social_user", mSocialUserRequested);
                startActivity(rightIntent);
            }
        });

        // Name
        TextView nameTextView = (TextView) mProfileHeaderView.findViewById(R.id.nameTV);
        nameTextView.setText(mSocialUserRequested.getName());
        // Following / Followers
        drawFollowingFollowersLayout();

        RelativeLayout followRelativeLayout = (RelativeLayout) mProfileHeaderView.findViewById(R.id.followRL);

        // onClick
        followRelativeLayout.setOnClickListener((view) -> {
            if (Utils.verifyUserLoggedIn(Session.getInstance(getContext()).getUser(), getContext())) {

                // The follow toggle updates the screen before the request. Unfollowing asks for
                // confirmation first, then shows not-following with one fewer follower, and an
                // error restores it. Following shows it at once, and an error reverts it. Example:
                // 10 followers, tap Follow, 11 shown; if the request fails, back to 10.
                if (mSocialUserRequested.isFollowing()) {
                    DialogsHelper.showUnfollowAlertDialog(getContext(), mSocialUserRequested, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            drawFollowButton();
                            CommunityApi.unFollowUser(getActivity(), mUser, mSocialUserRequested, new CommunityRequestDone<Boolean>() {
                                @Override
                                public void onSuccess(Boolean result) {
                                // Do nothing
                                }

                                @Override
                                public void onError(ErrorCode error) {
                                    drawUnfollowButton();
                                // TODO: notify error?
                                }
                            });
                        }
                    });

                } else {
                    drawUnfollowButton();
                    CommunityApi.followUser(getActivity(), mUser, mSocialUserRequested, new CommunityRequestDone<Boolean>() {
                        @Override
                        public void onSuccess(Boolean result) {
                            //Do nothing
                        }

                        @Override
                        public void onError(ErrorCode error) {
                            drawFollowButton();
                            // TODO: notify error?
                        }
                    });
                }
            }

        });

        SimpleDraweeView userFeedThumbButton = (SimpleDraweeView) mProfileHeaderView.findViewById(R.id.userFeedThumbSDV);

        RelativeLayout followersRL = (RelativeLayout) mProfileHeaderView.findViewById(R.id.followersRL);
        followersRL.setOnClickListener(new View.OnClickListener() {
            @Override

            public void onClick(View v) {
                // Followers and following lists are pushed as new fragments and get the same user
                // under the "user_feed" key.
                Bundle args = new Bundle();
                args.putSerializable("user_feed", mSocialUserRequested);
                FollowerUsers fragment = FollowerUsers.newInstance(args);
                addFragment(fragment);
            }
        });

        RelativeLayout followingRL = (RelativeLayout) mProfileHeaderView.findViewById(R.id.followingRL);
        followingRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle args = new Bundle();
                args.putSerializable("user_feed", mSocialUserRequested);
                FollowingUsers fragment = FollowingUsers.newInstance(args);
                addFragment(fragment);
            }
        });

        // Without an image id the picture keeps what the layout shows.
        String imageURL = mSocialUserRequested.getUserImageId();

        if (imageURL != null) {
            userFeedThumbButton.setImageURI(Uri.parse(imageURL));
        }
    }

    /**
     * Marks the user as not followed, lowers the follower count by one and redraws the counts and
     * button.
     */
    private void drawFollowButton() {
        mSocialUserRequested.setFollowing(false);
        mSocialUserRequested.setFollowers(mSocialUserRequested.getFollowers() - 1);
        drawFollowingFollowersLayout();
    }

    /**
     * Marks the user as followed, raises the follower count by one and redraws the counts and
     * button.
     */
    private void drawUnfollowButton() {
        mSocialUserRequested.setFollowing(true);
        mSocialUserRequested.setFollowers(mSocialUserRequested.getFollowers() + 1);
        drawFollowingFollowersLayout();
    }

    /**
     * Writes both counts, then styles the follow button according to isFollowing: the unfollow
     * look when followed, the follow look otherwise.
     */
    private void drawFollowingFollowersLayout() {
        TextView followersCountTV = (TextView) mProfileHeaderView.findViewById(R.id.followersCountTV);
        followersCountTV.setText(String.valueOf(mSocialUserRequested.getFollowers()));

        TextView followingCountTV = (TextView) mProfileHeaderView.findViewById(R.id.followingCountTV);
        followingCountTV.setText(String.valueOf(mSocialUserRequested.getFollowees()));

        TextView followTV = (TextView) mProfileHeaderView.findViewById(R.id.followTV);
        ImageView iconIV = (ImageView) mProfileHeaderView.findViewById(R.id.iconIV);
        RelativeLayout followRelativeLayout = (RelativeLayout) mProfileHeaderView.findViewById(R.id.followRL);
        // The follow button is hidden on the own profile
        if (mUser.getId() != mSocialUserRequested.getId()) {
            followTV.setVisibility(View.VISIBLE);
            if (mSocialUserRequested.isFollowing()) {
                Compat.setBackground(followRelativeLayout, ContextCompat.getDrawable(getActivity(), R.drawable.unfollow_background));
                followTV.setTextColor(ContextCompat.getColor(getActivity(), R.color.google_white));
                iconIV.setImageResource(R.drawable.unfollow_sign);
                followTV.setText(getString(R.string.COM_Unfollow_Action));
            } else {
                followTV.setText(getString(R.string.plus_icon) + " " + getString(R.string.COM_Unfollow_Action));
                Compat.setBackground(followRelativeLayout, ContextCompat.getDrawable(getActivity(), R.drawable.follow_background));
                followTV.setTextColor(ContextCompat.getColor(getActivity(), R.color.community_footer_cam_color));

                iconIV.setImageResource(R.drawable.follow_sign);
                followTV.setText(getString(R.string.COM_Follow_Action));

            }
        } else {
            followRelativeLayout.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onSessionChanged() {
        super.onSessionChanged();

        if (Session.getInstance(getContext()).isLoggedUser())
            hideEmptyState(loginEmptyState);
        else
            showEmptyState(loginEmptyState);

        updateHeader();
    }

    @Override
    public void onNewFollower() {
        super.onNewFollower();
        updateHeader();
    }

    private void updateHeader() {
        // Fetches a fresh copy of the shown profile; on success it replaces mSocialUserRequested
        // and rebuilds the header. Errors and results arriving after detach leave the header as it
        // is.
        CommunityApi.getUserProfile(mUser, mSocialUserRequested, new CommunityRequestDone<SocialUser>() {
            @Override
            public void onSuccess(SocialUser result) {
                if (!isAdded()) return;
                mSocialUserRequested = result;
                prepareProfileHeader();
            }

            @Override
            public void onError(ErrorCode error) {
            // Do nothing
            }
        });

    }

    /**
     * Also writes the user into the arguments so a recreated view reads the same user in
     * onCreateView.
     */
    public void setSocialUserRequested(SocialUser socialUserRequested) {
        this.mSocialUserRequested = socialUserRequested;
        getArguments().putSerializable("user_feed", socialUserRequested);
    }

    @Override
    public void onPendingSessionChangedAction() {
        onSessionChanged();
    }

    /**
     * Only page 0 decides the empty state: no posts removes the list dividers and, for a logged-in
     * session, shows the no-posts state, while any posts hide every empty state. Any success sets
     * mFeedLoaded, and only non-empty pages are appended. Errors choose an empty state from the
     * error code.
     */
    @Override
    protected void getFeed(int page) {
        // Do not get feed if loading favorite spots or if user is not logged

        if (mDisplayingFavoriteSpots || mSocialUser == null) {
            return;
        } else {

            CommunityApi.getUserFeed(getCommunity(), mUser, mSocialUserRequested, page, new CommunityRequestDone<ArrayList<Post>>() {
                @Override
                public void onSuccess(ArrayList<Post> result) {
                    finishLoading();

                    if (page == 0) {
                        if (result.size() == 0) {
                            mListView.setDivider(null);
                            mListView.setDividerHeight(0);

                            if (Session.getInstance(getContext()).isLoggedUser())
                                showEmptyState(mNoPostsEmptyState);

                        } else {
                            hideAllEmptyStates();
                        }
                    }

                    mFeedLoaded = true;

                    if (result.size() > 0) {
                        addItems(result);
                    }
                }

                @Override
                public void onError(ErrorCode error) {
                    finishLoading();
                    showEmptyStateBasedOnError(error);
                }
            });
        }
    }
}
