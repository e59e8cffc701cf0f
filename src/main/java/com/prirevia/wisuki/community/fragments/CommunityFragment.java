/*
 * Base class for children of a Community host, supplying session state, broadcast handling, titles
 * and analytics. Between onCreateView and onDestroyView it holds two receivers. A session change
 * refreshes mUser and mSocialUser and either runs onSessionChanged at once, when this fragment is
 * the host's top child, or sets a flag that onResumeFromBackStack later turns into one
 * onPendingSessionChangedAction call. A new-notification broadcast reaches the hooks only on the
 * top child of the Community found in the activity's main container. setCommunity must run before
 * a session broadcast arrives, because that receiver calls getCommunity().
 */
package com.prirevia.wisuki.community.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.prirevia.wisuki.R;
import com.prirevia.wisuki.WisukiApplication;
import com.prirevia.wisuki.community.models.AlertPush;
import com.prirevia.wisuki.community.models.SocialUser;
import com.prirevia.wisuki.helpers.Broadcaster;
import com.prirevia.wisuki.helpers.Session;
import com.prirevia.wisuki.objects.User;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public abstract class CommunityFragment extends Fragment {

    /**
     * Set by Community.setUpFragment; while null, addFragment does nothing.
     */
    private Community community;

    /**
     * True when a session change arrived while another child was on top; cleared for each new view
     * and after the deferred action runs.
     */
    private boolean mPendingSessionChangedAction;

    private BroadcastReceiver mSessionChangesReceiver;
    private BroadcastReceiver mNewNotificationsReceiver;

    /**
     * Session snapshots taken in onCreateView and refreshed by the session receiver, for
     * subclasses to read.
     */
    protected User mUser;
    protected SocialUser mSocialUser;

    public CommunityFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mPendingSessionChangedAction = false;
        mUser = Session.getInstance(getContext()).getUser();
        mSocialUser = Session.getInstance(getContext()).getSocialUser();

        mSessionChangesReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mUser = Session.getInstance(context).getUser();
                mSocialUser = Session.getInstance(context).getSocialUser();

                // Contextual action handled by the current fragment
                Fragment currentFragment = getCommunity().getCurrentFragment();
                // Fragment.equals is identity, so this holds only when this exact instance is on
                // top.
                if (CommunityFragment.this.equals(currentFragment)) {
                    onSessionChanged();
                } else {
                    // For example, if the user signs out while a post is pushed over a feed, the
                    // feed sets this flag; popping the post lets the host's listener call
                    // onResumeFromBackStack, which runs onPendingSessionChangedAction once.
                    mPendingSessionChangedAction = true;
                }
            }
        };

        mNewNotificationsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                AlertPush.AlertType alertType = (AlertPush.AlertType) intent.getSerializableExtra(Broadcaster.getBroadcastKey(Broadcaster.BroadcastTypes.NEW_NOTIFICATION_RECEIVED));

                // Looked up through the activity's main container rather than getCommunity(), so
                // it is null when that container does not hold a Community, and the notification
                // is then dropped.
                FragmentManager fm = getCommunityFragmentManager();

                if (fm != null) {
                    Fragment currentFragment = fm.findFragmentById(R.id.main_content_community);
                    // On new notifications received action handled by the current fragment
                    if (CommunityFragment.this.equals(currentFragment)) {
                        actionOnNewNotification(alertType);
                    }
                }
            }
        };

        // Paired with the unregistering in onDestroyView, one pair per view.
        Broadcaster.registerForSessionChanges(getContext(), mSessionChangesReceiver);
        Broadcaster.registerForNewNotificationReceived(getContext(), mNewNotificationsReceiver);

        // The no-argument Fragment constructor gives no layout id, so super returns a null view.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    public void onNewNotificationReceived() {

    }

    public void onNewFollower() {

    }

    public void onSessionChanged() {

    }

    public void onPendingSessionChangedAction() {

    }

    public void onPrepareEmptyStates(ViewGroup container) {

    }

    public Community getCommunity() {
        return community;
    }

    /**
     * Forwards to the host, which pushes the fragment with a back-stack entry when a child is
     * already shown; with no host set, nothing happens.
     */
    public void addFragment(Fragment fragment) {
        if (getCommunity() != null) {
            getCommunity().addFragment(fragment);
        }
    }

    /**
     * Community copies this into the activity title when its tab becomes visible.
     */
    public String getTitle() {
        return getString(R.string.Community);
    }

    public String getSubtitle() {
        return null;
    }

    public void setCommunity(Community community) {
        this.community = community;
    }

    protected String getAnalyticsScreenName() {
        return "Community Custom Feed View";
    }


    /**
     * onNewNotificationReceived runs for every alert type, and onNewFollower runs after it only
     * for NEW_FOLLOWER.
     */
    private void actionOnNewNotification(AlertPush.AlertType alertType) {
        onNewNotificationReceived();
        switch (alertType) {
            case NEW_FOLLOWER:
                onNewFollower();
                break;
            default:
                break;
        }
    }

    /**
     * Sends one screen-view hit per created view, named by getAnalyticsScreenName; the activity's
     * Application must be a WisukiApplication or the cast throws.
     */
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Tracker tracker = ((WisukiApplication) getActivity().getApplication()).getDefaultTracker();
        tracker.setScreenName(getAnalyticsScreenName());
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    protected FragmentManager getCommunityFragmentManager() {
        FragmentManager result = null;
        try {
            Fragment mainFragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.main_content);
            if (mainFragment instanceof Community) {
                result = mainFragment.getChildFragmentManager();
            }
        } catch (Exception ex) {

        }
        return result;
    }

    /**
     * Called by the host's back-stack listener when this fragment becomes the top child; the
     * deferred action runs at most once per flag.
     */
    public void onResumeFromBackStack() {
        if (mPendingSessionChangedAction) {
            onPendingSessionChangedAction();
            mPendingSessionChangedAction = false;
        }
    }

    protected void showEmptyState(View container) {
        // bringToFront moves the empty-state view to the top of its parent's drawing order, so it
        // shows over its siblings.
        container.bringToFront();
        container.setVisibility(View.VISIBLE);
    }

    protected void hideEmptyState(View container) {
        container.setVisibility(View.GONE);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Broadcaster.unregisterReceiver(getContext(), mSessionChangesReceiver);
        Broadcaster.unregisterReceiver(getContext(), mNewNotificationsReceiver);
    }

}
