/*
 * Session keeps the current user's credentials (user id, pass, terminal id, terminal-user flag)
 * and the friend-suggestion counters in an obscured SharedPreferences file. Units, notifications,
 * the social user, sponsorship and the pro expiration date are stored through AppPreferences. In
 * memory it caches a User, a logged-in flag and a pro flag. Server responses arrive through sync
 * (log-in) or unSync, which write credentials and settings and then call invalidateSession, so
 * getUser rebuilds the cached user from storage. Pro status comes from the stored expiration date,
 * from the response's membership block, or from makeUserPro.
 */
package com.prirevia.wisuki.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.prirevia.wisuki.adapter_items.UpgradeToProItem;
import com.prirevia.wisuki.apis.ForecastApi;
import com.prirevia.wisuki.community.cloud.CloudPushManager;
import com.prirevia.wisuki.community.models.SocialUser;
import com.prirevia.wisuki.interfaces.OnEncryptionFinished;
import com.prirevia.wisuki.objects.LoggedUser;
import com.prirevia.wisuki.objects.Sponsorship;
import com.prirevia.wisuki.objects.User;
import com.prirevia.wisuki.shared_prefereces.Notifications;
import com.prirevia.wisuki.shared_prefereces.Units;
import com.prirevia.wisuki.singletons.RealmUtils;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.json.JSONObject;

public class Session {

    /**
     * Cached user, built lazily by getUser and cleared by invalidateSession and unSync.
     */
    private User mUser;
    private Context mContext;
    private SharedPreferences preferences;
    /**
     * Null means not read yet: isLoggedUser loads it from AppPreferences on first use, and
     * invalidateSession and unSync reset it to null to force a new read.
     */
    private volatile Boolean mIsLogged;
    /**
     * Only setEnsuredSessionIntegrity changes this, and ensureSessionIntegrity does not.
     * getInstance therefore reruns the check on every call while credentials exist, until a caller
     * sets the flag.
     */
    private boolean mEnsuredSessionIntegrity = false;
    /**
     * Null until isPro, prepareIsPro, checkProStatus or makeUserPro assigns it. Volatile so a
     * value written by an async callback is seen by isPro.
     */
    private volatile Boolean mIsPro;

    /**
     * When true, sync and unSync skip checkProStatus, so the membership data in a response does
     * not overwrite pro state granted through makeUserProWithSubscription.
     */
    private volatile Boolean isSubscriber = false;

    private static Session instance;

    private Session(Context context) {
        // Every credential and counter read or write in this class goes through this wrapper
        // around the "wkCreds" file.
        preferences = new ObscuredSharedPreferences(context, context.getSharedPreferences("wkCreds", Context.MODE_PRIVATE));
        mContext = context;
    }

    /**
     * Synchronized so only one instance is created. The context from the first call is kept for
     * the life of the instance, and later contexts are ignored.
     */
    public static synchronized Session getInstance(Context context) {
        if (instance == null) {
            instance = new Session(context);
        }
        if (!instance.isNotInitialized() && !instance.isSessionIntegrityEnsured()) {
            instance.ensureSessionIntegrity();
        }
        return instance;
    }

    public boolean isSessionIntegrityEnsured() {
        return mEnsuredSessionIntegrity;
    }

    public void setEnsuredSessionIntegrity(boolean ensuredSessionIntegrity) {
        this.mEnsuredSessionIntegrity = ensuredSessionIntegrity;
    }

    /**
     * Requests general settings for the current user only when AppPreferences has no Notifications
     * stored.
     */
    public void ensureSessionIntegrity() {
        Notifications notifications = AppPreferences.getInstance(mContext).getNotifications();
        if (notifications == null) {
            ForecastApi.getGeneralSettings(getUser(), mContext);
        }
    }

    public DateTime getLastLogOutDate() {
        return AppPreferences.getInstance(mContext).getLastLogoutDate();
    }

