/*
 * Connects the result row holder of SearchAdapter to its name text, favorite star and fan count
 * views by id. Each lookup fails when the view is absent or of another type, and unbind releases
 * all three views.
 */
package com.prirevia.wisuki.adapter;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.prirevia.wisuki.R;
import com.prirevia.wisuki.ui.FavoriteStarView;

public class SearchAdapter$ItemViewHolder_ViewBinding implements Unbinder {
  private SearchAdapter.ItemViewHolder target;

  @UiThread
  public SearchAdapter$ItemViewHolder_ViewBinding(SearchAdapter.ItemViewHolder target,
      View source) {
    this.target = target;

    target.text = Utils.findRequiredViewAsType(source, R.id.result, "field 'text'", TextView.class);
    target.favoriteStar = Utils.findRequiredViewAsType(source, R.id.fansStarTV, "field 'favoriteStar'", FavoriteStarView.class);
    target.fansTextView = Utils.findRequiredViewAsType(source, R.id.fansTV, "field 'fansTextView'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SearchAdapter.ItemViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Setting target to null first makes any later unbind call hit the IllegalStateException
    // above.
    this.target = null;

    target.text = null;
    target.favoriteStar = null;
    target.fansTextView = null;
  }
}
