/*
 * Connects PostImage's postImageView to the optional ImageView with id postIV inside the given
 * view, and clears that field on unbind. The target is set to null first, so a second unbind
 * throws IllegalStateException.
 */
package com.prirevia.wisuki.community.fragments;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.prirevia.wisuki.R;

public final class PostImage_ViewBinding implements Unbinder {
  private PostImage target;

  public PostImage_ViewBinding(PostImage target, View source) {
    this.target = target;

    target.postImageView = Utils.findOptionalViewAsType(source, R.id.postIV, "field 'postImageView'", ImageView.class);
  }

  @Override
  public void unbind() {
    PostImage target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.postImageView = null;
  }
}
