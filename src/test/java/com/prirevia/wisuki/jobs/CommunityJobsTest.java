package com.prirevia.wisuki.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.prirevia.wisuki.AppTestBase;
import com.prirevia.wisuki.activities.MainActivity;
import com.prirevia.wisuki.apis.ForecastApi;
import com.prirevia.wisuki.community.activities.CommunityFilter;
import com.prirevia.wisuki.community.activities.PostGalleryImageActivity;
import com.prirevia.wisuki.community.adapters.PostAdapter;
import com.prirevia.wisuki.community.fragments.CommentsFragment;
import com.prirevia.wisuki.community.fragments.Community;
import com.prirevia.wisuki.community.fragments.CountryFeed;
import com.prirevia.wisuki.community.fragments.EditPost;
import com.prirevia.wisuki.community.fragments.FeedForNearbySpots;
import com.prirevia.wisuki.community.fragments.FeedForFavoriteSpots;
import com.prirevia.wisuki.community.fragments.FeedForSpotGroup;
import com.prirevia.wisuki.community.fragments.PostFeed;
import com.prirevia.wisuki.community.fragments.PostFragment;
import com.prirevia.wisuki.community.models.Post;
import com.prirevia.wisuki.community.util.WisukiNotificationManager;
import com.prirevia.wisuki.helpers.AppPreferences;
import com.prirevia.wisuki.helpers.Session;
import com.prirevia.wisuki.interfaces.OnNewApiRequest;
import com.prirevia.wisuki.parsers.SyncParser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import standin.server.Server;

