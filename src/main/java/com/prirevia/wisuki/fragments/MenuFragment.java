/*
 * Shows a slide-up menu for one spot over a tinted background, with the spot name, fan count,
 * favourite star and one tab per app mode. onCreateView reads the "spot" ID and "selected_date"
 * from the arguments, looks the spot up in SharedMemoryManager, bolds the tab for the stored mode
 * and posts animateIn. Each click handler queues one exit action and calls animateOut. The queued
 * action is an intent, a fragment or a mode switch for the host activity. Its end listener runs
 * the queued action and pops the menu off the back stack that show pushed it onto.
 */
package com.prirevia.wisuki.fragments;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.prirevia.wisuki.R;
import com.prirevia.wisuki.activities.Detailed;
import com.prirevia.wisuki.activities.MainActivity;
import com.prirevia.wisuki.activities.WebView;
import com.prirevia.wisuki.apis.ForecastApi;
import com.prirevia.wisuki.community.fragments.Community;
import com.prirevia.wisuki.community.fragments.CommunityMenuFragment;
import com.prirevia.wisuki.community.fragments.FeedForSpotGroup;
import com.prirevia.wisuki.helpers.AppPreferences;
import com.prirevia.wisuki.helpers.IntentKeys;
import com.prirevia.wisuki.helpers.Session;
import com.prirevia.wisuki.helpers.SharedMemoryManager;
import com.prirevia.wisuki.interfaces.OnNewApiRequest;
import com.prirevia.wisuki.objects.Spot;
import com.prirevia.wisuki.objects.User;
import com.prirevia.wisuki.parsers.SuccessParser;
import com.prirevia.wisuki.singletons.WkUtilities;
import com.prirevia.wisuki.ui.FavoriteStarView;

import java.util.ArrayList;

import org.joda.time.DateTime;

/**
 * The five int constants are the app-mode codes stored through AppPreferences, sent as the
 * "app_mode" extra and passed to Detailed.selectFragment.
 */
public class MenuFragment extends Fragment {
    public static final String TAG = "MenuFragment";
    public static final int FORECAST = 1;
    public static final int RADAR = 2;
    public static final int MAP = 3;
    public static final int TIDE = 4;
    public static final int COMMUNITY = 5;
    @BindView(R.id.spotMenu) ConstraintLayout mSpotMenuLinearLayout;
    @BindView(R.id.background) View mBackgroundView;
    @BindView(R.id.fansStarTV) FavoriteStarView mFansStarIconTextView;
    @BindView(R.id.spotNameTV) TextView mSpotNameTextView;
    @BindView(R.id.fansTV) public TextView mFansTextView;
    @BindView(R.id.radarTV) TextView mRadarTextView;
    @BindView(R.id.tideTV) TextView mTideTextView;
    @BindView(R.id.forecastTV) TextView mForecastTextView;
    @BindView(R.id.communityTV) public TextView mCommunityTextView;
    @BindView(R.id.mapTV) public TextView mMapTextView;

    @BindView(R.id.communitySeparatorV)
    public View mCommunitySeparatorView;
    @BindView(R.id.mapSeparatorV)
    public View mMapSeparatorView;

    /**
     * Cached across onCreateView calls, so inflation, binding and colour lookup happen once per
     * fragment instance and later calls reuse the same views.
     */
    protected View mRootView;
    private User mUser;
    private Spot mSpot;
    /**
     * These fields queue what happens once the exit slide ends: an activity to start, a mode
     * switch in the host, or a fragment to load, the last two held in the fields just below.
     */
    private Intent mPendingIntent;
    private boolean mDelegateDetailedActivity = false;
    private boolean mDelegateToCommunityFragment = false;
    protected DateTime mSelectedDateTime;
    private Fragment mPendingFragment;
    /**
     * Resolved once in onCreateView and reused by update for the star text colour and for the grey
     * tide label.
     */
    private int mFavoriteColor, mNoFavoriteColor;
    /**
     * Working fan count: update sets it from the spot and starClick changes it ahead of the server
     * reply.
     */
    private int mFans;
    /**
     * Set by the first animateOut so extra taps or back presses during the exit do not restart it
     * and run the queued actions twice.
     */
    private boolean mAnimatingOut = false;

