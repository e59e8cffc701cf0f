/*
 * Keeps a clock seeded from a server timestamp and moves it forward one minute every minute. Each
 * new value goes to listeners on the main thread. The constructor requests the timestamp. Once the
 * request answers, or fails and the device clock is used, the interval stream is subscribed into a
 * PublishSubject, so ticks start only after that reply. Listeners get only ticks published after
 * they join and are tracked by listener object, so they can be released singly or all together.
 */
package com.prirevia.wisuki.util;

import com.prirevia.wisuki.apis.ForecastApi;
import com.prirevia.wisuki.interfaces.OnApiRequestDone;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

public class ServerTimer {

	private static ServerTimer instance;
    private PublishSubject<DateTime> mPublisher = PublishSubject.create();
    /**
     * The map changes mServerDateTime on each tick, so getServerDateTime returns the advanced
     * value. onBackpressureLatest drops stale ticks if the consumer falls behind.
     */
    private Observable<DateTime> mTimer = Observable.interval(1, TimeUnit.MINUTES)
    		.onBackpressureLatest()
            .map(new Func1<Long, DateTime>() {
                @Override
                public DateTime call(Long aLong) {
                    mServerDateTime = mServerDateTime.plusMinutes(1);
                    return mServerDateTime;
                }
            }).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread());
    
    private HashMap<Object, Subscription> mSubscriptions = new HashMap<Object, Subscription>();
    /**
     * Until the timestamp request answers, this holds the device's current time in UTC.
     */
    private DateTime mServerDateTime = new DateTime(DateTimeZone.UTC);

	private ServerTimer(){
        init();
    }

	public static ServerTimer getInstance() {
		if (instance == null) {
			// The second null check inside the lock stops two threads that both saw null from each
			// building an instance.
			synchronized (ServerTimer.class) {
				if (instance == null) {
					instance = new ServerTimer();
				}
			}
		}
		return instance;
	}
	
	public DateTime getServerDateTime(){
		return mServerDateTime;
	}

    public Subscription subscribeForTimerUpdates(final OnNewDate newDate){
        Subscription s = mPublisher.subscribe(new Action1<DateTime>() {
            @Override
            public void call(DateTime dateTime) {
                newDate.onNewDate(dateTime);
            }
        });
        // Keyed by listener, so subscribing the same listener again replaces its entry. After
        // that, only the newer subscription can be ended through unsubscribe.
        mSubscriptions.put(newDate, s);
        return s;
    }
    
    private void init() {
		ForecastApi.getTimestamp(new OnApiRequestDone<DateTime>() {

			@Override
			public void onSuccess(DateTime result) {
                mServerDateTime = result;
                mTimer.subscribe(mPublisher);
			}

			@Override
			public void onError(Exception e) {
                // new DateTime() uses the device's default time zone, unlike the UTC value the
                // field starts with.
                mServerDateTime = new DateTime();
                mTimer.subscribe(mPublisher);
			}
		});
	}

    public void unsubscribe(Object who){
        if(mSubscriptions.containsKey(who)){
            Subscription s = mSubscriptions.get(who);
            s.unsubscribe();
            mSubscriptions.remove(who);
        }
    }

    public void relaseAllSubscriptions(){
        for (Map.Entry<Object, Subscription> entry : mSubscriptions.entrySet())
        {
            entry.getValue().unsubscribe();
        }
        mSubscriptions.clear();
    }

    public interface OnNewDate {
        void onNewDate(DateTime newDate);
    }
}
