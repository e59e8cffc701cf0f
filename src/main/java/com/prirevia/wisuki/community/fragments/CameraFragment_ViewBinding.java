/*
 * Binds a camera screen's views to its fragment and routes three taps to its actions. The
 * constructor looks up each view under `source`, stores it in a field of the target, and attaches
 * debounced click listeners that call `changeFlash`, `switchCamera` and `takePicture`. The three
 * clickable views are also kept here, so `unbind` can detach their listeners after it nulls the
 * target's fields. `unbind` may run only once per binding.
 */
package com.prirevia.wisuki.community.fragments;

import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.prirevia.wisuki.R;
import com.prirevia.wisuki.community.ui.RecLayout;

public class CameraFragment_ViewBinding implements Unbinder {
  private CameraFragment target;

  /**
   * Keeps the flash view so `unbind` can clear its listener; the two fields below do the same for
   * the switch and capture views.
   */
  private View view7f0900b4;

  private View view7f0900b8;

  private View view7f090418;

  public CameraFragment_ViewBinding(final CameraFragment target, View source) {
    this.target = target;

    View view;
    target.mButtomRelativeLayout = Utils.findRequiredViewAsType(source, R.id.buttomLayout, "field 'mButtomRelativeLayout'", RelativeLayout.class);
    target.mCameraPreview = Utils.findRequiredViewAsType(source, R.id.cameraPreview, "field 'mCameraPreview'", TextureView.class);
    target.mCameraPreviewRelativeLayout = Utils.findRequiredViewAsType(source, R.id.cameraPreviewRL, "field 'mCameraPreviewRelativeLayout'", RelativeLayout.class);
    // The lookup and the cast are separate steps so the plain `View` reference can be stored and
    // given a listener; a missing id fails here with the quoted field and method in the message.
    view = Utils.findRequiredView(source, R.id.cameraFlashIV, "field 'mCameraFlashImageView' and method 'changeFlash'");
    target.mCameraFlashImageView = Utils.castView(view, R.id.cameraFlashIV, "field 'mCameraFlashImageView'", ImageView.class);
    view7f0900b4 = view;
    // `DebouncingOnClickListener` filters rapid repeat taps, so a burst of taps reaches
    // `changeFlash` once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.changeFlash();
      }
    });
    view = Utils.findRequiredView(source, R.id.cameraSwitchIV, "field 'mSwitchCamera' and method 'switchCamera'");
    target.mSwitchCamera = Utils.castView(view, R.id.cameraSwitchIV, "field 'mSwitchCamera'", ImageView.class);
    view7f0900b8 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.switchCamera();
      }
    });
    view = Utils.findRequiredView(source, R.id.takePicIV, "field 'mTakepic' and method 'takePicture'");
    target.mTakepic = Utils.castView(view, R.id.takePicIV, "field 'mTakepic'", ImageView.class);
    view7f090418 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.takePicture();
      }
    });
    target.mRecLayout = Utils.findRequiredViewAsType(source, R.id.recLayout, "field 'mRecLayout'", RecLayout.class);
  }

  @Override
  public void unbind() {
    CameraFragment target = this.target;
    // `target` is cleared before the fields, so a second call finds it null and throws rather than
    // touching released views.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mButtomRelativeLayout = null;
    target.mCameraPreview = null;
    target.mCameraPreviewRelativeLayout = null;
    target.mCameraFlashImageView = null;
    target.mSwitchCamera = null;
    target.mTakepic = null;
    target.mRecLayout = null;

    // Each anonymous listener captures `target`, so clearing it stops the view from keeping the
    // fragment reachable.
    view7f0900b4.setOnClickListener(null);
    view7f0900b4 = null;
    view7f0900b8.setOnClickListener(null);
    view7f0900b8 = null;
    view7f090418.setOnClickListener(null);
    view7f090418 = null;
  }
}
