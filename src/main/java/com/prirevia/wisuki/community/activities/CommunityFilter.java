/*
 * Shows the stored community feed as the checked radio button and saves a new choice as soon as
 * the user taps another one.
 */
package com.prirevia.wisuki.community.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.prirevia.wisuki.R;
import com.prirevia.wisuki.helpers.AppPreferences;

/**
 * Chooses which feed the Community shows: "general", "favorites" or "nearby". A choice is stored
 * and closes the screen with RESULT_OK; leaving without one returns RESULT_CANCELED.
 */
public class CommunityFilter extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_community_filter);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.Filter));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final AppPreferences preferences = AppPreferences.getInstance(this);
        RadioGroup feedsRadioGroup = findViewById(R.id.communityFilterRG);
        // Any stored value other than "favorites" or "nearby" preselects General.
        switch (preferences.getCommunityFilterFeed()) {
            case "favorites":
                feedsRadioGroup.check(R.id.filterFavoritesRB);
                break;
            case "nearby":
                feedsRadioGroup.check(R.id.filterNearbyRB);
                break;
            default:
                feedsRadioGroup.check(R.id.filterGeneralRB);
                break;
        }

        // The listener is set only after the initial check, so preselecting the stored feed
        // neither saves nor closes the screen.
        feedsRadioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId == R.id.filterFavoritesRB) {
                preferences.setCommunityFilterFeed("favorites");
            } else if (checkedId == R.id.filterNearbyRB) {
                preferences.setCommunityFilterFeed("nearby");
            } else {
                // Any other checked id, the General button included, stores "general".
                preferences.setCommunityFilterFeed("general");
            }
            // A single tap both saves and closes, so the caller sees RESULT_OK only after the new
            // feed is stored.
            setResult(RESULT_OK);
            finish();
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // No setResult runs on this path, so the caller gets RESULT_CANCELED.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
