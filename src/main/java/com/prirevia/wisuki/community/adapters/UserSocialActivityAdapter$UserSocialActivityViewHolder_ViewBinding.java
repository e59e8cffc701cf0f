/*
 * Fills the six view fields of a notification row holder from its inflated layout and empties them
 * again on unbind. The constructor needs a source view that contains every listed id;
 * findRequiredViewAsType fails if an id is missing or holds a view of another type, and its
 * message names the quoted field. unbind clears its own target before the fields, so a second call
 * throws instead of running twice.
 */
package com.prirevia.wisuki.community.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.prirevia.wisuki.R;
import com.daimajia.swipe.SwipeLayout;
import com.facebook.drawee.view.SimpleDraweeView;

public class UserSocialActivityAdapter$UserSocialActivityViewHolder_ViewBinding implements Unbinder {
  private UserSocialActivityAdapter.UserSocialActivityViewHolder target;

  public UserSocialActivityAdapter$UserSocialActivityViewHolder_ViewBinding(
      UserSocialActivityAdapter.UserSocialActivityViewHolder target, View source) {
    this.target = target;

    target.notificationInfoTextView = Utils.findRequiredViewAsType(source, R.id.titleTV, "field 'notificationInfoTextView'", TextView.class);
    target.notificationDateTextView = Utils.findRequiredViewAsType(source, R.id.subtitleTV, "field 'notificationDateTextView'", TextView.class);
    target.thumbnailSimpleDraweeView = Utils.findRequiredViewAsType(source, R.id.userThumbSDV, "field 'thumbnailSimpleDraweeView'", SimpleDraweeView.class);
    target.followImageView = Utils.findRequiredViewAsType(source, R.id.followSearchIV, "field 'followImageView'", ImageView.class);
    target.swipeLayout = Utils.findRequiredViewAsType(source, R.id.swipe, "field 'swipeLayout'", SwipeLayout.class);
    // mRootView is looked up without a type cast, since the holder declares it as a plain View.
    target.mRootView = Utils.findRequiredView(source, R.id.itemRL, "field 'mRootView'");
  }

  @Override
  public void unbind() {
    UserSocialActivityAdapter.UserSocialActivityViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.notificationInfoTextView = null;
    target.notificationDateTextView = null;
    target.thumbnailSimpleDraweeView = null;
    target.followImageView = null;
    target.swipeLayout = null;
    target.mRootView = null;
  }
}
