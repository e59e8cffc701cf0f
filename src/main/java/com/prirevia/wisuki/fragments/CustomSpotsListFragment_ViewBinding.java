/*
 * Sets the fragment's RecyclerView field to the view with id customSpotsRV, failing when that view
 * is not in the layout.
 */
package com.prirevia.wisuki.fragments;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.prirevia.wisuki.R;

public class CustomSpotsListFragment_ViewBinding implements Unbinder {
  private CustomSpotsListFragment target;

  @UiThread
  public CustomSpotsListFragment_ViewBinding(CustomSpotsListFragment target, View source) {
    this.target = target;

    target.mCustomSpotsRecyclerView = Utils.findRequiredViewAsType(source, R.id.customSpotsRV, "field 'mCustomSpotsRecyclerView'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CustomSpotsListFragment target = this.target;
    // Unbinding can happen once only; a second call throws, because the target was cleared by the
    // first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mCustomSpotsRecyclerView = null;
  }
}
