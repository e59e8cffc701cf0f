/*
 * Looks up the no-matches TextView of SearchAdapter's empty-result row and assigns it to the
 * holder. unbind drops that reference so the holder no longer keeps the view.
 */
package com.prirevia.wisuki.adapter;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.prirevia.wisuki.R;

public class SearchAdapter$NoResultsViewHolder_ViewBinding implements Unbinder {
  private SearchAdapter.NoResultsViewHolder target;

  @UiThread
  public SearchAdapter$NoResultsViewHolder_ViewBinding(SearchAdapter.NoResultsViewHolder target,
      View source) {
    this.target = target;

    target.noMatches = Utils.findRequiredViewAsType(source, R.id.noMatchesTextView, "field 'noMatches'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SearchAdapter.NoResultsViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Target is cleared before the field, so a repeated unbind fails at once instead of running
    // again.
    this.target = null;

    target.noMatches = null;
  }
}