    private void setLastLogOutDate(DateTime date) {
        AppPreferences.getInstance(mContext).saveLastLogoutDate(date);
    }

    /**
     * Shows the dialog only to a pro user who is not a LoggedUser, at most once per five days. If
     * the last dialog was shown at noon on day 0, a call at noon on day 5 is not after the limit
     * and shows nothing, while a call a moment later shows it and saves that moment as the new
     * date.
     */
    public void shouldShowLogInDialog(Context context) {
        User tmp = getUser();
        DateTime lastDialogDate = AppPreferences.getInstance(mContext).getLastLoginAlertDialogDate();
        DateTime new_date = new DateTime();
        if (!(tmp instanceof LoggedUser) && isPro()) {
            if (new_date.isAfter(lastDialogDate.plusDays(5))) {
                DialogsHelper.showLogInDialog(context);
                AppPreferences.getInstance(mContext).saveLoginAlertDialogDate(new_date);
            }
        }
    }

    /**
     * Adds amount to the stored count. For example, 9 plus 1 gives 10, which moves
     * shouldShowFriendSuggestions from the 3-day tier to the 15-day tier.
     */
    public void incrementRejectionsCount(int amount) {
        int previousValue = getSuggestionRejectionsCount();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("rejection_count", previousValue + amount);
        editor.apply();
    }

