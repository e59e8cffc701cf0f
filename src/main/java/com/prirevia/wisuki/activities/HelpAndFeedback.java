/*
 * Shows a help and feedback screen: a toolbar with an up button, a version line, and a list of
 * preference entries that each open something when tapped. onCreate sets up the toolbar and places
 * the nested HelpAndFeedbackFragment into the main_content container. The fragment loads its
 * entries from the help_and_feedback XML and attaches one click listener to each. Most entries
 * open this package's WebView activity with a webviewType that selects the page to show. The
 * others open the store listing, reset tips or start a share chooser.
 */
package com.prirevia.wisuki.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.prirevia.wisuki.R;
import com.prirevia.wisuki.helpers.AppPreferences;
import com.prirevia.wisuki.helpers.IntentKeys;
import com.prirevia.wisuki.helpers.SharedMemoryManager;
import com.prirevia.wisuki.shared_prefereces.Units;

public class HelpAndFeedback extends AppCompatActivity {
    //region Fields
    private Toolbar mToolbar;
    //endregion

    //region Activity Methods
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The shared memory check runs before the layout is inflated.
        SharedMemoryManager.getInstance(this).checkSharedMemory();
        setContentView(R.layout.activity_settings);
        TextView versionTextView = findViewById(R.id.versionTextView);
        // The two arguments fill the positional slots %1$s and %2$s, giving a line of the form
        // Version name (Build number).
        String representation = String.format("Version %1$s (Build %2$s)", "5.3.2", 30439427);
        versionTextView.setText(representation);
        // Needed for the window to draw the status bar colour that setWindowInsets sets.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setTitle(getString(R.string.Help_and_feedback));
        if (mToolbar != null) {
            setSupportActionBar(mToolbar);
        }

        // Habilitar el uso de "home" con el icono
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar is non-null here only because the toolbar was installed above. Taps
        // on the up arrow arrive in onOptionsItemSelected as android.R.id.home.
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        HelpAndFeedbackFragment helpAndFeedbackFragment = new HelpAndFeedbackFragment();
        // PreferenceFragment is a framework fragment, so it goes through getFragmentManager rather
        // than the support manager. replace runs on every onCreate, so after recreation a fresh
        // fragment takes the place of any restored one.
        getFragmentManager().beginTransaction().replace(R.id.main_content, helpAndFeedbackFragment).commit();
        setWindowInsets();
    }

    /**
     * Pads the root on the sides and bottom with the system bar insets and gives the toolbar the
     * top inset, then consumes the insets so children are not padded again.
     */
    private void setWindowInsets() {
        View rootLayout = findViewById(R.id.help_feedback_top_level);
        ViewCompat.setOnApplyWindowInsetsListener(rootLayout, new OnApplyWindowInsetsListener() {
            @NonNull
            @Override
            public WindowInsetsCompat onApplyWindowInsets(@NonNull View v, @NonNull WindowInsetsCompat insets) {
                Insets systemBarsInset = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                v.setPadding(systemBarsInset.left, 0, systemBarsInset.right, systemBarsInset.bottom);
                Toolbar toolbar = findViewById(R.id.toolbar);
                if (toolbar != null) {
                    toolbar.setPadding(systemBarsInset.left, systemBarsInset.top, systemBarsInset.right, 0);
                }
                return WindowInsetsCompat.CONSUMED;
            }
        });

        int initialStatusBarColor = getColor(R.color.primary_color);

        getWindow().setStatusBarColor(initialStatusBarColor);
        WindowInsetsControllerCompat windowInsetsControllerCompat = new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
        // Dark status bar icons are chosen only when primary_color has a luminance of at least
        // 0.5.
        windowInsetsControllerCompat.setAppearanceLightStatusBars(
                Color.luminance(initialStatusBarColor) >= 0.5);
    }

    /**
     * Static with a public no-argument constructor so the framework can recreate it after a
     * configuration change or process restart without an outer activity instance.
     */
    public static class HelpAndFeedbackFragment extends PreferenceFragment {

        private Units mUnits;

        private PreferenceScreen mProPreferenceScreen;
        Preference mHelpPreference;
        Preference mAboutPreference;
        Preference mWriteReviewPreference;
        private Preference mResetTipsPreference;
        private Preference mTellAFriendPreference;
        private Preference mTermsPreference;
        private Preference mSuggestSpotPreference;
        private Preference mContactPreference;


        public HelpAndFeedbackFragment() {
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Load the preferences from an XML resource
            addPreferencesFromResource(R.xml.help_and_feedback);
            // Each key must exist in help_and_feedback: findPreference returns null for a missing
            // key, and the setOnPreferenceClickListener call on it below would then throw.
            mHelpPreference = (Preference) findPreference("pref_help");

            mAboutPreference = (Preference) findPreference("pref_about");
            mWriteReviewPreference = (Preference) findPreference("pref_write_review");
            mResetTipsPreference = (Preference) findPreference("pref_reset_tips");
            mTellAFriendPreference = (Preference) findPreference("pref_tell_a_friend");
            mTermsPreference = (Preference) findPreference("pref_terms");
            mSuggestSpotPreference = (Preference) findPreference("pref_suggest_spot");
            mContactPreference = (Preference) findPreference("pref_contact");

            // Every listener returns true to mark the click as handled, so no default preference
            // handling follows.
            mSuggestSpotPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // WebView here is the activity class of this package, not the platform widget;
                    // the value under IntentKeys.webviewType selects which page it opens.
                    Intent intent = new Intent(HelpAndFeedbackFragment.this.getActivity(), WebView.class);
                    intent.putExtra(IntentKeys.webviewType, WebView.webviewType.ADD_SPOT);
                    startActivity(intent);
                    return true;
                }
            });

            mContactPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(HelpAndFeedbackFragment.this.getActivity(), WebView.class);
                    intent.putExtra(IntentKeys.webviewType, WebView.webviewType.CONTACT);
                    startActivity(intent);
                    return true;
                }
            });


            mWriteReviewPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    // The running app's own package name becomes the store id, so the listing
                    // opened is this app's.
                    final String appPackageName = getActivity().getPackageName();
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                    }
                    return true;
                }
            });

            mAboutPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    Intent intent = new Intent(HelpAndFeedbackFragment.this.getActivity(), WebView.class);
                    intent.putExtra(IntentKeys.webviewType, WebView.webviewType.ABOUT);
                    startActivity(intent);
                    return true;
                }
            });

            mHelpPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    Intent intent = new Intent(HelpAndFeedbackFragment.this.getActivity(), WebView.class);
                    intent.putExtra(IntentKeys.webviewType, WebView.webviewType.HELP);
                    startActivity(intent);
                    return true;
                }
            });

            mResetTipsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    AppPreferences appPreferences = AppPreferences.getInstance(getActivity());
                    // Tips are reset through AppPreferences with no visible feedback on this
                    // screen.
                    appPreferences.resetTips();
                    return true;
                }
            });

            mTellAFriendPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    // The shared text is the localized message followed by a space and the
                    // download link.
                    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getActivity().getString(R.string.SocialShareMessage) + " http://forecast-app.example/d/app");
                    // createChooser makes the user pick an app each time instead of using a saved
                    // default; request code 1000 tags this start.
                    startActivityForResult(Intent.createChooser(shareIntent, "Share via"), 1000);
                    return true;
                }
            });


            mTermsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    Intent intent = new Intent(HelpAndFeedbackFragment.this.getActivity(), WebView.class);
                    intent.putExtra(IntentKeys.webviewType, WebView.webviewType.TERMS);
                    startActivity(intent);
                    return true;
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // The up arrow behaves like the back button.
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }
    //endregion
}
