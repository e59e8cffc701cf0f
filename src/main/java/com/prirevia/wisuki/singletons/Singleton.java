package com.prirevia.wisuki.singletons;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.prirevia.wisuki.objects.Sponsorship;

import java.text.SimpleDateFormat;

import org.joda.time.DateTime;

/**
 * Static wrapper over the "WkPreferences" file. initInstance must run before any method that reads
 * or writes wkPref.
 */
public class Singleton {

    /* Singleton class to manage user PREFERENCES. It contains a SharedPReferences object which containg the user and device defaults set.
    * Clients can call this wrapper class to save/modify new defaults*/
    private static Singleton instance;
    /**
     * Same file name RemoteConfig opens, so both see the same keys.
     */
    private static SharedPreferences wkPref;

    /**
     * NEW_WEBCAMS_FUNCTIONALITY and NEW_PUSH_FUNCTIONALITY index this array, so its order must
     * match them.
     */
    private static String[] newFeatures = {"webcams", "push"};

    private static final int NEW_WEBCAMS_FUNCTIONALITY=0;
    private static final int NEW_PUSH_FUNCTIONALITY=1;

    // Flag to identify if the user is a PRO user. The way to decide it is to check if it
    // has a date for expiration stored
    private static boolean isPro;

    private static Location location;

    /**
     * Gets latest location object
     * @return latest location
     */
    public static Location getLocation() {
        return location;
    }

    /**
     * Sets latest location object
     * @param l latest location
     */
    public static void setLocation(Location l){ location = l; }

    /**
     * The first context wins. Later calls do nothing.
     */
    public static void initInstance(Context context){
        if (instance == null){
            instance = new Singleton(context);
        }
    }

    public static Singleton getInstance(){
        return instance;
    }

    private Singleton(Context context){
        wkPref = context.getSharedPreferences("WkPreferences", Context.MODE_PRIVATE);
        // isPro is false when the key is absent or holds the "novalue" sentinel. Otherwise this
        // constructor leaves it unchanged.
        if (!wkPref.contains("pro_expiring_date")) isPro = false;
        else if(wkPref.getString("pro_expiring_date", "novalue").equals("novalue")) isPro = false;
        else {
            try {
                new SimpleDateFormat("yyyy-MM-dd'|'HH:mm:ss");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /* New Functionality logic */

    public static void setNewFeatureWebcamsUsed(){
        setNewFeatureUsed(NEW_WEBCAMS_FUNCTIONALITY);
    }

    public static void setNewPushFunctionalityUsed(){
        setNewFeatureUsed(NEW_PUSH_FUNCTIONALITY);
    }

    public static boolean isPushNotificationsFeatureUsed(){
        return getNewFeatureUsed(NEW_PUSH_FUNCTIONALITY);
    }

    public static boolean isWebcamFeatureUsed(){
        return getNewFeatureUsed(NEW_WEBCAMS_FUNCTIONALITY);
    }

    /**
     * Returns false until setNewFeatureUsed marks the feature. Nothing here clears the flag.
     */
    private static boolean getNewFeatureUsed(int id){
        String propKey="new_functionality_"+ newFeatures[id];
        return wkPref.getBoolean(propKey, false);
    }

    private static void setNewFeatureUsed(int id){
        SharedPreferences.Editor wkPrefEditor = wkPref.edit();
        String propKey="new_functionality_"+newFeatures[id];

        wkPrefEditor.putBoolean(propKey, true);
        // apply writes to disk asynchronously. The in-memory value is visible at once.
        wkPrefEditor.apply();
    }


    /**
     * Registers a Sponsor: set expiration date and sponsor id if not null; delete if its not valid

     * @param sponsor DTO with sponsor information
     * @return boolean whether the sponsorship was registered (valid sponsorship) or not
     */
    public static boolean registerSponsorship(Sponsorship sponsor){
        // With && short-circuiting, expiration is read only when the sponsorship is shown. It must
        // then be non-null.
        DateTime expiration = sponsor != null ? sponsor.getExpiration() : null;
        boolean valid = false;

        if (sponsor != null) {
            // There's a sponsor. Search if its valid!
            if ((sponsor.isShowSponsorship()) && (expiration.isAfter(new DateTime()))) {
                SharedPreferences.Editor wkPrefEditor = wkPref.edit();
                wkPrefEditor.putLong("sponsor_expiration_date", expiration.getMillis());
                wkPrefEditor.putInt("sponsor_identifier", sponsor.getId());
                valid = true;
                wkPrefEditor.apply();
            } else {
                // Stored sponsor data is removed. Sponsor id 1 is still reported valid even when
                // hidden or expired.
                removeSponsorship();
                if (sponsor.getId() == 1)
                    valid = true;
            }
        } else {
            removeSponsorship();
        }
        return valid;
    }

    /**
     * Clears sponsor_identifier and expiration_date
     */
    public static void removeSponsorship(){
        // Both keys are removed in one write.
        SharedPreferences.Editor wkPrefEditor = wkPref.edit();
        wkPrefEditor.remove("sponsor_expiration_date");
        wkPrefEditor.remove("sponsor_identifier");
        wkPrefEditor.apply();

    }
}