    private void resetRejectionsCount() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("rejection_count", 0);
        editor.apply();
    }

    private void resetLatestDismissalDate() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("latest_dismissal_date", 0);
        editor.apply();
    }

    public int getSuggestionRejectionsCount() {
        return preferences.getInt("rejection_count", 0);
    }

    /**
     * Stores the current time as the dismissal moment, which shouldShowFriendSuggestions measures
     * its waiting period from.
     */
    public void onSuggestionsConsumed() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("latest_dismissal_date", new DateTime().getMillis());
        editor.apply();
    }

    public int getPreselectedSpotTab() {
        return preferences.getInt("preselected_spot_tab", 0);
    }

    public void setPreselectedSpotTab(int tab) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("preselected_spot_tab", tab);
        editor.apply();
    }

    /**
     * Tiers: under 10 rejections, suggestions need more than 3 whole days since dismissal; under
     * 30, more than 15; under 60, more than 30; from 60 on, never. With no dismissal stored, the
     * date is the epoch, so the gap is large enough to show. Example: 12 rejections and a
     * dismissal 10 days ago gives 10 > 15, which is false, so they stay hidden.
     */
    public boolean shouldShowFriendSuggestions() {
        boolean shouldShowSuggestions = true;
        DateTime currentDate = new DateTime();
        DateTime latestDismiss = new DateTime(preferences.getLong("latest_dismissal_date", 0));

        // The more often suggestions were rejected, the longer the wait before showing them again
        if (getSuggestionRejectionsCount() < 10) {
            if (Days.daysBetween(latestDismiss, currentDate).getDays() > 3) {
                shouldShowSuggestions = true;
            } else {
                shouldShowSuggestions = false;
            }
        } else if (getSuggestionRejectionsCount() < 30) {
            if (Days.daysBetween(latestDismiss, currentDate).getDays() > 15) {
                shouldShowSuggestions = true;
            } else {
                shouldShowSuggestions = false;
            }
        } else if (getSuggestionRejectionsCount() < 60) {
            if (Days.daysBetween(latestDismiss, currentDate).getDays() > 30) {
                shouldShowSuggestions = true;
            } else {
                shouldShowSuggestions = false;
            }
        } else {
            shouldShowSuggestions = false;
        }

        return shouldShowSuggestions;
    }

    /**
     * Writes exactly the default values that isNotInitialized tests for, so afterwards the session
     * counts as not initialized.
     */
    private void resetSession() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("user_id", 0);
        editor.putString("pass", "novalue");
        editor.putString("terminal_id", "novalue");
        editor.putBoolean("is_terminal_user", false);
        editor.apply();
    }

    /**
     * True only when all three credential keys still hold their defaults. Any exception while
     * reading them also counts as not initialized.
     */
    public boolean isNotInitialized() {
        boolean isNotInitialized;
        try {
            isNotInitialized = preferences.getString("terminal_id", "novalue").equals("novalue")
                    && preferences.getInt("user_id", 0) == 0
                    && preferences.getString("pass", "novalue").equals("novalue");
        } catch (Exception e) {
            isNotInitialized = true;
        }
        return isNotInitialized;
    }

    public String getDeviceID() {
        return preferences.getString("terminal_id", "novalue");
    }

    public boolean isTerminalUser() {
        return preferences.getBoolean("is_terminal_user", false);
    }

    public boolean isLoggedUser() {
        if (mIsLogged == null) {
            mIsLogged = AppPreferences.getInstance(mContext).isUserLogged();
        }
        return mIsLogged;
    }

    /**
     * Writes the user's credentials and marks the session as a terminal user. The social user is
     * saved to AppPreferences from the same User. Commit runs before invalidateSession, so getUser
     * rebuilds mUser from these new values.
     */
    public void startSessionAsTerminalUser(User user) {

        SharedPreferences.Editor editor = preferences.edit();

        editor.putInt("user_id", user.getId());
        editor.putString("pass", user.getPass());
        editor.putString("terminal_id", user.getTerminalId());
        editor.putBoolean("is_terminal_user", true);
        setSocialUser(new SocialUser(user));

        editor.commit();

        invalidateSession();


    }


    public Sponsorship getSponsorship() {
        return AppPreferences.getInstance(mContext).getSponsorship();
    }

    /**
     * With isUnlogSync false, this stores the user id and pass from the response and clears the
     * logged flag and suggestion counters. After saving, it rebuilds the cached user, records the
     * logout date, clears the Realm database and broadcasts a new session. With isUnlogSync true,
     * only settings, the social user, sponsorship and pro status are refreshed. Both paths store
     * the user in the cloud. A missing "settings" object throws a JSONException.
     */
    public synchronized void unSync(JSONObject response, boolean isUnlogSync) throws Exception {

        SharedPreferences.Editor editor = preferences.edit();
        if (!isUnlogSync) {
            editor.putInt("user_id", response.getInt("user_id"));
            editor.putString("pass", response.getString("pass"));
            editor.apply();
            // Cleared before mIsLogged is reset below, so the next getUser builds a plain User.
            AppPreferences.getInstance(mContext).isLoggedUser(false);

            resetLatestDismissalDate();
            resetRejectionsCount();

            mUser = null;
            mIsLogged = null;
        }

        JSONObject settingsJsonObject = response.getJSONObject("settings");

        Units units = new Units(settingsJsonObject);
        AppPreferences.getInstance(mContext).saveUnits(units);

        Notifications notifications = new Notifications(settingsJsonObject);
        AppPreferences.getInstance(mContext).saveNotifications(notifications);

        SocialUser socialUser;

        // Without a social_user in the response, one is built from getUser(). When isUnlogSync is
        // false, mUser was just cleared, so this rebuilds it as a plain User.
        if (response.has("social_user"))
            socialUser = new SocialUser(response.getJSONObject("social_user"));
        else
            socialUser = new SocialUser(getUser());

        AppPreferences.getInstance(mContext).saveSocialUser(socialUser);

        // isNull is true for both an absent key and a JSON null, and either case clears the stored
        // sponsorship.
        if (!response.isNull("sponsorship")) {
            Sponsorship sponsorship = new Sponsorship(response.getJSONObject("sponsorship"));
            AppPreferences.getInstance(mContext).saveSponsorship(sponsorship);
        } else {
            AppPreferences.getInstance(mContext).saveSponsorship(null);
        }

        if (!isSubscriber) {
            checkProStatus(response);
        }
        editor.commit();

        if (!isUnlogSync) {
            invalidateSession();
            setLastLogOutDate(new DateTime());
            RealmUtils.clearDatabase(mContext);
            Broadcaster.sendNewSessionBroadcast(mContext);
        }

        CloudPushManager.storeUserInCloud(mContext);
    }

    /**
     * The server sends the expiration in seconds, scaled here to milliseconds; for example, 86400
     * becomes 86400000. The date is saved even when it is already past, but mIsPro is true only
     * for a future date. A missing membership block or a missing expiration key sets mIsPro to
     * false and calls cancelPro.
     */
    private synchronized void checkProStatus(JSONObject response) throws Exception {
        if (response.has("membership")) {
            if (response.getJSONObject("membership").has("pro_expiration_date")) {
                long proDateTimestamp = response.getJSONObject("membership").getLong("pro_expiration_date") * 1000L;
                DateTime proDate = new DateTime(proDateTimestamp);
                mIsPro = proDate.isAfterNow();
                AppPreferences.getInstance(mContext).saveProExpirationDate(proDate);
            } else {
                mIsPro = false;
                AppPreferences.getInstance(mContext).cancelPro();
            }
        } else {
            mIsPro = false;
            AppPreferences.getInstance(mContext).cancelPro();
        }
    }

    public DateTime getProExpirationDate() {
        return AppPreferences.getInstance(mContext).getProExpirationDate();
    }

    /**
     * isSubscriber is set first, so later sync and unSync calls stop recomputing pro status from
     * server data.
     */
    public synchronized void makeUserProWithSubscription(final UpgradeToProItem product) {
        isSubscriber = true;
        makeUserPro(product);
    }

    /**
     * If the user is already pro, the stored expiry is read asynchronously and extended by the
     * product period. If that read fails, or the user is not pro, the period counts from now.
     * Example: an expiry 10 days away plus a 30-day product ends 40 days from now. mIsPro and the
     * broadcast happen immediately, without waiting for the asynchronous save.
     */
    public synchronized void makeUserPro(final UpgradeToProItem product) {
        if (isPro()) {
            AppPreferences.getInstance(mContext).getProExpirationDateAsync(new OnEncryptionFinished<DateTime>() {
                @Override
                public void onSuccess(DateTime encryptedValue) {
                    DateTime newDate = encryptedValue.plusDays(product.getPeriod());
                    AppPreferences.getInstance(mContext).saveProExpirationDate(newDate);
                }

                @Override
                public void onError(Exception e) {
                    DateTime newDate = new DateTime().plusDays(product.getPeriod());
                    AppPreferences.getInstance(mContext).saveProExpirationDate(newDate);
                }
            });
        } else {
            DateTime newDate = new DateTime().plusDays(product.getPeriod());
            AppPreferences.getInstance(mContext).saveProExpirationDate(newDate);
        }
        mIsPro = true;
        Broadcaster.sendProUpdateBroadcast(mContext);
    }

    /**
     * Loads the pro flag asynchronously. Until the callback runs, isPro may still read it
     * synchronously on first use.
     */
    public synchronized void init() {
        prepareIsPro();
    }

    /**
     * Log-in: credentials and profile come from social_user, and the email argument is stored so
     * getUser prefers it. The logged flag is set before invalidateSession, so the rebuilt user is
     * a LoggedUser. Crypto exceptions from checkProStatus are rethrown as plain Exception. Then
     * the Realm database is cleared, the user is stored in the cloud and a new-session broadcast
     * is sent.
     */
    public synchronized void sync(JSONObject response, String email) throws Exception {
        SharedPreferences.Editor editor = preferences.edit();
        JSONObject socialUserJSONObject = response.getJSONObject("social_user");
        editor.putInt("user_id", socialUserJSONObject.getInt("user_id"));
        editor.putString("pass", socialUserJSONObject.getString("user_pass"));
        editor.putString("user_display_name", socialUserJSONObject.getString("user_name"));
        editor.putString("user_login", socialUserJSONObject.getString("user_login"));
        editor.putString("email", email);
        AppPreferences.getInstance(mContext).saveSocialUser(new SocialUser(response.getJSONObject("social_user")));
        AppPreferences.getInstance(mContext).isLoggedUser(true);

        JSONObject settingsJsonObject = response.getJSONObject("settings");
        Units units = new Units(settingsJsonObject);
        AppPreferences.getInstance(mContext).saveUnits(units);

        Notifications notifications = new Notifications(settingsJsonObject);
        AppPreferences.getInstance(mContext).saveNotifications(notifications);

        try {
            if (!isSubscriber) {
                checkProStatus(response);
            }
        } catch (NoSuchPaddingException e) {
            throw new Exception();
        } catch (InvalidKeyException e) {
            throw new Exception();
        } catch (NoSuchAlgorithmException e) {
            throw new Exception();
        } catch (IllegalBlockSizeException e) {
            throw new Exception();
        } catch (BadPaddingException e) {
            throw new Exception();
        } catch (InvalidAlgorithmParameterException e) {
            throw new Exception();
        }
        editor.commit();
        invalidateSession();
        RealmUtils.clearDatabase(mContext);
        CloudPushManager.storeUserInCloud(mContext);
        Broadcaster.sendNewSessionBroadcast(mContext);
    }

    /**
     * Reads the stored expiration date synchronously only when no value is cached yet.
     */
    public synchronized boolean isPro() {
        if (mIsPro == null) {
            mIsPro = AppPreferences.getInstance(mContext).getProExpirationDate().isAfterNow();
        }
        return mIsPro;
    }

    /**
     * The callback writes mIsPro without holding the instance lock and relies on the field being
     * volatile.
     */
    private void prepareIsPro() {
        AppPreferences.getInstance(mContext).getProExpirationDateAsync(new OnEncryptionFinished<DateTime>() {
            @Override
            public void onSuccess(DateTime encryptedValue) {
                mIsPro = encryptedValue.isAfterNow();
            }

            @Override
            public void onError(Exception e) {
                mIsPro = false;
            }
        });
    }

    /**
     * Calls getUser right away, so the cache holds a user built from the freshly written
     * credentials.
     */
    private synchronized void invalidateSession() {
        mUser = null;
        mIsLogged = null;
        getUser();
    }

    public SocialUser getSocialUser() {
        return AppPreferences.getInstance(mContext).getSocialUser();
    }

    public void setSocialUser(SocialUser socialUser) {
        AppPreferences.getInstance(mContext).saveSocialUser(socialUser);
    }

    public Boolean getSubscriber() {
        return isSubscriber;
    }

    public void setSubscriber(Boolean subscriber) {
        isSubscriber = subscriber;
    }

    /**
     * A logged user becomes a LoggedUser. Its email and display name come from the credentials
     * file; if the email is "novalue", both are taken from AppPreferences instead. Otherwise a
     * plain User is built, and a NumberFormatException resets the stored credentials while the
     * User object already created is still returned.
     */
    public User getUser() {
        if (mUser == null) {
            if (isLoggedUser()) {
                mUser = new LoggedUser();

                String email = preferences.getString("email", "novalue");
                String userNicename = preferences.getString("user_display_name", "novalue");
                if (email.equals("novalue")) {
                    email = AppPreferences.getInstance(mContext).getEmail();
                    userNicename = AppPreferences.getInstance(mContext).getUserDisplayName();
                }

                ((LoggedUser) mUser).setEmail(email).setName(userNicename);

                mUser.setId(preferences.getInt("user_id", 0))
                        .setPass(preferences.getString("pass", "nopass"))
                        .setTerminalId(preferences.getString("terminal_id", "novalue"));

            } else {
                mUser = new User();
                try {
                    mUser.setId(preferences.getInt("user_id", 0))
                            .setPass(preferences.getString("pass", "nopass"))
                            .setTerminalId(preferences.getString("terminal_id", "novalue"));

                } catch (NumberFormatException ex) {
                    resetSession();
                }
            }

        }


        return mUser;
    }


}
