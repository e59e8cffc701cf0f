/*
 * Connects the empty-state holder's text field to its view in a row and clears it on unbind, after
 * which a second unbind throws.
 */
package com.prirevia.wisuki.community.adapters;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.prirevia.wisuki.R;

public class PostAdapter$EmptyStateViewHolder_ViewBinding implements Unbinder {
  private PostAdapter.EmptyStateViewHolder target;

  public PostAdapter$EmptyStateViewHolder_ViewBinding(PostAdapter.EmptyStateViewHolder target,
      View source) {
    this.target = target;

    // Fails with an exception naming the field when the row lacks this view.
    target.emptyStateTextView = Utils.findRequiredViewAsType(source, R.id.emptyStateTV, "field 'emptyStateTextView'", TextView.class);
  }

  @Override
  public void unbind() {
    PostAdapter.EmptyStateViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.emptyStateTextView = null;
  }
}
