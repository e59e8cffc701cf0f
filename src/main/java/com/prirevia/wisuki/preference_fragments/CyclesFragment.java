/*
 * Lets the user pick which of four forecast cycles (00, 06, 12 and 18 UTC) send notifications, one
 * checkbox each. onCreate loads the shared Notifications object, relabels and re-keys the
 * checkboxes with adjustCycles, then ticks them from the stored cycle set. While the fragment is
 * resumed, each toggle adds or removes the matching cycle in that object. onPause saves the object
 * locally and sends it to ForecastApi with the device's whole-hour UTC offset.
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

import java.util.Date;
import java.util.TimeZone;

public class CyclesFragment extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * The one in-memory copy of the notification settings: the listener edits it and onPause
     * persists it.
     */
    private Notifications mNotifications;
    /**
     * Each cycle field starts as the checkbox found by its own key, but adjustCycles may point it
     * at a different checkbox.
     */
    private CheckBoxPreference mCycle00;
    private CheckBoxPreference mCycle06;
    private CheckBoxPreference mCycle12;
    private CheckBoxPreference mCycle18;

    /**
     * adjustCycles must run before the checked states are set. It moves keys between checkboxes,
     * and each state has to land on the checkbox that now stands for that UTC cycle. These
     * setChecked writes happen before onResume registers the listener, so they are not fed back
     * into mNotifications.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.cycles_preferences);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(
                getString(R.string.WKSE_Cycle));

        mCycle00 = (CheckBoxPreference) findPreference("c00");
        mCycle06 = (CheckBoxPreference) findPreference("c06");
        mCycle12 = (CheckBoxPreference) findPreference("c12");
        mCycle18 = (CheckBoxPreference) findPreference("c18");

        mNotifications = AppPreferences.getInstance(getActivity())
                .getNotifications();

        adjustCycles();

        if (mNotifications.getNotificationCycles().contains(
                Notifications.NotificationCycles.C00)) {
            mCycle00.setChecked(true);
        } else {
            mCycle00.setChecked(false);
        }
        if (mNotifications.getNotificationCycles().contains(
                Notifications.NotificationCycles.C06)) {
            mCycle06.setChecked(true);
        } else {
            mCycle06.setChecked(false);
        }
        if (mNotifications.getNotificationCycles().contains(
                Notifications.NotificationCycles.C12)) {
            mCycle12.setChecked(true);
        } else {
            mCycle12.setChecked(false);
        }
        if (mNotifications.getNotificationCycles().contains(
                Notifications.NotificationCycles.C18)) {
            mCycle18.setChecked(true);
        } else {
            mCycle18.setChecked(false);
        }
    }

    // Rotates the preferences so that the first one shown is the first cycle of the day,
    // reassigning their keys to match the cycle they now represent.
    private void adjustCycles() {
        // Titles are assigned before the switch, by position on screen: the first checkbox reads
        // "~firstCycleHour" and the next three add 6, 12 and 18. For example, a first hour of 2
        // gives ~2, ~8, ~14 and ~20.
        Notifications.NotificationCycles cycle = mNotifications.getFirstCycle();
        int firstCycleHour = mNotifications.getFirstCycleHour();

        mCycle00.setTitle("~" + firstCycleHour);
        mCycle06.setTitle("~" + (firstCycleHour + 6));
        mCycle12.setTitle("~" + (firstCycleHour + 12));
        mCycle18.setTitle("~" + (firstCycleHour + 18));
        // Example for C06: the first checkbox becomes mCycle06 with key c06, the second c12, the
        // third c18 and the fourth c00, so the list reads 06, 12, 18, 00 from the top. C12 and C18
        // shift by two and three places in the same way. In every case each field ends up holding
        // its own key again.
        switch (cycle) {
            case C00:
                break;
            case C06:
                CheckBoxPreference tempCycle;
                CheckBoxPreference temp12 = mCycle12;
                tempCycle = mCycle06;
                mCycle06 = mCycle00;
                mCycle06.setKey("c06");
                mCycle12 = tempCycle;
                mCycle12.setKey("c12");
                mCycle00 = mCycle18;
                mCycle00.setKey("c00");
                mCycle18 = temp12;
                mCycle18.setKey("c18");
                break;
            case C12:
                String key1 = mCycle12.getKey();
                String key2 = mCycle18.getKey();
                CheckBoxPreference temp10 = mCycle12;
                CheckBoxPreference temp18 = mCycle18;
                mCycle12 = mCycle00;
                mCycle12.setKey(key1);
                mCycle18 = mCycle06;
                mCycle18.setKey(key2);
                mCycle00 = temp10;
                mCycle00.setKey("c00");
                mCycle06 = temp18;
                mCycle06.setKey("c06");
                break;
            case C18:
                String key0 = mCycle18.getKey();
                String key06 = mCycle00.getKey();
                String key12 = mCycle06.getKey();
                tempCycle = mCycle18;
                mCycle18 = mCycle00;
                mCycle18.setKey(key0);
                mCycle00 = mCycle06;
                mCycle00.setKey(key06);
                mCycle06 = mCycle12;
                mCycle06.setKey(key12);
                mCycle12 = tempCycle;
                mCycle12.setKey("c12");
                break;
        }
        // Summaries are set after the rotation, so each one names the UTC cycle its checkbox now
        // represents.
        mCycle00.setSummary("Cycle 00h UTC");
        mCycle06.setSummary("Cycle 06h UTC");
        mCycle12.setSummary("Cycle 12h UTC");
        mCycle18.setSummary("Cycle 18h UTC");
    }

    /**
     * The listener is live only between here and onPause.
     */
    public void onResume() {
        super.onResume();
        getPreferenceManager().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * The local save comes before unregistering and before the server call. The offset is passed
     * as whole hours, truncated toward zero: UTC+5:30 is 19,800,000 ms / 3,600,000 = 5.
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
     * Keys are compared with the values adjustCycles assigned, and that method also moved the
     * fields, so key c06 always pairs with mCycle06 and cycle C06. A key other than the four
     * matches no branch.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {

        if (key.equals("c00")) {
            if (mCycle00.isChecked()) {
                mNotifications.addNotificationCycle(Notifications.NotificationCycles.C00);
            } else {
                mNotifications.removeNotificationCycle(Notifications.NotificationCycles.C00);
            }
        }
        if (key.equals("c06")) {
            if (mCycle06.isChecked()) {
                mNotifications.addNotificationCycle(Notifications.NotificationCycles.C06);
            } else {
                mNotifications.removeNotificationCycle(Notifications.NotificationCycles.C06);
            }
        }
        if (key.equals("c12")) {
            if (mCycle12.isChecked()) {
                mNotifications.addNotificationCycle(Notifications.NotificationCycles.C12);
            } else {
                mNotifications.removeNotificationCycle(Notifications.NotificationCycles.C12);
            }
        }
        if (key.equals("c18")) {
            if (mCycle18.isChecked()) {
                mNotifications.addNotificationCycle(Notifications.NotificationCycles.C18);
            } else {
                mNotifications.removeNotificationCycle(Notifications.NotificationCycles.C18);
            }
        }
    }
}
