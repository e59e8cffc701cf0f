package com.prirevia.wisuki.helpers;

import android.content.ContentValues;

import com.prirevia.wisuki.interfaces.OnTaskDoneListener;

/**
 * A community call: the same endpoint and transport as ApiRequest, always answered with a
 * JSONObject.
 */
public class ApiCommunityRequest extends ApiRequest {

    public ApiCommunityRequest(ContentValues params, OnTaskDoneListener listener) {
        super(params, listener);
    }

    public ApiCommunityRequest(ContentValues params, OnTaskDoneListener listener, boolean flag) {
        super(params, listener, flag);
    }
}
