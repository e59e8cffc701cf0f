/*
 * Wraps a ParsePushUser record and mirrors its push settings in a local map, so reads come from
 * the map while every setter writes both the map and the record. The constructor fills any missing
 * setting with true, then overwrites user id, device type and language with current values.
 * Nothing reaches the server until saveInCloud is called.
 */
package com.prirevia.wisuki.community.cloud;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CloudPushUser {

    /**
     * Local mirror of the record's values; getters cast from here, so each key must hold the
     * matching type.
     */
    private Map<String, Object> attributes = new HashMap<String, Object>();
    private ParsePushUser cloudObject;
    private ArrayList<String> keys;

    public CloudPushUser(ParsePushUser cloudObject, int userID, Context context) {

        // The eight keys seeded and mirrored; a new setting needs an entry here to receive a
        // default.
        List<String> keyList = Arrays.asList(
                "new_comments",
                "new_follower",
                "post_in_favorites",
                "new_likes",
                "news_events",
                "user_id",
                "device_type",
                "lang"
        );
        keys = new ArrayList<>(keyList);

        // Ensure an eventual not filled attribute has a default value & existance in db)
        for (String key : keys) {

            // A missing key gets true both in the record and in the mirror, so later boolean
            // getters never unbox null; user_id, device_type and lang also start as true but are
            // replaced below.
            if (cloudObject.get(key) == null) {
                cloudObject.put(key, true);
                attributes.put(key, true);
            } else {
                attributes.put(key, cloudObject.get(key));
            }
            keyToAttribute(key, cloudObject.get(key));

        }

        // Assigned after the loop but before the setters below, which write through this field.
        this.cloudObject = cloudObject;

        // Restore fields that should exist independent how many times this is used
        setUserId(userID);
        setDeviceType("android");
        // Stores the country part of the current locale, such as "US" for an en-US locale.
        setLang(context.getResources().getConfiguration().locale.getCountry());

    }

    private void keyToAttribute(String key, Object value) {
        attributes.put(key, value);
    }

    public ParsePushUser getCloudObject() {
        return cloudObject;
    }
    public void setCloudObject(ParsePushUser cloudObject) {
        this.cloudObject = cloudObject;
    }

    public int getUserId() {
        // Cast from the mirror; setUserId stores an Integer here, so the cast holds once the
        // constructor has run.
        return (int) attributes.get("user_id");
    }
    public void setUserId(int userId) {
        this.attributes.put("user_id", userId);
        this.cloudObject.put("user_id", userId);
    }

    public String getDeviceType() {
        return (String) attributes.get("device_type");
    }
    public void setDeviceType(String deviceType) {
        this.attributes.put("device_type", deviceType);
        this.cloudObject.put("device_type", deviceType);
    }

    public String getLang() {
        return (String) attributes.get("lang");
    }
    public void setLang(String lang) {
        this.attributes.put("lang", lang);
        this.cloudObject.put("lang", lang);
    }

    public boolean isNewCommentsOn() {
        return (boolean) attributes.get("new_comments");
    }
    public void setNewCommentsOn(boolean isNewCommentsOn) {
        this.attributes.put("new_comments", isNewCommentsOn);
        this.cloudObject.put("new_comments", isNewCommentsOn);
    }

    public boolean isNewFollowerOn() {
        return (boolean) attributes.get("new_follower");
    }
    public void setNewFollowerOn(boolean isNewFollowerOn) {
        this.attributes.put("new_follower", isNewFollowerOn);
        this.cloudObject.put("new_follower", isNewFollowerOn);
    }

    public boolean isPostInFavoritesOn() {
        return (boolean) attributes.get("post_in_favorites");
    }
    public void setPostInFavoritesOn(boolean isPostInFavoritesOn) {
        this.attributes.put("post_in_favorites", isPostInFavoritesOn);
        this.cloudObject.put("post_in_favorites", isPostInFavoritesOn);
    }

    public boolean isNewLikesOn() {
        return (boolean) attributes.get("new_likes");
    }
    public void setNewLikesOn(boolean isNewLikesOn) {
        this.attributes.put("new_likes", isNewLikesOn);
        this.cloudObject.put("new_likes", isNewLikesOn);
    }

    public boolean isNewsEventsOn() {
        return (boolean) attributes.get("news_events");
    }
    public void setNewsEventsOn(boolean isNewsEventsOn) {
        this.attributes.put("news_events", isNewsEventsOn);
        this.cloudObject.put("news_events", isNewsEventsOn);
    }

    /**
     * Persists in the background whatever the setters put on the record; the mirror itself needs
     * no saving.
     */
    public void saveInCloud() {
        this.cloudObject.saveInBackground();
    }


}
