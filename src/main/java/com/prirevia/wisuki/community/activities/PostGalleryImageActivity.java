/*
 * Shows a post's photos full screen in a swipeable pager, with the post's message, styled tags and
 * an "n/total" counter laid over them. onCreate turns on immersive mode, binds the views and pads
 * the root by the system-bar insets. onResume then calls loadGallery, which reads the selected
 * post from SharedMemoryManager, fills in the text, builds PostGalleryPageAdapter over the post's
 * photos and jumps to the page passed in the intent. The nested adapter can instead show a single
 * page built from a SocialUser, which ProfileImage uses. onScaleChangeListener fades the text
 * overlay out while an image is zoomed and back in when zoom returns to the minimum.
 */
package com.prirevia.wisuki.community.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.prirevia.wisuki.R;
import com.prirevia.wisuki.community.fragments.PostImage;
import com.prirevia.wisuki.community.models.PhotoMedia;
import com.prirevia.wisuki.community.models.Post;
import com.prirevia.wisuki.community.models.SocialUser;
import com.prirevia.wisuki.community.util.ClickableStringBuilder;
import com.prirevia.wisuki.community.util.Utils;
import com.prirevia.wisuki.helpers.SharedMemoryManager;

import java.util.ArrayList;

public class PostGalleryImageActivity extends AppCompatActivity {

    private static final String TAG = "PostGalleryImage";
    /**
     * True while the tags-and-text overlay is faded out, so each fade runs once per change of zoom
     * state rather than on every scale callback.
     */
    private boolean mTagsAndTextHidden;
    /**
     * Kept so that loadGallery, which runs on every resume, can detach the previous listener
     * before it adds a new one; otherwise the listeners would pile up.
     */
    private ViewPager.OnPageChangeListener mPageChangeListener;

    @BindView(R.id.messageTextView)
    TextView mMessageTextView;
    @BindView(R.id.pictureCountTV)
    TextView mPictureCountTextView;
    @BindView(R.id.tagsTV)
    TextView mTagsTextView;
    @BindView(R.id.closeIV)
    ImageView mCloseImageView;
    @BindView(R.id.galleryPager)
    ViewPager mViewPager;
    @BindView(R.id.tagsAndTextRL)
    RelativeLayout mTagsAndTextRelativeLayout;

    /**
     * Feeds the pager either every photo of a post or one page for a user; exactly one of mPost
     * and mSocialUser is set, depending on the constructor.
     */
    public static class PostGalleryPageAdapter extends FragmentStatePagerAdapter {

        private Post mPost;
        private SocialUser mSocialUser;

        public PostGalleryPageAdapter(FragmentManager fragmentManager, Post post) {
            super(fragmentManager);
            mPost = post;
        }

        public PostGalleryPageAdapter(FragmentManager fragmentManager, SocialUser user) {

            super(fragmentManager);
            mSocialUser = user;
        }

        @Override
        public Fragment getItem(int i) {

            // With no post, every position gets a PhotoMedia built from the user; getCount is 1 in
            // that case, so only position 0 is asked for.
            return PostImage.newInstance(mPost == null ? new PhotoMedia(mSocialUser) : (PhotoMedia) mPost.getPostMedia().getPhotos().get(i));
        }

