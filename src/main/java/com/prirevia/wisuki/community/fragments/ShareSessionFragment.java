/*
 * Builds the sharing screen that turns a photo gallery or a trimmed video into a Post, collecting
 * spot, description, privacy, selected activity tags, optional Facebook sharing and a session
 * date, and enabling the publish control only while the post is complete. For image posts, the
 * photos are encoded into upload-sized JPEG files off the main thread. On publish, every file goes
 * to S3 through AmazonS3Wisuki, and one UploadListener reports byte counts into a shared map that
 * drives a progress dialog. When the last transfer completes, the Post is published and the host
 * activity finishes with RESULT_OK. The session date sits in the static sessionDateTime, which
 * both factories reset and which the nested date and time picker dialogs read and rewrite
 * directly.
 */
package com.prirevia.wisuki.community.fragments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.transition.Fade;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import butterknife.BindColor;
import butterknife.BindDimen;
import butterknife.BindDrawable;
import butterknife.BindString;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.prirevia.wisuki.R;
import com.prirevia.wisuki.community.models.MediaMetadata;
import com.prirevia.wisuki.community.models.PhotoMedia;
import com.prirevia.wisuki.community.models.Post;
import com.prirevia.wisuki.community.models.SessionActivity;
import com.prirevia.wisuki.community.models.VideoMedia;
import com.prirevia.wisuki.community.ui.PostFeedGallery;
import com.prirevia.wisuki.community.ui.PreviewPostGallery;
import com.prirevia.wisuki.community.util.ClickableStringBuilder;
import com.prirevia.wisuki.community.util.DetailsTransition;
import com.prirevia.wisuki.community.util.ImageUtils;
import com.prirevia.wisuki.community.util.Utils;
import com.prirevia.wisuki.community.util.VideoUtil;
import com.prirevia.wisuki.helpers.AmazonS3Wisuki;
import com.prirevia.wisuki.helpers.AppPreferences;
import com.prirevia.wisuki.helpers.DialogsHelper;
import com.prirevia.wisuki.helpers.Session;
import com.prirevia.wisuki.helpers.SharedMemoryManager;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class ShareSessionFragment extends ShareMediaFragment  {

    private static final String TAG = "ShareSession";
    /**
     * Created only when a Facebook login has to be started; onActivityResult forwards every result
     * to it so the login callback can fire.
     */
    private CallbackManager mCallbackManager;
    /**
     * Static, so it is shared by every instance of this fragment and by the nested picker dialogs;
     * each newInstance call resets it to the current time.
     */
    private static DateTime sessionDateTime;
    private MediaMetadata mMediaMetadata;
    private ArrayList<SessionActivity> mActivities;
    /**
     * Transfers still in flight for the current publish; entries are removed as each completes,
     * and an empty list is what triggers the final publish call.
     */
    private List<TransferObserver>      observers;
    /**
     * Last byte count reported for each transfer, starting at 0; the values are summed to compute
     * overall progress.
     */
    private HashMap<TransferObserver,Long> mCurrentBytesUploaded;
    private View    mRootView;
    private int     mScreenWidth;
    private Typeface    mFont;
    private Post    mPost;
    private PreviewPostGallery.PreviewGallery mPreviewGallery;
    private Bitmap mTransitionBitmap;
    private VideoMedia mVideoMedia;
    /**
     * Sum of the local file sizes being uploaded (plus a 10% margin for galleries), used as the
     * denominator for the progress percentage.
     */
    private int mTotalBytesToUpload;
    private RoundCornerProgressBar mProgressBar;
    private AlertDialog mProgressDialog;
    private Observable<Boolean> mPostStatusObservable;
    /**
     * True when the gallery factory built this fragment and false for the video factory; it
     * selects image preparation over video handling and decides whether mPicturesReady gates
     * publishing.
     */
    private boolean mImagePost;
    /**
     * Set from the background image preparation; it keeps publish disabled for image posts until
     * the files exist, and it stops the preparation from running again when the view is rebuilt.
     */
    private boolean mPicturesReady;
    /**
     * Set once drawPictureDate has taken the file date into sessionDateTime, so a rebuilt view
     * keeps a date picked later.
     */
    private boolean mSessionDateFromFile;

    @BindView(R.id.picThumbIV)
    ImageView thumbImageView;
    @BindView(R.id.fieldMissingTV)
    TextView mFieldMissingTextView;
    @BindView(R.id.publicPostTV)
    TextView publicPostTextView;
    @BindView(R.id.publicPostIconTV)
    TextView publicPostIconTextView;
    @BindView(R.id.privatePostTV)
    TextView privatePostTextView;
    @BindView(R.id.privatePostIconTV)
    TextView privatePostIconTextView;
    @BindView(R.id.sessionDateTV)
    TextView sessionDateTV;
    @BindView(R.id.spotTV)
    TextView spotTextView;
    @BindView(R.id.charCounterTV)
    TextView charCounterTextView;
    @BindView(R.id.descriptionET)
    EditText descriptionEditText;
    @BindView(R.id.locationIV)
    ImageView locationImageView;
    @BindView(R.id.dateIV)
    ImageView dateImageView;
    @BindView(R.id.shareRL)
    RelativeLayout	publishRelativeLayout;
    @BindView(R.id.shareTV)
    TextView		shareTextView;
    @BindView(R.id.generateConditionsTV)
    TextView		generateConditionsTextView;
    @BindView(R.id.facebookIconTV)
    TextView    facebookIconTextView;
    @BindView(R.id.facebookTV)
    TextView    facebookTextView;
    @BindView(R.id.activitiesTV)
    TextView    activitiesTextView;

    @BindString(R.string.Share)
    String share;

    @BindDimen(R.dimen.tags_rounded_corner)
    int tagCornerRadius;
    @BindDimen(R.dimen.share_session_tag_height)
    int tagHeight;
    @BindDimen(R.dimen.tags_padding)
    int tagPadding;

    @BindColor(R.color.warning)
    int warningColor;
    @BindColor(R.color.primary_color)
    int primaryColor;
    @BindColor(R.color.text_disabled)
    int textDisabledColor;
    @BindColor(R.color.share_tags_background)
    int tagsBackgroundColor;
    @BindColor(R.color.share_tags_color)
    int tagsTextColor;
    @BindColor(R.color.white)
    int whiteColor;

    @BindDrawable(R.drawable.ic_arrow_back_white_24dp)
    Drawable mArrowBack;
    @BindView(R.id.sessionDateRL)
    RelativeLayout sessionDateRelativeLayout;

    private boolean centerCropVideo;
    /**
     * Target size passed to applyMatrix and bitmapToJpeg for full-size uploads; thumbnails use
     * SERVER_THUMBNAIL_SIZE.
     */
    private final int SERVER_PIC_SIZE = 1080;
    private final int SERVER_THUMBNAIL_SIZE = 540;

    /**
     * Gallery factory: resets the shared session date to now, keeps the preview gallery whose
     * photos will be encoded, and marks the fragment as an image post.
     */
    public static ShareSessionFragment newInstance(ArrayList<SessionActivity> activities, PreviewPostGallery.PreviewGallery previewGallery, Bitmap bitmap) {
        sessionDateTime = new DateTime();
        ShareSessionFragment fragment = new ShareSessionFragment();
        fragment.setPreviewGallery(previewGallery);
        fragment.setTransitionBitmap(bitmap);
        fragment.setActivities(activities);
        fragment.setImagePost(true);
        return fragment;
    }

    public boolean isCenterCropVideo() {
        return centerCropVideo;
    }

    public void setCenterCropVideo(boolean centerCropVideo) {
        this.centerCropVideo = centerCropVideo;
    }

    public boolean isImagePost( ){
        return mImagePost;
    }

    public void setImagePost( boolean isImagePost){
        mImagePost = isImagePost;
    }

    public MediaMetadata getMediaMetadata() {
        return mMediaMetadata;
    }

    public void setMediaMetadata(MediaMetadata mMediaMetadata) {
        this.mMediaMetadata = mMediaMetadata;
    }

    /**
     * Video factory: the metadata supplies the video path used for the session date and tells
     * publish() to take the video branch; centerCropVideo is both applied to the thumbnail and
     * stored in the VideoMedia.
     */
    public static ShareSessionFragment newInstance(ArrayList<SessionActivity> activities, MediaMetadata mediaMetadata, Bitmap bitmap, boolean centerCropVideo) {
        sessionDateTime = new DateTime();
        ShareSessionFragment fragment = new ShareSessionFragment();
        fragment.setMediaMetadata(mediaMetadata);
        fragment.setTransitionBitmap(bitmap);
        fragment.setActivities(activities);
        fragment.setCenterCropVideo(centerCropVideo);
        fragment.setImagePost(false);
		return fragment;
	}

    private void setPreviewGallery(PreviewPostGallery.PreviewGallery previewGallery){
        this.mPreviewGallery = previewGallery;
    }

    private void setTransitionBitmap(Bitmap bitmap) {
        this.mTransitionBitmap = Bitmap.createBitmap(bitmap);
    }


    /**
     * Highlights the public option, dims the private one, saves PUBLIC as the default for later
     * posts and marks the Post public. onCreateView also calls it to restore the saved default, so
     * mPost must already exist.
     */
    @OnClick(R.id.publicPostTV)
    public void setPublicPostEnabled() {
        publicPostTextView.setTextColor(primaryColor);
        publicPostIconTextView.setTextColor(primaryColor);
        privatePostIconTextView.setTextColor(textDisabledColor);
        privatePostTextView.setTextColor(textDisabledColor);

        AppPreferences.getInstance(getActivity()).setDefaultPostPrivacy(Post.PostPrivacy.PUBLIC);
        mPost.setIsPublic(true);
    }

    /**
     * Mirror of setPublicPostEnabled for the private option, saving PRIVATE as the default and
     * marking the Post private.
     */
    @OnClick(R.id.privatePostTV)
    public void setPrivatePostEnabled() {
        publicPostTextView.setTextColor(textDisabledColor);
        publicPostIconTextView.setTextColor(textDisabledColor);
        privatePostIconTextView.setTextColor(primaryColor);
        privatePostTextView.setTextColor(primaryColor);

        AppPreferences.getInstance(getActivity()).setDefaultPostPrivacy(Post.PostPrivacy.PRIVATE);
        mPost.setIsPublic(false);
    }

    /**
     * Copies only the activities flagged as selected into the Post; it is called once, right after
     * the Post is created, so a rebuilt view does not add them twice.
     */
    private void setActivities() {
        for (SessionActivity activity : mActivities) {
            if (activity.isSelected()) mPost.addSessionActivity(activity);
        }
    }

    /**
     * Toggles sharing to Facebook once the user is verified as logged in. If the current token
     * already holds publish_actions, the flag flips at once; otherwise a callback is registered
     * and a login requesting public_profile and email is started, and the flag flips only on a
     * successful login, with cancel and error just logged.
     */
    @OnClick(2131296644)
    public void shareOnPublish() {
        if (Utils.verifyUserLoggedIn(Session.getInstance(getContext()).getUser(), getContext())) {
            if (AccessToken.getCurrentAccessToken() != null &&
                    AccessToken.getCurrentAccessToken().getPermissions() != null &&
                    AccessToken.getCurrentAccessToken().getPermissions().contains("publish_actions")) {
                switchShareState();
            } else {
                mCallbackManager = CallbackManager.Factory.create();
                LoginManager.getInstance().registerCallback(mCallbackManager,
                        new FacebookCallback<LoginResult>() {
                            @Override
                            public void onSuccess(LoginResult loginResult) {
                                switchShareState();
                            }

                            @Override
                            public void onCancel() {
                                Log.e("Facebook", "Cancelled");
                            }

                            @Override
                            public void onError(FacebookException error) {
                                Log.e("Facebook", "Excepcion: " + error);
                            }
                        });

                LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
            }
        }
    }

    /**
     * Flips the Post's share-on-publish flag and colours the Facebook icon and label to match the
     * new value.
     */
    private void switchShareState() {
        mPost.setShareOnPublish(!mPost.isShareOnPublish());

        if (mPost.isShareOnPublish()) {
            facebookIconTextView.setTextColor(primaryColor);
            facebookTextView.setTextColor(primaryColor);
        } else {
            facebookIconTextView.setTextColor(textDisabledColor);
            facebookTextView.setTextColor(textDisabledColor);
        }
    }

    /**
     * Runs again each time the view is rebuilt, for example when returning through the back stack
     * from the spot search, which replaces this fragment for gallery posts. The Post and the
     * prepared-pictures flag live on the fragment, so a rebuild keeps the chosen spot, privacy and
     * tags.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mRootView = inflater.inflate(R.layout.fragment_share, container, false);

        if (mPost == null) {
            mPost = new Post();
            setActivities();
        }

        // Binding must happen after inflation and before any bound view or resource field is
        // touched below.
        ButterKnife.bind(this, mRootView);

        configureToolbar();

        // The screen width becomes the decode bound for each photo in prepareImagesToUpload.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        mScreenWidth = size.x;

        mFont = Utils.getFontello(getContext());
        mFieldMissingTextView.setTypeface(mFont);
        // Restores the spot label and hides the missing-field marker when a spot was already
        // chosen before the view was rebuilt.
        if (mPost.getSpot() != null) {
            spotTextView.setText(mPost.getSpot().getSpotName());
            spotTextView.setTextColor(whiteColor);
            mFieldMissingTextView.setVisibility(View.INVISIBLE);
        }

        if (AppPreferences.getInstance(getActivity()).getDefaultPostPrivacy() == Post.PostPrivacy.PUBLIC) {
            setPublicPostEnabled();
        } else {
            setPrivatePostEnabled();
        }

        Drawable wrapDrawable = DrawableCompat.wrap(locationImageView.getDrawable());
        DrawableCompat.setTint(wrapDrawable, whiteColor);
        locationImageView.setImageDrawable(wrapDrawable);

        wrapDrawable = DrawableCompat.wrap(dateImageView.getDrawable());
        DrawableCompat.setTint(wrapDrawable, whiteColor);
        dateImageView.setImageDrawable(wrapDrawable);

        publicPostIconTextView.setTypeface(mFont);
        privatePostIconTextView.setTypeface(mFont);
        facebookIconTextView.setTypeface(mFont);

        drawTags();

        // Starts disabled and enables only if the restored Post already meets every condition.
        disablePublishButton();
        if (isPostReadyToPublish()) {
            enablePublishButton();
        } else {
            disablePublishButton();
        }

        // The counter's original colours are captured before the listener is added so they can be
        // restored once the text drops back to 500 characters or fewer.
        final ColorStateList counterColors = charCounterTextView.getTextColors();
        descriptionEditText.addTextChangedListener(new TextWatcher() {
            // Every edit copies the full text into the Post, refreshes the "n/500" counter and
            // re-checks readiness; at 501 characters the counter shows "501/500" in the warning
            // colour.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int charCounter = descriptionEditText.getText().length();
                mPost.setMessage(descriptionEditText.getText().toString());
                charCounterTextView.setText(charCounter + "/" + 500);
                if (charCounter > 500) charCounterTextView.setTextColor(warningColor);
                else charCounterTextView.setTextColor(counterColors);
                emitPostStatus();
            }

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
        });

        thumbImageView.setImageBitmap(mTransitionBitmap);

        // Image posts start encoding their photos here; video posts only need the session date
        // drawn.
        if( mImagePost ){

            prepareImages();

        }else{
            if( isCenterCropVideo() ){
                thumbImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }

            prepareVideo();

        }

        return mRootView;
    }

    /**
     * Video posts need no encoding before publishing; only the session date is drawn from the
     * video file.
     */
    private void prepareVideo() {
        drawPictureDate();
    }

    /**
     * Draws the date, then runs prepareImagesToUpload on the io scheduler and delivers its result
     * on the main thread, where it updates mPicturesReady and re-checks whether publish can be
     * enabled. Errors are only logged, which leaves publish disabled for this image post.
     */
    private void prepareImages() {

        drawPictureDate();

        Observable<Boolean> preparePicturesObservable = Observable.create( subscriber ->{

            try {
                subscriber.onNext(prepareImagesToUpload());
                subscriber.onCompleted();
            } catch (Exception e) {
                subscriber.onError(e);
            }
        });

        // The work runs only while the pictures are not yet ready, so a rebuilt view does not
        // encode the same files again.
        if( !mPicturesReady ) {
            preparePicturesObservable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Boolean>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    Timber.e(e);
                }

                @Override
                public void onNext(Boolean isReady) {
                    mPicturesReady = isReady;
                    emitPostStatus();
                }
            });
        }

        // two-square galleries use half the thumbnail height
        if(mPreviewGallery.getGalleryType() == PostFeedGallery.GalleryType.TWO_SQUARE){
            thumbImageView.getLayoutParams().height /= 2;
            thumbImageView.requestLayout();
        }
    }

    /**
     * Opens the spot search with a callback that ignores a null spot; otherwise it switches the
     * window to fullscreen, stores the spot in the Post, shows its name, hides the missing-field
     * marker and re-checks readiness. Video posts add the search on top of this fragment, whereas
     * other posts replace it, so their view is destroyed and rebuilt on return.
     */
    @OnClick(R.id.locationRL)
    public void startSearchFragment() {
        Fragment searchSpotFragment = SearchSpotFragment.newInstance(mSpot->{
            if( mSpot == null ) return;

            getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);

            mPost.setSpot(mSpot);
            spotTextView.setText(mPost.getSpot().getSpotName());
            spotTextView.setTextColor(whiteColor);
            mFieldMissingTextView.setVisibility(View.INVISIBLE);
            emitPostStatus();
        });

        searchSpotFragment.setSharedElementEnterTransition(new DetailsTransition());
        searchSpotFragment.setEnterTransition(new Fade());
        setExitTransition(new Fade());
        setSharedElementReturnTransition(new DetailsTransition());

        RelativeLayout searchLocationBar = mRootView.findViewById(R.id.locationRL);

        if (mMediaMetadata != null && mMediaMetadata.isVideo()) {
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .addSharedElement(searchLocationBar, getString(R.string.share_to_search_spot_transition))
                    .add(R.id.main_layout, searchSpotFragment)
                    .addToBackStack(null)
                    .commit();
        } else {
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .addSharedElement(searchLocationBar, getString(R.string.share_to_search_spot_transition))
                    .replace(R.id.main_layout, searchSpotFragment)
                    .addToBackStack(null)
                    .commit();
        }
    }

    /**
     * The toolbar's close button pops the back stack, and the next button is hidden because
     * publishing has its own control.
     */
    private void configureToolbar() {

        RelativeLayout shareToolbar = (RelativeLayout) mRootView.findViewById(R.id.toolbar);
        ImageView backButton = (ImageView) shareToolbar.findViewById(R.id.closeIV);
        TextView toolbarTitle = (TextView) shareToolbar.findViewById(R.id.titleTV);
        ImageView nextButon = (ImageView) shareToolbar.findViewById(R.id.nextIV);
        toolbarTitle.setText(share);
        backButton.setImageDrawable(mArrowBack);
        backButton.setOnClickListener(v->{
            getActivity().getSupportFragmentManager().popBackStack();
        });
        nextButon.setVisibility(View.GONE);
    }

    /**
     * Observable.just evaluates isPostReadyToPublish at call time and delivers it synchronously on
     * the calling thread, so this acts as a direct check that enables or disables the publish
     * control.
     */
    private void emitPostStatus() {
        Observable
                .just(isPostReadyToPublish())
                .subscribe(new Subscriber<Boolean>() {
					@Override
					public void onCompleted() {

					}

					@Override
					public void onError(Throwable e) {

                    }

					@Override
					public void onNext(Boolean isPostReady) {
						if (isPostReady) {
                            enablePublishButton();
                        } else {
                            disablePublishButton();
                        }
                    }
				});
    }

    public ArrayList<SessionActivity> getActivities() {
        return mActivities;
    }

    public void setActivities(ArrayList<SessionActivity> mActivities) {
        this.mActivities = mActivities;
    }

    /**
     * A post is ready only when it has a spot, its message is null or shorter than 500 characters,
     * and, for image posts, the upload files are prepared; a 499-character message passes and a
     * 500-character one does not.
     */
    private boolean isPostReadyToPublish() {
        if (mPost == null) return false;

        String description = mPost.getMessage();
        boolean descriptionFulfilled = description == null || description.length() < 500;

        boolean locationTagged = mPost.getSpot() != null;

		return (mPicturesReady || !mImagePost) && locationTagged && descriptionFulfilled;
    }

    /**
     * Disabling sets both clickable and enabled, and greys the share and conditions labels.
     */
    private void disablePublishButton() {
        publishRelativeLayout.setClickable(false);
        publishRelativeLayout.setEnabled(false);
        shareTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.text_disabled));
        generateConditionsTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.text_disabled));
    }

    private void enablePublishButton() {
        publishRelativeLayout.setClickable(true);
        publishRelativeLayout.setEnabled(true);
        shareTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
        generateConditionsTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mPostStatusObservable = null;
    }

    /**
     * Runs on the io thread. For each photo it decodes a sample bounded by the screen width,
     * applies the file's rotation, applies the user's display matrix at SERVER_PIC_SIZE and crops,
     * then writes a full-size JPEG and a thumbnail JPEG named by index, such as "image_0" and
     * "image_thumbnail_0", and records both paths on the preview image. An exception in the crop
     * or write steps returns false, keeping the files already written; failures in decode,
     * rotation or matrix steps reach the subscriber's onError instead.
     */
    private Boolean prepareImagesToUpload() {
        boolean isReady = false;

        int counter = 0;
        for (PreviewPostGallery.PreviewImage photos : mPreviewGallery.getPhotos()) {
            Bitmap originalBitmap = ImageUtils.rotateBitmap(photos.originalImagePath, ImageUtils.decodeSampledBitmapFromFile(photos.originalImagePath, mScreenWidth, mScreenWidth));

            Bitmap bitmapToUpload = ImageUtils.applyMatrix(originalBitmap, photos.displayMatrix, SERVER_PIC_SIZE, mScreenWidth);
            try {
                Bitmap croppedBitmap = ImageUtils.getCroppedBitmap(bitmapToUpload);

                File imageToUpload = ImageUtils.getImageWithName(requireContext(), "image_" + counter);
                photos.imageToUploadPath = imageToUpload.getAbsolutePath();

                ImageUtils.bitmapToJpeg(croppedBitmap, imageToUpload, SERVER_PIC_SIZE);

                File thumb = ImageUtils.getImageWithName(requireContext(), "image_thumbnail_" + counter);
                photos.thumbToUploadPath = thumb.getAbsolutePath();

                ImageUtils.bitmapToJpeg(croppedBitmap, thumb, SERVER_THUMBNAIL_SIZE);

                // The cropped bitmap is recycled only after both JPEGs have been written from it.
                croppedBitmap.recycle();
                counter++;
            } catch (Exception e) {
                e.printStackTrace();
                return isReady;
            }

        }

        isReady = true;
        return isReady;
    }

    /**
     * Removes the Post's high- and low-resolution image URIs from Fresco's image pipeline caches.
     */
    private void evictFromCache() {
        ImagePipeline imagePipeline = Fresco.getImagePipeline();
        imagePipeline.evictFromCache(mPost.getHighResImageUri());
        imagePipeline.evictFromCache(mPost.getLowResImageUri());
    }

    /**
     * Stamps the publication time and the social user on the Post, then uploads either the video
     * or the gallery. Gallery posts have no metadata, so a null mMediaMetadata selects the gallery
     * branch.
     */
    @OnClick(2131297209)
    public void publish() {
        if (Utils.verifyUserLoggedIn(Session.getInstance(getContext()).getUser(), getActivity())) {
            mPost.setPublicationDateTime(new DateTime());
            mPost.setUser(Session.getInstance(getContext()).getSocialUser());

            if (mMediaMetadata != null && mMediaMetadata.isVideo()) {

                publishVideo();
            } else {
                publishGallery();
            }
        }
    }

    /**
     * Starts two S3 uploads per photo, the image under its amazonId and the thumbnail under its
     * amazonIdThumbnail, all sharing one listener. Each transfer is registered with 0 bytes in the
     * progress map and in observers. A 10% margin is added to the total, so with 1,000,000 bytes
     * of files the total becomes 1,100,000 and the bar reaches about 90.9 when every byte is sent.
     */
    private void publishGallery() {
        observers =  new ArrayList<>();
        mCurrentBytesUploaded = new HashMap<>();
        AmazonS3Wisuki s3Wisuki = AmazonS3Wisuki.getInstance(getContext());
        TransferListener transferlistener =  new UploadListener();
        for (PreviewPostGallery.PreviewImage photo : mPreviewGallery.getPhotos()) {
            File imageFile = new File(photo.imageToUploadPath);
            File thumbFile = new File(photo.thumbToUploadPath);
            mTotalBytesToUpload += imageFile.length() + thumbFile.length();
            TransferObserver transferObsImage = s3Wisuki.uploadImage(imageFile, photo.amazonId);
            TransferObserver transferObsThumbnail = s3Wisuki.uploadImage(thumbFile, photo.amazonIdThumbnail);

            transferObsImage.setTransferListener(transferlistener);
            transferObsThumbnail.setTransferListener(transferlistener);

            mCurrentBytesUploaded.put(transferObsImage,0L);
            mCurrentBytesUploaded.put(transferObsThumbnail,0L);
            observers.add(transferObsImage);
            observers.add(transferObsThumbnail);
        }
        mPost.previewToMedia(mPreviewGallery);

        int buffer = (int) (mTotalBytesToUpload * 0.1);
        mTotalBytesToUpload += buffer;

        mProgressDialog = DialogsHelper.buildProgressDialog(getContext(), getString(R.string.Publishing));
        mProgressBar = mProgressDialog.findViewById(R.id.progressBar);
        if (mProgressBar != null) {
            mProgressBar.setMax(100);
            mProgressBar.setProgress(0);
        }
    }

    /**
     * Opens the progress dialog, then either waits for a running trim, mapping trim progress to
     * the bar's first half (80% trimmed shows 40) and uploading once trimming finishes, or uploads
     * the already trimmed file immediately.
     */
    private void publishVideo() {
        VideoUtil videoUtil = VideoUtil.getInstance(getContext());

        mProgressDialog = DialogsHelper.buildProgressDialog(getContext(), getString(R.string.Publishing));
        mProgressBar = mProgressDialog.findViewById(R.id.progressBar);
        if (mProgressBar != null) {
            mProgressBar.setMax(100);
            mProgressBar.setProgress(0);
        }

        if (videoUtil.isTrimming()) {
            videoUtil.setTrimmerListener(new VideoUtil.TrimmerListener() {
                @Override
                public void onTrimUpdate(int progress) {
                    mProgressBar.setProgress(progress / 2);
                }

                @Override
                public void onTrimFinished(String videoPath) {
                    uploadVideo(videoPath);
                }
            });
        } else {
            uploadVideo(videoUtil.getPathToTrimmedVideo());
        }

    }

    /**
     * Strips the last extension from the file name, so "clip.mp4" becomes "clip", while a name
     * whose only dot is the first character, such as ".x", is kept whole because pos must be above
     * 0. The cover frame is read at time 0 from VideoUtil's trimmed-video path.
     */
    private void uploadVideo(String videoPath) {
        observers =  new ArrayList<>();
        mCurrentBytesUploaded = new HashMap<>();
        AmazonS3Wisuki s3Wisuki = AmazonS3Wisuki.getInstance(getContext());

        File video = new File(videoPath);
        String videoName = video.getName();
        int pos = videoName.lastIndexOf(".");
        if (pos > 0) {
            videoName = videoName.substring(0, pos);
        }

        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        Bitmap videoCover;
        try {
            mediaMetadataRetriever.setDataSource(VideoUtil.getInstance(getContext()).getPathToTrimmedVideo());
            videoCover = mediaMetadataRetriever.getFrameAtTime(0);
        } finally {
            try {
                mediaMetadataRetriever.release();
            } catch (Exception e) {
                Log.d(TAG, "MediaMetadataRetriever release failed", e);
            }
        }

        try{
            // The cover gets a random UUID key, and its thumbnail gets the same key plus
            // "_thumbnail"; the local files use fixed names, so each publish overwrites the
            // previous cover files.
            String videoCoverName = UUID.randomUUID().toString();
            String videoThumbnailName = videoCoverName + "_thumbnail";

            File videoCoverFile = ImageUtils.getImageWithName(requireContext(), "video_cover");
            File videoTumbnailFile = ImageUtils.getImageWithName(requireContext(), "video_cover_thumbnail");
            ImageUtils.bitmapToJpeg(videoCover, videoCoverFile, SERVER_PIC_SIZE );
            ImageUtils.bitmapToJpeg(videoCover,videoTumbnailFile,SERVER_THUMBNAIL_SIZE);

            videoCover.recycle();

            // The video file counts toward the total along with both images, with no 10% margin
            // here.
            mTotalBytesToUpload += videoCoverFile.length() +  videoTumbnailFile.length() + video.length();

            TransferObserver imageTransferObserver = s3Wisuki.uploadImage(videoCoverFile, videoCoverName);
            TransferObserver thumbnailTransferObserver = s3Wisuki.uploadImage(videoTumbnailFile, videoThumbnailName);
            TransferObserver videoTransferObserver = s3Wisuki.uploadVideo(video, videoName + ".mp4");

            mCurrentBytesUploaded.put(imageTransferObserver,0L);
            mCurrentBytesUploaded.put(thumbnailTransferObserver,0L);
            mCurrentBytesUploaded.put(videoTransferObserver,0L);

            observers.add(imageTransferObserver);
            observers.add(thumbnailTransferObserver);
            observers.add(videoTransferObserver);

            TransferListener listener = new UploadListener();
            imageTransferObserver.setTransferListener(listener);
            thumbnailTransferObserver.setTransferListener(listener);
            videoTransferObserver.setTransferListener(listener);

            // The post media pairs the VideoMedia, keyed by the name without its extension, with a
            // PhotoMedia for the cover and the Post's session date.
            VideoMedia videoMedia = new VideoMedia(mMediaMetadata, videoName, centerCropVideo);

            PhotoMedia photoMedia = new PhotoMedia(videoCoverName, videoCoverFile.getPath(), mPost.getSessionDateTime());

            Post.PostMedia videoPostMedia = new Post.PostMedia();
            videoPostMedia.setVideo(videoMedia);
            videoPostMedia.addPhoto(photoMedia);
            mPost.setPostMedia(videoPostMedia);

        }catch (Exception e){
            Log.e(TAG,"uploadVideo: ",e);
            mProgressDialog.dismiss();
        }
    }

    /**
     * Synchronized with onTransferFinished, so the shared map and list are never changed by both
     * at once. It stores the reported bytes for the matching transfer id, sums every entry and
     * turns the sum into a percentage. With 500,000 of 2,000,000 bytes sent, progress is 25, which
     * a video post shows as 50 + 12.5 = 62.5, because trimming used the first half.
     */
    private synchronized void onTransferUpdate(int id, long bytesUploaded) {
        for (Map.Entry<TransferObserver,Long> entry : mCurrentBytesUploaded.entrySet()) {
            if (entry.getKey().getId() == id) {
                entry.setValue(bytesUploaded);
                break;
            }
        }
        int totalBytesUploaded=0;
        for (Map.Entry<TransferObserver,Long> entry : mCurrentBytesUploaded.entrySet()) {
            totalBytesUploaded += entry.getValue();
        }
        float progress = (float) totalBytesUploaded/mTotalBytesToUpload*100;
        if (mMediaMetadata != null && mMediaMetadata.isVideo()) {
            mProgressBar.setProgress(50f + progress/2);
        } else {
            mProgressBar.setProgress(progress);
        }
    }

    /**
     * Removes each observer with the finished id and deletes its S3 transfer record. Only when the
     * list becomes empty does it clear the byte map and publish the Post. On success it hands the
     * Post to SharedMemoryManager, sets RESULT_OK, closes the dialog and finishes the activity
     * with a slide-out; on failure it shows the error message and closes the dialog.
     */
    private synchronized void onTransferFinished(int id) {
        AmazonS3Wisuki s3Wisuki = AmazonS3Wisuki.getInstance(getContext());
        Iterator<TransferObserver> iterator = observers.iterator();
        while (iterator.hasNext()) {
            TransferObserver observer = iterator.next();
            if (observer.getId() == id) {
                s3Wisuki.deleteRecord(observer);
                iterator.remove();
            }
        }
        if(observers.size() == 0) {
            mCurrentBytesUploaded.clear();
            mPost.publish(getContext(), new Post.PublishListener() {
                @Override
                public void onNewPublish() {
                    SharedMemoryManager.getInstance(getActivity()).setSelectedPost(mPost);

                    Intent intent = new Intent();
                    getActivity().setResult(Activity.RESULT_OK, intent);
                    mProgressDialog.dismiss();
                    getActivity().finish();
                    getActivity().overridePendingTransition(R.anim.no_anim, R.anim.abc_slide_out_bottom);
                }

                @Override
                public void onError(Throwable e) {
                    Toast.makeText(getContext(), "There was an error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    mProgressDialog.dismiss();
                }
            });
        }
    }


    /**
     * A single instance per publish is shared by all of its transfers, which it tells apart only
     * by transfer id.
     */
    private class UploadListener implements TransferListener {

        private String TAG = "UploadListener";

        @Override
        public void onError(int id, Exception e) {
            Log.e(TAG, "Error during upload: " + id, e);
            Toast.makeText(getContext(), R.string.Operation_aborted, Toast.LENGTH_LONG).show();
            mProgressDialog.dismiss();
        }

        @Override
        public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
            Log.d(TAG, String.format("onProgressChanged: %d, total: %d, current: %d",id, bytesTotal, bytesCurrent));
            onTransferUpdate(id, bytesCurrent);
        }

        @Override
        public void onStateChanged(int id, TransferState newState) {
            Log.d(TAG, "onStateChanged: " + id + ", " + newState);
            // Only COMPLETED moves the publish forward; every other state is just logged.
            switch (newState) {
                case COMPLETED:
                    onTransferFinished(id);
                    break;
            }
        }
    }

    /**
     * Needed so the Facebook login started in shareOnPublish receives its result through
     * mCallbackManager.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Reads the date from the video file or, for galleries, from the first photo's original file.
     * The label shows sessionDateTime unshifted, while the Post receives it moved forward by the
     * default zone's offset at that instant; with a +1 hour offset, 3,600,000 ms are added. Any
     * exception, such as an empty gallery, is printed and leaves the label and the Post's date
     * unset.
     */
    private void drawPictureDate(){
        try{
            DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern("E dd MMMM yyyy HH:mm").withLocale(Locale.getDefault());

            File imageFile;

            if( mMediaMetadata != null && mMediaMetadata.isVideo() ){
                imageFile = new File(mMediaMetadata.getPath());
            }else{
                imageFile = new File(mPreviewGallery.get(0).originalImagePath);
            }

            if (!mSessionDateFromFile) {
                sessionDateTime = new DateTime(imageFile.lastModified());
                mSessionDateFromFile = true;
            }
            DateTime dateTime = sessionDateTime;
            String dateAsText = dateTimeFormatter.print(dateTime);
            int pictureTimeZoneTimeOffset = TimeZone.getDefault().getOffset(dateTime.getMillis());
            // shift by the local time zone offset
            DateTime correctedDate = new DateTime(dateTime.getMillis() + pictureTimeZoneTimeOffset);

            sessionDateTV.setText(dateAsText);
            // sessionDateTime takes the file date only on the first draw, so the pickers start
            // from it and a date picked later is kept when the view is rebuilt.
            mPost.setSessionDateTime(correctedDate);
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Builds one string of the selected activity names, each followed by three spaces ("Run   Swim
     * " for two), then runs one ClickableStringBuilder pass per name to style it as a rounded tag
     * with no click listener.
     */
    private void drawTags() {
        String tags = "";

        for (SessionActivity activity : mActivities) {
            if (activity.isSelected()) tags = tags + activity.getActivityName() + "   ";
        }

        SpannableString span = new SpannableString(tags);

        for (SessionActivity activity : mActivities) {
            if (activity.isSelected()) {
                span = new ClickableStringBuilder()
                        .setText(span)
                        .setColor(tagsTextColor)
                        .setBackgroundRoundedCorners(tagCornerRadius,tagHeight, tagPadding, tagsBackgroundColor)
                        .setTag(activity.getActivityName(),null)
                        .build();
            }
        }
        activitiesTextView.setText(span);
    }

    /**
     * Opens the date picker, which then chains into the time picker; the label and the Post change
     * only after a time is set.
     */
    @OnClick(R.id.sessionDateRL)
    public void selectDate() {
        DatePickerFragment.newInstance(sessionDateTV, mPost).show(getActivity().getSupportFragmentManager(), "datePicker");

    }

    /**
     * Receives the label and the Post by reference through newInstance and writes the chosen date
     * straight into the static sessionDateTime.
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

        private TextView mSessionDateTextView;
        private Post        mPost;


        public void setSessionDateTextView(TextView textView) {
            mSessionDateTextView = textView;
        }

        public static DatePickerFragment newInstance(TextView sessionDateTV, Post post) {
            DatePickerFragment fragment = new DatePickerFragment();
            fragment.setSessionDateTextView(sessionDateTV);
            fragment.setPost(post);
            return fragment;
        }

        public Post getPost() {
            return mPost;
        }

        public void setPost(Post post) {
            mPost = post;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the session date as the default date in the picker
            int year =sessionDateTime.getYear();
            // Joda months run from 1 to 12 while DatePickerDialog expects 0 to 11, so March (3) is
            // passed as 2.
            int month =sessionDateTime.getMonthOfYear()-1;
            int day =sessionDateTime.getDayOfMonth();

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {

            sessionDateTime = sessionDateTime.withYear(year);
            sessionDateTime = sessionDateTime.withMonthOfYear(month + 1);
            sessionDateTime = sessionDateTime.withDayOfMonth(day);

            TimePickerFragment.newInstance(mSessionDateTextView, mPost).show(getActivity().getSupportFragmentManager(), "timePicker");
        }
    }

    /**
     * Completes the date-then-time chain started by selectDate, updating the shared
     * sessionDateTime, the label and the Post.
     */
    public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

        private TextView mSessionDateTextView;
        private Post        mPost;

        public void setSessionDateTextView(TextView textView) {
            mSessionDateTextView = textView;
        }

        public static TimePickerFragment newInstance(TextView sessionDateTV, Post post) {
            TimePickerFragment fragment = new TimePickerFragment();
            fragment.setSessionDateTextView(sessionDateTV);
            fragment.setPost(post);
            return fragment;
        }

        public Post getPost() {
            return mPost;
        }

        public void setPost(Post post) {
            mPost = post;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the session time as the default values for the picker
            int hour = sessionDateTime.getHourOfDay();
            int minute = sessionDateTime.getMinuteOfHour();

            // Create a new instance of TimePickerDialog and return it
            return new TimePickerDialog(getActivity(), this, hour, minute, DateFormat.is24HourFormat(getActivity()));
        }

        @Override
        public void onTimeSet(TimePicker view, int hour, int minute) {

            sessionDateTime = sessionDateTime.withHourOfDay(hour);

            sessionDateTime = sessionDateTime.withMinuteOfHour(minute);
            DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern("E dd MMMM yyyy HH:mm").withLocale(Locale.getDefault());
            String dateAsText =	dateTimeFormatter.print(sessionDateTime);
            int correctionOffset = TimeZone.getDefault().getOffset(sessionDateTime.getMillis());

            mSessionDateTextView.setText(dateAsText);
            mPost.setSessionDateTime(new DateTime(sessionDateTime.getMillis() + correctionOffset));
        }
    }

}
