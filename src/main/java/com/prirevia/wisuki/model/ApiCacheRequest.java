package com.prirevia.wisuki.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * RealmObject to be stored in the local DB that caches each performed request to the server.
 */
public class ApiCacheRequest extends RealmObject {
    /**
     * The URL is the primary key, so the cache holds at most one row per request URL.
     */
    @PrimaryKey
    private String  url;
    private String  response;
    private long     timeStamp;

    /**
     * Realm needs a public no-argument constructor to create managed instances.
     */
    public ApiCacheRequest(){}

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }
}
