package com.prirevia.wisuki.community.util;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.prirevia.wisuki.R;
import com.prirevia.wisuki.helpers.DialogsHelper;
import com.prirevia.wisuki.objects.LoggedUser;
import com.prirevia.wisuki.objects.User;
import com.prirevia.wisuki.views.ViewUtils;

import org.joda.time.DateTime;
import org.joda.time.Minutes;
import org.joda.time.format.DateTimeFormat;

import java.lang.ref.WeakReference;
import java.util.Locale;

import timber.log.Timber;

/**
 * Static helpers shared by the community screens and a few forecast screens.
 */
public class Utils {

    private static final int FADE_DURATION = 300;
    private static final long LEAK_CHECK_DELAY = 5000;

    /**
     * Loaded once from the assets and shared, because every icon glyph needs it.
     */
    private static Typeface sFontello;

    /**
     * The locale the app resources are shown in, which may differ from the device default.
     */
    public static Locale getAppDisplayLocale(Context context) {
        return context.getResources().getConfiguration().locale;
    }

    /**
     * Two-letter language code of the app locale, e.g. "es".
     */
    public static String getDisplayLanguage(Context context) {
        return getAppDisplayLocale(context).getLanguage();
    }

    public static void fadeInView(View view) {
        ViewUtils.fadeInView(view, FADE_DURATION);
    }

    /**
     * The view keeps its layout space once faded out.
     */
    public static void fadeOutView(View view) {
        ViewUtils.fadeOutViewVisibilityInvisible(view, FADE_DURATION);
    }

    /**
     * Tints the drawable in place and returns it, so callers may ignore the result.
     */
    public static Drawable setTint(Drawable drawable, int color) {
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return drawable;
    }

    /**
     * A guest gets the log-in dialog and false.
     */
    public static boolean verifyUserLoggedIn(User user, Context context) {
        if (user instanceof LoggedUser) {
            return true;
        }
        DialogsHelper.showLogInDialog(context, R.string.login_required_message);
        return false;
    }

    public static Typeface getFontello(Context context) {
        if (sFontello == null) {
            sFontello = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "fonts/fontello.ttf");
        }
        return sFontello;
    }

    /**
     * Age of date measured against now.
     */
    public static String getReadablePeriod(DateTime date, Context context) {
        return periodToString(context, date, new DateTime());
    }

    /**
     * "now" under a minute, then minutes, hours and days; a week or more shows the date of from.
     */
    public static String periodToString(Context context, DateTime from, DateTime to) {
        int minutes = Minutes.minutesBetween(from, to).getMinutes();
        if (minutes < 1) {
            return context.getString(R.string.now);
        }
        if (minutes < 60) {
            return context.getResources().getQuantityString(R.plurals.period_minutes, minutes, minutes);
        }
        int hours = minutes / 60;
        if (hours < 24) {
            return context.getResources().getQuantityString(R.plurals.period_hours, hours, hours);
        }
        int days = hours / 24;
        if (days < 7) {
            return context.getResources().getQuantityString(R.plurals.period_days, days, days);
        }
        return from.toString(DateTimeFormat.mediumDate().withLocale(getAppDisplayLocale(context)));
    }

    /**
     * Called when a screen is destroyed. If the object is still reachable a few seconds later,
     * after a collection, it is logged as a likely leak.
     */
    public static void watchForLeaks(Object watched) {
        final WeakReference<Object> reference = new WeakReference<>(watched);
        final String name = watched.getClass().getName();
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Runtime.getRuntime().gc();
                if (reference.get() != null) {
                    Timber.w("%s is still reachable after it was destroyed", name);
                }
            }
        }, LEAK_CHECK_DELAY);
    }
}
