package com.prirevia.wisuki;

import android.app.Application;

import com.facebook.FacebookSdk;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.parse.Parse;
import com.parse.ParseObject;
import com.prirevia.wisuki.community.cloud.ParsePushUser;
import com.prirevia.wisuki.community.models.Post;
import com.prirevia.wisuki.helpers.ApiRequest;
import com.prirevia.wisuki.helpers.Session;
import com.prirevia.wisuki.interfaces.AccessStaticObject;
import com.prirevia.wisuki.objects.Spot;
import com.prirevia.wisuki.services.PurchaseHelper;
import com.prirevia.wisuki.singletons.RemoteConfig;
import com.prirevia.wisuki.singletons.Singleton;
import com.prirevia.wisuki.util.LifecycleHandler;
import com.prirevia.wisuki.util.NotificationChannels;
import com.prirevia.wisuki.util.ServerTimer;

import java.io.IOException;
import java.util.ArrayList;

import io.realm.Realm;
import net.danlew.android.joda.JodaTimeAndroid;
import net.danlew.android.joda.ResourceZoneInfoProvider;

import org.joda.time.DateTimeZone;

import timber.log.Timber;

/**
 * Starts the libraries once per process and holds the in-memory state that SharedMemoryManager
 * reads. Its callbacks run synchronously; onError means the state went with an earlier process.
 */
public class WisukiApplication extends Application {

    private Tracker mTracker;
    /**
     * Null until init, so a process restarted on a later screen reports its state as lost.
     */
    private ArrayList<Spot> mSpotList;
    private Spot mLastResortSpot;
    private Spot mPrivateSpot;
    private Post mSelectedPost;

    @Override
    public void onCreate() {
        super.onCreate();

        Realm.init(this);
        Fresco.initialize(this);

        ParseObject.registerSubclass(ParsePushUser.class);
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_app_id))
                // The Parse server's address: one setting, like the app server's (ApiRequest.getServerURL)
                .server(System.getProperty("wisuki.parse", "http://127.0.0.1:1337/parse/"))
                .build());

        Timber.plant(new Timber.DebugTree());
        JodaTimeAndroid.init(this);
        try {
            DateTimeZone.setProvider(new ResourceZoneInfoProvider(this));
        } catch (IOException e) {
            Timber.e(e);
        }
        NotificationChannels.init(this);

        RemoteConfig.getInstance(this);
        Singleton.initInstance(this);
        registerActivityLifecycleCallbacks(new LifecycleHandler());

        MobileAds.initialize(this);
        FacebookSdk.setApplicationId(getString(R.string.facebook_app_id));
        FacebookSdk.setClientToken(getString(R.string.facebook_client_token));
        FacebookSdk.sdkInitialize(this);

        Session.getInstance(this).init();
        ServerTimer.getInstance();
        PurchaseHelper.checkSubscriptions(this);
    }

    public synchronized Tracker getDefaultTracker() {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_tracking_id));
        }
        return mTracker;
    }

    /**
     * Called by MainActivity on start. A list that is already there is kept.
     */
    public void init() {
        if (mSpotList == null) {
            mSpotList = new ArrayList<>();
        }
    }

    public void checkStatus(AccessStaticObject<Boolean> callback) {
        if (mSpotList != null) {
            callback.onSuccess(true);
        } else {
            callback.onError();
        }
    }

    public void getSpotList(AccessStaticObject<ArrayList<Spot>> callback) {
        if (mSpotList != null) {
            callback.onSuccess(mSpotList);
        } else {
            callback.onError();
        }
    }

    public void setSpotList(ArrayList<Spot> spotList) {
        mSpotList = spotList;
    }

    public void getLastResortSpot(AccessStaticObject<Spot> callback) {
        if (mLastResortSpot != null) {
            callback.onSuccess(mLastResortSpot);
        } else {
            callback.onError();
        }
    }

    public void setLastResortSpot(Spot spot) {
        mLastResortSpot = spot;
    }

    public void getPrivateSpot(AccessStaticObject<Spot> callback) {
        if (mPrivateSpot != null) {
            callback.onSuccess(mPrivateSpot);
        } else {
            callback.onError();
        }
    }

    public void setPrivateSpot(Spot spot) {
        mPrivateSpot = spot;
    }

    public void getSelectedPost(AccessStaticObject<Post> callback) {
        if (mSelectedPost != null) {
            callback.onSuccess(mSelectedPost);
        } else {
            callback.onError();
        }
    }

    public void setSelectedPost(Post post) {
        mSelectedPost = post;
    }
}
