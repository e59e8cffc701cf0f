package com.prirevia.wisuki.preference_fragments;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.prirevia.wisuki.R;

/**
 * Root settings screen. Its entries open activities.Settings with the "fragment" extra naming
 * the screen to show.
 */
public class SettingsFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
    }
}
