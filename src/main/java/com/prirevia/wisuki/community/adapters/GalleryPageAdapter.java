/*
 * Pages between a gallery picker at position 0 and a camera at position 1, and keeps references to
 * both fragments so the host can call into them. References are set both when getItem creates a
 * fragment and when instantiateItem returns one, so calls like prepareToTakeVideo and
 * onResumeFromBackStack reach the fragment that is really attached.
 */
package com.prirevia.wisuki.community.adapters;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.prirevia.wisuki.community.fragments.CameraFragment;
import com.prirevia.wisuki.community.fragments.GalleryFragment;
import com.prirevia.wisuki.community.fragments.VideoFragment;

public class GalleryPageAdapter extends FragmentStatePagerAdapter {

    private GalleryFragment tab1;
    private CameraFragment tab2;
    private VideoFragment tab3;

    int mNumOfTabs;

    public GalleryPageAdapter(FragmentManager fragmentManager, int NumOfTabs) {

        super(fragmentManager);
        this.mNumOfTabs = NumOfTabs;
    }

    public void prepareToTakeVideo() {
        // Needs the camera page to have been created already; tab2 stays null until then.
        tab2.prepareToTakeVideo();
    }

    public void prepareToTakePicture() {
        tab2.prepareToTakePicture();
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                tab1 = new GalleryFragment();
                return tab1;
            case 1:
                tab2 = new CameraFragment();
                return tab2;
            default:
                return null;
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // FragmentStatePagerAdapter can hand back a fragment restored from saved state without
        // calling getItem, so the references are refreshed here to point at the live instances.
        Object item = super.instantiateItem(container, position);
        if (position == 0) {
            tab1 = (GalleryFragment) item;
        } else if (position == 1) {
            tab2 = (CameraFragment) item;
        }
        return item;
    }

    public void onResumeFromBackStack() {
        // Both pages must already exist; with either reference still null this throws
        // NullPointerException.
        tab1.onResumeFromBackStack();
        tab2.onResumeFromBackStack();
    }

    @Override
    public int getCount() {

        // The page count comes from the constructor; getItem only builds pages 0 and 1.
        return mNumOfTabs;
    }
}
