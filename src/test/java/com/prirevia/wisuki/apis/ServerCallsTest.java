/*
 * Tests ForecastApi and CommunityApi calls against a server started afresh on a free port for each
 * test, with the system property wisuki.server pointing at it. Each call reports through an
 * adapter that writes an outcome into a one-element String array. await then runs the main looper
 * until that outcome is set, and the test checks the parser's result. Running with a plain
 * Application keeps the app's own start-up out of these calls.
 */
package com.prirevia.wisuki.apis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.prirevia.wisuki.community.api.CommunityApi;
import com.prirevia.wisuki.community.models.SocialUser;
import com.prirevia.wisuki.interfaces.CommunityRequestDone;
import com.prirevia.wisuki.interfaces.OnApiRequestDone;
import com.prirevia.wisuki.interfaces.OnNewApiRequest;
import com.prirevia.wisuki.objects.LoggedUser;
import com.prirevia.wisuki.objects.Spot;
import com.prirevia.wisuki.objects.User;
import com.prirevia.wisuki.parsers.FirstLoginParser;
import com.prirevia.wisuki.parsers.ForecastParser;
import com.prirevia.wisuki.parsers.InitAppParser;
import com.prirevia.wisuki.parsers.SpotListParser;
import com.prirevia.wisuki.parsers.TideParser;
import com.prirevia.wisuki.parsers.WebcamIndexParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.server.Server;

