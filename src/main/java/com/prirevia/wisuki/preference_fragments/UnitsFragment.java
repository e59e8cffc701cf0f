/*
 * Lets the user pick wind, wave, temperature and distance units; the chosen codes are kept in a
 * Units object from AppPreferences. onCreate maps each stored code to a list index and selects it.
 * While the fragment is resumed, every shared-preference change copies the new value into Units,
 * saves it and broadcasts an update. On pause the listener is removed, and the four codes are sent
 * to the server through ForecastApi together with the device's whole-hour UTC offset.
 */
package com.prirevia.wisuki.preference_fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;

import androidx.appcompat.app.AppCompatActivity;

import com.prirevia.wisuki.R;
import com.prirevia.wisuki.apis.ForecastApi;
import com.prirevia.wisuki.helpers.AppPreferences;
import com.prirevia.wisuki.helpers.Broadcaster;
import com.prirevia.wisuki.helpers.Session;
import com.prirevia.wisuki.objects.User;
import com.prirevia.wisuki.shared_prefereces.Units;

import java.util.Date;
import java.util.TimeZone;

public class UnitsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference mWindListPreference, mWaveListPreference, mTempListPreference, mDistanceListPreference;
    private Units mUnits;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.units_peferences);

        // Units is read once here and then kept current by onSharedPreferenceChanged, so onPause
        // sends whatever this object holds at that moment.
        mUnits = AppPreferences.getInstance(getActivity()).getUnits();

        mWindListPreference = (ListPreference) findPreference("wind");
        mWaveListPreference = (ListPreference) findPreference("waves");
        mTempListPreference = (ListPreference) findPreference("temperature");
        mDistanceListPreference = (ListPreference) findPreference("distance");

        // Each index selects from the list's entry values, so the order used by the get*ValueIndex
        // methods must match that order. The listener is registered only in onResume, so values
        // written here do not reach onSharedPreferenceChanged.
        mWindListPreference.setValueIndex(getWindValueIndex());
        mWaveListPreference.setValueIndex(getWaveValueIndex());
        mTempListPreference.setValueIndex(getTempValueIndex());
        mDistanceListPreference.setValueIndex(getDistanceValueIndex());

        // Set up the action bar title.
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.Units));
    }

    /**
     * Maps the stored wind code to its list position; for example "mh" gives 3.
     */
    private int getWindValueIndex() {
        String wind = mUnits.getWind();
        if (wind.equals("kn"))
        {
            return 0;
        }
        else if (wind.equals("bf"))
        {
            return 1;
        }
        else if (wind.equals("kh"))
        {
            return 2;
        }
        else if (wind.equals("mh"))
        {
            return 3;
        }
        else if (wind.equals("ms"))
        {
            return 4;
        }
        else
            // Default is knots
            return 0;

    }

    /**
     * Same mapping for waves: "ft" gives 1, and anything else gives 0.
     */
    private int getWaveValueIndex() {
        String waves = mUnits.getWaves();
        if (waves.equals("me"))
        {
            return 0;
        }
        else if (waves.equals("ft"))
        {
            return 1;
        }
        else
            // Default is meters
            return 0;
    }

    private int getDistanceValueIndex() {
        String distance = mUnits.getDistance();
        if (distance.equals("km"))
        {
            return 0;
        }
        else if (distance.equals("mi"))
        {
            return 1;
        }
        else
            // Default is kilometers
            return 0;
    }

    private int getTempValueIndex() {
        String temp = mUnits.getTemp();
        if (temp.equals("c"))
        {
            return 0;
        }
        else if (temp.equals("f"))
        {
            return 1;
        }
        else
            // Default is Celsius
            return 0;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set up a listener whenever a key changes
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        // Unregistered here to match the registration in onResume, so preference changes made
        // while paused are not copied into Units.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

        // Save to cloud settings
        User currentUser = Session.getInstance(getActivity()).getUser();
        // Offset in whole hours, truncated toward zero. UTC+5:30 is 19,800,000 ms, which gives 5;
        // UTC−3:30 gives −3.
        int timezone_offset = TimeZone.getDefault().getOffset(new Date().getTime()) / 3600000;
        ForecastApi.saveGeneralSettings(currentUser, timezone_offset, mUnits.getWind(), mUnits.getWaves(), mUnits.getTemp(), mUnits.getDistance());

        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("wind"))
        {
            mUnits.setWind(sharedPreferences.getString(key, "ms"));
        }
        if (key.equals("waves"))
        {
            mUnits.setWaves(sharedPreferences.getString(key, "me"));
        }
        if (key.equals("temperature"))
        {
            mUnits.setTemp(sharedPreferences.getString(key, "c"));
        }
        if (key.equals("distance"))
        {
            mUnits.setDistance(sharedPreferences.getString(key, "km"));
        }

        AppPreferences.getInstance(getActivity()).saveUnits(mUnits);
        Broadcaster.sendUnitsUpdatedBroadcast(getActivity());
    }
}
