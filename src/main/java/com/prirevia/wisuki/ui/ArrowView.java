/*
 * Draws a filled right-pointing arrow across the full width of the view, centered vertically, in
 * one color. Sizes are given in dp and turned into pixels from the display density when the view
 * is created. The color is read from the first ArrowView styled attribute by the two-argument
 * constructor, and init() copies it into the paint used by onDraw.
 */
package com.prirevia.wisuki.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.prirevia.wisuki.R;

public class ArrowView extends View {
    private static final float STROKE_WIDTH_LINE_DIP = 1;
    private static final float STROKE_WIDTH_DASH_LINE_DIP = 0.5f;
    private static final float RADIUS_MARGIN_DIP = 48f;
    private static final float PADDING_TEXT_DIP = 16f;
    private static final float PADDING_HEIGHT_DIP = 16f;
    private static final float ARROW_WIDTH_DIP = 3f;
    private static final float TEXT_SIZE_DIP = 24f;

    /**
     * Each pixel size below is dp times density plus 0.5, kept as a float; at density 2 the arrow
     * width is 3 * 2 + 0.5 = 6.5.
     */
    final float scale = getContext().getResources().getDisplayMetrics().density;
    private float textSize = (TEXT_SIZE_DIP * scale + 0.5f);
    private float strokeWidthLine = (STROKE_WIDTH_LINE_DIP * scale + 0.5f);
    private float strokeWidthDashLine = (STROKE_WIDTH_DASH_LINE_DIP * scale + 0.5f);
    private float radiusMargin = (RADIUS_MARGIN_DIP * scale + 0.5f);
    private float paddingText = (PADDING_TEXT_DIP * scale + 0.5f);
    private float paddingHeight = (PADDING_HEIGHT_DIP * scale + 0.5f);
    private float arrowWidth = (ARROW_WIDTH_DIP * scale + 0.5f);

    private String TAG = "DRAW_ARROW";

    private Paint mPaint;
    private Path mPathGrid;
    private int mColor;

    public ArrowView(Context context) {
        super(context);
        init();
    }

    public ArrowView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.ArrowView,
                0, 0);

        try {
            // Index 0 is the first attribute of the ArrowView styleable; black is used when it is
            // absent, and recycle runs in finally even if reading throws.
            mColor = a.getColor(0, Color.parseColor("Black"));
        } finally {
            a.recycle();
        }

        init();
    }

    public ArrowView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);

        init();
    }

    /**
     * Must run after mColor is set, because the color reaches the paint only here.
     */
    private void init() {
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setAntiAlias(true);
        mPaint.setColor(mColor);
        mPaint.setStrokeWidth(strokeWidthLine);
        mPathGrid = new Path();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // Integer division happens before the float conversion, so a height of 101 gives a middle
        // of 50.
        float middle = height / 2;

        // Horizontal arrow: shaft over the first 3/5 of the width, head pointing right
        mPathGrid.reset();
        // The shaft is arrowWidth thick and ends at 3/5 of the width; the head is three times as
        // tall, with its tip at the right edge. With width 200 and arrowWidth 6.5, the shaft spans
        // x 0 to 120 and the head reaches 9.75 px above and below the middle.
        mPathGrid.moveTo(0, middle);
        mPathGrid.lineTo(0, middle + arrowWidth / 2);
        mPathGrid.lineTo(width * 3 / 5, middle + arrowWidth / 2);
        mPathGrid.lineTo(width * 3 / 5, middle + arrowWidth / 2 + arrowWidth);
        mPathGrid.lineTo(width, middle);
        mPathGrid.lineTo(width * 3 / 5, middle - arrowWidth / 2 - arrowWidth);
        mPathGrid.lineTo(width * 3 / 5, middle - arrowWidth / 2);
        mPathGrid.lineTo(0, middle - arrowWidth / 2);

        mPathGrid.close();
        canvas.drawPath(mPathGrid, mPaint);
    }
}
