/*
 * Fills the fragment's tab layout and pager fields from its inflated view, and clears them again
 * on unbind.
 */
package com.prirevia.wisuki.community.fragments;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.prirevia.wisuki.R;
import com.google.android.material.tabs.TabLayout;

public class DiscoverPeopleTabFragment_ViewBinding implements Unbinder {
  private DiscoverPeopleTabFragment target;

  public DiscoverPeopleTabFragment_ViewBinding(DiscoverPeopleTabFragment target, View source) {
    this.target = target;

    // Fails with an exception naming the field if the view is absent or of another type.
    target.mTabLayout = Utils.findRequiredViewAsType(source, R.id.tab_layout, "field 'mTabLayout'", TabLayout.class);
    target.mViewPager = Utils.findRequiredViewAsType(source, R.id.pager, "field 'mViewPager'", ViewPager.class);
  }

  @Override
  public void unbind() {
    DiscoverPeopleTabFragment target = this.target;
    // A second unbind throws, because the first one nulls the target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTabLayout = null;
    target.mViewPager = null;
  }
}
