/*
 * Links a GalleryFragment's view fields to views found under the given root, wires the scale-type
 * image to changeVideoScaleType and reads the primary colour. The constructor fills every field.
 * unbind clears them together with the click listener, and it can run only once, since a second
 * call throws IllegalStateException.
 */
package com.prirevia.wisuki.community.fragments;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.prirevia.wisuki.R;
import com.volokh.danylo.video_player_manager.ui.VideoPlayerView;

public class GalleryFragment_ViewBinding implements Unbinder {
  private GalleryFragment target;

  private View view7f090386;

  @UiThread
  public GalleryFragment_ViewBinding(final GalleryFragment target, View source) {
    this.target = target;

    // Each lookup throws, naming the field, when the id is missing from the layout, so layout ids
    // and fields must stay in step.
    target.mGalleryRecyclerView = Utils.findRequiredViewAsType(source, R.id.galleryRV, "field 'mGalleryRecyclerView'", RecyclerView.class);
    target.mPicRelativeLayout = Utils.findRequiredViewAsType(source, R.id.pictureRL, "field 'mPicRelativeLayout'", RelativeLayout.class);
    target.mPicImageView = Utils.findRequiredViewAsType(source, R.id.pictureIV, "field 'mPicImageView'", ImageView.class);
    target.mPictureCountTextView = Utils.findRequiredViewAsType(source, R.id.pictureCountTV, "field 'mPictureCountTextView'", TextView.class);
    target.mVideoPlayerView = Utils.findRequiredViewAsType(source, R.id.videoPlayer, "field 'mVideoPlayerView'", VideoPlayerView.class);
    target.mVideoRelativeLayout = Utils.findRequiredViewAsType(source, R.id.videoRL, "field 'mVideoRelativeLayout'", RelativeLayout.class);
    // This view is kept in view7f090386 as well as in the field so unbind can remove its click
    // listener.
    View view = Utils.findRequiredView(source, R.id.scaleTypeIV, "field 'mScaleTypeImageView' and method 'changeVideoScaleType'");
    target.mScaleTypeImageView = Utils.castView(view, R.id.scaleTypeIV, "field 'mScaleTypeImageView'", ImageView.class);
    view7f090386 = view;
    // The debouncing listener drops a click that comes too soon after the previous one.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.changeVideoScaleType();
      }
    });

    Context context = source.getContext();
    // Resolved once, when binding.
    target.primaryColor = ContextCompat.getColor(context, R.color.primary_color);
  }

  @Override
  @CallSuper
  public void unbind() {
    GalleryFragment target = this.target;
    // A null target means unbind has already run.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mGalleryRecyclerView = null;
    target.mPicRelativeLayout = null;
    target.mPicImageView = null;
    target.mPictureCountTextView = null;
    target.mVideoPlayerView = null;
    target.mVideoRelativeLayout = null;
    target.mScaleTypeImageView = null;

    // Clearing the listener drops the reference to the fragment that the anonymous listener holds.
    view7f090386.setOnClickListener(null);
    view7f090386 = null;
  }
}
