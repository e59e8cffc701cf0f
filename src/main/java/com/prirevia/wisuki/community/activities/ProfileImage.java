/*
 * Reuses the photo gallery screen to show one user's picture: it hides the counter, tags and
 * message, and overrides loadGallery to build a one-page adapter from the SocialUser passed in the
 * intent.
 */
package com.prirevia.wisuki.community.activities;

import android.os.Bundle;
import android.view.View;

import com.prirevia.wisuki.community.models.SocialUser;

public class ProfileImage extends PostGalleryImageActivity {

    private SocialUser mSocialUser;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read after super.onCreate; this still works because loadGallery runs from onResume,
        // which comes after onCreate.
        mSocialUser = (SocialUser) getIntent().getSerializableExtra("social_user");
        mPictureCountTextView.setVisibility(View.GONE);
        mTagsTextView.setVisibility(View.GONE);
        mMessageTextView.setVisibility(View.GONE);
    }

    @Override
    protected void loadGallery() {

        // Does not touch SharedMemoryManager or the page listener, so the hidden counter is never
        // updated.
        PostGalleryPageAdapter adapter = new PostGalleryPageAdapter(getSupportFragmentManager(), mSocialUser);
        mViewPager.setAdapter(adapter);
    }
}
