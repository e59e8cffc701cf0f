/*
 * Holds app-wide settings fetched from a remote JSON endpoint: the single lazily created instance
 * starts a background fetch as soon as it is constructed, and that fetch fills in the AdMob ids
 * and the PRO restriction hours. getInstance then attaches a Context and the "WkPreferences"
 * SharedPreferences. showBanner and showInterstitial compare the fetched ids with the app's string
 * resources. They return false until a fetch has stored matching ids.
 */
package com.prirevia.wisuki.singletons;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.prirevia.wisuki.R;
import com.goebl.david.Response;
import com.goebl.david.Webb;

import java.util.HashMap;

import org.json.JSONObject;

public class RemoteConfig extends Activity{
    // Remote config to deal with the rules remotely

    private final String TAG = "RemoteConfig";

    private Context context;

    /* DTO attributes */
    private final String kLastDateUserClickedOnTrialModeAlertKey = "lastDateClickTrialModeAlert";
    private final String kTrialModeMaxReloadsKey = "trialModeMaxReloadsCount";
    private final String kTrialModeReloadsCountKey = "trialModeReloadsCount";
    private final String kTrialModeBlockingPeriodIntervalKey = "trialModeBlockingPeriodInterval";

    private String adMobBannerId; // AdMob Banner Unit ID
    private String adMobInterstitialId; // AdMob interstitial Ad unit ID
    /**
     * Loaded from preferences in init; it falls back to 1 when the key has never been stored.
     */
    private long trialModeBlockingPeriodInterval;
    private SharedPreferences wkPref;
    /*
     * hours_interval_pro_restriction:
     * value of the PRORestriction in hours. By default this is 1 and it can be
     * overridden by the remote config
     * */
    private int hoursIntervalPRORestriction = 1;


    /**
     * One instance is shared by every caller; it is created before any Context is known.
     */
    private static RemoteConfig instance;

    // HashMaps mapping each restriction type to its preference key
    private HashMap<String, String> WKRemoteConfigRestrictionType_counter_toString;
    /**
     * Both maps share the same four restriction type names as keys, so a type looks up its counter
     * key and its last-date key the same way.
     */
    private HashMap<String, String> WKRemoteConfigRestrictionType_lastDate_toString;

    private RemoteConfig(){
        WKRemoteConfigRestrictionType_counter_toString = new HashMap<>();
        WKRemoteConfigRestrictionType_counter_toString.put(
                "WKRemoteConfigRestrictionTypeForecast", "prirevia.wisuki.forecast_restriction_counter"
        );
        WKRemoteConfigRestrictionType_counter_toString.put(
                "WKRemoteConfigRestrictionTypeGraph", "prirevia.wisuki.graph_restriction_counter"
        );
        WKRemoteConfigRestrictionType_counter_toString.put(
                "WKRemoteConfigRestrictionTypeRadar", "prirevia.wisuki.radar_restriction_counter"
        );
        WKRemoteConfigRestrictionType_counter_toString.put(
                "WKRemoteConfigRestrictionTypeTide", "prirevia.wisuki.tide_restriction_counter"
        );

        WKRemoteConfigRestrictionType_lastDate_toString = new HashMap<>();
        WKRemoteConfigRestrictionType_lastDate_toString.put(
                "WKRemoteConfigRestrictionTypeForecast", "prirevia.wisuki.forecast_restriction_last_date"
        );
        WKRemoteConfigRestrictionType_lastDate_toString.put(
                "WKRemoteConfigRestrictionTypeGraph", "prirevia.wisuki.graph_restriction_last_date"
        );
        WKRemoteConfigRestrictionType_lastDate_toString.put(
                "WKRemoteConfigRestrictionTypeRadar", "prirevia.wisuki.radar_restriction_last_date"
        );
        WKRemoteConfigRestrictionType_lastDate_toString.put(
                "WKRemoteConfigRestrictionTypeTide", "prirevia.wisuki.tide_restriction_last_date"
        );
    // The fetch starts before getInstance has set the context and preferences. The task writes
    // only the ad ids and the hour interval, so it does not depend on them.
    new RemoteConfigSyncTask().execute();


    }

