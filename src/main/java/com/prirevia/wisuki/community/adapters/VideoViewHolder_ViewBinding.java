/*
 * Looks up the five views of a video row by id and assigns them to the matching VideoViewHolder
 * fields. ButterKnife.bind in the holder's constructor finds this class by the holder's name.
 * findRequiredViewAsType throws when a view is missing or has another type, naming the field in
 * the message.
 */
package com.prirevia.wisuki.community.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.prirevia.wisuki.R;
import com.devbrackets.android.exomedia.ui.widget.VideoView;
import com.facebook.drawee.view.SimpleDraweeView;

public class VideoViewHolder_ViewBinding implements Unbinder {
  private VideoViewHolder target;

  public VideoViewHolder_ViewBinding(VideoViewHolder target, View source) {
    this.target = target;

    target.mPlayer = Utils.findRequiredViewAsType(source, R.id.video_view, "field 'mPlayer'", VideoView.class);
    target.mCover = Utils.findRequiredViewAsType(source, R.id.cover, "field 'mCover'", SimpleDraweeView.class);
    target.mSwitchMute = Utils.findRequiredViewAsType(source, R.id.switchMuteIV, "field 'mSwitchMute'", ImageView.class);
    target.mPlayVideo = Utils.findRequiredViewAsType(source, R.id.playVideoIV, "field 'mPlayVideo'", ImageView.class);
    target.mVideoIcon = Utils.findRequiredViewAsType(source, R.id.videoIcon, "field 'mVideoIcon'", TextView.class);
  }

  @Override
  public void unbind() {
    VideoViewHolder target = this.target;
    // Unbinding works once: the target is nulled first, so a second call throws, and then every
    // view reference is dropped.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mPlayer = null;
    target.mCover = null;
    target.mSwitchMute = null;
    target.mPlayVideo = null;
    target.mVideoIcon = null;
  }
}
