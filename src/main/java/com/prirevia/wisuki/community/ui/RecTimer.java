/*
 * Draws an outer ring and, while counting, a progress arc that fills clockwise from the top over
 * mTimeOut milliseconds. animateBackground runs a radius animator forward or in reverse, and the
 * animator's start callback starts or stops counting, so status, ticking and ring size change
 * together. While counting, one handler re-posts a 20 ms tick that updates the elapsed time,
 * notifies the CounterListener and redraws. A second handler fires once after the timeout to
 * report an automatic finish and reverse the animation. A short mark on the arc shows the minimum
 * valid length.
 */
package com.prirevia.wisuki.community.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.core.content.ContextCompat;

import com.prirevia.wisuki.R;

public class RecTimer extends View {

	private static final int ANIMATION_DURATION = 250;
	/**
	 * A clip must run strictly longer than this many ms to be valid, and the mark on the arc is
	 * drawn at this point.
	 */
	private static final int MIN_VIDEO_DURATION = 2000;

	private int mRadius;
	private int mMaxRadius;
	private int mMinRadius;

	private long mStartTimeStamp;
	private long mTimeElapsed;
	private long mTimeOut;

	private float mStrokeWidth;

	private Paint mBackgroundPaint;
	private Paint mTimerPaint;
	private Paint mMinimumDurationPaint;
	private ObjectAnimator radiusAnimator;
	private Status mStatus;
	/**
	 * mTimerHandler carries the repeating tick and mFinishHandler the single timeout; both are
	 * emptied when counting stops or the view detaches.
	 */
	private Handler mTimerHandler;
	private Handler mFinishHandler;
	private Runnable mTimeChecker = new Runnable() {
		@Override
		public void run() {
			mTimeElapsed = System.currentTimeMillis() - mStartTimeStamp;

			if (mCounterListener != null) {
				mCounterListener.onUpdate(mTimeElapsed);
			}

			invalidate();
			// Re-posting itself keeps the tick running every 20 ms until the handler's callbacks
			// are removed.
			mTimerHandler.postDelayed(this, 20);
		}
	};
	private CounterListener mCounterListener;
	/**
	 * Reset on each animator start and set on its end.
	 */
	private boolean mAnimationFinished;

	public RecTimer(Context context) {
		super(context);
		init();
	}

