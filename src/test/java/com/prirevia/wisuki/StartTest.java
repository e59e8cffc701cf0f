package com.prirevia.wisuki;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.prirevia.wisuki.activities.MainActivity;
import com.prirevia.wisuki.adapter.SpotsFragmentViewPager;
import com.prirevia.wisuki.fragments.FavoritesFragment;
import com.prirevia.wisuki.helpers.Session;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.server.Server;

/**
 * The app starts against the in-process stand-in server: the first run creates the anonymous
 * device account and the Spots tab opens on the favourites list.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private static Server server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = Server.start(0);
        // Read by ApiRequest, also while the Application starts.
        System.setProperty("wisuki.server", "http://127.0.0.1:" + server.getPort() + "/");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void startsOnFavouritesWithAnAnonymousAccount() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Session session = Session.getInstance(activity);
        for (int i = 0; i < 200 && session.isNotInitialized(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse("anonymous account created", session.isNotInitialized());
        assertTrue(session.getUser().getId() != 0);

        shadowOf(Looper.getMainLooper()).idle();
        Fragment spots = activity.getSupportFragmentManager().findFragmentByTag("spots");
        assertTrue(spots != null && spots.isVisible());
        ViewPager pager = spots.getView().findViewById(R.id.view_pager);
        assertTrue(pager.getCurrentItem() == 0
                && ((SpotsFragmentViewPager) pager.getAdapter()).getFragment(0) instanceof FavoritesFragment
                && ((SpotsFragmentViewPager) pager.getAdapter()).getFragment(0).isResumed());
    }
}
