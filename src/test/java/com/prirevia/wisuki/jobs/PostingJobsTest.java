/*
 * Drives the app's posting flows through Robolectric against a local server: publishing a gallery
 * photo, a camera photo and a trimmed video, changing then removing the profile picture, the rules
 * that enable publishing, a failed upload, and the video trimmer's pointer limits. Every test
 * begins with startLoggedIn, which builds MainActivity, waits for its session, then registers and
 * syncs a fresh account. openGallery captures the intent MainActivity asked to start, and the test
 * builds GalleryActivity from it by hand, because Robolectric starts no activity on its own. The
 * outcome is read back either by feeding the gallery's result to MainActivity with receiveResult
 * or from SharedMemoryManager's selected post. The helpers poll with waitFor and settle so
 * asynchronous UI and network work can finish, and fetch maps media hosts onto the server's /s3/
 * path.
 */
package com.prirevia.wisuki.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.prirevia.wisuki.AppTestBase;
import com.prirevia.wisuki.DeviceCamera;
import com.prirevia.wisuki.DeviceMedia;
import com.prirevia.wisuki.DeviceVideoDecoder;
import com.prirevia.wisuki.activities.MainActivity;
import com.prirevia.wisuki.apis.ForecastApi;
import com.prirevia.wisuki.community.activities.GalleryActivity;
import com.prirevia.wisuki.community.models.Post;
import com.prirevia.wisuki.community.ui.VideoTrimmerLayout;
import com.prirevia.wisuki.community.util.VideoUtil;
import com.prirevia.wisuki.helpers.AppPreferences;
import com.prirevia.wisuki.helpers.Session;
import com.prirevia.wisuki.helpers.SharedMemoryManager;
import com.prirevia.wisuki.interfaces.OnApiRequestDone;
import com.prirevia.wisuki.interfaces.OnNewApiRequest;
import com.prirevia.wisuki.objects.LoggedUser;
import com.prirevia.wisuki.parsers.SyncParser;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.server.Server;

