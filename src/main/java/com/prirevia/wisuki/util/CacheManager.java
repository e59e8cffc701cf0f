/*
 * Stores API responses as strings in a Realm database, keyed by request URL, and reads them back
 * as JSON. One shared instance holds one Realm, and getInstance builds a new instance whenever no
 * Realm is open. saveRequest stamps each response with the current time in milliseconds and
 * upserts it inside a transaction. Both readers return null on any failure.
 */
package com.prirevia.wisuki.util;

import android.content.Context;

import com.prirevia.wisuki.model.ApiCacheRequest;
import com.prirevia.wisuki.singletons.RealmUtils;

import io.realm.Realm;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

public class CacheManager {

    private static CacheManager instance;

    public static CacheManager getInstance(Context c) {
        if (instance == null || !instance.isValid()) {
            try {
                instance = new CacheManager(c);
            } catch (Exception e) {
                // The fallback has no Realm, so isValid stays false and the next getInstance call
                // tries to build one again. Until then, saves do nothing because their exception
                // is swallowed, and reads return null.
                instance = new CacheManager();
            }
        }
        return instance;
    }

    public boolean isValid() {
        return mRealm != null;
    }

    private Context mContext;
    private Realm mRealm;

    public CacheManager(){
    }

    private CacheManager(Context context){
        mContext = context;
        mRealm = RealmUtils.buildDatabase(mContext);
    }

    public void saveRequest(CacheRequest request, Object response) {
        try {
            ApiCacheRequest apiRequest = new ApiCacheRequest();
            apiRequest.setUrl(request.getApiURL());
            apiRequest.setResponse(response.toString());
            apiRequest.setTimeStamp(DateTime.now().getMillis());
            // The transaction brackets only the write, so building the record needs no open
            // transaction.
            mRealm.beginTransaction();
            mRealm.copyToRealmOrUpdate(apiRequest);
            mRealm.commitTransaction();
        } catch (Exception e) {
        }
    }

    public JSONObject getCachedRequestJsonObject(CacheRequest request) {
        try {
            // A null mRealm, no usable match, or text that is not the requested JSON shape all end
            // in the catch. For example, an array body read through getCachedRequestJsonObject
            // gives null.
            ApiCacheRequest cachedResult = mRealm.where(ApiCacheRequest.class).equalTo("url", request.getApiURL()).findFirst();
            String response = cachedResult.getResponse();
            return new JSONObject(response);
        } catch (Exception e) {
            return null;
        }
    }


    public JSONArray getCachedRequestJsonArray(CacheRequest request) {
        try {
            ApiCacheRequest cachedResult = mRealm.where(ApiCacheRequest.class).equalTo("url", request.getApiURL()).findFirst();
            String response = cachedResult.getResponse();
            return new JSONArray(response);
        } catch (Exception e) {
            return null;
        }
    }

    public interface CacheRequest {
        public String getApiURL();
    }
}
