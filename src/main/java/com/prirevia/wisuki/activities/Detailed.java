/*
 * Hosts the detail screens for a single spot (forecast, radar, map and tide) and can also close
 * itself so the caller opens that spot's community feed. onCreate reads the launch extras (spot
 * id, selected date, session flag and forced-map flag) and resolves the Spot through
 * SharedMemoryManager. It then picks the first screen from, in order, the session's app_mode, a
 * forced map, or the mode stored in AppPreferences. selectFragment swaps the chosen fragment into
 * main_content and, outside session data, stores that mode as the new preference. The radar, map
 * and tide fragments are cached in fields and reused. Public helpers let other code drive the
 * toolbar subtitle, the loading spinner and Rx subscriptions, which are all released in onDestroy;
 * the caller learns what to do next from the NONE, SHOW_FILTER or LOAD_SPOT_COMMUNITY result.
 */
package com.prirevia.wisuki.activities;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.Fragment;

import com.prirevia.wisuki.R;
import com.prirevia.wisuki.community.fragments.Community;
import com.prirevia.wisuki.community.fragments.CommunityMenuFragment;
import com.prirevia.wisuki.fragments.DetailedTideFragment;
import com.prirevia.wisuki.fragments.ForecastFragment;
import com.prirevia.wisuki.fragments.MapFragment;
import com.prirevia.wisuki.fragments.MenuFragment;
import com.prirevia.wisuki.fragments.RadarFragment;
import com.prirevia.wisuki.fragments.TideFragment;
import com.prirevia.wisuki.fragments.WebcamsIndexFragment;
import com.prirevia.wisuki.helpers.AppPreferences;
import com.prirevia.wisuki.helpers.SharedMemoryManager;
import com.prirevia.wisuki.objects.Spot;
import com.prirevia.wisuki.singletons.WkUtilities;
import com.prirevia.wisuki.views.ViewUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;

import net.danlew.android.joda.JodaTimeAndroid;

import org.joda.time.DateTime;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

public class Detailed extends AppCompatActivity {

    /**
     * Stays null when the launch extra "spot" is 0 or absent. setSelectedSpot can replace it
     * later, and the menu bundle prefers it over the launch extra.
     */
    private Spot mSelectedSpot;
    private ForecastFragment mForecastFragment;
    /**
     * Radar, tide and map fragments are built on first selection and reused afterwards, so they
     * keep the spot and date they were first built with; the forecast fragment is rebuilt on every
     * selection.
     */
    private RadarFragment mRadarFragment;
    private TideFragment mTideFragment;
    private WebcamsIndexFragment mWebcamsIndexFragment;
    private MapFragment mMapFragment;
    private Toolbar mToolbar;
    private MenuFragment mMenuFragment;
    private DateTime mSelectedDateTime;
    private RelativeLayout mSpinner;
    /**
     * Makes show and hide act only on a real change, even when mSpinner is null.
     */
    private boolean mSpinnerLayoutHidden = false;
    /**
     * Collects subscriptions passed to addSubscription so that onDestroy can release them all
     * together.
     */
    private CompositeSubscription mCompositeSubscription = new CompositeSubscription();
    /**
     * True from onCreate until the first onResume, so the account check runs only when the
     * activity comes back, not on its first appearance.
     */
    private boolean mJustCreated;
    private boolean mForceMap;
    /**
     * When true, the mode is not saved, tide uses DetailedTideFragment, and the menu opens
     * CommunityMenuFragment.
     */
    private boolean mIsSessionData;

