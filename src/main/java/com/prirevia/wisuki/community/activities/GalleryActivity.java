package com.prirevia.wisuki.community.activities;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.prirevia.wisuki.R;
import com.prirevia.wisuki.community.adapters.GalleryPageAdapter;
import com.prirevia.wisuki.community.fragments.ShareMediaFragment;
import com.prirevia.wisuki.community.util.PermissionsChecker;
import com.google.android.material.tabs.TabLayout;

/**
 * Picks or takes the media of a new post: the library page and the camera page (photo or video)
 * under one toolbar, chosen with the bottom tabs. The following screens are added on top in
 * R.id.main_layout, and publishing finishes this activity with RESULT_OK.
 */
public class GalleryActivity extends AppCompatActivity {

    /**
     * The library and camera pages both wait for this request to come back with result 1.
     */
    private static final int REQUEST_PERMISSIONS = 0;
    private static final String[] PERMISSIONS = {Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO};

    private static final int TAB_LIBRARY = 0;
    private static final int TAB_PHOTO = 1;
    private static final int TAB_VIDEO = 2;

    private RelativeLayout mToolbar;
    private RelativeLayout mAuxiliarToolbar;
    private GalleryPageAdapter mPageAdapter;
    private GestureDetector mGestureDetector;
    private int mVelocity;
    private int mScrollDistance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);

        mToolbar = findViewById(R.id.galleryToolbar);
        mAuxiliarToolbar = findViewById(R.id.auxiliarToolbar);
        // Close leaves without posting. The auxiliar toolbar stands in for the main one while the
        // gallery is collapsed.
        mToolbar.findViewById(R.id.closeIV).setOnClickListener(v -> finish());
        mAuxiliarToolbar.findViewById(R.id.closeIV).setOnClickListener(v -> finish());
        mAuxiliarToolbar.findViewById(R.id.nextIV).setOnClickListener(
                v -> mToolbar.findViewById(R.id.nextIV).performClick());

        final ViewPager viewPager = findViewById(R.id.galleryVP);
        final TabLayout tabLayout = findViewById(R.id.galleryTL);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.Library));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.gallery_tab_photo));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.gallery_tab_video));

        // Two pages: the photo and video tabs share the camera page.
        mPageAdapter = new GalleryPageAdapter(getSupportFragmentManager(), 2);
        viewPager.setAdapter(mPageAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (position == 0) {
                    tabLayout.selectTab(tabLayout.getTabAt(TAB_LIBRARY));
                } else if (tabLayout.getSelectedTabPosition() == TAB_LIBRARY) {
                    tabLayout.selectTab(tabLayout.getTabAt(TAB_PHOTO));
                }
            }
        });
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                switch (tab.getPosition()) {
                    case TAB_LIBRARY:
                        viewPager.setCurrentItem(0);
                        break;
                    case TAB_PHOTO:
                        viewPager.setCurrentItem(1);
                        mPageAdapter.prepareToTakePicture();
                        break;
                    case TAB_VIDEO:
                        viewPager.setCurrentItem(1);
                        mPageAdapter.prepareToTakeVideo();
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // After each change the screen on top, or the pages once none is left, resume from it.
        getSupportFragmentManager().addOnBackStackChangedListener(() -> {
            Fragment top = getSupportFragmentManager().findFragmentById(R.id.main_layout);
            if (top instanceof ShareMediaFragment) {
                ((ShareMediaFragment) top).onResumeFromBackStack();
            }
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                mPageAdapter.onResumeFromBackStack();
            }
        });

        // Fling velocity (px/s) and last scroll distance of the current gesture, read by the
        // library page while it drags its grid. The velocity is negative for an upward fling and
        // the distance is negative while the finger moves down.
        mGestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                mScrollDistance = Math.round(distanceY);
                return false;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                mVelocity = Math.round(velocityY);
                return false;
            }
        });

        if (savedInstanceState == null && new PermissionsChecker(this).lacksPermissions(PERMISSIONS)) {
            PermissionsActivity.startActivityForResult(this, REQUEST_PERMISSIONS, PERMISSIONS);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mVelocity = 0;
            mScrollDistance = 0;
        }
        mGestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Requested by the activity, so the pages only hear of it from here.
        if (requestCode == REQUEST_PERMISSIONS) {
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    public RelativeLayout getToolBar() {
        return mToolbar;
    }

    public int getVelocity() {
        return mVelocity;
    }

    public int getScrollDistance() {
        return mScrollDistance;
    }

    /**
     * Shows the auxiliar toolbar, with the same title, while the main one is moved off screen.
     */
    public void requestAuxiliarToolBar() {
        boolean collapsed = mToolbar.getTranslationY() < 0;
        mAuxiliarToolbar.setVisibility(collapsed ? View.VISIBLE : View.GONE);
        ((TextView) mAuxiliarToolbar.findViewById(R.id.titleTV))
                .setText(((TextView) mToolbar.findViewById(R.id.titleTV)).getText());
        mAuxiliarToolbar.bringToFront();
    }
}
