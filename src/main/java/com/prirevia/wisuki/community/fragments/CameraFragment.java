/*
 * Runs a camera screen on the legacy android.hardware.Camera API: a TextureView shows a cropped
 * 4:3 preview, the take-picture button saves a JPEG, and the record control captures video with
 * MediaRecorder, each result then opened in a PreviewMediaFragment. onCreateView sizes the layout
 * and calls initCamera once the camera permission is held; the inner surface listener opens and
 * configures the camera when the texture is ready and releases it when the texture is destroyed.
 * Several members share mCamera: it is null whenever the device is released, and loadCamera opens
 * a new one only in that state. mRotation, kept current by an orientation listener, feeds picture
 * rotation, video orientation and front-camera mirroring. Video follows a fixed order: a
 * background task prepares and starts the recorder, and the finish callback waits for it before
 * stopping, publishing or deleting the file, then hands the camera back.
 */
package com.prirevia.wisuki.community.fragments;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.prirevia.wisuki.R;
import com.prirevia.wisuki.community.activities.GalleryActivity;
import com.prirevia.wisuki.community.activities.PermissionsActivity;
import com.prirevia.wisuki.community.models.MediaMetadata;
import com.prirevia.wisuki.community.ui.PreviewPostGallery;
import com.prirevia.wisuki.community.ui.RecLayout;
import com.prirevia.wisuki.community.ui.RecTimer;
import com.prirevia.wisuki.community.util.ImageUtils;
import com.prirevia.wisuki.community.util.PermissionsChecker;
import com.prirevia.wisuki.community.util.VideoUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CameraFragment extends ShareMediaFragment {

    private final String TAG = "CameraFragment";
    /**
     * Checked before initCamera, changeFlash, switchCamera and takePicture touch the camera; when
     * lacking, those actions do nothing.
     */
    public static final String[] CAMERA_PERMISSIONS = {Manifest.permission.CAMERA};
    /**
     * Matched in onActivityResult: only a permissions result with this code and a granted status
     * starts the camera.
     */
    private static final int REQUEST_CODE = 0;
    private PermissionsChecker checker;
    /**
     * Holds CAMERA_FACING_BACK or CAMERA_FACING_FRONT; the surface listener reopens this camera,
     * and the picture callback mirrors images only for the front one.
     */
    private int mCurrentCamera;
    @BindView(R.id.cameraPreviewRL)
    RelativeLayout mCameraPreviewRelativeLayout;
    @BindView(R.id.cameraPreview)
    TextureView mCameraPreview;
    @BindView(R.id.cameraFlashIV)
    ImageView mCameraFlashImageView;
    @BindView(R.id.takePicIV)
    ImageView mTakepic;
    @BindView(R.id.cameraSwitchIV)
    ImageView mSwitchCamera;
    @BindView(R.id.buttomLayout)
    RelativeLayout mButtomRelativeLayout;
    @BindView(R.id.recLayout)
    public RecLayout mRecLayout;
    /**
     * Null after release (surface destroyed, camera switch) or when opening failed; loadCamera
     * opens a new camera only while this is null.
     */
    Camera mCamera;
    private Camera.Parameters mParameters;
    private MediaRecorder mMediaRecorder;
    private String videoFileName;
    private MediaPrepareTask mPrepareTask;
    private OrientationEventListener mOrientationEventListener;
    private RelativeLayout mAuxiliarToolbar;
    private RelativeLayout mRootView;
    /**
     * Degrees in steps of 90, written by the orientation listener and read as the JPEG rotation,
     * the video orientation hint and the angle in mirrorImage.
     */
    private int mRotation;
    private CameraSurfaceTextureListener mCameraSurfaceTextureListener;
    /**
     * Filled by configureCamera: preview and picture sizes are the tallest 4:3 ones, the native
     * size the largest by area.
     */
    private Camera.Size mPreviewSize, mPictureSize, mNativeSize;
    private static Camera.CameraInfo mCameraInfo;
    private FlashStatus mFlashStatus;
    /**
     * Pixel size of the default display, read once in onCreateView; the screen width also sets the
     * square visible part of the preview.
     */
    private int mScreenWidth, mScreenHeight;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = (RelativeLayout) inflater.inflate(R.layout.fragment_camera,null,false);
        mAuxiliarToolbar = (RelativeLayout)inflater.inflate(R.layout.gallery_toolbar, null, false);
        // Binds the annotated views and click handlers against the inflated root, so the fields
        // are usable from here on.
        ButterKnife.bind(this,mRootView);

        checker = new PermissionsChecker(getActivity());

        //Get the Screen Size
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        mScreenWidth = size.x;
        mScreenHeight = size.y;

        //Set the height of the container to screen height
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams ) mCameraPreviewRelativeLayout.getLayoutParams();
        // The preview container spans the full screen height; calculatePreviewSize later crops the
        // TextureView inside it with negative margins.
        layoutParams.height = mScreenHeight;
        mCameraPreviewRelativeLayout.requestLayout();

        // Size the bottom controls once the root view has been laid out
        mRootView.post(new Runnable() {
            @Override
            public void run() {
                // calculate container height here
                int cameraContainerHeight=mRootView.getHeight() - getResources().getDimensionPixelSize(R.dimen.toolbar_height);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mButtomRelativeLayout.getLayoutParams();
                // get the buttons size
                int buttonMaxSize = (int) getContext().getResources().getDimension(R.dimen.take_picture_icon_max_size);
                // The bottom bar gets what is left after the toolbar, a square of screen width and
                // the top margin, e.g. root 1920 minus toolbar 168 is 1752, minus width 1080 and
                // margin 32 gives 640.
                int buttonsHeight = (int) (cameraContainerHeight - mScreenWidth - getContext().getResources().getDimension(R.dimen.gallery_margin_top));
                params.height = buttonsHeight;
                int margin = (int) getContext().getResources().getDimension(R.dimen.margin_take_picture);
                int buttonsHeightWithMargins = buttonsHeight - margin * 2;

                //take pic button should be the size of the container minus margins or the max allowed size
                int sizeButton=buttonsHeightWithMargins>buttonMaxSize?buttonMaxSize:buttonsHeightWithMargins;

                mTakepic.getLayoutParams().height = sizeButton;
                ViewGroup.LayoutParams rec = mRecLayout.getLayoutParams();
                rec.height = sizeButton;
                rec.width = sizeButton;

                mTakepic.requestLayout();
                mRecLayout.requestLayout();
                mButtomRelativeLayout.requestLayout();
            }
        });

        // Without the permission the camera is left unopened here; onActivityResult calls
        // initCamera after a grant.
        if(!checker.lacksPermissions(CAMERA_PERMISSIONS)){
            initCamera();
        }
        // RecLayout drives video: onStart begins recording in the background, onFinish ends it and
        // decides whether the clip is kept.
        mRecLayout.setCounterListener(new RecTimer.CounterListener(){
            @Override
            public void onStart() {
                // A new task per recording, as an AsyncTask instance can only be executed once.
                mPrepareTask = new MediaPrepareTask();
                mPrepareTask.execute(null, null, null);
            }
            @Override
            public void onUpdate(long millisUntilFinished) {
            }
            @Override
            public void onFinish(boolean shouldPublish) {
                // Wait until the prepare task has finished with the recorder.
                try {
                    // get blocks until doInBackground has returned, so the recorder is either
                    // started or already released before stop is attempted; any failure of the
                    // wait is ignored.
                    mPrepareTask.get();
                } catch (Exception e) {
                }
                try {
                    // A RuntimeException from stop leaves an unusable file, so it is deleted and
                    // publishing is cancelled; a null recorder after a failed prepare also ends up
                    // here as a NullPointerException.
                    mMediaRecorder.stop();
                } catch (RuntimeException stopException) {
                    File f = new File(VideoUtil.getPathToVideoFile(requireContext(), videoFileName));
                    Log.d(TAG,"RuntimeException: stop() is called immediately after start()");
                    f.delete();
                    shouldPublish = false;
                }
                // A kept clip is wrapped in MediaMetadata and previewed from 0 to its full
                // duration in a fragment added on main_layout with a back-stack entry; otherwise
                // the file is removed.
                if(shouldPublish) {
                    MediaMetadata mediaMetadata=new MediaMetadata(VideoUtil.getPathToVideoFile(requireContext(),videoFileName));
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    PreviewMediaFragment preViewFragment = PreviewMediaFragment.newInstance(mediaMetadata,0,mediaMetadata.getDuration(), true);
                    fragmentManager.beginTransaction().add(R.id.main_layout, preViewFragment).addToBackStack(null).commit();
                } else {
                    File f = new File(VideoUtil.getPathToVideoFile(requireContext(), videoFileName));
                    f.delete();
                }
                // releaseMediaRecorder relocks the camera only when a recorder exists, so the lock
                // afterwards returns the camera to this process in both cases.
                releaseMediaRecorder();
                mCamera.lock();
            }
        });

        ((GalleryActivity) getActivity()).getToolBar().bringToFront();

        return mRootView;
    }

    /**
     * Prepares and starts the recorder off the main thread; the Boolean result is always true, and
     * the only consumer is the get call in onFinish.
     */
    class MediaPrepareTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {
            // initialize video camera
            if (prepareVideoRecorder()) {
                // Camera is available and unlocked, MediaRecorder is prepared,
                // now you can start recording
                mMediaRecorder.start();
            }
            return true;
        }
    }

    /**
     * MediaRecorder needs this order: camera unlocked before setCamera, sources before the
     * profile, profile before the output file, prepare last. Any exception releases the recorder
     * and returns false. The name is fixed, so each recording writes to the same path from
     * VideoUtil.
     */
    private boolean prepareVideoRecorder(){
        videoFileName="video";
        try {
            List<Camera.Size> videoSizes = mCamera.getParameters().getSupportedVideoSizes();
            // getSupportedVideoSizes returns null when video uses the preview sizes, so those are
            // used as the fallback list.
            if (videoSizes == null) videoSizes = mCamera.getParameters().getSupportedPreviewSizes();
            // Tallest size within 0.1 of 4:3; a null result fails on the next line and is caught
            // below, returning false.
            Camera.Size videoSize=mCameraSurfaceTextureListener.getMaximumResolutionAtRatio(videoSizes,(double)4/3);
            // The high-quality profile keeps its encoders and bit rates but takes the chosen frame
            // size.
            CamcorderProfile mCamcorderProfile= CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
            mCamcorderProfile.videoFrameWidth=videoSize.width;
            mCamcorderProfile.videoFrameHeight=videoSize.height;
            // Step 1: Unlock and set camera to MediaRecorder
            mCamera.unlock();
            mMediaRecorder = new MediaRecorder();
            mMediaRecorder.setCamera(mCamera);
            // Step 2: Set sources
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
            mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            // Step 3: Set a CamcorderProfile
            mMediaRecorder.setProfile(mCamcorderProfile);
            // Rotation from the orientation listener is stored as a hint so players turn the clip
            // upright.
            mMediaRecorder.setOrientationHint(mRotation);
            // Step 4: Set output file
            mMediaRecorder.setOutputFile(VideoUtil.getPathToVideoFile(requireContext(),videoFileName));
            // Step 5: Prepare configured MediaRecorder
            mMediaRecorder.prepare();
        } catch (Exception e) {
            releaseMediaRecorder();
            return false;
        }
        return true;
    }

    /**
     * Resets and releases the recorder and clears the field, so a second call does nothing; the
     * camera is locked again so preview and pictures work afterwards.
     */
    private void releaseMediaRecorder(){
        if (mMediaRecorder != null) {
            // clear recorder configuration
            mMediaRecorder.reset();
            // release the recorder object
            mMediaRecorder.release();
            mMediaRecorder = null;
            // Lock camera for later use i.e taking it back from MediaRecorder
            mCamera.lock();
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // PermissionsActivity reports its outcome through resultCode; other results leave the
        // camera closed.
        if (requestCode == REQUEST_CODE && resultCode == PermissionsActivity.PERMISSIONS_GRANTED) {
            initCamera();
        }
    }

    /**
     * Sets flash to OFF, starts orientation tracking, installs the surface listener, opens the
     * back camera and sizes the preview; the preview itself starts when the surface texture
     * becomes available.
     */
    private void initCamera(){
        mFlashStatus = FlashStatus.OFF;

        mOrientationEventListener = new OrientationEventListener(getContext()) {
            @Override
            public void onOrientationChanged(int orientation) {
                // ORIENTATION_UNKNOWN arrives when the device lies flat; the last rotation is
                // kept.
                if (orientation == ORIENTATION_UNKNOWN) return;
                Camera.CameraInfo info = new Camera.CameraInfo();
                try {
                    Camera.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, info);
                    // Rounds to the nearest multiple of 90: 44 gives 89/90*90 = 0, 50 gives
                    // 95/90*90 = 90, 330 gives 375/90*90 = 360, which the modulo below turns back
                    // into a 0..359 range.
                    orientation = (orientation + 45) / 90 * 90;
                    int rotation = 0;
                    if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        // For a front camera device rotation counts the other way, e.g. sensor 270
                        // and device 90 give (270 - 90 + 360) % 360 = 180.
                        rotation = (info.orientation - orientation + 360) % 360;
                    } else {  // back-facing camera
                        // E.g. sensor 90 and device 90 give (90 + 90) % 360 = 180.
                        rotation = (info.orientation + orientation) % 360;
                    }
                    mRotation = rotation;
                }catch (Exception e){
                }
            }
        };

        // Devices without an orientation sensor keep mRotation at 0.
        if (mOrientationEventListener.canDetectOrientation()) {
            mOrientationEventListener.enable();
        }

        mCameraSurfaceTextureListener = new CameraSurfaceTextureListener(Camera.CameraInfo.CAMERA_FACING_BACK);
        mCameraPreview.setSurfaceTextureListener(mCameraSurfaceTextureListener);
        mCurrentCamera = Camera.CameraInfo.CAMERA_FACING_BACK;
        mCamera=loadCamera(mCurrentCamera);

        // Only whether the chosen preview size is wider than tall matters to calculatePreviewSize;
        // a null size from an unopened camera is never passed.
        if(mCamera!=null) calculatePreviewSize(mCameraSurfaceTextureListener.getMaximumResolutionAtRatio(mCamera.getParameters().getSupportedPreviewSizes(),(double)4/3));
    }

    /**
     * Video mode shows the record control and hides the picture and camera-switch buttons;
     * prepareToTakePicture reverses this.
     */
    public void prepareToTakeVideo() {
        mRecLayout.setVisibility(View.VISIBLE);
        mTakepic.setVisibility(View.INVISIBLE);
        mSwitchCamera.setVisibility(View.GONE);
    }

    public void prepareToTakePicture() {
        mRecLayout.setVisibility(View.INVISIBLE);
        mTakepic.setVisibility(View.VISIBLE);
        mSwitchCamera.setVisibility(View.VISIBLE);
    }

    /**
     * Scales the TextureView to 4:3 at screen width and shifts it with a negative margin so a
     * screen-width square in the middle stays visible. Example width 1080 with a landscape size:
     * height round(1080*4/3) = 1440, topMargin -180 minus the toolbar top margin plus the toolbar
     * height, trimming 180 px from each end.
     */
    private void calculatePreviewSize(Camera.Size size){
        RelativeLayout toolbar=((GalleryActivity) getActivity()).getToolBar();
        toolbar.bringToFront(); //Bring the toolbar to front

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mCameraPreview.getLayoutParams();
        ConstraintLayout.LayoutParams paramsToolbar = (ConstraintLayout.LayoutParams )toolbar.getLayoutParams();

        if(size.height<size.width){
            params.height = Math.round(mScreenWidth*4F/3);
            params.width = mScreenWidth;
            params.topMargin = (-params.height / 8)
                    - paramsToolbar.topMargin
                    + getResources().getDimensionPixelSize(R.dimen.toolbar_height);
        }else{
            // For a taller-than-wide size the extra length goes sideways: width 1440, leftMargin
            // -180.
            params.width = Math.round(mScreenWidth*4F/3);
            params.height = mScreenWidth;
            params.leftMargin = -params.width / 8;
        }
        mCameraPreview.requestLayout();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        try {
            RelativeLayout toolbar=((GalleryActivity) getActivity()).getToolBar();
            if(isVisibleToUser) {
                maybeStartCameraPreview();
                toolbar.findViewById(R.id.nextIV).setVisibility(View.INVISIBLE);
            }else {
                maybeStopCameraPreview();
                toolbar.findViewById(R.id.nextIV).setVisibility(View.VISIBLE);
            }
            ((TextView) toolbar.findViewById(R.id.titleTV)).setText(getString(R.string.Camera));
        }catch (Exception e){
            //cast exception if getActivity is not able to cast to GalleryActivity
        }
    }

    private void maybeStartCameraPreview(){
    }

    private void maybeStopCameraPreview(){
    }

    /**
     * A camera has a usable flash unless its mode list is null, empty or holds only
     * FLASH_MODE_OFF.
     */
    private boolean hasFlash(Camera camera) {
        List<String> flashModes = camera.getParameters().getSupportedFlashModes();
        if (flashModes != null  && !flashModes.isEmpty()){
            return !(flashModes.size() == 1 && flashModes.get(0).equals(Camera.Parameters.FLASH_MODE_OFF));
        }
        return false;
    }

    @OnClick(R.id.cameraFlashIV)
    public void changeFlash(){
        if(!checker.lacksPermissions(CAMERA_PERMISSIONS)) {
            Camera.Parameters cameraParams = mCamera.getParameters();
            switch (mFlashStatus) {
                case TORCH:
                    mFlashStatus = FlashStatus.OFF;
                    cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    mCameraFlashImageView.setImageResource(R.drawable.camera_flash_off);
                    break;
                case OFF:
                    mFlashStatus = FlashStatus.AUTO;
                    cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                    mCameraFlashImageView.setImageResource(R.drawable.camera_flash_auto);
                    break;
                case AUTO:
                    mFlashStatus = FlashStatus.TORCH;
                    cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    mCameraFlashImageView.setImageResource(R.drawable.camera_flash_on);
                    break;
            }
            mCamera.setParameters(cameraParams);
        }
    }


    @OnClick(R.id.cameraSwitchIV)
    public void switchCamera(){
        if(!checker.lacksPermissions(CAMERA_PERMISSIONS)) {
             mCamera.stopPreview();
             mCamera.release();
             mCamera = null;
             if (mCurrentCamera == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                 mCamera = loadCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
                 if (mCamera != null) {
                     mCameraSurfaceTextureListener.configureCamera(mCamera, mCameraPreview.getSurfaceTexture());
                     mCurrentCamera = Camera.CameraInfo.CAMERA_FACING_BACK;
                 }
             } else {
                 mCamera = loadCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
                 if (mCamera != null) {
                     mCameraSurfaceTextureListener.configureCamera(mCamera, mCameraPreview.getSurfaceTexture());
                     mCurrentCamera = Camera.CameraInfo.CAMERA_FACING_FRONT;
                 }
             }
         }
    }

    @OnClick(R.id.takePicIV)
    public void takePicture() {
        if(!checker.lacksPermissions(CAMERA_PERMISSIONS)) {
            Camera.Parameters parameters = mCamera.getParameters();
            parameters.setRotation(mRotation);
            mCamera.setParameters(parameters);
            mCamera.takePicture(null, null, mPicture);
        }
    }

    /**
     * Returns the already open camera unchanged and ignores cameraId in that case; a new camera
     * gets display orientation 90 for the portrait preview, and its parameters are cached.
     */
    private Camera loadCamera(int cameraId){
        if ((mCamera == null)) {
            mCamera = getCameraInstance(cameraId);
            if(mCamera!=null) {
                mCamera.setDisplayOrientation(90);
                mParameters = mCamera.getParameters();
            }
        }

        return mCamera;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mOrientationEventListener != null) {
            mOrientationEventListener.disable();
        }
        mOrientationEventListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /** A safe way to get an instance of the Camera object. */
    public static Camera getCameraInstance(int cameraId){
        Camera c = null;
        try {
            // With fewer than two cameras the back id is opened whatever was asked; any failure
            // leaves c null.
            c = Camera.getNumberOfCameras()>=2 ?
                    Camera.open(cameraId) :
                    Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
        }
        catch (Exception e){
            // Camera is not available (in use or does not exist) or does not have front camera
        }
        return c; // returns null if camera is unavailable
    }

    /**
     * Ties the camera to the TextureView's life: opens and configures it when the texture appears,
     * stops and releases it when the texture goes, and holds the size-picking helpers.
     */
    private class CameraSurfaceTextureListener implements TextureView.SurfaceTextureListener {
        private int cameraId;
        private final List<Camera.Size> mSupportedPreviewSizes=null;

        public CameraSurfaceTextureListener(int cameraId) {
            this.cameraId = cameraId;
        }
        /**
         * Largest width*height wins, ties keep the first, e.g. 4000x3000 beats 4000x2250; a null
         * list gives null.
         */
        private Camera.Size getNativeCameraSize(List<Camera.Size> sizes){
            if (sizes == null) return null;

            Camera.Size optimalSize = null;
            double maxSize = 0;

            for (Camera.Size size : sizes) {
                double sizeAux = size.width * size.height;
                if (sizeAux > maxSize) {
                    maxSize = sizeAux;
                    optimalSize = size;
                }
            }
            return optimalSize;
        }

        /**
         * Skips sizes whose width/height is more than 0.1 from the target, then keeps the tallest,
         * ties keeping the first. For 4:3: 1920x1080 (1.78) is skipped, 1440x1080 and 640x480
         * (1.33) pass, 1440x1080 wins. Returns null when nothing is within tolerance.
         */
        public Camera.Size getMaximumResolutionAtRatio(List<Camera.Size> sizes, double targetRatio) {
            final double ASPECT_TOLERANCE = 0.1;
            Camera.Size optimalSize = null;
            double maxSize = Integer.MIN_VALUE;

            for (Camera.Size size : sizes) {
                double ratio = (double) size.width / size.height;
                if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;
                if (size.height > maxSize) {
                    optimalSize = size;
                    maxSize=size.height;
                }
            }
            return optimalSize;
        }

        private Camera.Size getOptimalSize(List<Camera.Size> sizes, int w, int h) {
            double targetRatio = (double)h / w;

            if (sizes == null) return null;

            Camera.Size optimalSize = null;
            double minDiffRatio = Double.MAX_VALUE;
            double minDiffHeight = Double.MAX_VALUE;
            double ratio = Double.MAX_VALUE;

            int targetHeight = h;

            // Look for an image with the same ratio
            for (Camera.Size size : sizes) {
                ratio = (double) size.width / size.height;
                if (Math.abs(ratio - targetRatio) > minDiffRatio) continue;
                if (Math.abs(size.height - targetHeight) < minDiffHeight) {
                    optimalSize = size;
                    minDiffHeight = Math.abs(size.height - targetHeight);
                }
                minDiffRatio = ratio;
            }

            // in case there is no image with the same ratio
            if (optimalSize == null) {
                minDiffHeight = Double.MAX_VALUE;
                for (Camera.Size size : sizes) {
                    if (Math.abs(size.height - targetHeight) < minDiffHeight) {
                        optimalSize = size;
                        minDiffHeight = Math.abs(size.height - targetHeight);

                    }
                }
            }
            return optimalSize;
        }

        /**
         * Shows the flash icon only when hasFlash holds, picks 4:3 preview and picture sizes,
         * turns on continuous picture focus where listed, and applies the parameters before
         * attaching the texture and starting preview, since the preview size must be set before
         * preview runs. An IOException from setPreviewTexture is swallowed.
         */
        public void configureCamera(Camera camera, SurfaceTexture surface){

            if(hasFlash(camera)){
                mCameraFlashImageView.setVisibility(View.VISIBLE);
            }else{
                mCameraFlashImageView.setVisibility(View.INVISIBLE);
            }

            Camera.Parameters mParameters = camera.getParameters();
            mPreviewSize = getMaximumResolutionAtRatio(mParameters.getSupportedPreviewSizes(),(double)4/3);
            mPictureSize = getMaximumResolutionAtRatio(mParameters.getSupportedPictureSizes(),(double)4/3);
            mNativeSize = getNativeCameraSize(mParameters.getSupportedPictureSizes());
            try {
                if(mParameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    mParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                }

                mParameters.setPreviewSize(mPreviewSize.width,mPreviewSize.height);
                mParameters.setPictureSize(mPictureSize.width,mPictureSize.height);
                camera.setParameters(mParameters);

                camera.setPreviewTexture(surface);
                camera.startPreview();

            } catch (IOException ioe) {
            }
        }

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            mCamera = loadCamera(mCurrentCamera);
            if (mCamera != null) {
                this.configureCamera(mCamera, surface);
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            // Ignored, Camera does all the work for us
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            if (mCamera != null) {
                mCamera.stopPreview();
                mCamera.release();
                mCamera = null;
            }
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {

        }
    }

    /**
     * Receives the JPEG bytes, saves them, publishes the file to the media store and opens the
     * preview screen.
     */
    private Camera.PictureCallback mPicture = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            // takePicture stops the preview, so it is restarted first to keep the live view
            // running.
            camera.startPreview();

            // 1: image media type
            File pictureFile = ImageUtils.getOutputMediaFile(1);
            if (pictureFile == null) {
                Log.d(TAG, "Error creating media file, check storage permissions");
                return;
            }

            try {
                // Front-camera shots are decoded, mirrored and re-encoded; back-camera bytes are
                // written unchanged.
                if (mCurrentCamera == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    mirrorImage(data, pictureFile);
                } else {
                    FileOutputStream fos = new FileOutputStream(pictureFile);
                    fos.write(data);
                    fos.close();
                }

                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                // A one-image gallery, index 0, is built for the preview fragment.
                PreviewPostGallery.PreviewGallery previewList = new PreviewPostGallery.PreviewGallery();
                previewList.addImage(new PreviewPostGallery.PreviewImage(0,pictureFile.getAbsolutePath()));
                PreviewMediaFragment preViewFragment = PreviewMediaFragment.newInstance(previewList, true);

                ArrayList<String> pathList=new ArrayList<>();
                pathList.add(pictureFile.getAbsolutePath());
                // Scanning runs asynchronously; when done, an explicit NEW_PICTURE broadcast with
                // the content Uri is sent to GalleryFragment.CameraReceiver so the gallery can
                // pick up the file.
                MediaScannerConnection.scanFile(getActivity(),
                        pathList.toArray(new String[pathList.size()]), null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri){
                                final Intent intent = new Intent(getActivity(), GalleryFragment.CameraReceiver.class);
                                intent.setAction("android.hardware.action.NEW_PICTURE");
                                intent.setData(uri);
                                getActivity().sendBroadcast(intent);
                            }
                });
                // The preview opens without waiting for the scan, in main_layout with a back-stack
                // entry.
                fragmentManager.beginTransaction()
                        .add(R.id.main_layout, preViewFragment).addToBackStack(null).commit();

            } catch (FileNotFoundException e) {
                Log.d(TAG, "File not found: " + e.getMessage());
            } catch (IOException e) {
                Log.d(TAG, "Error accessing file: " + e.getMessage());
            }
        }

        // Decodes the JPEG, mirrors then rotates it by mRotation (postConcat then postRotate
        // applies the mirror first), re-encodes at quality 100 over pictureFile, and recycles both
        // bitmaps after use.
        private void mirrorImage(byte[] data, File pictureFile) throws IOException {
            Matrix matrix = new Matrix();
            android.hardware.Camera.CameraInfo cameraInfo = new android.hardware.Camera.CameraInfo();
            android.hardware.Camera.getCameraInfo(android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT, cameraInfo);
            int degree=mRotation;
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

            // Recreate the rotated bitmap
            int width=bitmap.getWidth();
            int height=bitmap.getHeight();
            // Setup matrix
            if (cameraInfo.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT) {
                Matrix matrixMirrorY = new Matrix();
                // Row-major 3x3 matrix mapping x to -x and leaving y, i.e. a horizontal flip;
                // createBitmap shifts the result back to positive coordinates.
                matrixMirrorY.setValues(new float[] { -1, 0, 0, 0, 1, 0, 0, 0, 1 });

                matrix.postConcat(matrixMirrorY);
            }
            matrix.postRotate(degree);
            Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap,0,0,width,height,matrix,true);
            bitmap.recycle();
            FileOutputStream fos = new FileOutputStream(pictureFile);
            rotatedBitmap.compress(Bitmap.CompressFormat.JPEG,100,fos);
            fos.close();
            rotatedBitmap.recycle();
        }
    };


    /**
     * Declaration order matches neither the cycle nor the start state; changeFlash defines the
     * OFF, AUTO, TORCH order.
     */
    enum FlashStatus{
        TORCH,OFF,AUTO
    }
}