    /**
     * Result codes passed to setResult and read by the activity that started this one.
     */
    public static int LOAD_SPOT_COMMUNITY = 10;
    public static final int EXPLORE = 6;
    public static final int NONE = 7;
    public static final int SHOW_FILTER = 8;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_detailed);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        // A non-empty title and subtitle make Toolbar create its title and subtitle TextViews,
        // which the reflection in setTitleClickable, setTitleNotClickable and setSubtitle reads.
        mToolbar.setSubtitle(" ");
        mToolbar.setTitle(" ");

        // Required for the setStatusBarColor call in setWindowInsets to take effect.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // 0 is the "no spot" value, so only a nonzero id is looked up.
        int spotId = getIntent().getIntExtra("spot", 0);

        if (spotId != 0) {
            this.mSelectedSpot = SharedMemoryManager.getInstance(this).getSpot(spotId);
        }


        // Null when the extra is absent; it is passed as-is to every fragment that takes a date.
        mSelectedDateTime = (DateTime) getIntent().getSerializableExtra("selected_date");
        mIsSessionData = getIntent().getBooleanExtra("session_data", false);

        // Runs before selectFragment below creates fragments that receive the DateTime.
        JodaTimeAndroid.init(this);
        mSpinner = (RelativeLayout) findViewById(R.id.spinnerLayout);

        if(this.mToolbar != null) {
            this.setSupportActionBar(this.mToolbar);
        }
        // enable the ActionBar home button to act as up navigation
        final ActionBar ab = getSupportActionBar();

        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowHomeEnabled(true);

        // Runs on every onCreate, so a recreated activity calls it again.
        WkUtilities.showInterstitial(this);

        this.mJustCreated = true;

        this.mForceMap = getIntent().getBooleanExtra("force_map", false);

        // Session data wins even when force_map is also set. An app_mode of 0 goes to whichever
        // case equals 0, or to the default forecast branch if none does.
        if (mIsSessionData) {
            this.selectFragment(getIntent().getIntExtra("app_mode", 0));
        } else if (mForceMap) {
            this.selectFragment(MenuFragment.MAP);
        } else {
            this.selectFragment(AppPreferences.getInstance(this).getAppMode());
        }

        setWindowInsets();

    }

    private void setWindowInsets() {

        View rootView = findViewById(R.id.container);
        // Padding is split: the root takes the left, right and bottom insets and the toolbar takes
        // the top one, so the toolbar background fills the area behind the status bar. Returning
        // CONSUMED stops these insets from reaching child views, which would otherwise pad a
        // second time.
        ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, 0, systemBars.right, systemBars.bottom);
            View toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                toolbar.setPadding(systemBars.left, systemBars.top, systemBars.right, 0);
            }
            return WindowInsetsCompat.CONSUMED;
        });

        int statusBarColor = getColor(R.color.primary_color);
        getWindow().setStatusBarColor(statusBarColor);
        WindowInsetsControllerCompat wic = new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
        // Luminance runs from 0 to 1. A white bar (1.0) gets dark icons through
        // setAppearanceLightStatusBars(true), while black (0.0) keeps light icons.
        double luminance = Color.luminance(statusBarColor);
        wic.setAppearanceLightStatusBars(luminance >= 0.5);

    }

    @Override
    protected void onResume() {
        super.onResume();

        if (!mJustCreated) {
            WkUtilities.checkAccountStatus(this);
        }

        mJustCreated = false;
    }

    public void setSelectedSpot(Spot selectedSpot) {
        this.mSelectedSpot = selectedSpot;
    }


    /**
     * Reads Toolbar's private title and subtitle TextViews through reflection. Tapping either one
     * returns SHOW_FILTER and closes the screen. If the fields cannot be found or read, the method
     * silently does nothing.
     */
    public void setTitleClickable() {
        Field field = null;
        Field subtitle = null;
        try {
            field = Toolbar.class.getDeclaredField("mTitleTextView");
            subtitle = Toolbar.class.getDeclaredField("mSubtitleTextView");

            field.setAccessible(true);
            subtitle.setAccessible(true);

            TextView mTitle = (TextView) field.get(mToolbar);
            TextView mSubtitle = (TextView) subtitle.get(mToolbar);

            mTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setResult(SHOW_FILTER);
                    finish();
                }
            });
            mSubtitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setResult(SHOW_FILTER);
                    finish();
                }
            });
        } catch (NoSuchFieldException e) {
            // Ignore
        } catch (IllegalAccessException e) {
            // Ignore
        }
    }

    /**
     * Installs do-nothing listeners in place of the ones that finish the activity; a failure in
     * reflection is ignored, as in setTitleClickable.
     */
    public void setTitleNotClickable() {
        Field field = null;
        Field subtitle = null;
        try {
            field = Toolbar.class.getDeclaredField("mTitleTextView");
            subtitle = Toolbar.class.getDeclaredField("mSubtitleTextView");

            field.setAccessible(true);
            subtitle.setAccessible(true);

            TextView mTitle = (TextView) field.get(mToolbar);
            TextView mSubtitle = (TextView) subtitle.get(mToolbar);

            mTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Do nothing
                }
            });
            mSubtitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Do nothing
                }
            });
        } catch (NoSuchFieldException e) {
            // Ignore
        } catch (IllegalAccessException e) {
            // Ignore
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        mToolbar.setTitle(title);
    }

    /**
     * Chooses the screen for a mode constant. The forecast, radar and tide cases reset the result
     * to NONE, while the map case leaves the earlier result in place. The community case puts no
     * fragment in the container; it finishes with LOAD_SPOT_COMMUNITY instead. The default case
     * shows a forecast but saves no mode.
     */
    public void selectFragment(int position) {

        Fragment fragment = null;

        switch (position) {
            case MenuFragment.FORECAST:
                setResult(NONE);
                this.mForecastFragment = ForecastFragment.newInstance(this.mSelectedSpot, this.mSelectedDateTime, mIsSessionData);
                fragment = this.mForecastFragment;
                if (!mIsSessionData) {
                    AppPreferences.getInstance(this).setAppMode(MenuFragment.FORECAST);

                }
                break;
            case MenuFragment.RADAR:
                setResult(NONE);
                if (this.mRadarFragment == null) {
                    // Built from the spot's id, so mSelectedSpot must be set before radar is
                    // chosen.
                    this.mRadarFragment = RadarFragment.newInstance(this.mSelectedSpot.getSpotID(), this.mSelectedDateTime, mIsSessionData);
                }
                fragment = this.mRadarFragment;
                if (!mIsSessionData) {
                    AppPreferences.getInstance(this).setAppMode(MenuFragment.RADAR);

                }
                break;
            case MenuFragment.MAP:
                if (this.mMapFragment == null) {

                    Bundle args = new Bundle();
                    args.putSerializable("selected_date", this.mSelectedDateTime);
                    // Takes the spot id from the launch intent rather than mSelectedSpot;
                    // reload_map defaults to true.
                    args.putInt("spot", getIntent().getIntExtra("spot", 0));
                    args.putBoolean("reload_map", getIntent().getBooleanExtra("reload_map", true));

                    this.mMapFragment = MapFragment.newInstance(args);
                }
                fragment = this.mMapFragment;
                // A forced map visit is not saved, so the stored mode keeps the user's last
                // choice.
                if (!mIsSessionData && !getIntent().getBooleanExtra("force_map", false)) {
                    AppPreferences.getInstance(this).setAppMode(MenuFragment.MAP);

                }
                break;

            case MenuFragment.TIDE:
                setResult(NONE);

                if (!mIsSessionData) {
                    AppPreferences.getInstance(this).setAppMode(MenuFragment.TIDE);
                }

                if (mIsSessionData) {
                    // Session data gets a new DetailedTideFragment on every selection; this one is
                    // never cached.
                    fragment = DetailedTideFragment.newInstance(this.mSelectedSpot, 0, this.mSelectedDateTime, true);
                } else {
                    if (this.mTideFragment == null) {
                        this.mTideFragment = TideFragment.newInstance(this.mSelectedSpot);
                    }
                    fragment = this.mTideFragment;
                }

                break;

            case MenuFragment.COMMUNITY: {

                ArrayList<Spot> listSpot = new ArrayList<Spot>();
                listSpot.add(this.mSelectedSpot);
                // The single-spot list is shared through SharedMemoryManager, and the intent
                // carries only the title and feed type.
                SharedMemoryManager.getInstance(this).setSpotList(listSpot);

                Community.FeedType feedType = Community.FeedType.GROUP;
                Intent intent = new Intent(this, MainActivity.class);

                intent.putExtra("feed_title", this.mSelectedSpot.getSpotName());
                intent.putExtra("feed_type", feedType);
                // FLAG_ACTIVITY_NO_HISTORY keeps the launched MainActivity out of the back stack
                // once the user leaves it.
                intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);

                setResult(LOAD_SPOT_COMMUNITY, intent);
                finish();

                break;
            }
            default:
                fragment = ForecastFragment.newInstance(this.mSelectedSpot, this.mSelectedDateTime, mIsSessionData);

                break;
        }

        // update the main content by replacing fragments
        if (fragment != null) {
            // The transaction is not added to the back stack, so changing mode swaps content
            // without adding a back step. commitAllowingStateLoss allows a call after state is
            // saved, at the cost of the change possibly being lost when state is restored.
            getSupportFragmentManager().beginTransaction().replace(R.id.main_content, fragment).commitAllowingStateLoss();
        }

    }

    /**
     * Shows the selected spot's webcams over the current view; back returns to it.
     */
    public void showWebcams() {
        mWebcamsIndexFragment = WebcamsIndexFragment.newInstance(this.mSelectedSpot);
        setTitle(this.mSelectedSpot.getSpotName());
        // Unlike selectFragment, this replacement is added to the back stack, and the title shows
        // the spot name.
        getSupportFragmentManager().beginTransaction().replace(R.id.main_content, mWebcamsIndexFragment).addToBackStack(null).commitAllowingStateLoss();
    }

    public void addSubscription(Subscription subscription) {
        this.mCompositeSubscription.add(subscription);
    }

    /**
     * With animation, the subtitle view is first pushed down by its own height and then slides
     * back to translationY 0 over 300 ms. For example, a 40 px view starts 40 px low. The new text
     * is set as the slide begins. If reflection fails, the stack trace is printed and the text
     * stays the same.
     */
    public void setSubtitle(CharSequence name, boolean shouldAnimate) {

        if (shouldAnimate) {


            Field subtitleField = null;
            try {
                subtitleField = Toolbar.class.getDeclaredField("mSubtitleTextView");

                subtitleField.setAccessible(true);
                TextView subtitleTextView = ((TextView) subtitleField.get(mToolbar));
                subtitleTextView.setTranslationY(subtitleTextView.getHeight());
                ObjectAnimator anim = ObjectAnimator.ofFloat(subtitleTextView, "translationY", 0);
                anim.setDuration(300);
                anim.start();

                subtitleTextView.setText(name);


            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }

        } else {

            mToolbar.setSubtitle(name);
        }
    }

    public void hideSpinnerLayout() {
        if (!this.mSpinnerLayoutHidden) {
            if (this.mSpinner != null) {
                this.mSpinner.setVisibility(View.GONE);
                // The view is set to GONE before the fade helper is called; mSpinnerLayoutHidden
                // makes repeated calls do nothing.
                ViewUtils.fadeOutViewVisibilityGone(this.mSpinner);
            }
            this.mSpinnerLayoutHidden = true;
        }
    }

    public Fragment getCurrentMainFragment() {
        // Null when nothing is attached to main_content.
        Fragment fragment = this.getSupportFragmentManager().findFragmentById(R.id.main_content);

        return fragment;
    }

    public void showSpinnerLayout() {
        if (this.mSpinnerLayoutHidden) {
            if (this.mSpinner != null) {
                // Brought to the front so it draws above the fragment content in the same layout.
                this.mSpinner.bringToFront();
                this.mSpinner.setVisibility(View.VISIBLE);
            }
            this.mSpinnerLayoutHidden = false;
        }
    }

    /**
     * Called from onCreateOptionsMenu, so these flags are set again each time the menu is created.
     */
    public void restoreActionBar() {
        ActionBar actionBar = getSupportActionBar();

        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A CompositeSubscription that has been unsubscribed unsubscribes anything added to it
        // later, so addSubscription has no lasting effect after this point.
        mCompositeSubscription.unsubscribe();
    }

    @Override
    public void onStop() {
        super.onStop();

        Log.d("Error", "OnStop");
    }

    @Override
    public void onBackPressed() {
        // A MenuFragment in main_content handles back itself. Otherwise a back-stack entry is
        // popped if one exists, and only then does the default back close the activity.
        Fragment fragment =  this.getSupportFragmentManager().findFragmentById(R.id.main_content);

        if (fragment instanceof MenuFragment) {
            ((MenuFragment) fragment).onBackPressed();
        } else if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStackImmediate();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home acts as back. Without a return here, the checks continue to the action_menu test
        // and the call to super.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        if (item.getItemId() == R.id.action_menu) {
            Fragment fragment =  this.getSupportFragmentManager().findFragmentById(R.id.main_content);

            // If a menu fragment already fills the content, the menu button closes it through its
            // own back handling, so the same button opens and closes the menu.
            if (fragment instanceof MenuFragment) {
                ((MenuFragment) fragment).onBackPressed();
            } else {

                // The bundle carries this screen's launch extras. The spot id comes from
                // mSelectedSpot when it is set, which setSelectedSpot may have changed since launch.
                Bundle bundle = new Bundle();
                bundle.putInt("app_mode", getIntent().getIntExtra("app_mode", 0));
                bundle.putBoolean("force_map", getIntent().getBooleanExtra("force_map", false));
                bundle.putBoolean("reload_map", getIntent().getBooleanExtra("reload_map", true));

                bundle.putSerializable("selected_date", this.mSelectedDateTime);

                bundle.putInt("spot", this.mSelectedSpot != null ? this.mSelectedSpot.getSpotID() : getIntent().getIntExtra("spot", 0));
                // When mMenuFragment is null, a new menu is shown with the bundle: MenuFragment
                // normally, CommunityMenuFragment for session data. Otherwise the stored menu only
                // receives the new arguments.
                if (this.mMenuFragment == null) {
                    if (!mIsSessionData) {
                        // Slide out menu
                        MenuFragment.newInstance(bundle).show(this);
                    } else {
                        CommunityMenuFragment.newInstance(bundle).show(this);
                    }
                } else {
                    this.mMenuFragment.setArguments(bundle);
                }

            }
        }

        // Returns super's result even when the item was handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is inflated before the action bar flags are set again; returning true lets the
        // menu appear.
        getMenuInflater().inflate(R.menu.detailed, menu);
        restoreActionBar();

        return true;
    }

}