        @Override
        public int getCount() {

            // For a post, there is one page per photo, so the pager's index matches the photo
            // list's index.
            return mPost != null ? mPost.getPostMedia().getPhotos().size() : 1;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Immersive fullscreen: hide status and navigation bars
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        // The SYSTEM_UI flags must be applied to the decor view before the content is set, so the
        // first layout already runs without the bars.
        getWindow().getDecorView().setSystemUiVisibility(flags);

        setContentView(R.layout.activity_photo_post);

        // Fills the @BindView fields; every field use below, including the close listener, depends
        // on this running after setContentView.
        ButterKnife.bind(this);

        mCloseImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                supportFinishAfterTransition();
            }
        });

        // Runs after setContentView because it looks up the top-level view by id.
        setWindowInsets();
    }

    private void setWindowInsets() {
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.photo_post_top_level), new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                Insets systemInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                // Pads the root by the system-bar sizes so that, with the layout drawn under the
                // bars, the controls stay clear of them.
                v.setPadding(
                        systemInsets.left,
                        systemInsets.top,
                        systemInsets.right,
                        systemInsets.bottom
                );
                // Returning CONSUMED stops the insets from reaching child views, so they are not
                // padded a second time.
                return WindowInsetsCompat.CONSUMED;
            }
        });

        int statusBarColor = getColor(R.color.primary_color);
        getWindow().setStatusBarColor(statusBarColor);
        WindowInsetsControllerCompat windowInsetsController =
                new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
        // Color.luminance gives 0 to 1, and a value of 0.5 or more counts as light; a light bar
        // gets dark status icons so they stay readable.
        boolean isLightBackground = Color.luminance(statusBarColor) >= 0.5;
        windowInsetsController.setAppearanceLightStatusBars(isLightBackground);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilt on every resume, so a post changed elsewhere while this screen was paused is
        // shown fresh when the user comes back.
        loadGallery();
    }

    protected void loadGallery() {

        final Post post;

        SharedMemoryManager sharedMemoryManager = SharedMemoryManager.getInstance(this);
        // The post is handed over through SharedMemoryManager rather than the intent; this method
        // expects it to be set already.
        post = sharedMemoryManager.getSelectedPost();

        setPostMessage(post);

        // The intent gives a 0-based index, so for example 2 with 5 photos shows "3/5"; the
        // counter is hidden when there is only one photo.
        int currentFragment = getIntent().getIntExtra("selected_picture", 0);
        int pictures = post.getPostMedia().getPhotos().size();
        int currentPicture = currentFragment + 1;
        if (pictures > 1) {
            mPictureCountTextView.setVisibility(View.VISIBLE);
            mPictureCountTextView.setText(currentPicture + "/" + pictures);
        } else {
            mPictureCountTextView.setVisibility(View.GONE);
        }

        PostGalleryPageAdapter adapter = new PostGalleryPageAdapter(getSupportFragmentManager(), post);

        mViewPager.setAdapter(adapter);
        // Removed before the new listener is added, because the pager outlives each call and would
        // otherwise fire every older listener too.
        if (mPageChangeListener != null) {
            mViewPager.removeOnPageChangeListener(mPageChangeListener);
        }
        mPageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                // Reads the size again on each page change instead of reusing the outer count, but
                // gives the same 1-based "n/total" form.
                int pictures = post.getPostMedia().getPhotos().size();
                mPictureCountTextView.setText((position + 1) + "/" + pictures);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        };
        mViewPager.addOnPageChangeListener(mPageChangeListener);

        // Set after the listener is attached; the counter text was already set above for the first
        // page.
        mViewPager.setCurrentItem(currentFragment);
    }

    private void setPostMessage(Post post) {

        String message = post.getMessage();
        SpannableString tagsString = new SpannableString(post.getTagsString());
        ArrayList<String> tags = post.getTags();
        int tagsRoundedRadius = getResources().getDimensionPixelSize(R.dimen.post_tags_radius);
        int tagsHeight = getResources().getDimensionPixelSize(R.dimen.post_tags_height);
        int tagsCirclePadding = getResources().getDimensionPixelSize(R.dimen.post_tags_padding);
        // Each loop pass feeds the previous result back into the builder, so the rounded
        // white-on-label styling adds up across all tags in the one tags string.
        if (tags.size() > 0) {
            for (String tag : tags) {
                tagsString = new ClickableStringBuilder()
                        .setText(tagsString)
                        .setColor(ContextCompat.getColor(PostGalleryImageActivity.this, R.color.google_white))
                        .setTag(tag, null)
                        .setBackgroundRoundedCorners
                                (tagsRoundedRadius,
                                        tagsHeight,
                                        tagsCirclePadding,
                                        ContextCompat.getColor(PostGalleryImageActivity.this, R.color.labels_post_background_color)
                                ).build();
            }
            mTagsTextView.setVisibility(View.VISIBLE);
            mTagsTextView.setText(tagsString);
        } else
            mTagsTextView.setVisibility(View.GONE);

        // A null or empty message hides the text view, so no blank space is left in the overlay.
        if (message != null && message.length() != 0) {
            mMessageTextView.setVisibility(View.VISIBLE);
            mMessageTextView.setText(message);
        } else
            mMessageTextView.setVisibility(View.GONE);
    }

    public void onScaleChangeListener(float scaleFactorExt, float minFactor) {
        Log.d(TAG, "onScaleChangeListener() called with: currentScale = [" + scaleFactorExt + "], minScale = [" + minFactor + "]");
        // At or below the minimum scale the image is not zoomed, so the overlay is shown; any
        // larger scale hides it. The flag checks skip fades that have already been done.
        if (scaleFactorExt <= minFactor) {
            if (mTagsAndTextHidden) {
                Utils.fadeInView(mTagsAndTextRelativeLayout);
                mTagsAndTextHidden = false;
            }
        } else {
            if (!mTagsAndTextHidden) {
                Utils.fadeOutView(mTagsAndTextRelativeLayout);
                mTagsAndTextHidden = true;
            }
        }
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }
}
