/*
 * Describes a posted video, built from recorded metadata or server JSON, and derives its playback
 * URL from the id.
 */
package com.prirevia.wisuki.community.models;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoMedia extends Media{

    /**
     * Square videos force a ratio of 1; the date is the current time in milliseconds.
     */
    public VideoMedia(MediaMetadata metadata, String fileName, boolean isSquareVideo){
        this.id = fileName;
        this.aspectRatio = isSquareVideo ? 1f : metadata.getAspectRatio();
        this.dateTime = new DateTime().getMillis();
    }

    public String getVideoUrl() {
        return "https://video-cdn.example/".concat(id).concat(".mp4");
    }

    public VideoMedia(JSONObject jo) throws JSONException {
        super();
        id = jo.getString("filename");
        aspectRatio = (float) jo.getDouble("aspect_ratio");
        dateTime = jo.getLong("datetime");
    }
}
