/*
 * Static helpers for the app's UI. They turn wind and wave readings into alert colours and
 * Beaufort numbers, build spot subtitles, convert sizes and distances, and manage ads and the
 * upgrade-to-pro overlay shown to non-pro users while a timed restriction is active. `init` seeds
 * a static clock from the API timestamp and then advances it by one minute per tick. The overlay
 * reads `ServerTimer` instead and keeps one timer subscription per overlay view in a static map,
 * which `unSubscribeUpgradeToProView` must release. Encryption and decryption use `JNCryptor`
 * AES-256 with a fixed password, either on an `AsyncTask` that reports to a callback or, for
 * decryption, synchronously.
 */
package com.prirevia.wisuki.singletons;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.prirevia.wisuki.R;
import com.prirevia.wisuki.activities.Purchases;
import com.prirevia.wisuki.apis.ForecastApi;
import com.prirevia.wisuki.helpers.AppPreferences;
import com.prirevia.wisuki.helpers.Broadcaster;
import com.prirevia.wisuki.helpers.DialogsHelper;
import com.prirevia.wisuki.helpers.Session;
import com.prirevia.wisuki.interfaces.OnApiRequestDone;
import com.prirevia.wisuki.interfaces.OnEncryptionFinished;
import com.prirevia.wisuki.interfaces.OnNewApiRequest;
import com.prirevia.wisuki.objects.LoggedUser;
import com.prirevia.wisuki.objects.Spot;
import com.prirevia.wisuki.objects.User;
import com.prirevia.wisuki.parsers.UnSyncParser;
import com.prirevia.wisuki.shared_prefereces.Units;
import com.prirevia.wisuki.util.Compat;
import com.prirevia.wisuki.util.ServerTimer;
import com.facebook.login.LoginManager;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.maps.model.LatLng;

import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.cryptonode.jncryptor.AES256JNCryptor;
import org.cryptonode.jncryptor.JNCryptor;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.Minutes;

import rx.Subscription;

import timber.log.Timber;

public class WkUtilities {

    /**
     * Upgrade-type codes taken by `addUpgradeToProView` and `evaluateUpgradeToPro`. They pick the
     * restriction image, and only `UPGRADE_FORECAST_VIEW` fades in. `UPGRADE_RADAR_VIEW` (3)
     * completes the set below.
     */
    public static final int UPGRADE_FORECAST_VIEW = 0;
    public static final int UPGRADE_GRAPH_VIEW = 1;
    public static final int UPGRADE_TIDE_VIEW = 2;
    /**
     * Keyed by each overlay view that `addUpgradeToProView` returns. The value is the
     * `ServerTimer` subscription that rewrites that view's wait text. Entries, and the views they
     * hold, stay until `unSubscribeUpgradeToProView` removes them.
     */
    private static HashMap<View,Subscription> mTimerSubscriptions = new HashMap<>();
    public static final int UPGRADE_RADAR_VIEW = 3;

    /**
     * Averages the two wind values, scales the result and maps it through the wind bands. For
     * example, min 4 and max 6 give 5 × 3.6f ≈ 18, which lands in the ≤19 band.
     */
    public static int colorForAlertWithWindAverage(double averageMin, double averageMax) {
        return WkUtilities.colorForWindAlertValue(WkUtilities.valueForAlertWithWindAverage(averageMin,averageMax));
    }

    /**
     * Clock state shared between `init`'s API callbacks and the repeating minute tick.
     */
    private static Handler sHandler;
    private static Runnable sTimeCheck;
    private static DateTime serverDateTime;

    /**
     * The no-argument `Handler` binds to the calling thread's `Looper`, so this must run on a
     * thread that has one. Both API callbacks run `sTimeCheck`, which is assigned just after the
     * request is issued, so they depend on arriving after this method returns.
     */
    public static void init() {
        sHandler = new Handler();
        ForecastApi.getTimestamp(new OnApiRequestDone<DateTime>() {
            @Override
            public void onSuccess(DateTime object) {
                // Seeds the clock with the server's time; the error branch below falls back to the
                // device clock.
                serverDateTime = object;
                sTimeCheck.run();
            }

            @Override
            public void onError(Exception e) {
                serverDateTime = new DateTime();
                sTimeCheck.run();
            }
        });
        // Each run reposts itself 60 seconds later and then adds one minute. From then on
        // `serverDateTime` advances by ticks and never re-reads any clock.
        sTimeCheck = new Runnable() {
            @Override
            public void run() {
                // Increment timer one minute
                sHandler.postDelayed(sTimeCheck,60000);
                Log.d("WkUtilities","Added 1 minute.");
                serverDateTime = serverDateTime.plusMinutes(1);
            }
        };
    }

