/*
 * Binds SearchSpotFragment's search field, result list and close icon from an inflated view, and
 * sends taps on the close icon to the fragment's close method. The constructor fills the
 * fragment's fields. unbind may run once afterwards; it nulls those fields and detaches the
 * listener.
 */
package com.prirevia.wisuki.community.fragments;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.prirevia.wisuki.R;

public class SearchSpotFragment_ViewBinding implements Unbinder {
  private SearchSpotFragment target;

  /**
   * Keeps the close icon so unbind can still detach its listener after the fragment's own field is
   * cleared.
   */
  private View view2131362179;

  public SearchSpotFragment_ViewBinding(final SearchSpotFragment target, View source) {
    this.target = target;

    View view;
    target.mSearchSpotEditText = Utils.findRequiredViewAsType(source, R.id.searchSpotET, "field 'mSearchSpotEditText'", EditText.class);
    target.mSearchRecyclerView = Utils.findRequiredViewAsType(source, R.id.searchRV, "field 'mSearchRecyclerView'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.closeIV, "field 'mCloseImageView' and method 'close'");
    target.mCloseImageView = Utils.castView(view, R.id.closeIV, "field 'mCloseImageView'", ImageView.class);
    view2131362179 = view;
    // DebouncingOnClickListener filters rapid repeat taps, so a double tap normally calls close
    // only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.close();
      }
    });
  }

  @Override
  public void unbind() {
    SearchSpotFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mSearchSpotEditText = null;
    target.mSearchRecyclerView = null;
    target.mCloseImageView = null;

    view2131362179.setOnClickListener(null);
    view2131362179 = null;
  }
}
