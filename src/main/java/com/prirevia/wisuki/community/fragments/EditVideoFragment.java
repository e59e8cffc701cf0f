/*
 * Plays a video given as MediaMetadata and lets the user choose a trim range on a
 * VideoTrimmerLayout, then passes the left and right pointer positions to PreviewMediaFragment.
 * onCreateView sizes the player, registers the player and trimmer listeners, and loads the video
 * through the shared single-player manager. The first prepared callback sets up the trimmer and
 * sets mCreated, and onResume uses that flag to reload. Moving a pointer calls seekTo, which
 * freezes the current frame under a spinner, seeks (stepping back on overshoot), plays up to the
 * target and pauses. mVisible gates all seeking, and onPause and prepareToHide clear it, stop
 * playback and drop pending handler callbacks.
 */
package com.prirevia.wisuki.community.fragments;

import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import butterknife.BindColor;
import butterknife.BindDrawable;
import butterknife.BindString;
import butterknife.BindView;
import butterknife.ButterKnife;

import com.prirevia.wisuki.R;
import com.prirevia.wisuki.community.models.MediaMetadata;
import com.prirevia.wisuki.community.ui.VideoTrimmerLayout;
import com.prirevia.wisuki.community.util.VideoPlayerManagerFactory;
import com.github.ybq.android.spinkit.SpinKitView;
import com.volokh.danylo.video_player_manager.manager.SingleVideoPlayerManager;
import com.volokh.danylo.video_player_manager.ui.MediaPlayerWrapper;
import com.volokh.danylo.video_player_manager.ui.VideoPlayerView;

public class EditVideoFragment extends ShareMediaFragment {
    private final static String TAG = "EditVideoFragment";

    @BindColor(R.color.primary_color)
    int primaryColor;
    @BindDrawable(R.drawable.ic_arrow_back_white_24dp)
    Drawable mArrowBack;
    @BindString(R.string.Trim)
    String trim;

    @BindView(R.id.videoVPV)
    VideoPlayerView mVideoPlayerView;
    @BindView(R.id.videoTrimmer)
    VideoTrimmerLayout mVideoTrimmer;
    @BindView(R.id.playIV)
    ImageView mPlayVideoImageView;
    @BindView(R.id.videoRL)
    RelativeLayout mVideoRelativeLayout;
    @BindView(R.id.spinKit)
    SpinKitView mSpinKitView;
    @BindView(R.id.coverView)
    ImageView mCoverView;

    private View mRootView;
    private SingleVideoPlayerManager mSingleVideoPlayerManager;
    private MediaMetadata mVideoMediaMetadata;
    /**
     * Becomes true on the first prepared callback. After that, onResume reloads the video and
     * later prepares seek to the left pointer instead of running first-time setup.
     */
    private boolean mCreated;
    /**
     * Checked both before a seek starts and inside its completion callback, so a seek that
     * finishes after onPause or prepareToHide does nothing.
     */
    private boolean mVisible;
    private boolean mCenterCrop;
    /**
     * True after the trimmer reports playback completed and the player is rewound to the left
     * pointer. While it is set, onSeekComplete neither corrects nor pauses, so playback loops.
     * Pointer moves and re-prepares clear it.
     */
    private boolean mReproduce;

    private Handler mProgressCheckerHandler;
    /**
     * Pushes the player position into the trimmer and reposts itself every 15 ms until
     * removeCallbacksAndMessages is called on mProgressCheckerHandler.
     */
    private Runnable mCheckProgress = new Runnable() {
        @Override public void run() {
            mVideoTrimmer.setProgress(mVideoPlayerView.getProgress());
            mProgressCheckerHandler.postDelayed(this, 15);
        }
    };

    /**
     * Holds only the delayed pause runnables queued by seekTo.
     */
    private Handler mSeekHandler;

    @Override
    public void onResumeFromBackStack() {
        super.onResumeFromBackStack();
        // Returning from the preview runs the same reload path as a lifecycle resume.
        onResume();
    }

