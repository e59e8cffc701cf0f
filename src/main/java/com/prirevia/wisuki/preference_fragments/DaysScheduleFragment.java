/*
 * Lets the user pick, with seven weekday checkboxes, the days on which notifications are sent.
 * onCreate ticks each checkbox from the stored day set and titles it with the locale's weekday
 * name. onResume reloads the Notifications object and starts listening, and each toggle then adds
 * or removes that day. onPause saves the object locally and sends it to ForecastApi with the
 * device's whole-hour UTC offset. Checkbox keys are fixed English day names, so the key matching
 * does not depend on the displayed language.
 */
package com.prirevia.wisuki.preference_fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;

import androidx.appcompat.app.AppCompatActivity;

import com.prirevia.wisuki.R;
import com.prirevia.wisuki.apis.ForecastApi;
import com.prirevia.wisuki.helpers.AppPreferences;
import com.prirevia.wisuki.helpers.Session;
import com.prirevia.wisuki.shared_prefereces.Notifications;
import com.prirevia.wisuki.singletons.WkUtilities;

import java.text.DateFormatSymbols;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DaysScheduleFragment extends PreferenceFragment implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Set in both initCheckBoxes and onResume. The listener edits the copy loaded by the latest
     * onResume, which is the one onPause saves.
     */
    private Notifications mNotifications;

    private CheckBoxPreference mMonday;
    private CheckBoxPreference mTuesday;
    private CheckBoxPreference mWednesday;
    private CheckBoxPreference mThursday;
    private CheckBoxPreference mFriday;
    private CheckBoxPreference mSaturday;
    private CheckBoxPreference mSunday;

    /**
     * The checkbox lookups must come before initCheckBoxes and setLocaleDays, because both use
     * every day field.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.days_schedule);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(
                getString(R.string.Notifications_schedule));

        mMonday = (CheckBoxPreference) findPreference("monday");
        mTuesday = (CheckBoxPreference) findPreference("tuesday");
        mWednesday = (CheckBoxPreference) findPreference("wednesday");
        mThursday = (CheckBoxPreference) findPreference("thursday");
        mFriday = (CheckBoxPreference) findPreference("friday");
        mSaturday = (CheckBoxPreference) findPreference("saturday");
        mSunday = (CheckBoxPreference) findPreference("sunday");

        initCheckBoxes();

        setLocaleDays();
    }

    /**
     * Mirrors the stored day set onto the checkboxes, with one if/else per day so a day missing
     * from the set is unticked rather than left at its XML default. It runs before the listener is
     * registered, so these setChecked writes do not reach onSharedPreferenceChanged.
     */
    private void initCheckBoxes() {
        mNotifications = AppPreferences.getInstance(getActivity())
                .getNotifications();

        if (mNotifications.getNotificationDays().contains(
                Notifications.NotificationDays.SUNDAY)) {
            mSunday.setChecked(true);
        } else {
            mSunday.setChecked(false);
        }
        if (mNotifications.getNotificationDays().contains(
                Notifications.NotificationDays.MONDAY)) {
            mMonday.setChecked(true);
        } else {
            mMonday.setChecked(false);
        }
        if (mNotifications.getNotificationDays().contains(
                Notifications.NotificationDays.TUESDAY)) {
            mTuesday.setChecked(true);
        } else {
            mTuesday.setChecked(false);
        }
        if (mNotifications.getNotificationDays().contains(
                Notifications.NotificationDays.WEDNESDAY)) {
            mWednesday.setChecked(true);
        } else {
            mWednesday.setChecked(false);
        }
        if (mNotifications.getNotificationDays().contains(
                Notifications.NotificationDays.THURSDAY)) {
            mThursday.setChecked(true);
        } else {
            mThursday.setChecked(false);
        }
        if (mNotifications.getNotificationDays().contains(
                Notifications.NotificationDays.FRIDAY)) {
            mFriday.setChecked(true);
        } else {
            mFriday.setChecked(false);
        }
        if (mNotifications.getNotificationDays().contains(
                Notifications.NotificationDays.SATURDAY)) {
            mSaturday.setChecked(true);
        } else {
            mSaturday.setChecked(false);
        }
    }

    /**
     * Reloading replaces the instance read in onCreate with whatever AppPreferences holds now.
     * That way, changes saved elsewhere while this screen was paused are not overwritten by a
     * stale copy in onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        mNotifications = AppPreferences.getInstance(getActivity())
                .getNotifications();

        getPreferenceManager().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Titles come from DateFormatSymbols for the default locale and pass through
     * WkUtilities.capitalize. Only the titles change; the keys the listener matches stay as they
     * are.
     */
    private void setLocaleDays() {
        String[] allDays = new DateFormatSymbols(Locale.getDefault())
                .getWeekdays();

        mMonday.setTitle(WkUtilities.capitalize(allDays[2])); // getWeekdays() starts at index 1 with Sunday
        mTuesday.setTitle(WkUtilities.capitalize(allDays[3]));
        mWednesday.setTitle(WkUtilities.capitalize(allDays[4]));
        mThursday.setTitle(WkUtilities.capitalize(allDays[5]));
        mFriday.setTitle(WkUtilities.capitalize(allDays[6]));
        mSaturday.setTitle(WkUtilities.capitalize(allDays[7]));
        mSunday.setTitle(WkUtilities.capitalize(allDays[1]));
    }

    /**
     * The steps run in order: local save, then unregister, then the server call. The hour offset
     * is milliseconds / 3,600,000 with truncation toward zero: UTC-3:30 is -12,600,000 ms, which
     * gives -3.
     */
    @Override
    public void onPause() {
        AppPreferences.getInstance(getActivity()).saveNotifications(
                mNotifications);
        getPreferenceManager().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);

        int timeZone = TimeZone.getDefault().getOffset(
                new Date().getTime()) / 3600000;
        ForecastApi.saveNotifications(Session.getInstance(getActivity())
                        .getUser(), timeZone, mNotifications
        );
        super.onPause();
    }

    /**
     * Each key maps to exactly one day. The branch reads isChecked on that day's field, so a
     * toggle changes only that day's entry in mNotifications.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {

        if (key.equals("sunday")) {
            if (mSunday.isChecked()) {
                mNotifications
                        .addNotificationDay(Notifications.NotificationDays.SUNDAY);
            } else {
                mNotifications
                        .removeNotificationDay(Notifications.NotificationDays.SUNDAY);
            }
        }
        if (key.equals("monday")) {
            if (mMonday.isChecked()) {
                mNotifications
                        .addNotificationDay(Notifications.NotificationDays.MONDAY);
            } else {
                mNotifications
                        .removeNotificationDay(Notifications.NotificationDays.MONDAY);
            }
        }
        if (key.equals("tuesday")) {
            if (mTuesday.isChecked()) {
                mNotifications
                        .addNotificationDay(Notifications.NotificationDays.TUESDAY);
            } else {
                mNotifications
                        .removeNotificationDay(Notifications.NotificationDays.TUESDAY);
            }
        }
        if (key.equals("wednesday")) {
            if (mWednesday.isChecked()) {
                mNotifications
                        .addNotificationDay(Notifications.NotificationDays.WEDNESDAY);
            } else {
                mNotifications
                        .removeNotificationDay(Notifications.NotificationDays.WEDNESDAY);
            }
        }
        if (key.equals("thursday")) {
            if (mThursday.isChecked()) {
                mNotifications
                        .addNotificationDay(Notifications.NotificationDays.THURSDAY);
            } else {
                mNotifications
                        .removeNotificationDay(Notifications.NotificationDays.THURSDAY);
            }
        }
        if (key.equals("friday")) {
            if (mFriday.isChecked()) {
                mNotifications
                        .addNotificationDay(Notifications.NotificationDays.FRIDAY);
            } else {
                mNotifications
                        .removeNotificationDay(Notifications.NotificationDays.FRIDAY);
            }
        }
        if (key.equals("saturday")) {
            if (mSaturday.isChecked()) {
                mNotifications
                        .addNotificationDay(Notifications.NotificationDays.SATURDAY);
            } else {
                mNotifications
                        .removeNotificationDay(Notifications.NotificationDays.SATURDAY);
            }
        }
    }
}
