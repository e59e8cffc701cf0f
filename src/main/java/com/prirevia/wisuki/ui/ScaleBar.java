/*
 * Draws a map distance scale near the top-left corner of the view: a black bar of fixed screen
 * length with its real-world length written underneath. On each draw it takes two points that far
 * apart across the view's horizontal middle, converts them to coordinates through the GoogleMap
 * projection, measures the distance between them, and formats it in the units chosen in the app
 * preferences. Nothing is drawn while the map has no projection.
 */
package com.prirevia.wisuki.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.Location;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.prirevia.wisuki.R;
import com.prirevia.wisuki.helpers.AppPreferences;
import com.prirevia.wisuki.shared_prefereces.Units;
import com.prirevia.wisuki.singletons.WkUtilities;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;

public class ScaleBar extends ImageView {

	private GoogleMap mMap;

    /**
     * These defaults are replaced in the constructor: the offsets become 10 dp and the line, text
     * and stroke sizes come from resource dimensions.
     */
    float mXOffset = 10f;
    float mYOffset = 0f;
    float mLineWidth = WkUtilities.getPixelsFromDp(getContext(), 3.0f);
    float mTextSize = WkUtilities.getPixelsFromDp(getContext(), 10.0f);
    float mStrokeWidth = WkUtilities.getPixelsFromDp(getContext(), 1.0f);
    float mXdpi;
    float mYdpi;
    boolean mIsLatitudeBar = true;
    boolean mIsLongitudeBar = true;

	public ScaleBar(Context context, GoogleMap map)
	{
		super(context);
		this.mMap = map;
		
	    this.mYOffset = WkUtilities.getPixelsFromDp(context, 10.0f);
	    this.mXOffset = WkUtilities.getPixelsFromDp(context, 10.0f);
	    this.mLineWidth = this.getResources().getDimension(R.dimen.scale_bar_width);
	    this.mTextSize = this.getResources().getDimension(R.dimen.scale_text_size);
	    this.mStrokeWidth = this.getResources().getDimension(R.dimen.scale_stroke_width);
	    
        // The bar length in pixels is two thirds of the horizontal screen density, so two thirds
        // of an inch; at 480 dpi it is 320 px.
        this.mXdpi = context.getResources().getDisplayMetrics().xdpi * 2.0f / 3.0f;
        this.mYdpi = context.getResources().getDisplayMetrics().ydpi;
	}

	// Draws the picture into the view
	@Override
	public void onDraw(Canvas canvas)
	{
		canvas.save();

		this.drawScaleBarPicture(canvas);

		// Cleanup
		canvas.restore();
	}
	
	private void drawScaleBarPicture(Canvas canvas)
	{
		if( mMap.getProjection() == null )
			return;

		Paint p = new Paint();
		p.setColor(Color.BLACK);
		p.setStyle(Paint.Style.FILL);
		p.setAntiAlias(true);
		
		Paint textPaint = new Paint();
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setColor(Color.BLACK);
		textPaint.setAntiAlias(true);
		textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		textPaint.setTextSize(mTextSize);
		
		Paint sp = new Paint();
		sp.setColor(Color.BLACK);
		sp.setStyle(Paint.Style.STROKE);
		// The stroke color from resources overrides the black set two lines earlier.
		sp.setColor(ContextCompat.getColor(this.getContext(), R.color.map_scale_stroke_color));
		sp.setAntiAlias(true);
		sp.setStrokeWidth(mStrokeWidth);
		
		Paint tsp = new Paint();
		tsp.setColor(ContextCompat.getColor(this.getContext(), R.color.map_scale_stroke_color));
		tsp.setStyle(Paint.Style.STROKE);
		tsp.setAntiAlias(true);
		tsp.setTextSize(mTextSize);
		tsp.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		tsp.setStrokeWidth(mStrokeWidth);
				
		drawXMetric(canvas, textPaint, p, tsp, sp);
	}
	
	 /**
	    * Draws the X metric
	    * 
	    * @param canvas
	    * @param textPaint
	    * @param p
	    * @param tsp
	    * @param sp
	    */
	    private void drawXMetric(Canvas canvas, Paint textPaint, Paint p, Paint tsp, Paint sp){	  	
	    	final Projection projection = mMap.getProjection();
	    	if(projection == null){
	    		return;
	    	}
	    	// Both points sit on the view's vertical middle, mXdpi apart and centered
	    	// horizontally, so the distance reflects the scale at the center of the view.
	    	LatLng p1 = projection.fromScreenLocation(new Point((int) (getWidth()/2 - mXdpi/2), getHeight()/2));
	    	LatLng p2 = projection.fromScreenLocation(new Point((int) (getWidth()/2 + mXdpi/2), getHeight()/2));
	    	
	    	Location l1 = new Location("ScaleBar location p1");
	    	Location l2 = new Location("ScaleBar location p2");
	    	
	    	l1.setLatitude(p1.latitude);
	    	l2.setLatitude(p2.latitude);
	    	l1.setLongitude(p1.longitude);
	    	l2.setLongitude(p2.longitude);

	    	// distanceTo gives the distance between the two positions in meters.
	    	final float dist = l1.distanceTo(l2);
	    	if(mIsLatitudeBar){
	    	String text = scaleBarLengthText(dist);
	    	Rect textBounds = new Rect();
	    	textPaint.getTextBounds(text, 0, text.length(), textBounds);
	    	// The gap between bar and label is a fifth of the text height, so 25 px tall text sits
	    	// 5 px below the bar.
	    	int sepHeight = (int) (textBounds.height()/5d);

		    	// Draw bar
		    	canvas.drawRect(mXOffset, mYOffset, mXOffset + mXdpi, mYOffset + mLineWidth, p);

		    	// Draw bar outline
		    	canvas.drawRect(mXOffset, mYOffset, mXOffset + mXdpi, mYOffset + mLineWidth, sp);

		    	// The label is centered under the bar with its baseline one text height plus the
		    	// gap below the bar's bottom edge; the stroked copy is then drawn over the fill to
		    	// outline it.
		    	canvas.drawText(text, mXOffset + mXdpi/2 - textBounds.width()/2, mYOffset + textBounds.height() + mLineWidth + sepHeight, textPaint);
		    	canvas.drawText(text, mXOffset + mXdpi/2 - textBounds.width()/2, mYOffset + textBounds.height() + mLineWidth + sepHeight, tsp);

	    	}

	    }  
	    
	    //Determines the size of the scale bar and returns a string with the statement
	    private String scaleBarLengthText(float l){
	        Units u = AppPreferences.getInstance(getContext()).getUnits();
	        String str = "";
	        
	        // The meters are truncated to an int before conversion; a converted value above 1 is
	        // rounded to a whole number, so 3.6 shows as 4, while 1 or less keeps its fraction,
	        // such as 0.8.
	        if (u.getDistanceValue((int)l) > 1)
	        	str = Math.round(u.getDistanceValue((int)l)) + u.getDistanceUnitString();	        	
	        else
	            str = u.getDistanceValue((int)l) + u.getDistanceUnitString();
	        
	        return str;
	    }
}