    @Override
    public void onResume() {
        super.onResume();
        super.onResumeFromBackStack();

        // Before the first prepare, the load started in onCreateView is still pending, so nothing
        // is replayed here.
        if(mCreated) {
            mSingleVideoPlayerManager.playNewVideo(mVideoMediaMetadata, mVideoPlayerView, mVideoMediaMetadata.getPath());
            mVisible = true;
            mProgressCheckerHandler.post(mCheckProgress);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_edit_video, container, false);
        // Set here so that seeks work as soon as the view exists, before any onResume.
        mVisible = true;

        ButterKnife.bind(this, mRootView);

        // Both sizing methods use the screen width in pixels.
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        if (mCenterCrop)
            centerCrop(displayMetrics);
        else
            fitCenter(displayMetrics);

        // The trimmer gets the metadata now but gets its duration only once the player has
        // prepared.
        mVideoTrimmer.setVideo(mVideoMediaMetadata);
        mVideoTrimmer.setPlayBackListener(new VideoTrimmerLayout.PlayBackListener() {
            @Override
            public void onPlayBackCompleted() {
                // When trimmed playback ends, the player jumps back to the left pointer.
                // mReproduce makes the resulting seek-complete skip the pause, so the range keeps
                // looping.
                mVideoPlayerView.seekTo(mVideoTrimmer.getLeftPointerPosition());
                mReproduce = true;
            }
        });

        mProgressCheckerHandler = new Handler();
        mSeekHandler = new Handler();

        mVideoPlayerView.addMediaPlayerListener(new MediaPlayerWrapper.MainThreadMediaPlayerListener() {
            @Override
            public void onVideoPreparedMainThread() {
                // First prepare: duration is in milliseconds, polling starts, the play icon hides
                // and the trimmer animation starts. Later prepares, such as the reload from
                // onResume, park the player on the left pointer through seekTo.
                if (!mCreated) {
                    mVideoTrimmer.setDuration(mVideoPlayerView.getDuration()); // In milliseconds
                    mProgressCheckerHandler.post(mCheckProgress);
                    mPlayVideoImageView.setVisibility(View.INVISIBLE);
                    mVideoTrimmer.start();
                    mCreated = true;
                } else {
                    mReproduce = false;
                    seekTo(mVideoTrimmer.getLeftPointerPosition());
                }
            }

            @Override
            public void onVideoCompletionMainThread() {
            }

            @Override
            public void onErrorMainThread(int what, int extra) {
            }

            @Override
            public void onBufferingUpdateMainThread(int percent) {
            }

            @Override
            public void onVideoStoppedMainThread() {
                // Stops progress polling whenever the player stops.
                mProgressCheckerHandler.removeCallbacksAndMessages(null);
            }

            @Override
            public void onVideoSizeChangedMainThread(int width, int height) {
            }
        });

        mSingleVideoPlayerManager = VideoPlayerManagerFactory.getSingleVideoPlayerManager();
        // Releases whatever the shared manager was playing before this video loads.
        mSingleVideoPlayerManager.stopAnyPlayback();
        loadVideo(mVideoMediaMetadata.getPath());

        mVideoPlayerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping toggles between playing and paused. States other than these three are
                // ignored.
                switch (mVideoPlayerView.getCurrentState()) {
                    case STOPPED:
                    case PAUSED:
                        mPlayVideoImageView.setVisibility(View.INVISIBLE);
                        mVideoPlayerView.start();
                        mVideoTrimmer.start();
                        break;
                    case STARTED:
                        mPlayVideoImageView.setVisibility(View.VISIBLE);
                        mVideoPlayerView.pause();
                        mVideoTrimmer.stop();
                        break;
                }
            }
        });

        // Trim listeners
        mVideoTrimmer.setLeftPointerListener(new VideoTrimmerLayout.PointerListener() {
            @Override
            public void onNewValue(int milliseconds) {
                // Clearing mReproduce makes seekTo pause on the frame at the dragged pointer.
                mReproduce = false;
                seekTo(milliseconds);
            }
        });

        mVideoTrimmer.setRightPointerListener(new VideoTrimmerLayout.PointerListener() {
            @Override
            public void onNewValue(int milliseconds) {
                mReproduce = false;
                seekTo(milliseconds);
            }
        });

        configureToolbar();
        return mRootView;
    }

    /**
     * Fits the video to the screen width. Portrait (ratio below 1): height = width, width = width
     * × ratio, so 1080 px at 0.5625 gives 607×1080. Otherwise the width is kept and height = width
     * ÷ ratio, so 1.7778 gives 1080×607. The int cast truncates.
     */
    private void fitCenter(DisplayMetrics displayMetrics) {
        final int width = displayMetrics.widthPixels;
        final ViewGroup.LayoutParams playerParams = mVideoPlayerView.getLayoutParams();
        final ViewGroup.LayoutParams coverParams = mCoverView.getLayoutParams();

        if (mVideoMediaMetadata.getAspectRatio() < 1.0f) {
            playerParams.height = width;
            playerParams.width = (int) (width*mVideoMediaMetadata.getAspectRatio());
            coverParams.height = width;
            coverParams.width = (int) (width*mVideoMediaMetadata.getAspectRatio());
        } else {
            playerParams.width = width;
            playerParams.height = (int) (width/mVideoMediaMetadata.getAspectRatio());
            coverParams.width = width;
            coverParams.height = (int) (width/mVideoMediaMetadata.getAspectRatio());
        }

        mVideoPlayerView.requestLayout();
    }

    /**
     * Makes the player a square as wide as the screen. The cover view is left at its layout size.
     */
    private void centerCrop(DisplayMetrics displayMetrics) {
        final int width = displayMetrics.widthPixels;
        final ViewGroup.LayoutParams params = mVideoPlayerView.getLayoutParams();
        params.height = width;
        params.width = width;
        mVideoPlayerView.requestLayout();
    }

    public void loadVideo(String videoUrl) {
        // The play icon stays visible until the first prepared callback hides it.
        mPlayVideoImageView.setVisibility(View.VISIBLE);
        mSingleVideoPlayerManager.playNewVideo(mVideoMediaMetadata, mVideoPlayerView, videoUrl);
    }

    private void setMediaMetadata(MediaMetadata mediaMetadata) {
        mVideoMediaMetadata = mediaMetadata;
    }

    /**
     * setMediaMetadata is private, so this is the only way to supply the metadata. onCreateView
     * dereferences it and reads mCenterCrop, so both must be set before the view is created.
     */
    public static Fragment newInstance(MediaMetadata mediaMetadata, boolean centerCrop) {
        final EditVideoFragment fragment = new EditVideoFragment();
        fragment.setMediaMetadata(mediaMetadata);
        fragment.setCenterCrop(centerCrop);
        return fragment;
    }

    public boolean isCenterCrop() {
        return mCenterCrop;
    }

    public void setCenterCrop(boolean centerCrop) {
        mCenterCrop = centerCrop;
    }

    /**
     * The back arrow pops the back stack. Next stops playback and adds PreviewMediaFragment with
     * the trim range in milliseconds. Because it uses add rather than replace, this fragment stays
     * underneath on the back stack.
     */
    private void configureToolbar() {
        final RelativeLayout toolbarRL = mRootView.findViewById(R.id.toolbar);
        final ImageView closeIV = toolbarRL.findViewById(R.id.closeIV);
        closeIV.setImageDrawable(mArrowBack);
        closeIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        final TextView titleTV = toolbarRL.findViewById(R.id.titleTV);
        titleTV.setText(trim);

        final ImageView nextIV = toolbarRL.findViewById(R.id.nextIV);

        // The drawable is wrapped so the tint can be applied through DrawableCompat.
        Drawable nextIcon = DrawableCompat.wrap(nextIV.getDrawable());
        DrawableCompat.setTint(nextIcon, primaryColor);
        nextIV.setImageDrawable(nextIcon);

        nextIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prepareToHide();

                final FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                final PreviewMediaFragment previewMediaFragment = PreviewMediaFragment.newInstance(mVideoMediaMetadata,
                        mVideoTrimmer.getLeftPointerPosition(),
                        mVideoTrimmer.getRightPointerPosition(),
                        mCenterCrop);

                fragmentManager.beginTransaction()
                        .add(R.id.main_layout, previewMediaFragment)
                        .addToBackStack(null)
                        .commit();
            }
        });

    }

    /**
     * Covers the player with a snapshot of the current frame and a spinner while seeking, so
     * intermediate frames are not seen.
     */
    private void showCover() {
        mCoverView.setImageBitmap(mVideoPlayerView.getBitmap());
        mCoverView.setVisibility(View.VISIBLE);
        mSpinKitView.setVisibility(View.VISIBLE);
        mPlayVideoImageView.setVisibility(View.INVISIBLE);
    }

    private void hideCover() {
        mCoverView.setVisibility(View.INVISIBLE);
        mSpinKitView.setVisibility(View.INVISIBLE);
        mPlayVideoImageView.setVisibility(View.VISIBLE);
    }

    /**
     * Keeps the player running until it reaches the target, then pauses. If a seek lands more than
     * 100 ms past the target, it re-seeks 1 s, then 2 s, … earlier, clamped at 0. For example, a
     * target of 5000 landing at 5300 re-seeks to 4000. Landing at 4700 then waits 300 ms before
     * pausing.
     */
    private void seekTo(final int milliseconds) {
        if (mVisible) {
            showCover(); // Takes a bitmap from the current frame

            // A one-element array gives the anonymous listener a counter it can change across
            // retries.
            final int[] seekCount = {1};

            // A paused player must be started, because the delayed pause relies on playback
            // advancing to the target.
            if (mVideoPlayerView.getCurrentState() == MediaPlayerWrapper.State.PAUSED)
                mVideoPlayerView.start();

            mVideoPlayerView.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(MediaPlayer mp) {
                    if (mVisible) {
                        int currentPosition = mp.getCurrentPosition();
                        Log.d(TAG, "onSeekComplete, current position: " + currentPosition);
                        Log.d(TAG, "onSeekComplete, milliseconds: " + milliseconds);

                        if (!mReproduce)
                            if (currentPosition > milliseconds + 100) { // Landed past the target: step back one more second each retry
                                int newPosition = (milliseconds - seekCount[0] * 1000 >= 0) ? milliseconds - seekCount[0] * 1000 : 0;
                                Log.d(TAG, "onSeekComplete, reseeking to: " + newPosition);
                                mVideoPlayerView.seekTo(newPosition);
                                seekCount[0]++;
                            } else {
                                // The wait is the distance still to play. It is 0 when the seek
                                // landed at or up to 100 ms past the target.
                                int delayMillis = (milliseconds - currentPosition > 0) ? milliseconds - currentPosition : 0;
                                Log.d(TAG, "onSeekComplete, wait to pause: " + delayMillis);

                                mSeekHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Pauses only if the player is still started, then stops
                                        // the trimmer and removes the cover.
                                        if (mVideoPlayerView.getCurrentState() == MediaPlayerWrapper.State.STARTED)
                                            mVideoPlayerView.pause();

                                        mVideoTrimmer.stop();

                                        hideCover();

                                        Log.d(TAG, "onSeekComplete, stopping player");
                                    }
                                }, delayMillis);
                            }
                    }
                }
            });

            // This seek starts the completion chain, and the video is muted while scrubbing.
            mVideoPlayerView.seekTo(milliseconds);
            mVideoPlayerView.muteVideo();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Clearing mVisible makes any seek still in flight ignore its completion.
        mVisible = false;

        mSingleVideoPlayerManager.stopAnyPlayback();

        // Drops polling and any queued pause, so neither touches the player while the fragment is
        // paused.
        mProgressCheckerHandler.removeCallbacksAndMessages(null);
        mSeekHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Runs the same cleanup as onPause before the preview is added on top of this fragment.
     */
    private void prepareToHide() {
        mVisible = false;

        mSeekHandler.removeCallbacksAndMessages(null);
        mProgressCheckerHandler.removeCallbacksAndMessages(null);

        mSingleVideoPlayerManager.stopAnyPlayback();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mSeekHandler.removeCallbacksAndMessages(null);
        mSingleVideoPlayerManager.stopAnyPlayback();
    }
}
