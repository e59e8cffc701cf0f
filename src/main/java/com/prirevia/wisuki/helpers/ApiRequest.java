package com.prirevia.wisuki.helpers;

import android.content.ContentValues;
import android.os.AsyncTask;

import com.prirevia.wisuki.interfaces.OnTaskDoneListener;
import com.prirevia.wisuki.util.CacheManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One controller/action call to the app's server, sent as a GET query string. The body is read on
 * a background thread and handed to the listener on the main thread: a JSONObject by default, a
 * JSONArray or the raw bytes when asked. An IO error, a non-2xx status or a body of the wrong type
 * reaches onFailure with this request, whose URL is the offline cache key.
 */
public class ApiRequest extends AsyncTask<Void, Void, Object> implements CacheManager.CacheRequest {

    public enum ReturnTypes {
        JSON_OBJECT,
        JSON_ARRAY,
        BYTES
    }

    /**
     * The server address, the one place it is read: the system property wisuki.server.
     */
    public static String getServerURL() {
        String url = System.getProperty("wisuki.server", "http://127.0.0.1:8080/");
        return url.endsWith("/") ? url : url + "/";
    }

    protected final ContentValues mParams;
    private final OnTaskDoneListener mListener;
    private final ReturnTypes mReturnType;

    public ApiRequest(ContentValues params, OnTaskDoneListener listener) {
        this(params, listener, ReturnTypes.JSON_OBJECT);
    }

    /**
     * Callers pass false here; nothing in the app shows what the flag selects, so the request is
     * the same.
     */
    public ApiRequest(ContentValues params, OnTaskDoneListener listener, boolean flag) {
        this(params, listener, ReturnTypes.JSON_OBJECT);
    }

    public ApiRequest(ContentValues params, OnTaskDoneListener listener, ReturnTypes returnType) {
        mParams = params;
        mListener = listener;
        mReturnType = returnType;
    }

    /**
     * Joins the values as k=v&k=v, URL-encoded and sorted by key so equal params give equal text.
     * Null values are left out.
     */
    public static String contentValuesToGetParams(ContentValues values) {
        Map<String, String> sorted = new TreeMap<>();
        for (Map.Entry<String, Object> e : values.valueSet()) {
            if (e.getValue() != null) {
                sorted.put(e.getKey(), String.valueOf(e.getValue()));
            }
        }
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> e : sorted.entrySet()) {
                if (sb.length() > 0) sb.append('&');
                sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }

    @Override
    public String getApiURL() {
        return getServerURL() + "?" + contentValuesToGetParams(mParams);
    }

    protected HttpURLConnection openConnection() throws IOException {
        return open(getApiURL());
    }

    static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        return connection;
    }

    @Override
    protected Object doInBackground(Void... voids) {
        HttpURLConnection connection = null;
        try {
            connection = openConnection();
            if (connection.getResponseCode() / 100 != 2) {
                return null;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
            }
            switch (mReturnType) {
                case BYTES:
                    return body.toByteArray();
                case JSON_ARRAY:
                    return new JSONArray(body.toString("UTF-8"));
                default:
                    return new JSONObject(body.toString("UTF-8"));
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result == null) {
            mListener.onFailure(this);
        } else {
            mListener.onTaskDone(result);
        }
    }
}
