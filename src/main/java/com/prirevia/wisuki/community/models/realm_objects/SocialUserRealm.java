/*
 * Holds one social user's profile as a Realm-persisted object, created either empty by Realm or
 * from a server JSON object. The JSON constructor reads the profile fields through the public
 * setters and then derives a thumbnail image reference from the full image reference. Every public
 * getter and setter delegates to a matching realmGet$/realmSet$ method from the Realm proxy
 * interface, and those methods read or write the private fields directly.
 */
package com.prirevia.wisuki.community.models.realm_objects;

import android.net.Uri;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;
import io.realm.com_prirevia_wisuki_community_models_realm_objects_SocialUserRealmRealmProxyInterface;

import org.json.JSONException;
import org.json.JSONObject;

@RealmClass
public class SocialUserRealm extends RealmObject
        implements com_prirevia_wisuki_community_models_realm_objects_SocialUserRealmRealmProxyInterface {

    /**
     * The primary key comes from "user_id", so two JSON objects with the same id describe the same
     * stored user row.
     */
    @PrimaryKey
    private int id;
    private String name;
    private String login;
    private String pass;
    private int followers;
    private int followees;
    private boolean blocked;
    private boolean following;
    private String userImageId;
    private String userThumbImageId;

    /**
     * Public no-argument constructor, which Realm needs to instantiate stored objects.
     */
    public SocialUserRealm(){}

    /**
     * Each getString/getInt/getBoolean call throws JSONException if its key is absent or has the
     * wrong type, so one missing profile field aborts the whole object. "user_following" feeds
     * followees and "user_followers" feeds followers. blocked and pass are not read here and keep
     * their defaults.
     */
    public SocialUserRealm(JSONObject json) throws JSONException {
        setName(json.getString("user_name"));
        setLogin(json.getString("user_login"));
        setFollowees(json.getInt("user_following"));
        setFollowers(json.getInt("user_followers"));
        setFollowing(json.getBoolean("following"));
        setId(json.getInt("user_id"));
        setUserImageId(json.getString("profile_image"));
        // Seeds the thumbnail with the full reference, so an empty reference leaves both fields
        // empty and skips the derivation below.
        setUserThumbImageId(getUserImageId());
        if (getUserImageId().length() > 0) {
            // Uri.parse does not throw on odd input; a string with no host, such as a bare id,
            // gives a null host and takes the suffix branch.
            String host = Uri.parse(getUserImageId()).getHost();
            if (host != null && host.contains("facebook")) {
                // Replaces only the first width=digits, and then the first height=digits in that
                // result. For example, "...?width=720&height=540" becomes
                // "...?width=128&height=128". A URL without these parameters is stored unchanged.
                setUserThumbImageId(getUserImageId().replaceFirst("width=\\d+","width=128"));
                setUserThumbImageId(getUserThumbImageId().replaceFirst("height=\\d+", "height=128"));
            }
            else {
                // Any other non-empty reference gets a suffix, so "abc123" becomes
                // "abc123_thumbnail".
                setUserThumbImageId(getUserImageId() + "_thumbnail");
            }
        }
    }

    public int getId() {
        return realmGet$id();
    }

    public void setId(int id) {
        realmSet$id(id);
    }

    public String getName() {
        return realmGet$name();
    }

    public void setName(String name) {
        realmSet$name(name);
    }

    public String getLogin() {
        return realmGet$login();
    }

    public void setLogin(String login) {
        realmSet$login(login);
    }

    public String getPass() {
        return realmGet$pass();
    }

    public void setPass(String pass) {
        realmSet$pass(pass);
    }

    public int getFollowers() {
        return realmGet$followers();
    }

    public void setFollowers(int followers) {
        realmSet$followers(followers);
    }

    public int getFollowees() {
        return realmGet$followees();
    }

    public void setFollowees(int followees) {
        realmSet$followees(followees);
    }

    public boolean isBlocked() {
        return realmGet$blocked();
    }

    public void setBlocked(boolean blocked) {
        realmSet$blocked(blocked);
    }

    public boolean isFollowing() {
        return realmGet$following();
    }

    public void setFollowing(boolean following) {
        realmSet$following(following);
    }

    public String getUserImageId() {
        return realmGet$userImageId();
    }

    public void setUserImageId(String userImageId) {
        realmSet$userImageId(userImageId);
    }

    public String getUserThumbImageId() {
        return realmGet$userThumbImageId();
    }

    public void setUserThumbImageId(String userThumbImageId) {
        realmSet$userThumbImageId(userThumbImageId);
    }

    /**
     * These realmGet$/realmSet$ implementations back the interface that the public accessors call;
     * they only read and write the fields.
     */
    @Override
    public int realmGet$id() {
        return id;
    }

    @Override
    public void realmSet$id(int id) {
        this.id = id;
    }

    @Override
    public String realmGet$name() {
        return name;
    }

    @Override
    public void realmSet$name(String name) {
        this.name = name;
    }

    @Override
    public String realmGet$login() {
        return login;
    }

    @Override
    public void realmSet$login(String login) {
        this.login = login;
    }

    @Override
    public String realmGet$pass() {
        return pass;
    }

    @Override
    public void realmSet$pass(String pass) {
        this.pass = pass;
    }

    @Override
    public int realmGet$followers() {
        return followers;
    }

    @Override
    public void realmSet$followers(int followers) {
        this.followers = followers;
    }

    @Override
    public int realmGet$followees() {
        return followees;
    }

    @Override
    public void realmSet$followees(int followees) {
        this.followees = followees;
    }

    @Override
    public boolean realmGet$blocked() {
        return blocked;
    }

    @Override
    public void realmSet$blocked(boolean blocked) {
        this.blocked = blocked;
    }

    @Override
    public boolean realmGet$following() {
        return following;
    }

    @Override
    public void realmSet$following(boolean following) {
        this.following = following;
    }

    @Override
    public String realmGet$userImageId() {
        return userImageId;
    }

    @Override
    public void realmSet$userImageId(String userImageId) {
        this.userImageId = userImageId;
    }

    @Override
    public String realmGet$userThumbImageId() {
        return userThumbImageId;
    }

    @Override
    public void realmSet$userThumbImageId(String userThumbImageId) {
        this.userThumbImageId = userThumbImageId;
    }
}
