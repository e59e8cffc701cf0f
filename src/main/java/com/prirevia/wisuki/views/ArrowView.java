/*
 * Draws a filled black arrow pointing right across the view's full width, centred vertically.
 * Sizes given in dip become pixels from the display density when the view is built. onDraw
 * rebuilds one reused Path from the current width and height on every draw.
 */
package com.prirevia.wisuki.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class ArrowView extends View {
	private static final float TEXT_SIZE_DIP = 24.0f;
	private static final float STROKE_WIDTH_LINE_DIP = 1.0f;
	private static final float STROKE_WIDTH_DASH_LINE_DIP = 0.5f;
	private static final float RADIUS_MARGIN_DIP = 48.0f;
	private static final float PADDING_TEXT_DIP = 16.0f;
	private static final float ARROW_WIDTH_DIP = 3f;
	
	/**
	 * Field initializers run after the super constructor, so getContext() already works here. Each
	 * pixel value is dip × density + 0.5; for example, 3 dip at density 2.0 gives 6.5.
	 */
	final float scale = getContext().getResources().getDisplayMetrics().density;
	private float textSize = (TEXT_SIZE_DIP * scale + 0.5f);
	private float strokeWidthLine = (STROKE_WIDTH_LINE_DIP * scale + 0.5f);
	private float strokeWidthDashLine = (STROKE_WIDTH_DASH_LINE_DIP
			* scale + 0.5f);
	private float radiusMargin = (RADIUS_MARGIN_DIP * scale + 0.5f);
	private float paddingText = (PADDING_TEXT_DIP * scale + 0.5f);
	private float arrowWidth = (ARROW_WIDTH_DIP * scale + 0.5f);

	private Paint mPaint;
	private Path mPathGrid;

	private String TAG = "DRAW_ARROW";

	public ArrowView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ArrowView(Context context) {
		super(context);
		init();
	}

	public ArrowView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {

		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setAntiAlias(true);
		mPaint.setColor(Color.BLACK);
		mPaint.setStrokeWidth(strokeWidthLine);
		mPathGrid = new Path();
	}

	@Override
	protected void onDraw(Canvas canvas) {

		int width = getWidth();
		int height = getHeight();
		
		mPathGrid.reset();
		// The shaft spans x = 0 to three fifths of the width and is arrowWidth thick. The head
		// runs from there to the tip at the right edge, reaching 1.5 × arrowWidth either side of
		// centre. Integer division applies: width 101 gives 60, height 25 gives 12.
		mPathGrid.moveTo(0, height/2);
		mPathGrid.lineTo(0, height/2+arrowWidth/2);
		mPathGrid.lineTo(width*3/5, height/2+arrowWidth/2);
		mPathGrid.lineTo(width*3/5, height/2+arrowWidth/2+arrowWidth);
		mPathGrid.lineTo(width, height/2);
		mPathGrid.lineTo(width*3/5, height/2-arrowWidth/2-arrowWidth);
		mPathGrid.lineTo(width*3/5, height/2-arrowWidth/2);
		mPathGrid.lineTo(0, height/2-arrowWidth/2);
		mPathGrid.close();

		canvas.drawPath(mPathGrid, mPaint);
	}
}
