package com.prirevia.wisuki.community.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Common part of a post's photo or video. Gson writes these fields under the names the server
 * sends back for each media item.
 */
public abstract class Media implements Serializable {

    @SerializedName("filename")
    protected String id;
    @SerializedName("aspect_ratio")
    protected float aspectRatio;
    @SerializedName("datetime")
    protected long dateTime;

    public float getAspectRatio() {
        return aspectRatio;
    }

    public void setAspectRatio(float aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public void setDateTime(long dateTime) {
        this.dateTime = dateTime;
    }
}
