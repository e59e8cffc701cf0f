/*
 * Binds the section title TextView of SearchAdapter's section header row into the holder by id,
 * and unbind releases it. Unbinding twice throws IllegalStateException.
 */
package com.prirevia.wisuki.adapter;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.prirevia.wisuki.R;

public class SearchAdapter$SectionViewHolder_ViewBinding implements Unbinder {
  private SearchAdapter.SectionViewHolder target;

  @UiThread
  public SearchAdapter$SectionViewHolder_ViewBinding(SearchAdapter.SectionViewHolder target,
      View source) {
    this.target = target;

    // The lookup throws if the inflated layout lacks section_name or if that view is not a
    // TextView.
    target.text = Utils.findRequiredViewAsType(source, R.id.section_name, "field 'text'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SearchAdapter.SectionViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.text = null;
  }
}
