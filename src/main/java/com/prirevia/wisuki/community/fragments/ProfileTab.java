/*
 * Adds avatar editing to the user feed. Tapping the header thumbnail opens a dialog to pick from
 * the gallery, take a photo or delete the picture. A picked or captured image comes back through
 * onActivityResult. It is previewed at once, then on an IO thread it is written as two JPEGs, a
 * full avatar and a thumbnail, into the image files "avatar" and "avatar_thumbnail". Both files
 * are uploaded to S3 under one random UUID, and each upload reports into its own PublishSubject.
 * zip pairs the two results, and only when both succeed is the public URL sent to the community
 * API and stored in the session; deletion skips the uploads and sends an empty URL.
 */
package com.prirevia.wisuki.community.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import androidx.core.content.ContextCompat;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.prirevia.wisuki.R;
import com.prirevia.wisuki.community.activities.PermissionsActivity;
import com.prirevia.wisuki.community.api.CommunityApi;
import com.prirevia.wisuki.community.util.EmptyStates;
import com.prirevia.wisuki.community.util.FileUtils;
import com.prirevia.wisuki.community.util.ImageUtils;
import com.prirevia.wisuki.community.util.PermissionsChecker;
import com.prirevia.wisuki.helpers.AmazonS3Wisuki;
import com.prirevia.wisuki.helpers.Broadcaster;
import com.prirevia.wisuki.helpers.Session;
import com.prirevia.wisuki.interfaces.CommunityRequestDone;
import com.prirevia.wisuki.objects.LoggedUser;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func0;
import rx.functions.Func2;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

public class ProfileTab extends UserFeed {

    /**
     * CONSTANTS
     */
    private static final String TAG = "ProfileTab";

    /**
     * Target edge in pixels for the full avatar, used both as the decode sampling target and as
     * the scaleBitmap size in prepareToUpload.
     */
    private final int AVATAR_SIZE = 800;
    /**
     * Target edge for the thumbnail, which is uploaded under the same UUID with "_thumbnail"
     * appended.
     */
    private final int AVATAR_THUMBNAIL_SIZE = 128;

    /**
     * Request codes that onActivityResult tells apart: the gallery chooser, PermissionsActivity
     * and the camera.
     */
    private static final int REQUEST_IMAGE = 156;
    private static final int REQUEST_PERMISSION = 15671;
    private static final int TAKE_PIC = 157;

    /**
     * Checked before opening the gallery. If it is lacking, PermissionsActivity is started with
     * REQUEST_PERMISSION, and a granted result then opens the gallery.
     */
    private static final String[] IMAGE_PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * BEHAVIOR
     */
    private PermissionsChecker checker;
    private boolean mSessionChangedPending;

    /**
     * VIEWS
     */

    private SimpleDraweeView mThumbImage;
    /**
     * Kept as the anchor for snackbars shown from upload and API callbacks.
     */
    private View mRootView;
    /**
     * The file the camera app writes into. It is saved under "photo_file" because the TAKE_PIC
     * result builds its URI from this field, and the fragment may be recreated while the camera is
     * open.
     */
    private File mPhotoFile;
    /**
     * UUID base name of the current upload. It is set before both uploads start and read later by
     * the zip callback to build the URL.
     */
    private String mAmazonFileName;
    /**
     * Shown at the start of an upload or delete and dismissed on success or on any failure path.
     */
    private ProgressDialog progressDialog;

