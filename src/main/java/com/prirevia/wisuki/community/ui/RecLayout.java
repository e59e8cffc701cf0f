/*
 * Combines a RecBackGround and a RecTimer, inflated from rec_layout, into one record control that
 * toggles on each touch-down. mRecStatus tracks whether recording is on. Each toggle animates both
 * children, and their own animator callbacks switch their states and start or stop the timer.
 * Timer events are passed on to an optional outside CounterListener, and onFinish reports whether
 * the clip passed the minimum length rather than why it ended.
 */
package com.prirevia.wisuki.community.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.prirevia.wisuki.R;

public class RecLayout extends RelativeLayout {

	private RecBackGround.RecStatus mRecStatus;
	private RecBackGround mRecBackGround;
	private RecTimer mRecTimer;
	private RecTimer.CounterListener mCounterListener;

	public RecLayout(Context context) {
		super(context);
		init();
	}

	public RecLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	public RecLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public void setCounterListener(RecTimer.CounterListener counterListener) {
		mCounterListener = counterListener;
	}

	public void setTimeOut(int timeOut) {
		mRecTimer.setTimeOut(timeOut);
	}

	private void init() {
		final LayoutInflater inflater =
				(LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.rec_layout, this);

		mRecStatus = RecBackGround.RecStatus.STOP;
		mRecBackGround = findViewById(R.id.recBackground);
		mRecTimer = findViewById(R.id.recTimer);
		mRecTimer.setVisibility(VISIBLE);
		mRecTimer.setCounterListener(new RecTimer.CounterListener() {
			@Override
			public void onUpdate(long timeElapsed) {
				// mCounterListener may be unset, so every relay checks it for null.
				if (mCounterListener != null) {
					mCounterListener.onUpdate(timeElapsed);
				}
			}

			@Override
			public void onStart() {
				if (mCounterListener != null) {
					mCounterListener.onStart();
				}
			}

			@Override
			public void onFinish(boolean autoFinish) {
				// The timer calls this before reversing itself on timeout, so only the background
				// is reversed here before the layout is marked stopped.
				mRecBackGround.animateBackground();
				mRecStatus = RecBackGround.RecStatus.STOP;

				if (mCounterListener != null) {
					mCounterListener.onFinish(mRecTimer.isValidLenght());
				}
			}
		});
	}

	public boolean isValidVideoLength() {
		return mRecTimer.isValidLenght();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		switch (event.getAction()) {

			case MotionEvent.ACTION_DOWN:
				if (mRecStatus == RecBackGround.RecStatus.RECORDING) {
					if (mCounterListener != null) {
						// Reported before the timer's reverse stops its ticking, so validity uses
						// the elapsed time from the last 20 ms tick.
						mCounterListener.onFinish(mRecTimer.isValidLenght());
					}

					mRecStatus = RecBackGround.RecStatus.STOP;
				} else {
					mRecStatus = RecBackGround.RecStatus.RECORDING;
				}

				// Both children flip their own state from their animator start callbacks, so each
				// must be animated exactly once per toggle to stay in step with mRecStatus.
				mRecBackGround.animateBackground();
				mRecTimer.animateBackground();

				// Consumes the down event; up and all other actions return false.
				return true;

			case MotionEvent.ACTION_UP:
			default:
				return false;
		}
	}
}
