/*
 * Shows a square preview of one picked image or video above a four-column grid of the device's
 * media, and gathers up to MAX_PICTURES images for a post. onCreateView binds the views, wires the
 * toolbar next button, the video size listener and a touch listener that drags the grid up over
 * the preview (collapse) or back down (expand), then loads media once permissions are held.
 * Picking media goes through loadMedia(MediaMetadata). Images are decoded on an RxJava io thread
 * and shown through a PhotoView attacher, and the image shown before is snapshotted into
 * mPreviewGallery. Videos play through a SingleVideoPlayerManager. CameraReceiver keeps a static
 * list of new picture ids, which onResume and setUserVisibleHint empty before they reload the
 * grid.
 */
package com.prirevia.wisuki.community.fragments;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindColor;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.prirevia.wisuki.R;
import com.prirevia.wisuki.community.activities.GalleryActivity;
import com.prirevia.wisuki.community.activities.PermissionsActivity;
import com.prirevia.wisuki.community.adapters.MediaAdapter;
import com.prirevia.wisuki.community.models.MediaMetadata;
import com.prirevia.wisuki.community.ui.PreviewPostGallery;
import com.prirevia.wisuki.community.util.ImageUtils;
import com.prirevia.wisuki.community.util.PermissionsChecker;
import com.prirevia.wisuki.community.util.VideoPlayerManagerFactory;
import com.prirevia.wisuki.community.util.VideoUtil;
import com.prirevia.wisuki.views.ViewUtils;
import com.github.chrisbanes.photoview.OnPhotoTapListener;
import com.github.chrisbanes.photoview.PhotoViewAttacher;
import com.volokh.danylo.video_player_manager.manager.SingleVideoPlayerManager;
import com.volokh.danylo.video_player_manager.ui.MediaPlayerWrapper;
import com.volokh.danylo.video_player_manager.ui.VideoPlayerView;