	public RecTimer(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public RecTimer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public void setRadius(int radius) {
		mRadius = radius;
		invalidate();
	}

	/**
	 * timeOut is a divisor in onDraw and the delay of the finish callback, so it needs to be
	 * positive.
	 */
	public void setTimeOut(int timeOut) {
		mTimeOut = timeOut;
	}

	public int getRadius() {
		return mRadius;
	}

	public void setCounterListener(CounterListener listener) {
		mCounterListener = listener;
	}

	private void init() {
		mTimerHandler = new Handler();
		mFinishHandler = new Handler();
		mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mBackgroundPaint.setStyle(Paint.Style.STROKE);
		// Defaults to 15 s until setTimeOut replaces it.
		mTimeOut = 15000L;
		mStrokeWidth = getResources().getDimension(R.dimen.rec_circle_width);
		mBackgroundPaint.setStrokeWidth(mStrokeWidth);
		mBackgroundPaint.setColor(ContextCompat.getColor(getContext(), R.color.white));
		mStatus = Status.STOP;

		mTimerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTimerPaint.setStyle(Paint.Style.STROKE);
		mTimerPaint.setStrokeWidth(mStrokeWidth);
		mTimerPaint.setColor(ContextCompat.getColor(getContext(), R.color.community_red_color));

		mMinimumDurationPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mMinimumDurationPaint.setStyle(Paint.Style.STROKE);
		mMinimumDurationPaint.setStrokeWidth(mStrokeWidth);
		mMinimumDurationPaint.setColor(ContextCompat.getColor(getContext(), R.color.white));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		// Keeps the stroke, which is centered on the radius, inside the view; e.g. width 200 and
		// stroke 10 give a radius of 95 that shrinks to 85.
		mMaxRadius = (int) ((getWidth() / 2) - (mStrokeWidth / 2));
		mMinRadius = (int) (mMaxRadius - mStrokeWidth);
		mRadius = mMaxRadius;
		radiusAnimator = ObjectAnimator.ofInt(this, "radius", mMaxRadius, mMinRadius);

		radiusAnimator.setDuration(ANIMATION_DURATION);
		radiusAnimator.setInterpolator(new LinearInterpolator());

		radiusAnimator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				mAnimationFinished = false;
				// reverse() also fires this callback, so a forward run starts counting and a
				// reversed run stops both handlers.
				if (mStatus == Status.STOP) {
					mStatus = Status.COUNTING;
					startCounting();
				} else {
					// A null token removes every pending tick and the pending timeout callback.
					mTimerHandler.removeCallbacksAndMessages(null);
					mFinishHandler.removeCallbacksAndMessages(null);
					mStatus = Status.STOP;
				}
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				 mAnimationFinished = true;
			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}
		});
	}

	/**
	 * Resets the clock, calls onStart, starts the tick and schedules the automatic finish mTimeOut
	 * ms later. That finish reports true, then reverses the animation, and the reverse stops the
	 * handlers.
	 */
	private void startCounting() {
		mStartTimeStamp = System.currentTimeMillis();
		mTimeElapsed = 0;

		if (mCounterListener != null) {
			mCounterListener.onStart();
		}

		mTimerHandler.post(mTimeChecker);
		mFinishHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mCounterListener != null) {
					mCounterListener.onFinish(true);
				}

				animateBackground();
			}
		}, mTimeOut);
	}

	public boolean isValidLenght() {
		// The comparison is strict, so exactly 2000 ms is not valid; mTimeElapsed changes only on
		// ticks, so this reflects the last tick.
		return mTimeElapsed > MIN_VIDEO_DURATION;
	}

	@Override
	protected void onDetachedFromWindow() {
		// radiusAnimator is still null if the view was never laid out.
		if (radiusAnimator != null) {
			radiusAnimator.cancel();
		}
		// Clearing the handlers keeps the self-re-posting tick from running after detach.
		mTimerHandler.removeCallbacksAndMessages(null);
		mFinishHandler.removeCallbacksAndMessages(null);
		mStatus = Status.STOP;
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (mStatus == Status.COUNTING) {
			RectF timer = new RectF(mStrokeWidth,
					mStrokeWidth,
					canvas.getWidth() - mStrokeWidth,
					canvas.getHeight() - mStrokeWidth);

			// e.g. 7500 of 15000 ms gives 180 degrees; the arc starts at -90 degrees, the top, and
			// sweeps clockwise.
			int progressAngle = (int) (mTimeElapsed / (float) mTimeOut * 360.0F);
			canvas.drawArc(timer, -90F, progressAngle, false, mTimerPaint);

			// The minimum duration mark is drawn only once the radius animation has finished
			if (mAnimationFinished) {
				int minimuLineLength = 5;
				// e.g. 2000 * 360 / 15000 = 48 in long division, so a 5-degree mark starts 48
				// degrees past the top.
				int minimumDurationProgressAngle =
						(int) (MIN_VIDEO_DURATION * 360L / mTimeOut);
				canvas.drawArc(timer, minimumDurationProgressAngle - 90, minimuLineLength, false, mMinimumDurationPaint);
			}
		}

		// The ring is drawn in every state, over the arc, at the animated radius.
		canvas.drawCircle(getWidth() / 2, getHeight() / 2, mRadius, mBackgroundPaint);
	}

	public void animateBackground() {
		// Cancelling first makes a call during a run restart from a known state; this needs a
		// prior layout pass, since onLayout creates radiusAnimator.
		radiusAnimator.cancel();
		if (mStatus == Status.STOP) {
			radiusAnimator.start();
		} else {
			radiusAnimator.reverse();
		}
	}

	enum Status {
		STOP,
		COUNTING
	}

	public interface CounterListener {
		void onUpdate(long timeElapsed);

		void onStart();

		/**
		 * autoFinish is true when the timeout ended counting.
		 */
		void onFinish(boolean autoFinish);
	}
}
