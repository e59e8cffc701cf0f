/*
 * Wires the view with id dropPinTV so a click calls dropPin on the fragment, through a debouncing
 * listener that collapses clicks arriving together.
 */
package com.prirevia.wisuki.fragments;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.prirevia.wisuki.R;

public class CustomSpotsMap_ViewBinding implements Unbinder {
  private CustomSpotsMap target;

  private View dropPinView;

  @UiThread
  public CustomSpotsMap_ViewBinding(final CustomSpotsMap target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.dropPinTV, "method 'dropPin'");
    dropPinView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.dropPin();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    // Unbinding can happen once only; a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    // Removing the listener stops clicks from calling into a fragment that is no longer bound.
    dropPinView.setOnClickListener(null);
    dropPinView = null;
  }
}
