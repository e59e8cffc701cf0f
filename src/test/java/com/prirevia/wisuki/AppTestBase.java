package com.prirevia.wisuki;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.server.Server;

/**
 * What the app's tests and the start command share: the stand-in server on this machine (the one setting
 * "wisuki.server" points the app at it), idling the main looper while background tasks run, and finding and
 * tapping views as a person would.
 */
public abstract class AppTestBase {

    protected static Server server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = Server.start(0);
        System.setProperty("wisuki.server", "http://127.0.0.1:" + server.getPort() + "/");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** The device's media store, where the gallery finds pictures and videos. */
    @Before
    public void startMediaStore() {
        Robolectric.setupContentProvider(DeviceMedia.class, MediaStore.AUTHORITY);
    }

    /** The app's singletons live as long as the process, across tests: a test that starts a new installation drops them. */
    protected static void forgetSingletons(Class<?>... classes) throws IllegalAccessException {
        for (Class<?> c : classes) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() == c && Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
    }

    /** Idles the main looper for a while, letting AsyncTasks and the server answer. */
    protected static void settle(long ms) {
        waitFor(() -> false, ms);
    }

    /** Idles the main looper until the condition holds or the time is up; returns the condition. */
    protected static boolean waitFor(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms, last = System.currentTimeMillis();
        do {
            // The looper's clock keeps pace with the real one, so delayed posts and animations come due.
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
        return condition.getAsBoolean();
    }

    /** Puts the device at lat/lon: the last known location of GPS and network, and a fix to their listeners. */
    protected static void deviceAt(double lat, double lon) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
            Location location = new Location(provider);
            location.setLatitude(lat);
            location.setLongitude(lon);
            location.setTime(System.currentTimeMillis());
            shadowOf(manager).setLastKnownLocation(provider, location);
            shadowOf(manager).simulateLocation(location);
        }
    }

    /** Draws the window once, as a frame does: a pager's scroll and view animations move on. */
    protected static void frame(View root) {
        root.draw(new Canvas(Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888)));
    }

    /** A finger put down on the view's centre (held for a long press if asked) and moved by dx, dy. */
    protected static void gesture(View v, float dx, float dy, boolean hold) {
        int[] p = new int[2];
        v.getLocationInWindow(p);
        float x = p[0] + v.getWidth() / 2f, y = p[1] + v.getHeight() / 2f;
        View root = v.getRootView();
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        if (hold) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
        for (int i = 1; i <= 10; i++) {
            settle(30);
            root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x + dx * i / 10, y + dy * i / 10, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        settle(100);
    }

    /** A long press on one view, then a move onto the other, past its edge as a finger lets go of a row. */
    protected static void drag(View from, View to) {
        int[] a = new int[2], b = new int[2];
        from.getLocationInWindow(a);
        to.getLocationInWindow(b);
        gesture(from, 0, b[1] - a[1] + Math.signum(b[1] - a[1]) * to.getHeight() / 2f, true);
    }

    protected static boolean visible(View v) {
        return v.isShown() && v.getGlobalVisibleRect(new Rect()) && !covered(v);
    }

    /** Whether a view drawn over it (a later sibling of it or of a parent, with a background not see-through) hides it all. */
    private static boolean covered(View v) {
        Rect r = new Rect(), over = new Rect();
        v.getGlobalVisibleRect(r);
        for (View c = v; c.getParent() instanceof ViewGroup; c = (View) c.getParent()) {
            ViewGroup g = (ViewGroup) c.getParent();
            for (int i = g.indexOfChild(c) + 1; i < g.getChildCount(); i++) {
                View s = g.getChildAt(i);
                if (s.isShown() && s.getBackground() != null && s.getBackground().getOpacity() != PixelFormat.TRANSPARENT
                        && s.getZ() >= c.getZ()
                        && s.getGlobalVisibleRect(over) && over.contains(r)) return true;
            }
        }
        return false;
    }

    protected static String name(View v) {
        try {
            return v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "";
        } catch (Exception e) {
            return "";
        }
    }

    /** The first visible view with that text or content description, or "#id-name". */
    protected static View find(View v, String what) {
        if (!visible(v)) return null;
        if (matches(v, what)) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = find(g.getChildAt(i), what);
                if (f != null) return f;
            }
        }
        return null;
    }

    private static boolean matches(View v, String what) {
        if (what.startsWith("#")) return what.substring(1).equals(name(v));
        CharSequence cd = v.getContentDescription();
        if (cd != null && what.equalsIgnoreCase(cd.toString())) return true;
        return v instanceof TextView && what.equalsIgnoreCase(((TextView) v).getText().toString().trim());
    }

    /** Taps (or long-taps) the view or the nearest ancestor, or list row, that takes it. */
    protected static boolean tap(View v, boolean longTap) {
        for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null) {
            if (c.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) c.getParent();
                int pos = list.getPositionForView(c);
                if (!longTap) return list.performItemClick(c, pos, list.getItemIdAtPosition(pos));
                if (list.getOnItemLongClickListener() != null) {
                    return list.getOnItemLongClickListener().onItemLongClick(list, c, pos, list.getItemIdAtPosition(pos));
                }
            }
            if (longTap ? c.isLongClickable() : c.isClickable()) {
                return longTap ? c.performLongClick() : c.performClick();
            }
        }
        return false;
    }
}
