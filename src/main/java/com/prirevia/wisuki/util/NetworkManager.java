/*
 * Polls connectivity every two seconds and publishes a status only after it has held through three
 * checks in a row. start builds the polling stream: checks run on a background scheduler thread
 * and results arrive on the main thread. There, a counter decides when to record the status and
 * push it onto a PublishSubject bus. Listeners attach through subscribeToNetworkUpdates and
 * unsubscribe themselves. stop ends polling but leaves the bus and its listeners in place.
 */
package com.prirevia.wisuki.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

import timber.log.Timber;

public class NetworkManager {

    /**
     * Consecutive differing checks needed before a change is published; at a two-second interval
     * that is about six seconds.
     */
    private final int MAX_RETRIES = 3;
    private final int PING_TIMEOUT = 1000;
    private final String TAG = "NetworkManager";

    private static NetworkManager sNetworkManager;
    private Context mContext;
    /**
     * Null until the first check, and getCurrentNetworkStatus reports null as CONNECTED.
     */
    private NetworkStatus mCurrentNetworkStatus;
    /**
     * Null at first, so the first status seen counts as a change.
     */
    private NetworkStatus mLastNetworkChange;

    private Observable<NetworkStatus> mNetworkChecker;
    private Subscription mSubscription;

    public enum NetworkStatus {
        CONNECTED,
        CONNECTION_LOST
    }

    private PublishSubject<NetworkStatus> networkStatusBus = PublishSubject.create();

    public interface NetworkStateChangesListener {
        public void onNetworkStateChanged(NetworkStatus networkStatus);
    }

    public static NetworkManager getInstance(Context context) {
        if (sNetworkManager == null) {
            // Keeping the application context means the singleton holds no activity.
            sNetworkManager = new NetworkManager(context.getApplicationContext());
        }

        return sNetworkManager;
    }

    private NetworkManager(Context context) {
        mContext = context;
    }

    public NetworkStatus getCurrentNetworkStatus() {
        return mCurrentNetworkStatus == null ? NetworkStatus.CONNECTED : mCurrentNetworkStatus;
    }

    /**
     * Each call adds another subscriber, which the caller unsubscribes when it is done. PublishSubject
     * does not replay, so only changes published afterwards reach the listener.
     */
    public Subscription subscribeToNetworkUpdates(final NetworkStateChangesListener listener) {
        return networkStatusBus.subscribe(new Subscriber<NetworkStatus>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                Timber.e(e);
            }

            @Override
            public void onNext(NetworkStatus networkStatus) {
                listener.onNetworkStateChanged(networkStatus);
            }
        });
    }

    public boolean isOnWifi() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        // No active network counts as not on Wi-Fi.
        if(activeNetwork == null)
            return false;

        boolean isWiFi = activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
        return isWiFi;
    }

    public void start() {

        mNetworkChecker = Observable.interval(2, TimeUnit.SECONDS)
                .map(new Func1<Long, NetworkStatus>() {
                    @Override
                    public NetworkStatus call(Long t) {
                        Log.d(TAG, "Checking network status.");
                        NetworkStatus networkStatus = isConnected();
                        
                        // If it is first check, set networkStatus
                        if(t == 0) {
                            // Runs on the scheduler thread at the first tick, so
                            // getCurrentNetworkStatus reflects a real check before the three-check
                            // wait ends.
                            mCurrentNetworkStatus = networkStatus;
                        }

                        return networkStatus;
                    }
                });

        // Each start call makes a new subscription and keeps only the latest in mSubscription,
        // which is the one stop ends.
        mSubscription = mNetworkChecker.subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<NetworkStatus>() {
            // Counts consecutive checks that differ from mLastNetworkChange. It lives only as long
            // as this subscription.
            int retries = 0;

            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                Log.e(TAG, e.toString());
            }

            @Override
            public void onNext(NetworkStatus networkStatus) {
                // If networkStatus differs from the last reported change, increase retries. If not, set retries to 0
                if (networkStatus != mLastNetworkChange)
                    retries++;
                else
                    retries = 0;

                // Check if number of retries is the same as max number of retries
                if (retries == MAX_RETRIES) {
                    mCurrentNetworkStatus = networkStatus;
                    mLastNetworkChange = networkStatus;
                    networkStatusBus.onNext(networkStatus);
                }
            }
        });
    }

    public void stop() {
        // The guard lets stop run before start or twice without error.
        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
        }

        mNetworkChecker = null;
    }

    /**
     * No real check is performed yet.
     *
     * @return always NetworkStatus.CONNECTED
     */
    private NetworkStatus isConnected() {
        return NetworkStatus.CONNECTED;
    }
}
