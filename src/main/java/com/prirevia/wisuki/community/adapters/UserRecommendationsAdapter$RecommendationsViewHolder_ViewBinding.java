/*
 * Connects a RecommendationsViewHolder to its item layout. The constructor looks up six views by
 * id in the given root view and stores each one, cast to its widget type, in the holder's public
 * fields. unbind drops those references again. A binding can be unbound only once, and the target
 * reference doubles as the flag that tells whether it still holds views.
 */
package com.prirevia.wisuki.community.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.prirevia.wisuki.R;
import com.prirevia.wisuki.community.adapters.UserRecommendationsAdapter.RecommendationsViewHolder;
import com.facebook.drawee.view.SimpleDraweeView;

public class UserRecommendationsAdapter$RecommendationsViewHolder_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind; null means the bindings are already cleared.
   */
  private RecommendationsViewHolder target;

  @UiThread
  public UserRecommendationsAdapter$RecommendationsViewHolder_ViewBinding(
      RecommendationsViewHolder target, View source) {
    this.target = target;

    // Each lookup throws an exception naming the quoted field if the id is absent from source or
    // the view has another type.
    target.mUserImage = Utils.findRequiredViewAsType(source, R.id.userThumbSDV, "field 'mUserImage'", SimpleDraweeView.class);
    target.mUserNiceName = Utils.findRequiredViewAsType(source, R.id.titleTV, "field 'mUserNiceName'", TextView.class);
    target.mMatchingSpots = Utils.findRequiredViewAsType(source, R.id.subtitleTV, "field 'mMatchingSpots'", TextView.class);
    target.mFollowImageView = Utils.findRequiredViewAsType(source, R.id.followSearchIV, "field 'mFollowImageView'", ImageView.class);
    target.mItemRelativeLayout = Utils.findRequiredViewAsType(source, R.id.itemRL, "field 'mItemRelativeLayout'", RelativeLayout.class);
    target.mCloseRecommendationImageView = Utils.findRequiredViewAsType(source, R.id.closeRecommendationIV, "field 'mCloseRecommendationImageView'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    RecommendationsViewHolder target = this.target;
    // A second call to unbind throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mUserImage = null;
    target.mUserNiceName = null;
    target.mMatchingSpots = null;
    target.mFollowImageView = null;
    target.mItemRelativeLayout = null;
    target.mCloseRecommendationImageView = null;
  }
}
