/*
 * Hosts the community section as a container fragment whose child FragmentManager stacks feed,
 * post and profile fragments in R.id.main_content_community. The FeedType in the "feed_type"
 * argument picks the first child in onCreateView. Later children come through addFragment, which
 * pushes a back-stack entry whenever a child is already shown and hands every CommunityFragment
 * child a reference back to this host. One cached back-stack listener keeps the action bar's up
 * arrow in step with the stack depth and tells the new top child it is showing again. The filter
 * menu item is coloured from the community filter preference, and the filter activity's result
 * swaps the feed on screen.
 */
package com.prirevia.wisuki.community.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.prirevia.wisuki.R;
import com.prirevia.wisuki.activities.MainActivity;
import com.prirevia.wisuki.community.activities.CommunityFilter;
import com.prirevia.wisuki.community.activities.GalleryActivity;
import com.prirevia.wisuki.community.models.SocialUser;
import com.prirevia.wisuki.community.util.Utils;
import com.prirevia.wisuki.helpers.AppPreferences;
import com.prirevia.wisuki.helpers.Broadcaster;
import com.prirevia.wisuki.helpers.Session;
import com.prirevia.wisuki.objects.User;
import com.prirevia.wisuki.util.NetworkManager;

public class Community extends Fragment implements MainActivity.BottomTabFragment {

    /**
     * Request code for CommunityFilter, matched in onActivityResult to swap the shown feed.
     */
    public static final int FILTER_COMMUNITY_RESULTS = 10;

    /**
     * Stored as a serializable under "feed_type" and turned into a child fragment by
     * getFragmentBasedOnFeedType; EMPTY turns into no fragment at all.
     */
    public enum FeedType {
        GENERAL,
        NEARBY,
        FAVORITES,
        GROUP,
        SPOT,
        USER_FEED,
        SOCIAL_ACTIVITY,
        POST,
        EMPTY,
        GALLERY
    }

    /**
     * Cached so the GENERAL case and selectGeneralFeedTab reuse one GeneralFeed instance.
     */
    private GeneralFeed mGeneralFeed;
    private BroadcastReceiver mSessionChangesReceiver;

    /**
     * Refreshed from Session each time the session-change broadcast arrives.
     */
    private User mUser;

    private CharSequence currentTitle;
    private CharSequence currentSubtitle;

    /**
     * White-tinted back arrow built in onCreateView; the back-stack listener sets it as the up
     * indicator once the stack has entries.
     */
    private Drawable mArrow;
    /**
     * Holds a fragment requested before this host was added; onCreateView adds it 50 ms after the
     * view is built, and only the latest request is kept.
     */
    private Fragment mPendingFragment;
    /**
     * Created once by getListener, so the same object can be removed and re-added without stacking
     * duplicates.
     */
    private FragmentManager.OnBackStackChangedListener mBackStackListener;

    /**
     * The bundle must carry "feed_type", which onCreateView reads, plus any extra its type reads,
     * such as "feed_title" for GROUP or "post_id" for POST.
     */
    public static Community newInstance(final Bundle bundle) {
        Community communityFragment = new Community();
        communityFragment.setArguments(bundle);
        return communityFragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // getListener returns one cached instance, so it is removed first to keep a single
        // registration next to the one added in onCreateView.
        if (!isHidden()) {
            getChildFragmentManager().removeOnBackStackChangedListener(getListener());
            getChildFragmentManager().addOnBackStackChangedListener(getListener());
        }
    }

    @Override
    public void onHiddenChanged(final boolean hidden) {
        super.onHiddenChanged(hidden);
        // getFragments can hold null slots, hence the check before passing the hint down.
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            if (fragment != null) {
                fragment.setUserVisibleHint(!hidden);
            }
        }


