/*
 * Links UserActivityFeedFragment's two view fields to the views in its inflated layout and clears
 * them again. The constructor looks up activityFeedRV and SRL in the source view, failing if
 * either is missing or has the wrong type. unbind sets both fields to null and works once; a
 * second call throws.
 */
package com.prirevia.wisuki.community.fragments;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.prirevia.wisuki.R;

public class UserActivityFeedFragment_ViewBinding implements Unbinder {
  private UserActivityFeedFragment target;

  public UserActivityFeedFragment_ViewBinding(UserActivityFeedFragment target, View source) {
    this.target = target;

    target.mUserActivityRecyclerView = Utils.findRequiredViewAsType(source, R.id.activityFeedRV, "field 'mUserActivityRecyclerView'", RecyclerView.class);
    target.mSwipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.SRL, "field 'mSwipeRefreshLayout'", SwipeRefreshLayout.class);
  }

  @Override
  public void unbind() {
    UserActivityFeedFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mUserActivityRecyclerView = null;
    target.mSwipeRefreshLayout = null;
  }
}
