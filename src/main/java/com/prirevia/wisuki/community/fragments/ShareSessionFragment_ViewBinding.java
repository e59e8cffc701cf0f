/*
 * Binds ShareSessionFragment's views and resources from an inflated layout. The constructor
 * assigns text, image and layout views to the fragment's fields. It then attaches debounced click
 * listeners that forward taps to selectDate, publish, setPublicPostEnabled, setPrivatePostEnabled,
 * shareOnPublish and startSearchFragment, and finally reads colors, dimensions, a drawable and a
 * string from the view's context. unbind may run once; it nulls the view fields and detaches each
 * listener through the view references kept here.
 */
package com.prirevia.wisuki.community.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.prirevia.wisuki.R;

public class ShareSessionFragment_ViewBinding implements Unbinder {
  private ShareSessionFragment target;

  /**
   * Each of these six fields holds a clickable view so unbind can remove its listener. Four of
   * them belong to views that have no field in the fragment.
   */
  private View view2131361857;

  private View view2131362215;

  private View view2131361949;

  private View view2131361918;

  private View view2131361987;

  private View view2131361944;

  public ShareSessionFragment_ViewBinding(final ShareSessionFragment target, View source) {
    this.target = target;

    View view;
    // Each required lookup throws an exception naming the field or method in its description
    // string if the layout lacks the id or the view has another type.
    target.mFieldMissingTextView = Utils.findRequiredViewAsType(source, R.id.fieldMissingTV, "field 'mFieldMissingTextView'", TextView.class);
    target.locationImageView = Utils.findRequiredViewAsType(source, R.id.locationIV, "field 'locationImageView'", ImageView.class);
    target.dateImageView = Utils.findRequiredViewAsType(source, R.id.dateIV, "field 'dateImageView'", ImageView.class);
    target.publicPostIconTextView = Utils.findRequiredViewAsType(source, R.id.publicPostIconTV, "field 'publicPostIconTextView'", TextView.class);
    target.publicPostTextView = Utils.findRequiredViewAsType(source, R.id.publicPostTV, "field 'publicPostTextView'", TextView.class);
    target.privatePostIconTextView = Utils.findRequiredViewAsType(source, R.id.privatePostIconTV, "field 'privatePostIconTextView'", TextView.class);
    target.privatePostTextView = Utils.findRequiredViewAsType(source, R.id.privatePostTV, "field 'privatePostTextView'", TextView.class);
    // The date row is both a field and clickable, so it is looked up once as a View and cast
    // before its listener is set.
    view = Utils.findRequiredView(source, R.id.sessionDateRL, "field 'sessionDateRelativeLayout' and method 'selectDate'");
    target.sessionDateRelativeLayout = Utils.castView(view, R.id.sessionDateRL, "field 'sessionDateRelativeLayout'", RelativeLayout.class);
    view2131361857 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.selectDate();
      }
    });
    target.thumbImageView = Utils.findRequiredViewAsType(source, R.id.picThumbIV, "field 'thumbImageView'", ImageView.class);
    target.sessionDateTV = Utils.findRequiredViewAsType(source, R.id.sessionDateTV, "field 'sessionDateTV'", TextView.class);
    target.descriptionEditText = Utils.findRequiredViewAsType(source, R.id.descriptionET, "field 'descriptionEditText'", EditText.class);
    target.charCounterTextView = Utils.findRequiredViewAsType(source, R.id.charCounterTV, "field 'charCounterTextView'", TextView.class);
    // The share row triggers publishing. Its debouncing listener filters rapid repeat taps, so a
    // double tap normally calls publish only once.
    view = Utils.findRequiredView(source, R.id.shareRL, "field 'publishRelativeLayout' and method 'publish'");
    target.publishRelativeLayout = Utils.castView(view, R.id.shareRL, "field 'publishRelativeLayout'", RelativeLayout.class);
    view2131362215 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.publish();
      }
    });
    target.shareTextView = Utils.findRequiredViewAsType(source, R.id.shareTV, "field 'shareTextView'", TextView.class);
    target.spotTextView = Utils.findRequiredViewAsType(source, R.id.spotTV, "field 'spotTextView'", TextView.class);
    target.generateConditionsTextView = Utils.findRequiredViewAsType(source, R.id.generateConditionsTV, "field 'generateConditionsTextView'", TextView.class);
    target.facebookIconTextView = Utils.findRequiredViewAsType(source, R.id.facebookIconTV, "field 'facebookIconTextView'", TextView.class);
    target.facebookTextView = Utils.findRequiredViewAsType(source, R.id.facebookTV, "field 'facebookTextView'", TextView.class);
    target.activitiesTextView = Utils.findRequiredViewAsType(source, R.id.activitiesTV, "field 'activitiesTextView'", TextView.class);
    // The public and private rows, the Facebook row and the location row are bound only for
    // clicks, and the fragment keeps no field for them.
    view = Utils.findRequiredView(source, R.id.publicPostRL, "method 'setPublicPostEnabled'");
    view2131361949 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.setPublicPostEnabled();
      }
    });
    view = Utils.findRequiredView(source, R.id.privatePostRL, "method 'setPrivatePostEnabled'");
    view2131361918 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.setPrivatePostEnabled();
      }
    });
    view = Utils.findRequiredView(source, R.id.facebookRl, "method 'shareOnPublish'");
    view2131361987 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.shareOnPublish();
      }
    });
    view = Utils.findRequiredView(source, R.id.locationRL, "method 'startSearchFragment'");
    view2131361944 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.startSearchFragment();
      }
    });

    // Resource values are read from the view's context, so they follow that context's
    // configuration.
    Context context = source.getContext();
    Resources res = context.getResources();
    target.whiteColor = ContextCompat.getColor(context, R.color.white);
    target.warningColor = ContextCompat.getColor(context, R.color.warning);
    target.tagsTextColor = ContextCompat.getColor(context, R.color.share_tags_color);
    target.primaryColor = ContextCompat.getColor(context, R.color.primary_color);
    target.textDisabledColor = ContextCompat.getColor(context, R.color.text_disabled);
    target.tagsBackgroundColor = ContextCompat.getColor(context, R.color.share_tags_background);
    // getDimensionPixelSize converts each dimension to whole pixels for the current screen
    // density.
    target.tagCornerRadius = res.getDimensionPixelSize(R.dimen.tags_rounded_corner);
    target.tagPadding = res.getDimensionPixelSize(R.dimen.tags_padding);
    target.tagHeight = res.getDimensionPixelSize(R.dimen.share_session_tag_height);
    target.mArrowBack = ContextCompat.getDrawable(context, R.drawable.ic_arrow_back_white_24dp);
    target.share = res.getString(R.string.Share);
  }

  @Override
  public void unbind() {
    ShareSessionFragment target = this.target;
    // Calling unbind a second time throws here, before any field or listener is touched.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Only view fields are cleared, while the colors, dimensions, drawable and string stay set on
    // the fragment.
    target.mFieldMissingTextView = null;
    target.locationImageView = null;
    target.dateImageView = null;
    target.publicPostIconTextView = null;
    target.publicPostTextView = null;
    target.privatePostIconTextView = null;
    target.privatePostTextView = null;
    target.sessionDateRelativeLayout = null;
    target.thumbImageView = null;
    target.sessionDateTV = null;
    target.descriptionEditText = null;
    target.charCounterTextView = null;
    target.publishRelativeLayout = null;
    target.shareTextView = null;
    target.spotTextView = null;
    target.generateConditionsTextView = null;
    target.facebookIconTextView = null;
    target.facebookTextView = null;
    target.activitiesTextView = null;

    // Listeners are detached before the references are dropped, so these views no longer call back
    // into the fragment.
    view2131361857.setOnClickListener(null);
    view2131361857 = null;
    view2131362215.setOnClickListener(null);
    view2131362215 = null;
    view2131361949.setOnClickListener(null);
    view2131361949 = null;
    view2131361918.setOnClickListener(null);
    view2131361918 = null;
    view2131361987.setOnClickListener(null);
    view2131361987 = null;
    view2131361944.setOnClickListener(null);
    view2131361944 = null;
  }
}
