/*
 * Draws a white compass rose: a circle whose radius leaves a fixed margin inside the view's width,
 * sixteen spokes 22.5 degrees apart, and a letter label outside each of the eight main spokes.
 * Angles start at the positive x axis and, because screen y grows downward, turn clockwise, so
 * index 0 is east and index 4 points down to south.
 */
package com.prirevia.wisuki.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class RadarView extends View {

	private String TAG = "DRAW";
	Paint paint, discLines, textPaint;
	Rect middleRect;
	
	private static final float TEXT_SIZE_DIP = 24.0f, STROKE_WIDTH_LINE_DIP = 1.0f, STROKE_WIDTH_DASH_LINE_DIP = 0.5f, RADIUS_MARGIN_DIP = 56.0f, PADDING_TEXT_DIP = 20.0f;
	final float scale = getContext().getResources().getDisplayMetrics().density;

    private float textSize = (TEXT_SIZE_DIP * scale + 0.5f),
    strokeWidthLine = (STROKE_WIDTH_LINE_DIP * scale + 0.5f),
    strokeWidthDashLine = (STROKE_WIDTH_DASH_LINE_DIP * scale + 0.5f),
    radiusMargin = (RADIUS_MARGIN_DIP * scale + 0.5f),
    paddingText= (PADDING_TEXT_DIP * scale + 0.5f);

    public RadarView(Context context) {
        super(context);
        init();
    }

    public RadarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RadarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    	paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    	paint.setStyle(Paint.Style.STROKE);    	
    	paint.setColor(Color.WHITE);
    	paint.setStrokeWidth(strokeWidthLine);
    	discLines = new Paint(Paint.ANTI_ALIAS_FLAG);
    	// Dash lengths are raw pixels, 10 on and 5 off, not scaled by density.
    	DashPathEffect pe = new DashPathEffect (new float[] {10,5}, 1);
    	discLines.setStyle(Paint.Style.STROKE);
    	discLines.setColor(Color.WHITE);
    	discLines.setStrokeWidth(strokeWidthDashLine);
    	discLines.setPathEffect(pe);
    	
    	textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    	textPaint.setTextAlign(Paint.Align.CENTER);
    	textPaint.setColor(Color.WHITE);
    	textPaint.setTextSize(textSize);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        float radius;
        float[] xi = new float[16];
        float[] yi = new float[16];
        float[] xi_text = new float[16];
        float[] yi_text = new float[16];
        int directionIndex = 0;
        // Labels are taken in order at the even spokes, 0, 45, 90 degrees and so on, so this order
        // follows clockwise screen angles starting at east.
        String [] direction = {"E", "SE", "S", "SW", "W", "NW", "N", "NE"};
        int width = getWidth();
        int height = getHeight();

        float centerX = width / 2.0f;
        radius = centerX - radiusMargin;
        float centerY = height / 2.0f;
        
        canvas.drawCircle(centerX, centerY, radius, paint);


        // calculate the points
        for(int i = 0; i < 16; i++) {
            xi[i] = (float) (centerX + radius * Math.cos(Math.toRadians(22.5 * i)));
            yi[i] = (float) (centerY + radius * Math.sin(Math.toRadians(22.5 * i)));
            // Label anchors lie paddingText beyond the circle on the same ray, about 40.5 px out
            // at density 2.
            xi_text[i] = (float) (centerX + (radius + paddingText) * Math.cos(Math.toRadians(22.5 * i)));
            yi_text[i] = (float) (centerY + (radius + paddingText) * Math.sin(Math.toRadians(22.5 * i)));
            // draw lines
            if( i % 2 == 0 ) {
            	canvas.drawLine(centerX, centerY, xi[i], yi[i], paint);
                final int saveState = canvas.save();
                // Turning by the angle plus 90 degrees points the top of each letter away from the
                // center, so N at 270 degrees ends up upright.
                canvas.rotate(22.5f * i + 90, xi_text[i], yi_text[i]);
                canvas.drawText(direction[directionIndex], xi_text[i], yi_text[i], textPaint);
                canvas.restoreToCount(saveState);
                directionIndex++;        	
            } else {
            	canvas.drawLine(centerX, centerY, xi[i], yi[i], discLines);
            }
            

            
         }
        
        
    }


}
