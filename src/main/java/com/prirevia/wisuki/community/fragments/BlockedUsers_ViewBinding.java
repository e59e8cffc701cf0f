/*
 * Binds the list and refresh views by id onto the BlockedUsers fields, and clears them again on
 * unbind.
 */
package com.prirevia.wisuki.community.fragments;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.prirevia.wisuki.R;

public class BlockedUsers_ViewBinding implements Unbinder {
  private BlockedUsers target;

  public BlockedUsers_ViewBinding(BlockedUsers target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if a view is missing or of another type; the quoted text names
    // the field in that error.
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.usersList, "field 'mRecyclerView'", RecyclerView.class);
    target.mSwipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.SRL, "field 'mSwipeRefreshLayout'", SwipeRefreshLayout.class);
  }

  @Override
  public void unbind() {
    BlockedUsers target = this.target;
    // A second unbind throws because the target was already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecyclerView = null;
    target.mSwipeRefreshLayout = null;

  }
}
