// Stand-in for com.volokh.danylo.video_player_manager.PlayerItemChangeListener (VideoPlayerManager,
// not served): told which item's video a manager plays next.
package com.volokh.danylo.video_player_manager;

import com.volokh.danylo.video_player_manager.meta.MetaData;

public interface PlayerItemChangeListener {
    void onPlayerItemChanged(MetaData currentItemMetaData);
}
