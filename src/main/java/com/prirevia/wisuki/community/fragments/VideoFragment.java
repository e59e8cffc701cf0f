/*
 * Records video through the android.hardware.Camera API and MediaRecorder. onCreateView sizes the
 * layout and wires RecLayout's timer. Its onStart runs MediaPrepareTask to configure and start the
 * recorder off the UI thread. Its onFinish waits for that task, stops recording, and then either
 * opens PreviewMediaFragment on the file or deletes it. initCamera opens camera 0, starts an
 * orientation listener that keeps mRotation current for the recorder, and installs a
 * SurfaceTextureListener that configures the preview once the TextureView has a surface. The
 * camera must be unlocked while the recorder holds it and locked again when the recorder is
 * released; onPause releases both, and onResume reattaches to a surface that still exists.
 */
package com.prirevia.wisuki.community.fragments;

import android.Manifest;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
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

import androidx.fragment.app.FragmentManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.prirevia.wisuki.R;
import com.prirevia.wisuki.community.activities.GalleryActivity;
import com.prirevia.wisuki.community.activities.PermissionsActivity;
import com.prirevia.wisuki.community.models.MediaMetadata;
import com.prirevia.wisuki.community.ui.RecLayout;
import com.prirevia.wisuki.community.ui.RecTimer;
import com.prirevia.wisuki.community.util.PermissionsChecker;
import com.prirevia.wisuki.community.util.VideoUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Camera fragment for the Community Gallery.
 */
public class VideoFragment  extends ShareMediaFragment {