        // Rebuilding the menu makes onPrepareOptionsMenu recolour the filter icon for the current
        // preference.
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Maps a FeedType to a new or cached child, with side effects in some cases: NEARBY and
     * FAVORITES write the filter preference, so the filter icon turns coloured, and GALLERY starts
     * GalleryActivity with request code 11 while returning a plain GeneralFeed. EMPTY returns
     * null, which addFragment skips.
     */
    public Fragment getFragmentBasedOnFeedType(FeedType type) {
        Fragment fragment = null;

        switch (type) {
            case GENERAL:
                fragment = mGeneralFeed;
                if (fragment == null) {
                    fragment = new GeneralFeed();
                    mGeneralFeed = (GeneralFeed) fragment;
                }
                break;
            case NEARBY:
                AppPreferences.getInstance(getContext()).setCommunityFilterFeed("nearby");
                fragment = new FeedForNearbySpots();
                break;
            case FAVORITES:
                AppPreferences.getInstance(getContext()).setCommunityFilterFeed("favorites");
                fragment = new FeedForFavoriteSpots();
                break;
            case GROUP:
                // Reads the group title that buildSpotGroupFeedCommunity stored.
                fragment = FeedForSpotGroup.newInstance(getArguments().getString("feed_title"));
                break;
            case SPOT:
                fragment = new FeedForNearbySpots();
                break;
            case SOCIAL_ACTIVITY:
                fragment = new SocialActivityFragment();
                break;
            case POST:
                // getInt returns 0 when "post_id" is absent; the factory stores it as a boxed
                // Integer, which getInt reads.
                fragment = PostFragment.newInstance(getArguments().getInt("post_id"), this);
                break;
            case EMPTY: {
                fragment = null;
                break;
            }
            case GALLERY: {
                fragment = new GeneralFeed();
                Intent galleryIntent = new Intent(getActivity(), GalleryActivity.class);
                startActivityForResult(galleryIntent, 11);
                break;
            }
            case USER_FEED: {
                Bundle bundle = new Bundle();
                SocialUser socialUser = (SocialUser) getArguments().getSerializable("user_feed");
                // Another user's profile gives a UserFeed; the signed-in user's own SocialUser, or
                // none at all, falls to the branch below, so passing one's own user yields
                // AccountTab.
                if (socialUser != null && !socialUser.equals(Session.getInstance(getActivity()).getSocialUser())) {
                    bundle.putSerializable("user_feed", getArguments().getSerializable("user_feed"));
                    fragment = UserFeed.newInstance(bundle);
                } else {
                    if (Session.getInstance(getContext()).getSocialUser() != null) {
                        bundle.putSerializable("user_feed", Session.getInstance(getActivity()).getSocialUser());
                        fragment = AccountTab.newInstance(bundle);
                    } else {
                        // With no signed-in social user there is no account to show, so the
                        // general feed is used instead.
                        fragment = new GeneralFeed();
                    }
                }
                break;
            }
            default:
                fragment = new GeneralFeed();
                break;
        }

        return fragment;
    }

    public void selectFragmentBasedOnFeedType(final FeedType type) {
        // A missing "feed_type" argument arrives here as null and adds nothing.
        if (type != null) {
            addFragment(getFragmentBasedOnFeedType(type));
        }
    }

    public Fragment getCurrentFragment() {
        // findFragmentById returns the child most recently added to the container, so this is the
        // top of the stack.
        return getChildFragmentManager().findFragmentById(R.id.main_content_community);
    }

    /**
     * The first child goes in without a back-stack entry, so back never pops the root feed; later
     * children are added on top rather than replacing, so popping their entry shows the one below
     * again. A null fragment commits nothing.
     */
    public void addFragment(Fragment fragment) {
        if (isAdded()) {
            Fragment oldFragment = getChildFragmentManager().findFragmentById(R.id.main_content_community);

            setUpFragment(fragment);
            if (fragment != null) {
                if (oldFragment != null) {
                    getChildFragmentManager().beginTransaction().add(R.id.main_content_community, fragment).addToBackStack(null).commitAllowingStateLoss();
                } else {
                    getChildFragmentManager().beginTransaction().add(R.id.main_content_community, fragment).commitAllowingStateLoss();
                }
            }
        } else {
            // Kept until onCreateView, which posts it back through this method.
            mPendingFragment = fragment;
        }
    }

    private void setUpFragment(Fragment fragment) {
        // Children need this host reference for their own addFragment and for the session
        // receiver, which calls getCommunity().
        if (fragment instanceof CommunityFragment) {
            ((CommunityFragment) fragment).setCommunity(this);
        }
    }

