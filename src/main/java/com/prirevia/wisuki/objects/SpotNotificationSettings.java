package com.prirevia.wisuki.objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * E-mail alert setting of one favourite spot. The JSON uses the keys of users/setalert: "idspot"
 * and "value" ("on" or "off"), plus the spot's "name".
 */
public class SpotNotificationSettings {

    private static final String TAG_SPOT_ID = "idspot";
    private static final String TAG_SPOT_NAME = "name";
    private static final String TAG_VALUE = "value";

    private int spotId;
    private String spotName;
    private boolean emailNotificationsOn;

    public SpotNotificationSettings() {
    }

    public SpotNotificationSettings(JSONObject json) throws JSONException {
        spotId = json.getInt(TAG_SPOT_ID);
        spotName = json.getString(TAG_SPOT_NAME);
        emailNotificationsOn = json.getString(TAG_VALUE).equals("on");
    }

    public int getSpotId() {
        return spotId;
    }

    public void setSpotId(int spotId) {
        this.spotId = spotId;
    }

    public String getSpotName() {
        return spotName;
    }

    public boolean isEmailNotificationsOn() {
        return emailNotificationsOn;
    }

    public void setEmailNotificationsOn(boolean emailNotificationsOn) {
        this.emailNotificationsOn = emailNotificationsOn;
    }

    /**
     * Settings are the same when they belong to the same spot.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof SpotNotificationSettings
                && ((SpotNotificationSettings) other).spotId == spotId;
    }

    @Override
    public int hashCode() {
        return spotId;
    }
}
