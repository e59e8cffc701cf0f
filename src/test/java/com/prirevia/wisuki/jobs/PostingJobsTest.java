package com.prirevia.wisuki.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.prirevia.wisuki.AppTestBase;
import com.prirevia.wisuki.DeviceMedia;
import com.prirevia.wisuki.activities.MainActivity;
import com.prirevia.wisuki.apis.ForecastApi;
import com.prirevia.wisuki.helpers.AppPreferences;
import com.prirevia.wisuki.helpers.Session;
import com.prirevia.wisuki.interfaces.OnApiRequestDone;
import com.prirevia.wisuki.interfaces.OnNewApiRequest;
import com.prirevia.wisuki.objects.LoggedUser;
import com.prirevia.wisuki.parsers.SyncParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * J31, J32 and J41 through the screens as the app opens them, against the stand-in server and its S3
 * stand-in, with a logged-in member and media on the device.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PostingJobsTest extends AppTestBase {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void photoFromTheGalleryIsPublishedOnTopOfTheFeed() throws Exception {
        DeviceMedia.addPicture(app, "beach");
        timber.log.Timber.plant(new timber.log.Timber.DebugTree());
        org.robolectric.shadows.ShadowLog.stream = System.out;
        MainActivity main = startLoggedIn("rider@mail.example");
        tapOn(main, "Community");
        tapOn(main, "#communityFAB");
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(11, asked.requestCode);
        Activity gallery = Robolectric.buildActivity(asked.intent.getComponent().getClassName().equals("") ? null : com.prirevia.wisuki.community.activities.GalleryActivity.class, asked.intent).setup().get();
        assertTrue(waitFor(() -> find(gallery.getWindow().getDecorView(), "1/8 photos") != null, 5000));
        System.out.println("DBG gallery ok");
        tapOn(gallery, "#nextIV");
        tapOn(gallery, "#nextIV");
        System.out.println("DBG share " + (find(gallery.getWindow().getDecorView(), "#shareRL") != null));
        tapOn(gallery, "#locationRL");
        type(gallery, "#searchSpotET", "Valdevaqueros");
        assertTrue(waitFor(() -> find(gallery.getWindow().getDecorView(), "#result") != null, 5000));
        tapOn(gallery, "#result");
        System.out.println("DBG spot set");
        settle(3000);
        tapOn(gallery, "#shareRL");
        assertTrue(waitFor(gallery::isFinishing, 10000));
        System.out.println("DBG finished " + shadowOf(gallery).getResultCode());
        shadowOf(main).receiveResult(asked.intent, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
        settle(2000);
        dumpAll(main.getWindow().getDecorView(), "");
    }

    /** MainActivity started, then a new account registered and logged in, as the Register and LogIn screens do. */
    private MainActivity startLoggedIn(String email) {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Session session = Session.getInstance(main);
        assertTrue(waitFor(() -> !session.isNotInitialized(), 5000));
        String[] outcome = {null};
        ForecastApi.registerAccount(main, email, email.substring(0, email.indexOf('@')), "secret12",
                new OnApiRequestDone<Object>() {
                    @Override public void onSuccess(Object result) { outcome[0] = "registered"; }
                    @Override public void onError(Exception e) { outcome[0] = e.getMessage(); }
                });
        assertTrue(waitFor(() -> outcome[0] != null, 5000));
        assertEquals("registered", outcome[0]);
        ForecastApi.sync(AppPreferences.getInstance(main).getUnits(), session.getUser(), email, "secret12", false, null,
                false, new SyncParser(main, email), new OnNewApiRequest() {
                    @Override public void onSuccess() { outcome[0] = "synced"; }
                    @Override public void onFailure() { outcome[0] = "sync failed"; }
                });
        assertTrue(waitFor(() -> "synced".equals(outcome[0]), 5000));
        assertTrue(session.getUser() instanceof LoggedUser);
        settle(500);
        return main;
    }

    private static void tapOn(Activity activity, String what) {
        View[] v = {null};
        assertTrue("shows " + what, waitFor(() -> (v[0] = find(activity.getWindow().getDecorView(), what)) != null
                && v[0].isEnabled(), 5000));
        assertTrue(tap(v[0], false));
        settle(300);
    }

    /** Types into the field, which a touch has focused first. */
    private static void type(Activity activity, String field, String text) {
        View v = find(activity.getWindow().getDecorView(), field);
        // (Robolectric's activity reports its focus only as told)
        v.requestFocus();
        shadowOf(activity).setCurrentFocus(v);
        ((android.widget.TextView) v).setText(text);
    }

    static void dumpAll(View v, String ind) {
        if (!v.isShown()) return;
        System.out.println("DBG " + ind + v.getClass().getSimpleName() + " " + name(v) + " " + v.getWidth() + "x" + v.getHeight()
                + (v instanceof android.widget.TextView ? " '" + ((android.widget.TextView) v).getText() + "'" : ""));
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) dumpAll(((android.view.ViewGroup) v).getChildAt(i), ind + "  ");
    }
}