    public static RemoteConfig getInstance(Context context){
        // Only the first call creates the instance; later calls reuse it whatever context they
        // pass.
        if (instance == null){
            instance = new RemoteConfig();
        }

        // The context and preferences are attached once. A later call with another context keeps
        // the first one, and setPreferences re-runs init only here.
        if(instance.getContext() == null) {
            instance.setContext(context);
            instance.setPreferences(context.getSharedPreferences("WkPreferences", Context.MODE_PRIVATE));
        }

        return instance;
    }

    public void setHoursIntervalPRORestriction(int hours){
        this.hoursIntervalPRORestriction =  hours;

    }
    public int getHoursIntervalPRORestriction(){
        return this.hoursIntervalPRORestriction;
    }

    public void setContext(Context context){this.context=context;}
    public Context getContext(){return this.context;}

    private void init(){
        this.trialModeBlockingPeriodInterval = wkPref.getLong(this.kTrialModeBlockingPeriodIntervalKey,1);
    }

    public void setPreferences(SharedPreferences prefs){
        this.wkPref=prefs;
        init();
    }

    private class RemoteConfigSyncTask extends AsyncTask<String, String, Integer> {
        @Override
        protected Integer doInBackground(String... strings) {
            try {
                Webb wb = Webb.create();
                // ensureSuccess() throws unless the HTTP response code is a success
                String url = "https://config.example/mobile-apps/config/global.php?os=android";

                // asJsonObject parses the response body, so a body that is not a JSON object also
                // ends in the catch block.
                Response<JSONObject> response = wb
                        .get(url)
                        .ensureSuccess()
                        .asJsonObject();
                JSONObject res = response.getBody();

                // We set up how long the user should wait after passing from free to PRO
                if (res.has("hours_interval_pro_restriction")){
                    // The key is optional; when it is absent, the default of 1 hour stays.
                    RemoteConfig.this.setHoursIntervalPRORestriction(res.getInt("hours_interval_pro_restriction"));
                }

                // getString throws if the key is missing, which jumps to the catch block. For
                // example, a response with hours_interval_pro_restriction = 3 but no
                // admob_interstitial_id first sets 3 hours. The catch then overrides that with 2
                // and clears both ids.
                RemoteConfig.this.setAdMobInterstitialId(res.getString("admob_interstitial_id"));
                RemoteConfig.this.setAdMobBannerId(res.getString("admob_banner_id"));
            }catch (Exception ex){
                // Any failure leaves both ids null, so showInterstitial and showBanner return
                // false.
                RemoteConfig.this.setAdMobInterstitialId(null);
                RemoteConfig.this.setAdMobBannerId(null);

                RemoteConfig.this.setHoursIntervalPRORestriction(2);

                // The 0 or 1 result is used only to pick the log message in onPostExecute.
                return 0;
            }
            return 1;
        }

        @Override
        protected void onPostExecute(Integer result){
            super.onPostExecute(result);
            // onPostExecute runs on the main thread after doInBackground returns.
            if (result == 1)
                Log.i(TAG,"Alerts set up correctly");
            else
                Log.i(TAG, "Error setting up alerts");
        }
    }

    public void setAdMobBannerId(String adMobBannerId) {
        this.adMobBannerId = adMobBannerId;
    }

    public void setAdMobInterstitialId(String adMobInterstitialId) {
        this.adMobInterstitialId = adMobInterstitialId;
    }

    /**
     * Returns whether the remote AdMob interstitial id matches the app's one
     */
    public boolean showInterstitial(){
        // String.equals returns false for null, so this is false until a fetch has stored an id
        // that matches the resource value.
        if (this.context.getString(R.string.interstitial_ad_unit_id).equals(this.adMobInterstitialId))
            return true;
        else
            return false;
    }

    /**
     * Returns whether the remote AdMob banner id matches the app's one
     */
    public boolean showBanner(){
        // This is the same comparison as showInterstitial, made against the banner id resource.
        if (this.context.getString(R.string.banner_ad_unit_id).equals(this.adMobBannerId))
            return true;
        else
            return false;
    }
}
