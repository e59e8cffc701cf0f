/*
 * Connects the geocode row holder of SearchAdapter to its views. The constructor looks up the
 * search text, the loading spinner and the image by id and stores them in the holder's fields, and
 * unbind clears those fields again.
 */
package com.prirevia.wisuki.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.prirevia.wisuki.R;

public class SearchAdapter$GeoCodeViewHolder_ViewBinding implements Unbinder {
  private SearchAdapter.GeoCodeViewHolder target;

  @UiThread
  public SearchAdapter$GeoCodeViewHolder_ViewBinding(SearchAdapter.GeoCodeViewHolder target,
      View source) {
    this.target = target;

    target.searchFor = Utils.findRequiredViewAsType(source, R.id.search_for, "field 'searchFor'", TextView.class);
    target.spinner = Utils.findRequiredViewAsType(source, R.id.geoCodeLoadingSpinner, "field 'spinner'", ProgressBar.class);
    target.image = Utils.findRequiredViewAsType(source, R.id.imageView, "field 'image'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SearchAdapter.GeoCodeViewHolder target = this.target;
    // A binding can be cleared once only. A second unbind throws, because the first one set target
    // to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.searchFor = null;
    target.spinner = null;
    target.image = null;
  }
}
