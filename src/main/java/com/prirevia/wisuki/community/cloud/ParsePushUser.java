/*
 * Parse record of one user's push settings, stored under the class name given by the annotation,
 * with typed getters and setters over fixed field keys. Its static helpers build a default record
 * and keep the installation's news channel in step with the news flag of the push user attached to
 * the current installation.
 */
package com.prirevia.wisuki.community.cloud;

import android.content.Context;

import com.prirevia.wisuki.community.util.Utils;
import com.parse.ParseClassName;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParsePush;

import java.util.Collections;
import java.util.List;

@ParseClassName("UserPush")
public class ParsePushUser extends ParseObject{

    private final String USER_ID = "user_id";
    private final String NEW_COMMENTS = "new_comments";
    private final String POST_IN_FAVORITES = "post_in_favorites";
    private final String NEW_FOLLOWER = "new_follower";
    private final String DEVICE_TYPE = "device_type";
    private final String NEWS_EVENTS = "news_events";
    private final String LANGUAGE = "lang";
    private final String NEW_LIKES = "new_likes";

    /**
     * Parse subclassing needs a public no-argument constructor to instantiate records.
     */
    public ParsePushUser(){

    }

    public void setUserId(String userId) {
        put(USER_ID, userId);
    }

    public void setNewCommentsOn(boolean isNewCommentsOn) {
        put(NEW_COMMENTS, isNewCommentsOn);
    }

    public void setPostInFavoritesOn(boolean isPostInFavoritesOn) {
        put(POST_IN_FAVORITES, isPostInFavoritesOn);
    }

    public void setNewFollowerOn(boolean isNewFollowerOn) {
        put(NEW_FOLLOWER, isNewFollowerOn);
    }

    public void setDeviceType(String deviceType) {
        put(DEVICE_TYPE, deviceType);
    }

    /**
     * Besides storing the flag, re-runs subscribeToNews, which reads the push user attached to the
     * installation rather than this object.
     */
    public void setNewEventsOn(boolean isNewEventsOn, Context context) {
        put(NEWS_EVENTS, isNewEventsOn);
        subscribeToNews(context);
    }

    public static void subscribeToNews(Context context) {

        try{

            String lang = getNewsChannel(context);

            // Subscriptions need to be managed locally as well
            ParseInstallation install = ParseInstallation.getCurrentInstallation();
            // Channels already subscribed on this device; a null list is treated as empty so the
            // checks below need no null guard.
            List subs = install.getList("channels");
            if (subs == null) subs = Collections.emptyList();
            ParsePushUser user = (ParsePushUser) install.getParseObject("user_push");

            // User has his/her own push data and wants to receive news
            if (user != null && user.isNewsEventsOn()) {

                // Only acts when the current news channel is missing: every channel containing
                // "news" is dropped, then the current one is added. For example, with channels
                // ["news_en"] and a current channel of "news_es", news_en is unsubscribed and
                // news_es subscribed.
                if (!subs.contains(lang)) {

                    // Ensure he/she is not subscribed to any news event
                    for (Object channel : subs) {
                        String channelStr = (String) channel;
                        if (channelStr.contains("news")) {
                            ParsePush.unsubscribeInBackground(channelStr);
                        }
                    }

                    // Subscribe to the correct channel for his/her devices preference
                    ParsePush.subscribeInBackground(lang);

                }

            }else if (user != null) {
                // News turned off: unsubscribes only the current channel, leaving other news
                // channels subscribed. With no push user on the installation nothing changes, and
                // any exception is swallowed.
                ParsePush.unsubscribeInBackground(lang);
            }

        }catch (Exception e) {}

    }

    /**
     * The channel name is "news_" followed by whatever Utils.getDisplayLanguage returns.
     */
    public static String getNewsChannel(Context context) {
        return "news_" + Utils.getDisplayLanguage(context);
    }

    public void setLanguage(String lang) {
        put(LANGUAGE, lang);
    }

    public void setNewLikesOn(boolean isNewLikesOn) {
        put(NEW_LIKES, isNewLikesOn);
    }

    public int getUserId() {
        return getInt(USER_ID);
    }

    public boolean isNewCommentsOn() {
        return getBoolean(NEW_COMMENTS);
    }

    public boolean isPostInFavoritesOn() {
        return getBoolean(POST_IN_FAVORITES);
    }

    public boolean istNewFollowerOn() {
        return getBoolean(NEW_FOLLOWER);
    }

    public String getDeviceType() {
        return getString(DEVICE_TYPE);
    }

    public boolean isNewsEventsOn() {
        return getBoolean(NEWS_EVENTS);
    }

    public String getLanguage() {
        return getString(LANGUAGE);
    }

    public boolean isNewLikesOn() {
        return getBoolean(NEW_LIKES);
    }

    /**
     * Builds an unsaved record with every flag on, device type android and the display language;
     * setNewEventsOn also triggers a subscription pass for the current installation.
     */
    public static ParsePushUser getDefault(int userID, Context context) {

        ParsePushUser result = new ParsePushUser();
        result.setUserId(String.valueOf(userID));
        result.setNewCommentsOn(true);
        result.setNewEventsOn(true, context);
        result.setNewLikesOn(true);
        result.setNewFollowerOn(true);
        result.setPostInFavoritesOn(true);
        result.setDeviceType("android");
        result.setLanguage(Utils.getDisplayLanguage(context));
        return result;

    }
}
