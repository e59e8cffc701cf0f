/*
 * getSize and draw use the same width, text width plus two paddings, so the space reserved in the
 * line matches the rectangle drawn; the background height does not depend on the font and may
 * reach past the line's top and bottom.
 */
package com.prirevia.wisuki.community.util;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

/**
 * Draws the spanned text over a rounded rectangle of the given height, centred on the line, with
 * the horizontal padding added on both sides.
 */
public class RoundedBackgroundSpan extends ReplacementSpan {

    private final int mBackgroundColor;
    private final int mTextColor;
    private final float mCornerRadius;
    private final float mBackgroundHeight;
    private final float mHorizontalPadding;

    public RoundedBackgroundSpan(int backgroundColor, int textColor, float cornerRadius,
                                 float backgroundHeight, float horizontalPadding) {
        mBackgroundColor = backgroundColor;
        mTextColor = textColor;
        mCornerRadius = cornerRadius;
        mBackgroundHeight = backgroundHeight;
        mHorizontalPadding = horizontalPadding;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // Example: text measuring 40 px with padding 6 reserves round(40 + 12) = 52 px. fm is left
        // untouched, so the line height comes from the text alone.
        return Math.round(paint.measureText(text, start, end) + 2 * mHorizontalPadding);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
                     int bottom, Paint paint) {
        // Centring on the midpoint of top and bottom places the rectangle independently of the
        // baseline y, which only positions the text.
        float centerY = (top + bottom) / 2f;
        RectF rect = new RectF(x, centerY - mBackgroundHeight / 2,
                x + paint.measureText(text, start, end) + 2 * mHorizontalPadding,
                centerY + mBackgroundHeight / 2);
        // The paint is shared with the rest of the text, so its colour is restored after drawing.
        int color = paint.getColor();
        paint.setColor(mBackgroundColor);
        canvas.drawRoundRect(rect, mCornerRadius, mCornerRadius, paint);
        paint.setColor(mTextColor);
        canvas.drawText(text, start, end, x + mHorizontalPadding, y, paint);
        paint.setColor(color);
    }
}
