/*
 * Runs the Spots tab through MainActivity under Robolectric, driving it the way a user would: taps
 * on text or "#id" views, toolbar items, search queries, permission answers and activity results
 * sent back by hand. The static helpers share one pattern: poll a condition with waitFor, frame or
 * settle so the UI moves on, and write into one-element arrays from inside lambdas. Each test
 * starts MainActivity afresh with start(), which waits for the session and the first Spots page.
 * Server data are checked through ForecastApi callbacks, and the favourites, seek bars and filters
 * through AppPreferences.
 */
package com.prirevia.wisuki.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.prirevia.wisuki.AppTestBase;
import com.prirevia.wisuki.DeviceGeocoder;
import com.prirevia.wisuki.R;
import com.prirevia.wisuki.activities.Detailed;
import com.prirevia.wisuki.activities.FilterActivity;
import com.prirevia.wisuki.activities.MainActivity;
import com.prirevia.wisuki.adapter.SpotsFragmentViewPager;
import com.prirevia.wisuki.adapter_items.CustomSpot;
import com.prirevia.wisuki.apis.ForecastApi;
import com.prirevia.wisuki.community.activities.PermissionsActivity;
import com.prirevia.wisuki.community.fragments.FeedForSpotGroup;
import com.prirevia.wisuki.fragments.CountryOrRegionSearchFragment;
import com.prirevia.wisuki.fragments.ExploreFragment;
import com.prirevia.wisuki.fragments.MenuFragment;
import com.prirevia.wisuki.fragments.SearchFragment;
import com.prirevia.wisuki.fragments.SpotSearchFragment;
import com.prirevia.wisuki.fragments.TickerFragment;
import com.prirevia.wisuki.helpers.AppPreferences;
import com.prirevia.wisuki.helpers.Session;
import com.prirevia.wisuki.helpers.SharedMemoryManager;
import com.prirevia.wisuki.interfaces.OnApiRequestDone;
import com.prirevia.wisuki.objects.PaginatedItemsGroup;
import com.prirevia.wisuki.objects.Spot;
import com.prirevia.wisuki.shared_prefereces.Filter;
import com.prirevia.wisuki.singletons.RealmUtils;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

import io.realm.Realm;