/**
 * J31, J32 and J41 through the screens as the app opens them, against the stand-in server and its S3
 * stand-in, with a logged-in member and media on the device.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {DeviceVideoDecoder.class, DeviceCamera.class})
public class PostingJobsTest extends AppTestBase {

    // The application every test adds device media to and grants permissions on.
    private final Application app = RuntimeEnvironment.getApplication();

    // One picture on the device, the Surfing activity and a spot; after Share the post must end
    // PUBLISHED and its served photo must be a real JPEG.
    @Test
    public void photoFromTheGalleryIsPublishedOnTopOfTheFeed() throws Exception {
        DeviceMedia.addPicture(app, "beach");
        MainActivity main = startLoggedIn("rider@mail.example");
        ShadowActivity.IntentForResult asked = openGallery(main);
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, asked.intent).setup().get();
        // Waits for the library's "1/8 photos" label, so Next is not tapped on a library that has
        // not loaded yet; on an empty library Next stays put.
        assertTrue(waitFor(() -> find(gallery.getWindow().getDecorView(), "1/8 photos") != null, 5000));
        // The first Next leaves the library for the activity choice, and the second reaches the
        // details screen, where the spot row lives.
        tapOn(gallery, "#nextIV");
        tapOn(gallery, "Surfing");
        tapOn(gallery, "#nextIV");
        chooseSpot(gallery, "Valdevaqueros", "Valdevaqueros, Andalucía, Spain");
        tapOn(gallery, "#shareRL");
        assertTrue(waitFor(gallery::isFinishing, 15000));
        // The gallery's result code and intent go back to MainActivity against the same intent it
        // asked with; without this step MainActivity never opens the new post.
        shadowOf(main).receiveResult(asked.intent, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());

        // The new post opens on top of the feed: first uploading its forecast, then published with it
        View decor = main.getWindow().getDecorView();
        // Both the label's appearance and its later disappearance are awaited, which shows the
        // forecast step actually ran rather than being skipped.
        assertTrue(waitFor(() -> find(decor, "Generating forecast…") != null, 3000));
        assertTrue(waitFor(() -> find(decor, "Generating forecast…") == null, 8000));
        Post post = SharedMemoryManager.getInstance(main).getSelectedPost();
        assertEquals(Post.PostStatus.PUBLISHED, post.getPostStatus());
        // Back closes the post opened on top, uncovering the feed; the feed line names Cádiz even
        // though the chosen search result did not.
        main.onBackPressed();
        assertTrue(waitFor(() -> find(decor, "rider had a session at Valdevaqueros, Cádiz, Andalucía, Spain") != null, 3000));
        // Its photo, as the feed asks for it, is what was uploaded
        byte[] photo = fetch(post.getPostMedia().getPhotos().get(0).getHighResolutionUri());
        // 0xFF 0xD8 is the JPEG start-of-image marker; masking with 0xff turns Java's signed bytes
        // into 0 to 255, so the comparisons hold.
        assertTrue(photo.length > 1000 && (photo[0] & 0xff) == 0xff && (photo[1] & 0xff) == 0xd8);
    }

    // The camera path: the Photo tab, the shutter, a spot and Share; no activity is chosen here,
    // and the result is not handed back to MainActivity.
    @Test
    public void photoFromTheCameraIsPublished() throws Exception {
        MainActivity main = startLoggedIn("diver@mail.example");
        ShadowActivity.IntentForResult asked = openGallery(main);
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, asked.intent).setup().get();
        tapOn(gallery, "Photo");
        // The pager slides to the camera page only while frames are drawn, so a second of drawing
        // comes before the shutter is looked for.
        drawFrames(gallery.getWindow().getDecorView(), 1000);
        tapOn(gallery, "#takePicIV");
        tapOn(gallery, "#nextIV");
        chooseSpot(gallery, "Valdevaqueros", "Valdevaqueros, Andalucía, Spain");
        tapOn(gallery, "#shareRL");
        assertTrue(waitFor(gallery::isFinishing, 15000));
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
        // The post is already in SharedMemoryManager once the gallery finishes, so it is read
        // without passing the result back.
        Post post = SharedMemoryManager.getInstance(main).getSelectedPost();
        assertTrue(fetch(post.getPostMedia().getPhotos().get(0).getHighResolutionUri()).length > 1000);
    }

    // A 10 s video is trimmed, published, and then checked as served: square, with the trimmed
    // length.
    @Test
    public void videoFromTheGalleryIsTrimmedSquareAndPublished() throws Exception {
        // The VideoUtil singleton is reset first, since its isTrimming state is read later in the
        // failure message of the long wait.
        forgetSingletons(VideoUtil.class);
        DeviceMedia.addVideo(app, "session", 10);
        MainActivity main = startLoggedIn("surfer@mail.example");
        ShadowActivity.IntentForResult asked = openGallery(main);
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, asked.intent).setup().get();
        assertTrue(waitFor(() -> find(gallery.getWindow().getDecorView(), "0:10") != null, 5000));
        tapOn(gallery, "#nextIV");
        assertTrue(waitFor(() -> find(gallery.getWindow().getDecorView(), "Trim") != null, 3000));
        VideoTrimmerLayout trimmer = (VideoTrimmerLayout) find(gallery.getWindow().getDecorView(), "#videoTrimmer");
        // The pointer positions are in milliseconds, as the duration check below compares against
        // seconds times 1000; integer division keeps whole seconds, e.g. pointers at 0 and 9800
        // give 9.
        int seconds = (trimmer.getRightPointerPosition() - trimmer.getLeftPointerPosition()) / 1000;
        assertTrue(seconds > 5);
        // These two Next taps lead from the trim screen to the details screen, where the spot row
        // is.
        tapOn(gallery, "#nextIV");
        tapOn(gallery, "#nextIV");
        chooseSpot(gallery, "Guincho", "Guincho, Lisboa, Portugal");
        tapOn(gallery, "#shareRL");
        // (the cut is made on this machine's processor, slower while other builds run)
        assertTrue("still cutting: " + VideoUtil.getInstance(app).isTrimming(), waitFor(gallery::isFinishing, 30000));
        shadowOf(main).receiveResult(asked.intent, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());

        View decor = main.getWindow().getDecorView();
        assertTrue(waitFor(() -> find(decor, "surfer had a session at Guincho, Cascais, Lisboa, Portugal") != null, 3000));
        // The video as the feed asks for it: the trimmed whole seconds, cut square from the 160x120 one
        Post post = SharedMemoryManager.getInstance(main).getSelectedPost();
        // The served bytes are written to a cache file, because MediaMetadataRetriever is given a
        // file path here.
        File video = new File(app.getCacheDir(), "served.mp4");
        Files.write(video.toPath(), fetch(Uri.parse(post.getPostMedia().getVideo().getVideoUrl())));
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(video.getPath());
        // 120 by 120 is the square cut from the 160x120 source; the duration must match the
        // trimmed whole seconds within 300 ms.
        assertEquals("120", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
        assertEquals("120", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        assertEquals(seconds * 1000, Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)), 300);
        assertTrue(fetch(post.getPostMedia().getPhotos().get(0).getHighResolutionUri()).length > 500);
    }

    @Test
    public void profilePictureIsChangedFromTheGalleryThenRemoved() throws Exception {
        Uri picture = DeviceMedia.addPicture(app, "face");
        MainActivity main = startLoggedIn("kiter@mail.example");
        tapOn(main, "Profile");
        tapOn(main, "#userFeedThumbSDV");
        // The avatar tap opens a dialog, whose options live in the dialog's own window rather than
        // the activity's.
        tapOn(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "#selectPicTV");
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
        // The chooser's answer is faked with the device picture's Uri as its data.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picture));

        Session session = Session.getInstance(main);
        assertTrue(waitFor(() -> "Image updated".equals(ShadowToast.getTextOfLatestToast()), 8000));
        String avatar = session.getSocialUser().getUserImageId();
        assertTrue(avatar, avatar.startsWith("https://127.0.0.1:" + server.getPort() + "/s3/avatars/"));
        String stored = avatar.replace("https://", "http://"); // the S3 stand-in serves plain http
        assertTrue(fetch(Uri.parse(stored)).length > 1000);
        // The thumbnail is stored beside the avatar, under the same key plus "_thumbnail".
        assertTrue(fetch(Uri.parse(stored + "_thumbnail")).length > 100);

        // The toasts are cleared so the second "Image updated" wait cannot match the first toast.
        ShadowToast.reset();
        tapOn(main, "#userFeedThumbSDV");
        tapOn(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "#deletePicTV");
        assertTrue(waitFor(() -> "Image updated".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals("", session.getSocialUser().getUserImageId());
    }

    // Publishing needs a picture in the library, a spot, and a description shorter than 500
    // characters.
    @Test
    public void aPostNeedsAPictureAndASpotAndAShortMessage() throws Exception {
        MainActivity main = startLoggedIn("sailor@mail.example");
        ShadowActivity.IntentForResult asked = openGallery(main);
        // Nothing on the device: Next stays on the library
        GalleryActivity empty = Robolectric.buildActivity(GalleryActivity.class, asked.intent).setup().get();
        tapOn(empty, "#nextIV");
        // The "Activities" screen never appears, so Next did nothing on the empty library.
        assertNull(find(empty.getWindow().getDecorView(), "Activities"));

        DeviceMedia.addPicture(app, "beach");
        // A second gallery is built from the same intent, so the picture added above is loaded
        // when it is created.
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, asked.intent).setup().get();
        assertTrue(waitFor(() -> find(gallery.getWindow().getDecorView(), "1/8 photos") != null, 5000));
        tapOn(gallery, "#nextIV");
        tapOn(gallery, "#nextIV");
        View publish = find(gallery.getWindow().getDecorView(), "#shareRL");
        // It waits a second before checking, so a late enable would still be caught while no spot
        // is set.
        settle(1000);
        assertFalse("no spot yet", publish.isEnabled());
        chooseSpot(gallery, "Valdevaqueros", "Valdevaqueros, Andalucía, Spain");
        assertTrue(waitFor(() -> find(gallery.getWindow().getDecorView(), "#shareRL").isEnabled(), 3000));
        // Exactly 500 characters disables Share and 499 enables it again, e.g. the limit falls
        // between 499 and 500.
        type(gallery, "#descriptionET", "x".repeat(500));
        assertFalse("500 characters", find(gallery.getWindow().getDecorView(), "#shareRL").isEnabled());
        type(gallery, "#descriptionET", "x".repeat(499));
        assertTrue(find(gallery.getWindow().getDecorView(), "#shareRL").isEnabled());
    }

    @Test
    public void aFailedUploadPublishesNothing() throws Exception {
        DeviceMedia.addPicture(app, "beach");
        MainActivity main = startLoggedIn("fisher@mail.example");
        ShadowActivity.IntentForResult asked = openGallery(main);
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, asked.intent).setup().get();
        assertTrue(waitFor(() -> find(gallery.getWindow().getDecorView(), "1/8 photos") != null, 5000));
        tapOn(gallery, "#nextIV");
        tapOn(gallery, "#nextIV");
        chooseSpot(gallery, "Valdevaqueros", "Valdevaqueros, Andalucía, Spain");
        // The port is kept so that the finally block restarts the server on the same port; later
        // tests and fetch reach it through server.getPort().
        int port = server.getPort();
        server.stop();
        try {
            tapOn(gallery, "#shareRL");
            // Each of the two uploads (the photo and its thumbnail) tells it failed
            assertTrue(waitFor(() -> ShadowToast.shownToastCount() == 2, 15000));
            assertEquals("Operation aborted", ShadowToast.getTextOfLatestToast());
            settle(500);
            // After the failure the gallery stays open and returns no result.
            assertFalse(gallery.isFinishing());
            // The "Publishing" dialog can't be cancelled; the failure closes it.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            server = Server.start(port);
        }
    }

    // A 20 s video, longer than the 15 s window, tests how each pointer is clamped when dragged.
    @Test
    public void theTrimPointersStayOnTheVideoInOrderAndAtMost15SecondsApart() throws Exception {
        DeviceMedia.addVideo(app, "long", 20);
        MainActivity main = startLoggedIn("swimmer@mail.example");
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, openGallery(main).intent).setup().get();
        assertTrue(waitFor(() -> find(gallery.getWindow().getDecorView(), "0:20") != null, 5000));
        tapOn(gallery, "#nextIV");
        VideoTrimmerLayout trimmer = (VideoTrimmerLayout) find(gallery.getWindow().getDecorView(), "#videoTrimmer");
        // The right pointer reads 0 until the trimmer has loaded the video, so its first positive
        // value marks it ready.
        assertTrue(waitFor(() -> trimmer.getRightPointerPosition() > 0, 3000));
        List<View> pointers = new ArrayList<>();
        // The pointers are picked out from the trimmer's children by type; the drags below treat
        // index 0 as the left pointer and index 1 as the right.
        for (int i = 0; i < trimmer.getChildCount(); i++) {
            if (trimmer.getChildAt(i) instanceof VideoTrimmerLayout.TrimPointerView) pointers.add(trimmer.getChildAt(i));
        }
        int start = trimmer.getLeftPointerPosition(), end = trimmer.getRightPointerPosition();
        // The default window starts within 0.5 s and ends after 14 s, but spans at most 15000 ms,
        // e.g. 0 to 15000.
        assertTrue(start < 500 && end - start <= 15000 && end > 14000);
        // Dragging the right pointer further right leaves it unchanged, because the window is
        // already at its 15 s maximum.
        drag(pointers.get(1), 500);
        assertEquals(end, trimmer.getRightPointerPosition());
        drag(pointers.get(0), 200);
        assertTrue(trimmer.getLeftPointerPosition() > 0);
        // Even a 2000 px drag to the left keeps the right pointer after the left one.
        drag(pointers.get(1), -2000);
        assertTrue(trimmer.getRightPointerPosition() > trimmer.getLeftPointerPosition());
        // Dragging the left pointer past the start returns it exactly to its first position, which
        // the later drags had moved.
        drag(pointers.get(0), -1000);
        assertEquals(start, trimmer.getLeftPointerPosition());
        // Back to the library, which stops the thumbnails still being made
        tapOn(gallery, "#closeIV");
    }

    /** Draws the screen as frames come, for what moves only while drawn (the pager sliding to a page). */
    private static void drawFrames(View decor, long ms) {
        // The offscreen bitmap gives draw() a canvas; decor must already be laid out, because
        // createBitmap rejects a width or height of 0.
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            // About 16 ms per pass, roughly one frame at 60 Hz, until the time runs out.
            settle(16);
            decor.draw(canvas);
        }
    }

    private static void drag(View pointer, float by) {
        // All three events share one timestamp and use y 0; only x changes.
        long t = SystemClock.uptimeMillis();
        float x = pointer.getX();
        pointer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 0, 0));
        // The move and the up land `by` pixels from the start x, so the pointer's handler sees a
        // displacement of exactly `by`.
        pointer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x + by, 0, 0));
        pointer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x + by, 0, 0));
        settle(100);
    }

    /** The Community feed's floating button: the gallery, asked for its result. */
    private static ShadowActivity.IntentForResult openGallery(MainActivity main) {
        tapOn(main, "Community");
        tapOn(main, "#communityFAB");
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        // MainActivity must ask for the gallery with request code 11, the code receiveResult later
        // answers against.
        assertEquals(11, asked.requestCode);
        return asked;
    }

    /** MainActivity started, then a new account registered and logged in, as the Register and LogIn screens do. */
    private MainActivity startLoggedIn(String email) {
        // These permissions are granted up front, so the gallery and the camera meet no permission
        // prompts.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Session session = Session.getInstance(main);
        // The session must finish initializing before session.getUser() is passed to the sync
        // below.
        assertTrue(waitFor(() -> !session.isNotInitialized(), 5000));
        // A one-slot array lets the anonymous callbacks write the outcome the waits read; it is
        // reused for both calls.
        String[] outcome = {null};
        ForecastApi.registerAccount(main, email, email.substring(0, email.indexOf('@')), "secret12",
                new OnApiRequestDone<Object>() {
                    @Override public void onSuccess(Object result) { outcome[0] = "registered"; }
                    @Override public void onError(Exception e) { outcome[0] = e.getMessage(); }
                });
        assertTrue(waitFor(() -> outcome[0] != null, 5000));
        assertEquals("registered", outcome[0]);
        // Syncs with the same credentials; only after "synced" does the session hold a LoggedUser.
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
        tapOn(activity.getWindow().getDecorView(), what);
    }

    private static void tapOn(View root, String what) {
        View[] v = {null};
        // The lambda stores the found view in v[0], so the tap uses the same view that was seen
        // enabled; a view that never becomes enabled fails the test after 5 s.
        assertTrue("shows " + what, waitFor(() -> (v[0] = find(root, what)) != null
                && v[0].isEnabled(), 5000));
        assertTrue(tap(v[0], false));
        settle(300);
    }

    /** The object at the URL, or the one the app reads from a media host as the S3 stand-in serves it (bucket = host). */
    private static byte[] fetch(Uri uri) throws Exception {
        URL url = new URL(uri.getHost().equals("127.0.0.1") ? uri.toString()
                : "http://127.0.0.1:" + server.getPort() + "/s3/" + uri.getHost() + uri.getPath());
        try (InputStream in = url.openStream()) {
            return in.readAllBytes();
        }
    }

    /** The post's spot: its row opens the spot search, where the query's result is tapped. */
    private static void chooseSpot(Activity gallery, String query, String result) {
        tapOn(gallery, "#locationRL");
        type(gallery, "#searchSpotET", query);
        tapOn(gallery, result);
    }

    /** Types into the field, which a touch has focused first. */
    private static void type(Activity activity, String field, String text) {
        // setText replaces the field's whole content at once, without key events.
        View v = find(activity.getWindow().getDecorView(), field);
        // (Robolectric's activity reports its focus only as told)
        v.requestFocus();
        shadowOf(activity).setCurrentFocus(v);
        ((android.widget.TextView) v).setText(text);
    }
}
