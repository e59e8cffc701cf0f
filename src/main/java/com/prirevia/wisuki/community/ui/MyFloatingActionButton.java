/*
 * Draws a filled circle in the primary colour, centred in the layout and sized to its shorter
 * side. Both constructors set up the paint and a transparent background, and the circle is painted
 * beneath any children.
 */
package com.prirevia.wisuki.community.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.prirevia.wisuki.R;

public class MyFloatingActionButton extends RelativeLayout {

	private Paint mBackgroundPaint;

	public MyFloatingActionButton(Context context) {
		super(context);
		initPaint();
		setBackgroundColor(ContextCompat.getColor(context,
											android.R.color.transparent));
	}

	private void initPaint() {
		mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mBackgroundPaint.setStyle(Paint.Style.FILL);
		mBackgroundPaint.setColor(ContextCompat.getColor(getContext(), R.color.primary_color));
	}

	public MyFloatingActionButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
		setBackgroundColor(ContextCompat.getColor(context,
											android.R.color.transparent));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float x = canvas.getWidth()/2;
		float y = canvas.getHeight()/2;
		// The radius is half the shorter side, so a 120×80 view gets a 40 px circle centred at
		// (60, 40); integer division drops the half pixel on odd sizes.
		canvas.drawCircle(x, y, Math.min(x, y), mBackgroundPaint);
	}

}
