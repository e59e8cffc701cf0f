package com.prirevia.wisuki.community.util;

import com.volokh.danylo.video_player_manager.manager.SingleVideoPlayerManager;

/**
 * One video player manager shared by the feed and the gallery screens, so starting a video
 * anywhere stops the one playing elsewhere.
 */
public class VideoPlayerManagerFactory {

    private static SingleVideoPlayerManager sSingleVideoPlayerManager;

    public static SingleVideoPlayerManager getSingleVideoPlayerManager() {
        return getSingleVideoPlayerManager(false);
    }

    /**
     * newInstance replaces the shared manager with a fresh one, which later calls then return.
     */
    public static synchronized SingleVideoPlayerManager getSingleVideoPlayerManager(boolean newInstance) {
        if (newInstance || sSingleVideoPlayerManager == null) {
            sSingleVideoPlayerManager = new SingleVideoPlayerManager();
        }
        return sSingleVideoPlayerManager;
    }
}
