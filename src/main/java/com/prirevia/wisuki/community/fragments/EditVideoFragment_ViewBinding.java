/*
 * Butter Knife binding for EditVideoFragment. The constructor finds six required views by id in
 * the inflated layout, casts them, and loads the color, arrow drawable and Trim string into the
 * fragment's fields. unbind clears the view fields and the target reference.
 */
package com.prirevia.wisuki.community.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.prirevia.wisuki.R;
import com.prirevia.wisuki.community.ui.VideoTrimmerLayout;
import com.github.ybq.android.spinkit.SpinKitView;
import com.volokh.danylo.video_player_manager.ui.VideoPlayerView;

public class EditVideoFragment_ViewBinding implements Unbinder {
  private EditVideoFragment target;

  public EditVideoFragment_ViewBinding(EditVideoFragment target, View source) {
    this.target = target;

    target.mVideoPlayerView = Utils.findRequiredViewAsType(source, R.id.videoVPV, "field 'mVideoPlayerView'", VideoPlayerView.class);
    target.mVideoTrimmer = Utils.findRequiredViewAsType(source, R.id.videoTrimmer, "field 'mVideoTrimmer'", VideoTrimmerLayout.class);
    target.mPlayVideoImageView = Utils.findRequiredViewAsType(source, R.id.playIV, "field 'mPlayVideoImageView'", ImageView.class);
    target.mVideoRelativeLayout = Utils.findRequiredViewAsType(source, R.id.videoRL, "field 'mVideoRelativeLayout'", RelativeLayout.class);
    target.mSpinKitView = Utils.findRequiredViewAsType(source, R.id.spinKit, "field 'mSpinKitView'", SpinKitView.class);
    target.mCoverView = Utils.findRequiredViewAsType(source, R.id.coverView, "field 'mCoverView'", ImageView.class);

    // Resources are resolved through the source view's context, not the fragment's.
    Context context = source.getContext();
    Resources res = context.getResources();
    target.primaryColor = ContextCompat.getColor(context, R.color.primary_color);
    target.mArrowBack = ContextCompat.getDrawable(context, R.drawable.ic_arrow_back_white_24dp);
    target.trim = res.getString(R.string.Trim);
  }

  @Override
  public void unbind() {
    EditVideoFragment target = this.target;
    // A second unbind call throws, because the target was nulled by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mVideoPlayerView = null;
    target.mVideoTrimmer = null;
    target.mPlayVideoImageView = null;
    target.mVideoRelativeLayout = null;
    target.mSpinKitView = null;
    target.mCoverView = null;
  }
}
