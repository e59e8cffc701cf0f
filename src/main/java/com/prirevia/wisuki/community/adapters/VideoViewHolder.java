/*
 * Drives one feed row that shows a post's video. setPost sizes the row from the video's aspect
 * ratio and shows the muted cover photo; on Wi-Fi a video icon fades in, otherwise a play button
 * appears. activateVideo starts playback at once on Wi-Fi or waits for a tap on the row, and
 * stopVideo pauses playback and brings the cover back. These steps share the post's active flag,
 * mMuteOn and the delayed callbacks on viewsHandler, and each start plays muted.
 */
package com.prirevia.wisuki.community.adapters;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.prirevia.wisuki.R;
import com.prirevia.wisuki.community.models.PhotoMedia;
import com.prirevia.wisuki.community.models.Post;
import com.prirevia.wisuki.community.util.Utils;
import com.prirevia.wisuki.util.NetworkManager;
import com.prirevia.wisuki.views.ViewUtils;
import com.devbrackets.android.exomedia.ui.widget.VideoView;
import com.facebook.drawee.view.SimpleDraweeView;

public class VideoViewHolder extends RecyclerView.ViewHolder {

    @BindView(R.id.video_view)
    public VideoView mPlayer;
    @BindView(R.id.cover)
    public SimpleDraweeView mCover;
    @BindView(R.id.switchMuteIV)
    public ImageView mSwitchMute;
    @BindView(R.id.playVideoIV)
    public ImageView mPlayVideo;
    @BindView(R.id.videoIcon)
    public TextView mVideoIcon;

    public Post post;
    public float aspectRatio;
    /**
     * True while the volume is 0; the row's tap listener toggles it together with the icon and the
     * player volume.
     */
    public boolean mMuteOn;
    /**
     * Row width in pixels, from which init derives the row height.
     */
    private int width;
    /**
     * Runs the delayed hide of the mute icon; each removeCallbacksAndMessages(null) here cancels
     * every callback it still has pending.
     */
    public Handler viewsHandler;
    private AnimatorSet mIconPulse;

    public VideoViewHolder(View view, int width) {
        super(view);
        ButterKnife.bind(this, view);
        mVideoIcon.setTypeface(Utils.getFontello(view.getContext()));
        aspectRatio = 1.0f;
        this.width = width;
        viewsHandler = new Handler();
        mMuteOn = true;
        // Keeps the player from being released when the row is detached from its window.
        mPlayer.setReleaseOnDetachFromWindow(false);
    }

    /**
     * Must be called before activateVideo or stopVideo, which both read post.
     */
    public void setPost(Post post) {
        this.post = post;
        init();
    }

    private void init() {
        // Only video posts change the views; other posts leave the row as it was last bound.
        if (post.isVideo()) {
            //We initialize it as not active
            post.setActive(false);

            Post.PostMedia postMedia = post.getPostMedia();

            // Example: width 1080 and aspect ratio 1.5 give height 720; the cast drops any
            // fraction.
            itemView.getLayoutParams().height =
                    (int) (width / postMedia.getVideo().getAspectRatio());
            itemView.requestLayout();
            mCover.setVisibility(View.VISIBLE);
            // Expects the media to have at least one photo, with a PhotoMedia first.
            mCover.setImageURI(((PhotoMedia) postMedia.getPhotos().get(0)).getHighResolutionUri());
            mMuteOn = true;
            mSwitchMute.setImageResource(R.drawable.ic_mute);
            //We clear current animations if any to get rid of invisibles
            mCover.clearAnimation();
            mSwitchMute.clearAnimation();

            if (!NetworkManager.getInstance(itemView.getContext()).isOnWifi()) {
                mPlayVideo.setVisibility(View.VISIBLE);
                //We make it invisible but keeping the space
                mVideoIcon.setVisibility(View.INVISIBLE);
            } else {
                mPlayVideo.setVisibility(View.GONE);
                ViewUtils.fadeInView(mVideoIcon, 350);
            }

        }
    }

    /**
     * Off Wi-Fi, the first tap hides the play button and starts playback; startVideo then replaces
     * that listener with the mute toggle.
     */
    private void maybeStartVideo() {
        if (!NetworkManager.getInstance(itemView.getContext()).isOnWifi()) {
            itemView.setOnClickListener(view -> {
                //User already clicked the play button
                mPlayVideo.setVisibility(View.GONE);
                startVideo();
            });
        } else {
            itemView.setOnClickListener(null);
            startVideo();
        }
    }

