/*
 * Keeps the app's persisted user state behind a lazily created singleton that owns three stores: a
 * plain SharedPreferences file for primitive values, a ComplexPreferences object store opened with
 * the same file name for whole model objects, and an ObscuredSharedPreferences wrapper over a
 * separate file. Getters read straight from a store and supply a default when a key is absent;
 * primitive setters write through one shared editor, while object setters put and then commit. The
 * pro expiration date is kept as an encrypted string, written and read back through WkUtilities
 * with one fixed date pattern. Seek-bar positions and wind filters are stored per list type, and
 * the explore type is resolved through a key saved by the setExplore methods.
 */
package com.prirevia.wisuki.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.prirevia.wisuki.community.models.Post;
import com.prirevia.wisuki.community.models.SocialUser;
import com.prirevia.wisuki.fragments.FavoritesFragment;
import com.prirevia.wisuki.fragments.NearbyFragment;
import com.prirevia.wisuki.fragments.TickerFragment;
import com.prirevia.wisuki.interfaces.OnEncryptionFinished;
import com.prirevia.wisuki.objects.Sponsorship;
import com.prirevia.wisuki.shared_prefereces.Filter;
import com.prirevia.wisuki.shared_prefereces.Notifications;
import com.prirevia.wisuki.shared_prefereces.Settings;
import com.prirevia.wisuki.shared_prefereces.Units;
import com.prirevia.wisuki.singletons.WkUtilities;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class AppPreferences {

    /**
     * The one shared instance, created by the first getInstance call and replaced whenever any of
     * its three stores is found null.
     */
    private static AppPreferences mUserPreferences;
    private SharedPreferences mWisukiPreferences;
    /**
     * A single editor shared by most setters; a put stays pending on it until some apply or commit
     * on this same editor runs, so that call writes every pending edit from any setter at once.
     */
    private SharedPreferences.Editor mWisukiSharedPreferencesEditor;
    /**
     * Wraps the separate wkCreds file; within this class it is only handed out through
     * getEncryptedPreferences.
     */
    private ObscuredSharedPreferences mEncryptedPreferences;
    /**
     * Opened with the same WkPreferences name as mWisukiPreferences, holding serialized objects
     * such as units, filters and the social user.
     */
    private ComplexPreferences mObjectPreferences;
    private Context mContext;

    /**
     * Chooses which stored wind filter a call reads or writes; EXPLORE has no key of its own and
     * borrows one chosen by setExploreWindFilterKey.
     */
    public enum WindFilterType {
        FAVORITES,
        NEARBY,
        EXPLORE,
        OTHERS
    }

    /**
     * Chooses which stored seek-bar position a call uses; EXPLORE borrows the key chosen by
     * setExploreSeekBarkey.
     */
    public enum TickerSeekBarType {
        FAVORITES,
        NEARBY,
        EXPLORE,
        OTHERS
    }

    /**
     * Onboarding tips in the order getCurrentTip offers them; NONE means both tips are marked
     * done.
     */
    public enum SubtitleTips {
        LONG_TAP,
        FILTERS,
        NONE
    }

    private AppPreferences(Context context) {
        mContext = context;
        mEncryptedPreferences = new ObscuredSharedPreferences(context, context.getSharedPreferences("wkCreds", Context.MODE_PRIVATE));
        mWisukiPreferences = context.getSharedPreferences("WkPreferences", Context.MODE_PRIVATE);
        mObjectPreferences = ComplexPreferences.getComplexPreferences(context, "WkPreferences", Context.MODE_PRIVATE);
        mWisukiSharedPreferencesEditor = mWisukiPreferences.edit();
    }

    public ComplexPreferences getmObjectPreferences() {
        return mObjectPreferences;
    }

    public SharedPreferences getPreferences() {
        return mWisukiPreferences;
    }

    public ObscuredSharedPreferences getEncryptedPreferences() {
        return mEncryptedPreferences;
    }

    /**
     * The value is only put on the shared editor here and reaches storage with the next apply or
     * commit made through that editor.
     */
    public void saveForecastPage(int i) {
        // Page zero is only available to pro users; others fall back to page one
        if (i == 0 && !Session.getInstance(mContext).isPro()) {
            i = 1;
        }
        mWisukiSharedPreferencesEditor.putInt("forecast_page", i);
    }

    public void saveLastLogoutDate(DateTime dateTime) {
        mWisukiSharedPreferencesEditor.putLong("last_logout_date", dateTime.getMillis());
        mWisukiSharedPreferencesEditor.apply();
    }

    /**
     * With no logout ever saved the stored millis default to 0, so this returns the epoch instant
     * rather than null.
     */
    public DateTime getLastLogoutDate() {
        long timestamp = mWisukiPreferences.getLong("last_logout_date", 0L);
        return new DateTime(timestamp);
    }

    /**
     * Same zero default as getLastLogoutDate.
     */
    public DateTime getLastProRestricionDate() {
        long timestamp = mWisukiPreferences.getLong("last_pro_restriction_date", 0L);
        return new DateTime(timestamp);
    }

    public void setLastProRestrictionDate(DateTime dateTime) {
        // A fresh editor is used here, so this apply writes only this key and none of the edits
        // pending on the shared editor.
        SharedPreferences.Editor editor = mWisukiPreferences.edit();
        editor.putLong("last_pro_restriction_date", dateTime.getMillis());
        editor.apply();
    }

    /**
     * Reads the current count and puts count plus one, e.g. a stored 4 becomes 5; with no earlier
     * launches the default 0 becomes 1.
     */
    public void appLaunched() {
        mWisukiSharedPreferencesEditor.putInt("app_launch_times", getLaunchTimes()+1);
    }

    public int getLaunchTimes() {
        return mWisukiPreferences.getInt("app_launch_times", 0);
    }

    public void saveLoginAlertDialogDate(DateTime dateTime) {
        mWisukiSharedPreferencesEditor.putLong("login_alert_dialog_date", dateTime.getMillis());
        mWisukiSharedPreferencesEditor.apply();
    }

    /**
     * The first call finds nothing stored, so it saves and returns the current time; every later
     * call returns that saved time, making the first read the starting point.
     */
    public DateTime getLastLoginAlertDialogDate() {
        long timestamp = mWisukiPreferences.getLong("login_alert_dialog_date", 0L);

        if (timestamp == 0L) {
            saveLoginAlertDialogDate(new DateTime());
            return new DateTime();
        } else {
            return new DateTime(timestamp);
        }
    }

    public int getForecastPage() {
        return mWisukiPreferences.getInt("forecast_page", 1);
    }

    /**
     * Builds the instance with the first caller's context; an existing instance with any null
     * store is rebuilt with the context of the current call.
     */
    public static AppPreferences getInstance(Context context) {
        if (mUserPreferences == null) {
            mUserPreferences = new AppPreferences(context);
        } else {
            if(mUserPreferences.getEncryptedPreferences() == null || mUserPreferences.getmObjectPreferences() == null || mUserPreferences.getPreferences() == null) mUserPreferences = new AppPreferences(context);
        }
        return mUserPreferences;
    }

    /**
     * Returns "general" until a feed type has been set.
     */
    public String getCommunityFilterFeed() {
        return mWisukiPreferences.getString("community_filter_feed", "general");
    }

    public void setCommunityFilterFeed(String type) {
        mWisukiSharedPreferencesEditor.putString("community_filter_feed", type);
        mWisukiSharedPreferencesEditor.apply();
    }

    public void saveUnits(Units units) {
        mObjectPreferences.putObject("units", units);
        mObjectPreferences.commit();
    }

    public void saveNotifications(Notifications notifications) {
        mObjectPreferences.putObject("notifications", notifications);
        mObjectPreferences.commit();
    }

    /**
     * Falls back to PUBLIC when no privacy object is stored.
     */
    public Post.PostPrivacy getDefaultPostPrivacy() {
        final Post.PostPrivacy defaultPrivacy = Post.PostPrivacy.PUBLIC;
        Post.PostPrivacy privacy = mObjectPreferences.getObject("post_privacy", Post.PostPrivacy.class);
        if (privacy == null) {
            return defaultPrivacy;
        }
        return privacy;
    }

    public void setDefaultPostPrivacy(Post.PostPrivacy postPrivacy) {
        mObjectPreferences.putObject("post_privacy", postPrivacy);
        mObjectPreferences.commit();
    }

    public void saveSocialUser(SocialUser socialUser) {
        mObjectPreferences.putObject("social_user", socialUser);
        mObjectPreferences.commit();
    }

    public SocialUser getSocialUser() {
        return mObjectPreferences.getObject("social_user", SocialUser.class);
    }

    public void saveSponsorship(Sponsorship sponsorship) {
        mObjectPreferences.putObject("sponsorship", sponsorship);
        mObjectPreferences.commit();
    }

    public void setMoonSwitchEnabled(boolean enabled) {
        mWisukiSharedPreferencesEditor.putBoolean("moon_switch", enabled);
        mWisukiSharedPreferencesEditor.commit();
    }

    public boolean isUserLogged() {
        return mWisukiPreferences.getBoolean("user_is_logged", false);
    }

    /**
     * Stores the flag that isUserLogged reads.
     */
    public void isLoggedUser(boolean value) {
        mWisukiSharedPreferencesEditor.putBoolean("user_is_logged", value);
        mWisukiSharedPreferencesEditor.apply();
    }

    /**
     * Returns the literal string "novalue", not null, when no email is stored; callers compare
     * against that string.
     */
    public String getEmail() {
        return mWisukiPreferences.getString("email", "novalue");
    }

    public String getUserDisplayName() {
        return mWisukiPreferences.getString("user_display_name", "novalue");
    }

    public boolean isMoonSwitchEnabled() {
        return mWisukiPreferences.getBoolean("moon_switch", true);
    }

    /**
     * Only when an encrypted date is stored is it decrypted through WkUtilities.decryptAsync and
     * parsed with the pattern saveProExpirationDate writes; with nothing stored, neither callback
     * method is invoked.
     */
    public void getProExpirationDateAsync(final OnEncryptionFinished<DateTime> callback) {
        final String encryptedProPerk = mWisukiPreferences.getString("pro_expiring_date", "novalue");
        if (!encryptedProPerk.equals("novalue")) {

            WkUtilities.decryptAsync(encryptedProPerk, new OnEncryptionFinished<String>() {
                @Override
                public void onSuccess(String result) {
                    // The pattern is a four-digit year, month and day, a literal pipe, then the
                    // 24-hour time with seconds.
                    DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd'|'HH:mm:ss");
                    DateTime returnDate = dateTimeFormatter.parseDateTime(result);
                    callback.onSuccess(returnDate);
                }

                @Override
                public void onError(Exception e) {

                }
            });
        }
    }

    /**
     * Synchronous counterpart of getProExpirationDateAsync. With nothing stored it returns the
     * current instant moved to the year 1970, the same year cancelPro saves.
     */
    public DateTime getProExpirationDate() {
        final String encryptedProPerk = mWisukiPreferences.getString("pro_expiring_date", "novalue");
        if (!encryptedProPerk.equals("novalue")) {
            String proExpiringDate = WkUtilities.decrypt("Pro date", encryptedProPerk);
            DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd'|'HH:mm:ss");
            DateTime returnDate = dateTimeFormatter.parseDateTime(proExpiringDate);
            return returnDate;
        } else {
            return new DateTime().withYear(1970);
        }
    }

    /**
     * Stores the purchases as a raw JSON string, unparsed.
     */
    public void savePurchases(String json) {
        mWisukiSharedPreferencesEditor.putString("purchases", json);
        mWisukiSharedPreferencesEditor.apply();
    }

    /**
     * Returns null when no purchases have been saved.
     */
    public String getPurchases() {
        return mWisukiPreferences.getString("purchases", null);
    }

    /**
     * Formats the date with the shared pattern and encrypts it; the result is committed only
     * inside the success callback, so the stored value stays unchanged unless encryption succeeds.
     */
    public void saveProExpirationDate(final DateTime expirationDate) {
        WkUtilities.encrypt(expirationDate.toString("yyyy-MM-dd'|'HH:mm:ss"), new OnEncryptionFinished<String>() {
            @Override
            public void onSuccess(final String encryptedResult) {
                mWisukiSharedPreferencesEditor.putString("pro_expiring_date", encryptedResult);
                mWisukiSharedPreferencesEditor.commit();
            }

            @Override
            public void onError(Exception e) {

            }
        });
    }

    /**
     * Saves an expiration of the current month, day and time in the year 1970 through the same
     * encrypted path.
     */
    public void cancelPro() throws NoSuchPaddingException, InvalidAlgorithmParameterException,
            NoSuchAlgorithmException, IllegalBlockSizeException, BadPaddingException, InvalidKeyException {
        DateTime newDate = new DateTime();
        newDate = newDate.withYear(1970);
        saveProExpirationDate(newDate);
    }

    /**
     * Converting to a HashSet drops duplicates and order, e.g. saving ids a, b, a stores two ids
     * that read back in any order.
     */
    public void saveFavorites(ArrayList<String> favoriteIds) {
        Set<String> favoritesSet = new HashSet<String>(favoriteIds);
        mWisukiSharedPreferencesEditor.putStringSet("favorite_ids", favoritesSet);
        mWisukiSharedPreferencesEditor.apply();
    }

    public boolean showForecastChartLabels() {
        return mWisukiPreferences.getBoolean("forecast_chart_labels", true);
    }

    public void setShowForecastChartLabels(boolean enabled) {
        mWisukiSharedPreferencesEditor.putBoolean("forecast_chart_labels", enabled);
        mWisukiSharedPreferencesEditor.apply();
    }

    public int getForecastChartZoomLevel() {
        return mWisukiPreferences.getInt("forecast_chart_zoom_level", 1);
    }

    public void setForecastZoomLevel(int zoomLevel) {
        mWisukiSharedPreferencesEditor.putInt("forecast_chart_zoom_level", zoomLevel);
        mWisukiSharedPreferencesEditor.apply();
    }

    /**
     * Copies the stored set into a new list, and returns an empty list when favorites were never
     * saved.
     */
    public ArrayList<String> getFavorites() {
        Set<String> favorites = mWisukiPreferences.getStringSet("favorite_ids", null);
        if (favorites != null) {
            return new ArrayList<>(favorites);
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Returns a fresh Units instance when none has been stored.
     */
    public Units getUnits() {
        Units units = mObjectPreferences.getObject("units", Units.class);
        return units == null ? new Units() : units;
    }

    /**
     * Returns the stored object as is, with no default, unlike getUnits.
     */
    public Notifications getNotifications() {
        return mObjectPreferences.getObject("notifications", Notifications.class);
    }

    public Sponsorship getSponsorship() {
        return mObjectPreferences.getObject("sponsorship", Sponsorship.class);
    }

    public Sponsorship getLastAlertSponsor() {
        return mObjectPreferences.getObject("last_alert_sponsorship", Sponsorship.class);
    }

    public void saveLastAlertSponsor(Sponsorship sponsorship) {
        mObjectPreferences.putObject("last_alert_sponsorship", sponsorship);
        mObjectPreferences.commit();
    }

    /**
     * Records which list feeds the explore seek bar: a FavoritesFragment maps to favorites, a
     * NearbyFragment to nearby, and any other fragment, or null, to others.
     */
    public void setExploreSeekBarkey(TickerFragment tickerFragment) {
        String key = "others_seek_bar";
        if (tickerFragment instanceof FavoritesFragment) {
            key = "favorites_seek_bar";
        }
        if (tickerFragment instanceof NearbyFragment) {
            key = "nearby_seek_bar";
        }
        mWisukiSharedPreferencesEditor.putString("explore_seek_bar_key", key);
        mWisukiSharedPreferencesEditor.apply();
    }

    /**
     * EXPLORE reads the key saved by setExploreSeekBarkey, defaulting to others_seek_bar, so it
     * shares storage with that list. For example, after setExploreSeekBarkey with a
     * NearbyFragment, saveTickerSeekBarStatus(3, EXPLORE) writes 3 under nearby_seek_bar and
     * getTickerSeekBarStatus(NEARBY) then returns 3.
     */
    private String getTickerSeekBarKey(TickerSeekBarType type) {
        String key;
        switch (type) {

            case FAVORITES:
                key = "favorites_seek_bar";
                break;
            case NEARBY:
                key = "nearby_seek_bar";
                break;
            case EXPLORE:
                key = mWisukiPreferences.getString("explore_seek_bar_key", "others_seek_bar");
                break;
            case OTHERS:
                key = "others_seek_bar";
                break;
            default:
                key = "others_seek_bar";

        }
        return key;
    }

    public void saveLayerRadarType(int type) {
        mWisukiSharedPreferencesEditor.putInt("radar_layer_type", type);
        mWisukiSharedPreferencesEditor.apply();
    }

    /**
     * Returns 1 until a radar layer type has been saved.
     */
    public int getLayerRadarType() {
        return mWisukiPreferences.getInt("radar_layer_type", 1);
    }

    /**
     * Returns 0 when no forecast update time has been recorded.
     */
    public long getLastForecastUpdate() {
        return mWisukiPreferences.getLong("last_forecast_update", 0);
    }

    public void setLastForecastUpdate(long lastUpdate) {
        mWisukiSharedPreferencesEditor.putLong("last_forecast_update", lastUpdate);
        mWisukiSharedPreferencesEditor.apply();
    }

    public void saveTickerSeekBarStatus(int seekBarStatus, TickerSeekBarType tickerSeekBarType) {
        String key = getTickerSeekBarKey(tickerSeekBarType);
        mWisukiSharedPreferencesEditor.putInt(key, seekBarStatus);
        mWisukiSharedPreferencesEditor.apply();
    }

    /**
     * Resolves the key the same way as the save method and returns 0 when no position is stored
     * under it.
     */
    public int getTickerSeekBarStatus(TickerSeekBarType tickerSeekBarType) {
        String key = getTickerSeekBarKey(tickerSeekBarType);
        mWisukiSharedPreferencesEditor.putString("explore_seek_bar_key", key);
        return mWisukiPreferences.getInt(key, 0);
    }

    public void setAppMode(int appmode) {
        mWisukiSharedPreferencesEditor.putInt("app_mode", appmode);
        mWisukiSharedPreferencesEditor.apply();
    }

    /**
     * Returns 1 until an app mode has been saved.
     */
    public int getAppMode() {
        return mWisukiPreferences.getInt("app_mode", 1);
    }

    /**
     * An unset explore filter key falls back to favorites_wind_filter, whereas the seek-bar
     * counterpart falls back to others.
     */
    private String getExploreWindFilterKey() {
        return mWisukiPreferences.getString("explore_wind_filter", "favorites_wind_filter");
    }

    /**
     * Uses the same fragment-to-key mapping as setExploreSeekBarkey, with any other fragment or
     * null giving others_wind_filter.
     */
    public void setExploreWindFilterKey(TickerFragment tickerFragment) {
        String key = "others_wind_filter";
        if (tickerFragment instanceof FavoritesFragment) {
            key = "favorites_wind_filter";
        }
        if (tickerFragment instanceof NearbyFragment) {
            key = "nearby_wind_filter";
        }
        mWisukiSharedPreferencesEditor.putString("explore_wind_filter", key);
        mWisukiSharedPreferencesEditor.apply();
    }

    private String getWindFilterKey(WindFilterType filterType) {
        String key;
        switch (filterType) {

            case FAVORITES:
                key = "favorites_wind_filter";
                break;
            case NEARBY:
                key = "nearby_wind_filter";
                break;
            case EXPLORE:
                key = getExploreWindFilterKey();
                break;
            case OTHERS:
                key = "others_wind_filter";
                break;
            default:
                key = "others_wind_filter";

        }
        return key;
    }

    /**
     * Loads the filter stored under the resolved key, and builds a new Filter(true) when none is
     * stored.
     */
    public Filter getWindFilter(WindFilterType type) {
        Filter windFilter = mObjectPreferences.getObject(getWindFilterKey(type), Filter.class);
        mWisukiSharedPreferencesEditor.putString("explore_wind_filter", getWindFilterKey(type));
        return windFilter == null ? new Filter(true) : windFilter;
    }

    /**
     * Writes under the resolved key, so saving for EXPLORE replaces the filter of whichever list
     * that key points to.
     */
    public void saveWindFilter(WindFilterType windFilterType, Filter filter) {
        mObjectPreferences.putObject(getWindFilterKey(windFilterType), filter);
        mObjectPreferences.commit();
    }

    public Settings getUserSettings() {
        return mObjectPreferences.getObject("user_preferences", Settings.class);
    }

    public void saveUserSettings(Settings settings) {
        mObjectPreferences.putObject("user_preferences", settings);
        mObjectPreferences.commit();
    }

    /**
     * Each tip flag defaults to true, so it shows until its setDone method stores false.
     */
    public boolean shouldShowLongTapTip() {
        return mWisukiPreferences.getBoolean("show_long_tap_tip", true);
    }

    public void setLongTapTipDone() {
        mWisukiSharedPreferencesEditor.putBoolean("show_long_tap_tip", false);
        mWisukiSharedPreferencesEditor.apply();
    }

    public boolean shouldShowFilterTip() {
        return mWisukiPreferences.getBoolean("show_filter_tip", true);
    }

    public void setFilterTipDone() {
        mWisukiSharedPreferencesEditor.putBoolean("show_filter_tip", false);
        mWisukiSharedPreferencesEditor.apply();
    }

    /**
     * Restores both tip flags to true in one apply, so getCurrentTip starts again from the
     * long-tap tip.
     */
    public void resetTips() {
        mWisukiSharedPreferencesEditor.putBoolean("show_long_tap_tip", true);
        mWisukiSharedPreferencesEditor.putBoolean("show_filter_tip", true);
        mWisukiSharedPreferencesEditor.apply();
    }

    /**
     * The long-tap tip comes first, and the filter tip is offered only after the long-tap tip is
     * done.
     */
    public SubtitleTips getCurrentTip() {
        if (shouldShowLongTapTip()) {
            return SubtitleTips.LONG_TAP;
        } else if (shouldShowFilterTip()) {
            return SubtitleTips.FILTERS;
        } else {
            return SubtitleTips.NONE;
        }
    }
}
