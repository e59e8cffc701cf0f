/*
 * Main notifications settings screen: a push-notification switch bound to the shared Notifications
 * object, plus a days entry whose title is set here. The switch edits mNotifications directly
 * through its change listener. onPause saves the object locally and sends it to ForecastApi with
 * the device's UTC offset in hours.
 */
package com.prirevia.wisuki.preference_fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;

import androidx.appcompat.app.AppCompatActivity;

import com.prirevia.wisuki.R;
import com.prirevia.wisuki.apis.ForecastApi;
import com.prirevia.wisuki.helpers.AppPreferences;
import com.prirevia.wisuki.helpers.Session;
import com.prirevia.wisuki.helpers.SharedMemoryManager;
import com.prirevia.wisuki.shared_prefereces.Notifications;
import com.prirevia.wisuki.singletons.WkUtilities;

import java.util.Date;
import java.util.TimeZone;

public class ForecastUpdates extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private PreferenceScreen mDaysPreferenceScreen;
    private SwitchPreference mPushNotificationsSwitchPreference;
    private Notifications mNotifications;
    private PreferenceScreen mRootScreen;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedMemoryManager.getInstance(getActivity()).checkSharedMemory();
        addPreferencesFromResource(R.xml.notifications_preferences);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(
                getString(R.string.Notifications));

        mNotifications = AppPreferences.getInstance(getActivity())
                .getNotifications();

        mDaysPreferenceScreen = (PreferenceScreen) findPreference("days");
        mPushNotificationsSwitchPreference = (SwitchPreference) findPreference("push_notifications_switch");
        mRootScreen = (PreferenceScreen) findPreference("root_screen");

        // The switch starts on only when the stored value equals the string "on"; any other value
        // shows it off.
        mPushNotificationsSwitchPreference.setChecked(mNotifications.getPushNotification().equals("on"));

        // The listener reads the mNotifications field when it fires. After onResume reloads the
        // object, a toggle edits the new copy, which is the one onPause saves.
        mPushNotificationsSwitchPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                mNotifications.setPushNotificationsOn((Boolean) o);
                return true;
            }
        });

        mDaysPreferenceScreen.setTitle(WkUtilities.capitalize(getString(R.string.days)));
    }

    public void onResume() {
        super.onResume();
        // Reloading here means onPause saves the latest stored copy plus this screen's edits, not
        // the one loaded when the fragment was created.
        mNotifications = AppPreferences.getInstance(getActivity())
                .getNotifications();

        getPreferenceManager().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
    }

    @Override
    public void onPause() {
        AppPreferences.getInstance(getActivity()).saveNotifications(
                mNotifications);

        getPreferenceManager().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);

        // The raw millisecond offset is kept here and divided at the call: UTC+2 is 7,200,000 /
        // 3,600,000 = 2. Integer division drops any extra minutes.
        int timeZone = TimeZone.getDefault().getOffset(new Date().getTime());
        ForecastApi.saveNotifications(Session.getInstance(getActivity()).getUser(),
                timeZone / (1000 * 60 * 60), mNotifications);
        super.onPause();
    }
}
