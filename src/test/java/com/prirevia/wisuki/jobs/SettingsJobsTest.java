/*
 * Walks the Settings and Help screens the way a user would, with a deque of ActivityControllers
 * standing in for Android's back stack. tapText pushes any explicit activity that a tap starts,
 * and leave pops the top screen through pause, stop and destroy, then resumes the one beneath it.
 * Results are checked on the visible views or preference switches, in AppPreferences, and by
 * querying the app's HTTP server through ask or the Parse server through parse. Each test starts
 * from a set-up MainActivity with an initialised Session and ends in closeScreens, which tears the
 * whole stack down; the Parse UserPush rows are purged once before the class runs.
 */
package com.prirevia.wisuki.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.TwoStatePreference;
import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.prirevia.wisuki.AppTestBase;
import com.prirevia.wisuki.R;
import com.prirevia.wisuki.activities.MainActivity;
import com.prirevia.wisuki.activities.WebView;
import com.prirevia.wisuki.apis.ForecastApi;
import com.prirevia.wisuki.community.fragments.BlockedUsers;
import com.prirevia.wisuki.helpers.AppPreferences;
import com.prirevia.wisuki.helpers.Broadcaster;
import com.prirevia.wisuki.helpers.Session;
import com.prirevia.wisuki.interfaces.OnApiRequestDone;
import com.prirevia.wisuki.interfaces.OnNewApiRequest;
import com.prirevia.wisuki.objects.LoggedUser;
import com.prirevia.wisuki.objects.Spot;
import com.prirevia.wisuki.objects.User;
import com.prirevia.wisuki.parsers.SuccessParser;
import com.prirevia.wisuki.parsers.SyncParser;
import com.prirevia.wisuki.parsers.UnSyncParser;
import com.parse.ParseInstallation;
import com.parse.ParseObject;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * J51–J56 and J37's entry: Settings and Help and feedback opened from the drawer as a user would, each
 * screen's choices checked on the screen, in the app's preferences and on the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SettingsJobsTest extends AppTestBase {

    /**
     * The head of the deque is the screen in front; push and pop match starting an activity and
     * going back.
     */
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();

    @Before
    public void start() {
        // MainActivity is the bottom entry and stays there for the whole test.
        screens.push(Robolectric.buildActivity(MainActivity.class).setup());
        // Waits up to 10 s, because ask and the API calls read the Session's user.
        assertTrue(waitFor(() -> !Session.getInstance(top()).isNotInitialized(), 10000));
    }

    @After
    public void closeScreens() {
        // Only the front screen is still resumed, so it alone is paused; the screens below were
        // already paused when they were covered.
        screens.pop().pause().stop().destroy();
        while (!screens.isEmpty()) screens.pop().stop().destroy();
    }

    private Activity top() {
        return screens.peek().get();
    }

    private View shown(String what) {
        Dialog d = ShadowDialog.getLatestDialog();
        // The latest dialog is searched first, and only while it is showing, so a dialog's text
        // wins over the same text on the screen behind it.
        View v = d != null && d.isShowing() ? find(d.getWindow().getDecorView(), what) : null;
        v = v != null ? v : find(top().getWindow().getDecorView(), what);
        // The message is the searched text, so a failure names what was missing.
        assertNotNull(what, v);
        return v;
    }

    /** Taps what shows that text; a screen it starts opens as Android would open it. */
    private Activity tapText(String what) throws Exception {
        assertTrue(what, tap(shown(what), false));
        // peek leaves the intent queued, so the check below can decide whether to consume it.
        Intent next = shadowOf(top()).peekNextStartedActivity();
        // Only explicit intents, those with a component, become new screens; implicit ones such as
        // the store or share intents stay queued for the test to inspect.
        if (next != null && next.getComponent() != null) {
            shadowOf(top()).getNextStartedActivity();
            // The covered screen is paused first, as Android does before the new screen resumes.
            screens.peek().pause();
            // The class is looked up from the intent's component and built with that same intent,
            // so the new screen sees the extras it was started with.
            screens.push(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup());
        }
        settle(300);
        return top();
    }

    /** Taps the drawer's row; the drawer is closed behind the screen it opens. */
    private Activity fromDrawer(String row) throws Exception {
        DrawerLayout drawer = top().findViewById(R.id.drawer_layout);
        // Opened without animation so the rows can be tapped at once.
        drawer.openDrawer(GravityCompat.START, false);
        settle(200);
        Activity opened = tapText(row);
        // Closing the drawer after the tap leaves it shut when leave returns to this screen.
        drawer.closeDrawer(GravityCompat.START, false);
        return opened;
    }

    /** Leaves the screen on top (back): its onPause and onDestroy run. */
    private void leave() {
        // Needs at least two screens; with only MainActivity left, peek returns null and the
        // resume call throws.
        screens.pop().pause().stop().destroy();
        screens.peek().resume();
        settle(300);
    }

    private android.app.Fragment shownFragment() {
        // The settings screens are framework android.app fragments held in main_content, not
        // AndroidX ones.
        return top().getFragmentManager().findFragmentById(R.id.main_content);
    }

    private TwoStatePreference preference(String key) {
        // Assumes the shown fragment is a PreferenceFragment and that the key names a two-state
        // switch; anything else throws a ClassCastException, and an unknown key returns null.
        return (TwoStatePreference) ((android.preference.PreferenceFragment) shownFragment()).findPreference(key);
    }

    /** The stand-in server's answer to controller/action for the app's user. */
    static JSONObject ask(String call, String... params) throws Exception {
        User u = Session.getInstance(RuntimeEnvironment.getApplication()).getUser();
        // A path such as users/getgeneralsetting becomes
        // controller=users&action=getgeneralsetting, followed by the user's id as both id and
        // user_id, then the password.
        StringBuilder q = new StringBuilder("controller=" + call.replace("/", "&action=") + "&id=" + u.getId()
                + "&user_id=" + u.getId() + "&pass=" + u.getPass());
        // params come as name/value pairs, so an odd count throws an
        // ArrayIndexOutOfBoundsException; only the values are URL-encoded.
        for (int i = 0; i < params.length; i += 2) {
            q.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        try (InputStream in = new URL("http://127.0.0.1:" + server.getPort() + "/?" + q).openStream()) {
            // The whole body is parsed as one JSON object, so an answer that is an array would
            // throw.
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private static void addTarifaToFavourites() {
        // A one-element array, so the anonymous callback can set it.
        boolean[] added = {false};
        Context app = RuntimeEnvironment.getApplication();
        // Adds spot 1 through the app's own API call; a failure leaves the flag false and the 5 s
        // wait fails.
        ForecastApi.addToFavorites(app, Session.getInstance(app).getUser(), new Spot(1, "Tarifa - Los Lances", null),
                new SuccessParser(app), done(added));
        assertTrue(waitFor(() -> added[0], 5000));
    }

    /** A request's callback that turns the flag true when it succeeds. */
    private static OnNewApiRequest done(boolean[] flag) {
        return new OnNewApiRequest() {
            @Override
            public void onSuccess() {
                flag[0] = true;
            }

            @Override
            public void onFailure() {
            }
        };
    }

    /** Waits until the server's answer holds the expected text at that key. */
    static boolean serverHolds(String call, String key, String expected, boolean holds) {
        return waitFor(() -> {
            try {
                // A key may contain one slash: wind_unit reads a top-level field, while 1/value
                // reads the field value inside object 1.
                Object v = ask(call).opt(key.split("/")[0]);
                if (key.contains("/")) v = ((JSONObject) v).opt(key.split("/")[1]);
                // With holds false the check requires absence. A missing key becomes the text
                // "null" through String.valueOf.
                return String.valueOf(v).contains(expected) == holds;
            } catch (Exception e) {
                // An error counts as "not yet", so polling goes on until the 5 s run out.
                return false;
            }
        }, 5000);
    }

    @Test
    public void settingsListsItsScreensAndBlockedMembersOpensBlockedUsers() throws Exception {
        fromDrawer("Settings");
        for (String row : new String[]{"Units", "Forecast updates", "Notifications schedule", "Forecast cycles",
                "Favorite spots e-mail alerts", "Push notifications", "Upgrade to PRO", "Help and feedback"}) {
            shown(row);
        }
        tapText("Blocked members");
        // The new activity learns which fragment to show from its "fragment" extra.
        assertEquals("members_blocked", top().getIntent().getStringExtra("fragment"));
        assertTrue(shownFragment() instanceof BlockedUsers);
    }

    @Test
    public void unitsAreSavedBroadcastSentWhenLeavingAndTheListRedraws() throws Exception {
        addTarifaToFavourites();
        Activity main = top();
        // Seeing "kn" shows that the favourite's row has loaded in the default unit.
        assertTrue(waitFor(() -> find(main.getWindow().getDecorView(), "kn") != null, 15000));
        int[] broadcasts = {0};
        // Counts units broadcasts; exactly one is expected after m/s is chosen, before the screen
        // is left.
        Broadcaster.registerForUnitsUpdates(RuntimeEnvironment.getApplication(), new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts[0]++;
            }
        });
        fromDrawer("Settings");
        tapText("Units");
        tapText("Wind");
        tapText("m/s");
        shown("m/s");
        assertEquals("ms", AppPreferences.getInstance(top()).getUnits().getWind());
        assertEquals(1, broadcasts[0]);

        // The server is checked only after the Units screen has been left.
        leave();
        assertTrue(serverHolds("users/getgeneralsetting", "wind_unit", "ms", true));
        leave();
        // Back on the main screen, the list must show m/s and no "kn".
        assertTrue(waitFor(() -> find(main.getWindow().getDecorView(), "m/s") != null
                && find(main.getWindow().getDecorView(), "kn") == null, 5000));
    }

    @Test
    public void forecastUpdateScheduleIsSavedAndSentWhenLeavingEachScreen() throws Exception {
        fromDrawer("Settings");
        tapText("Forecast updates");
        // Read first, so the expected server value can be the flipped state.
        boolean pushOn = preference("push_notifications_switch").isChecked();
        tapText("Notify me when the forecast is updated");
        tapText("Days");
        tapText("Monday");
        // Monday starts checked, so one tap must uncheck it.
        assertFalse(preference("monday").isChecked());
        leave();
        leave();
        // Checked only after both screens have been left: the push flag flipped, and no "1" in
        // notify_days.
        assertTrue(serverHolds("users/getgeneralsetting", "push_notifications", pushOn ? "off" : "on", true));
        assertTrue(serverHolds("users/getgeneralsetting", "notify_days", "1", false));

        tapText("Forecast cycles");
        tapText("Cycle 06h UTC");
        leave();
        assertTrue(serverHolds("users/getgeneralsetting", "cicles", "c06", false));
        // The cycle must be gone from the server and from the local preferences.
        assertFalse(AppPreferences.getInstance(top()).getNotifications().cyclesToString().contains("c06"));
    }

    @Test
    public void eachFavouriteSpotHasAnEmailAlertSwitch() throws Exception {
        addTarifaToFavourites();
        fromDrawer("Settings");
        tapText("Favorite spots e-mail alerts");
        assertTrue(waitFor(() -> find(top().getWindow().getDecorView(), "Tarifa - Los Lances") != null, 5000));
        // The spot's id is the switch's key, and the switch starts on; tapping the row must store
        // "off" on the server.
        assertTrue(preference("1").isChecked());
        tapText("Tarifa - Los Lances");
        assertTrue(serverHolds("users/getspotsettings", "1/value", "off", true));
    }

    @Test
    public void aVisitorCannotTurnOnCommentsFollowersOrLikesButCanTurnOffNews() throws Exception {
        fromDrawer("Settings");
        tapText("Push notifications");
        // The first visit links the installation to the push settings that keep the visitor's choices
        assertTrue(waitFor(() -> ParseInstallation.getCurrentInstallation().getParseObject("user_push") != null, 10000));
        // Reopened so the switches are read after the installation has been linked.
        leave();
        tapText("Push notifications");
        for (String type : new String[]{"New comments", "New followers", "New likes"}) {
            // Each restricted switch shows the log-in prompt, dismissed with Cancel, and must stay
            // off.
            tapText(type);
            shown("You need to log in to do this.");
            tapText("Cancel");
        }
        assertFalse(preference("comments_switch").isChecked() || preference("new_followers_switch").isChecked()
                || preference("likes_switch").isChecked());
        assertTrue(preference("news_switch").isChecked());
        tapText("News");
        assertFalse(preference("news_switch").isChecked());
        // Turning News off must leave the sessions switch on.
        assertTrue(preference("sessions_in_favorite_switch").isChecked());
        leave();
        // Reopening shows News still off, so the choice was kept.
        tapText("Push notifications");
        assertFalse(preference("news_switch").isChecked());
    }

    @Test
    public void aMembersPushTypesAreKeptInParseAcrossLogOutAndLogIn() throws Exception {
        boolean[] registered = {false};
        // The error callback is empty, so a failed registration shows only as the 10 s wait timing
        // out.
        ForecastApi.registerAccount(top(), "lou@example.com", "lou", "secret5", new OnApiRequestDone<Object>() {
            @Override
            public void onSuccess(Object result) {
                registered[0] = true;
            }

            @Override
            public void onError(Exception e) {
            }
        });
        assertTrue(waitFor(() -> registered[0], 10000));
        logIn("lou@example.com", "secret5");
        fromDrawer("Settings");
        tapText("Push notifications");
        // Each tap toggles one type, turning comments, likes and news off for this member.
        for (String type : new String[]{"New comments", "New likes", "News"}) tapText(type);
        leave();
        leave();
        User member = Session.getInstance(top()).getUser();
        // Polls a Parse query for this member's UserPush row with new_likes false; parse returns
        // empty text on error, so a failure just keeps the wait going.
        assertTrue(waitFor(() -> parse("classes/UserPush?where=" + URLEncoder.encode("{\"user_id\":\""
                + member.getId() + "\",\"new_likes\":false}", StandardCharsets.UTF_8)).contains(member.getId() + ""), 15000));

        boolean[] out = {false};
        // Logs out through unSync, then logs in again, so the switches must come back from the
        // stored Parse row.
        ForecastApi.unSync((LoggedUser) member, new UnSyncParser(top()), false, done(out));
        assertTrue(waitFor(() -> out[0], 10000));
        logIn("lou@example.com", "secret5");
        fromDrawer("Settings");
        tapText("Push notifications");
        assertTrue(waitFor(() -> !preference("comments_switch").isChecked(), 10000));
        assertFalse(preference("likes_switch").isChecked() || preference("news_switch").isChecked());
        // Only the untouched types, followers and sessions, come back on.
        assertTrue(preference("new_followers_switch").isChecked() && preference("sessions_in_favorite_switch").isChecked());
        String installation = ParseInstallation.getCurrentInstallation().getInstallationId();
        // The device's installation row must exist on the Parse server.
        assertTrue(parse("installations?where=" + URLEncoder.encode("{\"installationId\":\"" + installation + "\"}",
                StandardCharsets.UTF_8)).contains(installation));
    }

    private void logIn(String email, String password) {
        boolean[] in = {false};
        // Logs the current user in through sync, keeping the stored units, and waits up to 15 s.
        ForecastApi.sync(AppPreferences.getInstance(top()).getUnits(), Session.getInstance(top()).getUser(), email,
                password, false, null, false, new SyncParser(top(), email), done(in));
        assertTrue(waitFor(() -> in[0], 15000));
        String member = String.valueOf(Session.getInstance(top()).getUser().getId());
        // The installation's user_push object must carry this member's id, compared as text.
        assertTrue("the device's push settings are the member's", waitFor(() -> {
            ParseObject push = ParseInstallation.getCurrentInstallation().getParseObject("user_push");
            return push != null && member.equals(push.getString("user_id"));
        }, 10000));
    }

    /** Parse keeps its rows across test classes, while each class's stand-in server numbers its users anew. */
    @BeforeClass
    public static void forgetParsePushUsers() throws Exception {
        // Deletes all UserPush rows once, before any test in the class runs.
        java.net.HttpURLConnection c = parseCall("purge/UserPush");
        c.setRequestMethod("DELETE");
        assertEquals(200, c.getResponseCode());
    }

    /** A call to the Parse server at that path, with its master key. */
    private static java.net.HttpURLConnection parseCall(String path) throws java.io.IOException {
        // The base URL comes from the wisuki.parse system property, with a local default, and the
        // path is appended as given.
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new URL(System.getProperty("wisuki.parse",
                "http://127.0.0.1:1337/parse/") + path).openConnection();
        c.setRequestProperty("X-Parse-Application-Id", "wisuki");
        // The master key lets the queries and the purge reach every user's rows.
        c.setRequestProperty("X-Parse-Master-Key", "standin-master");
        return c;
    }

    /** What the Parse server holds at that path. */
    private static String parse(String path) {
        try (InputStream in = parseCall(path).getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // An empty result makes the callers' contains checks fail, so their waits keep
            // polling.
            return "";
        }
    }

    @Test
    public void helpAndFeedbackOpensThePagesTheStoreTheShareSheetAndResetsTips() throws Exception {
        // Marks the long-tap tip as done first, so Reset tips has a change to show.
        AppPreferences.getInstance(top()).setLongTapTipDone();
        fromDrawer("Help and feedback");
        Activity help = tapText("Help");
        assertTrue(help instanceof WebView);
        String url = shadowOf((android.webkit.WebView) help.findViewById(R.id.webView)).getLastLoadedUrl();
        // Checked by prefix only, up to the start of the query string.
        assertTrue(url, url.startsWith("https://surfreport.example/mobile-apps/help?"));
        leave();

        // Kept because the store and share intents are implicit: tapText leaves them queued on
        // this activity.
        Activity helpScreen = top();
        tapText("Write a review");
        assertEquals("market://details?id=com.prirevia.wisuki",
                shadowOf(helpScreen).getNextStartedActivity().getDataString());
        tapText("Tell a friend");
        // Sharing goes through a chooser started for result; the actual SEND intent is its
        // EXTRA_INTENT.
        Intent chooser = shadowOf(helpScreen).getNextStartedActivityForResult().intent;
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(" http://forecast-app.example/d/app"));

        tapText("Reset tips");
        // Resetting makes LONG_TAP the current tip again.
        assertEquals(AppPreferences.SubtitleTips.LONG_TAP, AppPreferences.getInstance(top()).getCurrentTip());
    }
}
