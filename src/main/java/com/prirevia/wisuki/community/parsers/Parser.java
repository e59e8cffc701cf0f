package com.prirevia.wisuki.community.parsers;

import android.content.Context;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONObject;

import rx.Observable;

/**
 * Class used to parsing JSON Response into JAVA Model
 * Subclasses should implement the methods <code>{@link #parse()}</code> in order
 * to plug their own parse json method
 *
 * @param <T> type of the parsed result
 */
public abstract class Parser<T> {
    /**
     * A subclass parses from whichever of the object or the array it was given.
     */
    protected JSONObject mJsonObject;
    protected JSONArray mJsonArray;
    protected WeakReference<Context> mContext;
    protected T mResult;

    public JSONObject getJsonObject() {
        return mJsonObject;
    }

    public void setJsonObject(JSONObject jsonObject) {
        this.mJsonObject = jsonObject;
    }

    public JSONArray getJsonArray() {
        return mJsonArray;
    }

    public void setJsonArray(JSONArray jsonArray) {
        this.mJsonArray = jsonArray;
    }

    /**
     * Returns an Observable which wraps the {@link #mResult} Object.
     *
     * @return
     *      Observable
     */
    protected Observable<T> getObservable() {
        // Wraps mResult as it is when called, so parse() must set mResult first.
        return Observable. just(mResult);
    }

    /**
     * Will parse a JSONObject or JSONArray into a Java Model
     */
    public abstract Observable<T> parse();

    public Context getContext(){
        // Requires mContext to have been set by a constructor. Returns null once the Context has
        // been collected.
        return mContext.get();
    }
}