    private final String TAG = "CameraFragment";
    /**
     * Request code matched in onActivityResult; a result of PERMISSIONS_GRANTED under this code
     * opens the camera.
     */
    private static final int REQUEST_CODE = 0; //Manifest Permission Code
    private static Camera.CameraInfo mCameraInfo;
    private PermissionsChecker checker; // Manifest Permission Check
    /**
     * Both permissions must be granted, as checked by lacksPermissions, before onCreateView opens
     * the camera directly.
     */
    public static final String[] CAMERA_PERMISSIONS = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO};

    private CameraSurfaceTextureListener mCameraSurfaceTextureListener;
    /**
     * Filled by configureCamera: the native size is the largest picture size by area, and the
     * preview and picture sizes are the tallest sizes close to 4:3.
     */
    private Camera.Size mNativeSize;
    private Camera.Size mPreviewSize;
    private Camera.Size mPictureSize;
    /**
     * Display size in pixels, read once in onCreateView and used by both layout calculations.
     */
    private int mScreenWidth;
    private int mScreenHeight;
    private RelativeLayout mRootView;
    private RelativeLayout mAuxiliarToolbar;
    private OrientationEventListener mOrientationEventListener;

    //camera and parameters
    private Camera.Parameters mParameters;
    /**
     * Camera index passed to loadCamera; initCamera sets it to 0.
     */
    private int mCurrentCamera;
    /**
     * Orientation hint in degrees, a multiple of 90, written by the orientation listener and read
     * when the recorder is prepared; it stays 0 until the first sensor callback.
     */
    private int mRotation; //camera orientation
    /**
     * Set to the same name for every recording, so each recording writes to the same path.
     */
    private String videoFileName;

    @BindView(R.id.buttomLayout)
    RelativeLayout mButtomRelativeLayout;
    @BindView(R.id.cameraPreview)
    TextureView mCameraPreview;
    @BindView(R.id.cameraPreviewRL)
    RelativeLayout mCameraPreviewRelativeLayout;
    @BindView(R.id.cameraFlashIV)
    ImageView mCameraFlashImageView;
    @BindView(R.id.takePicIV)
    ImageView mTakePicImageView;
    @BindView(R.id.recLayout)
    public RecLayout mRecLayout;

    enum FlashStatus {TORCH, OFF, AUTO}

    private FlashStatus mFlashStatus;
    /**
     * Null whenever no camera is open; loadCamera opens it, and releaseCamera or
     * onSurfaceTextureDestroyed release it and set it back to null.
     */
    Camera mCamera;
    /**
     * Non-null only between prepareVideoRecorder and releaseMediaRecorder.
     */
    private MediaRecorder mMediaRecorder;
    private MediaPrepareTask mMediaPrepareTask;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated with no parent, so the view is returned unattached for the fragment host to
        // add.
        mRootView = (RelativeLayout) inflater.inflate(R.layout.fragment_camera, null, false);
        mAuxiliarToolbar = (RelativeLayout) inflater.inflate(R.layout.gallery_toolbar, null, false);

        ButterKnife.bind(this, mRootView);
        // Hidden because this screen only records video.
        mTakePicImageView.setVisibility(View.GONE);

        checker = new PermissionsChecker(getActivity());
        Display mDisplay = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        mDisplay.getSize(size);

        mScreenWidth = size.x;
        mScreenHeight = size.y;

        //hide flash button
        mCameraFlashImageView.setVisibility(View.GONE);

        //change camera preview size
        RelativeLayout.LayoutParams previewLayoutParams = (RelativeLayout.LayoutParams)
                mCameraPreviewRelativeLayout.getLayoutParams();

        // The preview container is made as tall as the whole display.
        previewLayoutParams.height = mScreenHeight;
        mCameraPreviewRelativeLayout.requestLayout();

        // RecLayout's timer drives recording: onStart begins it, onFinish ends it and decides
        // whether the file is kept.
        mRecLayout.setCounterListener(new RecTimer.CounterListener() {
            @Override
            public void onStart() {
                mMediaPrepareTask = new MediaPrepareTask();
                // The three null varargs are ignored by doInBackground.
                mMediaPrepareTask.execute((Void) null, (Void) null, (Void) null);
            }

            @Override
            public void onUpdate(long millisUntilFinished) {
            }

            @Override
            public void onFinish(boolean save) {
                boolean recordSuccess;
                // get() blocks the UI thread until doInBackground returns, so stop() never runs
                // while the recorder is still being prepared; any exception from waiting is
                // ignored and stopping goes ahead.
                try {
                    // Waits until the task started in onStart has finished preparing the recorder.
                    mMediaPrepareTask.get();
                } catch (Exception e) {
                }
                try {
                    // MediaRecorder.stop throws RuntimeException when no valid data was recorded,
                    // for example when the timer ends right after starting. If preparation failed,
                    // the recorder field is null and the NullPointerException, also a
                    // RuntimeException, is handled the same way.
                    mMediaRecorder.stop();
                    // The save flag from RecLayout decides whether a successfully stopped
                    // recording is kept.
                    recordSuccess = save;
                } catch (RuntimeException e) {
                    File videoFile = new File(VideoUtil.getPathToVideoFile(requireContext(), videoFileName));
                    Log.d(TAG, "RuntimeException: stop() is called immediately after start()");
                    videoFile.delete(); // we delete the created video file here.
                    recordSuccess = false;
                }

                if(recordSuccess) {
                    // Metadata is read from the recorded file, and its duration is passed to the
                    // preview screen.
                    MediaMetadata videoMetadata = new MediaMetadata(VideoUtil.getPathToVideoFile(requireContext(), videoFileName));
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    PreviewMediaFragment myFragment = PreviewMediaFragment.newInstance(
                            videoMetadata, 0, videoMetadata.getDuration(), true
                    );
                    // The preview is added over main_layout and put on the back stack, so Back
                    // returns to the camera.
                    fm.beginTransaction().add(R.id.main_layout, myFragment).addToBackStack(null).commit();
                } else {
                    File videoFile = new File(VideoUtil.getPathToVideoFile(requireContext(), videoFileName));
                    videoFile.delete();
                }
                // Releasing the recorder also locks the camera back to this fragment.
                releaseMediaRecorder();
                mCamera.lock();
            }
        });


        // Posted so that mRootView has been measured and getHeight returns its real height.
        mRootView.post(new Runnable() {
            @Override
            public void run() {
                int h = mRootView.getHeight() - getResources().getDimensionPixelSize(R.dimen.toolbar_height);
                float d = getContext().getResources().getDimension(R.dimen.gallery_margin_top);
                RelativeLayout.LayoutParams pickerLayoutParams = (RelativeLayout.LayoutParams)
                        mButtomRelativeLayout.getLayoutParams();

                // The bottom area gets what is left below a screen-width-tall region: for example,
                // a root of 1920, a toolbar of 168, a width of 1080 and a margin of 48 give 1920 -
                // 168 - 1080 - 48 = 624 px. The float margin makes the sum a float, which the cast
                // truncates.
                pickerLayoutParams.height = (int) (h - mScreenWidth - d);
                mButtomRelativeLayout.requestLayout();
            }
        });

        // Without both permissions the camera stays closed until onActivityResult reports a grant.
        if (!checker.lacksPermissions(CAMERA_PERMISSIONS)) {
            initCamera();
        }

        ((GalleryActivity) getActivity()).getToolBar().bringToFront();
        return mRootView;
    }

    /**
     * Prepares a new MediaRecorder on the open camera and returns false after releasing it if any
     * step throws. The calls follow MediaRecorder's required order: unlock the camera, set the
     * camera and sources, then the profile, orientation hint and output file, then prepare. If no
     * supported size is within tolerance of 4:3, videoSize is null, the next line throws, and the
     * method returns false.
     */
    private boolean prepareVideoRecorder(){

        try {
            videoFileName = "video";
            List<Camera.Size> videoSizes = mCamera.getParameters().getSupportedVideoSizes();
            // getSupportedVideoSizes returns null when video uses the same sizes as preview, so
            // the preview sizes are used instead.
            if (videoSizes == null) videoSizes = mCamera.getParameters().getSupportedPreviewSizes();
            Camera.Size videoSize = mCameraSurfaceTextureListener.getMaximumResolutionAtRatio(
                    videoSizes, 4. / 3.);
            // The high-quality profile supplies the encoders and bitrates; only its frame size is
            // replaced with the chosen 4:3 size.
            CamcorderProfile cprof = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
            cprof.videoFrameWidth = videoSize.width;
            cprof.videoFrameHeight = videoSize.height;

        // The camera must be unlocked before MediaRecorder.setCamera so the recorder process can
        // use it.
        mCamera.unlock();

        // Set sources
            mMediaRecorder = new MediaRecorder();
            mMediaRecorder.setCamera(mCamera);
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
            mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mMediaRecorder.setProfile(cprof);
            // Uses the rotation current at preparation time; turning the device during recording
            // does not change the file's orientation.
            mMediaRecorder.setOrientationHint(mRotation);
            mMediaRecorder.setOutputFile(VideoUtil.getPathToVideoFile(requireContext(), videoFileName));
        mMediaRecorder.prepare();

        } catch (Exception e){
            // Any failure, including prepare(), releases the recorder, which also relocks the
            // camera.
            releaseMediaRecorder();
            return false;
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The recorder is released first because releaseMediaRecorder locks mCamera, which must
        // still be open; releaseCamera then frees the camera for other apps.
        releaseMediaRecorder();
        releaseCamera();
        if (mOrientationEventListener != null) {
            // Disabled here and enabled again in onResume.
            mOrientationEventListener.disable();
        }
    }

    private void releaseCamera(){
        if (mCamera != null){
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Runs preparation and start() on a background thread so the UI does not stall. Recording
     * starts only when preparation succeeded; onFinish waits on this task before stopping.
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
     * Resets and releases the recorder, then locks the camera back to this fragment; it expects
     * mCamera to still be open whenever a recorder exists. Calling it with no recorder does
     * nothing.
     */
    private void releaseMediaRecorder(){
        if (mMediaRecorder != null) {
            mMediaRecorder.reset();   // clear recorder configuration
            mMediaRecorder.release(); // release the recorder object
            mMediaRecorder = null;
            mCamera.lock();           // lock camera for later use
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        // Only the permission screen's granted result under this request code opens the camera.
        if (requestCode == REQUEST_CODE && resultCode == PermissionsActivity.PERMISSIONS_GRANTED) { //Accept Permission
            initCamera();
        }
    }

    /**
     * Opens camera 0, starts tracking device orientation for the recording hint, and sizes the
     * preview view. The preview itself starts in the surface listener once the TextureView's
     * surface exists.
     */
    private void initCamera() {

            mFlashStatus = FlashStatus.OFF;

            mOrientationEventListener = new OrientationEventListener(getContext()) {

            @Override
            public void onOrientationChanged(int orientation) {
                // -1 is OrientationEventListener.ORIENTATION_UNKNOWN, reported for example when
                // the device lies flat; the last rotation is kept.
                if (orientation == -1) {
                    return;
                }
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                try {
                    // Reads the sensor orientation of camera 0, the only camera this fragment
                    // opens.
                    Camera.getCameraInfo(0, cameraInfo);
                    // Rounds to the nearest multiple of 90: 44 gives 89 / 90 * 90 = 0, 50 gives 95
                    // / 90 * 90 = 90, and 350 gives 360.
                    orientation = (orientation + 45) / 90 * 90;
                    int rotation = 0;

                    //This calculates the correct value for video orientation metadata
                    if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        // Front camera: the device rotation is subtracted from the sensor
                        // orientation, and adding 360 keeps the value non-negative before the
                        // modulo. For example, a sensor at 270 and a device at 90 give (270 - 90 +
                        // 360) % 360 = 180.
                        rotation = (cameraInfo.orientation - orientation + 360) % 360;
                    } else { // back-facing camera
                        // Back camera: the two angles are added, so a sensor at 90 and a device at
                        // 90 give 180, and a device at 360 gives 90.
                        rotation = (cameraInfo.orientation + orientation) % 360;
                    }
                    mRotation = rotation;
                } catch (Exception e) {
                }
            }
        };

        // Check that the device has a orientation sensor
        if (mOrientationEventListener.canDetectOrientation()) {
            mOrientationEventListener.enable();
        }

        // The view calls this listener when its surface becomes available or is destroyed; it
        // opens, configures and releases the camera.
        mCameraSurfaceTextureListener = new CameraSurfaceTextureListener(0);
        mCameraPreview.setSurfaceTextureListener(mCameraSurfaceTextureListener);
        mCurrentCamera = 0;
        // loadCamera returns the camera already open, if any, instead of opening a second one.
        mCamera = loadCamera(mCurrentCamera);
        // If no camera could be opened, the preview view keeps its layout size.
        if(mCamera != null) {

            //calculate the size of the preview surface
            calculatePreviewSize(mCameraSurfaceTextureListener.getMaximumResolutionAtRatio(
                    mCamera.getParameters().getSupportedPreviewSizes(), 4. / 3.));

        }
    }

    /**
     * Sizes the TextureView to a 4:3 frame at full screen width and shifts it by an eighth of its
     * long side. A landscape size, the usual case for sensors, becomes a portrait view: a width of
     * 1080 gives a height of round(1080 * 4/3) = 1440 and a top margin of -1440 / 8 = -180, minus
     * the toolbar's top margin, plus the toolbar height. A portrait size gives a width of 1440, a
     * height of 1080 and a left margin of -180.
     */
    private void calculatePreviewSize(Camera.Size previewSize) {

        RelativeLayout toolbar = ((GalleryActivity) getActivity()).getToolBar();
        toolbar.bringToFront();

        RelativeLayout.LayoutParams previewLayoutparams = (RelativeLayout.LayoutParams)
                mCameraPreview.getLayoutParams();
        RelativeLayout.LayoutParams plotToolbarLayoutParams = (RelativeLayout.LayoutParams)
                toolbar.getLayoutParams();

        //we set the height and width of the surface
        if (previewSize.height < previewSize.width) {
            previewLayoutparams.height = Math.round(mScreenWidth * (4.f / 3.f));
            previewLayoutparams.width  = mScreenWidth;
            previewLayoutparams.topMargin = (-previewLayoutparams.height / 8) -
                    plotToolbarLayoutParams.topMargin +
                    getResources().getDimensionPixelSize(R.dimen.toolbar_height);
        } else {
            previewLayoutparams.width = Math.round(mScreenWidth * (4.f / 3.f));
            previewLayoutparams.height = mScreenWidth;
            previewLayoutparams.leftMargin = -previewLayoutparams.width / 8;
        }

        mCameraPreview.requestLayout();

    }

    /**
     * Starts the preview when the fragment becomes visible and stops it when hidden. The toolbar's
     * next button is hidden while the camera shows, and the title is set. Any exception, such as
     * no camera being open yet or no activity, is caught and ignored. A failure at startPreview or
     * stopPreview also skips the toolbar changes.
     */
    @Override
    public void setUserVisibleHint(final boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        try {
            RelativeLayout toolbar = ((GalleryActivity) getActivity()).getToolBar();
            if (isVisibleToUser) {
                mCamera.startPreview();
                View v = toolbar.findViewById(R.id.nextIV);
                v.setVisibility(View.INVISIBLE);
            } else {
                mCamera.stopPreview();
                View v = toolbar.findViewById(R.id.nextIV);
                v.setVisibility(View.VISIBLE);
            }
            TextView titleTextView = toolbar.findViewById(R.id.titleTV);
            titleTextView.setText(getString(R.string.Camera));


        } catch (Exception e) {
        }
    }

    /**
     * Returns false when no flash modes are reported or the only mode is off. For example, an
     * off-only list gives false, while off plus torch gives true.
     */
    private boolean hasFlash(final Camera camera) {

        List<String> flashModes = camera.getParameters().getSupportedFlashModes();

        // Check if camera flash exists
        if (flashModes == null || flashModes.isEmpty()) {
            return false;
        }

        // Check for the "off" flash
        if (flashModes.size() == 1 && flashModes.get(0).equals(Camera.Parameters.FLASH_MODE_OFF)) {
            return false;
        }

        // Flash exists, good to go!
        return true;
    }

    /**
     * This method checks that the camera exists and in that case it is loaded
     *
     * @param cameraId the index of the camera to be loaded
     * @return the camera object already loaded
     */
    private Camera loadCamera(int cameraId) {
        // Opens a camera only when none is open; otherwise the open one is returned, whatever
        // cameraId is passed.
        if (mCamera == null) {
            mCamera = getCameraInstance(cameraId); // attempt to get a Camera instance
            if (mCamera != null) {
                mCamera.setDisplayOrientation(90); // rotate preview 90 degrees CW
                mParameters = mCamera.getParameters(); // Parameters holds several useful camera values
            }
        }
        return mCamera;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared so onResume's null check skips re-enabling it.
        mOrientationEventListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-enables the listener that onPause disabled, if initCamera created one and the device
        // has an orientation sensor.
        if (mOrientationEventListener != null && mOrientationEventListener.canDetectOrientation()) {
            mOrientationEventListener.enable();
        }
        // A texture kept from before onPause reports no new availability, so the camera that
        // onPause released is opened on it here.
        if (mCameraPreview != null && mCameraPreview.isAvailable()) {
            mCameraSurfaceTextureListener.onSurfaceTextureAvailable(mCameraPreview.getSurfaceTexture(),
                    mCameraPreview.getWidth(), mCameraPreview.getHeight());
        }
    }
    /**
     * A safe way to get an instance of the Camera object.
     */
    public static Camera getCameraInstance(int cameraIndex) {
        Camera c = null;
        try {
            // With two or more cameras the requested index is opened; with fewer, camera 0 is
            // opened whatever index was asked for.
            if (Camera.getNumberOfCameras() >= 2) {
                c = Camera.open(cameraIndex);
            } else {
                c = Camera.open(0);
            }
        } catch (Exception e) {
            // Camera is not available (in use or does not exist)
        }
        return c; // returns null if camera is unavailable
    }

    /**
     * Ties the camera to the TextureView's surface: it opens and configures the camera when the
     * surface appears and stops and releases it when the surface goes away. It also holds the
     * size-selection helpers used elsewhere in the fragment.
     */
    private class CameraSurfaceTextureListener implements TextureView.SurfaceTextureListener {

        private int cameraId;
        private final List<Camera.Size> mSupportedPreviewSizes = null;

        public CameraSurfaceTextureListener(int cameraId) {
            this.cameraId = cameraId;
        }

        /**
         * Picks the size with the largest area, keeping the first on ties, and returns null for a
         * null or empty list. For example, 4000x3000 (12,000,000) beats 4032x2268 (about
         * 9,144,000).
         */
        private Camera.Size getNativeCameraSize(List<Camera.Size> sizes) {
            if (sizes == null) return null;
            Camera.Size optimalSize = null;
            int biggerResolution = 0;
            for (Camera.Size size : sizes) {
                if (size.width * size.height > biggerResolution) {
                    biggerResolution = size.width * size.height;
                    optimalSize = size;
                }
            }
            return optimalSize;
        }

        /**
         * Returns the tallest size whose width/height ratio is within 0.1 of targetRatio, keeping
         * the first on equal heights; it returns null if none qualifies and throws on a null list.
         * For 4:3 the accepted ratios run from about 1.233 to 1.433: 1600x1200 beats 1280x960, and
         * 1920x1080 (1.78) is rejected.
         */
        public Camera.Size getMaximumResolutionAtRatio(List<Camera.Size> sizes, double targetRatio) {
            Camera.Size optimalSize = null;
            // Starting at MIN_VALUE means the first size within tolerance is always taken.
            int biggerResolution = Integer.MIN_VALUE;
            final double ASPECT_TOLERANCE = 0.1;

            for (Camera.Size size : sizes) {
                double ratio = (double) size.width / size.height;

                if (Math.abs(ratio - targetRatio) <= ASPECT_TOLERANCE && size.height > biggerResolution) {
                    biggerResolution = size.height;
                    optimalSize = size;
                }
            }

            return optimalSize;
        }

        private Camera.Size getOptimalSize(List<Camera.Size> sizes, int w, int h) {
            double targetRatio = (double) h / w;

            if (sizes == null) return null;

            Camera.Size optimalSize = null;
            double minDiff = Double.MAX_VALUE;
            double ratio = Double.MAX_VALUE;

            int targetHeight = h;

            // Try to find a size matching aspect ratio and size
            for (Camera.Size size : sizes) {
                double ratioAux = (double) size.width / size.height;
                if (Math.abs(ratioAux - targetRatio) <= ratio) {
                    if (Math.abs(size.height - targetHeight) < minDiff) {
                        optimalSize = size;
                        minDiff = Math.abs(size.height - targetHeight);
                    }
                    ratio = ratioAux;
                }
            }

            // Cannot find the one match the aspect ratio, ignore the requirement
            if (optimalSize == null) {
                minDiff = Double.MAX_VALUE;
                for (Camera.Size size : sizes) {
                    if (Math.abs(size.height - targetHeight) < minDiff) {
                        optimalSize = size;
                        minDiff = Math.abs(size.height - targetHeight);
                    }
                }
            }
            return optimalSize;
        }

        /**
         * Shows the flash button only when the camera has a usable flash, then applies the tallest
         * 4:3 preview and picture sizes and continuous-picture focus when supported. The
         * parameters are set before the texture is attached and the preview starts, because the
         * preview size cannot be changed while a preview runs. Only IOException, thrown by
         * setPreviewTexture, is caught here.
         */
        public void configureCamera(final Camera camera, final SurfaceTexture surface) {

            //flash
            if (!hasFlash(camera)) {
                mCameraFlashImageView.setVisibility(View.INVISIBLE);
            } else {
                mCameraFlashImageView.setVisibility(View.VISIBLE);
            }
            Camera.Parameters parameters = camera.getParameters();

            mPreviewSize = getMaximumResolutionAtRatio(
                    parameters.getSupportedPreviewSizes(), 4./3.);

            mPictureSize = getMaximumResolutionAtRatio(
                    parameters.getSupportedPictureSizes(), 4./3.);

            mNativeSize = getNativeCameraSize(parameters.getSupportedPictureSizes());

            try {
                if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                }
                parameters.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
                parameters.setPictureSize(mPictureSize.width, mPictureSize.height);
                camera.setParameters(parameters);
                camera.setPreviewTexture(surface);
                camera.startPreview();
            } catch (IOException ioe) {
            }
        }

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {

            // After onPause has released the camera, this reopens it; otherwise the camera already
            // open is reused.
            mCamera = loadCamera(mCurrentCamera);

            if (mCamera != null) {
                configureCamera(mCamera, surface);
            }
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
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {

        }
    }
}
