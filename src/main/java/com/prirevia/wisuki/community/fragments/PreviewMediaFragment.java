/*
 * Previews a post before it is shared: either an image gallery, a single camera photo decoded off
 * the main thread, or a video clip played between a start and end time in milliseconds, with a
 * horizontal list of session activities below it. One of the two static factories picks the mode
 * before the view exists. onCreateView sizes the image preview to the screen width, while the
 * video preview is set up in onResumeFromBackStack. The toolbar's next button builds a
 * ShareSessionFragment from a snapshot bitmap: an image post replaces this fragment with fade and
 * shared-element transitions, and a video post is added on top after prepareToHide has stopped
 * playback and pending callbacks. mVisible gates the seek logic so that nothing seeks or shows the
 * cover while this fragment is hidden.
 */
package com.prirevia.wisuki.community.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.transition.Fade;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindColor;
import butterknife.BindDrawable;
import butterknife.BindString;
import butterknife.BindView;
import butterknife.ButterKnife;

import com.prirevia.wisuki.R;
import com.prirevia.wisuki.community.adapters.SessionActivityAdapter;
import com.prirevia.wisuki.community.models.MediaMetadata;
import com.prirevia.wisuki.community.models.SessionActivity;
import com.prirevia.wisuki.community.ui.PostFeedGallery;
import com.prirevia.wisuki.community.ui.PreviewPostGallery;
import com.prirevia.wisuki.community.ui.PreviewPostGallery.PreviewGallery;
import com.prirevia.wisuki.community.util.DetailsTransition;
import com.prirevia.wisuki.community.util.ImageUtils;
import com.prirevia.wisuki.community.util.Utils;
import com.prirevia.wisuki.community.util.VideoPlayerManagerFactory;
import com.prirevia.wisuki.community.util.VideoUtil;
import com.prirevia.wisuki.helpers.DialogsHelper;
import com.github.ybq.android.spinkit.SpinKitView;
import com.volokh.danylo.video_player_manager.manager.SingleVideoPlayerManager;
import com.volokh.danylo.video_player_manager.ui.MediaPlayerWrapper;
import com.volokh.danylo.video_player_manager.ui.VideoPlayerView;

import java.util.ArrayList;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func0;
import rx.schedulers.Schedulers;

/**
 * Overrides the onResumeFromBackStack hook of ShareMediaFragment so the video preview is rebuilt
 * each time this fragment shows again.
 */
public class PreviewMediaFragment extends ShareMediaFragment {

    /**
     * These resource fields and the view fields below are filled only when ButterKnife.bind runs
     * in onCreateView, so they are unset before then.
     */
    @BindColor(R.color.primary_color) int primaryColor;
    @BindDrawable(R.drawable.ic_arrow_back_white_24dp) Drawable mArrowBack;
    @BindString(R.string.Activities) String activities;
    @BindView(R.id.pictureIV) PreviewPostGallery mPreviewPostGallery;
    @BindView(R.id.cameraSDV) ImageView mCameraSimpleDraweeView;
    @BindView(R.id.activitiesRV) RecyclerView mActivitiesRecyclerView;
    @BindView(R.id.videoPreviewVPV) VideoPlayerView mPreviewVideoPlayerView;
    @BindView(R.id.previewRL) RelativeLayout mPreviewRelativeLayout;
    @BindView(R.id.spinKit) SpinKitView mSpinKitView;
    @BindView(R.id.coverView) ImageView mCoverView;
    @BindView(R.id.playIV) ImageView mPlayVideoImageView;

    private final static String TAG = "PreviewMediaFragment";

