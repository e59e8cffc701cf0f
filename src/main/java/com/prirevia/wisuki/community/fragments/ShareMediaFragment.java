/*
 * Abstract base fragment whose onResumeFromBackStack hook does nothing unless overridden.
 */
package com.prirevia.wisuki.community.fragments;

import androidx.fragment.app.Fragment;

public abstract class ShareMediaFragment extends Fragment {

	public ShareMediaFragment() {
	}

	public void onResumeFromBackStack() {

	}
}
