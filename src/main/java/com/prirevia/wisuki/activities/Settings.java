package com.prirevia.wisuki.activities;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.prirevia.wisuki.R;
import com.prirevia.wisuki.community.fragments.BlockedUsers;
import com.prirevia.wisuki.helpers.SharedMemoryManager;
import com.prirevia.wisuki.preference_fragments.CyclesFragment;
import com.prirevia.wisuki.preference_fragments.DaysScheduleFragment;
import com.prirevia.wisuki.preference_fragments.FavoritesSwitchesFragment;
import com.prirevia.wisuki.preference_fragments.ForecastUpdates;
import com.prirevia.wisuki.preference_fragments.PushNotifications;
import com.prirevia.wisuki.preference_fragments.SettingsFragment;
import com.prirevia.wisuki.preference_fragments.UnitsFragment;
import com.prirevia.wisuki.shared_prefereces.Units;

/**
 * Preference screens shown here are android.app fragments placed through getFragmentManager, not
 * the androidx fragment manager.
 */
public class Settings extends AppCompatActivity {

    private Toolbar mToolbar;
    private Units mUnits;

    Preference mHelpPreference;
    Preference mAboutPreference;

    private PreferenceScreen mProPreferenceScreen;

    private Preference mTellAFriendPreference;
    private Preference mSuggestSpotPreference;
    private Preference mTermsPreference;
    private Preference mResetTipsPreference;
    private Preference mContactPreference;
    Preference mWriteReviewPreference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Check for shared objects in memory
        SharedMemoryManager.getInstance(this).checkSharedMemory();
        // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        setContentView(R.layout.activity_settings);

        // Update version text view
        TextView version = findViewById(R.id.versionTextView);
        // Positional arguments: %1$s takes the version string and %2$s the build number.
        version.setText(String.format("Version %1$s (Build %2$s)", "5.3.2", 30439427));

        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setTitle(getString(R.string.Settings));
        if(mToolbar != null) {
            setSupportActionBar(mToolbar);
        }

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        // The "fragment" extra is a screen key. A missing extra (null) and any unrecognized key
        // both fall back to SettingsFragment: "units" gives UnitsFragment, "members_blocked" gives
        // BlockedUsers, and "foo" gives SettingsFragment.
        String usersBlocked = getIntent().getStringExtra("fragment");
        Fragment fragment = null;

        // Null is tested first so the equals calls below are never made on a missing extra.
        if (usersBlocked == null){
            fragment = new SettingsFragment();
        }
        else if(usersBlocked.equals("units")){
            fragment = new UnitsFragment();
        }
        else if(usersBlocked.equals("forecast_updates")){
            fragment = new ForecastUpdates();
        }
        else if(usersBlocked.equals("days_schedule")){
            fragment = new DaysScheduleFragment();
        }
        else if(usersBlocked.equals("cycles")){
            fragment = new CyclesFragment();
        }
        else if(usersBlocked.equals("favorites")){
            fragment = new FavoritesSwitchesFragment();
        }
        else if (usersBlocked.equals("members_blocked")){
            fragment = new BlockedUsers();
        }
        else if(usersBlocked.equals("push_notifications")){
            fragment = new PushNotifications();
        }
        else {
            fragment = new SettingsFragment();
        }
        setWindowInsets();
        // replace removes whatever fragment is already in main_content. The transaction is not
        // added to the back stack, so back or the up arrow leaves the activity instead of
        // returning to a previous screen.
        getFragmentManager().beginTransaction().replace(R.id.main_content, fragment).commit();
    }

    /**
     * Insets are split as in the other activities: the help_feedback_top_level root takes left,
     * right and bottom padding, and the toolbar takes the top inset. Consuming them keeps the
     * hosted preference fragment from padding again.
     */
    private void setWindowInsets() {
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.help_feedback_top_level), new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat windowInsets) {
                Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
                // Pad the view with the system bar insets, the toolbar takes the top inset
                v.setPadding(insets.left, 0, insets.right, insets.bottom);
                View toolbar = findViewById(R.id.toolbar);
                if (toolbar != null) {
                    toolbar.setPadding(insets.left, insets.top, insets.right, 0);
                }
                // Consume the insets so they aren't passed down to descendant views
                return WindowInsetsCompat.CONSUMED;
            }
        });
        // Set main window status bar color
        int color = getColor(R.color.primary_color);
        getWindow().setStatusBarColor(color);
        // Set status bar icon color
        WindowInsetsControllerCompat windowInsetsController = new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
        // Icon color follows the bar color: a primary color with luminance at or above 0.5 gets
        // dark icons, and a darker one gets light icons.
        boolean isLight = Color.luminance(color) >= 0.5;
        windowInsetsController.setAppearanceLightStatusBars(isLight);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Check for home button press
        if (item.getItemId() == android.R.id.home) {
            // Up navigation acts as back, which finishes this activity because no fragment
            // transaction was added to the back stack.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

}
