/*
 * Shows the not-logged-in empty state in place of community content; its action opens the LogIn
 * activity.
 */
package com.prirevia.wisuki.community.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.prirevia.wisuki.R;
import com.prirevia.wisuki.activities.LogIn;
import com.prirevia.wisuki.community.util.EmptyStates;

public class NotLoggedIn extends CommunityFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The base view is not used; the returned view comes from EmptyStates.
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflated without a parent; only its root layout is passed on to EmptyStates.
        View rootView = inflater.inflate(R.layout.fragment_empty, null, false);
        LinearLayout root = rootView.findViewById(R.id.root);
        return EmptyStates.getEmptyState(EmptyStates.EmptyStateType.NOT_LOGGED, root, new EmptyStates.EmptyStateAction() {
            @Override
            public void onClick() {
                Intent intent = new Intent(getActivity(), LogIn.class);
                getActivity().startActivity(intent);
            }
        });
    }
}
