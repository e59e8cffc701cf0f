// Stand-in for com.volokh.danylo.video_player_manager.meta.MetaData (VideoPlayerManager, not
// served): marks the item a video belongs to.
package com.volokh.danylo.video_player_manager.meta;

public interface MetaData {
}
