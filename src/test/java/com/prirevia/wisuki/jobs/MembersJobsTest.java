package com.prirevia.wisuki.jobs;

import static com.prirevia.wisuki.jobs.CommunityJobsTest.feed;
import static com.prirevia.wisuki.jobs.CommunityJobsTest.nextStarted;
import static com.prirevia.wisuki.jobs.CommunityJobsTest.posts;
import static com.prirevia.wisuki.jobs.CommunityJobsTest.root;
import static com.prirevia.wisuki.jobs.CommunityJobsTest.server;
import static com.prirevia.wisuki.jobs.CommunityJobsTest.serverPost;
import static com.prirevia.wisuki.jobs.CommunityJobsTest.shows;
import static com.prirevia.wisuki.jobs.CommunityJobsTest.start;
import static com.prirevia.wisuki.jobs.CommunityJobsTest.tapOn;
import static com.prirevia.wisuki.jobs.CommunityJobsTest.text;
import static com.prirevia.wisuki.jobs.CommunityJobsTest.view;
import static com.prirevia.wisuki.jobs.CommunityJobsTest.waitView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.prirevia.wisuki.AppTestBase;
import com.prirevia.wisuki.R;
import com.prirevia.wisuki.activities.MainActivity;
import com.prirevia.wisuki.activities.Settings;
import com.prirevia.wisuki.community.fragments.FollowerUsers;
import com.prirevia.wisuki.community.fragments.UserFeed;
import com.prirevia.wisuki.community.util.WisukiNotificationManager;
import com.daimajia.swipe.SwipeLayout;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.net.URL;