/**
 * The Spots tab's jobs (J2-J14) from the start, through MainActivity, against the stand-in server. A new device
 * account per test, so each starts with no favourites and no custom spots.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = DeviceGeocoder.class)
public class SpotListsJobsTest extends AppTestBase {

    /** A new installation: no account, preferences or custom spots kept from another test. */
    @Before
    public void newInstallation() throws Exception {
        // Runs before any activity is built, so the first getInstance calls in a test meet the
        // singletons as forgetSingletons leaves them rather than as an earlier test did.
        forgetSingletons(Session.class, AppPreferences.class, SharedMemoryManager.class);
        Realm realm = RealmUtils.buildDatabase(RuntimeEnvironment.getApplication());
        // Realm accepts deletes only inside a write transaction; without the commit the CustomSpot
        // rows of an earlier test would still be listed.
        realm.beginTransaction();
        realm.delete(CustomSpot.class);
        realm.commitTransaction();
    }

    static MainActivity start() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // spotsPage is called twice because it returns null until the pager exists, and isResumed
        // is only asked of a non-null page; the whole wait has a limit of 10000.
        assertTrue(waitFor(() -> !Session.getInstance(a).isNotInitialized() && spotsPage(a, 0) != null
                && spotsPage(a, 0).isResumed(), 10000));
        return a;
    }

    static Fragment spotsPage(MainActivity a, int page) {
        Fragment spots = a.getSupportFragmentManager().findFragmentByTag("spots");
        // Null while the "spots" fragment is missing or has no view yet, so callers can poll it;
        // otherwise the page comes from the pager's adapter, and page 0 is the favourites list and
        // page 1 nearby.
        return spots == null || spots.getView() == null ? null
                : ((SpotsFragmentViewPager) ((ViewPager) spots.getView().findViewById(R.id.view_pager)).getAdapter()).getFragment(page);
    }

    /** Waits for a view showing that text (or "#id"), drawing frames so pagers and animations move on. */
    static View see(Activity a, String what) {
        // A one-element array lets the lambda hand the view it found back out, since Java lambdas
        // may only capture effectively final locals.
        View[] found = new View[1];
        assertTrue("shows " + what, waitFor(() -> {
            // A frame is drawn before each search, so a view that only appears after layout or an
            // animation step is found on a later poll.
            frame(a.getWindow().getDecorView());
            return (found[0] = find(a.getWindow().getDecorView(), what)) != null;
        }, 8000));
        return found[0];
    }

    static void tapOn(Activity a, String what) {
        // Fails through see's assertion when the text never appears, so a tap is never sent to a
        // missing view.
        tap(see(a, what), false);
    }

    static MenuItem menuItem(Activity a, int id) {
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /** A tap on a toolbar item: the activity, then its fragments, handle it. */
    static void tapMenu(Activity a, int id) {
        // The toolbar menu may be filled in after the activity or fragment starts, so the item is
        // awaited before its action is performed.
        assertTrue(waitFor(() -> menuItem(a, id) != null, 3000));
        ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
    }

    static void search(MainActivity a, String query) {
        MenuItem item = menuItem(a, R.id.action_search);
        // The search view must be expanded before its action view takes a query; the short settle
        // lets it attach.
        item.expandActionView();
        settle(100);
        ((SearchView) item.getActionView()).setQuery(query, true);
    }

    /** The names, in order, of the spots a list shows once it shows at least n. */
    static List<String> rows(TickerFragment list, int n) {
        List<String> names = new ArrayList<>();
        assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() >= n, 8000));
        // The names are copied when the count first reaches n, so the list may hold more than n if
        // further rows have already arrived.
        for (Spot s : list.getAdapter().getItems()) names.add(s.getSpotName());
        return names;
    }

    /** The user allows the location permission that MainActivity asked for; the result goes back through it. */
    static void allowLocation(MainActivity a) {
        ShadowActivity.IntentForResult[] asked = new ShadowActivity.IntentForResult[1];
        // MainActivity asks for the permission by starting PermissionsActivity for a result, which
        // is read off the shadow's queue of started activities.
        assertTrue(waitFor(() -> (asked[0] = shadowOf(a).getNextStartedActivityForResult()) != null, 5000));
        assertEquals(PermissionsActivity.class.getName(), asked[0].intent.getComponent().getClassName());
        // The grant is recorded before the result is delivered, so any permission check made while
        // MainActivity handles PERMISSIONS_GRANTED sees it allowed.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(a).receiveResult(asked[0].intent, PermissionsActivity.PERMISSIONS_GRANTED, null);
    }

    static Intent started(Activity a, Class<?> type) {
        Intent[] next = new Intent[1];
        // getNextStartedActivity takes the intent off the queue, so a second call for the same
        // start would wait in vain.
        assertTrue(type.getSimpleName(), waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null, 5000));
        assertEquals(type.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    static Fragment overlay(MainActivity a) {
        // Search results, spot menus and explore lists all replace what sits in main_content, so
        // the tests learn which screen is open from this fragment's class.
        return a.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    static void favourite(MainActivity a, String query) {
        search(a, query);
        tapOn(a, "★");
        // The size is read before the star so the wait below can tell that this favourite was
        // added; onBackPressed then closes the search.
        int count = AppPreferences.getInstance(a).getFavorites().size();
        waitFor(() -> AppPreferences.getInstance(a).getFavorites().size() > count, 5000);
        a.onBackPressed();
    }

    @Test
    public void favouritesRankedByConditionsFromTheEmptyState() {
        MainActivity a = start();
        see(a, "No spots found");
        // Explore must open a SearchFragment over the list, and back returns to the empty
        // favourites before they are added.
        tapOn(a, "Explore");
        assertTrue(waitFor(() -> overlay(a) instanceof SearchFragment, 3000));
        a.onBackPressed();
        for (String q : new String[]{"tarifa", "valdevaqueros", "palmar", "marbella"}) favourite(a, q);
        see(a, "4 favorite spots");
        // Waits for all four rows; the names are those shown before the order is recomputed below.
        List<String> shown = rows((TickerFragment) spotsPage(a, 0), 4);
        // In the order the server ranks them by conditions.
        ArrayList<Spot> spots = new ArrayList<>(((TickerFragment) spotsPage(a, 0)).getAdapter().getItems());
        PaginatedItemsGroup<Spot> ranked = new PaginatedItemsGroup<>();
        // The adapter's spots are passed to SpotListsRulesTest.page, which fills ranked, and its
        // loaded order must equal the displayed order.
        SpotListsRulesTest.page(a, spots, ranked);
        List<String> names = new ArrayList<>();
        for (Spot spot : ranked.getItemsLoaded()) names.add(spot.getSpotName());
        assertEquals(names, shown);
    }

    @Test
    public void hourButtonsReloadTheListAndEachListKeepsItsHour() {
        MainActivity a = start();
        favourite(a, "tarifa");
        TickerFragment favourites = (TickerFragment) spotsPage(a, 0);
        rows(favourites, 1);
        String before = conditions(favourites);
        // Six steps forward and one back leave the favourites seek bar at 5, the value checked
        // below.
        for (int i = 0; i < 6; i++) tapOn(a, "#nextStep");
        tapOn(a, "#prevStep");
        // getHourOfDay runs 0 to 23, so the wanted subtitle wraps past midnight: at 22:40 the
        // expected text is "04:00".
        String hour = String.format("%02d:00", new DateTime().plusHours(6).getHourOfDay());
        assertTrue(waitFor(() -> subtitle(a).contains(hour), 5000));
        // The first spot's wind average, gust and direction as one string; a change shows that the
        // list was reloaded for the new hour.
        assertTrue(waitFor(() -> !conditions(favourites).equals(before), 5000));
        AppPreferences prefs = AppPreferences.getInstance(a);
        // Each list keeps its own seek bar: favourites moved to 5 while nearby, never touched,
        // stays at 0.
        assertEquals(5, prefs.getTickerSeekBarStatus(AppPreferences.TickerSeekBarType.FAVORITES));
        assertEquals(0, prefs.getTickerSeekBarStatus(AppPreferences.TickerSeekBarType.NEARBY));
    }

    static String conditions(TickerFragment list) {
        Spot first = list.getAdapter().getItems().get(0);
        // Built from the first row only, so the list must have at least one spot, as
        // rows(favourites, 1) ensures before it is read.
        return first.getCondition().getWindAverage() + " " + first.getCondition().getWindGust() + " " + first.getCondition().getWindDir();
    }

    static String subtitle(Activity a) {
        // String.valueOf turns a null subtitle into "null" rather than throwing, so contains and
        // endsWith can always be called.
        return String.valueOf(((Toolbar) a.findViewById(R.id.toolbar)).getSubtitle());
    }

    @Test
    public void nearbyAsksForTheLocationThenListsTheNearestSpots() {
        // The device is placed before start so that the location MainActivity reads after the
        // permission is granted is this one.
        deviceAt(36.03, -5.62);
        MainActivity a = start();
        tapOn(a, "Nearby");
        allowLocation(a);
        TickerFragment nearby = (TickerFragment) spotsPage(a, 1);
        List<String> names = rows(nearby, 4);
        // The first four names must be in this order, nearest first; later rows are not checked.
        assertEquals(List.of("Tarifa - Los Lances", "Valdevaqueros", "El Palmar", "Marbella"), names.subList(0, 4));
        assertTrue(subtitle(a).endsWith("| 62mi"));
        // The row view is built straight from the adapter to read its distance label, without
        // scrolling the list.
        View first = nearby.getAdapter().getView(0, null, (ViewGroup) nearby.getView());
        // The nearest spot is 2.24 km away: 1.4 miles, its fraction kept.
        assertEquals("1.4", ((TextView) first.findViewById(R.id.distanceToSpot)).getText().toString());
    }

    @Test
    public void aStarAddedAndRemovedInTheSearchLeavesTheNearbyFanCountAsItWas() {
        deviceAt(36.03, -5.62);
        MainActivity a = start();
        tapOn(a, "Nearby");
        allowLocation(a);
        TickerFragment nearby = (TickerFragment) spotsPage(a, 1);
        rows(nearby, 4);
        Spot tarifa = nearby.getAdapter().getItems().get(0);
        // The count is read from the Spot object held by the nearby adapter, so the star in the
        // search has to change that same instance.
        int fans = tarifa.getFans();
        search(a, "tarifa");
        tapOn(a, "★");
        assertTrue(waitFor(() -> tarifa.getFans() == fans + 1, 5000));
        tapOn(a, "★");
        assertTrue(waitFor(() -> AppPreferences.getInstance(a).getFavorites().isEmpty(), 5000));
        // After the second star the favourites are empty; the settle gives any late update time to
        // land before the count must be back to fans.
        settle(500);
        assertEquals(fans, tarifa.getFans());
    }

    @Test
    public void filterChosenInFilterActivityReloadsTheList() {
        MainActivity a = start();
        for (String q : new String[]{"tarifa", "valdevaqueros", "palmar"}) favourite(a, q);
        TickerFragment favourites = (TickerFragment) spotsPage(a, 0);
        rows(favourites, 3);

        tapMenu(a, R.id.action_filter);
        // Read without waiting, since the filter item starts FilterActivity during
        // performIdentifierAction.
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(AppPreferences.WindFilterType.FAVORITES, asked.intent.getSerializableExtra("wind_filter_type"));
        // FilterActivity is built from the same intent MainActivity sent, so it edits the
        // favourites filter.
        FilterActivity filters = Robolectric.buildActivity(FilterActivity.class, asked.intent).setup().get();
        ((CheckBox) filters.findViewById(R.id.sideShoreCheckBox)).setChecked(true);
        tapMenu(filters, R.id.action_accept);
        // Robolectric does not route a result between two activities, so FilterActivity's result
        // code and intent are handed to MainActivity by hand.
        shadowOf(a).receiveResult(asked.intent, shadowOf(filters).getResultCode(), shadowOf(filters).getResultIntent());

        Filter saved = AppPreferences.getInstance(a).getWindFilter(AppPreferences.WindFilterType.FAVORITES);
        assertTrue(saved.hasSideShore() && !saved.hasOffShore() && !saved.hasSideOffShore());
        // Reloaded with the filter sent: the side-shore spots come first.
        Object before = favourites.getAdapter();
        // The adapter is compared by identity: the list counts as reloaded only once a new adapter
        // object is set.
        assertTrue(waitFor(() -> favourites.getAdapter() != before, 5000));
        List<Spot> shown = favourites.getAdapter().getItems();
        for (int i = 1; i < shown.size(); i++) {
            // Once a spot that is not side-shore appears, no side-shore spot may follow: [side,
            // side, other] passes, [other, side] fails.
            assertTrue(side(shown.get(i - 1)) || !side(shown.get(i)));
        }

        // The map's filter: Detailed answers SHOW_FILTER and MainActivity opens the explore filters.
        tapOn(a, "#map");
        Intent map = shadowOf(a).getNextStartedActivityForResult().intent;
        // Detailed is never started; its SHOW_FILTER result is given to MainActivity directly.
        shadowOf(a).receiveResult(map, Detailed.SHOW_FILTER, null);
        Intent explore = started(a, FilterActivity.class);
        assertEquals(AppPreferences.WindFilterType.EXPLORE, explore.getSerializableExtra("wind_filter_type"));
        // The explore filter is opened with from_explore set, unlike the favourites filter above.
        assertTrue(explore.getBooleanExtra("from_explore", false));
    }

    static boolean side(Spot spot) {
        return spot.getCondition().getWindType().startsWith("Side_");
    }

    @Test
    public void customSpotsReorderDeleteAndOpen() {
        MainActivity a = start();
        for (String name : new String[]{"Spot A", "Spot B"}) {
            // Both spots share one place; only their names tell them apart.
            CustomSpot spot = new CustomSpot();
            spot.setName(name);
            spot.setLatitude(36.03);
            spot.setLongitude(-5.62);
            // The new ids are ignored, and an error fails the test through done.
            ForecastApi.addCustomSpot(a, spot, done(id -> { }));
            settle(300);
        }
        // The app started again lists the custom spots the server holds.
        a = start();
        tapOn(a, "Custom");
        View b = see(a, "Spot B");
        tapOn(a, "Edit");
        // Spot B is dragged onto Spot A's row, so the server must then hold B before A.
        drag(b, see(a, "Spot A"));
        tapOn(a, "Done");
        // The first spot's place is not needed here, so a throwaway array is passed.
        assertEquals(List.of("Spot B", "Spot A"), serverCustomSpots(a, new double[2]));

        tapOn(a, "Edit");
        View rowA = see(a, "Spot A");
        // A leftward swipe of 60 percent of the row's width, e.g. 432 pixels on a 720-pixel row,
        // shows the row's Delete button.
        gesture(rowA, -0.6f * rowA.getWidth(), 0, false);
        tapOn(a, "Delete");
        tapOn(a, "Done");
        assertEquals(List.of("Spot B"), serverCustomSpots(a, new double[2]));

        tapOn(a, "Spot B");
        Intent forecast = started(a, Detailed.class);
        // Detailed reads the spot of the id it gets, as here.
        assertEquals("Spot B", SharedMemoryManager.getInstance(a).getSpot(forecast.getIntExtra("spot", 0)).getSpotName());
    }

    static OnApiRequestDone<Integer> done(IntConsumer then) {
        // Success hands the new id to then; an error is rethrown as an AssertionError from the
        // callback.
        return new OnApiRequestDone<Integer>() {
            public void onSuccess(Integer id) {
                then.accept(id);
            }

            public void onError(Exception e) {
                throw new AssertionError(e);
            }
        };
    }

    /** The names of the custom spots the server holds for this device, in their order; the first one's place. */
    static List<String> serverCustomSpots(Activity a, double[] firstAt) {
        List<String> names = new ArrayList<>();
        boolean[] done = new boolean[1];
        // The settle comes first, so changes made just before, such as a reorder or delete, can
        // reach the server before it is asked.
        settle(500);
        ForecastApi.getCustomSpots(a, new OnApiRequestDone<ArrayList<CustomSpot>>() {
            public void onSuccess(ArrayList<CustomSpot> spots) {
                for (CustomSpot s : spots) names.add(s.getName());
                // Filled only from the first spot; callers pass a two-element array and read the
                // latitude at 0 and the longitude at 1.
                firstAt[0] = spots.get(0).getLatitude();
                firstAt[1] = spots.get(0).getLongitude();
                done[0] = true;
            }

            public void onError(Exception e) {
            }
        });
        // done is only set in onSuccess, so an error ends this wait unfulfilled and the assertion
        // fails.
        assertTrue(waitFor(() -> done[0], 5000));
        return names;
    }

    @Test
    public void customSpotAddedByDroppingAPinWhereTheDeviceIs() throws Exception {
        deviceAt(36.03, -5.62);
        MainActivity a = start();
        tapOn(a, "Custom");
        see(a, "Current location");
        tapMenu(a, R.id.action_add_custom_spot);
        allowLocation(a);
        // The map centres on the device.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) overlay(a).getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        // Within 0.01 degree of the device's latitude counts as centred on it.
        assertTrue(waitFor(() -> map[0] != null && Math.abs(map[0].getCameraPosition().target.latitude - 36.03) < 0.01, 5000));
        tapOn(a, "Drop pin");
        tapMenu(a, R.id.action_save_custom_spot);
        // The save action opens the naming dialog, the latest dialog shown.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.customSpotNameEditText)).setText("My beach");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        see(a, "My beach");
        double[] at = new double[2];
        assertEquals(List.of("My beach"), serverCustomSpots(a, at));
        assertEquals(36.03, at[0], 0.01);
        assertEquals(-5.62, at[1], 0.01);

        // Without the server the spot is not kept, and a toast says so
        tapMenu(a, R.id.action_add_custom_spot);
        tapOn(a, "Drop pin");
        tapMenu(a, R.id.action_save_custom_spot);
        AlertDialog second = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) second.findViewById(R.id.customSpotNameEditText)).setText("Other beach");
        // The server stops only after the dialog is filled in, so that only the save request
        // fails.
        server.stop();
        try {
            second.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertTrue(waitFor(() -> a.getString(R.string.Network_error).equals(ShadowToast.getTextOfLatestToast()), 5000));
        } finally {
            // In finally, the server runs again even when the toast never appears and the
            // assertion throws, so later tests find it up.
            startServer();
        }
    }

    @Test
    public void currentLocationOpensTheForecastThere() {
        deviceAt(43.29, -8.71);
        MainActivity a = start();
        tapOn(a, "Custom");
        tapOn(a, "Current location");
        allowLocation(a);
        Intent forecast = started(a, Detailed.class);
        // The current location is passed as spot id -1, under which SharedMemoryManager holds a
        // spot at the device's place.
        assertEquals(-1, forecast.getIntExtra("spot", 0));
        Spot here = SharedMemoryManager.getInstance(a).getSpot(-1);
        // A tolerance of 1e-6 demands the device's coordinates almost exactly, not a nearby known
        // spot.
        assertEquals(43.29, here.getLat(), 1e-6);
        assertEquals(-8.71, here.getLon(), 1e-6);
    }

    @Test
    public void searchShowsSectionsAndGeocodesWhatNothingMatches() {
        MainActivity a = start();
        search(a, "canary");
        see(a, "Pozo Izquierdo, Canary Islands, Spain");
        see(a, "Regions");
        see(a, "Canary Islands, Spain");
        search(a, "brest");
        // A query no spot or region matches offers a geocoded search, whose button is found by its
        // id.
        see(a, "Search for \"brest\"");
        tapOn(a, "#search_for");
        assertTrue(waitFor(() -> overlay(a) instanceof CountryOrRegionSearchFragment, 3000));
        // The geocoded place lists exactly one spot.
        assertEquals(List.of("La Torche"), rows((TickerFragment) overlay(a), 1));
        // An empty query searches nothing: the last results stay.
        search(a, "canary");
        see(a, "Regions");
        ((SearchView) menuItem(a, R.id.action_search).getActionView()).setQuery("", true);
        settle(1500);
        see(a, "Regions");
    }

    @Test
    public void searchedSpotListsTheSpotsAroundIt() {
        MainActivity a = start();
        search(a, "razo");
        tapOn(a, "Razo, Galicia, Spain");
        assertTrue(waitFor(() -> overlay(a) instanceof SpotSearchFragment, 3000));
        // The toolbar title becomes the chosen spot's name, and that spot heads the list of spots
        // around it.
        assertEquals("Razo", ((Toolbar) a.findViewById(R.id.toolbar)).getTitle());
        assertEquals("Razo", rows((TickerFragment) overlay(a), 1).get(0));
    }

    @Test
    public void countryListsItsSpots() {
        MainActivity a = start();
        search(a, "portu");
        tapOn(a, "Portugal");
        assertTrue(waitFor(() -> overlay(a) instanceof CountryOrRegionSearchFragment, 3000));
        List<String> names = rows((TickerFragment) overlay(a), 2);
        // Both spots and nothing else: exactly two names, in any order.
        assertTrue(names.containsAll(List.of("Sagres - Tonel", "Guincho")) && names.size() == 2);
    }

    @Test
    public void exploredMapAreaComesBackAsAList() {
        MainActivity a = start();
        for (String q : new String[]{"guincho", "sagres"}) favourite(a, q);
        rows((TickerFragment) spotsPage(a, 0), 2);
        tapOn(a, "#map");
        Intent map = shadowOf(a).getNextStartedActivityForResult().intent;
        // force_map is set when the map opens from the Spots tab; the EXPLORE result then brings
        // up the explore list.
        assertTrue(map.getBooleanExtra("force_map", false));
        shadowOf(a).receiveResult(map, Detailed.EXPLORE, null);
        assertTrue(waitFor(() -> overlay(a) instanceof ExploreFragment, 3000));
        // The spots of the explored area, which the map leaves in the shared list.
        List<String> explored = new ArrayList<>();
        // The expected names are read after the EXPLORE result and before the list is counted,
        // from the same shared list the explore fragment is asserted to show.
        for (Spot s : SharedMemoryManager.getInstance(a).getSpotList()) explored.add(s.getSpotName());
        List<String> shown = rows((TickerFragment) overlay(a), explored.size());
        // Same size and every explored name present; order is not checked.
        assertTrue(shown.size() == explored.size() && shown.containsAll(explored));
        assertEquals("Explore", ((Toolbar) a.findViewById(R.id.toolbar)).getTitle());
    }

    @Test
    public void spotMenuSwitchesToTheChosenView() {
        MainActivity a = start();
        favourite(a, "tarifa");
        rows((TickerFragment) spotsPage(a, 0), 1);
        // A tap with true on the spot's row opens its MenuFragment over the list.
        tap(see(a, "Tarifa - Los Lances"), true);
        assertTrue(waitFor(() -> overlay(a) instanceof MenuFragment, 3000));
        see(a, "#fansTV");
        tapOn(a, "Radar");
        Intent radar = started(a, Detailed.class);
        assertEquals(MenuFragment.RADAR, radar.getIntExtra("app_mode", 0));
        // The radar intent carries app_mode RADAR and spot id 1.
        assertEquals(1, radar.getIntExtra("spot", 0));
        // Starting Detailed closes the menu, so the row can be tapped again for Community.
        assertTrue(waitFor(() -> !(overlay(a) instanceof MenuFragment), 3000));
        tap(see(a, "Tarifa - Los Lances"), true);
        tapOn(a, "Community");
        // The community fragment must exist and be visible, not merely added and hidden.
        assertTrue(waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("community") != null
                && !a.getSupportFragmentManager().findFragmentByTag("community").isHidden(), 3000));
        assertNotNull(findFragment(a.getSupportFragmentManager().findFragmentByTag("community"), FeedForSpotGroup.class));
    }

    static Fragment findFragment(Fragment in, Class<?> type) {
        // Depth first through child fragment managers: the first match in that order is returned,
        // null when no fragment at any depth matches.
        for (Fragment f : in.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) return f;
            Fragment deeper = findFragment(f, type);
            if (deeper != null) return deeper;
        }
        return null;
    }

    @Test
    public void menuStarRemovesTheFavouriteWithItsFan() {
        MainActivity a = start();
        favourite(a, "tarifa");
        TickerFragment favourites = (TickerFragment) spotsPage(a, 0);
        rows(favourites, 1);
        int fans = favourites.getAdapter().getItems().get(0).getFans();
        tap(see(a, "Tarifa - Los Lances"), true);
        // The label uses the singular for one: fans = 1 gives "1 fan", fans = 3 gives "3 fans".
        assertEquals(fans + (fans == 1 ? " fan" : " fans"), ((TextView) see(a, "#fansTV")).getText().toString());
        tapOn(a, "#fansStarTV");
        // The star in the menu unfavours the spot and takes one fan off, so 1 fan becomes "0
        // fans".
        assertEquals((fans - 1) + " fans", ((TextView) see(a, "#fansTV")).getText().toString());
        see(a, "0 favorite spots");
        assertTrue(AppPreferences.getInstance(a).getFavorites().isEmpty());
        // No view with the spotName id is left after unfavouring: the lone favourite's row is
        // gone.
        assertNull(find(a.getWindow().getDecorView(), "#spotName"));
    }
}
