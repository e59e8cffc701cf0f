/*
 * Tests the spot lists end to end against the test server that AppTestBase provides. One test
 * pages 22 spots through the conditions call, one shows favourite stars going back when the server
 * is stopped, and one checks that the offline banner's Retry reloads the favourites. Each test
 * starts from start(), and the @Before step clears the shared singletons first, so no test sees
 * preferences or a session left by another. The static helpers here, spot and page, are
 * package-visible, so other tests in this package can use them too.
 */
package com.prirevia.wisuki.jobs;

import static com.prirevia.wisuki.jobs.SpotListsJobsTest.done;
import static com.prirevia.wisuki.jobs.SpotListsJobsTest.favourite;
import static com.prirevia.wisuki.jobs.SpotListsJobsTest.rows;
import static com.prirevia.wisuki.jobs.SpotListsJobsTest.search;
import static com.prirevia.wisuki.jobs.SpotListsJobsTest.see;
import static com.prirevia.wisuki.jobs.SpotListsJobsTest.spotsPage;
import static com.prirevia.wisuki.jobs.SpotListsJobsTest.start;
import static com.prirevia.wisuki.jobs.SpotListsJobsTest.tapOn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.prirevia.wisuki.AppTestBase;
import com.prirevia.wisuki.R;
import com.prirevia.wisuki.activities.MainActivity;
import com.prirevia.wisuki.adapter_items.CustomSpot;
import com.prirevia.wisuki.apis.ForecastApi;
import com.prirevia.wisuki.fragments.TickerFragment;
import com.prirevia.wisuki.helpers.AppPreferences;
import com.prirevia.wisuki.helpers.Session;
import com.prirevia.wisuki.helpers.SharedMemoryManager;
import com.prirevia.wisuki.interfaces.OnNewApiRequest;
import com.prirevia.wisuki.objects.PaginatedItemsGroup;
import com.prirevia.wisuki.objects.Spot;
import com.prirevia.wisuki.parsers.ConditionsParser;
import com.prirevia.wisuki.parsers.SpotListParser;
import com.prirevia.wisuki.parsers.SuccessParser;
import com.prirevia.wisuki.util.NetworkManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

