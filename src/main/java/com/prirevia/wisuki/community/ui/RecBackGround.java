/*
 * Draws a filled rounded rectangle, painted with the community_red_color resource, and animates it
 * between fully rounded corners and smaller, squarer ones while shrinking the view to half size.
 * Layout works out the corner-radius range and builds two 250 ms animators. animateBackground runs
 * them forward or in reverse depending on recStatus. The corner animator's start callback flips
 * recStatus, so successive calls alternate direction. The cornerRadius property is driven by name
 * through its public getter and setter.
 */
package com.prirevia.wisuki.community.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.core.content.ContextCompat;

import com.prirevia.wisuki.R;

public class RecBackGround extends View {

	private Paint mBackgroundPaint;

	private int cornerRadius;
	private int minCornerRadius;
	private int maxCornerRadius;
	/**
	 * Only cornerRadiusAnimator's start callback changes this, so it tells animateBackground which
	 * direction to run next; it starts as STOP.
	 */
	private RecStatus recStatus;
	private ObjectAnimator scaleDownAnimator;
	private ObjectAnimator cornerRadiusAnimator;

	private float mStrokeWidth;

	static public enum RecStatus {
		RECORDING,
		STOP
	}

	public RecBackGround(Context context) {
		super(context);
		init();
	}

	public RecBackGround(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public RecBackGround(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public int getCornerRadius() {
		return cornerRadius;
	}

	/**
	 * Invalidates so that each value cornerRadiusAnimator sets through this property is redrawn.
	 */
	public void setCornerRadius(int cornerRadios) {
		this.cornerRadius = cornerRadios;
		invalidate();
	}

	private void init() {
		mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mBackgroundPaint.setColor(ContextCompat.getColor(getContext(), R.color.community_red_color));
		mBackgroundPaint.setStyle(Paint.Style.FILL);
		mStrokeWidth = getResources().getDimension(R.dimen.rec_circle_width);

		recStatus = RecStatus.STOP;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		// Recomputed on every layout, which also resets the radius to the maximum and replaces
		// both animators; e.g. a 200 px wide view animates its radius from 100 to 40.
		maxCornerRadius = getWidth() / 2;
		minCornerRadius = getWidth() / 5;
		setCornerRadius(maxCornerRadius);

		// With one target value each, scaleX and scaleY animate from their current value to 0.5,
		// and reverse() runs them back.
		scaleDownAnimator = ObjectAnimator.ofPropertyValuesHolder(this,
				PropertyValuesHolder.ofFloat("scaleX", 0.5f),
				PropertyValuesHolder.ofFloat("scaleY", 0.5f));

		scaleDownAnimator.setDuration(500 / 2);

		cornerRadiusAnimator =
				ObjectAnimator.ofInt(this, "cornerRadius", maxCornerRadius, minCornerRadius);

		cornerRadiusAnimator.setDuration(500 / 2);
		cornerRadiusAnimator.setInterpolator(new LinearInterpolator());

		cornerRadiusAnimator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				// reverse() also fires onAnimationStart, so every start and every reverse flips
				// the status.
				if (recStatus == RecStatus.STOP) {
					recStatus = RecStatus.RECORDING;
				} else {
					recStatus = RecStatus.STOP;
				}
			}

			@Override
			public void onAnimationEnd(Animator animation) {

			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}
		});
	}

	public void animateBackground() {
		// Cancelling first lets a call made mid-animation restart cleanly; both animators exist
		// only after the first layout pass.
		cornerRadiusAnimator.cancel();
		if (recStatus == RecStatus.STOP) {
			cornerRadiusAnimator.start();
			scaleDownAnimator.start();
		} else {
			cornerRadiusAnimator.reverse();
			scaleDownAnimator.reverse();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Insets the rect by 1.55 times the rec_circle_width dimension on each side, the same
		// width RecTimer strokes its ring with.
		RectF background = new RectF(mStrokeWidth * 1.55f,
				mStrokeWidth * 1.55f,
				canvas.getWidth() - (mStrokeWidth * 1.55f),
				canvas.getHeight() - (mStrokeWidth * 1.55f));
		canvas.drawRoundRect(background, cornerRadius, cornerRadius, mBackgroundPaint);
	}
}
