/*
 * Stores one notification or activity item in Realm, together with an embedded sender profile. The
 * JSON constructor builds the sender through SocialUserRealm's JSON constructor, fills the
 * required fields and defaults the optional ones. It records a scope supplied by the caller rather
 * than read from the JSON. As in SocialUserRealm, the public accessors delegate to
 * realmGet$/realmSet$ methods that read and write the private fields.
 */
package com.prirevia.wisuki.community.models.realm_objects;

import android.content.Context;

import com.prirevia.wisuki.community.models.AlertPush;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;
import io.realm.com_prirevia_wisuki_community_models_realm_objects_UserNotificationsRealmProxyInterface;

import org.json.JSONException;
import org.json.JSONObject;

@RealmClass
public class UserNotifications extends RealmObject
        implements com_prirevia_wisuki_community_models_realm_objects_UserNotificationsRealmProxyInterface {
    /**
     * These are the values for the scope argument; SocialActivityParser forwards its own scope to
     * every item it builds.
     */
    public static final int SCOPE_PRIVATE = 0;
    public static final int SCOPE_NEWS = 1;

    @PrimaryKey
    private int id;
    /**
     * The sender is a RealmObject field, so Realm stores it as a link to a SocialUserRealm row.
     */
    private SocialUserRealm sender;
    private String message;
    private long timeStamp;
    private boolean read;
    private int type;
    private int scope;
    private int action;
    private String argsRaw;

    public UserNotifications(){}

    public UserNotifications(JSONObject json, Context context, int scope) throws JSONException {
        // The sender is parsed first, so a sender missing any required profile key throws
        // JSONException before any other field is set.
        setSender(new SocialUserRealm(json.getJSONObject("sender")));
        setTimeStamp(json.getLong("date"));
        setId(json.getInt("id"));
        setType(json.getInt("type"));
        // An item without a "read" key counts as already read, so only items that explicitly carry
        // false show as unread.
        if (json.has("read")) {
            setRead(json.getBoolean("read"));
        } else {
            setRead(true);
        }
        // When "alert" exists, the whole item JSON goes to AlertPush, which builds the message
        // text with the Context. Otherwise optString returns "" for a missing "msg" instead of
        // throwing.
        if (json.has("alert")) {
            setMessage((new AlertPush(json)).getTranslatedString(context));
        } else {
            setMessage(json.optString("msg"));
        }
        setScope(scope);
        // "action" is required: getInt throws if it is absent, which fails the whole item.
        setAction(json.getInt("action"));
        // isNull is true both for a missing key and for an explicit JSON null, and either gives a
        // null argsRaw. Otherwise the args object is kept as its JSON text; a value that is not an
        // object throws.
        setArgsRaw(json.isNull("args") ? null : json.getJSONObject("args").toString());
    }

    public int getScope() {
        return realmGet$scope();
    }

    public void setScope(int scope) {
        realmSet$scope(scope);
    }

    public int getAction() {
        return realmGet$action();
    }

    public void setAction(int action) {
        realmSet$action(action);
    }

    public String getArgsRaw() {
        return realmGet$argsRaw();
    }

    public void setArgsRaw(String argsRaw) {
        realmSet$argsRaw(argsRaw);
    }

    public String getMessage() {
        return realmGet$message();
    }

    public void setMessage(String message) {
        realmSet$message(message);
    }

    public long getTimeStamp() {
        return realmGet$timeStamp();
    }

    public void setTimeStamp(long timeStamp) {
        realmSet$timeStamp(timeStamp);
    }

    public boolean isRead() {
        return realmGet$read();
    }

    public void setRead(boolean read) {
        realmSet$read(read);
    }

    public int getId() {
        return realmGet$id();
    }

    public void setId(int id) {
        realmSet$id(id);
    }

    public SocialUserRealm getSender() {
        return realmGet$sender();
    }

    public void setSender(SocialUserRealm sender) {
        realmSet$sender(sender);
    }

    public int getType() {
        return realmGet$type();
    }

    public void setType(int type) {
        realmSet$type(type);
    }

    @Override
    public int realmGet$action() {
        return action;
    }

    @Override
    public void realmSet$action(int action) {
        this.action = action;
    }

    @Override
    public String realmGet$argsRaw() {
        return argsRaw;
    }

    @Override
    public void realmSet$argsRaw(String argsRaw) {
        this.argsRaw = argsRaw;
    }

    @Override
    public int realmGet$id() {
        return id;
    }

    @Override
    public void realmSet$id(int id) {
        this.id = id;
    }

    @Override
    public String realmGet$message() {
        return message;
    }

    @Override
    public void realmSet$message(String message) {
        this.message = message;
    }

    @Override
    public boolean realmGet$read() {
        return read;
    }

    @Override
    public void realmSet$read(boolean read) {
        this.read = read;
    }

    @Override
    public int realmGet$scope() {
        return scope;
    }

    @Override
    public void realmSet$scope(int scope) {
        this.scope = scope;
    }

    @Override
    public SocialUserRealm realmGet$sender() {
        return sender;
    }

    @Override
    public void realmSet$sender(SocialUserRealm sender) {
        this.sender = sender;
    }

    @Override
    public long realmGet$timeStamp() {
        return timeStamp;
    }

    @Override
    public void realmSet$timeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    @Override
    public int realmGet$type() {
        return type;
    }

    @Override
    public void realmSet$type(int type) {
        this.type = type;
    }
}