    private PreviewGallery mPreviewGallery;
    private ArrayList<SessionActivity> mActivities;
    /**
     * Read in onDestroyView: while false, destroying the view removes the last gallery entry.
     */
    private boolean mShareFragmentLaunch; // true when launching ShareSessionFragment
    /**
     * mSeekHandler holds the delayed pause that follows a finished seek, and mProgressHandler
     * holds the delayed stop at mEnd during playback; both are cleared in prepareToHide and
     * onDestroyView.
     */
    private Handler mSeekHandler;
    private Handler mProgressHandler;
    /**
     * Set back to true in onCreateView and onResumeFromBackStack, and checked both when a seek
     * starts and in every seek-complete callback.
     */
    private boolean mVisible; // false once navigating to ShareSessionFragment with a video
    private MediaMetadata mMediaMetadata;
    /**
     * Clip bounds in milliseconds, as passed to seekTo and, multiplied by 1000, to getFrameAtTime.
     */
    private int mEnd;
    private int mStart;
    private boolean mVideoPost;
    private int mScreenWidth; // device screen width
    private Bitmap mTransitionImageBitmap; // image as the card transition
    /**
     * Compared by reference in initVideoPostPreview, so that repeated resumes on the same view
     * don't attach a second prepare listener.
     */
    private VideoPlayerView mListenedPlayerView; // player view that already has the prepare listener

    private View mRootView;

    /**
     * Image mode: when cameraPicture is true, the first gallery entry is decoded and shown as one
     * square bitmap instead of through the gallery view.
     */
    public static PreviewMediaFragment newInstance(PreviewGallery previewGallery, boolean cameraPicture) {
        PreviewMediaFragment f = new PreviewMediaFragment();
        f.setVideoPost(false);
        f.setPreviewImages(previewGallery);
        f.setCameraPicture(cameraPicture);
        return f;
    }

    private boolean mCameraPicture;
    private String mPath;
    private boolean mCenterCrop;

    private Matrix displayMatrix;

    /**
     * Video mode: the clip bounds and crop flag are only stored here and are used once the view is
     * created.
     */
    public static PreviewMediaFragment newInstance(MediaMetadata mediaMetadata, int start, int end,
                                                   boolean centerCrop) {
        PreviewMediaFragment f = new PreviewMediaFragment();
        f.setVideoPost(true);
        f.setMediaMetadata(mediaMetadata);
        f.setStart(start);
        f.setEnd(end);
        f.setCenterCrop(centerCrop);
        return f;
    }

    public boolean isCenterCrop() {
        return mCenterCrop;
    }

    public void setCenterCrop(boolean isCenterCrop) {
        mCenterCrop = isCenterCrop;
    }

    public boolean isVideoPost() {
        return mVideoPost;
    }

    public void setVideoPost(boolean videoPost) {
        mVideoPost = videoPost;
    }

    private void setPreviewImages(PreviewGallery previewGallery) {
        mPreviewGallery = previewGallery;
    }

    public MediaMetadata getMediaMetadata() {
        return mMediaMetadata;
    }

    public void setMediaMetadata(MediaMetadata metadata) {
        mMediaMetadata = metadata;
    }

    public int getEnd() {
        return mEnd;
    }

    public void setEnd(int end) {
        mEnd = end;
    }

    public int getStart() {
        return mStart;
    }

    public void setStart(int start) {
        mStart = start;
    }

    public boolean isCameraPicture() {
        return mCameraPicture;
    }

    public void setCameraPicture(boolean cameraPicture) {
        mCameraPicture = cameraPicture;
    }

    public String getPath() {
        return mPath;
    }

    public void setPath(String path) {
        mPath = path;
    }

    public void setDisplayMatrix(Matrix keptMatrix) {
        displayMatrix = keptMatrix;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.verify_picture_fragment, container, false);

        mVisible = true;

        ButterKnife.bind(this, mRootView);

        // The screen width in pixels becomes the side of the square preview, so a 1080-pixel-wide
        // screen gives a 1080 by 1080 area.
        WindowManager wm = getActivity().getWindowManager();
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        mScreenWidth = size.x;

        mSeekHandler = new Handler();
        mProgressHandler = new Handler();
        // Only the image preview is built at creation; the video preview waits for
        // onResumeFromBackStack.
        if (!mVideoPost) {
            initImagePostPreview();
        }

