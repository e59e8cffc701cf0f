/*
 * Draws a count badge: a bold, centred number painted over a filled shape in R.color.white. Counts
 * arrive through setBadgeCount, either directly or from WisukiNotificationManager through the
 * listener callback, and only positive counts show the badge. onMeasure widens the text by a
 * density-scaled padding and turns narrow results into squares. onDraw then paints a circle on a
 * square canvas and a rounded rectangle otherwise.
 */
package com.prirevia.wisuki.community.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.prirevia.wisuki.R;
import com.prirevia.wisuki.community.util.WisukiNotificationManager;

public class Badge extends TextView implements WisukiNotificationManager.NotificationsCountListener {

	// The paints to draw the background
	private Paint mBackgroundPaint;

	// Paint for the text
	private Paint mTextPaint;

	// Badge size in dp
	private float mRadiusDp = 11;

	/**
	 * Pixels per dp, read once in init; it turns mPadding and mRoundRectRadius into pixels, so it
	 * must be set before the first measure.
	 */
	private float mScreenDensity;

	// Number shown in the badge
	private int mBadgeCount;

	// Round rectangle radius
	private int mRoundRectRadius = 3;

	// Padding
	private int mPadding = 5;

	public interface BadgeListener {
		void onBadgeCount(int badgeCount);
	}

	@Override
	public void onNewNotificationsCount(int count) {
		// Goes through setBadgeCount so that visibility follows the new count.
		setBadgeCount(count);
	}

	public float getDensity(Context ctx) {

		Resources r = ctx.getResources();
		DisplayMetrics metrics = r.getDisplayMetrics();
		return metrics.density;
	}

	public Badge(Context context) {
		super(context);
		init(context);
	}

	public Badge(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setGravity(Gravity.CENTER);
		setTypeface(Typeface.DEFAULT_BOLD);
		setTextSize(TypedValue.COMPLEX_UNIT_PX,
				    getResources().getDimensionPixelSize(R.dimen.badge_text_size));
		setTextColor(ContextCompat.getColor(getContext(), R.color.primary_color));
		initPaints();
		mScreenDensity = getDensity(context);
		setBadgeCount(0);
		// Overrides the INVISIBLE set by setBadgeCount(0), so a new badge takes no layout space
		// until a positive count arrives.
		setVisibility(View.GONE);
	}

	private void initPaints() {

		// Used for the background
		mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mBackgroundPaint.setStyle(Paint.Style.FILL);
		mBackgroundPaint.setColor(ContextCompat.getColor(getContext(), R.color.white));

		// Used for the text inside
		mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTextPaint.setStyle(Paint.Style.FILL);
	}

	public void setBadgeCount(int count) {
		String text = String.valueOf(count);
		setText(text);
		mBadgeCount = count;
		// Zero or negative counts still update the text, but they hide the badge while keeping its
		// space.
		if (count > 0) {
			setVisibility(View.VISIBLE);
		} else {
			setVisibility(View.INVISIBLE);
		}
		invalidate();
	}

	public int getBadgeCount() {
		return mBadgeCount;
	}

	public void setBadgeSize(float dp) {
		mRadiusDp = dp;
		invalidate();
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec,
			final int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Example: a density of 2 gives 5 × 2 = 10 px; the int cast drops fractional pixels.
		int textPaddingInDp = (int) (mPadding * mScreenDensity); // convert padding to
														 // pixels

		int currentWidth = getMeasuredWidth() + textPaddingInDp;

		// Narrow badges become square so they are drawn as a circle
		if ((float) currentWidth / (float) getMeasuredHeight() < 4.0f / 3.0f) {
			// Example: a measured 20×40 plus 10 px gives 30/40 = 0.75, below 4/3, so the badge
			// becomes 40×40; 60 + 10 = 70 gives 70/40 = 1.75 and stays 70×40.
			setMeasuredDimension(getMeasuredHeight(), getMeasuredHeight());
		}
		else
			setMeasuredDimension(currentWidth, getMeasuredHeight());
	}

	@Override
	protected void onDraw(final Canvas c) {
		RectF rect = new RectF(0, 0, c.getWidth(), c.getHeight());

		// Draw a circle when square, otherwise a round rectangle
		if (c.getWidth() == c.getHeight())
			c.drawOval(rect, mBackgroundPaint);
		else
			c.drawRoundRect(rect,
							mRoundRectRadius * mScreenDensity,
							mRoundRectRadius * mScreenDensity,
							mBackgroundPaint);
		// The text is drawn last so it sits on top of the filled background.
		super.onDraw(c);
	}

}