    /**
     * The arguments must hold an int "spot" and may hold a serializable DateTime "selected_date";
     * onCreateView reads both.
     */
    public static MenuFragment newInstance(@Nullable Bundle arguments) {
        MenuFragment f = new MenuFragment();
        f.setArguments(arguments);
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_menu, null, false);
            ButterKnife.bind(this, mRootView);
            mUser = Session.getInstance(getActivity()).getUser();
            mFavoriteColor = ContextCompat.getColor(getActivity(), R.color.favs_color);
            mNoFavoriteColor = ContextCompat.getColor(getActivity(), R.color.google_text_disabled);
        }
        // Clears the queued exit actions and the exit guard, so a reused root view starts with
        // nothing pending each time the menu is shown.
        mPendingFragment = null;
        mDelegateDetailedActivity = false;
        mPendingIntent = null;
        mAnimatingOut = false;
        int spotId = getArguments().getInt("spot");
        // mSpot is used straight after this lookup, so a spot with this ID must already be held in
        // SharedMemoryManager.
        mSpot = SharedMemoryManager.getInstance(getActivity()).getSpot(spotId);
        if (mSpot.isPrivate()) prepareMenuForPrivateSpot();
        mSelectedDateTime = (DateTime) getArguments().getSerializable("selected_date");
        setBoldBasedOnAppMode(AppPreferences.getInstance(getActivity()).getAppMode());
        // Kept hidden until the posted runnable runs after layout, when getHeight is known and
        // animateIn can move the menu off-screen before showing it.
        mRootView.setVisibility(View.INVISIBLE);
        mRootView.post(new Runnable() {
            @Override
            public void run() {
                animateIn();
            }
        });
        update(mSpot, null);

        return mRootView;
    }

    /**
     * Private spots lose fans, star, community and map with their separators; GONE also frees
     * their layout space.
     */
    private void prepareMenuForPrivateSpot() {
        mFansTextView.setVisibility(View.GONE);
        mCommunitySeparatorView.setVisibility(View.GONE);
        mCommunityTextView.setVisibility(View.GONE);
        mFansStarIconTextView.setVisibility(View.GONE);
        mMapSeparatorView.setVisibility(View.GONE);
        mMapTextView.setVisibility(View.GONE);
    }

    private void setBoldBasedOnAppMode(int appMode) {
        // in order to remove already set bold tab
        mForecastTextView.setTypeface(Typeface.DEFAULT);
        mRadarTextView.setTypeface(Typeface.DEFAULT);
        mTideTextView.setTypeface(Typeface.DEFAULT);
        mCommunityTextView.setTypeface(Typeface.DEFAULT);
        mMapTextView.setTypeface(Typeface.DEFAULT);
        // Instances of the CommunityMenuFragment subclass return here with every tab in the
        // regular typeface.
        if (!(this instanceof CommunityMenuFragment)) {
            // This default makes any mode outside 1 to 5 bold the Forecast tab.
            TextView textView = mForecastTextView;
            switch (appMode) {
                case FORECAST:
                    textView = mForecastTextView;
                    break;
                case RADAR:
                    textView = mRadarTextView;
                    break;
                case MAP:
                    textView = mMapTextView;
                    break;
                case TIDE:
                    textView = mTideTextView;
                    break;
                case COMMUNITY:
                    textView = mCommunityTextView;
                    break;
            }
            textView.setTypeface(Typeface.DEFAULT_BOLD);
        }
    }

    /**
     * Path used when hosted by MainActivity: stores the mode and builds a Detailed intent carrying
     * spot ID, date and mode, which is started once the exit slide ends.
     */
    private void prepareIntent(int newAppMode) {
        AppPreferences.getInstance(getActivity()).setAppMode(newAppMode);
        mPendingIntent = new Intent(getActivity(), Detailed.class);
        mPendingIntent.putExtra("spot", mSpot.getSpotID());
        mPendingIntent.putExtra("selected_date", mSelectedDateTime);
        mPendingIntent.putExtra("app_mode", newAppMode);
        animateOut();
    }


    /**
     * Path used inside any other host: only the mode is stored, and the end listener casts the
     * host to Detailed and asks it to switch to that mode.
     */
    private void delegateToActivity(int newAppMode) {
        mDelegateDetailedActivity = true;
        AppPreferences.getInstance(getActivity()).setAppMode(newAppMode);
        animateOut();
    }

    @OnClick(R.id.reportTV)
    public void reportClick() {
        // Opens the WebView activity in its contact mode, passing the spot ID under "spot_object".
        mPendingIntent = new Intent(getActivity(), WebView.class);
        mPendingIntent.putExtra(IntentKeys.webviewType, WebView.webviewType.CONTACT);
        mPendingIntent.putExtra("spot_object", mSpot.getSpotID());
        animateOut();
    }

    @OnClick(R.id.forecastTV)
    public void forecastClick() {
        if (getActivity() instanceof MainActivity) {
            prepareIntent(FORECAST);
        } else {
            delegateToActivity(FORECAST);
        }
    }

    @OnClick(R.id.radarTV)
    public void radarClick() {
        if (getActivity() instanceof MainActivity) {
            prepareIntent(RADAR);
        } else {
            delegateToActivity(RADAR);
        }
    }

    @OnClick(R.id.mapTV)
    public void mapClick() {
        if (getActivity() instanceof MainActivity) {
            prepareIntent(MAP);
        } else {
            delegateToActivity(MAP);
        }
    }

    @OnClick(R.id.tideTV)
    public void tideClick() {
        // On spots without tide data the tap does nothing; update greys out this label.
        if (mSpot.isTideEnabled()) {
            if (getActivity() instanceof MainActivity) {
                prepareIntent(TIDE);
            } else {
                delegateToActivity(TIDE);
            }
        }
    }

    @OnClick(R.id.communityTV)
    public void communityClick() {
        if (getActivity() instanceof MainActivity) {
            // A one-spot list is stored in SharedMemoryManager before FeedForSpotGroup is created,
            // and that fragment is loaded after the exit slide.
            ArrayList<Spot> spotsList = new ArrayList<>();
            spotsList.add(mSpot);
            SharedMemoryManager.getInstance(getActivity()).setSpotList(spotsList);
            mPendingFragment = FeedForSpotGroup.newInstance(mSpot.getSpotName());
            animateOut();
        } else {
            delegateToActivity(COMMUNITY);
        }
    }

    @OnClick(R.id.fansStarTV)
    public void starClick() {
        ArrayList<String> favorites = AppPreferences.getInstance(getActivity()).getFavorites();

        SuccessParser successParser = new SuccessParser(getActivity());
        // Favourites are stored as spot IDs in string form, so the ID is converted before the
        // lookup. The label and star change before the request and are reverted in onFailure.
        // The shown count is kept in mFans, so with 10 fans, adding shows "11 fans".
        if (favorites.contains(Integer.toString(mSpot.getSpotID()))) {
            // Removal path: with 10 fans the label shows "9 fans" at once, and onFailure restores
            // both count and star.
            mFans--;
            mFansTextView.setText(mFans + " fans");
            mFansStarIconTextView.setSelected(false);
            ForecastApi.removeFromFavorites(getActivity(), mUser, mSpot, successParser, new OnNewApiRequest() {
                @Override
                public void onFailure() {
                    mFans++;
                    mFansTextView.setText(mFans + " fans");
                    mFansStarIconTextView.setSelected(true);
                }

                @Override
                public void onSuccess() {
                }
            });
        } else {
            mFans++;
            mFansTextView.setText(mFans + " fans");
            mFansStarIconTextView.setSelected(true);
            // Add path: the server call reverses the local +1 and re-deselects the star only if it
            // reports failure.
            ForecastApi.addToFavorites(getActivity(), mUser, mSpot, successParser, new OnNewApiRequest() {
                @Override
                public void onFailure() {
                    mFans--;
                    mFansTextView.setText(mFans + " fans");
                    mFansStarIconTextView.setSelected(false);
                }

                @Override
                public void onSuccess() {
                }
            });
        }
    }

    /**
     * The back-stack entry is what animateOut's popBackStackImmediate removes;
     * commitAllowingStateLoss lets this commit run even after the activity has saved its state.
     */
    public void show(AppCompatActivity activity) {
        activity.getSupportFragmentManager().beginTransaction().add(R.id.main_content, this, TAG).addToBackStack(null).commitAllowingStateLoss();
    }

    /**
     * Resets mFans to the spot's own count, so any earlier local star change shown on screen is
     * replaced.
     */
    public void update(Spot newSpot, DateTime dateTime) {
        mSpot = newSpot;
        mFans = mSpot.getFans();
        mSpotNameTextView.setText(mSpot.getSpotName());

        // Exactly one fan gives "1 fan"; 0 or 2 give "0 fans" and "2 fans".
        if (mSpot.getFans() == 1) {
            mFansTextView.setText(mSpot.getFans() + " fan");
        } else {
            mFansTextView.setText(mSpot.getFans() + " fans");
        }

        if (mSpot.isTideEnabled() == false) {
            // Tide is greyed with the same colour as a non-favourite star.
            mTideTextView.setTextColor(mNoFavoriteColor);
        } else {
            mTideTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.primary_color));
        }

        ArrayList<String> favorites = AppPreferences.getInstance(getActivity()).getFavorites();
        // The star's text colour follows whether the spot ID, as a string, is in the stored
        // favourites.
        if (favorites.contains(Integer.toString(mSpot.getSpotID()))) {
            mFansStarIconTextView.setTextColor(mFavoriteColor);
        } else {
            mFansStarIconTextView.setTextColor(mNoFavoriteColor);
        }
    }

    private void animateIn() {
        // ArgbEvaluator makes the background animator blend colour ints channel by channel instead
        // of as plain numbers.
        ObjectAnimator animator = (ObjectAnimator) AnimatorInflater.loadAnimator(getActivity(), R.animator.menu_background_animator_in);
        animator.setTarget(mBackgroundView);
        animator.setEvaluator(new ArgbEvaluator());
        animator.start();

        // Starts the menu its own height plus 100 dp below its resting place, so for a 400 px menu
        // and 100 dp of 300 px it slides up 700 px over 300 ms.
        mSpotMenuLinearLayout.setTranslationY(mSpotMenuLinearLayout.getHeight() + WkUtilities.getPixelsFromDp(getActivity(), 100.0F));
        mRootView.setVisibility(View.VISIBLE);
        ObjectAnimator slideAnimator = ObjectAnimator.ofFloat(mSpotMenuLinearLayout, "translationY", 0);
        slideAnimator.setDuration(300);
        slideAnimator.start();
    }


    /**
     * The host is expected to forward back presses here, so back plays the exit slide before the
     * pop.
     */
    public void onBackPressed() {
        animateOut();
    }

    /**
     * Also the background's click handler, so tapping outside the menu closes it with nothing
     * queued.
     */
    @OnClick(R.id.background)
    public void animateOut() {
        if (mAnimatingOut) return;
        mAnimatingOut = true;
        ObjectAnimator animator = (ObjectAnimator) AnimatorInflater.loadAnimator(getActivity(), R.animator.menu_background_animator_out);
        animator.setTarget(mBackgroundView);
        animator.setEvaluator(new ArgbEvaluator());
        animator.start();

        mSpotMenuLinearLayout.setVisibility(View.VISIBLE);
        // Slides down by exactly the menu's height in 200 ms, a shorter trip than animateIn's
        // entry offset.
        ObjectAnimator slideAnimator = ObjectAnimator.ofFloat(mSpotMenuLinearLayout, "translationY", mSpotMenuLinearLayout.getHeight());
        slideAnimator.setDuration(200);
        slideAnimator.start();
        // Added after start(), yet the end callback still comes once the 200 ms slide finishes.
        slideAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The fragment may have been detached during the slide; the queued actions need an
                // attached activity.
                if (getActivity() == null) return;
                if (!isAdded()) return;

                // Order: start the queued activity, load the queued fragment, switch the host's
                // mode, then pop this menu off the back stack.
                if (mPendingIntent != null) startActivity(mPendingIntent);
                if (mPendingFragment != null && getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).loadFragment(mPendingFragment);
                }
                // This cast needs the host to be Detailed whenever delegateToActivity set this
                // flag.
                if (mDelegateDetailedActivity) {
                    ((Detailed) getActivity()).selectFragment(AppPreferences.getInstance(getActivity()).getAppMode());
                }
                // Community branch: looks up the fragment tagged "community", pops the menu, then
                // gives that fragment the spot name as feed title and switches it to the group
                // feed.
                if (mDelegateToCommunityFragment) {
                    Community communityFragment = (Community) getActivity().getSupportFragmentManager().findFragmentByTag("community");
                    getActivity().getSupportFragmentManager().popBackStackImmediate();
                    communityFragment.getArguments().putString("feed_title", mSpot.getSpotName());
                    communityFragment.selectFragmentBasedOnFeedType(Community.FeedType.GROUP);
                } else {
                    // Any exception thrown by the pop is caught and ignored here.
                    try {
                        getActivity().getSupportFragmentManager().popBackStackImmediate();
                    } catch (Exception ex) {
                    }
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }
}
