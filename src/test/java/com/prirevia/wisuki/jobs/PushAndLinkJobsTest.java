/*
 * Drives the app's push and shared-link entry points under Robolectric. A helper broadcasts
 * Parse's receive intent with a JSON payload, and the tests then read the posted notifications
 * from the shadow NotificationManager. A tap is simulated by taking the saved intent out of a
 * notification's content PendingIntent and handing it to a fresh receiver; the activity started
 * next is the tap's result. The schedule test writes the notification preferences through
 * AppPreferences before each push, and every test first sets up MainActivity and waits until the
 * Session reports it is initialised.
 */
package com.prirevia.wisuki.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.prirevia.wisuki.AppTestBase;
import com.prirevia.wisuki.activities.MainActivity;
import com.prirevia.wisuki.community.fragments.Community;
import com.prirevia.wisuki.community.fragments.SocialActivityFragment;
import com.prirevia.wisuki.community.models.AlertPush;
import com.prirevia.wisuki.community.util.WisukiNotificationManager;
import com.prirevia.wisuki.helpers.AppPreferences;
import com.prirevia.wisuki.helpers.Broadcaster;
import com.prirevia.wisuki.helpers.Session;
import com.prirevia.wisuki.notifications_receivers.GeneralNotificationReceiver;
import com.prirevia.wisuki.notifications_receivers.NewForecastReceiver;
import com.prirevia.wisuki.shared_prefereces.Notifications;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * J57–J59: what the OS starts. Pushes arrive as Parse delivers them (the broadcast
 * com.parse.push.intent.RECEIVE to the app's package with the JSON in com.parse.Data) and a tap on the
 * notification comes back as its OPEN intent; a post's shared link reaches MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PushAndLinkJobsTest extends AppTestBase {

    /**
     * Shared by every helper: broadcasts, notification lookups and started-activity checks all go
     * through this application.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    private void push(String data) {
        // setPackage makes the broadcast explicit, so only receivers in the app's own package get
        // it.
        app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("com.parse.Data", data));
        settle(100);
    }

    /** A tap on the notification: Android sends its intent back to the receiver that posted it. */
    private Intent tapNotification(int id, BroadcastReceiver receiver) {
        // Clears activities started earlier, so the getNextStartedActivity call at the end returns
        // the one this tap caused.
        shadowOf(app).clearNextStartedActivities();
        // getNotification returns null for an id that was never posted, so this line throws a
        // NullPointerException unless callers tap an id they have already seen.
        Intent open = shadowOf(shadowOf(notifications).getNotification(id).contentIntent).getSavedIntent();
        // A tap is expected to come back as the OPEN action rather than start an activity
        // directly.
        assertEquals("com.parse.push.intent.OPEN", open.getAction());
        // The receiver is called directly, as the system would deliver the PendingIntent's
        // broadcast.
        receiver.onReceive(app, open);
        settle(100);
        // Null if the receiver started nothing.
        return shadowOf(app).getNextStartedActivity();
    }

    private static String text(Notification n) {
        return n.extras.getString(Notification.EXTRA_TEXT);
    }

    private ActivityController<MainActivity> startApp() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Waits up to 10 s for the Session to initialise before any test goes on.
        assertTrue(waitFor(() -> !Session.getInstance(app).isNotInitialized(), 10000));
        return main;
    }

    /**
     * Clears the day and cycle lists and adds exactly one entry to each before saving, so every
     * call replaces the whole schedule instead of adding to the previous one.
     */
    private void chooseSchedule(boolean pushOn, Notifications.NotificationDays day, Notifications.NotificationCycles cycle) {
        Notifications n = AppPreferences.getInstance(app).getNotifications();
        n.setPushNotificationsOn(pushOn);
        n.getNotificationDays().clear();
        n.addNotificationDay(day);
        n.getNotificationCycles().clear();
        n.addNotificationCycle(cycle);
        AppPreferences.getInstance(app).saveNotifications(n);
    }

    @Test
    public void forecastPushShowsOnlyWhenOnForTodayAndTheCycleAndOpensTheApp() {
        // Started and then sent to the background, so the forecast pushes arrive with no visible
        // activity.
        startApp().pause().stop();
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting one gives an index from 0 to 6,
        // e.g. Wednesday 4 gives index 3.
        Notifications.NotificationDays today = Notifications.NotificationDays.values()[
                Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1];
        // % 7 picks the next day: Wednesday 4 gives index 4, and Saturday 7 wraps to index 0.
        Notifications.NotificationDays otherDay = Notifications.NotificationDays.values()[
                Calendar.getInstance().get(Calendar.DAY_OF_WEEK) % 7];
        // The alert value is itself a JSON string that holds the cycle, hence the double escaping.
        String c06 = "{\"alert\":\"{\\\"cycle\\\":\\\"c06\\\"}\"}";
        String c12 = "{\"alert\":\"{\\\"cycle\\\":\\\"c12\\\"}\"}";

        chooseSchedule(true, today, Notifications.NotificationCycles.C06);
        // A cycle that is not in the schedule must post nothing.
        push(c12);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        push(c06);
        // Forecast notifications use id 2; id 1 belongs to community pushes and must stay empty
        // here.
        Notification shown = shadowOf(notifications).getNotification(2);
        assertEquals("Forecast updated", text(shown));
        assertEquals("Forecast", shown.getChannelId());
        assertNotNull(notifications.getNotificationChannel("Forecast"));
        assertNull("the community receiver leaves it", shadowOf(notifications).getNotification(1));

        Intent opened = tapNotification(2, new NewForecastReceiver());
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        // A start from a receiver's non-activity context needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Cleared so the next two pushes are checked against an empty list.
        notifications.cancelAll();
        // Two negative cases follow: the right cycle on another day, then the right day and cycle
        // with push turned off.
        chooseSchedule(true, otherDay, Notifications.NotificationCycles.C06);
        push(c06);
        chooseSchedule(false, today, Notifications.NotificationCycles.C06);
        push(c06);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void communityPushCountsUnreadTellsTheOpenAppAndOpensTheActivityFeed() {
        ActivityController<MainActivity> main = startApp();
        List<Object> received = new ArrayList<>();
        // Records the alert type carried by each new-notification broadcast.
        Broadcaster.registerForNewNotificationReceived(app, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getSerializableExtra(
                        Broadcaster.getBroadcastKey(Broadcaster.BroadcastTypes.NEW_NOTIFICATION_RECEIVED)));
            }
        });
        WisukiNotificationManager counters = WisukiNotificationManager.getInstance();
        // The counters are read as baselines, so the checks below compare differences, not
        // absolute counts.
        int unreadPrivate = counters.getCurrentPrivateNotifications();
        int unreadNews = counters.getCurrentNewsNotifications();

        // Expected: type 3 with scope 0 counts as private and arrives as NEW_POST, and the text is
        // the loc-key's string filled with the two args.
        push("{\"alert\":{\"loc-key\":\"COMPostTitle\",\"loc-args\":[\"ana\",\"Tarifa\"]},\"type\":3,\"scope\":0,\"action\":2}");
        Notification shown = shadowOf(notifications).getNotification(1);
        assertEquals("ana had a session at Tarifa", text(shown));
        assertEquals("Community", shown.getChannelId());
        assertEquals(List.of(AlertPush.AlertType.NEW_POST), received);
        assertEquals(unreadPrivate + 1, counters.getCurrentPrivateNotifications());
        assertEquals(unreadNews, counters.getCurrentNewsNotifications());

        // While paused, the push must still post and be counted but must not be broadcast.
        main.pause();
        // Scope 1 counts as news, and the notification replaces the one at id 1.
        push("{\"alert\":{\"loc-key\":\"News\",\"loc-args\":[]},\"type\":5,\"scope\":1}");
        assertEquals("News", text(shadowOf(notifications).getNotification(1)));
        assertEquals("only while the app is open", 1, received.size());
        assertEquals(unreadNews + 1, counters.getCurrentNewsNotifications());

        Intent opened = tapNotification(1, new GeneralNotificationReceiver());
        assertEquals(Community.FeedType.SOCIAL_ACTIVITY, opened.getSerializableExtra("feed_type"));
        // Delivering the tap's intent through newIntent checks that Community switches to the
        // activity feed.
        main.resume().newIntent(opened);
        assertTrue(waitFor(() -> ((Community) main.get().getSupportFragmentManager().findFragmentByTag("community"))
                .getCurrentFragment() instanceof SocialActivityFragment, 5000));

        // With no type but action 3, the same tap opens the gallery feed instead.
        push("{\"alert\":{\"loc-key\":\"News\",\"loc-args\":[]},\"scope\":1,\"action\":3}");
        assertEquals(Community.FeedType.GALLERY,
                tapNotification(1, new GeneralNotificationReceiver()).getSerializableExtra("feed_type"));
    }

    @Test
    public void aPostsSharedLinkOpensThatPost() throws Exception {
        ActivityController<MainActivity> main = startApp();
        JSONObject post = SettingsJobsTest.ask("posts/getpost", "post_id", "2").getJSONArray("items").getJSONObject(0);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(post.getString("fb_app_link")))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // Checks that the manifest routes a browsable VIEW of this link to MainActivity.
        assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);

        main.newIntent(link);
        // The test passes once the post's message appears anywhere in the window within 5 s.
        assertTrue(waitFor(() -> find(main.get().getWindow().getDecorView(), post.optString("post_msg")) != null, 5000));
    }
}
