// Stand-in for com.volokh.danylo.video_player_manager.ui.VideoPlayerView (VideoPlayerManager, not
// served): the texture view a video plays in. It draws nothing; the player calls go to its
// MediaPlayerWrapper stand-in.
package com.volokh.danylo.video_player_manager.ui;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.TextureView;

public class VideoPlayerView extends TextureView {

    /**
     * The stub makes one player with the view and keeps it for the view's whole life. The
     * library's view instead gets a new player instance from the manager and clears it again.
     */
    private final MediaPlayerWrapper mPlayer = new MediaPlayerWrapper();

    public VideoPlayerView(Context context) {
        super(context);
    }

    public VideoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoPlayerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void addMediaPlayerListener(MediaPlayerWrapper.MainThreadMediaPlayerListener listener) {
        mPlayer.addMediaPlayerListener(listener);
    }

    public MediaPlayerWrapper.State getCurrentState() {
        return mPlayer.getCurrentState();
    }

    public void setDataSource(String path) {
        mPlayer.setDataSource(path);
    }

    public void prepare() {
        mPlayer.prepare();
    }

    public void start() {
        mPlayer.start();
    }

    public void pause() {
        mPlayer.pause();
    }

    public void stop() {
        mPlayer.stop();
    }

    public void seekTo(int milliseconds) {
        mPlayer.seekTo(milliseconds);
    }

    /** The playback position in milliseconds. */
    public int getProgress() {
        return mPlayer.getCurrentPosition();
    }

    public int getDuration() {
        return mPlayer.getDuration();
    }

    public void setLooping(boolean looping) {
        mPlayer.setLooping(looping);
    }

    public void muteVideo() {
        mPlayer.mute();
    }

    public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener listener) {
        mPlayer.setOnSeekCompleteListener(listener);
    }

    public void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
        mPlayer.setOnInfoListener(listener);
    }
}
