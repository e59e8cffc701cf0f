package com.prirevia.wisuki.community.fragments;

/**
 * A CommunityFragment shown as a page of a tab pager.
 */
public abstract class TabCommunityFragment extends CommunityFragment {
}
