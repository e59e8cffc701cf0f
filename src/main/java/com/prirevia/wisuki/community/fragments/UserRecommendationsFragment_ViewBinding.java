/*
 * Connects UserRecommendationsFragment's list and refresh fields to views found by id in the
 * inflated layout, and clears them again on unbind. Unbinding is allowed only once: the target
 * reference is dropped, so a second call throws IllegalStateException.
 */
package com.prirevia.wisuki.community.fragments;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.prirevia.wisuki.R;
import com.prirevia.wisuki.community.ui.WisukiSwipeRefresh;

public class UserRecommendationsFragment_ViewBinding implements Unbinder {
    private UserRecommendationsFragment target;

    public UserRecommendationsFragment_ViewBinding(UserRecommendationsFragment target, View source) {
        this.target = target;

        // Each lookup throws if the id is missing from the layout or the view there has a
        // different type.
        target.mUserList = Utils.findRequiredViewAsType(source, R.id.usersList, "field 'mUserList'", RecyclerView.class);
        target.mWisukiSwipeRefresh = Utils.findRequiredViewAsType(source, R.id.SRL, "field 'mWisukiSwipeRefresh'", WisukiSwipeRefresh.class);
    }

    @Override
    public void unbind() {
        UserRecommendationsFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mUserList = null;
        target.mWisukiSwipeRefresh = null;
    }
}
