/*
 * Connects a video thumbnail row's SimpleDraweeView to its holder field and clears it again on
 * unbind. ButterKnife.bind in the holder's constructor finds this class by the holder's class
 * name.
 */
package com.prirevia.wisuki.community.adapters;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.prirevia.wisuki.R;
import com.facebook.drawee.view.SimpleDraweeView;

public class VideoThumbnailAdapter$VideoThumbnailViewHolder_ViewBinding implements Unbinder {
  private VideoThumbnailAdapter.VideoThumbnailViewHolder target;

  public VideoThumbnailAdapter$VideoThumbnailViewHolder_ViewBinding(
      VideoThumbnailAdapter.VideoThumbnailViewHolder target, View source) {
    this.target = target;

    target.videoThumb = Utils.findRequiredViewAsType(source, R.id.videoThumbSDV, "field 'videoThumb'", SimpleDraweeView.class);
  }

  @Override
  public void unbind() {
    VideoThumbnailAdapter.VideoThumbnailViewHolder target = this.target;
    // Unbinding works once; a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.videoThumb = null;
  }
}
