/*
 * Connects an EditPost to its inflated layout. The constructor looks up each view by id and casts
 * it to the expected type, attaches click listeners that call selectDate, setPublicPostEnabled and
 * setPrivatePostEnabled, and reads colors and pixel sizes into the fragment's fields. unbind
 * reverses this by clearing the view fields and click listeners, and it throws if called again
 * because target is already null.
 */
package com.prirevia.wisuki.community.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.prirevia.wisuki.R;

public class EditPost_ViewBinding implements Unbinder {
  private EditPost target;

  /**
   * This field and the two below hold the click-target views, so unbind can remove their
   * listeners.
   */
  private View view2131297203;

  private View view2131297066;

  private View view2131297082;

  public EditPost_ViewBinding(final EditPost target, View source) {
    this.target = target;

    View view;
    // A missing id or a view of another type makes this lookup fail, with the quoted field
    // description in the error.
    target.publicPostIconTextView = Utils.findRequiredViewAsType(source, R.id.publicPostIconTV, "field 'publicPostIconTextView'", TextView.class);
    target.publicPostTextView = Utils.findRequiredViewAsType(source, R.id.publicPostTV, "field 'publicPostTextView'", TextView.class);
    target.privatePostIconTextView = Utils.findRequiredViewAsType(source, R.id.privatePostIconTV, "field 'privatePostIconTextView'", TextView.class);
    target.privatePostTextView = Utils.findRequiredViewAsType(source, R.id.privatePostTV, "field 'privatePostTextView'", TextView.class);
    // sessionDateTV is both a field and a click target, so it is found once, then cast and given a
    // listener.
    view = Utils.findRequiredView(source, R.id.sessionDateTV, "field 'sessionDateTV' and method 'selectDate'");
    target.sessionDateTV = Utils.castView(view, R.id.sessionDateTV, "field 'sessionDateTV'", TextView.class);
    view2131297203 = view;
    // The debouncing listener drops rapid repeat clicks, so one tap opens a single date picker.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.selectDate();
      }
    });
    target.messageET = Utils.findRequiredViewAsType(source, R.id.messageET, "field 'messageET'", EditText.class);
    view = Utils.findRequiredView(source, R.id.publicPostRL, "method 'setPublicPostEnabled'");
    view2131297082 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.setPublicPostEnabled();
      }
    });
    view = Utils.findRequiredView(source, R.id.privatePostRL, "method 'setPrivatePostEnabled'");
    view2131297066 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.setPrivatePostEnabled();
      }
    });

    // Colors and sizes are resolved with the layout's own context, so they follow its resources.
    Context context = source.getContext();
    Resources res = context.getResources();
    target.tagsTextColor = ContextCompat.getColor(context, R.color.share_tags_color);
    target.primaryColor = ContextCompat.getColor(context, R.color.primary_color);
    target.textDisabledColor = ContextCompat.getColor(context, R.color.text_disabled);
    target.tagsBackgroundColor = ContextCompat.getColor(context, R.color.share_tags_background);
    target.blackColor = ContextCompat.getColor(context, R.color.black);
    target.whiteColor = ContextCompat.getColor(context, R.color.white);
    // getDimensionPixelSize converts the dimension to a whole number of pixels.
    target.padding = res.getDimensionPixelSize(R.dimen.session_activity_padding);
    target.leftMargin = res.getDimensionPixelSize(R.dimen.session_activity_left_margin);
  }

  @Override
  public void unbind() {
    EditPost target = this.target;
    // Setting target to null first makes any second unbind call hit this exception.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.publicPostIconTextView = null;
    target.publicPostTextView = null;
    target.privatePostIconTextView = null;
    target.privatePostTextView = null;
    target.sessionDateTV = null;
    target.messageET = null;

    // Removing the listeners stops the views from keeping a reference to the fragment through the
    // click callbacks.
    view2131297203.setOnClickListener(null);
    view2131297203 = null;
    view2131297082.setOnClickListener(null);
    view2131297082 = null;
    view2131297066.setOnClickListener(null);
    view2131297066 = null;
  }
}
