/*
 * Turns a push payload into a typed alert. The constructor reads the localisable key and its
 * arguments from the nested alert object, then maps the numeric type, scope and action codes onto
 * enums. getTranslatedString later resolves the key to a string resource and formats it with the
 * arguments, falling back to the bare key.
 */
package com.prirevia.wisuki.community.models;

import android.content.Context;
import android.content.res.Resources;

import com.prirevia.wisuki.singletons.WkUtilities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlertPush {

    public enum Scope {
        PRIVATE,
        NEWS
    }

    public enum AlertType {
        OTHER,
        NEW_FOLLOWER,
        NEW_COMMENT,
        NEW_POST,
        NEW_LIKE,
        GENERAL
    }

    public enum AlertAction {
        NONE,
        OPEN_USER_FEED,
        OPEN_POST,
        OPEN_GALLERY
    }

    private Scope scope;
    private AlertType alertType;
    private AlertAction alertAction;
    private String key;
    private String[] arguments;
    private int postID;

    /**
     * Requires an alert object with loc-key and loc-args, or a JSONException is thrown. Type,
     * scope, action and post_id are optional and default to 0 when absent, so a bare payload
     * yields OTHER, PRIVATE and NONE.
     */
    public AlertPush(JSONObject data) throws JSONException {
        JSONObject jsonAlert = data.getJSONObject("alert");
        key = jsonAlert.getString("loc-key");
        JSONArray jsonArray = jsonAlert.getJSONArray("loc-args");
        arguments = new String[jsonArray.length()];
        for (int i = 0; i < jsonArray.length(); i++) {
            arguments[i] = jsonArray.getString(i);
        }
        alertType = getAlertType(data.optInt("type"));
        getScope(data.optInt("scope"));
        alertAction = getAlertAction(data.optInt("action", 0));
        postID = data.optInt("post_id", 0);
    }

    /**
     * Matches the code against enum ordinals, so the order of the constants is part of the payload
     * format; an unknown code such as 9 falls back to OPEN_USER_FEED.
     */
    private AlertAction getAlertAction(int alertActionOrdinal) {
        for (AlertAction alertAction : AlertAction.values()) {
            if (alertAction.ordinal() == alertActionOrdinal) return alertAction;
        }
        return AlertAction.OPEN_USER_FEED;
    }

    public void setAlertAction(AlertAction alertAction) {
        this.alertAction = alertAction;
    }

    public AlertAction getAlertAction() {
        return alertAction;
    }

    public Scope getScope() {
        return scope;
    }

    /**
     * Sets the field instead of returning a value; codes other than 0 and 1 leave scope untouched,
     * which is null after construction.
     */
    private void getScope(int scopeOrdinal) {
        switch (scopeOrdinal) {
            case 0:
                scope = Scope.PRIVATE;
                break;
            case 1:
                scope = Scope.NEWS;
                break;
        }
    }

    private AlertType getAlertType(int alertTypeOrdinal) {
        for (AlertType alertType : AlertType.values()) {
            if (alertType.ordinal() == alertTypeOrdinal) return alertType;
        }
        return AlertType.OTHER;
    }

    public AlertType getAlertType() {
        return alertType;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String[] getArguments() {
        return arguments;
    }

    public void setArguments(String[] arguments) {
        this.arguments = arguments;
    }

    /**
     * If the resource lookup fails with Resources.NotFoundException, the raw key is returned
     * unformatted; otherwise the arguments fill the resource's format placeholders in order.
     */
    public String getTranslatedString(Context context) {
        try {
            String keyString = getKey();
            return String.format(context.getString(WkUtilities.getStringIdentifier(context, keyString)), (Object[]) getArguments());
        } catch (Resources.NotFoundException e) {
            return getKey();
        }
    }
}
