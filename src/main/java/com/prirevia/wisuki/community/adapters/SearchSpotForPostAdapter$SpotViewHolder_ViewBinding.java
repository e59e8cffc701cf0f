/*
 * Looks up the spot row's name text, favourite star and fan count by id and stores them in the
 * holder's fields. Unbind sets them back to null, and a second unbind throws because the target is
 * already cleared.
 */
package com.prirevia.wisuki.community.adapters;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.prirevia.wisuki.R;
import com.prirevia.wisuki.ui.FavoriteStarView;

public class SearchSpotForPostAdapter$SpotViewHolder_ViewBinding implements Unbinder {
  private SearchSpotForPostAdapter.SpotViewHolder target;

  public SearchSpotForPostAdapter$SpotViewHolder_ViewBinding(SearchSpotForPostAdapter.SpotViewHolder target,
      View source) {
    this.target = target;

    // Each lookup fails at once, naming the quoted field, if the row layout lacks that id or the
    // view has another type.
    target.spotNameTextView = Utils.findRequiredViewAsType(source, R.id.result, "field 'spotNameTextView'", TextView.class);
    target.favoriteStar = Utils.findRequiredViewAsType(source, R.id.fansStarTV, "field 'favoriteStar'", FavoriteStarView.class);
    target.fansTextView = Utils.findRequiredViewAsType(source, R.id.fansTV, "field 'fansTextView'", TextView.class);
  }

  @Override
  public void unbind() {
    SearchSpotForPostAdapter.SpotViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.spotNameTextView = null;
    target.favoriteStar = null;
    target.fansTextView = null;
  }
}
