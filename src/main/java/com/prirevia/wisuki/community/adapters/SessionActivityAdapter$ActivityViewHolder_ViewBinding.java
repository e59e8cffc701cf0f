/*
 * Fills an activity row holder's four views from the inflated row by id, so the adapter can set
 * the icon, name, marker and click target. Unbind nulls them once, and a repeated unbind throws.
 */
package com.prirevia.wisuki.community.adapters;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.prirevia.wisuki.R;

public class SessionActivityAdapter$ActivityViewHolder_ViewBinding implements Unbinder {
  private SessionActivityAdapter.ActivityViewHolder target;

  public SessionActivityAdapter$ActivityViewHolder_ViewBinding(SessionActivityAdapter.ActivityViewHolder target,
      View source) {
    this.target = target;

    target.activityIconTextView = Utils.findRequiredViewAsType(source, R.id.activityIconTV, "field 'activityIconTextView'", TextView.class);
    target.activityNameTextView = Utils.findRequiredViewAsType(source, R.id.activityNameTV, "field 'activityNameTextView'", TextView.class);
    // The marker is fetched as a plain View because the adapter only toggles its visibility. The
    // other three are checked against their expected types.
    target.selectedView = Utils.findRequiredView(source, R.id.selectedV, "field 'selectedView'");
    target.activityRelativeLayout = Utils.findRequiredViewAsType(source, R.id.activityRL, "field 'activityRelativeLayout'", RelativeLayout.class);
  }

  @Override
  public void unbind() {
    SessionActivityAdapter.ActivityViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target before the fields is what makes the next call hit the check above.
    this.target = null;

    target.activityIconTextView = null;
    target.activityNameTextView = null;
    target.selectedView = null;
    target.activityRelativeLayout = null;
  }
}
