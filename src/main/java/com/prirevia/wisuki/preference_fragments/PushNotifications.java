/*
 * Shows five notification switches and keeps them in step with a push-settings object stored on
 * the current Parse installation under "user_push". The object is loaded on each resume, and again
 * two seconds after any session-change broadcast. prepareSwitches then wires the click listeners
 * and copies the object's flags into the switches. Clicks write the new state into the in-memory
 * object, and nothing is sent until onDestroyView queues it with saveEventually. The receiver is
 * registered in onCreate and unregistered in onDestroy, so those two calls must stay paired.
 */
package com.prirevia.wisuki.preference_fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;

import com.prirevia.wisuki.R;
import com.prirevia.wisuki.community.cloud.CloudPushManager;
import com.prirevia.wisuki.community.cloud.ParsePushUser;
import com.prirevia.wisuki.community.util.Utils;
import com.prirevia.wisuki.helpers.Broadcaster;
import com.prirevia.wisuki.helpers.Session;
import com.prirevia.wisuki.objects.LoggedUser;
import com.prirevia.wisuki.objects.User;
import com.parse.ParseInstallation;

public class PushNotifications extends PreferenceFragment {

    /**
     * Current session user; anything that is not a LoggedUser is treated as a guest, both when the
     * switches are filled and when they are clicked.
     */
    private User mUser;
    /**
     * Push settings that the switches read and write; replaced on every reload and saved in
     * onDestroyView.
     */
    ParsePushUser mParseUser;

    private BroadcastReceiver mSessionChangesReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.push_notifications);

        // A session change reloads after a 2000 ms delay rather than at once. The Handler is
        // created inside onReceive, so the reload runs on the thread that delivered the broadcast.
        mSessionChangesReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        loadUserAndSwitches();
                    }
                }, 2000);
            }
        };

        // Registered against the activity here and removed in onDestroy; moving either call to
        // another lifecycle method would leave the pair unbalanced.
        Broadcaster.registerForSessionChanges(getActivity(), mSessionChangesReceiver);

    }

    @Override
    public void onResume() {
        super.onResume();

        loadUserAndSwitches();
    }

    private void loadUserAndSwitches() {
        // Reloaded on every resume and session change, so the switches reflect the installation's
        // current "user_push" object.
        mUser = Session.getInstance(getActivity()).getUser();
        // When the installation has no "user_push" object, the user is stored in the cloud and a
        // default object built from the user's id is used instead. This keeps mParseUser from
        // being null when prepareSwitches runs.
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        mParseUser = (ParsePushUser) installation.getParseObject("user_push");
        if (mParseUser == null)
        {
            CloudPushManager.storeUserInCloud(getActivity());
            mParseUser = ParsePushUser.getDefault(mUser.getId(), getActivity());
        }

        prepareSwitches();
    }

    private void prepareSwitches() {
        // Listeners are set again on every reload and replace the previous ones rather than adding
        // more. A switch has already toggled when its click listener runs, so isChecked() gives
        // the new state. Returning false leaves the click unconsumed.
        SwitchPreference commentsSwitch = (SwitchPreference) findPreference("comments_switch");
        commentsSwitch.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                onSwitchClick((SwitchPreference) preference);
                return false;
            }
        });

        SwitchPreference newFollowersSwitch = (SwitchPreference) findPreference("new_followers_switch");
        newFollowersSwitch.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                onSwitchClick((SwitchPreference) preference);
                return false;
            }
        });

        SwitchPreference likesSwitch = (SwitchPreference) findPreference("likes_switch");
        likesSwitch.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                onSwitchClick((SwitchPreference) preference);
                return false;
            }
        });

        SwitchPreference sessionInFavoriteSwitch = (SwitchPreference) findPreference("sessions_in_favorite_switch");
        sessionInFavoriteSwitch.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                onSwitchClick((SwitchPreference) preference);
                return false;
            }
        });

        SwitchPreference newsSWitch = (SwitchPreference) findPreference("news_switch");
        newsSWitch.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                onSwitchClick((SwitchPreference) preference);
                return false;
            }
        });

        // Guests always get comments, followers and likes off; events and favorites keep the
        // guest's own choice. This overwrites mParseUser before the switches are read.
        if (!(mUser instanceof LoggedUser))
        {
            mParseUser.setNewCommentsOn(false);
            mParseUser.setNewFollowerOn(false);
            mParseUser.setNewLikesOn(false);
        }

        // The switches show mParseUser's flags after the guest overrides, so a guest always sees
        // the first three switches off.
        commentsSwitch.setChecked(mParseUser.isNewCommentsOn());
        newFollowersSwitch.setChecked(mParseUser.istNewFollowerOn());
        likesSwitch.setChecked(mParseUser.isNewLikesOn());
        sessionInFavoriteSwitch.setChecked(mParseUser.isPostInFavoritesOn());
        newsSWitch.setChecked(mParseUser.isNewsEventsOn());
    }

    /**
     * Routes a click by preference key. Comments, followers and likes need a logged-in user: if
     * that check fails, the switch is forced back off and the object is not touched. Favorites and
     * news are written for any user. A key that matches none of the five changes nothing.
     */
    private void onSwitchClick(SwitchPreference preference) {
        String key = preference.getKey();
        if (key.equals("comments_switch"))
        {
            if (Utils.verifyUserLoggedIn(mUser, getActivity()))
            {
                mParseUser.setNewCommentsOn(preference.isChecked());
            }
            else
            {
                preference.setChecked(false);
            }
        }
        else if (key.equals("new_followers_switch"))
        {
            if (Utils.verifyUserLoggedIn(mUser, getActivity()))
            {
                mParseUser.setNewFollowerOn(preference.isChecked());
            }
            else
            {
                preference.setChecked(false);
            }
        }
        else if (key.equals("likes_switch"))
        {
            if (Utils.verifyUserLoggedIn(mUser, getActivity()))
            {
                mParseUser.setNewLikesOn(preference.isChecked());
            }
            else
            {
                preference.setChecked(false);
            }
        }
        else if (key.equals("sessions_in_favorite_switch"))
        {
            mParseUser.setPostInFavoritesOn(preference.isChecked());
        }
        else if (key.equals("news_switch"))
        {
            mParseUser.setNewEventsOn(preference.isChecked(), getActivity());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Edits from the switches are persisted only here. saveEventually queues the save, so it
        // can complete after the view is gone.
        mParseUser.saveEventually();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Broadcaster.unregisterReceiver(getActivity(), mSessionChangesReceiver);
    }
}
