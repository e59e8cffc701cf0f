// Stand-in for com.devbrackets.android.exomedia.ui.widget.VideoView (ExoMedia, not served), a plain
// stand-in of the video renderer. It decodes nothing: it takes the player calls, keeps the
// playing state, and reports each new media as prepared on the main looper.
package com.devbrackets.android.exomedia.ui.widget;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.devbrackets.android.exomedia.listener.OnPreparedListener;

public class VideoView extends FrameLayout {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private OnPreparedListener mOnPreparedListener;
    private Uri mMedia;
    private boolean mPlaying;
    private boolean mReleaseOnDetachFromWindow = true;
    private int mRepeatMode;
    private float mVolume = 1;

    public VideoView(Context context) {
        super(context);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setReleaseOnDetachFromWindow(boolean release) {
        mReleaseOnDetachFromWindow = release;
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public void setMedia(final Uri uri) {
        mMedia = uri;
        mPlaying = false;
        // Reports prepared on the next main-looper turn even for a missing or unreadable file,
        // whereas ExoMedia prepares the media asynchronously and reports an error instead of
        // onPrepared when it cannot load it.
        mHandler.post(() -> {
            if (uri.equals(mMedia) && mOnPreparedListener != null) {
                mOnPreparedListener.onPrepared();
            }
        });
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    public void start() {
        mPlaying = mMedia != null;
    }

    public void pause() {
        mPlaying = false;
    }

    /** 0 none, 1 repeat one, 2 repeat all. */
    public void setRepeatMode(int repeatMode) {
        // Only stored: nothing plays, so nothing repeats, unlike ExoMedia, which restarts the
        // media when a repeat mode is set.
        mRepeatMode = repeatMode;
    }

    public boolean setVolume(float volume) {
        mVolume = volume;
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mReleaseOnDetachFromWindow) {
            mPlaying = false;
            mMedia = null;
        }
    }
}
