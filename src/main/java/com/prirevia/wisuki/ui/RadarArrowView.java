/*
 * Draws a horizontal arrow from the left margin toward the view's center, filled with the view
 * color and outlined in black, with a label turned on its side just left of the tail. Arrow width
 * and head length are stored in dp and converted to pixels at each draw, so setWaveValue and
 * setWindValue only pick one of five size buckets. The setters just store values, and a change
 * appears on the next onDraw, which they do not request themselves.
 */
package com.prirevia.wisuki.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.prirevia.wisuki.R;

public class RadarArrowView extends View {

	private String TAG = "DRAW_RADAR_ARROW";
	private Paint mPaint, mStrokePaint, textPaint, textPaintStroke;
	private Path mPathGrid;
	
	/**
	 * Arrow shaft width and head length in dp, replaced by the setters and converted to pixels
	 * only inside onDraw.
	 */
	private float arrowWidthDps = 8, arrowHeigthDps = 14;
	private static final float TEXT_SIZE_DIP = 16.0f, STROKE_WIDTH_LINE_DIP = 1.0f, RADIUS_MARGIN_DIP = 56.0f, PADDING_TEXT_DIP = 4.0f, HEAD_WIDTH_DIP = 4.0f, CENTER_MARGIN_DIP = 8.0f;
	/**
	 * Field initializers run after the View constructor returns, so getContext() is already usable
	 * here.
	 */
	final float scale = getContext().getResources().getDisplayMetrics().density;

    /**
     * Pixel sizes are dp times density plus 0.5, kept as floats and not truncated, so at density 2
     * the text size is 16 × 2 + 0.5 = 32.5 px.
     */
    private float textSize = (TEXT_SIZE_DIP * scale + 0.5f),
    strokeWidthLine = (STROKE_WIDTH_LINE_DIP * scale + 0.5f),
    radiusMargin = (RADIUS_MARGIN_DIP * scale + 0.5f),
    paddingText= (PADDING_TEXT_DIP * scale + 0.5f), 
	headWidth = (HEAD_WIDTH_DIP * scale + 0.5f),
	centerMargin= (CENTER_MARGIN_DIP * scale + 0.5f);
    
    private String text;
    private int viewColor;
    
    public RadarArrowView(Context context) {
        super(context);
        init();
    }

    public RadarArrowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RadarArrowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setWillNotDraw(false);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        viewColor = Color.parseColor("#E8F3F8");
        
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(viewColor);
        
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setColor(Color.BLACK);
        mStrokePaint.setStrokeWidth(strokeWidthLine);
        
    	textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    	textPaint.setTextAlign(Paint.Align.CENTER);
    	textPaint.setStyle(Paint.Style.FILL);
    	textPaint.setColor(viewColor);
    	textPaint.setTextSize(textSize);
    	textPaint.setTypeface(Typeface.DEFAULT_BOLD);

    	textPaintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    	textPaintStroke.setTextAlign(Paint.Align.CENTER);
    	textPaintStroke.setStyle(Paint.Style.STROKE);
    	textPaintStroke.setStrokeWidth(getResources().getDimension(R.dimen.radar_stroke_text));
    	textPaintStroke.setColor(ContextCompat.getColor(getContext(), R.color.radar_text_stroke_color));
    	textPaintStroke.setTextSize(textSize);
    	textPaintStroke.setTypeface(Typeface.DEFAULT_BOLD);
    	
        mPathGrid = new Path();

        text = "Wind";
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
    	// The color is reapplied on each draw because setViewColor only stores it in viewColor.
    	mPaint.setColor(viewColor);
    	textPaint.setColor(viewColor);
    	
        float arrowWidth = (arrowWidthDps * scale + 0.5f);
        float arrowHeight = (arrowHeigthDps * scale + 0.5f);
        
        int width = getWidth();
        int height = getHeight();

        float centerX = width / 2.0f;
        float radius = centerX - radiusMargin;
        float centerY = height / 2.0f;
    	
