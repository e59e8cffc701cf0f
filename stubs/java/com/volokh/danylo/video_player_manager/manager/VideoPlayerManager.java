// Stand-in for com.volokh.danylo.video_player_manager.manager.VideoPlayerManager (VideoPlayerManager,
// not served).
package com.volokh.danylo.video_player_manager.manager;

import com.volokh.danylo.video_player_manager.meta.MetaData;
import com.volokh.danylo.video_player_manager.ui.VideoPlayerView;

public interface VideoPlayerManager {
    void playNewVideo(MetaData metaData, VideoPlayerView videoPlayerView, String videoPath);

    void stopAnyPlayback();
}
