package com.prirevia.wisuki.community.cloud;

import android.content.Context;

import com.prirevia.wisuki.helpers.Session;
import com.prirevia.wisuki.objects.User;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseQuery;

public class CloudPushManager {

    /**
     * Marks the current installation as not a development install. The save runs in the background
     * and its result is not awaited.
     */
    public static void setEnviroment() {

        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        installation.put("dev", false);
        installation.saveInBackground();

    }

    /**
     * Links this device's installation to the signed-in user's push settings, creating default
     * settings when none are stored. The lock only covers starting the query; the callback runs
     * later, outside it.
     */
    public static synchronized void storeUserInCloud(Context context) {

        User user = Session.getInstance(context).getUser();
        setEnviroment();

        // Reuse the stored push user with this id, or create a default one
        ParseQuery<ParsePushUser> query = ParseQuery.getQuery(ParsePushUser.class);
        // user_id is matched as a string, the same form getDefault stores it in.
        query.whereEqualTo("user_id", String.valueOf(user.getId()));
        query.getFirstInBackground(new GetCallback<ParsePushUser>() {
            @Override
            public void done(ParsePushUser result, ParseException e) {

                // A query that fails for any reason other than no match leaves the stored
                // settings untouched.
                if (e != null && e.getCode() != ParseException.OBJECT_NOT_FOUND) {
                    return;
                }

                ParsePushUser cloudPush;
                // With no match, a fresh default record is created.
                if (result == null) {
                    cloudPush = ParsePushUser.getDefault(user.getId(), context);
                } else {
                    cloudPush = result;
                }

                // Save installation
                ParseInstallation inst = ParseInstallation.getCurrentInstallation();
                inst.put("user_push", cloudPush);
                inst.saveInBackground();

                // Register as a subscriber to newsletters
                ParsePushUser.subscribeToNews(context);

            }
        });
    }

}
