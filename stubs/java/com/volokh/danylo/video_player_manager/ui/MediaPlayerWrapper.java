// Stand-in for com.volokh.danylo.video_player_manager.ui.MediaPlayerWrapper (VideoPlayerManager,
// not served), a plain stand-in of the video player (the device's decoder). It decodes nothing: it
// reads the file's size and length with MediaMetadataRetriever, runs the player states and the
// playback clock, and reports each state change to its listeners on the main looper.
package com.volokh.danylo.video_player_manager.ui;

import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

public class MediaPlayerWrapper {

    public enum State {
        IDLE, INITIALIZED, PREPARING, PREPARED, STARTED, PAUSED, STOPPED, PLAYBACK_COMPLETED, ERROR
    }

    public interface MainThreadMediaPlayerListener {
        void onVideoSizeChangedMainThread(int width, int height);

        void onVideoPreparedMainThread();

        void onVideoCompletionMainThread();

        void onErrorMainThread(int what, int extra);

        void onBufferingUpdateMainThread(int percent);

        void onVideoStoppedMainThread();
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<MainThreadMediaPlayerListener> mListeners = new ArrayList<>();
    private final Runnable mEndOfVideo = this::onEndOfVideo;
    private State mState = State.IDLE;
    private String mPath;
    private int mDuration;
    private int mWidth;
    private int mHeight;
    private int mPosition;
    private long mStartedAt;
    private boolean mStartWhenPrepared;
    private boolean mRenderingStarted;
    private boolean mLooping;
    private boolean mMuted;
    private MediaPlayer.OnSeekCompleteListener mOnSeekCompleteListener;
    private MediaPlayer.OnInfoListener mOnInfoListener;
    private MediaPlayer mCallbackPlayer;

    void addMediaPlayerListener(MainThreadMediaPlayerListener listener) {
        mListeners.add(listener);
    }

    State getCurrentState() {
        return mState;
    }

    void setDataSource(String path) {
        reset();
        mPath = path;
        mState = State.INITIALIZED;
    }

    /**
     * Android's MediaPlayer.prepare blocks until the source is ready and throws
     * IllegalStateException in a wrong state. Here a wrong state is ignored, the call returns at
     * once, and the metadata is read later on the main looper.
     */
    void prepare() {
        if (mState != State.INITIALIZED && mState != State.STOPPED) {
            return;
        }
        mState = State.PREPARING;
        mHandler.post(() -> {
            if (mState != State.PREPARING) {
                return;
            }
            try {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(mPath);
                mDuration = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                mWidth = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                mHeight = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                retriever.release();
            } catch (Exception e) {
                mState = State.ERROR;
                for (MainThreadMediaPlayerListener listener : new ArrayList<>(mListeners)) {
                    listener.onErrorMainThread(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
                }
                return;
            }
            mState = State.PREPARED;
            mPosition = 0;
            mRenderingStarted = false;
            if (mStartWhenPrepared) {
                start();
            }
            for (MainThreadMediaPlayerListener listener : new ArrayList<>(mListeners)) {
                listener.onVideoSizeChangedMainThread(mWidth, mHeight);
                listener.onVideoPreparedMainThread();
            }
        });
    }

    private static int parse(String value) {
        return value == null ? 0 : Integer.parseInt(value);
    }

    /**
     * Android's MediaPlayer cannot start from Stopped without a new prepare, and it treats a start
     * before preparation as an error. Here Stopped restarts from zero, and an early start is held
     * until prepared.
     */
    void start() {
        switch (mState) {
            case INITIALIZED:
            case PREPARING:
                mStartWhenPrepared = true;
                return;
            case PLAYBACK_COMPLETED:
            case STOPPED:
                mPosition = 0;
                // fall through
            case PREPARED:
            case PAUSED:
                mState = State.STARTED;
                mStartedAt = SystemClock.uptimeMillis();
                scheduleEnd();
                if (!mRenderingStarted && mOnInfoListener != null) {
                    mRenderingStarted = true;
                    mHandler.post(() -> mOnInfoListener.onInfo(callbackPlayer(),
                            MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0));
                }
                break;
            default:
                break;
        }
    }

    void pause() {
        if (mState == State.STARTED) {
            mPosition = getCurrentPosition();
            mState = State.PAUSED;
            mHandler.removeCallbacks(mEndOfVideo);
        }
    }

    void stop() {
        if (mState == State.IDLE || mState == State.STOPPED) {
            return;
        }
        mPosition = getCurrentPosition();
        mState = State.STOPPED;
        mStartWhenPrepared = false;
        mHandler.removeCallbacks(mEndOfVideo);
        mHandler.post(() -> {
            for (MainThreadMediaPlayerListener listener : new ArrayList<>(mListeners)) {
                listener.onVideoStoppedMainThread();
            }
        });
    }

    void reset() {
        mHandler.removeCallbacks(mEndOfVideo);
        mState = State.IDLE;
        mStartWhenPrepared = false;
        mPath = null;
        mPosition = 0;
        mDuration = 0;
    }

    void seekTo(int milliseconds) {
        mPosition = Math.max(0, mDuration > 0 ? Math.min(milliseconds, mDuration) : milliseconds);
        mStartedAt = SystemClock.uptimeMillis();
        if (mState == State.STARTED) {
            scheduleEnd();
        }
        if (mOnSeekCompleteListener != null) {
            final MediaPlayer.OnSeekCompleteListener listener = mOnSeekCompleteListener;
            mHandler.post(() -> listener.onSeekComplete(callbackPlayer()));
        }
    }

    int getCurrentPosition() {
        if (mState != State.STARTED) {
            return mPosition;
        }
        long position = mPosition + SystemClock.uptimeMillis() - mStartedAt;
        return (int) (mDuration > 0 ? Math.min(position, mDuration) : position);
    }

    int getDuration() {
        return mDuration;
    }

    void setLooping(boolean looping) {
        mLooping = looping;
    }

    void mute() {
        mMuted = true;
    }

    void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener listener) {
        mOnSeekCompleteListener = listener;
    }

    void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    /** Videos of unknown length (0) play on without an end. */
    private void scheduleEnd() {
        mHandler.removeCallbacks(mEndOfVideo);
        if (mDuration > 0) {
            mHandler.postDelayed(mEndOfVideo, Math.max(0, mDuration - getCurrentPosition()));
        }
    }

    private void onEndOfVideo() {
        if (mLooping) {
            mPosition = 0;
            mStartedAt = SystemClock.uptimeMillis();
            scheduleEnd();
            return;
        }
        mPosition = mDuration;
        mState = State.PLAYBACK_COMPLETED;
        for (MainThreadMediaPlayerListener listener : new ArrayList<>(mListeners)) {
            listener.onVideoCompletionMainThread();
        }
    }

    /** The player handed to MediaPlayer listeners: it reports this wrapper's clock. */
    private MediaPlayer callbackPlayer() {
        if (mCallbackPlayer == null) {
            // Only these two methods are overridden, so every other call acts on a new idle
            // MediaPlayer, unlike Android, whose listeners receive the player that is playing.
            mCallbackPlayer = new MediaPlayer() {
                @Override
                public int getCurrentPosition() {
                    return MediaPlayerWrapper.this.getCurrentPosition();
                }

                @Override
                public int getDuration() {
                    return MediaPlayerWrapper.this.getDuration();
                }
            };
        }
        return mCallbackPlayer;
    }
}