    /**
     * When the bottom tab becomes visible, the whole child stack is popped so the tab returns to
     * its root feed, whose title and subtitle are then copied to the action bar.
     */
    @Override
    public void onFragmentVisible(final boolean on) {
        if (getActivity() != null && getActivity() instanceof MainActivity) {
            if (on) {
                // The count is read once and each pop removes one entry, so three entries give
                // three pops.
                int backStackEntryCount = getChildFragmentManager().getBackStackEntryCount();
                for (int i = 0; i < backStackEntryCount; i++) {
                    // Each pop is guarded separately, so an IllegalStateException from one pop
                    // does not stop the loop.
                    try {
                        getChildFragmentManager().popBackStackImmediate();
                    } catch (IllegalStateException ex) {

                    }
                }
                Fragment fragment = getChildFragmentManager().findFragmentById(R.id.main_content_community);
                if (fragment instanceof CommunityFragment) {
                    getActivity().setTitle(((CommunityFragment) fragment).getTitle());
                    ((MainActivity) getActivity()).setSubtitle(((CommunityFragment) fragment).getSubtitle(), false);
                }
                ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                // The up arrow is off because the stack is now at its root.
                getActivity().invalidateOptionsMenu();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Asks the activity to inflate its menu only when the filter item is missing, so the item
        // is not added twice.
        if (menu.findItem(R.id.action_filter) == null) {
            getActivity().onCreateOptionsMenu(menu);
        }
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem menuItem = menu.findItem(R.id.action_filter);

        if (menuItem != null) {
            PorterDuff.Mode colorMode = PorterDuff.Mode.SRC_ATOP;
            String feedSelection = AppPreferences.getInstance(getActivity()).getCommunityFilterFeed();

            Drawable filterDrawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_filter_list_white_24dp);
            // Any selection but "general", such as "nearby" or "favorites", tints the icon with
            // favs_color to show a filter is active; "general" keeps it white.
            if (!feedSelection.equals("general")) {
                filterDrawable.setColorFilter(ContextCompat.getColor(getContext(), R.color.favs_color), colorMode);
            } else {
                filterDrawable.setColorFilter(ContextCompat.getColor(getContext(), R.color.google_white), colorMode);
            }

            menuItem.setIcon(filterDrawable);
        }
    }

    /**
     * On each back-stack change the new top child gets onResumeFromBackStack, which runs any
     * session action it deferred, and the up arrow follows the depth: pushing a post over the feed
     * makes the count 1 and shows mArrow, and popping it makes the count 0 and hides the arrow.
     */
    private FragmentManager.OnBackStackChangedListener getListener() {
        if (mBackStackListener != null) {
            return mBackStackListener;
        }
        FragmentManager.OnBackStackChangedListener result = new FragmentManager.OnBackStackChangedListener() {
            public void onBackStackChanged() {
                if (getActivity() != null) {
                    FragmentManager manager = getChildFragmentManager();

                    if (manager != null) {
                        int backStackEntryCount = manager.getBackStackEntryCount();
                        if (backStackEntryCount >= 0) {
                            Fragment fragment = getChildFragmentManager().findFragmentById(R.id.main_content_community);
                            if (fragment instanceof CommunityFragment) {
                                ((CommunityFragment) fragment).onResumeFromBackStack();
                            }
                            if (backStackEntryCount == 0) {
                                ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                            }
                        }
                        if (backStackEntryCount >= 1) {
                            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                            ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(mArrow);
                        }
                    }
                }
            }
        };

        mBackStackListener = result;
        return result;
    }

    /**
     * Gives a visible nested Community in the given manager the first chance to consume back;
     * returns true only when one did.
     */
    public static boolean handleBackPressed(FragmentManager fm) {
        if (fm.getFragments() != null) {
            for (Fragment f : fm.getFragments()) {
                if (f != null && f.isVisible()) {
                    if (f instanceof Community) {
                        if (((Community) f).onBackPressed()) return true;
                    }
                }
            }
        }
        return false;
    }


    public void notifyCurrentResumedFragment(final Fragment fragment) {
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
    }

    /**
     * Pops every entry synchronously, resets the title, then removes the given fragment with a
     * regular commit.
     */
    private void clearFragmentsStack(Fragment pendingFragment) {
        FragmentManager manager = getChildFragmentManager();

        int backStackEntryCount = manager.getBackStackEntryCount();
        for (int i = 0; i < backStackEntryCount; i++) {
            manager.popBackStackImmediate();
        }

        getActivity().setTitle(getString(R.string.Community));

        if (pendingFragment != null) {
            manager.beginTransaction().remove(pendingFragment).commit();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every new host starts unfiltered; NEARBY and FAVORITES write their own value later, when
        // onCreateView selects the first child.
        AppPreferences.getInstance(getActivity()).setCommunityFilterFeed("general");
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_community, null, false);

        getActivity().setTitle(getString(R.string.Community));
        ((MainActivity) getActivity()).setSubtitle(null, false);

        // Registered below and unregistered in onDestroyView, one pair per view.
        mSessionChangesReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mUser = Session.getInstance(getActivity()).getUser();
            }
        };

        mArrow = ContextCompat.getDrawable(getContext(), R.drawable.ic_arrow_back_24dp);
        int color = ContextCompat.getColor(getContext(), R.color.google_white);
        Utils.setTint(mArrow, color);

        Broadcaster.registerForSessionChanges(getActivity(), mSessionChangesReceiver);

        mUser = Session.getInstance(getActivity()).getUser();

