/*
 * Sends the same params as ApiRequest, but in a POST body to a URL the caller gives. The parent's
 * doInBackground calls the overridden openConnection, then reads and hands back the reply as
 * usual.
 */
package com.prirevia.wisuki.helpers;

import android.content.ContentValues;

import com.prirevia.wisuki.interfaces.OnTaskDoneListener;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Posts the params form-urlencoded to an absolute URL and hands back a JSONObject, like
 * ApiRequest.
 */
public class ApiPostRequest extends ApiRequest {

    private final String mUrl;

    public ApiPostRequest(ContentValues params, String url, OnTaskDoneListener listener) {
        super(params, listener);
        mUrl = url;
    }

    @Override
    public String getApiURL() {
        // This is not the URL that is sent. With the query appended, equal params to one URL give
        // the same text as the cache key.
        return mUrl + "?" + contentValuesToGetParams(mParams);
    }

    @Override
    protected HttpURLConnection openConnection() throws IOException {
        // The body is encoded first so its byte length can set the streaming size, e.g. "a=1&b=x"
        // is 7 bytes.
        byte[] body = contentValuesToGetParams(mParams).getBytes("UTF-8");
        HttpURLConnection connection = open(mUrl);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        connection.setFixedLengthStreamingMode(body.length);
        // The body is written here, before doInBackground asks for the response code. Closing the
        // stream completes the fixed-length body.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body);
        }
        return connection;
    }
}