    	// Generate path for the arrow
        mPathGrid.reset();
        // The outline starts mid-tail, runs along the lower shaft edge to the head base, widens by
        // headWidth, meets the tip at centerX - centerMargin and returns along the upper edge; at
        // density 2, width 400 and the default 14 dp head, the tip is at 183.5 and the head base
        // at 155.
        mPathGrid.moveTo(radiusMargin, height / 2);
        mPathGrid.lineTo(radiusMargin, height / 2 + arrowWidth/2);
        mPathGrid.lineTo(centerX - arrowHeight - centerMargin, height / 2 + arrowWidth/2);
        mPathGrid.lineTo(centerX - arrowHeight - centerMargin, height / 2 + arrowWidth/2 + headWidth);
        mPathGrid.lineTo(centerX - centerMargin, centerY);
        mPathGrid.lineTo(centerX - arrowHeight - centerMargin, height / 2 - arrowWidth/2 - headWidth);
        mPathGrid.lineTo(centerX - arrowHeight - centerMargin, height / 2  - arrowWidth/2);
        mPathGrid.lineTo(radiusMargin, height / 2 - arrowWidth/2);
        mPathGrid.close();
        
        // Draw arrow
        canvas.drawPath(mPathGrid, mPaint);
        // The outline is drawn after the fill so the black edge stays visible on top.
        canvas.drawPath(mPathGrid, mStrokePaint);
        

        // At 180 degrees the cosine is -1 and the sine is nearly 0, so the label sits on the
        // center line at x = radiusMargin - paddingText, which is 112.5 - 8.5 = 104 px at density
        // 2.
        float x = (float) (centerX + (radius + paddingText) * Math.cos(Math.toRadians(180)));
        float y = (float) (centerY + (radius + paddingText) * Math.sin(Math.toRadians(180)));

        final int saveState = canvas.save();
        // Rotating 270 degrees about the anchor makes the centered text read upward beside the
        // tail; save and restoreToCount keep the rotation from affecting later drawing.
        canvas.rotate(270, x, y);
        // The stroke copy is drawn first so the fill lands on top and the stroke shows as a rim
        // around the letters.
        canvas.drawText(text, x, y, textPaintStroke);
        canvas.drawText(text, x, y, textPaint);
        canvas.restoreToCount(saveState);
    }

    /**
     * Draw the arrow according to the wave height
     * @param wave - wave height
     */
    public void setWaveValue(double wave) {
    	// Width and head length grow in steps of 4 dp; a wave of 2.5 fails 2.16 but passes 3.5,
    	// giving 16 by 22, and any value from 5 up, or NaN, takes the largest size.
    	if(wave < 1.3f)
    	{
     		setArrowWidth(8);
     		setArrowHeigth(14);
    	} else if (wave < 2.16) {
    		setArrowWidth(12);
    		setArrowHeigth(18);
    	} else if (wave < 3.5f) {
    		setArrowWidth(16);
    		setArrowHeigth(22);
    	} else if (wave < 5.0f) {
    		setArrowWidth(20);
    		setArrowHeigth(26);
    	} else {
    		setArrowWidth(24);
    		setArrowHeigth(30);
    	}
    }
    
    /**
     * Draw the arrow according to the wind speed
     * @param wind - wind speed
     */
    public void setWindValue(double wind) {
        
    	// Wind speed to dimensions
        // -- Under 20
        // A- 8 H- 14
        // 20 <-> 29
        // A- 12 H- 18
        // 29 <-> 43
        // A- 16 H- 22
        // 43 <-> 62
        // A- 20 H- 26
        // Over 62
        // A- 24 H- 30

         if(wind < 20)
         {
         		setArrowWidth(8);
         		setArrowHeigth(14);
         		
         } else {
         	// Each nested check runs only after the smaller thresholds failed, so a wind of 35
         	// misses 20 and 29 and takes the 16 by 22 size.
         	if(wind < 29)
         	{
         		setArrowWidth(12);
         		setArrowHeigth(18);
         	} else {
     			if(wind < 43)
     			{
             		setArrowWidth(16);
             		setArrowHeigth(22);
     			} else {
         			if(wind < 62)
         			{
                 		setArrowWidth(20);
                 		setArrowHeigth(26);
         			} else
         			{
                 		setArrowWidth(24);
                 		setArrowHeigth(30);
         			}
     			}
         	}
         }
        
    }

    public void setViewColor(int color) {
        viewColor = color;
    }

    public void setArrowWidth(float width) {
        arrowWidthDps = width;
    }

    public void setArrowHeigth(float heigth) {
    	arrowHeigthDps = heigth;
    }
    
    public void setText(String text) {
    	this.text = text;
    }
}