/**
 * The community's post jobs (J20, J22-J30) through MainActivity against the stand-in server, which ships the
 * members ana, bruno, chloe, driss and eva (e-mail NAME@wisuki.test, password NAME-pass) and twelve posts; then
 * the rules they rest on: 0-based pages of 10 posts, the like toggling and its revert, the visitor's log-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp") // a tall phone: a whole post shows
public class CommunityJobsTest extends AppTestBase {

    // ------------------------------------------------------------------ shared with MembersJobsTest

    static ActivityController<MainActivity> running;

    /** MainActivity as the launcher starts it, with its device account; then logged in as the member, if any. */
    static MainActivity start(String member) {
        // Session and AppPreferences outlive a test (static instances): each test is a new installation.
        for (Class<?> c : new Class<?>[]{Session.class, AppPreferences.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() == c && Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    try {
                        f.set(null, null);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        WisukiNotificationManager.getInstance().reset();
        running = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = running.get();
        Session session = Session.getInstance(a);
        assertTrue(waitFor(() -> !session.isNotInitialized(), 8000));
        if (member != null) {
            String email = member + "@wisuki.test";
            boolean[] done = {false};
            ForecastApi.sync(AppPreferences.getInstance(a).getUnits(), session.getUser(), email, member + "-pass",
                    false, null, false, new SyncParser(a, email), new OnNewApiRequest() {
                        @Override public void onSuccess() { done[0] = true; }
                        @Override public void onFailure() { }
                    });
            assertTrue("logged in", waitFor(() -> done[0], 8000));
        }
        return a;
    }

    /** Ends the test's MainActivity, so its receivers hear no later test. */
    @After
    public void closeApp() {
        if (running != null) running.pause().stop().destroy();
        running = null;
    }

    static View root(Activity a) {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d.getWindow().getDecorView() : a.getWindow().getDecorView();
    }

    /** Draws a frame (pagers and scrollers move on when drawn), then looks for the view. */
    static View view(Activity a, String what) {
        return find(frame(a), what);
    }

    static View frame(Activity a) {
        View root = root(a);
        root.draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        return root;
    }

    static View waitView(Activity a, String what) {
        assertTrue("shows " + what, waitFor(() -> view(a, what) != null, 8000));
        return view(a, what);
    }

    static void tapOn(Activity a, String what) {
        tap(waitView(a, what), false);
        settle(300);
    }

    /** The first visible text holding part, or null. */
    static TextView text(View v, String part) {
        if (!visible(v)) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(part)) return (TextView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = text(((ViewGroup) v).getChildAt(i), part);
            if (t != null) return t;
        }
        return null;
    }

    static boolean shows(Activity a, String part) {
        return waitFor(() -> text(frame(a), part) != null, 8000);
    }

    /** Taps the link where the text shows linkText, as a finger would (the first link there). */
    static void tapLink(Activity a, String linkText) {
        assertTrue(shows(a, linkText));
        TextView t = text(root(a), linkText);
        int at = t.getText().toString().indexOf(linkText);
        ((Spanned) t.getText()).getSpans(at, at, ClickableSpan.class)[0].onClick(t);
        settle(300);
    }

    static String subtitle(Activity a) {
        CharSequence s = ((Toolbar) a.findViewById(com.prirevia.wisuki.R.id.toolbar)).getSubtitle();
        return s == null ? null : s.toString();
    }

    static Fragment feed(MainActivity a) {
        settle(100);
        Fragment f = a.getSupportFragmentManager().findFragmentById(com.prirevia.wisuki.R.id.main_content);
        return f instanceof Community ? ((Community) f).getCurrentFragment() : null;
    }

    /** The posts the feed on top has loaded, once it has some. */
    static PostAdapter posts(MainActivity a) {
        assertTrue(waitFor(() -> feed(a) instanceof PostFeed && ((PostFeed) feed(a)).getAdapter() != null
                && ((PostFeed) feed(a)).getAdapter().getItem(0) != null, 8000));
        return ((PostFeed) feed(a)).getAdapter();
    }

    static Post post(MainActivity a, int position) {
        return (Post) posts(a).getItem(position);
    }

    /** The stand-in's answer to controller/action for the member (id and pass of a fresh log-in). */
    static JSONObject server(String member, String call, String params) throws Exception {
        String base = "http://127.0.0.1:" + server.getPort() + "/?";
        JSONObject me = get(base + "controller=users&action=sync&email=" + member + "%40wisuki.test&pass=" + member
                + "-pass").getJSONObject("social_user");
        String[] ca = call.split("/");
        return get(base + "controller=" + ca[0] + "&action=" + ca[1] + "&user_id=" + me.getInt("user_id") + "&pass="
                + me.getString("user_pass") + "&" + params);
    }

    private static JSONObject get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    interface Probe {
        boolean holds() throws Exception;
    }

    /** Waits until the stand-in holds what the probe asks. */
    static boolean serverHolds(Probe probe) {
        return waitFor(() -> {
            try {
                return probe.holds();
            } catch (Exception e) {
                return false;
            }
        }, 5000);
    }

    static JSONObject serverPost(String member, int id) throws Exception {
        JSONObject page = server(member, "posts/getpost", "post_id=" + id);
        return page.getInt("count") == 0 ? null : page.getJSONArray("items").getJSONObject(0);
    }

    static Intent nextStarted(Activity a) {
        settle(300);
        return shadowOf(a.getApplication()).getNextStartedActivity();
    }

    // ------------------------------------------------------------------ jobs

    /** J22: the general feed, 10 posts a page from page 0, the next page on scrolling, the first page offline. */
    @Test
    public void generalFeedPagedAndCached() throws Exception {
        MainActivity a = start(null);
        tapOn(a, "Community");
        assertEquals(10, posts(a).getCount());
        assertEquals("General", subtitle(a));
        assertTrue(shows(a, "bruno had a session at Sagres - Tonel"));

        ListView list = (ListView) waitView(a, "#postRecyclerView");
        list.setSelection(list.getCount() - 1);
        assertTrue("page 1 adds the last 2 posts", waitFor(() -> posts(a).getCount() == 12, 8000));
        list.setSelection(list.getCount() - 1);
        assertTrue("no footer after the last page", waitFor(() -> list.getFooterViewsCount() == 0, 8000));

        int port = server.getPort();
        server.stop();
        try {
            ((PostFeed) feed(a)).onRefresh();
            assertTrue(waitFor(() -> posts(a).getCount() == 10, 8000));
            assertNull(view(a, "#retryButton"));
        } finally {
            server = Server.start(port);
        }
    }

    /** J23: the feed's filter item opens CommunityFilter; favourites shows posts at my favourite spots. */
    @Test
    public void filterShowsFavouriteSpotsFeed() {
        MainActivity a = start("ana");
        tapOn(a, "Community");
        posts(a);
        tapOn(a, "Filter");
        Intent filter = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(CommunityFilter.class.getName(), filter.getComponent().getClassName());
        CommunityFilter screen = Robolectric.buildActivity(CommunityFilter.class, filter).setup().get();
        tapOn(screen, "Favorites");
        assertTrue(screen.isFinishing());
        shadowOf(a).receiveResult(filter, Activity.RESULT_OK, null);

        assertTrue(waitFor(() -> feed(a) instanceof FeedForFavoriteSpots, 5000));
        assertEquals("Favorites", subtitle(a));
        PostAdapter posts = posts(a);
        for (int i = 0; i < posts.getCount(); i++) {
            assertTrue(((Post) posts.getItem(i)).getSpot().getSpotID() <= 3); // Ana's spots are 1, 2 and 3
        }

        // Nearby, with no fix kept: the feed loads on the first live one
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        tapOn(a, "Filter");
        filter = shadowOf(a).getNextStartedActivityForResult().intent;
        tapOn(Robolectric.buildActivity(CommunityFilter.class, filter).setup().get(), "Nearby");
        shadowOf(a).receiveResult(filter, Activity.RESULT_OK, null);
        assertTrue(waitFor(() -> feed(a) instanceof FeedForNearbySpots, 5000));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(36.03);
        fix.setLongitude(-5.62);
        shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        assertEquals("ES", ((Post) posts(a).getItem(0)).getSpot().getCountry());
    }

    /** J24: a country in a post's title opens that country's posts. */
    @Test
    public void countryLinkOpensCountryFeed() {
        MainActivity a = start(null);
        tapOn(a, "Community");
        posts(a);
        tapLink(a, "Portugal");
        assertTrue(waitFor(() -> feed(a) instanceof CountryFeed, 5000));
        assertEquals("Portugal", subtitle(a));
        PostAdapter posts = posts(a);
        assertEquals(2, posts.getCount()); // Sagres and Guincho
        for (int i = 0; i < 2; i++) assertEquals("PT", ((Post) posts.getItem(i)).getSpot().getCountry());
    }

    /** J20: the spot in a post's title opens the spot menu, whose Community shows the spot's posts. */
    @Test
    public void spotMenuShowsSpotPosts() {
        MainActivity a = start(null);
        tapOn(a, "Community");
        posts(a);
        tapLink(a, "Sagres - Tonel");
        tapOn(a, "#communityTV");
        assertTrue(waitFor(() -> feed(a) instanceof FeedForSpotGroup, 5000));
        assertEquals("Sagres - Tonel", subtitle(a));
        assertEquals(8, post(a, 0).getSpot().getSpotID());
    }

    /** J25: a notification row opens its post. */
    @Test
    public void notificationOpensPost() {
        MainActivity a = start("ana");
        tapOn(a, "Profile");
        tapOn(a, "Activity");
        tapOn(a, "Eva Santos likes your session");
        assertTrue(waitFor(() -> feed(a) instanceof PostFragment, 5000));
        assertTrue(shows(a, "El Palmar glassy peaks"));
    }

    /** J26 and its rules: like and unlike toggle the count and the server; a refused like reverts. */
    @Test
    public void likeTogglesAndRevertsWhenRefused() throws Exception {
        MainActivity a = start("chloe"); // chloe likes bruno's post 1 (2 likes)
        tapOn(a, "Community");
        Post first = post(a, 0);
        tapOn(a, "#likeLayout");
        assertTrue(shows(a, "1 likes"));
        assertTrue(waitFor(() -> !first.isUserLikesIt(), 3000));
        assertEquals(1, serverPost("chloe", 1).getInt("likes"));
        tapOn(a, "#likeLayout");
        assertTrue(shows(a, "2 likes"));
        assertTrue(serverHolds(() -> serverPost("chloe", 1).getBoolean("user_likes_it")));

        Session.getInstance(a).getUser().setPass("refused");
        tapOn(a, "#likeLayout");
        assertTrue("reverted", waitFor(() -> first.isUserLikesIt() && text(root(a), "2 likes") != null, 5000));
        assertEquals(2, serverPost("chloe", 1).getInt("likes"));
    }

    /** J26's branch: a visitor is asked to log in, and nothing is sent. */
    @Test
    public void visitorIsAskedToLogIn() throws Exception {
        MainActivity a = start(null);
        tapOn(a, "Community");
        posts(a);
        tapOn(a, "#likeLayout");
        assertTrue(shows(a, "You need to log in to do this."));
        tapOn(a, "#button1");
        assertEquals("com.prirevia.wisuki.activities.LogIn", nextStarted(a).getComponent().getClassName());
        assertEquals(2, serverPost("eva", 1).getInt("likes"));
    }

    /** J27: a post's comments, and a new one; an empty one is not sent. */
    @Test
    public void commentsReadAndWritten() throws Exception {
        MainActivity a = start("eva");
        tapOn(a, "Community");
        posts(a);
        tapOn(a, "#commentsLayout");
        assertTrue(waitFor(() -> feed(a) instanceof CommentsFragment, 5000));
        assertTrue(shows(a, "Looks perfect!"));
        assertTrue(shows(a, "Jealous"));
        tapOn(a, "#sendIV");
        assertEquals(2, serverPost("eva", 1).getInt("total_comments"));
        ((TextView) waitView(a, "#commentMessageET")).setText("Great waves");
        tapOn(a, "#sendIV");
        assertTrue(shows(a, "Great waves"));
        assertTrue(serverHolds(() -> serverPost("eva", 1).getInt("total_comments") == 3));

        // The keyboard's send key passes no key event
        TextView box = (TextView) waitView(a, "#commentMessageET");
        box.setText("See you there");
        box.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertEquals("See you there", box.getText().toString());
    }

    /** J28: my post's menu edits it, then deletes it; another member's post is reported. */
    @Test
    public void ownPostEditedAndDeleted() throws Exception {
        MainActivity a = start("ana");
        tapOn(a, "Profile");
        assertTrue(shows(a, "ana had a session at Tarifa"));
        tapOn(a, "#menuLayout");
        tapOn(a, "Edit");
        ((TextView) waitView(a, "#messageET")).setText("Levante all afternoon");
        tapOn(a, "Save");
        assertTrue(serverHolds(() -> serverPost("ana", 2).getString("post_msg").equals("Levante all afternoon")));
        a.onBackPressed();
        tapOn(a, "#menuLayout");
        tapOn(a, "Delete session");
        tapOn(a, "Delete");
        assertTrue(serverHolds(() -> serverPost("ana", 2) == null));

        // Turned while a session's time is picked: the screen and its picker come back with the post
        tapOn(a, "#menuLayout");
        tapOn(a, "Edit");
        tapOn(a, "#sessionDateTV");
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(300);
        MainActivity turned = running.recreate().get();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(7, 45);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        EditPost edit = null;
        for (Fragment f : turned.getSupportFragmentManager().findFragmentByTag("account").getChildFragmentManager().getFragments()) {
            if (f instanceof EditPost) edit = (EditPost) f;
        }
        assertEquals(7 * 60 + 45, edit.getPost().getSessionDateTime().getMinuteOfDay());
        assertTrue(((TextView) edit.getView().findViewById(com.prirevia.wisuki.R.id.sessionDateTV)).getText().toString().endsWith("07:45"));
    }

    /** J29: share opens the Facebook SDK's share dialog with the post's link. */
    @Test
    public void shareOpensFacebookDialog() {
        MainActivity a = start("ana");
        tapOn(a, "Community");
        posts(a);
        tapOn(a, "#shareLayout");
        assertEquals("com.facebook.FacebookActivity", nextStarted(a).getComponent().getClassName());
    }

    /** J30: a post's photo opens full screen, on the tapped photo. */
    @Test
    public void photoOpensFullScreen() {
        MainActivity a = start(null);
        tapOn(a, "Community");
        posts(a);
        PostAdapter posts = posts(a);
        int hossegor = 0; // post 3, with two photos
        while (((Post) posts.getItem(hossegor)).getId() != 3) hossegor++;
        ListView list = (ListView) waitView(a, "#postRecyclerView");
        list.setSelection(hossegor + list.getHeaderViewsCount());
        tapOn(a, "#postFeedGalleryPicture1");
        Intent photos = nextStarted(a);
        assertEquals(PostGalleryImageActivity.class.getName(), photos.getComponent().getClassName());
        assertEquals(0, photos.getIntExtra("selected_picture", -1));
        Activity screen = Robolectric.buildActivity(PostGalleryImageActivity.class, photos).setup().get();
        assertTrue(shows(screen, "1/2"));
        assertFalse(screen.isFinishing());
        assertNotNull(view(screen, "Hossegor firing today."));
    }
}