    /**
     * Arguments and community are set here, before the fragment is attached.
     */
    public static ProfileTab newInstance(Bundle args, Community community) {
        ProfileTab profileTab = new ProfileTab();
        profileTab.setArguments(args);
        profileTab.setCommunity(community);
        return profileTab;
    }
    /**
     * LIFECYCLE
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = super.onCreateView(inflater, container, savedInstanceState);
        // Restores the camera file only when both the bundle and the key are present, for example
        // after a rotation during capture.
        if (savedInstanceState != null && savedInstanceState.getString("photo_file") != null) {
            mPhotoFile = new File(savedInstanceState.getString("photo_file"));
        }
        // Indeterminate and not cancelable, so the back key cannot dismiss it while a request or
        // upload is running.
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        checker = new PermissionsChecker(getContext());
        // Builds mDialog once per view creation, since the header thumbnail click shows it.
        prepareDialog();
        setHasOptionsMenu(false);
        return mRootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mPhotoFile != null) {
            outState.putString("photo_file", mPhotoFile.getAbsolutePath());
        }
    }

    @Override
    public String getTitle() {
        try {
            // Uses the user's name when it is non-empty, otherwise the log-in string. Any
            // exception, such as a null user, falls back to that string, or to null when no
            // activity is attached, because getString needs an attached fragment.
            return mSocialUser.getName().length() > 0 ? mSocialUser.getName() : getString(R.string.Log_in);
        } catch (Exception e) {
            if (getActivity() != null)
                return getString(R.string.Log_in);
            else
                return null;
        }
    }

    @Override
    public void onPrepareEmptyStates(ViewGroup content) {
        super.onPrepareEmptyStates(content);
        // Empty state for a logged-in user's feed. It starts hidden, with a transparent background
        // and clicks turned off.
        mNoPostsEmptyState = EmptyStates.getEmptyState(EmptyStates.EmptyStateType.FEED_USER_LOGGED_IN, content, null);
        mNoPostsEmptyState.setVisibility(View.GONE);
        mNoPostsEmptyState.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
        mNoPostsEmptyState.setClickable(false);
        addEmptyState(mNoPostsEmptyState, content);
    }

    @Override
    protected void prepareProfileHeader() {
        super.prepareProfileHeader();
        // The avatar in the header opens the picture actions dialog.
        mThumbImage = mProfileHeaderView.findViewById(R.id.userFeedThumbSDV);
        mThumbImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.show();
            }
        });
    }

    private AppCompatDialog mDialog;

    /**
     * Runs only if some app handles ACTION_IMAGE_CAPTURE. EXTRA_OUTPUT makes the camera write the
     * full photo to mPhotoFile, so onActivityResult reads that file rather than the result intent.
     * If getImageWithName returns null, nothing is started.
     */
    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getContext().getPackageManager()) != null) {
            mPhotoFile = ImageUtils.getImageWithName(requireContext(), "avatar_camera_pic");
            if (mPhotoFile != null) {
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mPhotoFile));
                startActivityForResult(takePictureIntent, TAKE_PIC);
            }
        }
    }

    /**
     * ACTION_GET_CONTENT for any image type, shown through a chooser. The chosen URI comes back as
     * the intent data under REQUEST_IMAGE.
     */
    private void selectPictureFromGallery() {
        mDialog.hide();
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), REQUEST_IMAGE);
    }

    /**
     * Builds the four-option dialog (gallery, camera, delete, cancel) with a custom bold title,
     * stretched to the full screen width.
     */
    private void prepareDialog() {

        View view = LayoutInflater.from(getContext()).inflate(R.layout.profile_alert_dialog, null, false);
        TextView tv1 = view.findViewById(R.id.selectPicTV);
        TextView tv2 = view.findViewById(R.id.takePicTV);
        TextView tv3 = view.findViewById(R.id.deletePicTV);
        TextView cancelTV = view.findViewById(R.id.cancelTV);
        tv1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Storage permission is checked first. When it is lacking, PermissionsActivity is
                // started from the host activity instead of opening the gallery.
                if (checker.lacksPermissions(IMAGE_PERMISSIONS)) {
                    PermissionsActivity.startActivityForResult(getActivity(), REQUEST_PERMISSION, IMAGE_PERMISSIONS);
                } else {
                    // selectPictureFromGallery hides the dialog itself, while the camera and
                    // delete options hide it after their action starts.
                    selectPictureFromGallery();
                }
            }
        });
        tv2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dispatchTakePictureIntent();
                mDialog.hide();
            }
        });
        tv3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deletePicture();
                mDialog.hide();
            }
        });
        cancelTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.hide();
            }
        });

        // getDimension returns pixels, so the text size is applied with COMPLEX_UNIT_PX to avoid
        // scaling it a second time.
        TextView titleView = new TextView(getContext());
        titleView.setText("Wisuki");
        int padding = (int) getResources().getDimension(R.dimen.community_profile_title_padding);
        titleView.setPadding(padding, padding, padding, padding);
        titleView.setGravity(Gravity.CENTER_VERTICAL);
        titleView.setTypeface(titleView.getTypeface(), Typeface.BOLD);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                (float) getResources().getDimension(R.dimen.community_profile_title_text_size));
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setCustomTitle(titleView);
        mDialog = builder.setView(view).setCustomTitle(titleView).create();

        // Copying the current window attributes first keeps the others, and only the width and
        // height are overridden.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(mDialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        mDialog.getWindow().setAttributes(layoutParams);
    }

    /**
     * Runs on an IO thread. It resolves the URI to a file path and decodes two sampled bitmaps,
     * one for 800 and one for 128. It rotates each using the file at that path, scales each to its
     * edge and writes them as JPEG at quality 80. Returns false on any exception, such as an
     * unresolvable path, and true once both files are written.
     */
    private boolean prepareToUpload(Uri pictureUri) {
        File fileAmazon = null;
        File fileThumb = null;
        fileAmazon = ImageUtils.getImageWithName(requireContext(), "avatar");
        fileThumb = ImageUtils.getImageWithName(requireContext(), "avatar_thumbnail");
        FileOutputStream outStreamAmazon = null;
        FileOutputStream outStreamThumb = null;
        try {
            String path = FileUtils.getPath(getContext(),
                    pictureUri);
            Bitmap sizedBitmap = ImageUtils.decodeSampledBitmapFromFile(
                    path, AVATAR_SIZE, AVATAR_SIZE);
            Bitmap sizedThumb = ImageUtils.decodeSampledBitmapFromFile(path,
                    AVATAR_THUMBNAIL_SIZE, AVATAR_THUMBNAIL_SIZE);
            sizedBitmap = ImageUtils.rotateBitmap(path, sizedBitmap);
            sizedThumb = ImageUtils.rotateBitmap(path, sizedThumb);
            // append false overwrites the avatar files left by any earlier upload.
            outStreamAmazon = new FileOutputStream(fileAmazon, false);
            outStreamThumb = new FileOutputStream(fileThumb, false);
            Bitmap scaledBitmap = ImageUtils.scaleBitmap(sizedBitmap, AVATAR_SIZE);
            Bitmap scaledThumb = ImageUtils.scaleBitmap(sizedThumb, AVATAR_THUMBNAIL_SIZE);
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 80, outStreamAmazon);
            scaledThumb.compress(Bitmap.CompressFormat.JPEG, 80, outStreamThumb);
            outStreamAmazon.close();
            outStreamThumb.close();
            sizedBitmap.recycle();
            scaledBitmap.recycle();
            scaledThumb.recycle();
        } catch (Exception oEx) {
            return false;
        } finally {
            // Closes the streams again when an exception skipped the explicit close; closeQuietly
            // ignores null streams and IOExceptions.
            closeQuietly(outStreamAmazon);
            closeQuietly(outStreamThumb);
        }
        return true;
    }

    private static void closeQuietly(FileOutputStream stream) {
        if (stream == null) return;
        try {
            stream.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * One subject per upload, created anew for each RESULT_OK. Each emits true on COMPLETED and
     * false on CANCELED or FAILED, feeding the zip in onActivityResult.
     */
    private PublishSubject<Boolean> mAvatarPublisher;
    private PublishSubject<Boolean> mAvatarThumbnailPublisher;

    /**
     * Uploads the "avatar" file written by prepareToUpload under the key fileName. The listener is
     * removed once the transfer reaches a final state.
     */
    private void uploadImage(String fileName) {

        File imageFile = ImageUtils.getImageWithName(requireContext(), "avatar");

        final TransferObserver observer = AmazonS3Wisuki.getInstance(getContext()).uploadAvatarFile(imageFile, fileName);
        observer.setTransferListener(new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState state) {
                Log.d(TAG, "onStateChanged: " + id + ", " + state);
                switch (state) {
                    case COMPLETED:
                        // On success the progress dialog stays up; setImageURL dismisses it after
                        // the API call.
                        mAvatarPublisher.onNext(true);
                        observer.cleanTransferListener();
                        break;
                    case CANCELED:
                    case FAILED:
                        mAvatarPublisher.onNext(false);
                        // Each failed upload shows its own snackbar, so if both uploads fail two
                        // are shown.
                        Snackbar.make(mRootView, getString(R.string.Unknown_Error), Snackbar.LENGTH_SHORT).show();
                        progressDialog.dismiss();
                        observer.cleanTransferListener();
                        break;
                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                Log.d(TAG, String.format("onProgressChanged: %d, total: %d, current: %d",
                        id, bytesTotal, bytesCurrent));
            }

            @Override
            public void onError(int id, Exception ex) {
                // Only logs. The result reaches zip through onStateChanged.
                Log.e(TAG, "Error during upload: " + id, ex);
            }
        });
    }

    /**
     * Sends an empty URL to clear the picture. On success it empties both image ids, saves the
     * user in the session and broadcasts the session change.
     */
    private void deletePicture() {
        progressDialog.show();
        CommunityApi.setProfileImageUrl(getContext(), mUser, "", new CommunityRequestDone<Boolean>() {
            @Override
            public void onSuccess(Boolean couldResolve) {
                mSocialUser.setUserImageId("");
                mSocialUser.setUserThumbImageId("");
                Session.getInstance(getContext()).setSocialUser(mSocialUser);
                Broadcaster.sendNewSessionBroadcast(getContext());
                Toast.makeText(getContext(), "Image updated", Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();
            }

            @Override
            public void onError(ErrorCode errorCode) {
                Snackbar.make(mRootView, getString(R.string.Unknown_Error), Snackbar.LENGTH_SHORT).show();
                progressDialog.dismiss();
            }
        });
    }

    private void setImageURL(final String fileName) {
        final String imageUrl = "https://" + AmazonS3Wisuki.avatarURL + fileName;
        CommunityApi.setProfileImageUrl(getContext(), mUser, imageUrl, new CommunityRequestDone<Boolean>() {
            @Override
            public void onSuccess(Boolean couldResolve) {
                mSocialUser.setUserImageId(imageUrl);
                mSocialUser.setUserThumbImageId(imageUrl + "_thumbnail");
                Session.getInstance(getContext()).setSocialUser(mSocialUser);
                Broadcaster.sendNewSessionBroadcast(getContext());
                Toast.makeText(getContext(), "Image updated", Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();
            }

            @Override
            public void onError(ErrorCode errorCode) {
                progressDialog.dismiss();
                Snackbar.make(mRootView, getString(R.string.Unknown_Error), Snackbar.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Same as uploadImage, but uploads the "avatar_thumbnail" file under fileName + "_thumbnail"
     * and reports to mAvatarThumbnailPublisher.
     */
    private void uploadThumbnail(String fileName) {
        final String thumbName = fileName + "_thumbnail";

        File imageFile = ImageUtils.getImageWithName(requireContext(), "avatar_thumbnail");

        final TransferObserver observer = AmazonS3Wisuki.getInstance(getContext()).uploadAvatarFile(imageFile, thumbName);
        observer.setTransferListener(new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState state) {
                Log.d(TAG, "onStateChanged: " + id + ", " + state);
                switch (state) {
                    case COMPLETED:
                        mAvatarThumbnailPublisher.onNext(true);
                        observer.cleanTransferListener();
                        break;
                    case CANCELED:
                    case FAILED:
                        mAvatarThumbnailPublisher.onNext(false);
                        Snackbar.make(mRootView, getString(R.string.Unknown_Error), Snackbar.LENGTH_SHORT).show();
                        progressDialog.dismiss();
                        observer.cleanTransferListener();
                        break;
                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                Log.d(TAG, String.format("onProgressChanged: %d, total: %d, current: %d",
                        id, bytesTotal, bytesCurrent));
            }

            @Override
            public void onError(int id, Exception ex) {
                Log.e(TAG, "Error during upload: " + id, ex);
            }
        });
    }



    @Override
    public void onNewNotificationReceived() {
        super.onNewNotificationReceived();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // PermissionsActivity reports granted storage access with PERMISSIONS_GRANTED, so the
        // gallery opens now.
        if (requestCode == REQUEST_PERMISSION && resultCode == PermissionsActivity.PERMISSIONS_GRANTED) {
            selectPictureFromGallery();
        }
        // The subjects and the progress dialog are set up for any RESULT_OK, before the request
        // code is checked.
        if (resultCode == Activity.RESULT_OK) {
            mAvatarPublisher = PublishSubject.create();
            progressDialog.show();
            mAvatarThumbnailPublisher = PublishSubject.create();
            // zip fires once both subjects have emitted and pairs their first results. The URL is
            // stored only if both are true; on a false, the failing upload has already dismissed
            // the dialog.
            Observable.zip(mAvatarThumbnailPublisher, mAvatarPublisher, new Func2<Boolean,
                    Boolean, Object>() {
                @Override
                public Object call(Boolean isOKThumbnail, Boolean isOKImage) {
                    if (isOKThumbnail && isOKImage) {
                        setImageURL(mAmazonFileName);
                    }
                    return null;
                }
            }).subscribe();
            if (requestCode == REQUEST_IMAGE || requestCode == TAKE_PIC) {
                // A gallery result carries its URI in the intent data. A camera result has none,
                // because of EXTRA_OUTPUT, so the URI comes from mPhotoFile.
                Uri selectedImage = (requestCode == REQUEST_IMAGE ? intent.getData() : Uri.fromFile(mPhotoFile));
                // Shows the local image at once, before any upload finishes.
                mThumbImage.setImageURI(selectedImage);
                final Uri selectedImageUri = selectedImage;
                // defer runs prepareToUpload only on subscription, so the decoding and writing
                // happen on the io scheduler. The result is delivered on the main thread, where
                // views are touched and the uploads start.
                Observable.defer(new Func0<Observable<Boolean>>() {
                    @Override
                    public Observable<Boolean> call() {
                        return Observable.just(prepareToUpload(selectedImageUri));
                    }
                })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<Boolean>() {
                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable e) {

                            }

                            @Override
                            public void onNext(Boolean filesReady) {
                                if (filesReady) {
                                    // A fresh UUID per upload gives each avatar a new key, and it
                                    // is stored for the zip callback.
                                    mAmazonFileName = UUID.randomUUID().toString();
                                    // Both uploads run at the same time, and their order does not
                                    // matter to zip.
                                    uploadImage(mAmazonFileName);
                                    uploadThumbnail(mAmazonFileName);
                                } else {
                                    // Preparing failed, so neither subject will emit and zip never
                                    // fires; the dialog is dismissed here.
                                    Snackbar.make(mProfileHeaderView, getString(R.string.Unknown_Error), Snackbar.LENGTH_SHORT).show();
                                    progressDialog.dismiss();
                                }
                            }
                        });
            }
        }
    }

    @Override
    public void onSessionChanged() {
        super.onSessionChanged();
        if (!(mUser instanceof LoggedUser)) {
            mSessionChangedPending = true;
        }
    }
}
