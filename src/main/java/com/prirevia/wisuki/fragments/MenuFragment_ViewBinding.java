/*
 * Connects MenuFragment's bound fields and click handlers to the views of its inflated layout, in
 * the way of Butter Knife's generated binders. The constructor finds each ID in the source view
 * and stores it in the fragment, casting where a subtype is needed. It gives each clickable view a
 * debouncing listener that calls the matching fragment method. unbind reverses all of this once:
 * it nulls the fragment's fields, detaches each listener and drops the views this binder kept.
 */
package com.prirevia.wisuki.fragments;

import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.prirevia.wisuki.R;
import com.prirevia.wisuki.ui.FavoriteStarView;

public class MenuFragment_ViewBinding implements Unbinder {
  /**
   * Nulled by unbind, which is how a second unbind call is detected.
   */
  private MenuFragment target;

  /**
   * Clickable views are kept here so unbind can remove their listeners; for reportTV this is the
   * only reference, as the fragment has no field for it.
   */
  private View viewBackground;

  private View viewFansStar;

  private View viewRadar;

  private View viewTide;

  private View viewForecast;

  private View viewCommunity;

  private View viewMap;

  private View viewReport;

  /**
   * findRequiredView throws when an ID is missing from the layout, and the description string
   * names the field and method for that error message.
   */
  public MenuFragment_ViewBinding(final MenuFragment target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.background, "field 'mBackgroundView' and method 'animateOut'");
    target.mBackgroundView = view;
    viewBackground = view;
    // Butter Knife's debouncing listener drops a click that arrives before the previous one has
    // been handled, so a quick double tap runs the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.animateOut();
      }
    });
    target.mSpotMenuLinearLayout = Utils.findRequiredViewAsType(source, R.id.spotMenu, "field 'mSpotMenuLinearLayout'", ConstraintLayout.class);
    view = Utils.findRequiredView(source, R.id.fansStarTV, "field 'mFansStarIconTextView' and method 'starClick'");
    // The view is first found as a plain View for the listener, then cast so the field gets its
    // FavoriteStarView type.
    target.mFansStarIconTextView = Utils.castView(view, R.id.fansStarTV, "field 'mFansStarIconTextView'", FavoriteStarView.class);
    viewFansStar = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.starClick();
      }
    });
    target.mSpotNameTextView = Utils.findRequiredViewAsType(source, R.id.spotNameTV, "field 'mSpotNameTextView'", TextView.class);
    target.mFansTextView = Utils.findRequiredViewAsType(source, R.id.fansTV, "field 'mFansTextView'", TextView.class);
    view = Utils.findRequiredView(source, R.id.radarTV, "field 'mRadarTextView' and method 'radarClick'");
    target.mRadarTextView = Utils.castView(view, R.id.radarTV, "field 'mRadarTextView'", TextView.class);
    viewRadar = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.radarClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.tideTV, "field 'mTideTextView' and method 'tideClick'");
    target.mTideTextView = Utils.castView(view, R.id.tideTV, "field 'mTideTextView'", TextView.class);
    viewTide = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.tideClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.forecastTV, "field 'mForecastTextView' and method 'forecastClick'");
    target.mForecastTextView = Utils.castView(view, R.id.forecastTV, "field 'mForecastTextView'", TextView.class);
    viewForecast = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.forecastClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.communityTV, "field 'mCommunityTextView' and method 'communityClick'");
    target.mCommunityTextView = Utils.castView(view, R.id.communityTV, "field 'mCommunityTextView'", TextView.class);
    viewCommunity = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.communityClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.mapTV, "field 'mMapTextView' and method 'mapClick'");
    target.mMapTextView = Utils.castView(view, R.id.mapTV, "field 'mMapTextView'", TextView.class);
    viewMap = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.mapClick();
      }
    });
    // Separators are plain Views, so no cast is needed; the fragment only hides them.
    target.mCommunitySeparatorView = Utils.findRequiredView(source, R.id.communitySeparatorV, "field 'mCommunitySeparatorView'");
    target.mMapSeparatorView = Utils.findRequiredView(source, R.id.mapSeparatorV, "field 'mMapSeparatorView'");
    // reportTV is bound only for its click; no fragment field receives it.
    view = Utils.findRequiredView(source, R.id.reportTV, "method 'reportClick'");
    viewReport = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.reportClick();
      }
    });
  }

  @Override
  public void unbind() {
    MenuFragment target = this.target;
    // A second call throws, since target was nulled the first time.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fragment's fields stops it holding on to views of a destroyed layout.
    target.mBackgroundView = null;
    target.mSpotMenuLinearLayout = null;
    target.mFansStarIconTextView = null;
    target.mSpotNameTextView = null;
    target.mFansTextView = null;
    target.mRadarTextView = null;
    target.mTideTextView = null;
    target.mForecastTextView = null;
    target.mCommunityTextView = null;
    target.mMapTextView = null;
    target.mCommunitySeparatorView = null;
    target.mMapSeparatorView = null;

    // Removing each listener drops the closure that points back at the fragment.
    viewBackground.setOnClickListener(null);
    viewBackground = null;
    viewFansStar.setOnClickListener(null);
    viewFansStar = null;
    viewRadar.setOnClickListener(null);
    viewRadar = null;
    viewTide.setOnClickListener(null);
    viewTide = null;
    viewForecast.setOnClickListener(null);
    viewForecast = null;
    viewCommunity.setOnClickListener(null);
    viewCommunity = null;
    viewMap.setOnClickListener(null);
    viewMap = null;
    viewReport.setOnClickListener(null);
    viewReport = null;
  }
}
