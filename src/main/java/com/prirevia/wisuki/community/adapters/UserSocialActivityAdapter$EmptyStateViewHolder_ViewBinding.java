/*
 * Wires the empty-state row's text view into its holder by id and later clears it. The constructor
 * assigns the required view to the holder field, and unbind nulls that field again.
 */
package com.prirevia.wisuki.community.adapters;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.prirevia.wisuki.R;

public class UserSocialActivityAdapter$EmptyStateViewHolder_ViewBinding implements Unbinder {
  private UserSocialActivityAdapter.EmptyStateViewHolder target;

  public UserSocialActivityAdapter$EmptyStateViewHolder_ViewBinding(
      UserSocialActivityAdapter.EmptyStateViewHolder target, View source) {
    this.target = target;

    target.emptyStateTextView = Utils.findRequiredViewAsType(source, R.id.emptyStateTV, "field 'emptyStateTextView'", TextView.class);
  }

  @Override
  public void unbind() {
    UserSocialActivityAdapter.EmptyStateViewHolder target = this.target;
    // Unbinding is one-shot: the first call nulls target, so any later call throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.emptyStateTextView = null;
  }
}
