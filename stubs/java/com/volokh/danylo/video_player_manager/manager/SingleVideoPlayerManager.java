// Stand-in for com.volokh.danylo.video_player_manager.manager.SingleVideoPlayerManager
// (VideoPlayerManager, not served): plays one video at a time, stopping the previous one first.
package com.volokh.danylo.video_player_manager.manager;

import com.volokh.danylo.video_player_manager.meta.MetaData;
import com.volokh.danylo.video_player_manager.ui.VideoPlayerView;

public class SingleVideoPlayerManager implements VideoPlayerManager {

    private VideoPlayerView mCurrentPlayer;

    /**
     * Runs synchronously here; the library queues these steps on its own worker thread.
     */
    @Override
    public void playNewVideo(MetaData metaData, VideoPlayerView videoPlayerView, String videoPath) {
        stopAnyPlayback();
        mCurrentPlayer = videoPlayerView;
        videoPlayerView.setDataSource(videoPath);
        videoPlayerView.prepare();
        videoPlayerView.start();
    }

    @Override
    public void stopAnyPlayback() {
        if (mCurrentPlayer != null) {
            mCurrentPlayer.stop();
            mCurrentPlayer = null;
        }
    }
}
