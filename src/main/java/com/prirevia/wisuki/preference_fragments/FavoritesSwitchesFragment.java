/*
 * Shows one switch per spot returned by ForecastApi, turning that spot's e-mail notifications on
 * or off. The preference screen is created empty and attached only in the success callback, after
 * every switch has been added. On failure a toast appears and no screen is attached. Each switch
 * change updates its entry in mSpotSettings and sends that single entry to ForecastApi at once, so
 * nothing waits for onPause.
 */
package com.prirevia.wisuki.preference_fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.widget.Toast;

import com.prirevia.wisuki.R;
import com.prirevia.wisuki.apis.ForecastApi;
import com.prirevia.wisuki.helpers.Session;
import com.prirevia.wisuki.interfaces.OnApiRequestDone;
import com.prirevia.wisuki.objects.SpotNotificationSettings;
import com.prirevia.wisuki.objects.User;

import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class FavoritesSwitchesFragment extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Filled by the success callback. The switch listeners look entries up here by spot id, so it
     * must remain the list the switches were built from.
     */
    private ArrayList<SpotNotificationSettings> mSpotSettings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(
                getActivity());

        // Declared final so the switch listeners, which run later, save under the user resolved
        // when the fragment was created.
        final User user = Session.getInstance(getActivity()).getUser();

        ForecastApi
                .getSpotNotificationSettings(user,
                        new OnApiRequestDone<ArrayList<SpotNotificationSettings>>() {

                            @Override
                            public void onSuccess(
                                    ArrayList<SpotNotificationSettings> result) {
                                mSpotSettings = result;
                                // Each switch key is the spot id as a decimal string, so spot 42
                                // gets key "42"; the listener parses it back with Integer.valueOf.
                                for (SpotNotificationSettings spotSetting : mSpotSettings) {
                                    SwitchPreference spotSwitch = new SwitchPreference(
                                            getActivity());
                                    spotSwitch.setTitle(spotSetting
                                            .getSpotName());

                                    spotSwitch.setKey(String
                                            .valueOf(spotSetting.getSpotId()));
                                    spotSwitch.setChecked(spotSetting
                                            .isEmailNotificationsOn());
                                    spotSwitch
                                            .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                                                @Override
                                                public boolean onPreferenceChange(
                                                        Preference preference,
                                                        Object newValue) {
                                                    // The probe carries only the id taken from the key.
                                                    // That key was built from an entry of this same
                                                    // list, so indexOf returns a valid position.
                                                    SwitchPreference switchPreference = ((SwitchPreference) preference);
                                                    // Lookup by spot id only
                                                    SpotNotificationSettings searchSetting = new SpotNotificationSettings();
                                                    searchSetting
                                                            .setSpotId(Integer
                                                                    .valueOf(switchPreference
                                                                            .getKey()));

                                                    SpotNotificationSettings spotSetting = mSpotSettings
                                                            .get(mSpotSettings
                                                                    .indexOf(searchSetting));
                                                    spotSetting
                                                            .setEmailNotificationsOn((Boolean) newValue);
                                                    ForecastApi
                                                            .saveSpotNotificationSetting(
                                                                    user, spotSetting);
                                                    // Returning true lets the switch keep and persist
                                                    // the new value.
                                                    return true;
                                                }
                                            });

                                    root.addPreference(spotSwitch);
                                }

                                // Attached once, after the loop, so the screen appears with all
                                // its switches together.
                                setPreferenceScreen(root);
                            }

                            @Override
                            public void onError(Exception exception) {
                                // The callback can arrive after the fragment has left its
                                // activity; getActivity is then null and no toast can be built.
                                if (getActivity() != null) {
                                    Toast.makeText(getActivity(), R.string.Network_error,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        });
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        SpotNotificationSettings spotNotificationSettings = new SpotNotificationSettings();
    }

    public void onResume() {
        super.onResume();
        getPreferenceManager().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        getPreferenceManager().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);

        User user = Session.getInstance(getActivity()).getUser();
        int timeZone = TimeZone.getDefault().getOffset(new Date().getTime()) / 3600000;
        super.onPause();
    }
}