/**
 * The rules the spot lists rest on: pages of conditions chained by ref_spot and last_index, a favourite star
 * that goes back when its call fails, and the offline banner's retry on Favorites.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SpotListsRulesTest extends AppTestBase {

    @Before
    public void newInstallation() throws Exception {
        // Session, AppPreferences and SharedMemoryManager are singletons, so without this a
        // favourite or login from one test would still be there in the next.
        forgetSingletons(Session.class, AppPreferences.class, SharedMemoryManager.class);
    }

    /** 22 spots, 20 a page: the first page names the spot the next one starts at, the second is the last. */
    @Test
    public void conditionsComePagedFromTheReferenceSpot() {
        MainActivity a = start();
        ArrayList<Spot> spots = new ArrayList<>();
        // Ids 1 to 12 are used as they are. The ten custom spots below get their ids from the
        // server, which makes 22 spots, two more than one page of 20.
        for (int id = 1; id <= 12; id++) spots.add(spot(id));
        for (int i = 0; i < 10; i++) {
            CustomSpot custom = new CustomSpot();
            custom.setName("Custom " + i);
            // A one-element array lets the callback store the new id. Zero means the call has not
            // answered yet, which is what the wait below checks.
            int[] id = new int[1];
            ForecastApi.addCustomSpot(a, custom, done(created -> id[0] = created));
            assertTrue(waitFor(() -> id[0] != 0, 5000));
            spots.add(spot(id[0]));
        }
        PaginatedItemsGroup<Spot> pages = new PaginatedItemsGroup<>();
        // With pagination on and the whole list given as total items, each page() call asks for
        // only the next slice of spots.
        pages.setPaginateResults(true);
        pages.setTotalItems(spots);

        // First page: spots 0 to 19 are loaded, so the reference item is spots.get(20), the spot
        // the second page must start from.
        page(a, spots, pages);
        assertEquals(20, pages.getItemsLoaded().size());
        assertTrue(!pages.isLastPage() && pages.isFirstPage());
        assertEquals(spots.get(20).getSpotID(), pages.getReferenceItem().getSpotID());

        // Second page: it starts at index 20 and adds the last two spots, making 22 loaded, and it
        // is the last page.
        page(a, spots, pages);
        assertEquals(22, pages.getItemsLoaded().size());
        assertTrue(pages.isLastPage());
        assertEquals(spots.get(21), pages.getItemsLoaded().get(21));
    }

    static Spot spot(int id) {
        Spot spot = new Spot();
        spot.setSpotID(id);
        return spot;
    }

    /**
     * Blocks until getSpotConditions reports success. onFailure is empty, so a failed call shows
     * up only as the five-second wait failing.
     */
    static void page(MainActivity a, ArrayList<Spot> spots, PaginatedItemsGroup<Spot> pages) {
        boolean[] done = new boolean[1];
        ForecastApi.getSpotConditions(a, spots, pages, 1, ForecastApi.ConditionsSort.CONDITIONS, new ConditionsParser(a),
                AppPreferences.getInstance(a).getWindFilter(AppPreferences.WindFilterType.OTHERS), new OnNewApiRequest() {
                    public void onSuccess() {
                        done[0] = true;
                    }

                    public void onFailure() {
                    }
                });
        assertTrue(waitFor(() -> done[0], 5000));
    }

    /** With the server out of reach, the stars of the search and of the spot menu go back to what they showed. */
    @Test
    public void favouriteStarsGoBackWhenTheCallFails() throws Exception {
        MainActivity a = start();
        favourite(a, "tarifa");
        rows((TickerFragment) spotsPage(a, 0), 1);
        Spot tarifa = ((TickerFragment) spotsPage(a, 0)).getAdapter().getItems().get(0);
        search(a, "valdevaqueros");
        TextView star = (TextView) see(a, "★");
        // The colour before the tap is kept, so the test can check later that the star came back
        // to it.
        int off = star.getCurrentTextColor();
        // With the server stopped, the favourite call fails, and the finally block starts the
        // server again even if an assertion fails.
        server.stop();
        try {
            tap(star, false);
            // The star changes to the accent colour right away, before the call answers, and goes
            // back only once the call has failed.
            assertEquals(ContextCompat.getColor(a, R.color.accent_color), star.getCurrentTextColor());
            assertTrue(waitFor(() -> star.getCurrentTextColor() == off, 5000));
            a.onBackPressed();

            tap(see(a, "Tarifa - Los Lances"), true);
            TextView fans = (TextView) see(a, "#fansTV");
            tapOn(a, "#fansStarTV");
            // Tarifa is already a favourite, so the tap first shows one fan fewer. After the
            // failure the count goes back to the spot's own count, and the favourites list keeps
            // its single entry.
            assertEquals((tarifa.getFans() - 1) + " fans", fans.getText().toString());
            assertTrue(waitFor(() -> fans.getText().toString().equals(tarifa.getFans() + " fans"), 5000));
            assertEquals(1, AppPreferences.getInstance(a).getFavorites().size());
        } finally {
            startServer();
        }
    }

    /** Offline, the banner's Retry fetches the favourites again. */
    @Test
    public void offlineBannerRetryReloadsTheFavourites() {
        MainActivity a = start();
        see(a, "No spots found");
        boolean[] added = new boolean[1];
        // The favourite is added on the server only, so the screen still shows no spots until
        // something fetches the favourites again.
        ForecastApi.addToFavorites(a, Session.getInstance(a).getUser(), spot(7), new SuccessParser(a), new OnNewApiRequest() {
            public void onSuccess() {
                added[0] = true;
            }

            public void onFailure() {
            }
        });
        assertTrue(waitFor(() -> added[0], 5000));
        a.setAppMode(NetworkManager.NetworkStatus.CONNECTION_LOST, false);
        View banner = a.findViewById(R.id.airplane_mode_view);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // Retry has to fetch the favourites again: the row for spot 7, which the assertion expects
        // to read Razo, only appears after that fetch.
        tap(find(banner, "Retry"), false);
        assertEquals("Razo", rows((TickerFragment) spotsPage(a, 0), 1).get(0));
    }
}