/**
 * ForecastApi and CommunityApi calls against the in-process stand-in server, one per kind of request: GET with
 * a JSON object, a JSON array and bytes, a POST, an encrypted call, a community call and the offline cache.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ServerCallsTest {

    /**
     * Set to null by the forecast test once it has stopped the server itself.
     */
    private Server server;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the server choose a free port, read back below.
        server = Server.start(0);
        System.setProperty("wisuki.server", "http://127.0.0.1:" + server.getPort() + "/");
    }

    @After
    public void stopServer() {
        // The null check skips the stop when a test has already stopped the server.
        if (server != null) server.stop();
    }

    /** Idles the main looper until the outcome is set. */
    static String await(String[] outcome) throws InterruptedException {
        // Up to 3000 rounds of running queued main-looper tasks, 5 ms apart, so callbacks posted
        // to the main thread get to run; on timeout this returns null and the caller's assertion
        // fails.
        for (int i = 0; i < 3000 && outcome[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return outcome[0];
    }

    /**
     * Records "success" or "failure", whichever callback comes first to set the slot.
     */
    static OnNewApiRequest into(String[] outcome) {
        return new OnNewApiRequest() {
            @Override public void onSuccess() { outcome[0] = "success"; }
            @Override public void onFailure() { outcome[0] = "failure"; }
        };
    }

    /**
     * A Spot that carries only an id.
     */
    static Spot spot(int id) {
        Spot s = new Spot();
        s.setSpotID(id);
        return s;
    }

    @Test
    public void nearbySpotsComeWithinTheRadiusNearestFirst() throws Exception {
        SpotListParser parser = new SpotListParser(context, false);
        String[] outcome = {null};
        ForecastApi.getNearbySpots(parser, "36.1", "-5.7", "60", "1", into(outcome));
        assertEquals("success", await(outcome));
        List<Integer> ids = new ArrayList<>();
        List<Double> distances = new ArrayList<>();
        for (Spot s : parser.getResult()) {
            ids.add(s.getSpotID());
            distances.add(s.getDistance());
        }
        // The server's data puts spots 2, 1 and 3 inside this 60 radius, in that order.
        assertEquals(List.of(2, 1, 3), ids);
        List<Double> sorted = new ArrayList<>(distances);
        Collections.sort(sorted);
        // Distances must already be ascending, so sorting a copy must give back the same list.
        assertEquals(sorted, distances);
        assertTrue(distances.get(2) <= 60);
    }

    @Test
    public void tideArrayGivesOneHeightPerForecastHour() throws Exception {
        TideParser parser = new TideParser();
        String[] outcome = {null};
        ForecastApi.getTide(spot(9), parser, into(outcome));
        assertEquals("success", await(outcome));
        double[] heights = parser.getResult();
        // 240 heights are expected, one for each forecast hour.
        assertEquals(240, heights.length);
        double min = heights[0], max = heights[0];
        for (double h : heights) {
            min = Math.min(min, h);
            max = Math.max(max, h);
        }
        // The spread must exceed 1 in the parser's units, so a flat series fails.
        assertTrue("a tide rises and falls, here " + min + ".." + max, max - min > 1);
    }

    @Test
    public void webcamIndexIsAZipWithAPictureOfEachCameraOfTheSpot() throws Exception {
        WebcamIndexParser parser = new WebcamIndexParser(context);
        String[] outcome = {null};
        ForecastApi.getWebcamsIndex(spot(1), parser, 320, into(outcome));
        assertEquals("success", await(outcome));
        List<String> names = new ArrayList<>();
        for (ZipEntry e : Collections.list(parser.getResult().entries())) names.add(e.getName());
        // Names are sorted before comparing, so the order of the zip's entries does not matter.
        Collections.sort(names);
        assertEquals(List.of("101.jpg", "106.jpg"), names);
    }

    @Test
    public void registerPostsTheEncryptedFormAndRefusesTheSameEmailTwice() throws Exception {
        String[] first = {null}, second = {null};
        ForecastApi.registerAccount(context, "ana@example.org", "ana.k", "secret1", done(first));
        assertEquals("success", await(first));
        ForecastApi.registerAccount(context, "ana@example.org", "ana.k2", "secret1", done(second));
        // The second registration reuses the email with another login and must fail; done()
        // records "error " plus the message.
        assertTrue(await(second).startsWith("error"));
    }

    @Test
    public void isFirstLoginTravelsEncryptedAndIsAnsweredForTheAccount() throws Exception {
        String[] registered = {null};
        ForecastApi.registerAccount(context, "bo@example.org", "bo", "secret2", done(registered));
        assertEquals("success", await(registered));
        // The terminal user is given only an id of 1 and a password.
        User terminal = new User().setId(1).setPass("x");

        FirstLoginParser known = new FirstLoginParser(context);
        String[] first = {null};
        ForecastApi.isFirstLogin(terminal, (LoggedUser) new LoggedUser().setEmail("bo@example.org").setPass("secret2"),
                false, known, into(first));
        assertEquals("success", await(first));
        assertTrue(known.getResult());

        String[] unknown = {null};
        ForecastApi.isFirstLogin(terminal, (LoggedUser) new LoggedUser().setEmail("nobody@example.org").setPass("x"),
                false, new FirstLoginParser(context), into(unknown));
        // An email with no account ends in onFailure.
        assertEquals("failure", await(unknown));
    }

    @Test
    public void forecastFallsBackToTheCachedOneWhenTheServerIsDown() throws Exception {
        ForecastParser live = new ForecastParser(spot(5));
        String[] up = {null};
        ForecastApi.getForecast(context, spot(5), live, into(up));
        assertEquals("success", await(up));
        assertEquals("Atlantic/Canary", live.getResult().getTimezoneId());
        // The live forecast is expected to hold 3 × 80 − 2 = 238 plain conditions.
        assertEquals(3 * 80 - 2, live.getResult().getPlainConditions().size());

        server.stop();
        // Nulling the field keeps stopServer from stopping it again.
        server = null;
        ForecastParser offline = new ForecastParser(spot(5));
        String[] down = {null};
        ForecastApi.getForecast(context, spot(5), offline, into(down));
        // With the server down, the call still succeeds from the copy kept by the first fetch; the
        // first entry's wind average must match exactly (delta 0).
        assertEquals("success", await(down));
        assertEquals(live.getResult().getPlainConditions().get(0).getWindAverage(),
                offline.getResult().getPlainConditions().get(0).getWindAverage(), 0);

        ForecastParser neverFetched = new ForecastParser(spot(6));
        String[] none = {null};
        ForecastApi.getForecast(context, spot(6), neverFetched, into(none));
        // Spot 6 was never fetched, so there is no kept copy and the call fails.
        assertEquals("failure", await(none));
    }

    @Test
    public void communitySearchFindsARegisteredMemberForAnAuthenticatedUser() throws Exception {
        String[] registered = {null};
        ForecastApi.registerAccount(context, "cleo@example.org", "cleo", "secret3", done(registered));
        assertEquals("success", await(registered));
        InitAppParser init = new InitAppParser(context);
        String[] started = {null};
        ForecastApi.initApp("device-1", (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE), init,
                into(started));
        assertEquals("success", await(started));
        // The user returned by initApp supplies the id and password for the community calls.
        User user = init.getResult();

        List<String> logins = new ArrayList<>();
        String[] found = {null};
        CommunityApi.search(user, 0, "CLE", new CommunityRequestDone<ArrayList<SocialUser>>() {
            @Override public void onSuccess(ArrayList<SocialUser> users) {
                for (SocialUser u : users) logins.add(u.getLogin());
                found[0] = "success";
            }
            @Override public void onError(ErrorCode code) { found[0] = code.name(); }
        });
        assertEquals("success", await(found));
        // The upper-case query "CLE" still finds the login "cleo", so the match ignores case.
        assertEquals(List.of("cleo"), logins);

        String[] refused = {null};
        CommunityApi.search(new User().setId(user.getId()).setPass("wrong"), 0, "cle", new CommunityRequestDone<ArrayList<SocialUser>>() {
            @Override public void onSuccess(ArrayList<SocialUser> users) { refused[0] = "success"; }
            @Override public void onError(ErrorCode code) { refused[0] = code.name(); }
        });
        // The same id with a wrong password is expected to fail as PARSER_ERROR.
        assertEquals("PARSER_ERROR", await(refused));
    }

    /**
     * Like into(), but for calls that report an exception: the outcome is "success" or "error "
     * plus the exception's message.
     */
    static OnApiRequestDone<Object> done(String[] outcome) {
        return new OnApiRequestDone<Object>() {
            @Override public void onSuccess(Object result) { outcome[0] = "success"; }
            @Override public void onError(Exception e) { outcome[0] = "error " + e.getMessage(); }
        };
    }
}
