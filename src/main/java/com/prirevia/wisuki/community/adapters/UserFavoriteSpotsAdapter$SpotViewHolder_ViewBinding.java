/*
 * Binds the favourite-spot row's name text and star view by id into the holder and clears both on
 * unbind. Unbind works only once; a second call throws.
 */
package com.prirevia.wisuki.community.adapters;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.prirevia.wisuki.R;
import com.prirevia.wisuki.ui.FavoriteStarView;

public class UserFavoriteSpotsAdapter$SpotViewHolder_ViewBinding implements Unbinder {
  private UserFavoriteSpotsAdapter.SpotViewHolder target;

  public UserFavoriteSpotsAdapter$SpotViewHolder_ViewBinding(UserFavoriteSpotsAdapter.SpotViewHolder target,
      View source) {
    this.target = target;

    // Uses the same ids as the search row layout, leaving that layout's fan count view unbound.
    target.spotNameTextView = Utils.findRequiredViewAsType(source, R.id.result, "field 'spotNameTextView'", TextView.class);
    target.favoriteStarView = Utils.findRequiredViewAsType(source, R.id.fansStarTV, "field 'favoriteStarView'", FavoriteStarView.class);
  }

  @Override
  public void unbind() {
    UserFavoriteSpotsAdapter.SpotViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.spotNameTextView = null;
    target.favoriteStarView = null;
  }
}