    private void startVideo() {
        try {
            // A player that is already playing is left alone, so repeated activateVideo calls
            // neither restart it nor stack listeners.
            if (!mPlayer.isPlaying()) {
                animateCameraIcon();
                post.setActive(true);
                mPlayer.setMedia(post.getVideoUri());
                mPlayer.start();
                mPlayer.setRepeatMode(1);
                // Starts silent to match mMuteOn, which init and stopVideo set to true.
                mPlayer.setVolume(0);
                mPlayer.setOnPreparedListener(() -> {
                    //As soon as the video is playing we hide the cover
                    ViewUtils.fadeInView(mSwitchMute, 350);
                    ViewUtils.fadeOutViewVisibilityGone(mCover, 350);
                    ViewUtils.fadeOutViewVisibilityInvisible(mVideoIcon, 350);
                    // The mute icon stays visible for 4.5 s after preparation, then fades out.
                    viewsHandler.postDelayed(() -> ViewUtils.fadeOutViewVisibilityInvisible(mSwitchMute, 350), 4500);
                });

                itemView.setOnClickListener(view -> {
                    if (mMuteOn) {
                        mSwitchMute.setImageResource(R.drawable.ic_speaking);
                        mMuteOn = false;
                        mPlayer.setVolume(1);
                    } else {
                        mSwitchMute.setImageResource(R.drawable.ic_mute);
                        mMuteOn = true;
                        mPlayer.setVolume(0);
                    }
                    ViewUtils.fadeInView(mSwitchMute, 350);
                    // Dropping pending callbacks first makes the 4.5 s timer restart from the
                    // latest tap instead of an earlier one.
                    viewsHandler.removeCallbacksAndMessages(null);
                    viewsHandler.postDelayed(() -> ViewUtils.fadeOutViewVisibilityInvisible(mSwitchMute, 350), 4500);
                });
            }
        } catch (Exception e) {
            // Failures while starting are logged under the tag VideoPost and not rethrown.
            Log.e("VideoPost", "onVideoPreparedMainThread: ", e);
        }
    }

    public void activateVideo() {
        maybeStartVideo();
    }

    public void stopVideo() {
        // Does nothing unless startVideo marked the post active, so stopping a row that never
        // started leaves its views alone.
        if (post.isVideo() && post.isActive()) {
            mPlayer.pause();
            post.setActive(false);
            ViewUtils.fadeInView(mCover, 350);
            // Restores the idle indicator that init chose for the current network.
            if (NetworkManager.getInstance(itemView.getContext()).isOnWifi()) {
                mVideoIcon.setVisibility(View.VISIBLE);
            } else {
                mPlayVideo.setVisibility(View.VISIBLE);
            }
            // Cancels any pending mute-icon hide; the player's volume is left as it is, and the
            // next startVideo sets it to 0.
            viewsHandler.removeCallbacksAndMessages(null);
            mMuteOn = true;
            mSwitchMute.setImageResource(R.drawable.ic_mute);
        }
    }

    /**
     * The icon pulses between scale 1 and 1.25, 400 ms each way, with no end. A previous pulse is
     * cancelled before a new one starts.
     */
    private void animateCameraIcon() {
        ViewUtils.fadeInView(mVideoIcon, 350);
        ObjectAnimator scaleDownX = ObjectAnimator.ofFloat(mVideoIcon, "scaleX", 1f, 1.25f);
        ObjectAnimator scaleDownY = ObjectAnimator.ofFloat(mVideoIcon, "scaleY", 1f, 1.25f);
        scaleDownX.setRepeatMode(ValueAnimator.REVERSE);
        scaleDownY.setRepeatMode(ValueAnimator.REVERSE);
        scaleDownX.setRepeatCount(ValueAnimator.INFINITE);
        scaleDownY.setRepeatCount(ValueAnimator.INFINITE);
        scaleDownX.setDuration(400);
        scaleDownY.setDuration(400);

        if (mIconPulse != null) {
            mIconPulse.cancel();
        }
        AnimatorSet scaleDown = new AnimatorSet();
        scaleDown.play(scaleDownX).with(scaleDownY);
        mIconPulse = scaleDown;
        scaleDown.start();
    }
}