        // An absent "feed_type" gives null, leaving the container empty.
        FeedType feedToShow = (FeedType) getArguments().getSerializable("feed_type");
        selectFragmentBasedOnFeedType(feedToShow);

        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setAppMode(NetworkManager.getInstance(getContext()).getCurrentNetworkStatus(), false);
        }

        // Removing first keeps the single cached listener from being registered twice across view
        // recreations.
        getChildFragmentManager().removeOnBackStackChangedListener(getListener());
        getChildFragmentManager().addOnBackStackChangedListener(getListener());

        setHasOptionsMenu(true);

        // mPendingFragment is cleared before addFragment runs, so if the host is still not added
        // the fragment is stored again rather than lost. Posting to the Handler lets the first
        // child's already queued transaction run first, so the pending fragment normally lands on
        // top of it with a back-stack entry.
        if (mPendingFragment != null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Fragment pendingFragment = mPendingFragment;
                    mPendingFragment = null;
                    addFragment(pendingFragment);
                }
            }, 50);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreateView.
        Broadcaster.unregisterReceiver(getActivity(), mSessionChangesReceiver);
    }

    /**
     * Does nothing when a GeneralFeed is already on top; otherwise clears the stack and shows the
     * cached instance under the "general_feed" tag.
     */
    public void selectGeneralFeedTab() {
        FragmentManager manager = getChildFragmentManager();
        Fragment fragment = manager.findFragmentById(R.id.main_content_community);

        if (!(fragment instanceof GeneralFeed)) {
            clearFragmentsStack(fragment);

            if (mGeneralFeed == null) {
                mGeneralFeed = new GeneralFeed();
            }

            setUpFragment(mGeneralFeed);

            // Skips the replace when a fragment with this tag already exists, so the general feed
            // is not added twice.
            fragment = manager.findFragmentByTag("general_feed");
            if (fragment == null) {
                manager.beginTransaction().replace(R.id.main_content_community, mGeneralFeed, "general_feed").commitAllowingStateLoss();
            }
        }
    }


    protected boolean onBackPressed() {
        FragmentManager fragmentManager = getChildFragmentManager();
        // Nested hosts in the child stack handle back before this one.
        if (handleBackPressed(fragmentManager)) {
            return true;
        }
        // Pops one entry only while this host is marked visible to the user, and returns false
        // when the stack is empty so the caller handles back itself.
        if (getUserVisibleHint()) {
            int backStackEntryCount = fragmentManager.getBackStackEntryCount();
            if (backStackEntryCount > 0) {
                // The listener never sets the title, so it is reset here when the last pushed
                // child is about to go, for example with one entry left.
                if (fragmentManager.getBackStackEntryCount() == 1) {
                    getActivity().setTitle(getString(R.string.Community));
                }
                // popBackStack is asynchronous; the listener updates the arrow once the pop has
                // run.
                fragmentManager.popBackStack();
                return true;
            }
        }

        return false;
    }


    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow behaves like back; with nothing to pop it returns false.
            case android.R.id.home: {
                if (getActivity() != null) {
                    return onBackPressed();
                }
                break;
            }

            case R.id.action_filter:
            // Both filter items open the same filter screen for a result.
            case R.id.action_community_filter:

                Intent filterIntent = new Intent(getActivity(), CommunityFilter.class);
                startActivityForResult(filterIntent, FILTER_COMMUNITY_RESULTS);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // On RESULT_OK the chosen feed replaces the feed shown, without a back-stack entry. Any selection
        // other than "favorites" or "nearby" gives GeneralFeed.
        if (requestCode == FILTER_COMMUNITY_RESULTS) {
            if (resultCode == Activity.RESULT_OK) {
                String feedSelection = AppPreferences.getInstance(getActivity()).getCommunityFilterFeed();
                PostFeed feedToShow = new GeneralFeed();

                // The two checks compare against different values, so at most one replaces the
                // default GeneralFeed.
                if (feedSelection.equals("favorites")) {
                    feedToShow = new FeedForFavoriteSpots();
                }
                if (feedSelection.equals("nearby")) {
                    feedToShow = new FeedForNearbySpots();
                }

                setUpFragment(feedToShow);

                getChildFragmentManager().beginTransaction().replace(R.id.main_content_community, feedToShow).commitAllowingStateLoss();

            } else {
                Log.d("POSTFEED", "Han cancelado!");
            }
        } else if (requestCode == 11) {
            if (resultCode == Activity.RESULT_OK) {
                PostFragment postFragment = PostFragment.newInstance(this);
                getChildFragmentManager().beginTransaction().add(R.id.main_content_community, postFragment).addToBackStack(null).commitAllowingStateLoss();
            }
        } else {
            // Other request codes are forwarded to the child at the top of the container.
            Fragment currentFragment = getChildFragmentManager().findFragmentById(R.id.main_content_community);
            currentFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Pops every entry synchronously, then removes the child that was on top before the pops with
     * a regular commit.
     */
    public void clear() {
        FragmentManager manager = getChildFragmentManager();
        Fragment fragment = manager.findFragmentById(R.id.main_content_community);//NOT SAFE

        int backStackEntryCount = manager.getBackStackEntryCount();
        for (int i = 0; i < backStackEntryCount; i++) {
            manager.popBackStackImmediate();
        }

        manager.beginTransaction().remove(fragment).commit();
    }

}
