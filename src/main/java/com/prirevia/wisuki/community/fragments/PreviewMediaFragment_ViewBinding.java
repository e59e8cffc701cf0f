/*
 * Connects PreviewMediaFragment's annotated fields to its inflated layout. The constructor finds
 * each view by id and checks its type, failing with the quoted field name when a view is absent or
 * of the wrong type, and loads the color, drawable and string through the view's context. unbind
 * clears the view fields and the target reference, and a second call throws.
 */
package com.prirevia.wisuki.community.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.prirevia.wisuki.R;
import com.prirevia.wisuki.community.ui.PreviewPostGallery;
import com.github.ybq.android.spinkit.SpinKitView;
import com.volokh.danylo.video_player_manager.ui.VideoPlayerView;

public class PreviewMediaFragment_ViewBinding implements Unbinder {
  private PreviewMediaFragment target;

  /**
   * The source must be the fragment's inflated root, because every lookup runs against it.
   */
  public PreviewMediaFragment_ViewBinding(PreviewMediaFragment target, View source) {
    this.target = target;

    target.mPreviewPostGallery = Utils.findRequiredViewAsType(source, R.id.pictureIV, "field 'mPreviewPostGallery'", PreviewPostGallery.class);
    target.mCameraSimpleDraweeView = Utils.findRequiredViewAsType(source, R.id.cameraSDV, "field 'mCameraSimpleDraweeView'", ImageView.class);
    target.mActivitiesRecyclerView = Utils.findRequiredViewAsType(source, R.id.activitiesRV, "field 'mActivitiesRecyclerView'", RecyclerView.class);
    target.mPreviewVideoPlayerView = Utils.findRequiredViewAsType(source, R.id.videoPreviewVPV, "field 'mPreviewVideoPlayerView'", VideoPlayerView.class);
    target.mPreviewRelativeLayout = Utils.findRequiredViewAsType(source, R.id.previewRL, "field 'mPreviewRelativeLayout'", RelativeLayout.class);
    target.mSpinKitView = Utils.findRequiredViewAsType(source, R.id.spinKit, "field 'mSpinKitView'", SpinKitView.class);
    target.mCoverView = Utils.findRequiredViewAsType(source, R.id.coverView, "field 'mCoverView'", ImageView.class);
    target.mPlayVideoImageView = Utils.findRequiredViewAsType(source, R.id.playIV, "field 'mPlayVideoImageView'", ImageView.class);

    // Resources come from the source view's context and, unlike the views, are not cleared by
    // unbind.
    Context context = source.getContext();
    Resources res = context.getResources();
    target.primaryColor = ContextCompat.getColor(context, R.color.primary_color);
    target.mArrowBack = ContextCompat.getDrawable(context, R.drawable.ic_arrow_back_white_24dp);
    target.activities = res.getString(R.string.Activities);
  }

  /**
   * Nulls only the eight view fields; primaryColor, mArrowBack and activities keep their values.
   */
  @Override
  public void unbind() {
    PreviewMediaFragment target = this.target;
    // target is cleared right after this check, so a second unbind fails here instead of writing
    // to the fragment again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mPreviewPostGallery = null;
    target.mCameraSimpleDraweeView = null;
    target.mActivitiesRecyclerView = null;
    target.mPreviewVideoPlayerView = null;
    target.mPreviewRelativeLayout = null;
    target.mSpinKitView = null;
    target.mCoverView = null;
    target.mPlayVideoImageView = null;
  }
}
