/*
 * Shows the general community feed and, when the session allows friend suggestions, a
 * recommendations header above it. The header is inflated hidden and added once, then filled and
 * shown when recommendations arrive. Closing it or consuming the suggestions records the remaining
 * count as rejections in the session and removes the header. Every new post is added to this feed.
 */
package com.prirevia.wisuki.community.fragments;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prirevia.wisuki.R;
import com.prirevia.wisuki.activities.MainActivity;
import com.prirevia.wisuki.community.adapters.UserRecommendationsAdapter;
import com.prirevia.wisuki.community.api.CommunityApi;
import com.prirevia.wisuki.community.models.Post;
import com.prirevia.wisuki.community.models.UserRecommendation;
import com.prirevia.wisuki.helpers.Session;
import com.prirevia.wisuki.interfaces.CommunityRequestDone;

import java.util.ArrayList;

public class GeneralFeed extends PostFeed {

    private UserRecommendationsAdapter userRecommendationsAdapter;

    private View mRecommendationsView;
    /**
     * Number of recommendations requested from the server; the adapter is given a separate limit
     * of MAX_FRIEND_DISPLAYED_SUGGESTIONS.
     */
    private static final int FRIEND_SUGGESTIONS = 9;
    /**
     * Stops the header from being added again when the list calls onListReadyToAddHeaders more
     * than once; it is never reset.
     */
    private boolean mFriendSuggestionsViewAdded = false;
    private static final int MAX_FRIEND_DISPLAYED_SUGGESTIONS = 3;

    @Override
    public void onListReadyToAddHeaders() {
        super.onListReadyToAddHeaders();
        if(Session.getInstance(getContext()).shouldShowFriendSuggestions() && !mFriendSuggestionsViewAdded){
            mFriendSuggestionsViewAdded = true;
            mRecommendationsView = LayoutInflater.from(getActivity()).inflate(R.layout.friend_recommendations_header_community, null, false);
            // Hidden until recommendations arrive, so a failed request leaves no empty header on
            // screen.
            mRecommendationsView.setVisibility(View.GONE);
            mListView.addHeaderView(mRecommendationsView);
            getFriendRecommendations();
        }
    }

    private void getFriendRecommendations() {
        CommunityApi.getFriendRecommendations(getContext(), FRIEND_SUGGESTIONS, new CommunityRequestDone<ArrayList<UserRecommendation>>() {
            @Override
            public void onSuccess(ArrayList<UserRecommendation> result) {
                onNewRecommendations(result);
            }

            @Override
            public void onError(ErrorCode code) {
            }
        });
    }

    @Override
    public String getSubtitle() {
        return getString(R.string.General);
    }

    @Override
    protected String getAnalyticsScreenName() {
        return "Community Feed View";
    }

    @Override
    public void onResume() {
        super.onResume();

        // Uses a fixed text here, not the resource string that getSubtitle returns.
        if(getCommunity() != null && getCommunity().isVisible())
            ((MainActivity)getActivity()).setSubtitle("General", false);
    }

    @Override
    public void onSessionChanged() {
        super.onSessionChanged();

        // Results fill the header only if it was inflated earlier, as onNewRecommendations checks.
        if(Session.getInstance(getContext()).shouldShowFriendSuggestions()){
            getFriendRecommendations();
        }
    }

    private void onNewRecommendations(ArrayList<UserRecommendation> recommendations) {
        // Null when the header was never added, and the recommendations are then dropped.
        if(mRecommendationsView != null){
            RecyclerView recommendationsRV = mRecommendationsView.findViewById(R.id.recommendationsRV);
            // Each call builds a new layout manager and adapter, replacing any earlier ones.
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
            recommendationsRV.setLayoutManager(layoutManager);
            userRecommendationsAdapter = new UserRecommendationsAdapter(recommendations, getContext(), true, MAX_FRIEND_DISPLAYED_SUGGESTIONS,new UserRecommendationsAdapter.RecommendationsTracker() {
                @Override
                public void onRecommendationsConsumed() {
                    GeneralFeed.this.onRecommendationsConsumed();
                }
            });
            recommendationsRV.setAdapter(userRecommendationsAdapter);
            ImageView closeBtn = mRecommendationsView.findViewById(R.id.closeRecommendationsIV);
            closeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onRecommendationsConsumed();
                }
            });
            mRecommendationsView.setVisibility(View.VISIBLE);
        }
    }

    private void onRecommendationsConsumed() {
        Session session = Session.getInstance(getContext());
        // The adapter's item count at this moment counts as rejections, e.g. closing with 3 items
        // left adds 3. The adapter is set, since this is reached only from the header that
        // onNewRecommendations fills.
        session.incrementRejectionsCount(userRecommendationsAdapter.getItemCount());
        session.onSuggestionsConsumed();
        // The header is not added back, because mFriendSuggestionsViewAdded stays true.
        mListView.removeHeaderView(mRecommendationsView);
    }

    @Override
    public void delegateAddNewPost(Post newPost) {
        addNewPost(newPost);
    }

    @Override
    protected void getFeed(final int page) {
        if (page == 0) {
            startLoading();
            hideAllEmptyStates();
        }

        CommunityApi.getGeneralFeed(getCommunity(), mUser, page, new CommunityRequestDone<ArrayList<Post>>() {

                    @Override
                    public void onSuccess(ArrayList<Post> result) {
                        // Results are added even when the first page is empty; no empty state is
                        // shown for that here.
                        addItems(result);
                        finishLoading();
                    }

                    @Override
                    public void onError(ErrorCode code) {
                        finishLoading();
                        showEmptyStateBasedOnError(code);
                    }
                }
        );
    }
}
