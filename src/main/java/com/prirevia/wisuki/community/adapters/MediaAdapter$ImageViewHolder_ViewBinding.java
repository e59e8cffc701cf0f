/*
 * Looks up the image tile's three views by id in the inflated row and stores them in the holder's
 * fields, and unbind later clears those fields. Unbind works once per binding; a second call
 * throws.
 */
package com.prirevia.wisuki.community.adapters;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.prirevia.wisuki.R;
import com.facebook.drawee.view.SimpleDraweeView;

public class MediaAdapter$ImageViewHolder_ViewBinding implements Unbinder {
  private MediaAdapter.ImageViewHolder target;

  public MediaAdapter$ImageViewHolder_ViewBinding(MediaAdapter.ImageViewHolder target,
      View source) {
    this.target = target;

    // The quoted field name only labels the error raised when the row lacks this id or the view
    // has another type.
    target.mImageSimpleDraweeView = Utils.findRequiredViewAsType(source, R.id.imageSDV, "field 'mImageSimpleDraweeView'", SimpleDraweeView.class);
    target.mSelectedView = Utils.findRequiredView(source, R.id.selectedV, "field 'mSelectedView'");
    target.durationTextView = Utils.findRequiredViewAsType(source, R.id.durationTV, "field 'durationTextView'", TextView.class);
  }

  @Override
  public void unbind() {
    MediaAdapter.ImageViewHolder target = this.target;
    // Because target is cleared before the fields, a repeated unbind always reaches this check.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mImageSimpleDraweeView = null;
    target.mSelectedView = null;
    target.durationTextView = null;
  }
}
