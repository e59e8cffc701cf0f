/*
 * Draws a seconds ruler along the bottom of the view, with one tick per second from 0 to
 * mTotalSeconds. Taller, labeled ticks fall on every 5th second, or on every 10th when there are
 * 30 seconds or more. Both draw helpers map a second to an x position with the same
 * pixels-per-second scale, which leaves the margin on each side and room for the last big mark's
 * width.
 */
package com.prirevia.wisuki.community.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.prirevia.wisuki.R;

public class ScaleLayout extends View {

	private int mSmallMarkWidth;
	private int mBigMarkWidth;
	private int mTotalSeconds;
	private Paint mLinesPaint;

	public ScaleLayout(Context context) {
		super(context);
		mSmallMarkWidth = (int) getResources().getDimension(R.dimen.scale_small_mark_width);
		mBigMarkWidth = (int) getResources().getDimension(R.dimen.scale_big_mark_width);
		mLinesPaint = new Paint();
		mLinesPaint.setColor(ContextCompat.getColor(context, R.color.white));
		mLinesPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.trim_scale_text_size));
	}

	public ScaleLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mSmallMarkWidth = (int) getResources().getDimension(R.dimen.scale_small_mark_width);
		mBigMarkWidth = (int) getResources().getDimension(R.dimen.scale_big_mark_width);
		mLinesPaint = new Paint();
		mLinesPaint.setColor(ContextCompat.getColor(context, R.color.white));
		mLinesPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.trim_scale_text_size));
	}

	/**
	 * Does not invalidate, so a new value shows on the next draw; with 0, only the :00 mark is
	 * drawn, at the left margin.
	 */
	public void setTotalSeconds(int totalSeconds) {
		mTotalSeconds = totalSeconds;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// e.g. 20 seconds gives big marks at 0, 5, 10, 15 and 20, while 45 seconds gives 0, 10,
		// 20, 30 and 40.
		int markStep = mTotalSeconds < 30 ? 5: 10;

		// The bound is inclusive so the final second also gets a tick.
		for (int i = 0; i <= mTotalSeconds; i++) {
			// Big mark
			if (i % markStep == 0) {
				drawBigMark(canvas, i);
			} else {
				drawSmallMark(canvas, i);
			}
		}
	}

	private void drawSmallMark(Canvas canvas, int timeMark) {
		int margin = (int) getResources().getDimension(R.dimen.video_trim_margin);
		int lineWidth = mSmallMarkWidth;
		// e.g. width 1000, big mark 4, margin 48 and 20 seconds give 900 / 20 = 45 px per second,
		// which puts second 5 at x = 273.
		float pixelsPerSecond =
				(float) (canvas.getWidth() - mBigMarkWidth - (2 * margin)) / mTotalSeconds;

		// Small ticks rise a quarter of the height from the bottom, and big ticks rise half of it.
		int lineTop = canvas.getHeight() - (canvas.getHeight() / 4);
		int lineLeft = (int) (timeMark * pixelsPerSecond) + margin;
		canvas.drawRect(lineLeft,
				lineTop,
				lineLeft + lineWidth,
				canvas.getHeight(),
				mLinesPaint);
	}

	private void drawBigMark(Canvas canvas, int timeMark) {
		int margin = (int) getResources().getDimension(R.dimen.video_trim_margin);
		int textMargin = (int) getResources().getDimension(R.dimen.trim_scale_text_margin);
		int lineWidth = mBigMarkWidth;
		float pixelsPerSecond =
				(float) (canvas.getWidth() - mBigMarkWidth - (2 * margin)) / mTotalSeconds;
		int lineTop = canvas.getHeight() - (canvas.getHeight() / 2);
		int lineLeft = (int) (timeMark * pixelsPerSecond) + margin;
		// A zero-padded two-digit label, e.g. 5 becomes :05; the text is centered on the tick's
		// left edge and lifted textMargin above its top.
		String timeText = String.format(":%02d", timeMark);
		int notchTextSize = (int) mLinesPaint.measureText(timeText);
		canvas.drawRect(lineLeft,
				lineTop,
				lineLeft + lineWidth,
				canvas.getHeight(),
				mLinesPaint);
		canvas.drawText(timeText,
				lineLeft - (notchTextSize / 2),
				lineTop - textMargin,
				mLinesPaint);
	}
}
