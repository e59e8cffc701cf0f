/*
 * Connects VideoFragment's six view fields, the layouts, preview, flash and capture buttons and
 * recording control, to views found by id in the inflated layout. It clears them again on unbind,
 * after which the fragment holds no references to those views.
 */
package com.prirevia.wisuki.community.fragments;

import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.prirevia.wisuki.R;
import com.prirevia.wisuki.community.ui.RecLayout;

public class VideoFragment_ViewBinding implements Unbinder {
    private VideoFragment target;

    /**
     * Each field is looked up once here; a missing id or a view of a different type throws at once
     * instead of failing later on use.
     */
    public VideoFragment_ViewBinding(VideoFragment target, View source) {
        this.target = target;

        target.mButtomRelativeLayout = Utils.findRequiredViewAsType(source, R.id.buttomLayout, "field 'mButtomRelativeLayout'", RelativeLayout.class);
        target.mCameraPreview = Utils.findRequiredViewAsType(source, R.id.cameraPreview, "field 'mCameraPreview'", TextureView.class);
        target.mCameraPreviewRelativeLayout = Utils.findRequiredViewAsType(source, R.id.cameraPreviewRL, "field 'mCameraPreviewRelativeLayout'", RelativeLayout.class);
        target.mCameraFlashImageView = Utils.findRequiredViewAsType(source, R.id.cameraFlashIV, "field 'mCameraFlashImageView'", ImageView.class);
        target.mTakePicImageView = Utils.findRequiredViewAsType(source, R.id.takePicIV, "field 'mTakePicImageView'", ImageView.class);
        target.mRecLayout = Utils.findRequiredViewAsType(source, R.id.recLayout, "field 'mRecLayout'", RecLayout.class);
    }

    /**
     * Allowed only once: the target is cleared first, so a second call throws
     * IllegalStateException.
     */
    @Override
    public void unbind() {
        VideoFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mButtomRelativeLayout = null;
        target.mCameraPreview = null;
        target.mCameraPreviewRelativeLayout = null;
        target.mCameraFlashImageView = null;
        target.mTakePicImageView = null;
        target.mRecLayout = null;
    }
}
