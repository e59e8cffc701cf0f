package com.prirevia.wisuki;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.appcompat.widget.Toolbar;

import com.prirevia.wisuki.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * The start command (tools/run-app.sh; not part of the test run): the app in Robolectric, against the stand-in
 * server, started as the launcher would; saves target/screens/start.png and prints the visible texts. With
 * -Dwisuki.steps=FILE it then walks the steps: tap TEXT | tap #id | longtap ... | type #id TEXT | back |
 * wait MS | shot NAME | dump | taplink TEXT (a link inside a text) | scroll [#id] (half a screen down) |
 * photo NAME | video NAME (a picture, a 10 s video on the device) | pick (the picker outside the app
 * answers with that picture) | allow (a permission request) | location LAT LON (where the device is) |
 * swipe TEXT (a row leftwards) | drag TEXT > TEXT (a long press, then a move onto the second view) |
 * push JSON (a Parse push) | notification ID (a tap on it) | link URL (a link opened outside the app).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {DeviceVideoDecoder.class, DeviceGeocoder.class, DeviceCamera.class})
public class AppRunner extends AppTestBase {

    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /** The last picture put on the device, and the last request that went outside the app. */
    private Uri picture;
    private int outsideRequest = -1;

    @Test
    public void run() throws Exception {
        stack.push(Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup());
        walk(3000);
        shot("start");
        dump();
        String steps = System.getProperty("wisuki.steps");
        if (steps == null || steps.isEmpty()) return;
        for (String line : Files.readAllLines(Paths.get(steps))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("//")) continue;
            System.out.println("> " + line);
            String[] p = line.split(" ", 2);
            String arg = p.length > 1 ? p[1] : "";
            try {
                step(p[0], arg);
            } catch (RuntimeException e) {
                System.out.println("  the app threw: " + e);
                e.printStackTrace(System.out);
            }
            walk(1500);
        }
    }

    private void step(String verb, String arg) throws Exception {
        switch (verb) {
            case "tap": click(arg, false); break;
            case "longtap": click(arg, true); break;
            case "type": type(arg); break;
            case "taplink": tapLink(arg); break;
            case "scroll": scroll(arg); break;
            case "back": back(); break;
            case "wait": walk(Long.parseLong(arg)); break;
            case "shot": shot(arg); break;
            case "dump": dump(); break;
            case "photo": picture = DeviceMedia.addPicture(top(), arg); break;
            case "pick": pick(); break;
            case "video": DeviceMedia.addVideo(top(), arg, 10); break;
            case "allow": allow(); break;
            case "swipe": gesture(find(arg), -0.6f * find(arg).getWidth(), 0, false); break;
            case "drag": drag(arg.split(" > ")); break;
            case "location": deviceAt(Double.parseDouble(arg.split(" ")[0]), Double.parseDouble(arg.split(" ")[1])); break;
            case "push": push(arg); break;
            case "notification": tapNotification(Integer.parseInt(arg)); break;
            case "link": launch(new Intent(Intent.ACTION_VIEW, Uri.parse(arg)).addCategory(Intent.CATEGORY_BROWSABLE)
                    .setComponent(null), -1); break;
            default: System.out.println("  unknown step");
        }
    }

    /** The picker outside the app answers with the last picture put on the device. */
    private void pick() {
        if (outsideRequest < 0 || picture == null) {
            System.out.println("  nothing asks for a picture");
            return;
        }
        deliver(top(), outsideRequest, Activity.RESULT_OK, new Intent().setData(picture));
        outsideRequest = -1;
    }

    /** Answers the permission request on screen with Allow. */
    private void allow() {
        ShadowActivity.PermissionsRequest r = shadowOf(top()).getLastRequestedPermission();
        if (r == null) {
            System.out.println("  no permission request");
            return;
        }
        shadowOf(top().getApplication()).grantPermissions(r.requestedPermissions);
        int[] results = new int[r.requestedPermissions.length];
        top().onRequestPermissionsResult(r.requestCode, r.requestedPermissions, results);
    }

    /** Back closes a dialog first, as on a device. */
    private void back() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) d.onBackPressed();
        else top().onBackPressed();
    }

    private void drag(String[] views) {
        int[] from = new int[2], to = new int[2];
        find(views[0]).getLocationInWindow(from);
        find(views[1]).getLocationInWindow(to);
        // Past the second view's edge, as a finger lets go of a row once it has crossed the other
        gesture(find(views[0]), 0, to[1] - from[1] + Math.signum(to[1] - from[1]) * find(views[1]).getHeight() / 2f, true);
    }

    /** A finger put down on the view's centre (held for a long press if asked) and moved by dx, dy. */
    private void gesture(View v, float dx, float dy, boolean hold) {
        int[] p = new int[2];
        v.getLocationInWindow(p);
        float x = p[0] + v.getWidth() / 2f, y = p[1] + v.getHeight() / 2f;
        View root = top().getWindow().getDecorView();
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        if (hold) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
        for (int i = 1; i <= 10; i++) {
            settle(30);
            root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x + dx * i / 10, y + dy * i / 10, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    private Activity top() {
        return stack.peek().get();
    }

    /** Lets the app run, starting and finishing activities as Android would. */
    private void walk(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            settle(20);
            // Every start is recorded by the application; one started for a result also by its activity
            List<ShadowActivity.IntentForResult> forResult = new ArrayList<>();
            Intent started;
            while ((started = shadowOf(top().getApplication()).getNextStartedActivity()) != null) {
                // (again for each: an activity may start another as it opens)
                for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
                    ShadowActivity.IntentForResult next;
                    while ((next = shadowOf(c.get()).getNextStartedActivityForResult()) != null) forResult.add(next);
                }
                int request = -1;
                for (ShadowActivity.IntentForResult r : forResult) {
                    if (r.intent.filterEquals(started)) request = r.requestCode;
                }
                launch(started, request);
            }
            while (stack.size() > 1 && top().isFinishing()) {
                ActivityController<? extends Activity> done = stack.pop();
                ShadowActivity finished = shadowOf(done.get());
                int request = done.get().getIntent().getIntExtra("runner.request", -1);
                done.pause().stop().destroy();
                if (request >= 0) deliver(top(), request, finished.getResultCode(), finished.getResultIntent());
                stack.peek().resume();
            }
        }
        frame();
    }

    private void deliver(Activity to, int request, int result, Intent data) {
        try {
            java.lang.reflect.Method m = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
            m.setAccessible(true);
            m.invoke(to, request, result, data);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A push as Parse delivers it: RECEIVE to each receiver of the package that takes it (the OS names it). */
    private void push(String json) throws Exception {
        Intent push = new Intent("com.parse.push.intent.RECEIVE").setPackage(top().getPackageName())
                .putExtra("com.parse.Data", json);
        for (ResolveInfo r : top().getPackageManager().queryBroadcastReceivers(push, 0)) {
            receive(new Intent(push).setClassName(top(), r.activityInfo.name));
        }
        for (Notification n : shadowOf(top().getSystemService(NotificationManager.class)).getAllNotifications()) {
            System.out.println("  notification (" + n.getChannelId() + "): " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }

    private void receive(Intent intent) throws Exception {
        ((BroadcastReceiver) Class.forName(intent.getComponent().getClassName()).getDeclaredConstructor().newInstance())
                .onReceive(top().getApplicationContext(), intent);
    }

    /** A tap on the notification: its intent goes back to the receiver that posted it. */
    private void tapNotification(int id) throws Exception {
        Notification n = shadowOf(top().getSystemService(NotificationManager.class)).getNotification(id);
        if (n == null) System.out.println("  no notification " + id);
        else receive(shadowOf(n.contentIntent).getSavedIntent());
    }

    private void launch(Intent intent, int requestCode) {
        if (intent.getComponent() == null && intent.getAction() != null && intent.getPackage() == null) {
            // A link: the activity whose intent filter takes it
            ResolveInfo r = top().getPackageManager().resolveActivity(intent, 0);
            if (r != null) intent.setClassName(top(), r.activityInfo.name);
        }
        if (intent.getComponent() == null) {
            System.out.println("  (outside the app) " + intent);
            outsideRequest = requestCode;
            return;
        }
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            if (cls == top().getClass() && top().getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode
                    == android.content.pm.ActivityInfo.LAUNCH_SINGLE_TOP) {
                stack.peek().newIntent(intent);
                System.out.println("  " + cls.getSimpleName() + " takes the new intent");
                return;
            }
            intent.putExtra("runner.request", requestCode);
            stack.peek().pause();
            stack.push(Robolectric.buildActivity(cls, intent).setup());
            System.out.println("  opened " + cls.getSimpleName());
        } catch (ClassNotFoundException | android.content.pm.PackageManager.NameNotFoundException e) {
            System.out.println("  no such activity " + intent.getComponent());
        }
    }

    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) roots.add(d.getWindow().getDecorView());
        roots.add(top().getWindow().getDecorView());
        return roots;
    }

    private View find(String what) {
        for (View root : roots()) {
            View v = find(root, what);
            if (v != null) return v;
        }
        return null;
    }

    /** Scrolls the list (or scroll view) on top, or the one with that #id, down by half its height. */
    private void scroll(String what) {
        List<ViewGroup> lists = new ArrayList<>();
        for (View root : roots()) collect(root, ViewGroup.class, lists);
        ViewGroup list = null;
        for (ViewGroup g : lists) {
            boolean scrolls = g instanceof AbsListView || g instanceof RecyclerView || g instanceof ScrollView
                    || g instanceof NestedScrollView;
            if (visible(g) && scrolls && (what.isEmpty() ? !inList(g) : what.equals("#" + name(g)))) list = g;
        }
        if (list instanceof AbsListView) ((AbsListView) list).scrollListBy(list.getHeight() / 2);
        else if (list != null) list.scrollBy(0, list.getHeight() / 2);
        else System.out.println("  nothing scrolls");
    }

    private static boolean inList(View v) {
        for (Object p = v.getParent(); p instanceof View; p = ((View) p).getParent()) {
            if (p instanceof AbsListView || p instanceof RecyclerView) return true;
        }
        return false;
    }

    /** Taps a text where it shows TEXT, as a finger would: the first link (ClickableSpan) there. */
    private void tapLink(String text) {
        List<TextView> texts = new ArrayList<>();
        for (View root : roots()) collect(root, TextView.class, texts);
        for (TextView t : texts) {
            int at = t.getText().toString().indexOf(text);
            if (!visible(t) || at < 0 || !(t.getText() instanceof Spanned)) continue;
            ClickableSpan[] links = ((Spanned) t.getText()).getSpans(at, at, ClickableSpan.class);
            if (links.length > 0) {
                links[0].onClick(t);
                return;
            }
        }
        System.out.println("  no link " + text);
    }

    private void click(String what, boolean longClick) {
        View v = find(what);
        if (v == null) {
            if (!longClick && clickMenu(what)) return;
            System.out.println("  nothing shows " + what);
        } else if (!tap(v, longClick)) {
            System.out.println("  not clickable: " + what);
        }
    }

    private boolean clickMenu(String title) {
        List<Toolbar> bars = new ArrayList<>();
        collect(top().getWindow().getDecorView(), Toolbar.class, bars);
        for (Toolbar bar : bars) {
            Menu menu = bar.getMenu();
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (item.getTitle() != null && title.equalsIgnoreCase(item.getTitle().toString())) {
                    if (!item.expandActionView()) menu.performIdentifierAction(item.getItemId(), 0);
                    return true;
                }
            }
        }
        return false;
    }

    private <T> void collect(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, out);
        }
    }

    private void type(String arg) {
        String[] p = arg.split(" ", 2);
        View v = find(p[0]);
        String text = p.length > 1 ? p[1] : "";
        for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null) {
            if (c instanceof SearchView) {
                ((SearchView) c).setQuery(text, true);
                return;
            }
        }
        if (v instanceof EditText && v.requestFocus()) {
            // A touch focuses the field first (Robolectric's activity reports its focus only as told)
            shadowOf(top()).setCurrentFocus(v);
            ((EditText) v).setText(text);
        } else System.out.println("  no text field " + p[0]);
    }

    private void shot(String name) throws Exception {
        Bitmap bitmap = frame();
        File out = new File("target/screens/" + name + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream s = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, s);
        }
        System.out.println("  saved " + out);
    }

    /** Draws the screen, as a frame would: views that move while drawn (a pager, the drawer) move on. */
    private Bitmap frame() {
        View decor = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        decor.draw(canvas);
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            View dv = d.getWindow().getDecorView();
            canvas.drawColor(0x88000000);
            canvas.translate((bitmap.getWidth() - dv.getWidth()) / 2f, (bitmap.getHeight() - dv.getHeight()) / 2f);
            dv.draw(canvas);
        }
        return bitmap;
    }

    private void dump() {
        System.out.println("== " + top().getClass().getSimpleName() + " ==");
        for (View root : roots()) dump(root);
        if (ShadowToast.getTextOfLatestToast() != null) System.out.println("  (toast) " + ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
    }

    private void dump(View v) {
        if (!visible(v)) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            String id = v.getId() > 0 ? " #" + name(v) : "";
            System.out.println("  " + ((TextView) v).getText().toString().replace('\n', ' ') + id);
        } else if (v.getContentDescription() != null && !(v instanceof ViewGroup)) {
            System.out.println("  [" + v.getContentDescription() + "]");
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i));
        }
    }
}