/**
 * The community's member jobs (J33-J40, J42) through MainActivity against the stand-in server and its shipped
 * members (see CommunityJobsTest); then the rules: 0-based pages of 25 users and the unread counters.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp") // a tall phone: a whole post shows
public class MembersJobsTest extends AppTestBase {

    @After
    public void closeApp() {
        new CommunityJobsTest().closeApp();
    }

    /** The names in a user list the stand-in answers for the member. */
    private static String names(String member, String call, String params) throws Exception {
        JSONArray items = server(member, call, params).getJSONArray("items");
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < items.length(); i++) {
            b.append(items.getJSONObject(i).optJSONObject("user") != null
                    ? items.getJSONObject(i).getJSONObject("user").getString("user_name")
                    : items.getJSONObject(i).getString("user_name")).append(';');
        }
        return b.toString();
    }

    private static boolean serverSays(String member, String call, String params, String part, boolean has) {
        return CommunityJobsTest.serverHolds(() -> names(member, call, params).contains(part) == has);
    }

    /** The first post's author (bruno) from the general feed. */
    private static MainActivity brunosProfile(String member) {
        MainActivity a = start(member);
        tapOn(a, "Community");
        posts(a);
        ListView list = (ListView) waitView(a, "#postRecyclerView"); // its header's suggestions have pictures too
        tap(find(list.getChildAt(list.getHeaderViewsCount()), "#userThumbSDV"), false);
        assertTrue(waitFor(() -> feed(a) instanceof UserFeed, 5000));
        assertTrue(shows(a, "Bruno Costa"));
        return a;
    }

    /** The toolbar's search, on its Members tab. */
    private static void search(MainActivity a, String query) {
        tapOn(a, "Search");
        tapOn(a, "Members");
        type(a, query);
    }

    /** Types the query into the open search, replacing what the box held. */
    private static void type(MainActivity a, String query) {
        View v = waitView(a, "#search_src_text");
        while (!(v instanceof SearchView)) v = (View) v.getParent();
        ((SearchView) v).setQuery(query, true);
        settle(600); // as a reader does; the Spots tab searches the same text 500 ms after it is typed
    }

    private static void menu(Activity a, String title) {
        Menu menu = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
        }
        settle(300);
    }

    /** J33: another member's profile: counters, posts and favourite spots. */
    @Test
    public void memberProfile() {
        MainActivity a = brunosProfile("ana");
        assertEquals("1", ((android.widget.TextView) waitView(a, "#followersCountTV")).getText().toString());
        assertTrue(shows(a, "Clean lines at Tonel"));
        tapOn(a, "#favoriteSpotsTV");
        assertTrue(shows(a, "Guincho, Lisboa, Portugal"));
    }

    /** J34: unfollow (after confirming), then follow again. */
    @Test
    public void unfollowThenFollow() {
        MainActivity a = brunosProfile("ana");
        tapOn(a, "Unfollow");
        assertTrue(shows(a, "Unfollow Bruno Costa?"));
        tapOn(a, "Unfollow");
        assertTrue(shows(a, "Follow"));
        assertTrue(serverSays("ana", "users/getfollowingusers", "list_user_id=1", "Bruno Costa", false));
        tapOn(a, "Follow");
        assertTrue(shows(a, "Unfollow"));
        assertTrue(serverSays("ana", "users/getfollowingusers", "list_user_id=1", "Bruno Costa", true));
    }

    /** J35: a member's followers. */
    @Test
    public void followersList() {
        MainActivity a = brunosProfile("ana");
        tapOn(a, "Followers");
        assertTrue(waitFor(() -> feed(a) instanceof FollowerUsers, 5000));
        assertTrue(shows(a, "Ana Ruiz"));
    }

    /** J36: report a member opened from another member's Following, then block him: his posts leave my feed. */
    @Test
    public void reportThenBlock() throws Exception {
        MainActivity a = start("eva");
        search(a, "chloe");
        tapOn(a, "Chloé Martin");
        tapOn(a, "Following");
        tapOn(a, "Driss Amrani");
        assertTrue(waitFor(() -> feed(a) instanceof UserFeed, 5000));
        menu(a, "Report");
        tapOn(a, "Report");
        menu(a, "Block");
        assertTrue(waitFor(() -> !(feed(a) instanceof UserFeed), 5000));
        assertNull(serverPost("eva", 4));
        assertTrue(waitFor(() -> text(root(a), "driss had a session") == null, 5000));
    }

    /** J37: Settings' blocked members unblocks one. */
    @Test
    public void unblockFromSettings() throws Exception {
        server("driss", "users/blockuser", "block_user_id=2");
        MainActivity a = start("driss");
        tapOn(a, "Navigate up");
        tapOn(a, "Settings");
        Activity settings = Robolectric.buildActivity(Settings.class, nextStarted(a)).setup().get();
        tapOn(settings, "Blocked members");
        Activity blocked = Robolectric.buildActivity(Settings.class, nextStarted(settings)).setup().get();
        assertTrue(shows(blocked, "Bruno Costa"));
        ((SwipeLayout) waitView(blocked, "#swipe")).open(); // a swipe to the left
        tapOn(blocked, "Unblock");
        assertTrue(serverSays("driss", "users/getblockedusers", "list_user_id=4", "Bruno Costa", false));
    }

    /** J38: the search's Members tab finds a member, whose profile opens in the Community tab. */
    @Test
    public void searchMembers() {
        MainActivity a = start("ana");
        search(a, "bruno");
        tapOn(a, "Bruno Costa");
        assertTrue(waitFor(() -> feed(a) instanceof UserFeed, 5000));
        assertTrue(shows(a, "Clean lines at Tonel"));
    }

    /** J38/J39: the Members tab suggests members while its query is empty, and again once a search is cleared. */
    @Test
    public void membersTabSuggestions() {
        MainActivity a = start("driss");
        search(a, "");
        assertTrue(shows(a, "Eva Santos"));
        type(a, "chloe");
        assertTrue(shows(a, "Chloé Martin"));
        type(a, "");
        assertTrue(shows(a, "Eva Santos"));
        assertTrue(waitFor(() -> text(root(a), "Chloé Martin") == null, 5000));
    }

    /** J39: the feed's suggestions: dismiss one, follow another. */
    @Test
    public void suggestionsDismissedAndFollowed() {
        MainActivity a = start("ana");
        tapOn(a, "Community");
        assertTrue(shows(a, "Driss Amrani"));
        assertTrue(shows(a, "Eva Santos"));
        tapOn(a, "#closeRecommendationIV");
        assertTrue(waitFor(() -> text(root(a), "Driss Amrani") == null, 5000));
        tapOn(a, "#followSearchIV");
        assertTrue(serverSays("ana", "users/getfollowingusers", "list_user_id=1", "Eva Santos", true));
        assertTrue(serverSays("ana", "users/getFriendRecommendationsList", "page=0", "Driss", false));
    }

    /** J40: my profile in the Account tab. */
    @Test
    public void ownProfileInAccountTab() {
        MainActivity a = start("ana");
        tapOn(a, "Profile");
        assertTrue(shows(a, "Ana Ruiz"));
        assertEquals("3", ((android.widget.TextView) waitView(a, "#followersCountTV")).getText().toString());
        assertTrue(shows(a, "ana had a session at Tarifa"));
    }

    /** J42 and the unread counters: badges count unread notifications and news; each tab read resets its own. */
    @Test
    public void notificationsAndNewsWithUnreadBadges() {
        MainActivity a = start("ana");
        WisukiNotificationManager counts = WisukiNotificationManager.getInstance();
        assertTrue(waitFor(() -> counts.getCurrentPrivateNotifications() == 12 && counts.getCurrentNewsNotifications() == 2, 5000));
        tapOn(a, "Profile");
        waitView(a, "12");
        waitView(a, "2");
        tapOn(a, "Activity");
        assertTrue(shows(a, "Bruno Costa commented: Nice session"));
        assertEquals(0, counts.getCurrentPrivateNotifications());
        assertEquals(2, counts.getCurrentNewsNotifications());
        tapOn(a, "Featured");
        assertTrue(shows(a, "Swell alert"));
        assertEquals(0, counts.getCurrentPendingNotifications());
        assertFalse(view(a, "#badge") != null);
    }

    /** Users come 25 a page from page 0: a search with 26 results gets its last one on scrolling. */
    @Test
    public void usersPagedByTwentyFive() throws Exception {
        for (int i = 0; i < 26; i++) {
            String base = "http://127.0.0.1:" + server.getPort() + "/blog/register?pass1=secret1&pass2=secret1";
            try (InputStream in = new URL(base + "&user_email=pager" + i + "%40wisuki.test&user_login=pager" + i).openStream()) {
                in.readAllBytes();
            }
        }
        MainActivity a = start("ana");
        search(a, "pager");
        RecyclerView list = (RecyclerView) waitView(a, "#usersList");
        assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 26, 5000));
        assertTrue("25 users, then the footer", list.getAdapter().getItemViewType(25) != list.getAdapter().getItemViewType(0));
        list.scrollToPosition(25);
        assertTrue("page 1 brings the 26th", waitFor(() -> view(a, "#usersList") != null
                && list.getAdapter().getItemViewType(25) == list.getAdapter().getItemViewType(0), 8000));
    }
}