    /**
     * Builds "local time HH:mm zone", with an optional water-temperature suffix. A null context
     * yields an empty string. The spot time is UTC now plus the spot's offset in hours; for
     * example, an offset of 5.5 adds 19,800,000 ms.
     */
    public static String getDefaultSubtitle(Spot spot, Context context) {
        String subtitle = "";
       if(context != null) {
           Units units = AppPreferences.getInstance(context).getUnits();
           // The int cast holds for offsets up to about ±596 hours. A ±24 h offset is 86,400,000
           // ms, well under 2^31.
           DateTime spotTime = new DateTime(DateTimeZone.UTC).plusMillis((int) (spot.getTimeZoneOffset() * 3600.0 * 1000));
           if (spot.getForecast() != null && spot.getForecast().getWaterTemperature() != null) {
               // The water temperature is truncated to an int before unit conversion, and the
               // converted value is truncated again.
               int waterTemp = (int) units.getTemperatureValue(spot.getForecast().getWaterTemperature().intValue());
               subtitle = " | " + context.getString(R.string.Water) + " " + waterTemp + units.getTemperatureUnitString();
           }
           return context.getString(R.string.Local_time) + " " + spotTime.toString("HH:mm") + " " + spot.getTimezoneString() + subtitle;
       }
        return "";
    }

    /**
     * Like `getDefaultSubtitle`, but it formats the supplied `dateTime` with the `long_date`
     * pattern resource. It has no null-context guard.
     */
    public static String getSessionDefaultSubtitle(DateTime dateTime, Spot spot, Context context) {
        Units units = AppPreferences.getInstance(context).getUnits();
        String subtitle = "";
        if (spot.getForecast()!=null && spot.getForecast().getWaterTemperature()!=null) {
            int waterTemp = (int) units.getTemperatureValue(spot.getForecast().getWaterTemperature().intValue());
            subtitle = " | " + context.getString(R.string.Water) + " " +
                    waterTemp + units.getTemperatureUnitString();
        }
        return dateTime.toString(context.getString(R.string.long_date)) + " " + spot.getTimezoneString() + subtitle;
    }

    /**
     * Only a `LoggedUser` triggers the `unSync` call. Units are read before the request so that,
     * after the parser has stored the server's settings, a change can be detected by comparing the
     * two. Request failures are ignored.
     */
    public static void checkAccountStatus(final Context context) {
        // Unsync called to validate session.
        final User user = Session.getInstance(context).getUser();
        final Units prevUnits = AppPreferences.getInstance(context).getUnits();
        if (user instanceof LoggedUser) {
            final UnSyncParser parser = new UnSyncParser(context);
            ForecastApi.unSync((LoggedUser) user, parser, true, new OnNewApiRequest() {
                @Override
                public void onSuccess() {
                    Units units = AppPreferences.getInstance(context).getUnits();
                    // A disallowed session shows the logged-out dialog and also logs out of
                    // `LoginManager`. The local `Session` is not touched here.
                    if (parser.allowSession()) {
                        if (!units.equals(prevUnits)) {
                            // Units changed, notify the places where they are displayed.
                            Broadcaster.sendUnitsUpdatedBroadcast(context);
                        }
                    }else{
                        // Session is no longer allowed, logging out
                        DialogsHelper.showAlertDialogLoggedOut(context);
                        LoginManager.getInstance().logOut();
                    }
                }

                @Override
                public void onFailure() {

                }
            });
        }
    }

    /**
     * Uses whitespace as the delimiter set, since `isDelimiter` treats null delimiters as
     * whitespace.
     */
    public static String capitalize(final String str) {
        return capitalize(str, null);
    }

    /**
     * A null or empty string is returned as is, and so is any string when an empty delimiter array
     * is passed. Delimiters are lowercased, the first character after a delimiter (or at the
     * start) is title-cased, and all others are kept. For example, "hello big-world" gives "Hello
     * Big-world" with whitespace and "Hello big-World" with {'-'}.
     */
    public static String capitalize(final String str, final char[] delimiters) {
        final int delimLen = delimiters == null ? -1 : delimiters.length;
        if (str == null || str.length() == 0 || delimLen == 0) {
            return str;
        }
        final int strLen = str.length();
        final StringBuffer buffer = new StringBuffer(strLen);
        boolean capitalizeNext = true;
        for (int i = 0; i < strLen; i++) {
            final char ch = str.charAt(i);

            if (isDelimiter(ch, delimiters)) {
                buffer.append(Character.toLowerCase(ch));
                capitalizeNext = true;
            } else if (capitalizeNext) {
                buffer.append(Character.toTitleCase(ch));
                capitalizeNext = false;
            } else {
                buffer.append(ch);
            }
        }
        return buffer.toString();
    }

