package com.prirevia.wisuki.community.util;

import android.content.Context;
import android.os.Environment;

import com.prirevia.wisuki.community.models.MediaMetadata;

import java.io.File;

/**
 * Trims videos and renders their thumbnails. VideoUtilKotlin is the implementation; getInstance
 * also sets the folder the thumbnails go to, so it must run before getPathToFile.
 */
public abstract class VideoUtil {

    /**
     * One thumbnail is taken every 3 seconds of video.
     */
    private static final int THUMBNAIL_INTERVAL_MS = 3000;

    private static VideoUtil sInstance;
    private static File sThumbnailsDir;

    public interface TrimmerListener {
        void onTrimUpdate(int progress);

        void onTrimFinished(String path);
    }

    public interface VideoThumbnailListener {
        void onThumbnailReady(String path);
    }

    public static synchronized VideoUtil getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new VideoUtilKotlin(context.getApplicationContext());
            sThumbnailsDir = context.getApplicationContext().getCacheDir();
        }
        return sInstance;
    }

    /**
     * Recorded and trimmed videos go to the app's movies folder as name.mp4.
     */
    public static String getPathToVideoFile(Context context, String name) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        return new File(dir, name + ".mp4").getAbsolutePath();
    }

    public static String getPathToFile(String name) {
        return new File(sThumbnailsDir, name + ".jpg").getAbsolutePath();
    }

    /**
     * Tied to the file and its last change, so a video recorded again over the same path gets new
     * thumbnails.
     */
    public static String getThumbnailBaseName(MediaMetadata video) {
        File file = new File(video.getPath());
        return "thumb_" + Integer.toHexString((file.getAbsolutePath() + file.lastModified()).hashCode());
    }

    public static int getTotalThumbnails(MediaMetadata video) {
        return (int) Math.ceil(video.getDuration() / (double) THUMBNAIL_INTERVAL_MS);
    }

    public abstract void setTrimmerListener(TrimmerListener trimmerListener);

    public abstract String getPathToTrimmedVideo();

    public abstract boolean isTrimming();

    public abstract void cancelAll();

    public abstract void getThumbnails(MediaMetadata video, Context context);

    public abstract void trimVideo(MediaMetadata video, int fromMillis, int toMillis, boolean centerCrop);

    public abstract void getThumbnail(MediaMetadata video, String outputFileName, int position);

    public abstract void addThumbnailListener(String thumbnailPath, VideoThumbnailListener listener);
}