        // Loaded once and kept across view recreation, so the adapter and the share fragment
        // receive the same list instance.
        if (mActivities == null) {
            mActivities = SessionActivity.getAllActivities(getActivity());
        }
        // Reset on each creation, so leaving this view by any route other than the next button
        // removes the last gallery entry in onDestroyView.
        mShareFragmentLaunch = false;

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(),
                LinearLayoutManager.HORIZONTAL, false);
        mActivitiesRecyclerView.setLayoutManager(layoutManager);
        SessionActivityAdapter activityStringsAdapter = new SessionActivityAdapter(getContext(), mActivities);
        mActivitiesRecyclerView.setAdapter(activityStringsAdapter);

        configureToolbar();

        // Posted so the drawing cache is read after the gallery has been laid out.
        mPreviewPostGallery.post(new Runnable() {
            @Override
            public void run() {
                mPreviewPostGallery.setDrawingCacheEnabled(true);
                mTransitionImageBitmap = mPreviewPostGallery.getDrawingCache();
            }
        });

        // Passes the clip bounds and crop mode to VideoUtil as soon as the view exists.
        if (isVideoPost()) {
            VideoUtil.getInstance(getContext()).trimVideo(mMediaMetadata, mStart, mEnd, mCenterCrop);
        }

        return mRootView;
    }

    /**
     * Seeks to milliseconds and leaves the player paused there behind a cover image. A seek can
     * land past the target, so the listener backs off on each overshoot of more than 100 ms. With
     * a target of 2500 and a landing at 3000, it reseeks to 1500, then 500, then 0. Once the
     * position is within range, it lets playback run for the remaining milliseconds minus the
     * position (0 if negative) before pausing and hiding the cover.
     */
    private void seekTo(final int milliseconds) {
        if (mVisible) {
            showCover();
            // A one-element array lets the anonymous listener increment the count; it is new for
            // each seekTo call, so a fresh seek restarts the back-off at one second.
            final int[] secondsToBackward = {1};
            // Playback must be running so the player can advance from an early landing point to
            // the target during the delayed pause.
            if (mPreviewVideoPlayerView.getCurrentState() == MediaPlayerWrapper.State.PAUSED) {
                mPreviewVideoPlayerView.start();
            }
            mPreviewVideoPlayerView.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(MediaPlayer mp) {
                    if (mVisible) {
                        final int currentPosition = mp.getCurrentPosition();
                        Log.d(TAG, "onSeekComplete, current position: " + currentPosition);
                        Log.d(TAG, "onSeekComplete, milliseconds: " + milliseconds);
                        // 100 ms tolerance: anything less than this past the target is accepted.
                        if (currentPosition > milliseconds + 100) {
                            int offset = 1000;
                            if (milliseconds - secondsToBackward[0] * offset >= 0) {
                                offset = milliseconds - secondsToBackward[0] * offset;
                            } else {
                                offset = 0;
                            }
                            Log.d(TAG, "onSeekComplete, reseeking to: " + offset);
                            mPreviewVideoPlayerView.seekTo(offset);
                            secondsToBackward[0]++;
                        } else {
                            int waitToPause = milliseconds - currentPosition;
                            Log.d(TAG, "onSeekComplete, wait to pause: " + waitToPause);
                            mSeekHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // The state check avoids pausing a player that has already
                                    // stopped or completed.
                                    if (mPreviewVideoPlayerView.getCurrentState() == MediaPlayerWrapper.State.STARTED) {
                                        mPreviewVideoPlayerView.pause();
                                    }
                                    hideCover();
                                    Log.d(TAG, "onSeekComplete, stopping player");
                                }
                            }, waitToPause > 0 ? waitToPause : 0);
                        }
                    }
                }
            });

            // The listener is set before the seek starts, so its first completion is handled.
            mPreviewVideoPlayerView.seekTo(milliseconds);
            mPreviewVideoPlayerView.muteVideo();
        }
    }

    @Override
    public void onResumeFromBackStack() {
        super.onResumeFromBackStack();
        mVisible = true;
        if (mVideoPost) {
            initVideoPostPreview();
        }
    }

    private void showCover() {
        // The cover shows the player's current frame, so the seeking underneath stays hidden
        // behind it and the spinner.
        mCoverView.setImageBitmap(mPreviewVideoPlayerView.getBitmap());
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
     * Fits the player inside a square with sides equal to the screen width. On a 1080-pixel
     * screen, ratio 1.6 gives full width and height 675, and ratio 0.5 gives full height and width
     * 540. In center-crop mode both views keep their layout size. The cover view gets the same
     * size so it lines up with the video.
     */
    private void initVideoPostPreview() {
        mPreviewRelativeLayout.getLayoutParams().height = mScreenWidth;
        if (!isCenterCrop()) {
            ViewGroup.LayoutParams layoutParams = mPreviewVideoPlayerView.getLayoutParams();
            ViewGroup.LayoutParams coverParams = mCoverView.getLayoutParams();
            // Set view size
            if (mMediaMetadata.getAspectRatio() > 1) {
                layoutParams.height = (int) (mScreenWidth/mMediaMetadata.getAspectRatio());
                coverParams.height = (int) (mScreenWidth/mMediaMetadata.getAspectRatio());
            } else {
                layoutParams.width = (int) (mScreenWidth*mMediaMetadata.getAspectRatio());
                coverParams.width = (int) (mScreenWidth*mMediaMetadata.getAspectRatio());
            }
            mPreviewVideoPlayerView.requestLayout();
            mCoverView.requestLayout();
        }
        mPreviewPostGallery.setVisibility(View.GONE);
        mPreviewRelativeLayout.requestLayout();

        SingleVideoPlayerManager videoPlayerManager = VideoPlayerManagerFactory.getSingleVideoPlayerManager(true);
        // Loads the clip's file path into the preview view; the prepared callback added below then
        // parks the player at mStart.
        videoPlayerManager.playNewVideo(mMediaMetadata, mPreviewVideoPlayerView, mMediaMetadata.getPath());

        // Tap toggles playback. In STARTED it pauses and cancels the pending stop. In PAUSED or
        // STOPPED it resumes only before mEnd and schedules a stop after mEnd minus the progress.
        // For example, mEnd 8000 and progress 5000 stops after 3000 ms, pauses unless playback
        // completed, and seeks back to mStart, so each play covers the clip once. Other states are
        // ignored.
        mPreviewVideoPlayerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (mPreviewVideoPlayerView.getCurrentState()) {
                    case STARTED:
                        mPlayVideoImageView.setVisibility(View.VISIBLE);
                        mPreviewVideoPlayerView.pause();
                        mProgressHandler.removeCallbacksAndMessages(null);
                        break;
                    case PAUSED:
                    case STOPPED:
                        if (mPreviewVideoPlayerView.getProgress() < mEnd) {
                            mPlayVideoImageView.setVisibility(View.INVISIBLE);
                            mPreviewVideoPlayerView.start();
                            int timeToStop = mEnd - mPreviewVideoPlayerView.getProgress();
                            mProgressHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mPlayVideoImageView.setVisibility(View.VISIBLE);
                                    if (mPreviewVideoPlayerView.getCurrentState() != MediaPlayerWrapper.State.PLAYBACK_COMPLETED) {
                                        mPreviewVideoPlayerView.pause();
                                    }
                                    seekTo(mStart);
                                }
                            }, timeToStop);
                        }
                        break;
                }
            }
        });
        // The click listener above is replaced on each call, but media-player listeners
        // accumulate, so one is added per view instance only.
        if (mListenedPlayerView == mPreviewVideoPlayerView) {
            return;
        }
        mListenedPlayerView = mPreviewVideoPlayerView;
        mPreviewVideoPlayerView.addMediaPlayerListener(new MediaPlayerWrapper.MainThreadMediaPlayerListener() {
            @Override
            public void onVideoPreparedMainThread() {
                // Every prepare parks the player at the clip start, paused behind the cover until
                // the seek settles.
                seekTo(mStart);
            }

            @Override
            public void onVideoCompletionMainThread() {
                Log.d(TAG, "onVideoCompletionMainThread() called");
            }

            @Override
            public void onErrorMainThread(int what, int extra) {
                Log.d(TAG, "onErrorMainThread() called with: what = [" + what + "], extra = [" + extra + "]");
            }

            @Override
            public void onBufferingUpdateMainThread(int percent) {
                Log.d(TAG, "onBufferingUpdateMainThread() called with: percent = [" + percent + "]");
            }

            @Override
            public void onVideoStoppedMainThread() {
                Log.d(TAG, "onVideoStoppedMainThread() called");
            }

            @Override
            public void onVideoSizeChangedMainThread(int width, int height) {
            }
        });
    }

    /**
     * The gallery branch sizes the container by layout type: TWO_SQUARE takes half the screen
     * width in height (540 on a 1080 screen), and any other type is a full square. The camera
     * branch shows the first entry as a square bitmap brought above the gallery.
     */
    private void initImagePostPreview() {
        mPreviewVideoPlayerView.setVisibility(View.GONE);
        if (!mCameraPicture) { //TODO: set image directly without a disk read
            mCameraSimpleDraweeView.setVisibility(View.GONE);
            mPreviewPostGallery.setVisibility(View.VISIBLE);
            final ViewGroup.LayoutParams layoutParams = mPreviewRelativeLayout.getLayoutParams();
            if (mPreviewGallery.getGalleryType() == PostFeedGallery.GalleryType.TWO_SQUARE) {
                layoutParams.height = mScreenWidth/2; // Two square images
            } else {
                layoutParams.height = mScreenWidth; // Square image
            }
            mPreviewRelativeLayout.requestLayout();
            initialize();
            mPreviewPostGallery.requestLayout();
            mPreviewPostGallery.setWidth(mScreenWidth);
        } else {
            mCameraSimpleDraweeView.setVisibility(View.VISIBLE);
            // get(0) requires the gallery to hold at least one entry in camera mode.
            final String originalImagePath = mPreviewGallery.get(0).originalImagePath;
            mPreviewPostGallery.setVisibility(View.GONE);
            ViewGroup.LayoutParams layoutParams = mCameraSimpleDraweeView.getLayoutParams();
            layoutParams.height = mScreenWidth;
            layoutParams.width = mScreenWidth;
            mCameraSimpleDraweeView.requestLayout();
            mCameraSimpleDraweeView.bringToFront();
            // defer delays the loadBitmap call until subscription, so the decode runs on the io
            // scheduler rather than on the calling thread while the chain is built.
            Observable.defer(new Func0<Observable<Bitmap>>() {
                        @Override
                        public Observable<Bitmap> call() {
                            return Observable.just(loadBitmap(originalImagePath));
                        }
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<Bitmap>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                        }

                        @Override
                        public void onNext(Bitmap bitmap) {
                            // Delivered on the main thread by observeOn, where the view can be
                            // touched.
                            mCameraSimpleDraweeView.setImageBitmap(bitmap);
                            Utils.fadeInView(mCameraSimpleDraweeView);
                        }
                    });
        }
    }

    /**
     * Decodes the file at full resolution with no sampling, then returns whatever
     * ImageUtils.rotateBitmap gives for that path and bitmap. decodeFile returns null for a file
     * it can't decode, and that null is passed on.
     */
    public Bitmap loadBitmap(String path) {
        Bitmap targetBitmap = BitmapFactory.decodeFile(path);
        targetBitmap = ImageUtils.rotateBitmap(path, targetBitmap);
        return targetBitmap;
    }

    /**
     * An invalid gallery is never handed to the view; an error dialog is shown instead.
     */
    private void initialize() {
        if (mPreviewGallery.isValid()) {
            mPreviewPostGallery.setWidth(mScreenWidth);
            mPreviewPostGallery.setPreviewGallery(mPreviewGallery);
        } else {
            DialogsHelper.showExceptionDialog(getContext(),
                    new Exception(getContext().getString(R.string.Error_loading_media)));
        }
    }

    private void configureToolbar() {
        RelativeLayout view = mRootView.findViewById(R.id.toolbar);
        ImageView closeView = view.findViewById(R.id.closeIV);
        closeView.setImageDrawable(mArrowBack);
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back pops this fragment off the stack, so for an image post onDestroyView runs
                // with mShareFragmentLaunch still false.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        TextView titleView = view.findViewById(R.id.titleTV);
        titleView.setText(activities);
        ImageView nextView = view.findViewById(R.id.nextIV);
        Drawable drawable = DrawableCompat.wrap(nextView.getDrawable());
        DrawableCompat.setTint(drawable, primaryColor);
        nextView.setImageDrawable(drawable);
        nextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set first, so that the view destruction caused by the replace below keeps the
                // gallery's last entry.
                mShareFragmentLaunch = true;
                mPreviewPostGallery.invalidate();
                Bitmap bitmap;
                // Snapshots whichever view is showing and gives the other one the transition name
                // "none", so only the visible view takes part in the shared-element transition.
                if (mCameraPicture) {
                    mCameraSimpleDraweeView.setDrawingCacheEnabled(true);
                    bitmap = mCameraSimpleDraweeView.getDrawingCache();
                    mPreviewPostGallery.setTransitionName("none");
                } else {
                    mPreviewPostGallery.setDrawingCacheEnabled(true);
                    bitmap = mPreviewPostGallery.getDrawingCache();
                    mCameraSimpleDraweeView.setTransitionName("none");
                }
                ShareSessionFragment shareSessionFragment;
                //TODO: create bitmaps for transition
                if (!mVideoPost) {
                    // The snapshot is copied because the drawing cache belongs to the view and is
                    // rebuilt or freed with it.
                    shareSessionFragment = ShareSessionFragment
                            .newInstance(mActivities, mPreviewGallery, Bitmap.createBitmap(bitmap));
                } else {
                    // A video post uses the frame at mStart, converted to microseconds (2500 ms
                    // becomes 2,500,000). release runs even if setDataSource throws, and a failed
                    // release is only logged, so it can't replace the frame result.
                    MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                    Bitmap bitmap1;
                    try {
                        mediaMetadataRetriever.setDataSource(mMediaMetadata.getPath());
                        // getFrameAtTime expects microseconds
                        bitmap1 = mediaMetadataRetriever.getFrameAtTime(mStart * 1000L);
                    } finally {
                        try {
                            mediaMetadataRetriever.release();
                        } catch (Exception e) {
                            Log.d(TAG, "MediaMetadataRetriever release failed", e);
                        }
                    }

                    VideoPlayerManagerFactory.getSingleVideoPlayerManager().stopAnyPlayback(); // Stop video playback
                    shareSessionFragment = ShareSessionFragment
                            .newInstance(mActivities, mMediaMetadata, bitmap1, mCenterCrop);
                }

                // Image posts replace this fragment with fade and shared-element transitions.
                // Video posts add the share fragment on top, so this view survives. That is why
                // prepareToHide must stop playback and pending callbacks, and why
                // onResumeFromBackStack rebuilds the player on return.
                if (!mVideoPost) {
                    DetailsTransition enterTransition = new DetailsTransition();
                    shareSessionFragment.setSharedElementEnterTransition(enterTransition);
                    shareSessionFragment.setEnterTransition(new Fade());
                    setExitTransition(new Fade());
                    setSharedElementReturnTransition(new DetailsTransition());

                    getActivity().getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.main_layout, shareSessionFragment)
                            .addToBackStack(null)
                            .commit();
                } else {
                    prepareToHide();
                    getActivity().getSupportFragmentManager()
                            .beginTransaction()
                            .add(R.id.main_layout, shareSessionFragment)
                            .addToBackStack(null)
                            .commit();
                }
            }
        });
    }

    /**
     * Clearing mVisible first makes any seek-complete callback still in flight do nothing.
     * Removing the handler callbacks drops pending pause, stop and reseek work.
     */
    private void prepareToHide() {
        mVisible = false;
        mSeekHandler.removeCallbacksAndMessages(null);
        mProgressHandler.removeCallbacksAndMessages(null);
        VideoPlayerManagerFactory.getSingleVideoPlayerManager().stopAnyPlayback(); // Stop video playback
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * While the next button hasn't been pressed, the last entry of the shared gallery is removed,
     * which needs a non-empty gallery; video posts have no gallery and skip this. Both handlers
     * are then cleared, so no delayed pause or seek runs after the view is gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (!mShareFragmentLaunch) {
            if (mPreviewGallery != null) {
                mPreviewGallery.remove(mPreviewGallery.size()-1);
            }
        }
        mSeekHandler.removeCallbacksAndMessages(null);
        mProgressHandler.removeCallbacksAndMessages(null);
    }

}
