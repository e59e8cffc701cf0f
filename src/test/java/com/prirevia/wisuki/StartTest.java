package com.prirevia.wisuki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.prirevia.wisuki.activities.MainActivity;
import com.prirevia.wisuki.adapter.SpotsFragmentViewPager;
import com.prirevia.wisuki.fragments.FavoritesFragment;
import com.prirevia.wisuki.helpers.AppPreferences;
import com.prirevia.wisuki.helpers.Session;
import com.prirevia.wisuki.util.NetworkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app starts against the in-process stand-in server: the first run creates the anonymous
 * device account and the Spots tab opens on the favourites list.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {

    @Test
    public void startsOnFavouritesWithAnAnonymousAccount() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Session session = Session.getInstance(activity);
        assertTrue("anonymous account created", waitFor(() -> !session.isNotInitialized(), 5000));
        assertTrue(session.getUser().getId() != 0);

        settle(100);
        Fragment spots = activity.getSupportFragmentManager().findFragmentByTag("spots");
        assertTrue(spots != null && spots.isVisible());
        ViewPager pager = spots.getView().findViewById(R.id.view_pager);
        assertTrue(pager.getCurrentItem() == 0
                && ((SpotsFragmentViewPager) pager.getAdapter()).getFragment(0) instanceof FavoritesFragment
                && ((SpotsFragmentViewPager) pager.getAdapter()).getFragment(0).isResumed());
    }

    /** A first run without the server keeps the offline banner, though the network is up, until its Retry succeeds. */
    @Test
    public void aFirstRunWithoutTheServerKeepsTheBannerUntilItsRetry() throws Exception {
        forgetSingletons(Session.class, AppPreferences.class, NetworkManager.class);
        server.stop();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View banner = activity.findViewById(R.id.airplane_mode_view);
        assertTrue(waitFor(() -> banner.getVisibility() == View.VISIBLE, 5000));
        settle(8000); // the network checker reports "connected" after about 6 s
        assertEquals(View.VISIBLE, banner.getVisibility());

        startServer();
        tap(find(banner, "Retry"), false);
        Session session = Session.getInstance(activity);
        assertTrue(waitFor(() -> !session.isNotInitialized(), 5000));
        assertEquals(View.GONE, banner.getVisibility());
    }
}