import java.util.ArrayList;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class GalleryFragment extends ShareMediaFragment {

    /**
     * onActivityResult matches this code; a PERMISSIONS_GRANTED result under it triggers
     * loadMedia.
     */
    private static final int REQUEST_CODE = 0;
    /**
     * loadImage accepts a new image while mPreviewGallery holds 0 to 6 entries; storing the
     * previous image can raise that to 7, and the counter then reads 8/8 because the shown image
     * counts as the extra one.
     */
    public static final int MAX_PICTURES = 8;
    /**
     * Both permissions are checked together, here and in CameraReceiver; lacking either one blocks
     * loading.
     */
    private static final String[] GALLERY_PERMISSIONS = {
            Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO};
    private static String TAG = "GalleryFragment";
    /**
     * Density rounded to an int, used to scale the 750 px/s fling threshold in the drag handler;
     * at density 3 the threshold is 2250.
     */
    private int density;
    @BindView(R.id.galleryRV)
    RecyclerView mGalleryRecyclerView;
    @BindView(R.id.pictureIV)
    ImageView mPicImageView;
    /**
     * True once a collapse animation has ended with the grid covering the preview; expand's end
     * listener and the direct expand paths reset it.
     */
    private boolean mCollapsed;
    /**
     * Display width in pixels; it is the preview's height and the distance the grid, preview and
     * toolbar travel when collapsed.
     */
    private int mScreenWidth;
    private LinearLayout mRootView;
    private PermissionsChecker checker;
    /**
     * Container aspect ratios cached by getMinScale on its first non-null bitmap and not
     * recomputed afterwards.
     */
    private Float mImageViewScaleHeight;
    private Float mImageViewScaleWidth;
    @BindView(R.id.pictureRL)
    RelativeLayout mPicRelativeLayout;
    @BindView(R.id.videoRL)
    RelativeLayout mVideoRelativeLayout;
    @BindView(R.id.scaleTypeIV)
    ImageView mScaleTypeImageView;
    @BindView(R.id.videoPlayer)
    VideoPlayerView mVideoPlayerView;
    private SingleVideoPlayerManager mSingleVideoPlayerManager;
    private RelativeLayout mToolbar;
    private PhotoViewAttacher mAttacher;
    /**
     * Running image decode; it is unsubscribed before a new decode starts so that a superseded
     * result is not delivered to the image view.
     */
    private Subscription mCurrentTask;
    /**
     * onResume reloads when this is false; onCreateView and loadMedia both set it true.
     */
    private boolean mImagesLoaded;
    /**
     * Whether the video is shown square-cropped; changeVideoScaleType flips it and the next button
     * hands it to EditVideoFragment.
     */
    private boolean mCenterCrop = true;


    /**
     * Media now shown in the preview; null until the first loadMedia, so the next button checks
     * it, but the video size listener and onResumeFromBackStack read it without a check.
     */
    private MediaMetadata mCurrentMedia;

    @BindView(R.id.pictureCountTV)
    TextView mPictureCountTextView;

    @BindColor(R.color.primary_color)
    int primaryColor;

    private enum VideoMode {
        CENTER_CROP, FIT_VENTER;
    }

    private VideoMode mCurrentVideoMode = VideoMode.CENTER_CROP;

    /**
     * Images already confirmed for the post, each with a bitmap snapshot and the attacher; the
     * shown image joins it only when another image is picked or next is pressed.
     */
    private PreviewPostGallery.PreviewGallery mPreviewGallery;

    public GalleryFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = (LinearLayout) inflater.inflate(R.layout.fragment_gallery, null, false);
        // A fresh gallery for each created view, so picks from an earlier view are not carried
        // over.
        mPreviewGallery = new PreviewPostGallery.PreviewGallery();
        ButterKnife.bind(this, mRootView);
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        density = Math.round(getResources().getDisplayMetrics().density);
        mScreenWidth = size.x;
        int screenHeight = size.y;
        // Makes the preview as tall as the screen is wide, the same distance collapse moves the
        // views by.
        mPicRelativeLayout.getLayoutParams().height = mScreenWidth;
        // Make the grid fill the space below the toolbar
        mRootView.post(new Runnable() {
            @Override
            public void run() {
                int toolbarHeight = getResources().getDimensionPixelSize(R.dimen.toolbar_height);
                // Runs after layout, when mRootView has its real height; before layout getHeight
                // would return 0 and the grid would get a negative height.
                int newRecyclerViewHeight = mRootView.getHeight() - toolbarHeight;
                mGalleryRecyclerView.getLayoutParams().height = newRecyclerViewHeight;
            }
        });

        mAttacher = new PhotoViewAttacher(mPicImageView);
        mPicImageView.setScaleType(ImageView.ScaleType.MATRIX);
        configureImageAttacher();

        checker = new PermissionsChecker(getActivity());

        // The host must be a GalleryActivity; the toolbar is the activity's own, so this fragment
        // sets its title and translates it.
        mToolbar = ((GalleryActivity) getActivity()).getToolBar();
        TextView titleTV = (TextView) mToolbar.findViewById(R.id.titleTV);
        titleTV.setText(getString(R.string.Library));
        ImageView nextBtn = (ImageView) mToolbar.findViewById(R.id.nextIV);
        // Tint next button
        Drawable drawable = nextBtn.getDrawable();
        drawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTint(drawable, primaryColor);
        nextBtn.setImageDrawable(drawable);

        // Image: snapshot the shown image into the gallery and add PreviewMediaFragment over
        // main_layout on the back stack. Mp4 video: open EditVideoFragment with the crop flag. Any
        // other video shows an error toast. With no media shown it does nothing.
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCurrentMedia != null) {
                    if (mCurrentMedia.isImage()) {
                        // Open the preview for the selected images
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        // The shown image is not in mPreviewGallery yet, so it is appended here as
                        // the last entry before the preview opens.
                        mPreviewGallery.addImage(getPreviewImage(mCurrentMedia));
                        PreviewMediaFragment nextFragment = PreviewMediaFragment.newInstance(mPreviewGallery, false);
                        fragmentManager.beginTransaction()
                                .add(R.id.main_layout, nextFragment)
                                .addToBackStack(null)
                                .commit();
                    }
                    if (mCurrentMedia.isVideo()) {
                        if (mCurrentMedia.isMp4()) {
                            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                            Fragment nextFragment = EditVideoFragment.newInstance(mCurrentMedia, mCenterCrop);
                            fragmentManager.beginTransaction()
                                    .add(R.id.main_layout, nextFragment)
                                    .addToBackStack(null)
                                    .commit();
                        } else {
                            Toast.makeText(getContext(), getString(R.string
                                    .Error_loading_media), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        });
        // Configure the video player
        mSingleVideoPlayerManager = VideoPlayerManagerFactory.getSingleVideoPlayerManager();
        // Clears whatever the manager was playing before this view's player is used.
        mSingleVideoPlayerManager.stopAnyPlayback();
        mVideoPlayerView.addMediaPlayerListener(new MediaPlayerWrapper.MainThreadMediaPlayerListener() {
            @Override
            public void onVideoSizeChangedMainThread(int width, int height) {
                // For example, 1920x1080 gives 1.78 and a portrait 1080x1920 gives 0.5625;
                // fitCenterVideo later reads this ratio from mCurrentMedia.
                float videoProportion = (float) width / (float) height;

                mCurrentMedia.setAspectRatio(videoProportion);
                mCurrentMedia.setHeight(height);
                mCurrentMedia.setWidth(width);

                // After each size change, the next info event resets the player to a screen-width
                // square, the center-crop layout that changeVideoScaleType detects; returning
                // false reports the info as not handled.
                mVideoPlayerView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                    @Override
                    public boolean onInfo(MediaPlayer mp, int what, int extra) {
                        ViewGroup.LayoutParams mVideoPlayerViewLayoutParams =
                                mVideoPlayerView.getLayoutParams();
                        mVideoPlayerViewLayoutParams.height = mScreenWidth;
                        mVideoPlayerViewLayoutParams.width = mScreenWidth;
                        mVideoPlayerView.requestLayout();
                        return false;
                    }
                });
            }

            @Override
            public void onVideoPreparedMainThread() {
                // Loops so the preview keeps playing until other media is picked or playback is
                // stopped.
                mVideoPlayerView.setLooping(true);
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
            }
        });

        // Hidden until an image is loaded; loadImage and updatePictureCounter make it visible.
        mPictureCountTextView.setVisibility(View.INVISIBLE);


        // Four columns, matching the span count passed to MediaAdapter in loadMedia.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 4);
        mGalleryRecyclerView.setLayoutManager(gridLayoutManager);
        // Two drag modes. "attached" starts when a move falls above the grid's top edge and then
        // follows the finger's raw travel. "expanding" starts when the grid is collapsed, scrolled
        // to its top and the activity reports a negative scroll; it moves the views down from
        // -mScreenWidth. Up or cancel settles whichever mode is active.
        mGalleryRecyclerView.setOnTouchListener(new View.OnTouchListener() {
            int yReference, velocity, scroll;
            // MAX_VALUE marks that no reference position has been taken yet.
            int referenceTranslation = Integer.MAX_VALUE;
            boolean attached = false, expanding = false;
            int expandingYReference = Integer.MAX_VALUE;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Velocity and scroll come from GalleryActivity on every event; their signs follow
                // its conventions.
                velocity = ((GalleryActivity) getActivity()).getVelocity();
                scroll = ((GalleryActivity) getActivity()).getScrollDistance();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Settles only a drag this listener took over; other ups pass through with
                        // false.
                        if (attached || expanding) {
                            attached = false;
                            expandingYReference = Integer.MAX_VALUE;
                            int[] location = new int[2];
                            mGalleryRecyclerView.getLocationOnScreen(location);
                            int getY = location[1];
                            if (!expanding) {
                                // Example with screen height 1920 and density 3: an attached drag
                                // collapses if velocity is below -2250 or if the grid's top is
                                // above 960 while not yet collapsed; otherwise it expands.
                                if (velocity < -750 * density || (getY < screenHeight / 2 && !mCollapsed))
                                    collapseWithVelocity(velocity);
                                else
                                    expandWithVelocity(velocity);

                            } else {

                                // An expanding drag opens if velocity exceeds 2250 (density 3) or
                                // if the grid's top is below half the screen; otherwise it falls
                                // back to collapsed.
                                if (velocity > 750 * density || getY > screenHeight / 2)
                                    expandWithVelocity(velocity);
                                else
                                    collapseWithVelocity(velocity);
                            }
                            expanding = false;
                            // Returning false lets the RecyclerView also see the up event and end
                            // its own gesture.
                            return false;
                        }
                        return false;
                    case MotionEvent.ACTION_MOVE:
                        int yValue = Math.round(event.getRawY());
                        int currentY = Math.round(event.getY());
                        // getY is relative to the grid, so a negative value means the finger has
                        // moved above the grid's top edge.
                        if (currentY < 0 || attached) {
                            if (!attached) {
                                yReference = yValue;
                                referenceTranslation = (int) mGalleryRecyclerView.getTranslationY();
                            }
                            // Example: latch at raw y 900 with translation 0, finger now at 700,
                            // gives -200, so all three views rise 200 px. The toolbar is clamped
                            // at 0 so it never slides below its resting place.
                            int newTranslation = referenceTranslation + yValue - yReference;
                            mGalleryRecyclerView.setTranslationY(newTranslation);
                            mPicRelativeLayout.setTranslationY(newTranslation);
                            if (newTranslation < 0)
                                mToolbar.setTranslationY(newTranslation);
                            else
                                mToolbar.setTranslationY(0);
                            attached = true;
                            return true;
                        }
                        int computeVerticalScrollOffset = mGalleryRecyclerView.computeVerticalScrollOffset();
                        // A scroll offset of 0 means the list is at its top, so a downward pull
                        // drags the panel instead of scrolling.
                        if ((computeVerticalScrollOffset == 0 && mCollapsed && scroll < 0) || expanding) {
                            if (expandingYReference == Integer.MAX_VALUE)
                                expandingYReference = yValue;
                            // Example: reference 500 and finger at 800 give -mScreenWidth + 300,
                            // so the views sit 300 px below their fully collapsed position.
                            int newTranslation = -mScreenWidth + yValue - expandingYReference;
                            mGalleryRecyclerView.setTranslationY(newTranslation);
                            mPicRelativeLayout.setTranslationY(newTranslation);
                            if (newTranslation < 0)
                                mToolbar.setTranslationY(newTranslation);
                            else
                                mToolbar.setTranslationY(0);
                            mPicRelativeLayout.requestLayout();
                            expanding = true;
                            // Consumed so the list does not scroll while the panel is being
                            // dragged.
                            return true;
                        }
                        return false;
                }
                return false;
            }
        });
        mImagesLoaded = true;
        if (!checker.lacksPermissions(GALLERY_PERMISSIONS)) {
            // Posted so the preview has been laid out; getMinScale reads the container's size,
            // which is 0 before layout.
            mPicRelativeLayout.post(new Runnable() {
                @Override
                public void run() {
                    loadMedia();
                }
            });
        }
        return mRootView;
    }

    /**
     * Toggles the video between a screen-width square (cropped) and its own aspect ratio (fitted).
     */
    @OnClick(R.id.scaleTypeIV)
    public void changeVideoScaleType() {
        ViewGroup.LayoutParams mVideoPlayerViewLayoutParams =
                mVideoPlayerView.getLayoutParams();
        // Equal width and height mean the square layout set by the info listener or by
        // centerCropVideo.
        boolean nativeVideo = mVideoPlayerViewLayoutParams.height == mVideoPlayerViewLayoutParams.width;
        if (nativeVideo) {
            fitCenterVideo(mVideoPlayerViewLayoutParams);
            mCenterCrop = false;
        } else {
            mCenterCrop = true;
            centerCropVideo(mVideoPlayerViewLayoutParams);
        }
    }

    /**
     * Animates both sides from their current size back to the screen width, in parallel over 300
     * ms.
     */
    private void centerCropVideo(final ViewGroup.LayoutParams mVideoPlayerViewLayoutParams) {
        final int startHeight = mVideoPlayerView.getHeight();
        animateHeightVideoChange(mVideoPlayerViewLayoutParams, startHeight, mScreenWidth);
        final int startWidth = mVideoPlayerView.getWidth();
        animateWidthVideoChange(mVideoPlayerViewLayoutParams, startWidth, mScreenWidth);


    }

    /**
     * Shrinks only the short side from the screen width. For example, on a 1080 px screen a 0.5625
     * portrait video gets width 607, and a 1.78 landscape one gets height 606.
     */
    private void fitCenterVideo(final ViewGroup.LayoutParams mVideoPlayerViewLayoutParams) {
        if (mCurrentMedia.getAspectRatio() < 1.f) {
            int newWidth = (int) (mScreenWidth * mCurrentMedia.getAspectRatio());
            animateWidthVideoChange(mVideoPlayerViewLayoutParams,
                    mScreenWidth, newWidth);
        } else {
            int newHeight = (int) (mScreenWidth / mCurrentMedia.getAspectRatio());
            animateHeightVideoChange(mVideoPlayerViewLayoutParams,
                    mScreenWidth, newHeight);
        }
        mVideoPlayerView.requestLayout();
    }

    /**
     * Each frame writes the animated value into the view's layout params and requests a layout so
     * the new width takes effect.
     */
    private void animateWidthVideoChange(final ViewGroup.LayoutParams mVideoPlayerViewLayoutParams, int a, int b) {
        ValueAnimator widthAnimator = ValueAnimator.ofInt(a, b);
        widthAnimator.setDuration(300);
        widthAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer value = (Integer) animation.getAnimatedValue();
                mVideoPlayerViewLayoutParams.width = value;
                mVideoPlayerView.requestLayout();
            }
        });
        widthAnimator.start();
    }

    /**
     * Same as animateWidthVideoChange but for the height, over the same 300 ms.
     */
    private void animateHeightVideoChange(final ViewGroup.LayoutParams mVideoPlayerViewLayoutParams, int a, int b) {
        ValueAnimator heightAnimator = ValueAnimator.ofInt(a, b);
        heightAnimator.setDuration(300);
        heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer value = (Integer) animation.getAnimatedValue();
                mVideoPlayerViewLayoutParams.height = value;
                mVideoPlayerView.requestLayout();
            }
        });
        heightAnimator.start();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!checker.lacksPermissions(GALLERY_PERMISSIONS)) {
            ArrayList<Integer> picsTaken = CameraReceiver.getPicturesTaken();
            if (picsTaken.size() > 0 || !mImagesLoaded) {
                // Generate the thumbnails of the newly taken pictures
                for (Integer id : picsTaken) {
                    // Requesting the MINI_KIND thumbnail makes MediaStore create it before the
                    // grid is rebuilt.
                    MediaStore.Images.Thumbnails.getThumbnail(getContext().getContentResolver(), id, MediaStore.Images.Thumbnails.MINI_KIND, null);
                }
                // Cleared before loadMedia so the same ids are not handled again by
                // setUserVisibleHint.
                CameraReceiver.clearPicturesTaken();
                loadMedia();
            }
            if (mCurrentMedia != null && mCurrentMedia.isVideo())
                mSingleVideoPlayerManager.playNewVideo(mCurrentMedia, mVideoPlayerView,
                        mCurrentMedia.getPath());
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (getContext() != null) {
            ArrayList<Integer> picsTaken = CameraReceiver.getPicturesTaken();
            if (mToolbar != null) {
                TextView titleTV = (TextView) mToolbar.findViewById(R.id.titleTV);
                titleTV.setText(getString(R.string.Library));
            }
            if (picsTaken.size() > 0) {
                // Generate the thumbnails of the newly taken pictures
                for (Integer id : picsTaken) {
                    MediaStore.Images.Thumbnails.getThumbnail(getContext().getContentResolver(), id, MediaStore.Images.Thumbnails.MINI_KIND, null);
                }
                CameraReceiver.clearPicturesTaken();
                loadMedia();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pending ids are dropped with the view; a new view loads the whole media list anyway.
        CameraReceiver.clearPicturesTaken();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE:
                if (resultCode == PermissionsActivity.PERMISSIONS_GRANTED)
                    loadMedia();
                break;
        }
    }

    /**
     * Rebuilds the grid from every image and video that MediaMetadata returns and resets the
     * selection, so the counter reads 1/8. The first item is shown once layout is done.
     */
    private void loadMedia() {
        mImagesLoaded = true;
        final ArrayList<MediaMetadata> media = MediaMetadata.getVideosAndImages(getContext());
        MediaAdapter mediaAdapter = new MediaAdapter(media, this, 4, mScreenWidth);
        mGalleryRecyclerView.setAdapter(mediaAdapter);
        mPicRelativeLayout.post(new Runnable() {
            @Override
            public void run() {
                if (media.size() > 0)
                    loadMedia(media.get(0), true);
            }
        });
        mPreviewGallery.clear();
        updatePictureCounter();
    }

    private void collapseWithVelocity(int velocity) {

        // Passes the fling's magnitude; the direction comes from collapse's fixed target.
        collapse(350, Math.abs(Math.abs(velocity)));
    }

    /**
     * With stopVideo false, picking an image stores the image shown before it as a preview entry.
     */
    public void loadMedia(MediaMetadata mediaMetadata) {
        loadMedia(mediaMetadata, false);
    }

    private void loadMedia(MediaMetadata mediaMetadata, boolean stopVideo) {
        // For an image, stopVideo only decides, inverted, whether the previous image is stored;
        // playback is stopped in either case.
        if (mediaMetadata.isImage()) {
            mScaleTypeImageView.setVisibility(View.GONE);
            mPictureCountTextView.setVisibility(View.VISIBLE);
            mVideoRelativeLayout.setVisibility(View.GONE);
            mSingleVideoPlayerManager.stopAnyPlayback();
            loadImage(mediaMetadata, !stopVideo);
        } else {
            // Starts thumbnail work for the video; onResumeFromBackStack cancels VideoUtil's
            // pending work.
            VideoUtil.getInstance(getContext()).getThumbnails(mediaMetadata, getContext());

            // A video replaces any image selection, so stored previews are discarded and the image
            // view is emptied.
            mPreviewGallery.clear();
            mVideoRelativeLayout.setVisibility(View.VISIBLE);
            mScaleTypeImageView.setVisibility(View.VISIBLE);
            mPictureCountTextView.setVisibility(View.GONE);
            mPicImageView.setVisibility(View.INVISIBLE);
            mPicImageView.setImageBitmap(null);
            mCurrentMedia = mediaMetadata;
            if (mCollapsed) {
                // Reopens the preview with a tension of 0.5 whatever the density, since 2000 dp/s
                // divided by expand's 4000 dp/s is 0.5.
                expand(350, (int) (2000 * getResources().getDisplayMetrics().density));
                mCollapsed = false;
            }
            mSingleVideoPlayerManager.playNewVideo(mediaMetadata, mVideoPlayerView,
                    mediaMetadata.getPath());
        }
    }

    public void removeMedia(MediaMetadata metadata) {
        // Videos are ignored; only images can be removed from the selection.
        if (metadata.isImage()) {
            removeImage(metadata);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Playback stops whenever the fragment stops; onResume starts the shown video again.
        mSingleVideoPlayerManager.stopAnyPlayback();
    }

    /**
     * Moves the grid, the preview and the toolbar up by mScreenWidth together. Overshoot tension
     * is velocity / (3000 dp/s); at density 3 a 4500 px/s fling gives 4500/9000 = 0.5, and a zero
     * velocity gives no overshoot.
     */
    private void collapse(int time, int velocity) {
        int maxVelocity = (int) (3000 * getResources().getDisplayMetrics().density);
        ObjectAnimator collapseAnimator = ObjectAnimator.ofFloat(mGalleryRecyclerView, "translationY", -mScreenWidth);
        float f = (float) velocity / maxVelocity;
        collapseAnimator.setInterpolator(new OvershootInterpolator(f));
        collapseAnimator.setDuration(time);
        collapseAnimator.start();
        ObjectAnimator collapseImageAnimator = ObjectAnimator.ofFloat(mPicRelativeLayout, "translationY", -mScreenWidth);
        collapseImageAnimator.setInterpolator(new OvershootInterpolator(f));
        collapseImageAnimator.setDuration(time);
        collapseImageAnimator.start();
        ObjectAnimator collapseToolbarAnimator = ObjectAnimator.ofFloat(mToolbar, "translationY", -mScreenWidth);
        collapseToolbarAnimator.setInterpolator(new OvershootInterpolator(f));
        collapseToolbarAnimator.setDuration(time);
        // Only the toolbar animator has a listener; its end marks the state collapsed and asks the
        // activity for its auxiliary toolbar.
        collapseToolbarAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mCollapsed = true;
                ((GalleryActivity) getActivity()).requestAuxiliarToolBar();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        collapseToolbarAnimator.start();
    }

    private void expandWithVelocity(int velocity) {
        expand(350, Math.abs(velocity));
    }

    /**
     * Returns all three views to translation 0. Tension is velocity / (4000 dp/s); for example,
     * expand(350, 8000) at density 2 gives 1.0, and 0.67 at density 3. The toolbar moves linearly
     * in half the time.
     */
    private void expand(int time, int velocity) {
        int minVelocity = (int) (4000 * getResources().getDisplayMetrics().density);
        ObjectAnimator cambiarImagenAnimator = ObjectAnimator.ofFloat(mGalleryRecyclerView, "translationY", 0);
        float f = (float) velocity / minVelocity;
        cambiarImagenAnimator.setInterpolator(new OvershootInterpolator(f));
        cambiarImagenAnimator.setDuration(time);
        cambiarImagenAnimator.start();
        ObjectAnimator changeImageAnimator = ObjectAnimator.ofFloat(mPicRelativeLayout, "translationY", 0);
        changeImageAnimator.setInterpolator(new OvershootInterpolator(f));
        changeImageAnimator.setDuration(time);
        changeImageAnimator.start();
        ObjectAnimator changeToolbarAnimator = ObjectAnimator.ofFloat(mToolbar, "translationY", 0);
        changeToolbarAnimator.setInterpolator(new LinearInterpolator());
        changeToolbarAnimator.setDuration(time / 2);
        changeToolbarAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Set when the toolbar animation ends; the direct callers also set it at once so
                // the state changes without waiting.
                mCollapsed = false;
                ((GalleryActivity) getActivity()).requestAuxiliarToolBar();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        changeToolbarAnimator.start();
    }

    /**
     * Captures what the image view now shows, with its zoom and crop, through the drawing cache.
     * It is copied before the cache is disabled because disabling destroys the cache. Returns null
     * for non-images.
     */
    private PreviewPostGallery.PreviewImage getPreviewImage(MediaMetadata mediaMetadata) {
        PreviewPostGallery.PreviewImage previewImage = null;
        if (mediaMetadata.isImage()) {
            mPicImageView.setDrawingCacheEnabled(true);
            Bitmap cropCache = Bitmap.createBitmap(mPicImageView.getDrawingCache());
            mPicImageView.setDrawingCacheEnabled(false);
            previewImage = new PreviewPostGallery.PreviewImage(mediaMetadata, cropCache, mAttacher);
        }
        return previewImage;
    }

    /**
     * Handles a broadcast whose data URI names a new picture. It queries that row, reads its _ID
     * and appends it to a static list shared by every fragment instance in the process.
     */
    public static class CameraReceiver extends BroadcastReceiver {

        private static ArrayList<Integer> picturesTaken = new ArrayList<>();

        @Override
        public void onReceive(Context context, Intent intent) {
            PermissionsChecker permissionsChecker = new PermissionsChecker(context);
            if (!permissionsChecker.lacksPermissions(GALLERY_PERMISSIONS)) {
                Cursor cursor = null;
                try {
                    cursor = context.getContentResolver().query(intent.getData(), null,
                            null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        int idColumn = cursor.getColumnIndex(MediaStore.Images.Media._ID);
                        int id = cursor.getInt(idColumn);
                        picturesTaken.add(Integer.valueOf(id));
                    }
                } catch (NullPointerException e) {
                    Timber.e(e);
                } finally {
                    if (cursor != null)
                        cursor.close();
                }
            }
        }

        /**
         * Returns the live list, not a copy; callers iterate it and then call clearPicturesTaken.
         */
        public static ArrayList<Integer> getPicturesTaken() {
            return picturesTaken;
        }

        public static void clearPicturesTaken() {
            picturesTaken.clear();
        }

    }

    @Override
    public void onResumeFromBackStack() {
        if (mCurrentMedia.isVideo()) {
            mCenterCrop = true;
            mSingleVideoPlayerManager.playNewVideo(mCurrentMedia, mVideoPlayerView,
                    mCurrentMedia.getPath());
            VideoUtil.getInstance(getContext()).cancelAll();
        }
    }

    /**
     * Looks the image up among stored previews through a PreviewImage built from its id. If found,
     * it is removed. Otherwise the last stored preview is popped and becomes the shown image,
     * decoded again with its saved matrix. Example: gallery [A, B] with C shown; removing C shows
     * B and leaves [A]. With an empty gallery only the counter is rewritten.
     */
    public void removeImage(MediaMetadata mediaMetadata) {
        int index = mPreviewGallery.indexOf(new PreviewPostGallery.PreviewImage(mediaMetadata.getId()));
        if (index != -1) {
            if (mCurrentTask != null)
                mCurrentTask.unsubscribe();
            mPreviewGallery.remove(index);
        } else if (mPreviewGallery.size() > 0) {
            int lastIndex = mPreviewGallery.size()-1;
            PreviewPostGallery.PreviewImage image = mPreviewGallery.get(lastIndex);
            mCurrentTask = loadImageAsync(image.mediaMetadata, image);
            mCurrentMedia = image.mediaMetadata;
            mPreviewGallery.remove(lastIndex);
        }
        updatePictureCounter();
    }

    /**
     * Does nothing once the gallery is full. When addPreviousToPreview is true, mCurrentMedia must
     * be non-null; a shown video is not stored.
     */
    public void loadImage(MediaMetadata mediaMetadata, boolean addPreviousToPreview) {
        if (mPreviewGallery.size() < MAX_PICTURES - 1) {
            if (addPreviousToPreview && mCurrentMedia.isImage())
                mPreviewGallery.addImage(getPreviewImage(mCurrentMedia));
            mCurrentMedia = mediaMetadata;
            if (mCurrentTask != null)
                mCurrentTask.unsubscribe();
            mCurrentTask = loadImageAsync(mediaMetadata, null);
            String counter = String.format("%s/%s %s", mPreviewGallery.size() + 1, MAX_PICTURES,
                    getString(R.string.Photos).toLowerCase());
            mPictureCountTextView.setVisibility(View.VISIBLE);
            mPictureCountTextView.setText(counter);
            updatePictureCounter();
        }
    }

    private void updatePictureCounter() {
        // Counts the stored previews plus the shown image; for example, two stored previews give
        // "3/8" followed by the lowercased Photos string.
        String counter = String.format("%s/%s %s", mPreviewGallery.size() + 1, MAX_PICTURES,
                getString(R.string.Photos).toLowerCase());
        mPictureCountTextView.setVisibility(View.VISIBLE);
        mPictureCountTextView.setText(counter);
    }

    /**
     * Runs on the io thread. It decodes a sampled bitmap bounded by a screen-width square, then
     * rotates it with rotateBitmap, and logs the decode time.
     */
    private Bitmap loadBitmapImage(MediaMetadata mediaMetadata) {
        long beginTime = System.currentTimeMillis();
        Bitmap bitmap = ImageUtils
                .decodeSampledBitmapFromFile(mediaMetadata.getPath(),
                        mScreenWidth, mScreenWidth);
        long endTime = System.currentTimeMillis();
        Log.d(TAG, "loadBitmapImage: loaded in: " + (endTime-beginTime));
        return ImageUtils.rotateBitmap(mediaMetadata.getPath(), bitmap);

    }

    private void configureImageAttacher() {
        // A tap on the photo reopens the preview if it is collapsed, with tension 0.5 as in
        // loadMedia.
        mAttacher.setOnPhotoTapListener(new OnPhotoTapListener() {
            @Override
            public void onPhotoTap(ImageView view, float x, float y) {
                DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                if (mCollapsed) {
                    expand(350, (int) (2000 * displayMetrics.density));
                    mCollapsed = false;
                }
            }
        });
        // Users can zoom up to ten times the base scale.
        mAttacher.setMaximumScale(10.0f);
    }

    /**
     * Runs on the main thread with the decoded bitmap, then fades the view back in and reopens the
     * preview if it is collapsed.
     */
    private void loadImageInPlaceHolder(Bitmap rotatedBitmap, PreviewPostGallery.PreviewImage previewImage) {
        mPicImageView.setImageBitmap(rotatedBitmap);

        if (mCollapsed) {
            expand(350, 8000);
        }

        ViewUtils.fadeInView(mPicImageView, 350);

        // This is needed to ensure the attacher updates its matrix.
        mAttacher.update();
        mAttacher.setMinimumScale(getMinScale(rotatedBitmap));
        // A preview brought back by removeImage gets its saved matrix again; new images start
        // center-cropped.
        if (previewImage == null || previewImage.drawMatrix == null)
            mAttacher.setScaleType(ImageView.ScaleType.CENTER_CROP);
        else
            mAttacher.setDisplayMatrix(previewImage.drawMatrix);
    }

    /**
     * The fade-out runs at once on the caller's thread, the decode runs on the io scheduler, and
     * the bitmap is delivered on the main thread. An error is only logged, so the view stays faded
     * out.
     */
    private Subscription loadImageAsync(final MediaMetadata mediaMetadata,
                                        final PreviewPostGallery.PreviewImage previewImage) {
        // Hide current imageview
        ViewUtils.fadeOutViewVisibilityInvisible(mPicImageView, 350);

        return Observable.create(new Observable.OnSubscribe<Bitmap>() {
            @Override
            public void call(Subscriber<? super Bitmap> sub) {
                sub.onNext(loadBitmapImage(mediaMetadata));
                sub.onCompleted();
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
                        Log.e(TAG, "onError: ", e);
                    }

                    @Override
                    public void onNext(Bitmap bitmap) {
                        loadImageInPlaceHolder(bitmap, previewImage);
                    }
                });
    }


    /**
     * Returns a minimum zoom that, for a square container, equals short side over long side.
     * Example: container 1080x1080 and image 4000x3000 give 1.333 and 0.75, whose max is 1.333, so
     * the result is 0.75.
     */
    private float getMinScale(Bitmap rotatedBitmap) {
        // A failed decode gives a null bitmap, which keeps the minimum scale at 1.
        if (rotatedBitmap == null)
            return 1.0f;
        // Cached after the first call, so the container must be laid out by then; loading is
        // posted for that reason.
        if (mImageViewScaleHeight == null || mImageViewScaleWidth == null) {
            mImageViewScaleWidth = (float) mPicRelativeLayout.getWidth() / (float) mPicRelativeLayout
                    .getHeight();
            mImageViewScaleHeight = (float) mPicRelativeLayout.getHeight() / (float) mPicRelativeLayout
                    .getWidth();
        }
        float widthOfImage = (float) rotatedBitmap.getWidth();
        float heightOfImage = (float) rotatedBitmap.getHeight();
        float imageScaleWidth = widthOfImage / heightOfImage;
        float imageScaleHeight = heightOfImage / widthOfImage;
        float adjustedImageHeight = imageScaleWidth * mImageViewScaleHeight;
        float adjustedImageWidth = imageScaleHeight * mImageViewScaleWidth;
        float maxImage = Math.max(adjustedImageHeight, adjustedImageWidth);
        return 1.0f / maxImage;
    }

}
