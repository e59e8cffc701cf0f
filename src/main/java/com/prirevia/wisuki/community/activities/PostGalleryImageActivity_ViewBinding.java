/*
 * Backs the @BindView fields of PostGalleryImageActivity: the constructor looks up each view by id
 * under a root view, checks its type and stores it in the matching field, and unbind sets all six
 * fields back to null. Calling unbind a second time throws.
 */
package com.prirevia.wisuki.community.activities;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.prirevia.wisuki.R;

public class PostGalleryImageActivity_ViewBinding implements Unbinder {
  private PostGalleryImageActivity target;

  public PostGalleryImageActivity_ViewBinding(PostGalleryImageActivity target) {
    // The decor view is used as the root, so any view in the activity's content can be found.
    this(target, target.getWindow().getDecorView());
  }

  public PostGalleryImageActivity_ViewBinding(PostGalleryImageActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType fails with an exception naming the field if the id is missing or the
    // view has a different type, so a layout mismatch shows up at bind time.
    target.mTagsTextView = Utils.findRequiredViewAsType(source, R.id.tagsTV, "field 'mTagsTextView'", TextView.class);
    target.mMessageTextView = Utils.findRequiredViewAsType(source, R.id.messageTextView, "field 'mMessageTextView'", TextView.class);
    target.mCloseImageView = Utils.findRequiredViewAsType(source, R.id.closeIV, "field 'mCloseImageView'", ImageView.class);
    target.mViewPager = Utils.findRequiredViewAsType(source, R.id.galleryPager, "field 'mViewPager'", ViewPager.class);
    target.mTagsAndTextRelativeLayout = Utils.findRequiredViewAsType(source, R.id.tagsAndTextRL, "field 'mTagsAndTextRelativeLayout'", RelativeLayout.class);
    target.mPictureCountTextView = Utils.findRequiredViewAsType(source, R.id.pictureCountTV, "field 'mPictureCountTextView'", TextView.class);
  }

  @Override
  public void unbind() {
    PostGalleryImageActivity target = this.target;
    // Clearing target first makes a second unbind throw instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTagsTextView = null;
    target.mMessageTextView = null;
    target.mCloseImageView = null;
    target.mViewPager = null;
    target.mTagsAndTextRelativeLayout = null;
    target.mPictureCountTextView = null;
  }
}