    /**
     * Null delimiters mean any `Character.isWhitespace` character; otherwise only exact matches
     * count.
     */
    private static boolean isDelimiter( final char ch, final char[] delimiters) {
        if (delimiters == null) {
            return Character.isWhitespace(ch);
        }
        for (final char delimiter : delimiters) {
            if (ch == delimiter) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scales the height by a period factor and then picks a wave band. For example, height 2 and
     * period 14 give 2 × 1.5 = 3, which lands in the ≤3.16 band.
     */
    public static int colorForAlertWithWaveHeight(double height, double period) {
        return WkUtilities.colorForWaveAlertValue(WkUtilities.valueForAlertWithWaveHeight(height,period));
    }

    /**
     * Rounds to the nearest pixel for positive values; for example, 3 dp at density 1.5 gives 4.5
     * + 0.5, truncated to 5. A null context or missing resources are caught as a
     * `NullPointerException` and give 0.
     */
    public static int getPixelsFromDp(Context context, float dp) {
        float density;
        try{
            density =  context.getResources().getDisplayMetrics().density;
        }catch (NullPointerException e) {
            return 0;
        }
        return ((int) (dp * density + 0.5f));
    }

    /**
     * The last ad delivered by `maybeLoadInterstitialAd`. It stays null until a load succeeds, and
     * a failed load leaves any earlier ad in place.
     */
    private static InterstitialAd interstitial;

    /**
     * Pro users skip loading. The test-device configuration is set globally on `MobileAds` before
     * each request, and a successful load only stores the ad for `showInterstitial`.
     */
    public static void maybeLoadInterstitialAd(final Context context){
        if (!Session.getInstance(context).isPro()) {
            List<String> testDeviceIds = Arrays.asList("0E0DB5545492332170BF7537E2B4EFAE", "B3AF6AC3E4AD28AA64E991F4E7158487");
            RequestConfiguration configuration =
                    new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
            MobileAds.setRequestConfiguration(configuration);

            InterstitialAd.load(context, context.getString(R.string.interstitial_ad_unit_id),
                    new AdRequest.Builder().addKeyword("wisuki").build(), new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(InterstitialAd ad) {
                            super.onAdLoaded(ad);
                            interstitial = ad;
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError adError) {
                            super.onAdFailedToLoad(adError);
                        }
                    });

        }
    }

    /**
     * Shows the ad only if the user is not pro, the remote flag is on, and an ad has already been
     * loaded. The field is not cleared or reloaded afterwards.
     */
    public static void showInterstitial(Activity activity) {
        RemoteConfig rc = RemoteConfig.getInstance(activity);
        if (!Session.getInstance(activity).isPro() && rc.showInterstitial()) {
            if (interstitial != null) {
                interstitial.show(activity);
            }
        }
    }

    /**
     * Hides the banner for pro users or when the remote flag is off. Otherwise it makes the banner
     * visible and requests an ad, adding the spot name as a keyword when a spot is given. Any
     * exception is logged through `Timber` rather than thrown.
     */
    public static void loadBanner(AdView adView, Context context, Spot spot) {
        try {
            RemoteConfig rc = RemoteConfig.getInstance(context);

            if (!Session.getInstance(context).isPro() && rc.showBanner()) {
                adView.setVisibility(View.VISIBLE);

                // This replaces the global request configuration set by `maybeLoadInterstitialAd`
                // with a single test device.
                List<String> testDeviceIds = Collections.singletonList("B3AF6AC3E4AD28AA64E991F4E7158487");
                RequestConfiguration configuration =
                        new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
                MobileAds.setRequestConfiguration(configuration);

                AdRequest.Builder builder = new AdRequest.Builder().addKeyword("wisuki");
                if (spot!=null) {
                    builder.addKeyword(spot.getSpotName());
                }
                adView.loadAd(builder.build());
            } else {
                adView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Timber.e(e);
        }
    }


    /**
     * Any value of 1 or less, including zero or negative, uses the generic "wait a minute" string;
     * for example, 12 formats `WaitMinutesFormat` with 12.
     */
    private static String getRemainingMinutesString(Context context){
        int trialMinutes = remainingTrialMinutes(context);
        String text="";
        if (trialMinutes>1) {
            text = String.format(context.getString(R.string.WaitMinutesFormat), trialMinutes);
        }else{
            text = context.getString(R.string.Wait_a_minute);
        }
        return text;
    }

    /**
     * Inflates the overlay without attaching it, fills it in, and adds it to `parentView` as
     * `INVISIBLE`. Callers then use `evaluateUpgradeToPro` to decide whether it becomes visible,
     * and `unSubscribeUpgradeToProView` to stop its timer updates.
     */
    public static View addUpgradeToProView(final Context context,final ViewGroup parentView, int upgradeType) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.upgrade_to_pro_layout, parentView, false);

        ImageView imageView = v.findViewById(R.id.restrictionIcon);
        final TextView waitTextView = v.findViewById(R.id.waitTextView);
        TextView lockIconTextView = v.findViewById(R.id.lockIconTextView);
        View upgradeToProLayout  = v.findViewById(R.id.upgradeToProLayout);

        // Fontello font.
        Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/fontello.ttf");
        lockIconTextView.setTypeface(font);

        waitTextView.setText(getRemainingMinutesString(context));

        // Each server-timer tick recomputes the remaining minutes and so can write a new
        // restriction date through `remainingTrialMinutes`. The subscription is stored under the
        // inflated view so it can be released later.
        Subscription s = ServerTimer.getInstance().subscribeForTimerUpdates(
                dateTime -> waitTextView.setText(getRemainingMinutesString(context)));
        mTimerSubscriptions.put(v,s);

        lockIconTextView.setText(context.getString(R.string.lock_open));

            upgradeToProLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(context, Purchases.class);
                    context.startActivity(i);
                }
            });

        Bitmap bitmap=null;
        // Any unknown type falls back to the forecast restriction image.
        switch (upgradeType) {
            case UPGRADE_FORECAST_VIEW:
                bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.forecast_pro_restriction);
                break;
            case UPGRADE_GRAPH_VIEW:
                bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.forecast_graph_pro_restriction);
                break;
            case UPGRADE_TIDE_VIEW:
                bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.tidegraph_pro_restriction);
                break;
            case UPGRADE_RADAR_VIEW:
                bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.radar_pro_restriction);
                break;
            default:
                bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.forecast_pro_restriction);
                break;
        }

        // Scales to a 128 dp square without filtering; with a 64 dp corner radius, half the side,
        // the drawable becomes a circle.
        bitmap = Bitmap.createScaledBitmap(bitmap,getPixelsFromDp(context,128),getPixelsFromDp(context,128),false);
        RoundedBitmapDrawable roundedDrawable =
                RoundedBitmapDrawableFactory.create(context.getResources(), bitmap);
        roundedDrawable.setCornerRadius(getPixelsFromDp(context,64));
        Compat.setBackground(imageView, roundedDrawable);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // Uses `LinearLayout` params regardless of `parentView`'s actual type.
        v.setLayoutParams(lp);
        v.setVisibility(View.INVISIBLE);
        parentView.addView(v);
        return v;
    }

    /**
     * Views that were never registered, or were already removed, are ignored.
     */
    public static void unSubscribeUpgradeToProView(final View v) {
        if (mTimerSubscriptions.containsKey(v)) {
            mTimerSubscriptions.get(v).unsubscribe();
            mTimerSubscriptions.remove(v);
        }
    }

    /**
     * Returns the minutes left in the current restriction; a value of 0 or less means no
     * restriction. The hour comes from `ServerTimer`, but the minute and day comparisons use the
     * device clock. `getHoursIntervalPRORestriction` must not be zero, because the modulo would
     * throw.
     */
    private static int remainingTrialMinutes(Context context) {
        RemoteConfig rc = RemoteConfig.getInstance(context);
        // For example, with an interval of 3 and a server hour of 14, 14 % 3 = 2, so this is not
        // the start of an interval.
        int currentHour = ServerTimer.getInstance().getServerDateTime().getHourOfDay() % rc.getHoursIntervalPRORestriction();
        int remainingMinutes;
        DateTime lastProRestricionDate = AppPreferences.getInstance(context).getLastProRestricionDate();
        DateTime currentDate = new DateTime();
        // Positive while the stored date is in the future; for example, a date 20 minutes ahead
        // gives 20.
        remainingMinutes = Minutes.minutesBetween(currentDate, lastProRestricionDate).getMinutes();
        if (currentHour==0 && remainingMinutes<=0 ){
            // Start of a restriction interval: keep the non-positive value, do not show banner
        }else{
            // `daysBetween` counts whole elapsed days, not calendar dates. Within 24 hours, a
            // stored date already in the past means 0 minutes remain; a future one keeps its
            // positive count.
            if (Days.daysBetween(lastProRestricionDate,currentDate).getDays()==0){
                if (currentDate.isAfter(lastProRestricionDate)) {
                    remainingMinutes = 0;
                }
            }else{
                // At least a full day apart starts a new one-hour restriction. The date is
                // persisted, so later calls count down from now + 1 hour and first return 60.
                AppPreferences.getInstance(context).setLastProRestrictionDate(currentDate.plusHours(1));
                remainingMinutes = 60;
            }
        }

        return remainingMinutes;
    }

    /**
     * True when no restriction is active or the user is pro. This may persist a new restriction
     * date as a side effect of `remainingTrialMinutes`.
     */
    public static boolean isTrialPeriod(Context context){
        return remainingTrialMinutes(context)<=0 || Session.getInstance(context).isPro();
    }

    /**
     * The overlay becomes visible only when minutes remain, the user is not pro, and the app has
     * been launched more than 3 times. `bringToFront` runs in every case, so the overlay is raised
     * above its siblings even while invisible.
     */
    public static void evaluateUpgradeToPro(final Context context, final View upgradeView, int upgradeType) {
        int remainingMinutes = remainingTrialMinutes(context);
        if ((remainingMinutes<=0) || Session.getInstance(context).isPro()) {
            upgradeView.setVisibility(View.INVISIBLE);
        }else if (AppPreferences.getInstance(context).getLaunchTimes()>3){
            // The forecast overlay fades in over 500 ms; the other overlay types appear at once.
            if (upgradeType==UPGRADE_FORECAST_VIEW) // Forecast view fade in.
                fadeIn(upgradeView,500);
            else
                upgradeView.setVisibility(View.VISIBLE);
        }else{
            upgradeView.setVisibility(View.INVISIBLE);
        }
        upgradeView.bringToFront();
    }

    /**
     * Setting alpha to 0 before making the view visible prevents a one-frame flash at full
     * opacity. Passing a null listener clears any listener left on the view's shared animator by
     * an earlier animation.
     */
    private static void fadeIn(final View view, int duration) {
        view.setAlpha(0f);
        view.setVisibility(View.VISIBLE);
        view.animate().alpha(1f).setDuration(duration).setListener(null);
    }

    /**
     * Keeps hue and saturation and scales HSV value by 0.75; for example, a value of 0.8 becomes
     * 0.6. `Color.HSVToColor(float[])` returns an opaque colour, so any input alpha is dropped.
     */
    public static int reduceBrightness(int color) {
        float colorHSV[] = new float[3];
        Color.RGBToHSV(Color.red(color), Color.green(color), Color.blue(color), colorHSV);
        colorHSV[2] *= 0.75f;
        return Color.HSVToColor(colorHSV);
    }

    /**
     * Returns the great-circle distance in kilometres as an unrounded double, using the haversine
     * formula on a 6371 km sphere. For example, points 1° of latitude apart on the same meridian
     * give about 111.19 km.
     */
    public static double getDistanceBetween(LatLng latLng, LatLng latLng2) {
        double lat1 = latLng.latitude;
        double lat2 = latLng2.latitude;
        double lon1 = latLng.longitude;
        double lon2 = latLng2.longitude;

        // Haversine formula, Earth radius in km
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
                        Math.sin(dLon / 2) * Math.sin(dLon / 2);
        double distance = 6371 * (Math.asin(Math.sqrt(a)) * 2);
        DecimalFormat df = new DecimalFormat("####");
        int kilometers = Integer.valueOf(df.format(distance/1.0));
        int meters = Integer.valueOf(df.format(distance%1000));
        return distance;
    }

    /**
     * Looks up a string resource by name in this app's package; `getIdentifier` returns 0 when no
     * resource matches.
     */
    public static int getStringIdentifier(Context context, String name) {
        return context.getResources()
                .getIdentifier(name, "string", context.getPackageName());
    }

    public enum EmptyStateType {
        TEXT,NETWORK_ERROR,NO_FAVORITES;
    }

    /**
     * Shares its palette, in order, with `colorForWindAlertValue` and `colorForWaveAlertValue`:
     * level n is the colour of band n. Levels 1 and 2 share one colour, and anything outside 0..32
     * is dark grey.
     */
    public static int colorForAlertLevel(int alertLevel) {
        switch (alertLevel) {
            case 0:
                return Color.parseColor("#E8F3F8");
            case 1:
                return Color.parseColor("#E3F1F6");
            case 2:
                return Color.parseColor("#E3F1F6");
            case 3:
                return Color.parseColor("#DAECF3");
            case 4:
                return Color.parseColor("#CCE5EF");
            case 5:
                return Color.parseColor("#BEDDEB");
            case 6:
                return Color.parseColor("#B0D6E6");
            case 7:
                return Color.parseColor("#A2CFE2");
            case 8:
                return Color.parseColor("#9ECFCB");
            case 9:
                return Color.parseColor("#90D65D");
            case 10:
                return Color.parseColor("#7CCE00");
            case 11:
                return Color.parseColor("#8FBF03");
            case 12:
                return Color.parseColor("#C8A20A");
            case 13:
                return Color.parseColor("#D9840E");
            case 14:
                return Color.parseColor("#D26C15");
            case 15:
                return Color.parseColor("#C53F21");
            case 16:
                return Color.parseColor("#BC2229");
            case 17:
                return Color.parseColor("#B31F2F");
            case 18:
                return Color.parseColor("#AB1B35");
            case 19:
                return Color.parseColor("#A2183B");
            case 20:
                return Color.parseColor("#9A1441");
            case 21:
                return Color.parseColor("#911148");
            case 22:
                return Color.parseColor("#880E4E");
            case 23:
                return Color.parseColor("#800A54");
            case 24:
                return Color.parseColor("#77075A");
            case 25:
                return Color.parseColor("#6F0360");
            case 26:
                return Color.parseColor("#6A0263");
            case 27:
                return Color.parseColor("#660066");
            case 28:
                return Color.parseColor("#5C055C");
            case 29:
                return Color.parseColor("#520A52");
            case 30:
                return Color.parseColor("#470F47");
            case 31:
                return Color.parseColor("#3D143D");
            case 32:
                return Color.parseColor("#331A33");
            default:
                return Color.parseColor("#222222");
        }
    }

    /**
     * 0 followed by the 33 upper limits that `colorForWindAlertValue` tests, so consecutive
     * entries bound band i from entry i to entry i+1.
     */
    public static int[] getGraphKeyAlertColors(){
        return new int[]{0,1,3,5,7,9,11,13,16,19,22,25,28,31,34,38,42,46,50,54,58,62,66,70,74,78,83,88,93,98,103
                ,108,113,118};
    }

    /**
     * Each band includes its upper limit. For example, 18 falls in ≤19, which is level 8's colour,
     * and anything above 118, or NaN, gets dark grey.
     */
    public static int colorForWindAlertValue(double value) {
        if (value<=1.0) {
            return Color.parseColor("#E8F3F8");
        } else if (value<=3) {
            return Color.parseColor("#E3F1F6");
        } else if (value<=5) {
            return Color.parseColor("#E3F1F6");
        } else if (value<=7) {
            return Color.parseColor("#DAECF3");
        } else if (value<=9) {
            return Color.parseColor("#CCE5EF");
        } else if (value<=11) {
            return Color.parseColor("#BEDDEB");
        } else if (value<=13) {
            return Color.parseColor("#B0D6E6");
        } else if (value<=16) {
            return Color.parseColor("#A2CFE2");
        } else if (value<=19) {
            return Color.parseColor("#9ECFCB");
        } else if (value<=22) {
            return Color.parseColor("#90D65D");
        } else if (value<=25) {
            return Color.parseColor("#7CCE00");
        } else if (value<=28) {
            return Color.parseColor("#8FBF03");
        } else if (value<=31) {
            return Color.parseColor("#C8A20A");
        } else if (value<=34) {
            return Color.parseColor("#D9840E");
        } else if (value<=38) {
            return Color.parseColor("#D26C15");
        } else if (value <= 42) {
            return Color.parseColor("#C53F21");
        }  else if (value <= 46) {
            return Color.parseColor("#BC2229");
        }  else if (value <= 50) {
            return Color.parseColor("#B31F2F");
        }  else if (value <= 54) {
            return Color.parseColor("#AB1B35");
        }  else if (value <= 58) {
            return Color.parseColor("#A2183B");
        }  else if (value <= 62) {
            return Color.parseColor("#9A1441");
        }  else if (value <= 66) {
            return Color.parseColor("#911148");
        }  else if (value <= 70) {
            return Color.parseColor("#880E4E");
        }  else if (value <= 74) {
            return Color.parseColor("#800A54");
        }  else if (value <= 78) {
            return Color.parseColor("#77075A");
        }  else if (value <= 83) {
            return Color.parseColor("#6F0360");
        }  else if (value <= 88) {
            return Color.parseColor("#6A0263");
        }  else if (value <= 93) {
            return Color.parseColor("#660066");
        }  else if (value <= 98) {
            return Color.parseColor("#5C055C");
        }  else if (value <= 103) {
            return Color.parseColor("#520A52");
        }  else if (value <= 108) {
            return Color.parseColor("#470F47");
        }  else if (value <= 113) {
            return Color.parseColor("#3D143D");
        }  else if (value <= 118) {
            return Color.parseColor("#331A33");
        }
        else {
            return Color.parseColor("#222222");
        }
    }

    /**
     * 0 followed by the 33 upper limits that `colorForWaveAlertValue` tests, in the same layout as
     * `getGraphKeyAlertColors`.
     */
    public static double[] getGraphKeyWaveAlertColors() {
        return new double[] {0, 0.2, 0.3, 0.4, 0.5, 0.6, 0.7, 0.9, 1.1, 1.3, 1.5, 1.83,
                2.16, 2.5, 2.83, 3.16, 3.5, 4.0, 4.5, 5, 5.5, 6, 6.5, 7, 7.5, 8, 8.66, 9.32,
        10,  10.66, 11.32, 12, 12.66, 13.32};
    }

    /**
     * Each band includes its upper limit. For example, 3 falls in ≤3.16, which is level 14's
     * colour, and anything above 13.32 gets dark grey.
     */
    public static int colorForWaveAlertValue(double value) {
        if (value<=0.2) {
            return Color.parseColor("#E8F3F8");
        } else if (value<=0.3) {
            return Color.parseColor("#E3F1F6");
        } else if (value<=0.4) {
            return Color.parseColor("#E3F1F6");
        } else if (value<=0.5) {
            return Color.parseColor("#DAECF3");
        } else if (value<=0.6) {
            return Color.parseColor("#CCE5EF");
        } else if (value<=0.7) {
            return Color.parseColor("#BEDDEB");
        } else if (value<=0.9) {
            return Color.parseColor("#B0D6E6");
        } else if (value<=1.1) {
            return Color.parseColor("#A2CFE2");
        } else if (value<=1.3) {
            return Color.parseColor("#9ECFCB");
        } else if (value<=1.5) {
            return Color.parseColor("#90D65D");
        } else if (value<=1.83) {
            return Color.parseColor("#7CCE00");
        } else if (value<=2.16) {
            return Color.parseColor("#8FBF03");
        } else if (value<=2.5) {
            return Color.parseColor("#C8A20A");
        } else if (value<=2.83) {
            return Color.parseColor("#D9840E");
        } else if (value<=3.16) {
            return Color.parseColor("#D26C15");
        } else if (value<=3.5) {
            return Color.parseColor("#C53F21");
        } else if (value<=4) {
            return Color.parseColor("#BC2229");
        } else if (value<=4.5) {
            return Color.parseColor("#B31F2F");
        } else if (value<=5) {
            return Color.parseColor("#AB1B35");
        } else if (value<=5.5) {
            return Color.parseColor("#A2183B");
        } else if (value<=6) {
            return Color.parseColor("#9A1441");
        } else if (value<=6.5) {
            return Color.parseColor("#911148");
        } else if (value<=7) {
            return Color.parseColor("#880E4E");
        } else if (value<=7.5) {
            return Color.parseColor("#800A54");
        } else if (value<=8) {
            return Color.parseColor("#77075A");
        } else if (value<=8.66) {
            return Color.parseColor("#6F0360");
        } else if (value<=9.32) {
            return Color.parseColor("#6A0263");
        } else if (value<=10) {
            return Color.parseColor("#660066");
        } else if (value<=10.66) {
            return Color.parseColor("#5C055C");
        } else if (value<=11.32) {
            return Color.parseColor("#520A52");
        } else if (value<=12) {
            return Color.parseColor("#470F47");
        } else if (value<=12.66) {
            return Color.parseColor("#3D143D");
        } else if (value<=13.32) {
            return Color.parseColor("#331A33");
        } else {
            return Color.parseColor("#222222");
        }
    }

    /**
     * A second value of 9 leaves the height unchanged, and each unit above or below it adds or
     * removes 10%. For example, 2 m at 4 gives 2 × 0.5 = 1.
     */
    public static double valueForAlertWithWaveHeight(double waveHeight, double waveWind) {
        return waveHeight*(1 + ((waveWind-9)/10));
    }

    /**
     * `3.6f` is a float widened to double, about 3.5999999, so an average of 5 gives about
     * 17.9999995 rather than exactly 18.
     */
    public static double valueForAlertWithWindAverage(double windMin, double windMax) {
        return ((windMin+windMax)/2) * 3.6f;
    }

    /**
     * Runs on the `AsyncTask` executor; `onSuccess` receives the NO_WRAP Base64 form of the
     * `JNCryptor` output on the main thread.
     */
    public static void encrypt(String data, OnEncryptionFinished callback){
        new Encrypt(data, callback).execute();
    }

    /**
     * Expects the NO_WRAP Base64 produced by `encrypt`; the plain text reaches `onSuccess` on the
     * main thread.
     */
    public static void decryptAsync(String data, OnEncryptionFinished callback) {
        new Decrypt(data, callback).execute();
    }

    /**
     * Synchronous counterpart of `decryptAsync`. Null data is logged with `tag` and returns null.
     * A decryption failure is logged, and the still-empty byte array makes the result an empty
     * string.
     */
    public static String decrypt(String tag, String data){
        String password = "PLACEHOLDER_ENCRYPTION_PASSWORD";
        Log.d("Wkutilities","Empiezo a desencriptar");
        if (data!=null) {
            byte[] encryptedString = Base64.decode(data, Base64.NO_WRAP);
            JNCryptor cryptor = new AES256JNCryptor();
            byte[] decryptedData = new byte[0];
            try {
                decryptedData = cryptor.decryptData(encryptedString, password.toCharArray());
            }catch (Exception e) {
                Timber.e(new RuntimeException(tag + ": error decrypting data!",e));
                Log.e("Error",e.getMessage());
            }
            Log.d("Wkutilities","Acabo");
            return new String(decryptedData);
        }else{
            Timber.e(new IllegalStateException(tag + ": provided encrypted data was null!"));
        }
        return null;
    }

    /**
     * Holds its data and callback for a single `execute`.
     */
    private static class Encrypt extends AsyncTask<Integer, Integer, String> {
        String mData;
        OnEncryptionFinished mCallback;

        public Encrypt(String data, OnEncryptionFinished callback) {
            mData = data;
            mCallback = callback;
        }

        @Override
        protected String doInBackground(Integer... integers) {
            String password = "PLACEHOLDER_ENCRYPTION_PASSWORD";
            Log.d("Wkutilities","Empiezo a encriptar");
            byte[] dataToEncrypt = mData.getBytes(Charset.forName("UTF-8"));
            JNCryptor cryptor = new AES256JNCryptor();
            try {
                byte[] encryptedData = cryptor.encryptData(dataToEncrypt, password.toCharArray());
                return Base64.encodeToString(encryptedData, Base64.NO_WRAP);
            }catch (Exception e){
                // `onError` is called from the background thread. `doInBackground` then returns
                // null, so `onPostExecute` still calls `onSuccess(null)` on the main thread.
                mCallback.onError(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            Log.d("Wkutilities","Acabo de encriptar");
            mCallback.onSuccess(s);
        }
    }

    /**
     * Mirrors `Encrypt` in reverse.
     */
    private static class Decrypt extends AsyncTask<Integer, Integer, String>{
        String mData;
        OnEncryptionFinished mCallback;

        public Decrypt(String data, OnEncryptionFinished callback) {
            mData = data;
            mCallback = callback;
        }

        @Override
        protected String doInBackground(Integer... integers) {
            String password = "PLACEHOLDER_ENCRYPTION_PASSWORD";
            Log.d("Wkutilities","Empiezo a desencriptar");
            byte[] encryptedString = Base64.decode(mData, Base64.NO_WRAP);
            JNCryptor cryptor = new AES256JNCryptor();
            byte[] decryptedData = new byte[0];
            try {
                decryptedData = cryptor.decryptData(encryptedString, password.toCharArray());
            }catch (Exception e) {
                // After `onError`, `decryptedData` is still empty, so `onSuccess` later receives
                // an empty string.
                mCallback.onError(e);
            }
            Log.d("Wkutilities","Acabo");
            return new String(decryptedData);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            Log.d("Wkutilities","Acabo de desencriptar");
            mCallback.onSuccess(s);
        }
    }

    /**
     * Maps `value` linearly from the value range onto the point range; for example, 5 in 0..10
     * with max point 0 and min point 200 gives 100. Only when `minPoint` exceeds `maxPoint` is a
     * result beyond `minPoint` pulled back to it; for example, -5 would give 300 and becomes 200.
     * Results past `maxPoint` are never clamped, and equal bounds give a non-finite result.
     */
    public static double convertToAxisPointFromValue(double value, double valueMax, double valueMin, float maxPoint, float minPoint) {
        double point =  ((value - valueMin) / (valueMax - valueMin)) * (maxPoint - minPoint) + minPoint;
        if (point>minPoint && minPoint>maxPoint) point = minPoint;
        return point;
    }

    /**
     * Each limit is exclusive; for example, a radius of exactly 50 returns 3, and anything from
     * 600 up returns 15.
     */
    public static int resolutionPercentageForRadius(double radius) {
        if (radius < 50) return 0;
        if (radius < 100) return 3;
        if (radius < 200) return 5;
        if (radius < 400) return 7;
        if (radius < 600) return 10;
        return 15;
    }

    /**
     * Maps integer speeds to 0–12 with inclusive bands; for example, 30 falls in 29–38 and gives
     * 5. Negative speeds match no band and keep the initial 0.
     */
    public static int toBft(int windSpeed) {
        int bft = 0;
        if (windSpeed>=0 && windSpeed<=1) {
            bft = 0;
        }else if (windSpeed>=2 && windSpeed<=5) {
            bft = 1;
        }else if (windSpeed>=6 && windSpeed<=11) {
            bft = 2;
        }else if (windSpeed>=12 && windSpeed<=19) {
            bft = 3;
        }else if (windSpeed>=20 && windSpeed<=28) {
            bft = 4;
        }else if (windSpeed>=29 && windSpeed<=38) {
            bft = 5;
        }else if (windSpeed>=39 && windSpeed<=49) {
            bft = 6;
        }else if (windSpeed>=50 && windSpeed<=61) {
            bft = 7;
        }else if (windSpeed>=62 && windSpeed<=74) {
            bft = 8;
        }else if (windSpeed>=75 && windSpeed<=88) {
            bft = 9;
        }else if (windSpeed>=89 && windSpeed<=102) {
            bft = 10;
        }else if (windSpeed>=103 && windSpeed<=117) {
            bft = 11;
        }else if (windSpeed >= 118) {
            bft = 12;
        }
        return bft;
    }

}
