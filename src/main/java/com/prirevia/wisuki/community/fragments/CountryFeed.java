/*
 * Shows community posts for one country, whose code comes from the fragment arguments under
 * "country_code". getFeed loads pages through CommunityApi, and page 0 also resets the loading and
 * empty states. Posts pushed in from elsewhere are kept only when their spot's country matches.
 * While the fragment is visible, the activity subtitle shows the country's display name, and
 * returning from the back stack repeats that step through onResume.
 */
package com.prirevia.wisuki.community.fragments;

import android.os.Bundle;
import android.view.MenuItem;

import com.prirevia.wisuki.activities.MainActivity;
import com.prirevia.wisuki.community.api.CommunityApi;
import com.prirevia.wisuki.community.models.Post;
import com.prirevia.wisuki.interfaces.CommunityRequestDone;

import java.util.ArrayList;
import java.util.Locale;

public class CountryFeed extends PostFeed {

    private String mCountryCode;

    public CountryFeed() {
    }

    public static CountryFeed newInstance(Bundle arguments) {
        CountryFeed fragment = new CountryFeed();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                getActivity().getSupportFragmentManager().popBackStackImmediate(); // remove top fragment from back stack
                return true;
        }
        return false;
    }

    @Override
    public void onResumeFromBackStack() {
        super.onResumeFromBackStack();
        // Calling onResume directly runs the subtitle step again when this fragment is shown after
        // a back-stack pop.
        onResume();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getUserVisibleHint()) {
            String countryName = getArguments().getString("country_code");
            // A Locale with an empty language turns a code into the country's name in the user's
            // language, for example "FR" becomes "France" on an English device.
            countryName = new Locale("", countryName).getDisplayCountry(Locale.getDefault());

            ((MainActivity) getActivity()).setSubtitle(countryName, false);
        }
    }

    @Override
    public void delegateAddNewPost(Post post) {
        // mCountryCode is filled only by getFeed, so a post delegated before the first load is
        // dropped, because equals against null is false.
        if (post.getSpot().getCountry().equals(mCountryCode)) {
            addNewPost(post);
        }
    }

    @Override
    protected void getFeed(final int page) {
        mCountryCode = getArguments().getString("country_code");

        // Only the first page starts the loading indicator and clears earlier empty states; later
        // pages are appended without either step.
        if (page == 0) {
            startLoading();
            hideAllEmptyStates();
        }

        CommunityApi.getCountryFeed(getCommunity(), mUser, mCountryCode, page,new CommunityRequestDone<ArrayList<Post>>() {
            @Override
            public void onSuccess(ArrayList<Post> data) {
                addItems(data);
                finishLoading();

                // An empty first page means the country has no posts, so the empty state is shown;
                // an empty later page changes nothing on screen.
                if (page == 0 && data.size() == 0) {
                    showNoSpotsEmptyState();
                }
            }

            @Override
            public void onError(ErrorCode error) {
                // Loading also stops on failure, and the empty state shown is chosen from the
                // error code.
                finishLoading();
                showEmptyStateBasedOnError(error);
            }
        });
    }
}
